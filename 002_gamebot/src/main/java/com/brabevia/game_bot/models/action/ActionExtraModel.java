/*
 * Holds extra state for a pending action: a message id and a pre-order id. Lombok supplies the
 * accessors, builder and constructors.
 */
package com.brabevia.game_bot.models.action;

import com.brabevia.game_bot.games.entity.JsonFy;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ActionExtraModel extends JsonFy {
    private Integer messageId;

    private Long preOrderId;

    }

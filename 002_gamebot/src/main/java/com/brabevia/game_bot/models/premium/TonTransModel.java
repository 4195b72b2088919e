/*
 * Describes one transfer: request id, payload, destination address and a string amount.
 * TonService.transferTon(model) forwards all of these except reqId.
 */
package com.brabevia.game_bot.models.premium;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class TonTransModel {

    private String reqId;

    private String payLoad;

    private String address;

    private String amount;

    }

/*
 * A user's bet count for one game, labelled by game name.
 */
package com.brabevia.game_bot.models;

import lombok.Data;

@Data
public class PlayCountModel {

    private Long userId;

    private Long count;

    private String gameName;
}

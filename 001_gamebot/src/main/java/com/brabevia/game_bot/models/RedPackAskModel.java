/*
 * One red pack claim: the claimer, the amount taken as text, and the claimer's names.
 */
package com.brabevia.game_bot.models;

import lombok.Data;

@Data
public class RedPackAskModel {

    private Long id;

    private Long userId;

    private String uuid;

    private String redPack;

    private Long createTime;

    private String firstName;

    private String lastName;
}

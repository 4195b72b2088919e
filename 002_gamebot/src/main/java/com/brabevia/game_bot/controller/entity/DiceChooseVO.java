package com.brabevia.game_bot.controller.entity;

import lombok.Data;

/**
 * A dice choice as the Mini-App shows it: its id, payout multiplier and display name.
 */
@Data
public class DiceChooseVO {

    private Long id;

    /**
     * multi is a String, so the multiplier reaches the client as text.
     */
    private String multi;

    private String display;
}

/*
 * A red pack posted to a chat, with mode and language held as typed values.
 */
package com.brabevia.game_bot.models;

import com.brabevia.game_bot.models.enums.RedPackMode;

import java.util.Locale;

import lombok.Data;

@Data
public class RedPackModel {

    private Long id;

    private Long userId;

    private String uuid;

    /**
     * Amount still unclaimed; originalRedPack keeps the starting amount.
     */
    private String redPack;

    private String originalRedPack;

    private Integer total;

    private Long createTime;

    private Long chatId;

    private Integer messageId;

    private RedPackMode mode;

    private Locale lang;
}

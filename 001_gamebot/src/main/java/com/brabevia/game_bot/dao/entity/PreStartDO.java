package com.brabevia.game_bot.dao.entity;

import lombok.Data;

/**
 * Marker of a game about to start in a chat; the chat id is kept as text.
 */
@Data
public class PreStartDO {

    private Long id;
    private String uuid;
    /**
     * Text, unlike the Long chatId on games, so convert it before comparing.
     */
    private String chatId;
    private Long createTime;
}

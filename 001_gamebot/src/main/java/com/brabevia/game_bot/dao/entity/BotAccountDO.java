package com.brabevia.game_bot.dao.entity;

import lombok.Data;

/**
 * The bot (banker) account of one chat and game type; displayName is stored Base64-encoded.
 */
@Data
public class BotAccountDO {

    private Long id;
    private Long chatId;
    private String type;
    private String cash;
    /**
     * Decode this before showing it. No getter here does that, unlike in UserDO.
     */
    private String displayName;
    private Long totalCount;
    private Long winCount;
    private Long createTime;
    private Long modifyTime;
}

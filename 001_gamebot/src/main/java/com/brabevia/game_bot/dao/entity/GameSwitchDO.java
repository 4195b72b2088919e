package com.brabevia.game_bot.dao.entity;

import lombok.Data;

/**
 * On/off switch of a game type; only the text "true" means on.
 */
@Data
public class GameSwitchDO {

    private Long id;
    private String type;
    /**
     * Kept as text, so compare it with the literal "true" instead of parsing it.
     */
    private String switchOn;
    private Long createTime;
    private Long modifyTime;
}

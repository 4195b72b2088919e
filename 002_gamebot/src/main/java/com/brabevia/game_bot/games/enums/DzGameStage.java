/*
 * Lists the stages of a game round from INIT through SHOWDOWN, each pairing a short code with a
 * display label. fromCode maps a stored code back to its constant.
 */
package com.brabevia.game_bot.games.enums;

import org.apache.commons.lang3.StringUtils;

public enum DzGameStage {
    INIT("Init", "初始化（Init）"),
    PRE_FLOP("Pre-Flop", "待发牌(Pre-Flop)"),
    FLOP("Flop", "翻牌阶段（Flop）"),
    TURN("Turn", "转牌阶段（Turn）"),
    RIVER("River", "河牌阶段（River）"),
    SHOWDOWN("Showdown", "摊牌（Showdown）"),
    ;

    String code;
    String display;

    DzGameStage(String code, String display) {
        this.code = code;
        this.display = display;
    }

    /**
     * Matching ignores case, so both "flop" and "FLOP" give FLOP. Blank or unmatched input gives
     * null, so callers must handle null.
     */
    public static DzGameStage fromCode (String code) {
        if (StringUtils.isBlank(code)) return null;
        for (DzGameStage value : values()) {
            if (StringUtils.equalsIgnoreCase(code, value.getCode())) {
                return value;
            }
        }
        return null;
    }

    public String getCode() {
        return code;
    }

    public String getDisplay() {
        return display;
    }
}

/*
 * Enumerates player states, each pairing a stored code with a bold HTML display label. fromCode
 * resolves a code without regard to case and returns null for blank or unknown input.
 */
package com.brabevia.game_bot.games.enums;

import org.apache.commons.lang3.StringUtils;

public enum DzPlayerStatus {
    WAITING_BET("WAITING_BET", "<b>[等待中] 🔴</b>"),
    WAITING_END("WAITING_END", "<b>[等待结算] ⛔️</b>"),
    PASS("PASS", "<b>[过牌 等待中] 🔴</b>"),
    ALL_IN("ALL_IN", "<b>[梭哈] 🈵 </b>"),
    BETTING("BETTING", "<b>[押注中] 🟢 </b>"),

    GIVE_UP("GIVE_UP", "<b>[弃牌] ❌ </b>"),

    /**
     * The code here is "DONE", not the constant name, so fromCode("DONE") gives this value and
     * fromCode("DONE_NORMAL") gives null.
     */
    DONE_NORMAL("DONE", "<b>[结算完成] ✔️</b>"),
    DONE_GIVE_UP("DONE_GIVE_UP", "<b>[弃牌 结算完成] ✔️</b>"),
    DONE_ALL_IN("DONE_ALL_IN", "<b>[梭哈 结算完成] ✔️</b>"),
    ;

    String code;
    String display;

    DzPlayerStatus(String code, String display) {
        this.code = code;
        this.display = display;
    }

    public static DzPlayerStatus fromCode(String code) {
        if (StringUtils.isBlank(code)) return null;
        for (DzPlayerStatus value : values()) {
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

/*
 * Lists the states a player can be in during a hand and once it is settled, each with a lookup
 * code, an HTML template with one %s slot and a LanCode key. fromCode turns stored text back into
 * a status, and getDisplay(Locale) fills the template with translated text.
 */
package com.brabevia.game_bot.games.enums;

import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public enum DzPlayerStatus {
    /** 等待下注 */
    WAITING_BET("WAITING_BET", "<b>[%s] 🔴</b>", LanCode.WAITING),
    /** 等待结束 */
    WAITING_END("WAITING_END", "<b>[%s] ⛔️</b>", LanCode.WAITING_FOR_RESULT),
    /** 过牌 */
    PASS("PASS", "<b>[%s] 🔴</b>", LanCode.CHECK_WAITING),
    /** 全梭哈 */
    ALL_IN("ALL_IN", "<b>[%s] 🈵 </b>", LanCode.ALL_IN),
    /** 跟注 */
    BETTING("BETTING", "<b>[%s] 🟢 </b>", LanCode.BETTING),
    /** 弃牌 */
    GIVE_UP("GIVE_UP", "<b>[%s] ❌ </b>", LanCode.FOLD),
    /** 正常摊牌比牌结算 */
    DONE_NORMAL("DONE", "<b>[%s] ✔️</b>", LanCode.SETTLED),
    /** 弃牌结算 */
    DONE_GIVE_UP("DONE_GIVE_UP", "<b>[%s] ✔️</b>", LanCode.FOLD_SETTLED),
    /** 全梭哈比牌结算 */
    DONE_ALL_IN("DONE_ALL_IN", "<b>[%s] ✔️</b>", LanCode.ALL_IN_SETTLED);

    String code;
    String display;
    LanCode lanCode;

    DzPlayerStatus(String code, String display, LanCode lanCode) {
        this.code = code;
        this.display = display;
        this.lanCode = lanCode;
    }

    /**
     * Returns the template with its %s slot still unfilled.
     */
    public String getDisplay() {
        return this.display;
    }

    public String getDisplay(Locale locale) {
        // Puts the localized LanCode text into the slot, so GIVE_UP with text T gives "<b>[T] ❌
        // </b>". WAITING_BET and PASS share one template, so only this text tells them apart.
        return String.format(display, I18nUtils.getMessage(lanCode, locale));
    }

    /**
     * Compares against code rather than the constant name, ignoring case; DONE_NORMAL answers only
     * to "DONE", so "DONE_NORMAL" returns null, as does blank input.
     */
    public static DzPlayerStatus fromCode(String code) {
        if (StringUtils.isBlank(code)) {
            return null;
        }
        for (DzPlayerStatus value : DzPlayerStatus.values()) {
            if (StringUtils.equalsIgnoreCase(code, value.getCode())) {
                return value;
            }
        }
        return null;
    }

    public String getCode() {
        return code;
    }

    public LanCode getLanCode() {
        return lanCode;
    }
}

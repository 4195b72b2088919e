/*
 * Lists the stages of a hand in order, from setup to showdown, each pairing a lookup code, a fixed
 * display string and a LanCode key. fromCode turns stored text back into a stage, which is shown
 * either as fixed text or translated for a locale.
 */
package com.brabevia.game_bot.games.enums;

import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public enum DzGameStage {

    /** 游戏初始状态 */
    INIT("Init", "初始化（Init）", LanCode.INIT),
    /** 游戏初始化后，发手牌的阶段 */
    PRE_FLOP("Pre-Flop", "待发牌(Pre-Flop)", LanCode.PRE_FLOP),
    /** 发完手牌后，翻发前三张牌 */
    FLOP("Flop", "翻牌阶段（Flop）", LanCode.FLOP),
    /** 前三张后，转第4张的等待 */
    TURN("Turn", "转牌阶段（Turn）", LanCode.TURN),
    /** 转第四张牌后，转第5张牌 */
    RIVER("River", "河牌阶段（River）", LanCode.RIVER),
    /** 摊牌 */
    SHOWDOWN("Showdown", "摊牌（Showdown）", LanCode.SHOWDOWN);

    String code;
    String display;
    LanCode lanCode;

    DzGameStage(String code, String display, LanCode lanCode) {
        this.code = code;
        this.display = display;
        this.lanCode = lanCode;
    }

    public String getDisplay() {
        return this.display;
    }

    /**
     * Reads translated text through I18nUtils using the LanCode key; the fixed display string is
     * not used here.
     */
    public String getDisplay(Locale locale) {
        return I18nUtils.getMessage(lanCode, locale);
    }

    /**
     * Matches ignoring case, so "flop" gives FLOP; blank input or text matching no code gives
     * null.
     */
    public static DzGameStage fromCode(String code) {
        if (StringUtils.isBlank(code)) {
            return null;
        }
        for (DzGameStage value : DzGameStage.values()) {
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

/*
 * Lists the supported games, each with a short type code, a Chinese display name, a slash command
 * and a language key. getName(Locale) resolves the localized name through I18nUtils, while
 * getName() returns the fixed Chinese text. fromCode maps text back to a constant by trying the
 * constant name, the command and the type code.
 */
package com.brabevia.game_bot.enums;

import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public enum GameType {
    YC("YC", "十二生肖", "/12sx", LanCode.GAME_YC),
    YBYS("YBYS", "24珍奇异兽12奇珍异宝", "/ybys", LanCode.GAME_YBYS),
    SLOT("SLOT", "老虎机", "/slot", LanCode.GAME_SLOT),
    TWO_EIGHT("TWO_EIGHT", "幸运28", "/xy28", LanCode.GAME_TWO_EIGHT),
    /**
     * Here the type code differs from the constant name (BJ versus BJL), as it also does for XYLP,
     * YGNN, YXX and MLYXX. fromCode accepts either form.
     */
    BJL("BJ", "百家乐", "/bjl", LanCode.GAME_BJL),
    FQ("FQ", "飞禽走兽", "/fqzs", LanCode.GAME_FQ),
    HH("HH", "红黑大战", "/hhdz", LanCode.GAME_HH),
    JSSH("JSSH", "极速梭哈", "/jssh", LanCode.GAME_JSSH),
    LHD("LHD", "龙虎斗", "/lhd", LanCode.GAME_LHD),
    SG("SG", "三公", "/sangong", LanCode.GAME_SG),
    SGJ("SGJ", "水果机", "/sgj", LanCode.GAME_SGJ),
    SDB("SDB", "十点半", "/10db", LanCode.GAME_SDB),
    QPNN("QPNN", "通比牛牛", "/tbnn", LanCode.GAME_QPNN),
    TWENTY_ONE("TWENTY_ONE", "二十一点", "/21", LanCode.GAME_TWENTY_ONE),
    XYLP("LP", "幸运轮盘", "/xylp", LanCode.GAME_XYLP),
    YGNN("YG", "勇敢牛牛", "/ygnn", LanCode.GAME_YGNN),
    YXX("YX", "鱼虾蟹", "/yxx", LanCode.GAME_YXX),
    MLYXX("MLYX", "新版鱼虾蟹", "/xbyxx", LanCode.GAME_MLYXX),
    ZJH("ZJH", "炸金花", "/zjh", LanCode.GAME_ZJH),
    DZ("DZ", "德州扑克", "/dzpk", LanCode.GAME_DZ),
    JSDZ("JSDZ", "极速德州", "/jsdzpk", LanCode.GAME_JSDZ),
    THREE_SIX("THREE_SIX", "欧式轮盘36", "/oslp36", LanCode.GAME_THREE_SIX),
    M_THREE_SIX("M_THREE_SIX", "美式轮盘36", "/mxlp36", LanCode.GAME_M_THREE_SIX),
    QZNN("QZNN", "抢庄牛牛", "/qznn", LanCode.GAME_QZNN),
    QZDZ("QZDZ", "抢庄德州", "/qzdz", LanCode.GAME_QZDZ),
    QZSDB("QZSDB", "抢庄十点半", "/qzsdb", LanCode.GAME_QZSDB),
    GGL("GGL", "刮刮乐", "/ggl", LanCode.GAME_GGL),
    DICES("DICES", "骰宝", "/dice", LanCode.GAME_DICE),
    ;
    /**
     * Each field is set once in the constructor and has no setter.
     */
    private String type;
    private String name;
    private String cmd;
    private LanCode lanCode;

    GameType(String type, String name, String cmd, LanCode lanCode) {
        this.type = type;
        this.name = name;
        this.cmd = cmd;
        this.lanCode = lanCode;
    }

    public String getName() {
        return name;
    }
    /**
     * Looks up the message for this constant's lanCode in the given locale.
     */
    public String getName(Locale locale) {
        return I18nUtils.getMessage(lanCode, locale);
    }

    /**
     * Returns the first constant in declaration order for which any of the three strings matches
     * case-insensitively, so "/BJL", "bjl" and "bj" all give BJL. Blank input or no match gives
     * null.
     */
    public static GameType fromCode(String code) {
        if (StringUtils.isBlank(code)) {
            return null;
        }
        for (GameType value : GameType.values()) {
            if (StringUtils.equalsIgnoreCase(value.name(), code)
                    || StringUtils.equalsIgnoreCase(value.getCmd(), code)
                    || StringUtils.equalsIgnoreCase(value.getType(), code)
            ) {
                return value;
            }
        }
        return null;
    }

    public String getType() {
        return type;
    }

    public String getCmd() {
        return cmd;
    }

    public LanCode getLanCode() {
        return lanCode;
    }
}

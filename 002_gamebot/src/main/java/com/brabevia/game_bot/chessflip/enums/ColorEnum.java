/*
 * Holds board color presets, each as a background RGB triple followed by a line RGB triple.
 * nextColor steps through the presets in declaration order.
 */
package com.brabevia.game_bot.chessflip.enums;

/**
 * 棋盘背景颜色枚举
 *
 */
public enum ColorEnum {
    DEFAULT_COLOR(237, 197, 146, 150, 100, 60);

    int r_bg;
    int g_bg;
    int b_bg;
    int r_ln;
    int g_ln;
    int b_ln;

    ColorEnum(int r_bg, int g_bg, int b_bg, int r_ln, int g_ln, int b_ln) {
        this.r_bg = r_bg;
        this.g_bg = g_bg;
        this.b_bg = b_bg;
        this.r_ln = r_ln;
        this.g_ln = g_ln;
        this.b_ln = b_ln;
    }

    /**
     * Returns the constant declared after the given one, wrapping from the last back to the first.
     * A non-null argument is always found in values().
     */
    public static ColorEnum nextColor(ColorEnum colorEnum) {
        // 为空时返回默认颜色
        if (colorEnum == null) {
            return DEFAULT_COLOR;
        }

        // 获取所有枚举
        ColorEnum[] values = ColorEnum.values();
        int index = -1;
        for (int i = 0; i < values.length; i++) {
            if (values[i] == colorEnum) {
                index = i;
                break;
            }
        }

        // With only DEFAULT_COLOR declared, the index is 0 and (0 + 1) % 1 = 0, so the same color
        // is returned. Adding constants lengthens the cycle.
        int nextIndex = (index + 1) % values.length; // 循环到下一个
        return values[nextIndex];
    }

    public int getR_bg() {
        return r_bg;
    }

    public int getG_bg() {
        return g_bg;
    }

    public int getB_bg() {
        return b_bg;
    }

    public int getR_ln() {
        return r_ln;
    }

    public int getG_ln() {
        return g_ln;
    }

    public int getB_ln() {
        return b_ln;
    }
}

/*
 * Defines the board color schemes, each carrying six integers, and cycles between them in
 * declaration order.
 */
package com.brabevia.game_bot.gomoku.enums;

public enum ColorEnum {

    YELLOW(241, 176, 96, 138, 81, 28),
    GREEN(44, 154, 44, 0, 0, 0),
    ;

    int r_bg;
    int g_bg;
    int b_bg;
    int r_ln;
    int g_ln;
    int b_ln;

    /**
     * Stores the six arguments in order into r_bg, g_bg, b_bg, r_ln, g_ln and b_ln; the getters
     * return them unchanged.
     */
    ColorEnum(int r_bg, int g_bg, int b_bg, int r_ln, int g_ln, int b_ln) {
        this.r_bg = r_bg;
        this.g_bg = g_bg;
        this.b_bg = b_bg;
        this.r_ln = r_ln;
        this.g_ln = g_ln;
        this.b_ln = b_ln;
    }

    /**
     * Returns the constant after the given one, wrapping to the first: GREEN is at index 1, so (1
     * + 1) % 2 = 0 gives YELLOW; null also yields YELLOW.
     */
    public static ColorEnum nextColor(ColorEnum colorEnum) {
        if (colorEnum == null) {
            return YELLOW;
        }

        ColorEnum[] values = ColorEnum.values();
        int index = -1;
        for (int i = 0; i < values.length; i++) {
            ColorEnum value = values[i];
            if (value == colorEnum) {
                index = i;
                break;
            }
        }
        int nextIndex = (index + 1) % values.length;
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

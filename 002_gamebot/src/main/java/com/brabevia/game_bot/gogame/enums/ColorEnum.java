/*
 * Defines three board color themes, each holding six int components: a background red, green and
 * blue, then a line red, green and blue, read through the getters. nextColor steps through the
 * themes in declaration order, wrapping from the last back to the first.
 */
package com.brabevia.game_bot.gogame.enums;

public enum ColorEnum {
    YELLOW(241,176,96,138,81,28),
    SHALLOW_YELLOW(224,187,108,0,0,0),
    GREEN(44,154,44,0,0,0);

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

    public static ColorEnum nextColor(ColorEnum colorEnum) {
        // A null current theme starts the cycle at YELLOW rather than at the first successor.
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
        // Any non-null constant is found, so index is never -1 here; for GREEN at index 2, (2 + 1)
        // % 3 = 0 gives YELLOW.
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

/*
 * Holds the integer codes for black (1) and white (-1) pieces, plus their string forms, used in
 * move-history records.
 */
package com.brabevia.game_bot.reversi.contant;

/**
 * 数字项
 */
public class CommonValue {
    public static final int BLACK = 1;

    public static String blackStr() {
        return String.valueOf(BLACK);
    }

    public static final int WHITE = -1;

    public static String whiteStr() {
        return String.valueOf(WHITE);
    }

}

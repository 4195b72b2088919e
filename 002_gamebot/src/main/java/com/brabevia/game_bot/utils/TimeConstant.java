/*
 * Durations in milliseconds: five minutes is 300000, so four minutes is 240000 and four and a half
 * minutes is 270000.
 */
package com.brabevia.game_bot.utils;

public class TimeConstant {
    public static final Long FIVE_MINUTE = 300000L;
    public static final Long ONE_MINUTE = 60000L;
    public static final Long FOUR_MINUTE = FIVE_MINUTE - ONE_MINUTE;
    public static final Long FOUR_HALF_MINUTE = FIVE_MINUTE - ONE_MINUTE / 2L;
}

/*
 * Holds duration constants in milliseconds, each a long computed from int multiplication.
 */
package com.brabevia.game_bot.utils;

public class TimeConstant {

    public static final long ONE_HOUR = 60*60*1000;

    public final static long TEN_MINUTES = 60*60*1000;

    public static final long ONE_MINUTES = 60*1000;
    public static final long THIRTY_MINUTES = 60*60*1000*3;
}

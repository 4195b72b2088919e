/*
 * Slash-command strings kept as constants; every one except the plain start and language commands
 * ends in _ddz.
 */
package com.brabevia.game_bot.doudizhu.utils;

public class Command {
    //开始
    public static final String PURE_START = "/start";
    public static final String SET_LAN = "/setlanguage";
    public static final String START = "/start_ddz";
    public static final String START_CALL = "/start_call_ddz";
    public static final String JOIN = "/join_ddz";
    public static final String EXIT = "/exit_ddz";
    public static final String CREATE = "/create_ddz";
    public static final String CHECK = "/check_ddz";
    public static final String FOLLOW = "/follow_ddz";
    public static final String NOT_FOLLOW = "/not_follow_ddz";
}

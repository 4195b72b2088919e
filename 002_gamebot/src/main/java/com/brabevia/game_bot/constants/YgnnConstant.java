/*
 * Holds five fixed Vietnamese text labels as public string constants, read directly through the
 * class name.
 */
package com.brabevia.game_bot.constants;

public class YgnnConstant {

    public static final String ONE="Rồng Xanh Bất Bại";
    public static final String TWO="Bạch Hổ Tài Lộc";
    public static final String THREE="Chim công tinh tế";
    public static final String FOUR="Rùa xanh vĩnh cửu";
    public static final String FIVE="Nhà cái Châu Âu";
}

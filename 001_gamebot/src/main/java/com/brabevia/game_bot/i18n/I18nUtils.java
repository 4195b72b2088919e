package com.brabevia.game_bot.i18n;

import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.commons.lang3.StringUtils;

public class I18nUtils {

    public static String getMessage(String key, Locale locale) {
        // getBundle searches the locale chain (for example vi_VN, then vi, then the default), and
        // getString throws MissingResourceException when no bundle in that chain has the key.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", locale);
        return bundle.getString(key);
    }

    public static String getMessage(LanCode code, Locale locale) {
        String message = getMessage(code.getCode(), locale);
        // Only a blank value found in the bundle triggers the fallback; an absent key has already
        // thrown in the call above.
        if (StringUtils.isBlank(message)) {
            return code.getMessage();
        }
        return message;
    }

    public static String unicodePrint(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder unicodeStr = new StringBuilder();
        for (char c : text.toCharArray()) {
            unicodeStr.append(String.format("\\u%04x", (int) c));
        }
        return unicodeStr.toString();
    }

    public static void main(String[] args) {

        System.out.println(getMessage(LanCode.BOT_NAME, Locale.SIMPLIFIED_CHINESE));
        System.out.println(getMessage(LanCode.BOT_NAME, Locale.TRADITIONAL_CHINESE));
        System.out.println(getMessage(LanCode.BOT_NAME, Locale.US));
        System.out.println(getMessage(LanCode.BOT_NAME, new Locale("vi","VN")));

        System.out.println(unicodePrint("%s %s\n发了 <b>#%s</b> " + "\uD83C\uDF81" + "\n红包金额：$%s\n剩余金额：$%s\n红包个数：%s\n红包剩余个数：%s\n%s\n" + "『推送』 %s"));
        System.out.println(unicodePrint("%s %s\n發送了 <b>#%s</b> " + "\uD83C\uDF81" + "\n紅包金額：$%s\n剩餘金額：$%s\n紅包數量：%s\n剩餘紅包數量：%s\n%s\n" + "『推送』 %s"));
        System.out.println(unicodePrint("%s %s\nsent <b>#%s</b> " + "\uD83C\uDF81" + "\nRed packet amount: $%s\nRemaining amount: $%s\nTotal packets: %s\nRemaining packets: %s\n%s\n" + "[Push] %s"));
        System.out.println(unicodePrint("%s %s\nđã gửi <b>#%s</b> "+ "\uD83C\uDF81" +"\nSố tiền lì xì: $%s\nSố tiền còn lại: $%s\nSố phong bao: %s\nSố phong bao còn lại: %s\n%s\n" + "『Thông báo』 %s"));

    }
}

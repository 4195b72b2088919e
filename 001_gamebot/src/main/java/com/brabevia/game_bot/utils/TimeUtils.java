package com.brabevia.game_bot.utils;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Time helpers. Calendar boundaries and printed times use Beijing time (Asia/Shanghai), the zone
 * the scheduled jobs run in.
 */
public class TimeUtils {

    private static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");

    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZONE);

    private static final long SECOND = 1000L;
    private static final long MINUTE = 60 * SECOND;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    /**
     * Unit words for day, hour, minute and second, and the separator between parts, keyed by
     * language ("zh_TW" for Traditional Chinese). Unknown languages use Simplified Chinese.
     */
    private static final Map<String, String[]> UNITS = new HashMap<>();

    static {
        // Index 4 is the separator between parts. Chinese and Japanese join parts directly, the
        // others with a space. The unit words carry their own leading space where the language
        // puts one after the number.
        UNITS.put("zh", new String[]{"天", "小时", "分钟", "秒", ""});
        UNITS.put("zh_TW", new String[]{"天", "小時", "分鐘", "秒", ""});
        UNITS.put("en", new String[]{" d", " h", " min", " s", " "});
        UNITS.put("ja", new String[]{"日", "時間", "分", "秒", ""});
        UNITS.put("ko", new String[]{"일", "시간", "분", "초", " "});
        UNITS.put("vi", new String[]{" ngày", " giờ", " phút", " giây", " "});
        UNITS.put("th", new String[]{" วัน", " ชั่วโมง", " นาที", " วินาที", " "});
        UNITS.put("ru", new String[]{" д", " ч", " мин", " с", " "});
    }

    /**
     * A random duration in [0, bound) milliseconds; 0 when bound is not positive.
     */
    public static long randomTimeIn(long bound) {
        if (bound <= 0) {
            return 0L;
        }
        return ThreadLocalRandom.current().nextLong(bound);
    }

    /**
     * Epoch milliseconds of this week's Monday 00:00 Beijing time.
     */
    public static long getThisWeekStartTimestamp() {
        // previousOrSame keeps today when it is Monday, so a run on Monday returns that same day's
        // midnight.
        LocalDate monday = LocalDate.now(ZONE).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        // atStartOfDay(ZONE) gives Beijing midnight whatever the JVM's default zone is.
        return monday.atStartOfDay(ZONE).toInstant().toEpochMilli();
    }

    /**
     * Epoch milliseconds of the first day of this month, 00:00 Beijing time.
     */
    public static long getThisMonthStartZeroTimestamp() {
        LocalDate first = LocalDate.now(ZONE).withDayOfMonth(1);
        return first.atStartOfDay(ZONE).toInstant().toEpochMilli();
    }

    /**
     * Epoch milliseconds as "yyyy-MM-dd HH:mm:ss" in Beijing time.
     */
    public static String formatTime(long epochMillis) {
        return FORMATTER.format(Instant.ofEpochMilli(epochMillis));
    }

    /**
     * A duration in milliseconds as words of the locale's language, leaving out zero parts: 20000
     * gives "20秒", 5400000 gives "1小时30分钟" (en: "1 h 30 min"). Less than a second, or null,
     * gives zero seconds.
     */
    public static String convertTime(Long millis, Locale locale) {
        String[] units = unitsOf(locale);
        // Negative durations count as zero.
        long left = millis == null ? 0L : Math.max(0L, millis);
        // E.g. 90061000 ms gives 1 day, 1 hour, 1 minute and 1 second; milliseconds below a full
        // second are dropped.
        long[] amounts = {left / DAY, left % DAY / HOUR, left % HOUR / MINUTE, left % MINUTE / SECOND};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < amounts.length; i++) {
            if (amounts[i] == 0) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(units[4]);
            }
            sb.append(amounts[i]).append(units[i]);
        }
        // Every part was zero, so the seconds unit stands alone, as "0秒" or "0 s".
        if (sb.length() == 0) {
            sb.append(0).append(units[3]);
        }
        return sb.toString();
    }

    private static String[] unitsOf(Locale locale) {
        if (locale == null) {
            return UNITS.get("zh");
        }
        String language = locale.getLanguage();
        if ("zh".equals(language)) {
            String country = locale.getCountry();
            // Taiwan, Hong Kong, Macau or the Hant script select Traditional characters. Every
            // other zh locale, including one with no country, gets Simplified.
            boolean traditional = "TW".equals(country) || "HK".equals(country) || "MO".equals(country)
                    || "Hant".equals(locale.getScript());
            return traditional ? UNITS.get("zh_TW") : UNITS.get("zh");
        }
        return UNITS.getOrDefault(language, UNITS.get("zh"));
    }
}

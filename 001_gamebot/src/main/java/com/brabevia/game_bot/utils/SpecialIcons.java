/*
 * Maps each of 24 creature names and 12 item names to an icon string, and picks names at random
 * with a shared SecureRandom. The name lists drive the random picks by index, and the maps drive
 * membership checks and icon lookups. A name added to a list must also go into its category map
 * and into nameToIcon, or getIcon will not find its icon. Every name now in both lists is a key of
 * nameToIcon, so a randomly picked name never falls back to "N/A".
 */
package com.brabevia.game_bot.utils;

import com.google.common.collect.Lists;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * 特殊图标
 */
public class SpecialIcons {

    /**
     * Creature icons; each constant is put into both nameToIcon and animalToIcon, so editing one
     * here changes both lookups.
     */
    public static final String KIRIN = "🐲";
    public static final String MINGSHE = "🐍";
    public static final String LUWU = "🦁";
    public static final String ZHUOLONG = "🐉";
    public static final String DANGHU = "🦚";
    public static final String TAOTIE = "🐗";
    public static final String JIUWEIHU = "🦊";
    public static final String DIJIANG = "🦃";
    public static final String BIYAN = "🐯";
    public static final String BIXI = "🐢";
    public static final String QIONGQI = "🐆";
    public static final String YINGYU = "🐟";
    public static final String TIANGOU = "🐕‍🦺";
    public static final String TUOSHU = "🐀";
    public static final String FENGHUANG = "🐦‍🔥";
    public static final String GUDIAO = "🦅";
    public static final String HUNDUN = "🌪";
    public static final String BAIZE = "🦄";
    public static final String BIFANG = "🕊";
    public static final String YINGZHAO = "🪽";
    public static final String CHICHUAN = "🦭";
    public static final String MIETONG_NIAO = "🦜";
    public static final String BIXIE = "🐅";
    public static final String XINGTIAN = "⚔️";

    /**
     * Item icons, each put into both nameToIcon and stuffToIcon.
     */
    public static final String DONGHUANGZHONG = "\ud83d\udece";
    public static final String XUANYUANJIAN = "🗡";
    public static final String PANGUAX = "🪓";
    public static final String LIANYAOLU = "⚗️";
    public static final String HAOTIAN_TA = "🗼";
    public static final String FUXIQIN = "🎼";
    public static final String SHENNONGDING = "⛩";
    public static final String KONGTONGYIN = "🔏";
    public static final String KUNLUNJING = "🔍";
    public static final String NUWASTONE = "💎";
    public static final String DUANSHUIQIANG = "🔫";
    public static final String HUNTIANYI = "🧭";



    /**
     * Creature names in a fixed order; getRandomAnimal and getRandomCommon index into it, and its
     * 24 entries match the keys of animalToIcon.
     */
    public static final List<String> animals = Lists.newArrayList(
            "麒麟", "鸣蛇", "陆吾", "烛龙", "当扈", "饕餮",
            "九尾狐", "帝江", "狴犴", "赑屃", "穷奇", "赢鱼",
            "天狗", "\u9e35\u9f20", "凤凰", "\u86ca\u96d5", "混沌", "白泽",
            "毕方", "英招", "\u8d64\u9c6c", "灭蒙鸟", "辟邪", "刑天"
    );

    /**
     * Item names; its 12 entries match the keys of stuffToIcon, and getRandomCommon places them
     * after the creatures.
     */
    public static final List<String> stuffs = Lists.newArrayList(
            "东皇钟", "轩辕剑", "盘古斧", "炼妖壶", "昊天塔",
            "伏羲琴", "神农鼎", "崆峒印", "昆仑镜", "女娲石",
            "断水枪", "浑天仪"
    );

    /**
     * Shared by all three random pickers.
     */
    private static final Random random = new SecureRandom();


    /**
     * Union of the creature and item entries, 36 in all, read by getIcon; the two groups share no
     * name, so no entry overwrites another.
     */
    public static Map<String, String> nameToIcon = new HashMap<String, String>() {{
        put("麒麟", KIRIN);
        put("鸣蛇", MINGSHE);
        put("陆吾", LUWU);
        put("烛龙", ZHUOLONG);
        put("当扈", DANGHU);
        put("饕餮", TAOTIE);
        put("九尾狐", JIUWEIHU);
        put("帝江", DIJIANG);
        put("狴犴", BIYAN);
        put("赑屃", BIXI);
        put("穷奇", QIONGQI);
        put("赢鱼", YINGYU);
        put("天狗", TIANGOU);
        put("\u9e35\u9f20", TUOSHU);
        put("凤凰", FENGHUANG);
        put("\u86ca\u96d5", GUDIAO);
        put("混沌", HUNDUN);
        put("白泽", BAIZE);
        put("毕方", BIFANG);
        put("英招", YINGZHAO);
        put("\u8d64\u9c6c", CHICHUAN);
        put("灭蒙鸟", MIETONG_NIAO);
        put("辟邪", BIXIE);
        put("刑天", XINGTIAN);

        put("东皇钟", DONGHUANGZHONG);
        put("轩辕剑", XUANYUANJIAN);
        put("盘古斧", PANGUAX);
        put("炼妖壶", LIANYAOLU);
        put("昊天塔", HAOTIAN_TA);
        put("伏羲琴", FUXIQIN);
        put("神农鼎", SHENNONGDING);
        put("崆峒印", KONGTONGYIN);
        put("昆仑镜", KUNLUNJING);
        put("女娲石", NUWASTONE);
        put("断水枪", DUANSHUIQIANG);
        put("浑天仪", HUNTIANYI);
    }};
    /**
     * Holds only the creature entries, so isAnimal is true for creatures alone.
     */
    public static Map<String, String> animalToIcon = new HashMap<String, String>() {{
        put("麒麟", KIRIN);
        put("鸣蛇", MINGSHE);
        put("陆吾", LUWU);
        put("烛龙", ZHUOLONG);
        put("当扈", DANGHU);
        put("饕餮", TAOTIE);
        put("九尾狐", JIUWEIHU);
        put("帝江", DIJIANG);
        put("狴犴", BIYAN);
        put("赑屃", BIXI);
        put("穷奇", QIONGQI);
        put("赢鱼", YINGYU);
        put("天狗", TIANGOU);
        put("\u9e35\u9f20", TUOSHU);
        put("凤凰", FENGHUANG);
        put("\u86ca\u96d5", GUDIAO);
        put("混沌", HUNDUN);
        put("白泽", BAIZE);
        put("毕方", BIFANG);
        put("英招", YINGZHAO);
        put("\u8d64\u9c6c", CHICHUAN);
        put("灭蒙鸟", MIETONG_NIAO);
        put("辟邪", BIXIE);
        put("刑天", XINGTIAN);
    }};
    /**
     * Holds only the item entries, read by isStuff.
     */
    public static Map<String, String> stuffToIcon = new HashMap<String, String>() {{
        put("东皇钟", DONGHUANGZHONG);
        put("轩辕剑", XUANYUANJIAN);
        put("盘古斧", PANGUAX);
        put("炼妖壶", LIANYAOLU);
        put("昊天塔", HAOTIAN_TA);
        put("伏羲琴", FUXIQIN);
        put("神农鼎", SHENNONGDING);
        put("崆峒印", KONGTONGYIN);
        put("昆仑镜", KUNLUNJING);
        put("女娲石", NUWASTONE);
        put("断水枪", DUANSHUIQIANG);
        put("浑天仪", HUNTIANYI);
    }};

    /**
     * Exact-key test, so an item name or any unknown string gives false.
     */
    public static boolean isAnimal(String animal) {
        return animalToIcon.containsKey(animal);
    }

    public static boolean isStuff(String stuff) {
        return stuffToIcon.containsKey(stuff);
    }
    /**
     * Each of the 24 creatures comes back with equal chance, since nextInt(24) returns 0 to 23.
     */
    public static String getRandomAnimal() {
        return animals.get(random.nextInt(animals.size()));
    }
    public static String getRandomThing() {
        return stuffs.get(random.nextInt(stuffs.size()));
    }
    /**
     * Draws over all 36 names at once rather than first picking a category, so each name has a
     * 1/36 chance and an item comes up 12 times in 36.
     */
    public static String getRandomCommon() {
        int randomIndex = random.nextInt(animals.size() + stuffs.size());
        // Indexes from 24 upward fall into the items, shifted down by 24; for example 30 gives
        // stuffs.get(6), the seventh item.
        if (randomIndex >= animals.size()) {
            return stuffs.get(randomIndex - animals.size());
        }
        return animals.get(randomIndex);
    }
    /**
     * Reads the combined map, so it serves both creatures and items; a name that is not a key,
     * null included, yields the text "N/A" rather than null.
     */
    public static String getIcon(String specialStuff) {
        return nameToIcon.getOrDefault(specialStuff, "N/A");
    }
}

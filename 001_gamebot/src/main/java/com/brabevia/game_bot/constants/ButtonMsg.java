/*
 * Defines the bot's inline buttons, each as a display label, a callback id naming the command that
 * handles it, and a value sent with it. It also indexes many of them so that an incoming callback
 * value can be turned back into its constant. When the class loads, the constants are built first,
 * then the lookup maps, then the static block. That block walks every constant once and files it
 * into the map for its id, keyed by value. A second pass derives animalsChooseMap from the animal
 * buttons. The generate methods build (label, callback data) pairs through CallBackParser, and
 * their overloads swap in a caller's label, value or extra uuid.
 */
package com.brabevia.game_bot.constants;

import com.google.common.base.Preconditions;
import com.brabevia.game_bot.enums.GameType;
import com.brabevia.game_bot.games.impl.TwelveSxGame;
import com.brabevia.game_bot.utils.CallBackParser;
import com.brabevia.game_bot.utils.LocaleUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Each constant holds three strings: the label shown on the button, the callback id that routes
 * the press, and the value carried with it. Declaration order matters in one respect. values()
 * walks the constants in this order, so when two constants of one id share a value, the later one
 * is the one left in the map.
 */
public enum ButtonMsg {

    /**
     * Percentage rows send the fraction as a decimal string: "5%" sends "0.05" and "10%" sends
     * "0.1" with no trailing zero. Values on the same scale therefore differ in digit count and
     * should be handled as numbers, not compared as text. The static block has no branch for
     * /bet_money, so none of these rows appears in any map.
     */
    ONE_PERCENT("1%", "/bet_money", "0.01"),
    TWO_PERCENT("2%", "/bet_money", "0.02"),
    THREE_PERCENT("3%", "/bet_money", "0.03"),
    FOUR_PERCENT("4%", "/bet_money", "0.04"),
    FIVE_PERCENT("5%", "/bet_money", "0.05"),
    SIX_PERCENT("6%", "/bet_money", "0.06"),
    SEVEN_PERCENT("7%", "/bet_money", "0.07"),
    EIGHT_PERCENT("8%", "/bet_money", "0.08"),
    NINE_PERCENT("9%", "/bet_money", "0.09"),
    TEN_PERCENT("10%", "/bet_money", "0.1"),
    FIFTEEN_PERCENT("15%", "/bet_money", "0.15"),
    TWENTY_PERCENT("20%", "/bet_money", "0.2"),
    TWENTY_FIVE_PERCENT("25%", "/bet_money", "0.25"),
    THIRTY_PERCENT("30%", "/bet_money", "0.3"),
    THIRTY_FIVE_PERCENT("35%", "/bet_money", "0.35"),
    FORTY_PERCENT("40%", "/bet_money", "0.4"),
    FORTY_FIVE_PERCENT("45%", "/bet_money", "0.45"),
    FIFTY_PERCENT("50%", "/bet_money", "0.5"),
    FIFTY_FIVE_PERCENT("55%", "/bet_money", "0.55"),
    SIXTY_PERCENT("60%", "/bet_money", "0.6"),
    SIXTY_FIVE_PERCENT("65%", "/bet_money", "0.65"),
    SEVENTY_PERCENT("70%", "/bet_money", "0.7"),
    SEVENTY_FIVE_PERCENT("75%", "/bet_money", "0.75"),
    EIGHTY_PERCENT("80%", "/bet_money", "0.8"),
    EIGHTY_FIVE_PERCENT("85%", "/bet_money", "0.85"),
    NINETY_PERCENT("90%", "/bet_money", "0.9"),
    NINETY_FIVE_PERCENT("95%", "/bet_money", "0.95"),
    /**
     * SHOW_HAND sends "1", the step after "0.95" on the same fraction scale. The whole-number
     * amount rows below share /bet_money with it, so the value text alone must tell a fraction
     * from an amount.
     */
    SHOW_HAND("\uD83C\uDE35", "/bet_money", "1"),
    /**
     * Amount rows send the plain integer, and the label suffixes follow from the values: K is
     * 1,000, W is 10,000 and E is 100,000,000. Suffixes multiply when stacked, so "2KW" sends 2 ×
     * 1,000 × 10,000 = 20,000,000.
     */
    ONE_HUNDRED("100", "/bet_money", "100"),
    TWO_HUNDRED("200", "/bet_money", "200"),
    FIVE_HUNDRED("500", "/bet_money", "500"),
    ONE_K("1K", "/bet_money", "1000"),
    TWO_K("2K", "/bet_money", "2000"),
    FIVE_K("5K", "/bet_money", "5000"),
    ONE_W("1W", "/bet_money", "10000"),
    FIVE_W("5W", "/bet_money", "50000"),
    TEN_W("10W", "/bet_money", "100000"),
    FIFTY_W("50W", "/bet_money", "500000"),
    TWO_HUNDRED_W("200W", "/bet_money", "2000000"),
    FIVE_HUNDRED_W("500W", "/bet_money", "5000000"),
    TWO_K_W("2KW", "/bet_money", "20000000"),
    FIVE_K_W("5KW", "/bet_money", "50000000"),
    TWO_E("2E", "/bet_money", "200000000"),
    FIVE_E("5E", "/bet_money", "500000000"),
    /**
     * TWENTY_E's 2,000,000,000 still fits in a Java int, whose maximum is 2,147,483,647. From
     * FIFTY_E's 5,000,000,000 onward, the values need a long or a wider type to parse.
     */
    TWENTY_E("20E", "/bet_money", "2000000000"),
    FIFTY_E("50E", "/bet_money", "5000000000"),
    TWO_HUNDRED_E("200E", "/bet_money", "20000000000"),
    FIVE_HUNDRED_E("500E", "/bet_money", "50000000000"),
    TWO_K_E("2KE", "/bet_money", "200000000000"),
    FIVE_K_E("5KE", "/bet_money", "500000000000"),
    TWO_W_E("2WE", "/bet_money", "2000000000000"),
    FIVE_W_E("5WE", "/bet_money", "5000000000000"),
    TWENTY_W_E("20WE", "/bet_money", "20000000000000"),
    FIFTY_W_E("50WE", "/bet_money", "50000000000000"),
    TWO_HUNDRED_W_E("200WE", "/bet_money", "200000000000000"),
    FIVE_HUNDRED_W_E("500WE", "/bet_money", "500000000000000"),
    TWO_K_W_E("2KWE", "/bet_money", "2000000000000000"),
    FIVE_K_W_E("5KWE", "/bet_money", "5000000000000000"),
    /**
     * EE stacks two E factors, so "2EE" is 2 × 10^8 × 10^8 = 2 × 10^16, matching the
     * twenty-digit-minus-three string it sends.
     */
    TWO_E_E("2EE", "/bet_money", "20000000000000000"),
    FIVE_E_E("5EE", "/bet_money", "50000000000000000"),
    TEM_E_E("10EE", "/bet_money", "100000000000000000"),
    THIRTY_E_E("30EE", "/bet_money", "300000000000000000"),
    FIFTY_E_E("50EE", "/bet_money", "500000000000000000"),
    /**
     * The largest amount, 990,000,000,000,000,000, stays below Long.MAX_VALUE, which is about 9.22
     * × 10^18, so every amount on this scale parses as a long.
     */
    NINETY_NINE_E("99EE", "/bet_money", "990000000000000000"),

    /**
     * These buttons have an empty value. generatePair and the uuid overloads therefore return the
     * bare id as callback data, and none of these ids has a branch in the static block, so none of
     * them is indexed.
     */
    JOIN_GAME("\uD83C\uDFB2", "/join_game", ""),
    START_GAME("\uD83D\uDD79", "/begin_game", ""),
    CHECK_BALANCE("\uD83D\uDCB5", "/check_balance", ""),
    SIGN_MONEY("⏰", "/sign_money", ""),
    RED_PACK("\uD83E\uDDE7", "/ask_for_red_pack", ""),
    END_GAME("\uD83C\uDFAF", "/end_game", ""),

    /**
     * These values are the keys of animalsMap. Through toAnimalChooseValue, they are also looked
     * up in TwelveSxGame.value2NameMap to produce animalsChooseMap's keys. A new /yc_animal button
     * therefore also needs an entry there, or its choose key is whatever that lookup returns for a
     * missing key.
     */
    MOUSE("\uD83D\uDC39", "/yc_animal", "mouse"),
    CATTLE("\uD83D\uDC2E", "/yc_animal", "cattle"),
    TIGER("\uD83D\uDC2F", "/yc_animal", "tiger"),
    RABBIT("\uD83D\uDC30", "/yc_animal", "rabbit"),
    DRAGON("\uD83D\uDC32", "/yc_animal", "dragon"),
    SNAKE("\uD83D\uDC0D", "/yc_animal", "snake"),
    HORSE("\uD83E\uDD84", "/yc_animal", "horse"),
    SHEEP("\uD83D\uDC0F", "/yc_animal", "sheep"),
    MONKEY("\uD83D\uDC12", "/yc_animal", "monkey"),
    CHICKEN("\uD83D\uDC14", "/yc_animal", "chicken"),
    DOG("\uD83D\uDC36", "/yc_animal", "dog"),
    PIG("\uD83D\uDC37", "/yc_animal", "pig"),

    /**
     * Every /ybys_game row goes into specialOnMap, keyed by its lowercase ASCII value; the label,
     * not the value, carries the emoji and the Chinese text.
     */
    KIRIN("\uD83D\uDC32 麒麟", "/ybys_game", "kirin"),
    MINGSHE("\uD83D\uDC0D 鸣蛇", "/ybys_game", "mingshe"),
    LUWU("\uD83E\uDD81 陆吾", "/ybys_game", "luwu"),
    ZHUOLONG("\uD83D\uDC09 烛龙", "/ybys_game", "zhuolong"),
    DANGHU("\uD83E\uDD9A 当扈", "/ybys_game", "danghu"),
    TAOTIE("\uD83D\uDC17 饕餮", "/ybys_game", "taotie"),
    JIUWEIHU("\uD83E\uDD8A 九尾狐", "/ybys_game", "jiuweihu"),
    DIJIANG("\uD83E\uDD83 帝江", "/ybys_game", "dijiang"),
    BIYAN("\uD83D\uDC2F 狴犴", "/ybys_game", "biyan"),
    BIXI("\uD83D\uDC22 赑屃", "/ybys_game", "bixi"),
    QIONGQI("\uD83D\uDC06 穷奇", "/ybys_game", "qiongqi"),
    YINGYU("\uD83D\uDC1F 赢鱼", "/ybys_game", "yingyu"),
    TIANGOU("\uD83D\uDC15\u200D\uD83E\uDDBA 天狗", "/ybys_game", "tiangou"),
    TUOSHU("\uD83D\uDC00 鸵鼠", "/ybys_game", "tuoshu"),
    FENGHUANG("\uD83D\uDC26\u200D\uD83D\uDD25 凤凰", "/ybys_game", "fenghuang"),
    GUDIAO("\uD83E\uDD85 蛊雕", "/ybys_game", "gudiao"),
    HUNDUN("\uD83C\uDF2A 混沌", "/ybys_game", "hundun"),
    BAIZE("\uD83E\uDD84 白泽", "/ybys_game", "baize"),

    BIFANG("\uD83D\uDD4A 毕方", "/ybys_game", "bifang"),
    YINGZHAO("\uD83E\uDEBD 英招", "/ybys_game", "yingzhao"),
    CHICHUAN("\uD83E\uDDAD 赤鱬", "/ybys_game", "chichuan"),
    MIETONG_NIAO("\uD83E\uDD9C 灭蒙鸟", "/ybys_game", "mietong_niao"),
    BIXIE("\uD83D\uDC05 辟邪", "/ybys_game", "bixie"),
    XINGTIAN("⚔️ 刑天", "/ybys_game", "xingtian"),
    DONGHUANGZHONG("\uD83D\uDECE 东皇钟", "/ybys_game", "donghuangzhong"),
    XUANYUANJIAN("\uD83D\uDDE1 轩辕剑", "/ybys_game", "xuanyuanjian"),
    PANGUAX("\uD83E\uDE93 盘古斧", "/ybys_game", "panguax"),
    LIANYAOLU("⚗️ 炼妖壶", "/ybys_game", "lianyaolu"),

    HAOTIAN_TA("\uD83D\uDDFC 昊天塔", "/ybys_game", "haotiant a"),
    FUXIQIN("\uD83C\uDFBC 伏羲琴", "/ybys_game", "fuxiqin"),
    SHENNONGDING("⛩ 神农鼎", "/ybys_game", "shennongding"),
    KONGTONGYIN("\uD83D\uDD0F 崆峒印", "/ybys_game", "kongtongyin"),
    KUNLUNJING("\uD83D\uDD0D 昆仑镜", "/ybys_game", "kunlunjing"),
    NUWASTONE("\uD83D\uDC8E 女娲石", "/ybys_game", "nuwastone"),
    DUANSHUIQIANG("\uD83D\uDD2B 断水枪", "/ybys_game", "duanshuiqiang"),
    HUNTIANYI("\uD83E\uDDED 浑天仪", "/ybys_game", "huntianyi"),
    /**
     * SEPARATOR shares the id and is indexed like the others, under the key "separator". It is a
     * real pressable button present in specialOnMap, not plain text.
     */
    SEPARATOR("⬆️珍奇异兽⬆️ • ⬇️奇珍异宝 ⬇️", "/ybys_game", "separator"),

    /**
     * TOGGLE is the only /slot_game button, so slotOnMap ends up with the single key "pull".
     */
    TOGGLE("\uD83D\uDD79", "/slot_game", "pull"),

    /**
     * Lucky-28 values repeat the label text exactly: the digits 0 to 27 plus Chinese words.
     * lucky28Map is therefore keyed by what the button shows.
     */
    LUCKY_ZERO("0", "/luck_28", "0"),
    LUCKY_ONE("1", "/luck_28", "1"),
    LUCKY_TWO("2", "/luck_28", "2"),
    LUCKY_THREE("3", "/luck_28", "3"),
    LUCKY_FOUR("4", "/luck_28", "4"),
    LUCKY_FIVE("5", "/luck_28", "5"),
    LUCKY_SIX("6", "/luck_28", "6"),
    LUCKY_SEVEN("7", "/luck_28", "7"),
    LUCKY_EIGHT("8", "/luck_28", "8"),
    LUCKY_NINE("9", "/luck_28", "9"),
    /**
     * The declaration order interleaves words with numbers. lucky28Map is a HashMap and keeps no
     * order, so code needing this sequence must iterate values(), not the map.
     */
    LUCKY_BIG("大", "/luck_28", "大"),
    LUCKY_SMALL("小", "/luck_28", "小"),
    LUCKY_ODD("单", "/luck_28", "单"),
    LUCKY_EVEN("双", "/luck_28", "双"),
    LUCKY_TEN("10", "/luck_28", "10"),
    LUCKY_ELEVEN("11", "/luck_28", "11"),
    LUCKY_TWELVE("12", "/luck_28", "12"),
    LUCKY_THIRTEEN("13", "/luck_28", "13"),
    LUCKY_FOURTEEN("14", "/luck_28", "14"),
    LUCKY_FIFTEEN("15", "/luck_28", "15"),
    LUCKY_SIXTEEN("16", "/luck_28", "16"),
    LUCKY_SEVENTEEN("17", "/luck_28", "17"),
    LUCKY_EIGHTEEN("18", "/luck_28", "18"),
    LUCKY_BIG_ODD("大单", "/luck_28", "大单"),
    LUCKY_SMALL_ODD("小单", "/luck_28", "小单"),
    LUCKY_BIG_EVEN("大双", "/luck_28", "大双"),
    LUCKY_SMALL_EVEN("小双", "/luck_28", "小双"),
    LUCKY_NINETEEN("19", "/luck_28", "19"),
    LUCKY_TWENTY("20", "/luck_28", "20"),
    LUCKY_TWENTY_ONE("21", "/luck_28", "21"),
    LUCKY_TWENTY_TWO("22", "/luck_28", "22"),
    LUCKY_TWENTY_THREE("23", "/luck_28", "23"),
    LUCKY_TWENTY_FOUR("24", "/luck_28", "24"),
    LUCKY_TWENTY_FIVE("25", "/luck_28", "25"),
    LUCKY_TWENTY_SIX("26", "/luck_28", "26"),
    LUCKY_TWENTY_SEVEN("27", "/luck_28", "27"),
    LUCKY_BZ("豹子", "/luck_28", "豹子"),
    LUCKY_SZ("顺子", "/luck_28", "顺子"),
    LUCKY_DZ("对子", "/luck_28", "对子"),

    /**
     * Dice buttons show localised labels but send fixed English codes such as "BIG" or "HAS_1", so
     * diceOnMap keys differ from the labels. The lucky-28 rows do not work this way. Number rows
     * cover 3 to 18.
     */
    DICE_THREE("3", "/dice", "3"),
    DICE_FOUR("4", "/dice", "4"),
    DICE_FIVE("5", "/dice", "5"),
    DICE_SIX("6", "/dice", "6"),
    DICE_SEVEN("7", "/dice", "7"),
    DICE_EIGHT("8", "/dice", "8"),
    DICE_NINE("9", "/dice", "9"),
    DICE_BIG("lớn", "/dice", "BIG"),
    DICE_SMALL("Nhỏ", "/dice", "SMALL"),
    DICE_ODD("Lẻ", "/dice", "ODD"),
    DICE_EVEN("Chẵn", "/dice", "EVEN"),
    DICE_TEN("10", "/dice", "10"),
    DICE_ELEVEN("11", "/dice", "11"),
    DICE_TWELVE("12", "/dice", "12"),
    DICE_THIRTEEN("13", "/dice", "13"),
    DICE_FOURTEEN("14", "/dice", "14"),
    DICE_FIFTEEN("15", "/dice", "15"),
    DICE_SIXTEEN("16", "/dice", "16"),
    DICE_SEVENTEEN("17", "/dice", "17"),
    DICE_EIGHTEEN("18", "/dice", "18"),
    DICE_BZ("Tam hoa", "/dice", "BZ"),
    DICE_SZ("Liêng", "/dice", "SZ"),
    DICE_DZ("Đôi", "/dice", "DZ"),
    DICE_BIG_ODD("lớn Lẻ", "/dice", "BIG_ODD"),
    DICE_SMALL_ODD("Nhỏ Lẻ", "/dice", "SMALL_ODD"),
    DICE_BIG_EVEN("lớn Chẵn", "/dice", "BIG_EVEN"),
    DICE_SMALL_EVEN("Nhỏ Chẵn", "/dice", "SMALL_EVEN"),
    /**
     * HAS_1 to HAS_6 carry the face in the value, and the label repeats it in square brackets.
     */
    DICE_HAS_1("Một[1]", "/dice", "HAS_1"),
    DICE_HAS_2("Hai[2]", "/dice", "HAS_2"),
    DICE_HAS_3("Ba[3]", "/dice", "HAS_3"),
    DICE_HAS_4("Bốn[4]", "/dice", "HAS_4"),
    DICE_HAS_5("Năm[5]", "/dice", "HAS_5"),
    DICE_HAS_6("Sáu[6]", "/dice", "HAS_6"),

    /**
     * The label holds a %s placeholder that this class never fills, and generatePair emits it
     * literally. To show a filled label, a caller must format it first and pass it to an overload
     * that takes a name.
     */
    HH_HEARTS("❤️(%s)", "/hh_game", "红桃"),
    HH_CLUBS("♣️(%s)", "/hh_game", "梅花"),
    HH_SPADES("♠️(%s)", "/hh_game", "黑桃"),
    HH_DIAMONDS("♦️(%s)", "/hh_game", "方片"),
    HH_JOKERS("\uD83C\uDCCF(%s)", "/hh_game", "王"),

    /**
     * The FQ values are distinct Chinese words, and they live only in fqMap. Because each id has
     * its own map, sharing or not sharing words with other games never causes overwrites.
     */
    FQ_SILVER_SHARK("\uD83D\uDC0B (%s)", "/fq_game", "银鲨"),
    FQ_EAGLE("\uD83E\uDD85 (%s)", "/fq_game", "老鹰"),
    FQ_TIGER("\uD83E\uDD81 (%s)", "/fq_game", "狮子"),
    FQ_PANDA("\uD83D\uDC3C (%s)", "/fq_game", "熊猫"),
    FQ_PEACOCK("\uD83E\uDD9A (%s)", "/fq_game", "孔雀"),
    FQ_MONKEY("\uD83D\uDC35 (%s)", "/fq_game", "猴子"),
    FQ_PIGEON("\uD83D\uDD4A (%s)", "/fq_game", "鸽子"),
    FQ_CHICKEN("\uD83D\uDC13 (%s)", "/fq_game", "鸡"),
    FQ_RABBIT("\uD83D\uDC30 (%s)", "/fq_game", "兔子"),
    FQ_GOLDEN_SHARK("\uD83E\uDD88 (%s)", "/fq_game", "金鲨"),

    /**
     * lpMap ends with ten keys: the six faces "1" to "6" and four Chinese words.
     */
    LP_ONE("1", "/lp_game", "1"),
    LP_TWO("2", "/lp_game", "2"),
    LP_THREE("3", "/lp_game", "3"),
    LP_FOUR("4", "/lp_game", "4"),
    LP_FIVE("5", "/lp_game", "5"),
    LP_SIX("6", "/lp_game", "6"),
    LP_ODD("单", "/lp_game", "单"),
    LP_EVEN("双", "/lp_game", "双"),
    LP_BIG("大", "/lp_game", "大"),
    LP_SMALL("小", "/lp_game", "小"),

    /**
     * These six values are sent again by the MLYXX rows under a different id. They land in yxxMap
     * and mlyxxOnMap respectively and never overwrite each other.
     */
    YXX_FISH("\uD83D\uDC20", "/yxx_game", "鱼"),
    YXX_SHRIMP("\uD83E\uDD90", "/yxx_game", "虾"),
    YXX_CRAB("\uD83E\uDD80", "/yxx_game", "蟹"),
    YXX_DUCK("\uD83D\uDC25", "/yxx_game", "鸭"),
    YXX_MOUSE("\uD83D\uDC2D", "/yxx_game", "鼠"),
    YXX_CHICKEN("\uD83D\uDC14", "/yxx_game", "鸡"),


    MLYXX_FISH("\uD83D\uDC20鱼", "/mlyxx_game", "鱼"),
    MLYXX_SHRIMP("\uD83E\uDD90虾", "/mlyxx_game", "虾"),
    MLYXX_CRAB("\uD83E\uDD80蟹", "/mlyxx_game", "蟹"),
    MLYXX_DUCK("\uD83D\uDC25鸭", "/mlyxx_game", "鸭"),
    MLYXX_MOUSE("\uD83D\uDC2D鼠", "/mlyxx_game", "鼠"),
    MLYXX_CHICKEN("\uD83D\uDC14鸡", "/mlyxx_game", "鸡"),
    /**
     * "Revert" becomes the seventh key in mlyxxOnMap. The same value also appears under /36_game
     * and /m36_game, each time in that id's own map.
     */
    MLYXX_REVERT("\uD83D\uDD04撤回", "/mlyxx_game", "Revert"),

    /**
     * Here %s comes before the emoji, so a formatted label shows the inserted text first. The HH
     * and FQ rows put it after the symbol.
     */
    BJL_HOST_WIN("%s\uD83D\uDD34", "/bjl_game", "庄赢"),
    BJL_GUEST_WIN("%s\uD83D\uDD35", "/bjl_game", "闲赢"),
    BJL_HOST_PAIR("%s\uD83D\uDFE0", "/bjl_game", "庄对子"),
    BJL_GUEST_PAIR("%s\uD83D\uDFE3", "/bjl_game", "闲对子"),
    BJL_EVEN("%s\uD83D\uDFE2", "/bjl_game", "和"),

    /**
     * lhdMap ends with three keys. The value "和" also appears in bjlMap, but the two maps stay
     * independent.
     */
    LHD_DRAGON("\uD83D\uDC32", "/lhd_game", "龙"),
    LHD_TIGER("\uD83D\uDC2F", "/lhd_game", "虎"),
    LHD_EVEN("⭕️", "/lhd_game", "和"),

    /**
     * shMap holds only these two keys, which are the same two characters as the labels.
     */
    SH_BIG("大", "/sh_game", "大"),
    SH_SMALL("小", "/sh_game", "小"),

    /**
     * Each ygnn value is a four-character phrase, and the label is only an emoji, so the value is
     * what tells the four apart.
     */
    YGNN_DRAGON("\uD83D\uDC32", "/ygnn_game", "不败青龙"),
    YGNN_TIGER("\uD83D\uDC2F", "/ygnn_game", "发财白虎"),
    YGNN_PEACOCK("\uD83E\uDD9A", "/ygnn_game", "玲珑朱雀"),
    YGNN_TURTLE("\uD83D\uDC22", "/ygnn_game", "永恒玄武"),

    /**
     * The placeholder sits inside full-width parentheses, not ASCII ones. String.format still
     * replaces the %s, and the surrounding characters stay as written.
     */
    SGJ_APPLE("\uD83C\uDF4E（%s）", "/sgj_game", "苹果"),
    SGJ_ORANGE("\uD83C\uDF4A（%s）", "/sgj_game", "橙子"),
    SGJ_STRAWBERRY("\uD83C\uDF53（%s）", "/sgj_game", "草莓"),
    SGJ_LINGDANG("\uD83D\uDD14（%s）", "/sgj_game", "铃铛"),
    SGJ_WATERMELON("\uD83C\uDF49（%s）", "/sgj_game", "西瓜"),
    SGJ_STAR("⭐️（%s）", "/sgj_game", "星星"),
    SGJ_DIAMOND("\uD83D\uDC8E（%s）", "/sgj_game", "钻石"),
    SGJ_GOLDENCUP("\uD83C\uDFC6（%s）", "/sgj_game", "金杯"),

    /**
     * zjhMap holds these five values. Each ZJH label either matches its value or prefixes it with
     * an emoji.
     */
    ZJH_ONE_TIME("加一倍", "/zjh_game", "加一倍"),
    ZJH_TWO_TIME("加两倍", "/zjh_game", "加两倍"),
    ZJH_WANT("\uD83D\uDCE5要牌", "/zjh_game", "要牌"),
    ZJH_SHOW_HAND("\uD83C\uDE35梭哈", "/zjh_game", "梭哈"),
    ZJH_WATCH_CARDS("\uD83D\uDD0D查看手牌", "/zjh_game", "查看手牌"),

    /**
     * Several card games reuse the values 要牌, 双倍 and 四倍. The static block picks the map by id
     * first, so twentyOnMap, jsdzOnMap, qznnOnMap, qzdzOnMap and qzsdbOnMap each keep their own
     * constant under the shared key.
     */
    TWENTY_ONE_WANT("\uD83D\uDCE5", "/21_game", "要牌"),
    TWENTY_ONE_STOP("\uD83D\uDD14", "/21_game", "停牌"),
    TWENTY_ONE_PROTECT("\uD83D\uDEE1", "/21_game", "保牌"),
    TWENTY_ONE_DOUBLE("\uD83D\uDCE8", "/21_game", "双倍"),
    TWENTY_ONE_SUPER_DOUBLE("\uD83D\uDD25", "/21_game", "四倍"),
    TWENTY_ONE_SPLIT("✂️", "/21_game", "拆牌"),

    JSDZ_WANT("\uD83D\uDCE5", "/jsdz_game", "要牌"),
    JSDZ_DOUBLE("\uD83D\uDCE8", "/jsdz_game", "双倍"),
    JSDZ_SUPER_DOUBLE("\uD83D\uDD25", "/jsdz_game", "四倍"),

    QZNN_WANT("\uD83D\uDCE5", "/qznn_game", "要牌"),
    QZNN_DOUBLE("\uD83D\uDCE8", "/qznn_game", "双倍"),
    QZNN_SUPER_DOUBLE("\uD83D\uDD25", "/qznn_game", "四倍"),
    /**
     * "Watch" is also sent by QZDZ_CHECK and DZ_CHECK. All three live in different maps, so a
     * lookup needs the id as well as the value.
     */
    QZNN_CHECK("\uD83D\uDD0D", "/qznn_game", "Watch"),

    QZDZ_WANT("\uD83D\uDCE5", "/qzdz_game", "要牌"),
    QZDZ_DOUBLE("\uD83D\uDCE8", "/qzdz_game", "双倍"),
    QZDZ_SUPER_DOUBLE("\uD83D\uDD25", "/qzdz_game", "四倍"),
    QZDZ_CHECK("\uD83D\uDD0D", "/qzdz_game", "Watch"),

    QZSDB_WANT("\uD83D\uDCE5", "/qzsdb_game", "要牌"),
    QZSDB_STOP("\uD83D\uDD14", "/qzsdb_game", "停牌"),
    QZSDB_DOUBLE("\uD83D\uDCE8", "/qzsdb_game", "双倍"),
    QZSDB_SUPER_DOUBLE("\uD83D\uDD25", "/qzsdb_game", "四倍"),

    /**
     * All four GGL rows share one label. On receipt, only the value (ONE_BLOCK, ONE_ROW, ONE_COL,
     * ALL) tells them apart.
     */
    GGL_ONE_BLOCK("\uD83C\uDFAF", "/ggl_game", "ONE_BLOCK"),
    GGL_ONE_ROW("\uD83C\uDFAF", "/ggl_game", "ONE_ROW"),
    GGL_ONE_COL("\uD83C\uDFAF", "/ggl_game", "ONE_COL"),
    GGL_ALL("\uD83C\uDFAF", "/ggl_game", "ALL"),

    /**
     * TBNN_WANT is the only /tb_game row, so tbnnOnMap has a single entry.
     */
    TBNN_WANT("\uD83D\uDCE5", "/tb_game", "要牌"),

    SDB_WANT("\uD83D\uDCE5", "/sdb_game", "要牌"),
    SDB_STOP("\uD83D\uDD14", "/sdb_game", "停牌"),

    SG_WANT("\uD83D\uDCE5", "/sg_game", "要牌"),

    /**
     * These rows repeat the /bet_money amount scale from 1W upward, with the same values, but
     * under /dz_game, so they are indexed in dzOnMap.
     */
    DZ_ONE_W("1W", "/dz_game", "10000"),
    DZ_FIVE_W("5W", "/dz_game", "50000"),
    DZ_TEN_W("10W", "/dz_game", "100000"),
    DZ_FIFTY_W("50W", "/dz_game", "500000"),
    DZ_TWO_HUNDRED_W("200W", "/dz_game", "2000000"),
    DZ_FIVE_HUNDRED_W("500W", "/dz_game", "5000000"),
    DZ_TWO_K_W("2KW", "/dz_game", "20000000"),
    DZ_FIVE_K_W("5KW", "/dz_game", "50000000"),
    DZ_TWO_E("2E", "/dz_game", "200000000"),
    DZ_FIVE_E("5E", "/dz_game", "500000000"),
    DZ_TWENTY_E("20E", "/dz_game", "2000000000"),
    DZ_FIFTY_E("50E", "/dz_game", "5000000000"),
    DZ_TWO_HUNDRED_E("200E", "/dz_game", "20000000000"),
    DZ_FIVE_HUNDRED_E("500E", "/dz_game", "50000000000"),
    DZ_TWO_K_E("2KE", "/dz_game", "200000000000"),
    DZ_FIVE_K_E("5KE", "/dz_game", "500000000000"),
    DZ_TWO_W_E("2WE", "/dz_game", "2000000000000"),
    DZ_FIVE_W_E("5WE", "/dz_game", "5000000000000"),
    DZ_TWENTY_W_E("20WE", "/dz_game", "20000000000000"),
    DZ_FIFTY_W_E("50WE", "/dz_game", "50000000000000"),
    DZ_TWO_HUNDRED_W_E("200WE", "/dz_game", "200000000000000"),
    DZ_FIVE_HUNDRED_W_E("500WE", "/dz_game", "500000000000000"),
    DZ_TWO_K_W_E("2KWE", "/dz_game", "2000000000000000"),
    DZ_FIVE_K_W_E("5KWE", "/dz_game", "5000000000000000"),
    DZ_TWO_E_E("2EE", "/dz_game", "20000000000000000"),
    DZ_FIVE_E_E("5EE", "/dz_game", "50000000000000000"),
    DZ_TEM_E_E("10EE", "/dz_game", "100000000000000000"),
    DZ_THIRTY_E_E("30EE", "/dz_game", "300000000000000000"),
    DZ_FIFTY_E_E("50EE", "/dz_game", "500000000000000000"),
    DZ_NINETY_NINE_E("99EE", "/dz_game", "990000000000000000"),

    /**
     * The DZ fractions share dzOnMap with the amounts above. Their keys never clash, because
     * fractions run from "0.01" to "0.95" plus "1", while the smallest DZ amount is "10000".
     */
    DZ_ONE_PERCENT("1%", "/dz_game", "0.01"),
    DZ_TWO_PERCENT("2%", "/dz_game", "0.02"),
    DZ_THREE_PERCENT("3%", "/dz_game", "0.03"),
    DZ_FOUR_PERCENT("4%", "/dz_game", "0.04"),
    DZ_FIVE_PERCENT("5%", "/dz_game", "0.05"),
    DZ_SIX_PERCENT("6%", "/dz_game", "0.06"),
    DZ_SEVEN_PERCENT("7%", "/dz_game", "0.07"),
    DZ_EIGHT_PERCENT("8%", "/dz_game", "0.08"),
    DZ_NINE_PERCENT("9%", "/dz_game", "0.09"),
    DZ_TEN_PERCENT("10%", "/dz_game", "0.1"),
    DZ_FIFTEEN_PERCENT("15%", "/dz_game", "0.15"),
    DZ_TWENTY_PERCENT("20%", "/dz_game", "0.2"),
    DZ_TWENTY_FIVE_PERCENT("25%", "/dz_game", "0.25"),
    DZ_THIRTY_PERCENT("30%", "/dz_game", "0.3"),
    DZ_THIRTY_FIVE_PERCENT("35%", "/dz_game", "0.35"),
    DZ_FORTY_PERCENT("40%", "/dz_game", "0.4"),
    DZ_FORTY_FIVE_PERCENT("45%", "/dz_game", "0.45"),
    DZ_FIFTY_PERCENT("50%", "/dz_game", "0.5"),
    DZ_FIFTY_FIVE_PERCENT("55%", "/dz_game", "0.55"),
    DZ_SIXTY_PERCENT("60%", "/dz_game", "0.6"),
    DZ_SIXTY_FIVE_PERCENT("65%", "/dz_game", "0.65"),
    DZ_SEVENTY_PERCENT("70%", "/dz_game", "0.7"),
    DZ_SEVENTY_FIVE_PERCENT("75%", "/dz_game", "0.75"),
    DZ_EIGHTY_PERCENT("80%", "/dz_game", "0.8"),
    DZ_EIGHTY_FIVE_PERCENT("85%", "/dz_game", "0.85"),
    DZ_NINETY_PERCENT("90%", "/dz_game", "0.9"),
    DZ_NINETY_FIVE_PERCENT("95%", "/dz_game", "0.95"),
    /**
     * DZ_SHOW_HAND sends "1" under /dz_game, so it is the dzOnMap entry for that key. SHOW_HAND,
     * which sends the same value, is not indexed at all.
     */
    DZ_SHOW_HAND("\uD83C\uDE35", "/dz_game", "1"),


    /**
     * Action values are English words. They cannot collide with the numeric stake keys in the same
     * map, so dzOnMap can hold stakes and actions together.
     */
    DZ_FOLLOW("\uD83D\uDFF0", "/dz_game", "Call"),
    DZ_ADD("➕", "/dz_game", "Raise"),
    DZ_QUIT("❌", "/dz_game", "Fold"),
    DZ_PASS("⭕️", "/dz_game", "Check"),
    DZ_BACK("\uD83D\uDD19", "/dz_game", "Back"),
    DZ_REFRESH("\uD83D\uDD04", "/dz_game", "Refresh"),
    DZ_CHECK("\uD83D\uDD0D", "/dz_game", "Watch"),

    /**
     * Back and Revert are the only non-numeric, non-bracketed values besides the bet-type and
     * outside-bet rows further down.
     */
    THREE_SIX_BACK("\uD83D\uDD19返回", "/36_game", "Back"),
    THREE_SIX_REVERT("\uD83D\uDD04撤回", "/36_game", "Revert"),

    /**
     * Straight numbers 0 to 36 send their digits as text. The grouped bets below send the
     * bracketed list exactly as labelled, comma-separated with no spaces, and that exact text is
     * the threeSixOnMap key.
     */
    THREE_SIX_ZERO("0", "/36_game", "0"),
    THREE_SIX_ONE("1", "/36_game", "1"),
    THREE_SIX_TWO("2", "/36_game", "2"),
    THREE_SIX_THREE("3", "/36_game", "3"),
    THREE_SIX_FOUR("4", "/36_game", "4"),
    THREE_SIX_FIVE("5", "/36_game", "5"),
    THREE_SIX_SIX("6", "/36_game", "6"),
    THREE_SIX_SEVEN("7", "/36_game", "7"),
    THREE_SIX_EIGHT("8", "/36_game", "8"),
    THREE_SIX_NINE("9", "/36_game", "9"),
    THREE_SIX_TEN("10", "/36_game", "10"),
    THREE_SIX_ELEVEN("11", "/36_game", "11"),
    THREE_SIX_TWELVE("12", "/36_game", "12"),
    THREE_SIX_THIRTEEN("13", "/36_game", "13"),
    THREE_SIX_FOURTEEN("14", "/36_game", "14"),
    THREE_SIX_FIFTEEN("15", "/36_game", "15"),
    THREE_SIX_SIXTEEN("16", "/36_game", "16"),
    THREE_SIX_SEVENTEEN("17", "/36_game", "17"),
    THREE_SIX_EIGHTEEN("18", "/36_game", "18"),
    THREE_SIX_NINETEEN("19", "/36_game", "19"),
    THREE_SIX_TWENTY("20", "/36_game", "20"),
    THREE_SIX_TWENTY_ONE("21", "/36_game", "21"),
    THREE_SIX_TWENTY_TWO("22", "/36_game", "22"),
    THREE_SIX_TWENTY_THREE("23", "/36_game", "23"),
    THREE_SIX_TWENTY_FOUR("24", "/36_game", "24"),
    THREE_SIX_TWENTY_FIVE("25", "/36_game", "25"),
    THREE_SIX_TWENTY_SIX("26", "/36_game", "26"),
    THREE_SIX_TWENTY_SEVEN("27", "/36_game", "27"),
    THREE_SIX_TWENTY_EIGHT("28", "/36_game", "28"),
    THREE_SIX_TWENTY_NINE("29", "/36_game", "29"),
    THREE_SIX_THIRTY("30", "/36_game", "30"),
    THREE_SIX_THIRTY_ONE("31", "/36_game", "31"),
    THREE_SIX_THIRTY_TWO("32", "/36_game", "32"),
    THREE_SIX_THIRTY_THREE("33", "/36_game", "33"),
    THREE_SIX_THIRTY_FOUR("34", "/36_game", "34"),
    THREE_SIX_THIRTY_FIVE("35", "/36_game", "35"),
    THREE_SIX_THIRTY_SIX("36", "/36_game", "36"),

    /**
     * Each split pair differs by 1 inside a group of three, or by 3. So 1 has [1,2] and [1,4], 3
     * has only [3,6], and 34 has only [34,35]. Zero pairs with 1, 2 and 3.
     */
    THREE_SIX_0_1("[0,1]", "/36_game", "[0,1]"),
    THREE_SIX_0_2("[0,2]", "/36_game", "[0,2]"),
    THREE_SIX_0_3("[0,3]", "/36_game", "[0,3]"),

    THREE_SIX_1_2("[1,2]", "/36_game", "[1,2]"),
    THREE_SIX_1_4("[1,4]", "/36_game", "[1,4]"),

    THREE_SIX_2_3("[2,3]", "/36_game", "[2,3]"),
    THREE_SIX_2_5("[2,5]", "/36_game", "[2,5]"),

    THREE_SIX_3_6("[3,6]", "/36_game", "[3,6]"),

    THREE_SIX_4_5("[4,5]", "/36_game", "[4,5]"),
    THREE_SIX_4_7("[4,7]", "/36_game", "[4,7]"),

    THREE_SIX_5_6("[5,6]", "/36_game", "[5,6]"),
    THREE_SIX_5_8("[5,8]", "/36_game", "[5,8]"),

    THREE_SIX_6_9("[6,9]", "/36_game", "[6,9]"),

    THREE_SIX_7_8("[7,8]", "/36_game", "[7,8]"),
    THREE_SIX_7_10("[7,10]", "/36_game", "[7,10]"),

    THREE_SIX_8_9("[8,9]", "/36_game", "[8,9]"),
    THREE_SIX_8_11("[8,11]", "/36_game", "[8,11]"),

    THREE_SIX_9_12("[9,12]", "/36_game", "[9,12]"),

    THREE_SIX_10_11("[10,11]", "/36_game", "[10,11]"),
    THREE_SIX_10_13("[10,13]", "/36_game", "[10,13]"),

    THREE_SIX_11_12("[11,12]", "/36_game", "[11,12]"),
    THREE_SIX_11_14("[11,14]", "/36_game", "[11,14]"),

    THREE_SIX_12_15("[12,15]", "/36_game", "[12,15]"),

    THREE_SIX_13_14("[13,14]", "/36_game", "[13,14]"),
    THREE_SIX_13_16("[13,16]", "/36_game", "[13,16]"),

    THREE_SIX_14_15("[14,15]", "/36_game", "[14,15]"),
    THREE_SIX_14_17("[14,17]", "/36_game", "[14,17]"),

    THREE_SIX_15_18("[15,18]", "/36_game", "[15,18]"),

    THREE_SIX_16_17("[16,17]", "/36_game", "[16,17]"),
    THREE_SIX_16_19("[16,19]", "/36_game", "[16,19]"),

    THREE_SIX_17_18("[17,18]", "/36_game", "[17,18]"),
    THREE_SIX_17_20("[17,20]", "/36_game", "[17,20]"),

    THREE_SIX_18_21("[18,21]", "/36_game", "[18,21]"),

    THREE_SIX_19_20("[19,20]", "/36_game", "[19,20]"),
    THREE_SIX_19_22("[19,22]", "/36_game", "[19,22]"),

    THREE_SIX_20_21("[20,21]", "/36_game", "[20,21]"),
    THREE_SIX_20_23("[20,23]", "/36_game", "[20,23]"),

    THREE_SIX_21_24("[21,24]", "/36_game", "[21,24]"),

    THREE_SIX_22_23("[22,23]", "/36_game", "[22,23]"),
    THREE_SIX_22_25("[22,25]", "/36_game", "[22,25]"),

    THREE_SIX_23_24("[23,24]", "/36_game", "[23,24]"),
    THREE_SIX_23_26("[23,26]", "/36_game", "[23,26]"),

    THREE_SIX_24_27("[24,27]", "/36_game", "[24,27]"),

    THREE_SIX_25_26("[25,26]", "/36_game", "[25,26]"),
    THREE_SIX_25_28("[25,28]", "/36_game", "[25,28]"),

    THREE_SIX_26_27("[26,27]", "/36_game", "[26,27]"),
    THREE_SIX_26_29("[26,29]", "/36_game", "[26,29]"),

    THREE_SIX_27_30("[27,30]", "/36_game", "[27,30]"),

    THREE_SIX_28_29("[28,29]", "/36_game", "[28,29]"),
    THREE_SIX_28_31("[28,31]", "/36_game", "[28,31]"),

    THREE_SIX_29_30("[29,30]", "/36_game", "[29,30]"),
    THREE_SIX_29_32("[29,32]", "/36_game", "[29,32]"),

    THREE_SIX_30_33("[30,33]", "/36_game", "[30,33]"),

    THREE_SIX_31_32("[31,32]", "/36_game", "[31,32]"),
    THREE_SIX_31_34("[31,34]", "/36_game", "[31,34]"),

    THREE_SIX_32_33("[32,33]", "/36_game", "[32,33]"),
    THREE_SIX_32_35("[32,35]", "/36_game", "[32,35]"),

    THREE_SIX_33_36("[33,36]", "/36_game", "[33,36]"),

    THREE_SIX_34_35("[34,35]", "/36_game", "[34,35]"),

    THREE_SIX_35_36("[35,36]", "/36_game", "[35,36]"),

    /**
     * Streets are consecutive triples starting at 1, 4, and so on up to 34, giving twelve buttons
     * in all.
     */
    THREE_SIX_1_2_3("[1,2,3]", "/36_game", "[1,2,3]"),
    THREE_SIX_4_5_6("[4,5,6]", "/36_game", "[4,5,6]"),
    THREE_SIX_7_8_9("[7,8,9]", "/36_game", "[7,8,9]"),
    THREE_SIX_10_11_12("[10,11,12]", "/36_game", "[10,11,12]"),
    THREE_SIX_13_14_15("[13,14,15]", "/36_game", "[13,14,15]"),
    THREE_SIX_16_17_18("[16,17,18]", "/36_game", "[16,17,18]"),
    THREE_SIX_19_20_21("[19,20,21]", "/36_game", "[19,20,21]"),
    THREE_SIX_22_23_24("[22,23,24]", "/36_game", "[22,23,24]"),
    THREE_SIX_25_26_27("[25,26,27]", "/36_game", "[25,26,27]"),
    THREE_SIX_28_29_30("[28,29,30]", "/36_game", "[28,29,30]"),
    THREE_SIX_31_32_33("[31,32,33]", "/36_game", "[31,32,33]"),
    THREE_SIX_34_35_36("[34,35,36]", "/36_game", "[34,35,36]"),

    /**
     * Each six-number row joins two consecutive streets, starting every 3 from 1 to 31, which
     * gives eleven buttons from [1,2,3,4,5,6] to [31,32,33,34,35,36].
     */
    THREE_SIX_1_2_3_4_5_6("[1,2,3,4,5,6]", "/36_game", "[1,2,3,4,5,6]"),
    THREE_SIX_4_5_6_7_8_9("[4,5,6,7,8,9]", "/36_game", "[4,5,6,7,8,9]"),
    THREE_SIX_7_8_9_10_11_12("[7,8,9,10,11,12]", "/36_game", "[7,8,9,10,11,12]"),
    THREE_SIX_10_11_12_13_14_15("[10,11,12,13,14,15]", "/36_game", "[10,11,12,13,14,15]"),
    THREE_SIX_13_14_15_16_17_18("[13,14,15,16,17,18]", "/36_game", "[13,14,15,16,17,18]"),
    THREE_SIX_16_17_18_19_20_21("[16,17,18,19,20,21]", "/36_game", "[16,17,18,19,20,21]"),
    THREE_SIX_19_20_21_22_23_24("[19,20,21,22,23,24]", "/36_game", "[19,20,21,22,23,24]"),
    THREE_SIX_22_23_24_25_26_27("[22,23,24,25,26,27]", "/36_game", "[22,23,24,25,26,27]"),
    THREE_SIX_25_26_27_28_29_30("[25,26,27,28,29,30]", "/36_game", "[25,26,27,28,29,30]"),
    THREE_SIX_28_29_30_31_32_33("[28,29,30,31,32,33]", "/36_game", "[28,29,30,31,32,33]"),
    THREE_SIX_31_32_33_34_35_36("[31,32,33,34,35,36]", "/36_game", "[31,32,33,34,35,36]"),


    /**
     * These are the zero combinations with 1 to 3. Like every list value, "[0,1,2,3]" is matched
     * only as the exact string.
     */
    THREE_SIX_0_1_2("[0,1,2]", "/36_game", "[0,1,2]"),
    THREE_SIX_0_2_3("[0,2,3]", "/36_game", "[0,2,3]"),
    THREE_SIX_0_1_2_3("[0,1,2,3]", "/36_game", "[0,1,2,3]"),

    /**
     * Each corner is {n, n+1, n+3, n+4} for n from 1 to 32 where n is not a multiple of 3. For
     * example, n = 1 gives [1,2,4,5], and the set has 22 corners.
     */
    THREE_SIX_1_2_4_5("[1,2,4,5]", "/36_game", "[1,2,4,5]"),
    THREE_SIX_2_3_5_6("[2,3,5,6]", "/36_game", "[2,3,5,6]"),

    THREE_SIX_4_5_7_8("[4,5,7,8]", "/36_game", "[4,5,7,8]"),
    THREE_SIX_5_6_8_9("[5,6,8,9]", "/36_game", "[5,6,8,9]"),

    THREE_SIX_7_8_10_11("[7,8,10,11]", "/36_game", "[7,8,10,11]"),
    THREE_SIX_8_9_11_12("[8,9,11,12]", "/36_game", "[8,9,11,12]"),

    THREE_SIX_10_11_13_14("[10,11,13,14]", "/36_game", "[10,11,13,14]"),
    THREE_SIX_11_12_14_15("[11,12,14,15]", "/36_game", "[11,12,14,15]"),

    THREE_SIX_13_14_16_17("[13,14,16,17]", "/36_game", "[13,14,16,17]"),
    THREE_SIX_14_15_17_18("[14,15,17,18]", "/36_game", "[14,15,17,18]"),

    THREE_SIX_16_17_19_20("[16,17,19,20]", "/36_game", "[16,17,19,20]"),

    THREE_SIX_17_18_20_21("[17,18,20,21]", "/36_game", "[17,18,20,21]"),

    THREE_SIX_19_20_22_23("[19,20,22,23]", "/36_game", "[19,20,22,23]"),

    THREE_SIX_20_21_23_24("[20,21,23,24]", "/36_game", "[20,21,23,24]"),

    THREE_SIX_22_23_25_26("[22,23,25,26]", "/36_game", "[22,23,25,26]"),
    THREE_SIX_23_24_26_27("[23,24,26,27]", "/36_game", "[23,24,26,27]"),

    THREE_SIX_25_26_28_29("[25,26,28,29]", "/36_game", "[25,26,28,29]"),
    THREE_SIX_26_27_29_30("[26,27,29,30]", "/36_game", "[26,27,29,30]"),

    THREE_SIX_28_29_31_32("[28,29,31,32]", "/36_game", "[28,29,31,32]"),
    THREE_SIX_29_30_32_33("[29,30,32,33]", "/36_game", "[29,30,32,33]"),

    THREE_SIX_31_32_34_35("[31,32,34,35]", "/36_game", "[31,32,34,35]"),
    THREE_SIX_32_33_35_36("[32,33,35,36]", "/36_game", "[32,33,35,36]"),

    /**
     * Bet-type selectors send camel-case English words instead of lists, so they never clash with
     * the number or list keys in threeSixOnMap.
     */
    THREE_SIX_STRAIGHT_UP("单注(Straight Up)", "/36_game", "StraightUp"),
    THREE_SIX_SPLIT_BET("拆分(Split Bet)", "/36_game", "SplitBet"),
    THREE_SIX_STREET_BET("街注(Street Bet)", "/36_game", "StreetBet"),
    THREE_SIX_CORNER_BET("角注(Corner Bet)", "/36_game", "CornerBet"),
    THREE_SIX_SIX_LINE_BET("双街注(Double Street)", "/36_game", "DoubleStreet"),
    THREE_SIX_TRIO_BETS("三人注(Trio Bet)", "/36_game", "TrioBet"),


    /**
     * Column labels show the first and last number of the column, and the value is the column
     * digit followed by "Column".
     */
    THREE_SIX_FIRST_COLUMN("一列注(1 ~ 34)", "/36_game", "1Column"),
    THREE_SIX_SECOND_COLUMN("二列注(2 ~ 35)", "/36_game", "2Column"),
    THREE_SIX_THIRD_COLUMN("三列注(3 ~ 36)", "/36_game", "3Column"),

    /**
     * Dozen values follow the same pattern as columns, the digit followed by "Dozen", so "2Dozen"
     * covers 13 to 24 as the label states.
     */
    THREE_SIX_FIRST_DOZEN("一打(1 ~ 12)", "/36_game", "1Dozen"),
    THREE_SIX_SECOND_DOZEN("二打(13 ~ 24)", "/36_game", "2Dozen"),
    THREE_SIX_THIRD_DOZEN("三打(25 ~ 36)", "/36_game", "3Dozen"),

    THREE_SIX_ODD("奇", "/36_game", "Odd"),
    THREE_SIX_EVEN("偶", "/36_game", "Even"),

    THREE_SIX_RED("\uD83D\uDD34", "/36_game", "Red"),
    THREE_SIX_BLACK("⚫️", "/36_game", "Black"),

    THREE_SIX_BIG("大", "/36_game", "Big"),
    THREE_SIX_SMALL("小", "/36_game", "Small"),

    /**
     * The /m36_game layout follows the /36_game scheme with "00" added. Values containing "00",
     * such as "[00,2]", are plain text keys, so "0" and "00" stay separate entries in m36OnMap.
     */
    M_THREE_SIX_BACK("\uD83D\uDD19返回", "/m36_game", "Back"),
    M_THREE_SIX_REVERT("\uD83D\uDD04撤回", "/m36_game", "Revert"),

    M_THREE_SIX_ZERO("0", "/m36_game", "0"),
    M_THREE_SIX_ZERO_ZERO("00", "/m36_game", "00"),
    M_THREE_SIX_ONE("1", "/m36_game", "1"),
    M_THREE_SIX_TWO("2", "/m36_game", "2"),
    M_THREE_SIX_THREE("3", "/m36_game", "3"),
    M_THREE_SIX_FOUR("4", "/m36_game", "4"),
    M_THREE_SIX_FIVE("5", "/m36_game", "5"),
    M_THREE_SIX_SIX("6", "/m36_game", "6"),
    M_THREE_SIX_SEVEN("7", "/m36_game", "7"),
    M_THREE_SIX_EIGHT("8", "/m36_game", "8"),
    M_THREE_SIX_NINE("9", "/m36_game", "9"),
    M_THREE_SIX_TEN("10", "/m36_game", "10"),
    M_THREE_SIX_ELEVEN("11", "/m36_game", "11"),
    M_THREE_SIX_TWELVE("12", "/m36_game", "12"),
    M_THREE_SIX_THIRTEEN("13", "/m36_game", "13"),
    M_THREE_SIX_FOURTEEN("14", "/m36_game", "14"),
    M_THREE_SIX_FIFTEEN("15", "/m36_game", "15"),
    M_THREE_SIX_SIXTEEN("16", "/m36_game", "16"),
    M_THREE_SIX_SEVENTEEN("17", "/m36_game", "17"),
    M_THREE_SIX_EIGHTEEN("18", "/m36_game", "18"),
    M_THREE_SIX_NINETEEN("19", "/m36_game", "19"),
    M_THREE_SIX_TWENTY("20", "/m36_game", "20"),
    M_THREE_SIX_TWENTY_ONE("21", "/m36_game", "21"),
    M_THREE_SIX_TWENTY_TWO("22", "/m36_game", "22"),
    M_THREE_SIX_TWENTY_THREE("23", "/m36_game", "23"),
    M_THREE_SIX_TWENTY_FOUR("24", "/m36_game", "24"),
    M_THREE_SIX_TWENTY_FIVE("25", "/m36_game", "25"),
    M_THREE_SIX_TWENTY_SIX("26", "/m36_game", "26"),
    M_THREE_SIX_TWENTY_SEVEN("27", "/m36_game", "27"),
    M_THREE_SIX_TWENTY_EIGHT("28", "/m36_game", "28"),
    M_THREE_SIX_TWENTY_NINE("29", "/m36_game", "29"),
    M_THREE_SIX_THIRTY("30", "/m36_game", "30"),
    M_THREE_SIX_THIRTY_ONE("31", "/m36_game", "31"),
    M_THREE_SIX_THIRTY_TWO("32", "/m36_game", "32"),
    M_THREE_SIX_THIRTY_THREE("33", "/m36_game", "33"),
    M_THREE_SIX_THIRTY_FOUR("34", "/m36_game", "34"),
    M_THREE_SIX_THIRTY_FIVE("35", "/m36_game", "35"),
    M_THREE_SIX_THIRTY_SIX("36", "/m36_game", "36"),

    M_THREE_SIX_0_1("[0,1]", "/m36_game", "[0,1]"),
    M_THREE_SIX_0_2("[0,2]", "/m36_game", "[0,2]"),
    /**
     * The double-zero splits pair "00" with 2 and with 3, in addition to the single-zero splits
     * above.
     */
    M_THREE_SIX_00_2("[00,2]", "/m36_game", "[00,2]"),
    M_THREE_SIX_00_3("[00,3]", "/m36_game", "[00,3]"),

    M_THREE_SIX_1_2("[1,2]", "/m36_game", "[1,2]"),
    M_THREE_SIX_1_4("[1,4]", "/m36_game", "[1,4]"),

    M_THREE_SIX_2_3("[2,3]", "/m36_game", "[2,3]"),
    M_THREE_SIX_2_5("[2,5]", "/m36_game", "[2,5]"),

    M_THREE_SIX_3_6("[3,6]", "/m36_game", "[3,6]"),

    M_THREE_SIX_4_5("[4,5]", "/m36_game", "[4,5]"),
    M_THREE_SIX_4_7("[4,7]", "/m36_game", "[4,7]"),

    M_THREE_SIX_5_6("[5,6]", "/m36_game", "[5,6]"),
    M_THREE_SIX_5_8("[5,8]", "/m36_game", "[5,8]"),

    M_THREE_SIX_6_9("[6,9]", "/m36_game", "[6,9]"),

    M_THREE_SIX_7_8("[7,8]", "/m36_game", "[7,8]"),
    M_THREE_SIX_7_10("[7,10]", "/m36_game", "[7,10]"),

    M_THREE_SIX_8_9("[8,9]", "/m36_game", "[8,9]"),
    M_THREE_SIX_8_11("[8,11]", "/m36_game", "[8,11]"),

    M_THREE_SIX_9_12("[9,12]", "/m36_game", "[9,12]"),

    M_THREE_SIX_10_11("[10,11]", "/m36_game", "[10,11]"),
    M_THREE_SIX_10_13("[10,13]", "/m36_game", "[10,13]"),

    M_THREE_SIX_11_12("[11,12]", "/m36_game", "[11,12]"),
    M_THREE_SIX_11_14("[11,14]", "/m36_game", "[11,14]"),

    M_THREE_SIX_12_15("[12,15]", "/m36_game", "[12,15]"),

    M_THREE_SIX_13_14("[13,14]", "/m36_game", "[13,14]"),
    M_THREE_SIX_13_16("[13,16]", "/m36_game", "[13,16]"),

    M_THREE_SIX_14_15("[14,15]", "/m36_game", "[14,15]"),
    M_THREE_SIX_14_17("[14,17]", "/m36_game", "[14,17]"),

    M_THREE_SIX_15_18("[15,18]", "/m36_game", "[15,18]"),

    M_THREE_SIX_16_17("[16,17]", "/m36_game", "[16,17]"),
    M_THREE_SIX_16_19("[16,19]", "/m36_game", "[16,19]"),

    M_THREE_SIX_17_18("[17,18]", "/m36_game", "[17,18]"),
    M_THREE_SIX_17_20("[17,20]", "/m36_game", "[17,20]"),

    M_THREE_SIX_18_21("[18,21]", "/m36_game", "[18,21]"),

    M_THREE_SIX_19_20("[19,20]", "/m36_game", "[19,20]"),
    M_THREE_SIX_19_22("[19,22]", "/m36_game", "[19,22]"),

    M_THREE_SIX_20_21("[20,21]", "/m36_game", "[20,21]"),
    M_THREE_SIX_20_23("[20,23]", "/m36_game", "[20,23]"),

    M_THREE_SIX_21_24("[21,24]", "/m36_game", "[21,24]"),

    M_THREE_SIX_22_23("[22,23]", "/m36_game", "[22,23]"),
    M_THREE_SIX_22_25("[22,25]", "/m36_game", "[22,25]"),

    M_THREE_SIX_23_24("[23,24]", "/m36_game", "[23,24]"),
    M_THREE_SIX_23_26("[23,26]", "/m36_game", "[23,26]"),

    M_THREE_SIX_24_27("[24,27]", "/m36_game", "[24,27]"),

    M_THREE_SIX_25_26("[25,26]", "/m36_game", "[25,26]"),
    M_THREE_SIX_25_28("[25,28]", "/m36_game", "[25,28]"),

    M_THREE_SIX_26_27("[26,27]", "/m36_game", "[26,27]"),
    M_THREE_SIX_26_29("[26,29]", "/m36_game", "[26,29]"),

    M_THREE_SIX_27_30("[27,30]", "/m36_game", "[27,30]"),

    M_THREE_SIX_28_29("[28,29]", "/m36_game", "[28,29]"),
    M_THREE_SIX_28_31("[28,31]", "/m36_game", "[28,31]"),

    M_THREE_SIX_29_30("[29,30]", "/m36_game", "[29,30]"),
    M_THREE_SIX_29_32("[29,32]", "/m36_game", "[29,32]"),

    M_THREE_SIX_30_33("[30,33]", "/m36_game", "[30,33]"),

    M_THREE_SIX_31_32("[31,32]", "/m36_game", "[31,32]"),
    M_THREE_SIX_31_34("[31,34]", "/m36_game", "[31,34]"),

    M_THREE_SIX_32_33("[32,33]", "/m36_game", "[32,33]"),
    M_THREE_SIX_32_35("[32,35]", "/m36_game", "[32,35]"),

    M_THREE_SIX_33_36("[33,36]", "/m36_game", "[33,36]"),

    M_THREE_SIX_34_35("[34,35]", "/m36_game", "[34,35]"),

    M_THREE_SIX_35_36("[35,36]", "/m36_game", "[35,36]"),

    /**
     * Alongside the twelve streets, this group carries the two zero baskets [0,00,2] and [00,2,3].
     */
    M_THREE_SIX_0_1_2("[0,1,2]", "/m36_game", "[0,1,2]"),
    M_THREE_SIX_0_00_2("[0,00,2]", "/m36_game", "[0,00,2]"),
    M_THREE_SIX_00_2_3("[00,2,3]", "/m36_game", "[00,2,3]"),
    M_THREE_SIX_1_2_3("[1,2,3]", "/m36_game", "[1,2,3]"),
    M_THREE_SIX_4_5_6("[4,5,6]", "/m36_game", "[4,5,6]"),
    M_THREE_SIX_7_8_9("[7,8,9]", "/m36_game", "[7,8,9]"),
    M_THREE_SIX_10_11_12("[10,11,12]", "/m36_game", "[10,11,12]"),
    M_THREE_SIX_13_14_15("[13,14,15]", "/m36_game", "[13,14,15]"),
    M_THREE_SIX_16_17_18("[16,17,18]", "/m36_game", "[16,17,18]"),
    M_THREE_SIX_19_20_21("[19,20,21]", "/m36_game", "[19,20,21]"),
    M_THREE_SIX_22_23_24("[22,23,24]", "/m36_game", "[22,23,24]"),
    M_THREE_SIX_25_26_27("[25,26,27]", "/m36_game", "[25,26,27]"),
    M_THREE_SIX_28_29_30("[28,29,30]", "/m36_game", "[28,29,30]"),
    M_THREE_SIX_31_32_33("[31,32,33]", "/m36_game", "[31,32,33]"),
    M_THREE_SIX_34_35_36("[34,35,36]", "/m36_game", "[34,35,36]"),

    M_THREE_SIX_1_2_3_4_5_6("[1,2,3,4,5,6]", "/m36_game", "[1,2,3,4,5,6]"),
    M_THREE_SIX_4_5_6_7_8_9("[4,5,6,7,8,9]", "/m36_game", "[4,5,6,7,8,9]"),
    M_THREE_SIX_7_8_9_10_11_12("[7,8,9,10,11,12]", "/m36_game", "[7,8,9,10,11,12]"),
    M_THREE_SIX_10_11_12_13_14_15("[10,11,12,13,14,15]", "/m36_game", "[10,11,12,13,14,15]"),
    M_THREE_SIX_13_14_15_16_17_18("[13,14,15,16,17,18]", "/m36_game", "[13,14,15,16,17,18]"),
    M_THREE_SIX_16_17_18_19_20_21("[16,17,18,19,20,21]", "/m36_game", "[16,17,18,19,20,21]"),
    M_THREE_SIX_19_20_21_22_23_24("[19,20,21,22,23,24]", "/m36_game", "[19,20,21,22,23,24]"),
    M_THREE_SIX_22_23_24_25_26_27("[22,23,24,25,26,27]", "/m36_game", "[22,23,24,25,26,27]"),
    M_THREE_SIX_25_26_27_28_29_30("[25,26,27,28,29,30]", "/m36_game", "[25,26,27,28,29,30]"),
    M_THREE_SIX_28_29_30_31_32_33("[28,29,30,31,32,33]", "/m36_game", "[28,29,30,31,32,33]"),
    M_THREE_SIX_31_32_33_34_35_36("[31,32,33,34,35,36]", "/m36_game", "[31,32,33,34,35,36]"),


    M_THREE_SIX_1_2_4_5("[1,2,4,5]", "/m36_game", "[1,2,4,5]"),
    M_THREE_SIX_2_3_5_6("[2,3,5,6]", "/m36_game", "[2,3,5,6]"),

    M_THREE_SIX_4_5_7_8("[4,5,7,8]", "/m36_game", "[4,5,7,8]"),
    M_THREE_SIX_5_6_8_9("[5,6,8,9]", "/m36_game", "[5,6,8,9]"),

    M_THREE_SIX_7_8_10_11("[7,8,10,11]", "/m36_game", "[7,8,10,11]"),
    M_THREE_SIX_8_9_11_12("[8,9,11,12]", "/m36_game", "[8,9,11,12]"),

    M_THREE_SIX_10_11_13_14("[10,11,13,14]", "/m36_game", "[10,11,13,14]"),
    M_THREE_SIX_11_12_14_15("[11,12,14,15]", "/m36_game", "[11,12,14,15]"),

    M_THREE_SIX_13_14_16_17("[13,14,16,17]", "/m36_game", "[13,14,16,17]"),
    M_THREE_SIX_14_15_17_18("[14,15,17,18]", "/m36_game", "[14,15,17,18]"),

    M_THREE_SIX_16_17_19_20("[16,17,19,20]", "/m36_game", "[16,17,19,20]"),

    M_THREE_SIX_17_18_20_21("[17,18,20,21]", "/m36_game", "[17,18,20,21]"),

    M_THREE_SIX_19_20_22_23("[19,20,22,23]", "/m36_game", "[19,20,22,23]"),

    M_THREE_SIX_20_21_23_24("[20,21,23,24]", "/m36_game", "[20,21,23,24]"),

    M_THREE_SIX_22_23_25_26("[22,23,25,26]", "/m36_game", "[22,23,25,26]"),
    M_THREE_SIX_23_24_26_27("[23,24,26,27]", "/m36_game", "[23,24,26,27]"),

    M_THREE_SIX_25_26_28_29("[25,26,28,29]", "/m36_game", "[25,26,28,29]"),
    M_THREE_SIX_26_27_29_30("[26,27,29,30]", "/m36_game", "[26,27,29,30]"),

    M_THREE_SIX_28_29_31_32("[28,29,31,32]", "/m36_game", "[28,29,31,32]"),
    M_THREE_SIX_29_30_32_33("[29,30,32,33]", "/m36_game", "[29,30,32,33]"),

    M_THREE_SIX_31_32_34_35("[31,32,34,35]", "/m36_game", "[31,32,34,35]"),
    M_THREE_SIX_32_33_35_36("[32,33,35,36]", "/m36_game", "[32,33,35,36]"),

    /**
     * These labels differ from the /36_game ones, but the shared values (StraightUp, SplitBet and
     * so on) are the same. FiveBet exists only under this id, and TrioBet only under /36_game.
     */
    M_THREE_SIX_STRAIGHT_UP("直升(Straight Up)", "/m36_game", "StraightUp"),
    M_THREE_SIX_SPLIT_BET("拆分(Split Bet)", "/m36_game", "SplitBet"),
    M_THREE_SIX_STREET_BET("街边注(Street Bet)", "/m36_game", "StreetBet"),
    M_THREE_SIX_CORNER_BET("角下注(Corner Bet)", "/m36_game", "CornerBet"),
    M_THREE_SIX_FIVE_BET("五数投注(0,00,1,2,3)", "/m36_game", "FiveBet"),
    M_THREE_SIX_SIX_LINE_BET("六线投注(Double Street)", "/m36_game", "DoubleStreet"),


    M_THREE_SIX_FIRST_COLUMN("一列注(1 ~ 34)", "/m36_game", "1Column"),
    M_THREE_SIX_SECOND_COLUMN("二列注(2 ~ 35)", "/m36_game", "2Column"),
    M_THREE_SIX_THIRD_COLUMN("三列注(3 ~ 36)", "/m36_game", "3Column"),

    /**
     * All three dozen labels share the same Chinese prefix and differ in the range, and the value
     * carries the dozen number.
     */
    M_THREE_SIX_FIRST_DOZEN("打赌(1 ~ 12)", "/m36_game", "1Dozen"),
    M_THREE_SIX_SECOND_DOZEN("打赌(13 ~ 24)", "/m36_game", "2Dozen"),
    M_THREE_SIX_THIRD_DOZEN("打赌(25 ~ 36)", "/m36_game", "3Dozen"),

    M_THREE_SIX_ODD("奇", "/m36_game", "Odd"),
    M_THREE_SIX_EVEN("偶", "/m36_game", "Even"),

    M_THREE_SIX_RED("\uD83D\uDD34", "/m36_game", "Red"),
    M_THREE_SIX_BLACK("⚫️", "/m36_game", "Black"),

    M_THREE_SIX_BIG("大", "/m36_game", "Big"),
    M_THREE_SIX_SMALL("小", "/m36_game", "Small"),

    /**
     * Language values append _G or _P to Locale.toString(). SIMPLIFIED_CHINESE prints as "zh_CN",
     * so these two send "zh_CN_G" and "zh_CN_P". Each pair shares a label, so the suffix is the
     * only difference. LocaleUtil.getIcon runs while the constant is built, so a failure there
     * fails the whole enum's initialisation.
     */
    LAN_CHINESE_SIMP_G(LocaleUtil.getIcon(Locale.SIMPLIFIED_CHINESE) + "简体中文", "/language", Locale.SIMPLIFIED_CHINESE.toString() + "_G"),
    LAN_CHINESE_SIMP_P(LocaleUtil.getIcon(Locale.SIMPLIFIED_CHINESE) + "简体中文", "/language", Locale.SIMPLIFIED_CHINESE.toString() + "_P"),

    /**
     * TRADITIONAL_CHINESE prints as "zh_TW", giving "zh_TW_G" and "zh_TW_P" as lanOnMap keys.
     */
    LAN_CHINESE_TRAD_G(LocaleUtil.getIcon(Locale.TRADITIONAL_CHINESE) + "繁體中文", "/language", Locale.TRADITIONAL_CHINESE.toString() + "_G"),
    LAN_CHINESE_TRAD_P(LocaleUtil.getIcon(Locale.TRADITIONAL_CHINESE) + "繁體中文", "/language", Locale.TRADITIONAL_CHINESE.toString() + "_P"),

    /**
     * Locale.US prints as "en_US", giving "en_US_G" and "en_US_P".
     */
    LAN_ENGLISH_G(LocaleUtil.getIcon(Locale.US) + "English", "/language", Locale.US.toString() + "_G"),
    LAN_ENGLISH_P(LocaleUtil.getIcon(Locale.US) + "English", "/language", Locale.US.toString() + "_P"),

    /**
     * new Locale("vi", "VN") prints as "vi_VN". Each constant builds its own instance, but only
     * the resulting strings are stored.
     */
    LAN_VIETNAMESE_G(LocaleUtil.getIcon(new Locale("vi", "VN")) + "Tiếng Việt", "/language", new Locale("vi", "VN").toString() + "_G"),
    LAN_VIETNAMESE_P(LocaleUtil.getIcon(new Locale("vi", "VN")) + "Tiếng Việt", "/language", new Locale("vi", "VN").toString() + "_P"),

    /**
     * Game-picker rows use the id "pre_start_game" with no leading slash, and take their value
     * from GameType's getCmd. GameType is therefore initialised while ButtonMsg initialises. The
     * static block has no branch for this id, so none of these rows is indexed.
     */
    GAME_36("欧式轮盘3️⃣6️⃣", "pre_start_game", GameType.THREE_SIX.getCmd()),
    GAME_M_36("美式轮盘3️⃣6️⃣", "pre_start_game", GameType.M_THREE_SIX.getCmd()),
    GAME_DZ("德州扑克\uD83C\uDCCF", "pre_start_game", GameType.DZ.getCmd()),
    GAME_YC("十二生肖\uD83D\uDC39", "pre_start_game", GameType.YC.getCmd()),
    GAME_PJ("勇敢牛牛\uD83D\uDEE1", "pre_start_game", GameType.YGNN.getCmd()),
    GAME_28("幸运2️⃣8️⃣", "pre_start_game", GameType.TWO_EIGHT.getCmd()),
    GAME_21("二十一点\uD83E\uDD21", "pre_start_game", GameType.TWENTY_ONE.getCmd()),
    GAME_NN("通比牛牛\uD83E\uDDAC", "pre_start_game", GameType.QPNN.getCmd()),
    GAME_SD("十点半\uD83C\uDCCF", "pre_start_game", GameType.SDB.getCmd()),
    GAME_SG("三公♠️", "pre_start_game", GameType.SG.getCmd()),
    GAME_FQ("飞禽走兽\uD83E\uDD86", "pre_start_game", GameType.FQ.getCmd()),
    GAME_ZJH("炸金花❤️", "pre_start_game", GameType.ZJH.getCmd()),
    GAME_BG("水果机\uD83C\uDFB0", "pre_start_game", GameType.SGJ.getCmd()),
    GAME_LP("幸运轮盘\uD83C\uDFAF", "pre_start_game", GameType.XYLP.getCmd()),
    GAME_BJ("百家乐\uD83C\uDFAE", "pre_start_game", GameType.BJL.getCmd()),
    GAME_YX("鱼虾蟹\uD83E\uDD90", "pre_start_game", GameType.YXX.getCmd()),

    GAME_MLYX("新版鱼虾蟹\uD83D\uDC20\uD83E\uDD90\uD83E\uDD80", "pre_start_game", GameType.MLYXX.getCmd()),

    GAME_DT("龙虎斗\uD83D\uDC32", "pre_start_game", GameType.LHD.getCmd()),
    GAME_SUOHA("极速梭哈\uD83D\uDCAF", "pre_start_game", GameType.JSSH.getCmd()),
    GAME_HH("红黑大战♠️", "pre_start_game", GameType.HH.getCmd()),
    GAME_JSDZ("极速德州♠️♥️♣️♦️", "pre_start_game", GameType.JSDZ.getCmd()),

    /**
     * JOIN_BOT_IN has an empty value, so generatePair emits the bare /start_bot id. Because
     * /start_bot has a branch, it is the only empty-value constant that the static block indexes,
     * and it is the sole entry in startBotOnMap.
     */
    JOIN_BOT_IN("➕ %s ➕", "/start_bot", ""),

    /**
     * Premium screens. All share the id "/premium", the command of PremiumCommand, to which
     * PremiumCallBackHandler hands every callback starting with that id; the value picks the
     * branch. Month buttons send the month ("3", "6", "12") as value, so no value here may be a
     * number. OPEN_CANCEL and OPEN_ORDER_CANCEL also close the recharge, stars and user centre
     * screens.
     */
    OPEN_FOR_YOURSELF("\uD83D\uDC8E为自己开通", "/premium", "self"),
    /**
     * The /premium, /stars, /recharge, /buy and /user_center rows match no branch in the static
     * block. They sit in no lookup map and can only be matched by id and value.
     */
    OPEN_FOR_OTHERS("\uD83C\uDF81为他人开通", "/premium", "others"),
    OPEN_FOR_USDT("USDT支付", "/premium", "usdt"),
    OPEN_FOR_USDT_TYPE("\uD83D\uDCB0USDT支付", "/premium", "usdt_type"),
    /**
     * OPEN_FOR_USDT and OPEN_FOR_USDT_PRE_ORDER share the label "USDT支付", as do the matching STARS
     * rows, so only the value tells them apart.
     */
    OPEN_FOR_USDT_PRE_ORDER("USDT支付", "/premium", "pre_order"),
    OPEN_CANCEL("❌取消", "/premium", "cancel"),
    OPEN_ORDER_CANCEL("❌取消订单", "/premium", "order_cancel"),

    /**
     * Stars screens, all under "/stars", the command of StarsCommand, reached through
     * StarsCallBackHandler. Quantity buttons send the star count as value, so no value here may be
     * a number.
     */
    STARS_FOR_YOURSELF("⭐️为自己购买", "/stars", "self"),
    STARS_FOR_OTHERS("\uD83C\uDF81为他人购买", "/stars", "others"),
    STARS_FOR_USDT("USDT支付", "/stars", "usdt"),
    STARS_FOR_USDT_TYPE("\uD83D\uDCB0USDT支付", "/stars", "usdt_type"),
    /**
     * The custom row and the two confirm rows below share the /stars id, and their values are
     * words, keeping them apart from the numeric quantity values.
     */
    STARS_FOR_USDT_CUSTOM("自定义", "/stars", "custom"),
    STARS_FOR_USDT_PRE_ORDER("USDT支付", "/stars", "pre_order"),
    /**
     * Both confirm buttons share the label ✅确认; self_define and other_define are what distinguish
     * them on receipt.
     */
    STARS_FOR_USDT_SELF_DEFINE("✅确认", "/stars", "self_define"),
    STARS_FOR_USDT_OTHER_DEFINE("✅确认", "/stars", "other_define"),

    /**
     * Balance top-up menu under "/recharge", the command of RechargeCommand, reached through
     * RechargeCallBackHandler. RECHARGE_OPEN_USDT carries the amount after the value, "-1" for a
     * custom amount.
     */
    RECHARGE_USDT("\uD83D\uDCB0USDT充值", "/recharge", "usdt"),
    RECHARGE_OPEN_USDT("USDT", "/recharge", "open_usdt"),
    RECHARGE_BACK_UI("\uD83D\uDD19返回", "/recharge", "back"),

    /**
     * Credit packages under "/buy", the command of BuyCommand, reached through BuyCallBackHandler.
     * The value is the USDT price as a whole number, which BuyCommand parses with Integer.valueOf;
     * BuyChoice maps each value back to its button. RECHARGE_QUERY is only shown as a link button,
     * so its callback is never sent.
     */
    RECHARGE_10U("10 U", "/buy", "10"),
    RECHARGE_15U("15 U", "/buy", "15"),
    RECHARGE_20U("20 U", "/buy", "20"),
    RECHARGE_30U("30 U", "/buy", "30"),
    RECHARGE_50U("50 U", "/buy", "50"),
    RECHARGE_70U("70 U", "/buy", "70"),
    RECHARGE_90U("90 U", "/buy", "90"),
    RECHARGE_100U("100 U", "/buy", "100"),
    RECHARGE_QUERY("☎️其他价格", "/buy", "query"),
    RECHARGE_CANCEL("❌取消", "/buy", "cancel"),

    /**
     * User centre under "/user_center", the command of UserCenterCommand, reached through
     * UserCenterCallBackHandler; it opens the recharge menu.
     */
    USER_RECHARGE("\uD83D\uDCB0充值", "/user_center", "recharge"),

    /**
     * The constant list ends at this semicolon. New constants go above it so that values() and the
     * static block see them.
     */
    ;

    /**
     * Lookup maps from a button value to its constant, one per callback id. Each starts empty and
     * is filled only by the static block. They are declared before that block because Java lets a
     * static initialiser use a field by simple name only after its declaration, and their
     * initialisers must run first so the block writes into these instances.
     */
    static public Map<String, ButtonMsg> animalsMap = new HashMap<>();
    /**
     * Keyed by the name TwelveSxGame.value2NameMap gives for each /yc_animal value, not by the
     * value itself. It is filled in the second pass after animalsMap.
     */
    static public Map<String, ButtonMsg> animalsChooseMap = new HashMap<>();
    static public Map<String, ButtonMsg> lucky28Map = new HashMap<>();
    static public Map<String, ButtonMsg> hhMap = new HashMap<>();
    static public Map<String, ButtonMsg> fqMap = new HashMap<>();
    static public Map<String, ButtonMsg> lpMap = new HashMap<>();
    static public Map<String, ButtonMsg> yxxMap = new HashMap<>();
    static public Map<String, ButtonMsg> bjlMap = new HashMap<>();
    static public Map<String, ButtonMsg> lhdMap = new HashMap<>();
    static public Map<String, ButtonMsg> shMap = new HashMap<>();
    static public Map<String, ButtonMsg> ygnnMap = new HashMap<>();
    static public Map<String, ButtonMsg> sgjMap = new HashMap<>();
    static public Map<String, ButtonMsg> zjhMap = new HashMap<>();
    static public Map<String, ButtonMsg> twentyOnMap = new HashMap<>();
    static public Map<String, ButtonMsg> tbnnOnMap = new HashMap<>();
    static public Map<String, ButtonMsg> sdbOnMap = new HashMap<>();
    static public Map<String, ButtonMsg> sgOnMap = new HashMap<>();
    /**
     * Holds the DZ amounts, fractions and actions together. Their value formats keep the keys
     * apart, as noted on the DZ rows.
     */
    static public Map<String, ButtonMsg> dzOnMap = new HashMap<>();
    static public Map<String, ButtonMsg> threeSixOnMap = new HashMap<>();
    static public Map<String, ButtonMsg> m36OnMap = new HashMap<>();
    static public Map<String, ButtonMsg> mlyxxOnMap = new HashMap<>();

    static public Map<String, ButtonMsg> jsdzOnMap = new HashMap<>();

    static public Map<String, ButtonMsg> qznnOnMap = new HashMap<>();

    static public Map<String, ButtonMsg> qzdzOnMap = new HashMap<>();

    static public Map<String, ButtonMsg> qzsdbOnMap = new HashMap<>();

    static public Map<String, ButtonMsg> gglOnMap = new HashMap<>();

    /**
     * Holds every /ybys_game row, SEPARATOR included.
     */
    static public Map<String, ButtonMsg> specialOnMap = new HashMap<>();

    static public Map<String, ButtonMsg> slotOnMap = new HashMap<>();

    /**
     * Holds eight keys: the four locale strings, each with the _G and _P suffix.
     */
    static public Map<String, ButtonMsg> lanOnMap = new HashMap<>();

    static public Map<String, ButtonMsg> startBotOnMap = new HashMap<>();

    /**
     * Keyed by the English dice codes and numbers, not by the localised labels.
     */
    static public Map<String, ButtonMsg> diceOnMap = new HashMap<>();

    /**
     * Looks up the name TwelveSxGame.value2NameMap keeps for a /yc_animal button's value. Guava's
     * checkArgument throws IllegalArgumentException when the value is not an animalsMap key, so a
     * button of any other id fails, and so does any call made before the static block has filled
     * animalsMap.
     */
    public static String toAnimalChooseValue(ButtonMsg buttonMsg) {
        Preconditions.checkArgument(animalsMap.containsKey(buttonMsg.getValue()));
        // This reference initialises TwelveSxGame if it is not initialised yet, which happens
        // during ButtonMsg's own static block the first time it is reached.
        return TwelveSxGame.value2NameMap.get(buttonMsg.getValue());
    }

    // Index every button by its value into the map of its callback id
    static {
        // values() returns the constants in declaration order. Within one id, a repeated value is
        // overwritten by HashMap.put, so the map keeps the last one declared. Ids with no branch
        // fall through the chain without error.
        for (ButtonMsg value : ButtonMsg.values()) {
            String buttonId = value.getId();
            // Each branch matches one id exactly, leading slash included. A new game id needs a
            // map above and a branch here, or its buttons stay unindexed.
            if ("/yc_animal".equals(buttonId)) {
                animalsMap.put(value.getValue(), value);
            } else if ("/luck_28".equals(buttonId)) {
                lucky28Map.put(value.getValue(), value);
            } else if ("/hh_game".equals(buttonId)) {
                hhMap.put(value.getValue(), value);
            } else if ("/fq_game".equals(buttonId)) {
                fqMap.put(value.getValue(), value);
            } else if ("/lp_game".equals(buttonId)) {
                lpMap.put(value.getValue(), value);
            } else if ("/yxx_game".equals(buttonId)) {
                yxxMap.put(value.getValue(), value);
            } else if ("/bjl_game".equals(buttonId)) {
                bjlMap.put(value.getValue(), value);
            } else if ("/lhd_game".equals(buttonId)) {
                lhdMap.put(value.getValue(), value);
            } else if ("/sh_game".equals(buttonId)) {
                shMap.put(value.getValue(), value);
            } else if ("/ygnn_game".equals(buttonId)) {
                ygnnMap.put(value.getValue(), value);
            } else if ("/sgj_game".equals(buttonId)) {
                sgjMap.put(value.getValue(), value);
            } else if ("/zjh_game".equals(buttonId)) {
                zjhMap.put(value.getValue(), value);
            } else if ("/21_game".equals(buttonId)) {
                twentyOnMap.put(value.getValue(), value);
            } else if ("/tb_game".equals(buttonId)) {
                tbnnOnMap.put(value.getValue(), value);
            } else if ("/sdb_game".equals(buttonId)) {
                sdbOnMap.put(value.getValue(), value);
            } else if ("/sg_game".equals(buttonId)) {
                sgOnMap.put(value.getValue(), value);
            } else if ("/dz_game".equals(buttonId)) {
                // /dz_game fills dzOnMap with every stake, fraction and action row of that id in
                // one pass.
                dzOnMap.put(value.getValue(), value);
            } else if ("/36_game".equals(buttonId)) {
                threeSixOnMap.put(value.getValue(), value);
            } else if ("/m36_game".equals(buttonId)) {
                m36OnMap.put(value.getValue(), value);
            } else if ("/mlyxx_game".equals(buttonId)) {
                mlyxxOnMap.put(value.getValue(), value);
            } else if ("/jsdz_game".equals(buttonId)) {
                jsdzOnMap.put(value.getValue(), value);
            } else if ("/qznn_game".equals(buttonId)) {
                qznnOnMap.put(value.getValue(), value);
            } else if ("/qzdz_game".equals(buttonId)) {
                qzdzOnMap.put(value.getValue(), value);
            } else if ("/qzsdb_game".equals(buttonId)) {
                qzsdbOnMap.put(value.getValue(), value);
            } else if ("/ggl_game".equals(buttonId)) {
                gglOnMap.put(value.getValue(), value);
            } else if ("/ybys_game".equals(buttonId)) {
                // The /ybys_game branch fills specialOnMap.
                specialOnMap.put(value.getValue(), value);
            } else if ("/slot_game".equals(buttonId)) {
                slotOnMap.put(value.getValue(), value);
            } else if ("/language".equals(buttonId)) {
                // Language keys are the suffixed locale strings, for example "vi_VN_G".
                lanOnMap.put(value.getValue(), value);
            } else if ("/start_bot".equals(buttonId)) {
                // This is the only branch that indexes a button with an empty value.
                startBotOnMap.put(value.getValue(), value);
            } else if ("/dice".equals(buttonId)) {
                diceOnMap.put(value.getValue(), value);
            }
        }
        // Runs only after the loop above, so every animal is already in animalsMap when
        // toAnimalChooseValue checks membership. The twelve /yc_animal buttons give twelve entries
        // unless two of them map to the same name.
        for (ButtonMsg value : animalsMap.values()) {
            animalsChooseMap.put(toAnimalChooseValue(value), value);
        }
    }

    /**
     * The button label. getName returns this field, which is separate from Enum.name(), the
     * constant identifier such as "ONE_K".
     */
    private String name;
    /**
     * The callback command this button reports to. The static block also uses it to pick the map,
     * and the generate methods put it first in the callback data.
     */
    private String id;
    /**
     * The payload sent with the id, and the lookup key within that id's map. A blank value means
     * the id is sent alone.
     */
    private String value;

    /**
     * Called once per constant during class initialisation, before the lookup maps and the static
     * block exist. Any argument expression, such as LocaleUtil.getIcon or GameType.getCmd, runs
     * here.
     */
    ButtonMsg(String name, String id, String value) {
        this.name = name;
        this.id = id;
        this.value = value;
    }

    /**
     * Returns (label, callback data). A blank value, meaning empty or whitespace per
     * StringUtils.isBlank, gives the bare id: JOIN_GAME yields its label with "/join_game".
     * Otherwise the id and value go through CallBackParser.generate: ONE_K yields "1K" with
     * generate("/bet_money", "1000").
     */
    public Pair<String, String> generatePair() {
        if (StringUtils.isBlank(value)) {
            return Pair.of(name, id);
        } else {
            return Pair.of(name, CallBackParser.generate(id, value));
        }
    }

    /**
     * Same rule as generatePair() but with the caller's label, which is how a %s template gets
     * shown filled in. The parameter hides the field, so the stored label is ignored.
     */
    public Pair<String, String> generatePairWithName(String name) {
        if (StringUtils.isBlank(value)) {
            return Pair.of(name, id);
        } else {
            return Pair.of(name, CallBackParser.generate(id, value));
        }
    }

    /**
     * Adds the uuid only when the value is non-blank. For a blank-value button such as JOIN_GAME,
     * the uuid is dropped and the bare id is returned.
     */
    public Pair<String, String> generatePairWithUuid(String uuid) {
        if (StringUtils.isBlank(value)) {
            return Pair.of(name, id);
        } else {
            return Pair.of(name, CallBackParser.generate(id, value, uuid));
        }
    }

    /**
     * Combines the two previous overloads: the caller's label plus the uuid, with the same rule
     * that a blank value discards the uuid.
     */
    public Pair<String, String> generatePairWithUuid(String name, String uuid) {
        if (StringUtils.isBlank(value)) {
            return Pair.of(name, id);
        } else {
            return Pair.of(name, CallBackParser.generate(id, value, uuid));
        }
    }

    /**
     * Carries two values in the uuid part, joined by '_' as CallBackParser.parseTwo splits them
     * (a pre-order id and a month or star count).
     */
    public Pair<String, String> generatePairWithUuid(String name, String uuid, String second) {
        // For uuid "abc" and second "6", the uuid part becomes "abc_6". It passes through the
        // overload above, so a blank-value button drops both parts.
        return generatePairWithUuid(name, uuid + "_" + second);
    }

    /**
     * Replaces the constant's value with the argument and skips the blank check. Even an empty
     * argument therefore goes through CallBackParser.generate, while the label stays the
     * constant's own.
     */
    public Pair<String, String> generatePair(String value) {
        return Pair.of(name, CallBackParser.generate(id, value));
    }

    /**
     * Both label and value come from the caller, and only the id is taken from the constant. Like
     * the one-argument form, it never falls back to the bare id.
     */
    public Pair<String, String> generatePair(String name, String value) {
        return Pair.of(name, CallBackParser.generate(id, value));
    }

    /**
     * Uses neither the constant's id nor its value. The second element is the argument verbatim,
     * so it must already hold the full callback data the receiver expects.
     */
    public Pair<String, String> generatePurePair(String name, String value) {
        return Pair.of(name, value);
    }

    /**
     * Returns the label as stored, including any unfilled %s placeholder.
     */
    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

}

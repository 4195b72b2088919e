/*
 * Defines the chat buttons the bot can show. Each button is a constant holding a display label, a
 * command id and a payload value, and the enum indexes those constants for reverse lookup. The
 * constants cover stake amounts, general commands, the bet or action choices of each game, and
 * game launchers whose payload comes from GameType. When the enum class initialises, a static
 * block walks all constants and files each one whose id matches a game command into that game's
 * map, keyed by its payload. It then builds a second animal map keyed by the last character of
 * each animal label. Callers turn a constant into a label and callback-data pair through
 * generatePair or generatePairWithUuid, which hand the encoding to CallBackParser, and can resolve
 * a payload string back to its constant through the matching map.
 */
package com.brabevia.game_bot.constants;

import com.google.common.base.Preconditions;
import com.brabevia.game_bot.enums.GameType;
import com.brabevia.game_bot.utils.CallBackParser;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Each constant carries three strings: the button label, an id naming the command it belongs to,
 * and a value that separates the options of that command. Constants that share an id form one
 * game's button set. Within a set, the value is the key the lookup maps below use, so two options
 * of one game need different values.
 */
public enum ButtonMsg {
    // 下注金额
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
     * The all-in button carries the value "1", which extends the decimal scale of the percentage
     * buttons past 0.95 up to the whole of 1.
     */
    SHOW_HAND("\uD83C\uDE35梭哈", "/bet_money", "1"),
    /**
     * From here on, the "/bet_money" values are absolute amounts instead of fractions. Both kinds
     * share one id, so the id alone does not say which kind a value is; only the value's form
     * does, as in "1" versus "100".
     */
    ONE_HUNDRED("100", "/bet_money", "100"),
    TWO_HUNDRED("200", "/bet_money", "200"),
    FIVE_HUNDRED("500", "/bet_money", "500"),
    /**
     * In the labels, K stands for a thousand, so 1K is 1 × 1000 = "1000" and 5K is "5000".
     */
    ONE_K("1K", "/bet_money", "1000"),
    TWO_K("2K", "/bet_money", "2000"),
    FIVE_K("5K", "/bet_money", "5000"),
    /**
     * W stands for ten thousand, so 1W is 1 × 10000 = "10000" and 50W is 50 × 10000 = "500000".
     */
    ONE_W("1W", "/bet_money", "10000"),
    FIVE_W("5W", "/bet_money", "50000"),
    TEN_W("10W", "/bet_money", "100000"),
    FIFTY_W("50W", "/bet_money", "500000"),
    TWO_HUNDRED_W("200W", "/bet_money", "2000000"),
    FIVE_HUNDRED_W("500W", "/bet_money", "5000000"),
    /**
     * The suffixes stack by multiplication, so 2KW is 2 × 1000 × 10000 = "20000000".
     */
    TWO_K_W("2KW", "/bet_money", "20000000"),
    FIVE_K_W("5KW", "/bet_money", "50000000"),
    /**
     * E stands for one hundred million, so 2E is 2 × 100000000 = "200000000".
     */
    TWO_E("2E", "/bet_money", "200000000"),
    FIVE_E("5E", "/bet_money", "500000000"),
    TWENTY_E("20E", "/bet_money", "2000000000"),
    FIFTY_E("50E", "/bet_money", "5000000000"),
    TWO_HUNDRED_E("200E", "/bet_money", "20000000000"),
    FIVE_HUNDRED_E("500E", "/bet_money", "50000000000"),
    /**
     * The same stacking gives 2KE = 2 × 1000 × 100000000 = "200000000000", and the WE labels below
     * give 2WE = 2 × 10000 × 100000000 = "2000000000000".
     */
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
     * EE is one hundred million squared, so 2EE is 2 × 10^16 = "20000000000000000".
     */
    TWO_E_E("2EE", "/bet_money", "20000000000000000"),
    FIVE_E_E("5EE", "/bet_money", "50000000000000000"),
    TEM_E_E("10EE", "/bet_money", "100000000000000000"),
    THIRTY_E_E("30EE", "/bet_money", "300000000000000000"),
    FIFTY_E_E("50EE", "/bet_money", "500000000000000000"),
    /**
     * The largest stake, 99EE, is 99 × 10^16 = 990000000000000000. That is still below
     * Long.MAX_VALUE of about 9.22 × 10^18, so it fits a long if read as one.
     */
    NINETY_NINE_E("99EE", "/bet_money", "990000000000000000"),

    /**
     * General commands have an empty value, so generatePair and generatePairWithUuid return the
     * bare id as callback data for them. Their ids match none of the checks in the static block,
     * so no lookup map holds them.
     */
    JOIN_GAME("\uD83C\uDFB2参与游戏", "/join_game", ""),
    START_GAME("\uD83D\uDD79开始游戏", "/begin_game", ""),
    CHECK_BALANCE("\uD83D\uDCB5查看余额", "/check_balance", ""),
    SIGN_MONEY("⏰签到领钱", "/sign_money", ""),
    RED_PACK("\uD83E\uDDE7 抢红包", "/ask_for_red_pack", ""),
    END_GAME("\uD83C\uDFAF结算游戏", "/end_game", ""),

    /**
     * The zodiac animals share "/yc_animal" and use an English word as value. They are the only
     * constants put into animalsMap. The last character of each label, such as 鼠 for MOUSE,
     * becomes their key in animalsChooseMap.
     */
    MOUSE("\uD83D\uDC39鼠", "/yc_animal", "mouse"),
    CATTLE("\uD83D\uDC2E牛", "/yc_animal", "cattle"),
    TIGER("\uD83D\uDC2F虎", "/yc_animal", "tiger"),
    RABBIT("\uD83D\uDC30兔", "/yc_animal", "rabbit"),
    DRAGON("\uD83D\uDC32龙", "/yc_animal", "dragon"),
    SNAKE("\uD83D\uDC0D蛇", "/yc_animal", "snake"),
    HORSE("\uD83E\uDD84马", "/yc_animal", "horse"),
    SHEEP("\uD83D\uDC0F羊", "/yc_animal", "sheep"),
    MONKEY("\uD83D\uDC12猴", "/yc_animal", "monkey"),
    CHICKEN("\uD83D\uDC14鸡", "/yc_animal", "chicken"),
    DOG("\uD83D\uDC36狗", "/yc_animal", "dog"),
    PIG("\uD83D\uDC37猪", "/yc_animal", "pig"),

    // 幸运28
    LUCKY_ZERO("0", "/luck_28", "0"),
    /**
     * Like LUCKY_ZERO above, these lucky-28 options have values equal to their labels, so
     * lucky28Map is keyed by plain strings such as "1", "10" or 大.
     */
    LUCKY_ONE("1", "/luck_28", "1"),
    LUCKY_TWO("2", "/luck_28", "2"),
    LUCKY_THREE("3", "/luck_28", "3"),
    LUCKY_FOUR("4", "/luck_28", "4"),
    LUCKY_FIVE("5", "/luck_28", "5"),
    LUCKY_SIX("6", "/luck_28", "6"),
    LUCKY_SEVEN("7", "/luck_28", "7"),
    LUCKY_EIGHT("8", "/luck_28", "8"),
    LUCKY_NINE("9", "/luck_28", "9"),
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
    /**
     * The combined options such as 大单 are separate keys of their own. A lookup for 大单 does not go
     * through the 大 or 单 entries.
     */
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
    /**
     * The three pattern words close the lucky-28 set. As with the rest of the group, their value
     * repeats the label text.
     */
    LUCKY_BZ("豹子", "/luck_28", "豹子"),
    LUCKY_SZ("顺子", "/luck_28", "顺子"),
    LUCKY_DZ("对子", "/luck_28", "对子"),
    // 红黑大战
    HH_HEARTS("❤️(4倍)", "/hh_game", "红桃"),
    /**
     * The red-black labels show a payout multiple in parentheses, while the value holds only the
     * suit word, so hhMap keys never include the multiple.
     */
    HH_CLUBS("♣️(4倍)", "/hh_game", "梅花"),
    HH_SPADES("♠️(4倍)", "/hh_game", "黑桃"),
    HH_DIAMONDS("♦️(4倍)", "/hh_game", "方片"),
    HH_JOKERS("\uD83C\uDCCF(8倍)", "/hh_game", "王"),
    // 飞禽走兽
    FQ_SILVER_SHARK("\uD83D\uDC0B (银鲨)", "/fq_game", "银鲨"),
    /**
     * Each birds-and-beasts option is keyed in fqMap by the word shown in parentheses in its
     * label, without the emoji prefix.
     */
    FQ_EAGLE("\uD83E\uDD85 (老鹰)", "/fq_game", "老鹰"),
    FQ_TIGER("\uD83E\uDD81 (狮子)", "/fq_game", "狮子"),
    FQ_PANDA("\uD83D\uDC3C (熊猫)", "/fq_game", "熊猫"),
    FQ_PEACOCK("\uD83E\uDD9A (孔雀)", "/fq_game", "孔雀"),
    FQ_MONKEY("\uD83D\uDC35 (猴子)", "/fq_game", "猴子"),
    FQ_PIGEON("\uD83D\uDD4A (鸽子)", "/fq_game", "鸽子"),
    FQ_CHICKEN("\uD83D\uDC13 (鸡)", "/fq_game", "鸡"),
    FQ_RABBIT("\uD83D\uDC30 (兔子)", "/fq_game", "兔子"),
    FQ_GOLDEN_SHARK("\uD83E\uDD88 (金鲨)", "/fq_game", "金鲨"),
    // 幸运转盘
    LP_ONE("1", "/lp_game", "1"),
    /**
     * The lucky wheel reuses the strings 单, 双, 大 and 小 that lucky-28 also uses. The different id
     * sends them to lpMap, so the two games' keys do not collide.
     */
    LP_TWO("2", "/lp_game", "2"),
    LP_THREE("3", "/lp_game", "3"),
    LP_FOUR("4", "/lp_game", "4"),
    LP_FIVE("5", "/lp_game", "5"),
    LP_SIX("6", "/lp_game", "6"),
    LP_ODD("单", "/lp_game", "单"),
    LP_EVEN("双", "/lp_game", "双"),
    LP_BIG("大", "/lp_game", "大"),
    LP_SMALL("小", "/lp_game", "小"),
    // 鱼虾蟹
    YXX_FISH("\uD83D\uDC20鱼", "/yxx_game", "鱼"),
    /**
     * The fish-shrimp-crab options and the Malay variant below use identical values. The id alone
     * decides whether a constant lands in yxxMap or in mlyxxOnMap.
     */
    YXX_SHRIMP("\uD83E\uDD90虾", "/yxx_game", "虾"),
    YXX_CRAB("\uD83E\uDD80蟹", "/yxx_game", "蟹"),
    YXX_DUCK("\uD83D\uDC25鸭", "/yxx_game", "鸭"),
    YXX_MOUSE("\uD83D\uDC2D鼠", "/yxx_game", "鼠"),
    YXX_CHICKEN("\uD83D\uDC14鸡", "/yxx_game", "鸡"),
    // 马来鱼虾蟹
    MLYXX_FISH("\uD83D\uDC20鱼", "/mlyxx_game", "鱼"),
    MLYXX_SHRIMP("\uD83E\uDD90虾", "/mlyxx_game", "虾"),
    MLYXX_CRAB("\uD83E\uDD80蟹", "/mlyxx_game", "蟹"),
    MLYXX_DUCK("\uD83D\uDC25鸭", "/mlyxx_game", "鸭"),
    MLYXX_MOUSE("\uD83D\uDC2D鼠", "/mlyxx_game", "鼠"),
    MLYXX_CHICKEN("\uD83D\uDC14鸡", "/mlyxx_game", "鸡"),
    /**
     * Of the two fish-shrimp-crab sets, only the Malay one has a revert option. Its value is the
     * English word "Revert", a key that cannot clash with the single-character animal keys.
     */
    MLYXX_REVERT("\uD83D\uDD04撤回", "/mlyxx_game", "Revert"),
    // 百家乐
    BJL_HOST_WIN("庄赢\uD83D\uDD34", "/bjl_game", "庄赢"),
    /**
     * The baccarat values drop the trailing emoji of each label, so bjlMap keys are the bare text,
     * for example 庄赢.
     */
    BJL_GUEST_WIN("闲赢\uD83D\uDD35", "/bjl_game", "闲赢"),
    BJL_HOST_PAIR("庄对子\uD83D\uDFE0", "/bjl_game", "庄对子"),
    BJL_GUEST_PAIR("闲对子\uD83D\uDFE3", "/bjl_game", "闲对子"),
    BJL_EVEN("和\uD83D\uDFE2", "/bjl_game", "和"),
    // 龙虎斗
    LHD_DRAGON("龙\uD83D\uDC32", "/lhd_game", "龙"),
    LHD_TIGER("虎\uD83D\uDC2F", "/lhd_game", "虎"),
    /**
     * This option is keyed by its value 合, which is a different character from 和 in its own label.
     * A search of lhdMap must therefore use 合.
     */
    LHD_EVEN("和⭕️", "/lhd_game", "合"),
    /**
     * These two are the only constants with the id "/sh_game", so shMap ends up holding exactly
     * the keys 大 and 小.
     */
    SH_BIG("大", "/sh_game", "大"),
    SH_SMALL("小", "/sh_game", "小"),
    // 勇敢牛牛
    YGNN_DRAGON("\uD83D\uDC32不败青龙", "/ygnn_game", "不败青龙"),
    /**
     * Each of the four options is keyed in ygnnMap by its label text without the emoji prefix.
     */
    YGNN_TIGER("\uD83D\uDC2F发财白虎", "/ygnn_game", "发财白虎"),
    YGNN_PEACOCK("\uD83E\uDD9A玲珑朱雀", "/ygnn_game", "玲珑朱雀"),
    YGNN_TURTLE("\uD83D\uDC22永恒玄武", "/ygnn_game", "永恒玄武"),
    // 水果机
    SGJ_APPLE("\uD83C\uDF4E（3-6倍）", "/sgj_game", "苹果"),
    /**
     * The fruit-machine labels show a payout range in full-width parentheses, while the value that
     * keys sgjMap is just the symbol name.
     */
    SGJ_ORANGE("\uD83C\uDF4A（4-7倍）", "/sgj_game", "橙子"),
    SGJ_STRAWBERRY("\uD83C\uDF53（5-8倍）", "/sgj_game", "草莓"),
    SGJ_LINGDANG("\uD83D\uDD14（6-10倍）", "/sgj_game", "铃铛"),
    SGJ_WATERMELON("\uD83C\uDF49（7-12倍）", "/sgj_game", "西瓜"),
    SGJ_STAR("⭐️（9-15倍）", "/sgj_game", "星星"),
    SGJ_DIAMOND("\uD83D\uDC8E（11-22倍）", "/sgj_game", "钻石"),
    SGJ_GOLDENCUP("\uD83C\uDFC6（25-50倍）", "/sgj_game", "金杯"),
    // 炸金花
    ZJH_ONE_TIME("加一倍", "/zjh_game", "加一倍"),
    /**
     * In this game the all-in option uses the word 梭哈 as its value, unlike SHOW_HAND, whose value
     * is "1". The two also sit under different ids.
     */
    ZJH_TWO_TIME("加两倍", "/zjh_game", "加两倍"),
    ZJH_WANT("\uD83D\uDCE5要牌", "/zjh_game", "要牌"),
    ZJH_SHOW_HAND("\uD83C\uDE35梭哈", "/zjh_game", "梭哈"),
    ZJH_WATCH_CARDS("\uD83D\uDD0D查看手牌", "/zjh_game", "查看手牌"),
    // 21点
    TWENTY_ONE_WANT("\uD83D\uDCE5要牌", "/21_game", "要牌"),
    /**
     * The super-double button's value is 四倍, not its label text, so twentyOnMap is keyed by 四倍 for
     * that option.
     */
    TWENTY_ONE_STOP("\uD83D\uDD14停牌", "/21_game", "停牌"),
    TWENTY_ONE_PROTECT("\uD83D\uDEE1保牌", "/21_game", "保牌"),
    TWENTY_ONE_DOUBLE("\uD83D\uDCE8双倍", "/21_game", "双倍"),
    TWENTY_ONE_SUPER_DOUBLE("\uD83D\uDD25超级加倍", "/21_game", "四倍"),
    TWENTY_ONE_SPLIT("✂️拆牌", "/21_game", "拆牌"),
    // 极速德州
    JSDZ_WANT("\uD83D\uDCE5要牌", "/jsdz_game", "要牌"),
    /**
     * Fast hold'em reuses the draw and double values of the blackjack buttons. Its own id keeps
     * them apart in jsdzOnMap.
     */
    JSDZ_DOUBLE("\uD83D\uDCE8双倍", "/jsdz_game", "双倍"),
    JSDZ_SUPER_DOUBLE("\uD83D\uDD25超级加倍", "/jsdz_game", "四倍"),
    // 通比牛牛
    TBNN_WANT("\uD83D\uDCE5要牌", "/tb_game", "要牌"),
    // 十点半
    SDB_WANT("\uD83D\uDCE5要牌", "/sdb_game", "要牌"),
    /**
     * The draw value 要牌 appears under six different ids in this enum. Each id has its own map, so
     * the repeats never overwrite one another.
     */
    SDB_STOP("\uD83D\uDD14停牌", "/sdb_game", "停牌"),
    // 三公
    SG_WANT("\uD83D\uDCE5要牌", "/sg_game", "要牌"),
    // 德州扑克
    DZ_ONE_W("1W", "/dz_game", "10000"),
    /**
     * The hold'em stakes repeat the "/bet_money" amounts under "/dz_game", so strings such as
     * "10000", used by DZ_ONE_W just above, key dzOnMap.
     */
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
     * The percentage stakes share dzOnMap with the fixed amounts. "0.01" and "10000" are written
     * differently and never clash, but a new constant whose value matched an existing one would
     * replace it in the map.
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
     * The all-in value "1" is its own key, separate from every fixed amount; the smallest fixed
     * amount is "10000".
     */
    DZ_SHOW_HAND("\uD83C\uDE35梭哈", "/dz_game", "1"),
    /**
     * The betting actions use English words as values, so dzOnMap mixes numeric strings with keys
     * such as "Call", "Raise" and "Fold".
     */
    DZ_FOLLOW("\uD83D\uDFF0跟注（Call）", "/dz_game", "Call"),
    DZ_ADD("➕加注（Raise）", "/dz_game", "Raise"),
    DZ_QUIT("❌弃牌（Fold）", "/dz_game", "Fold"),
    DZ_PASS("⭕️过牌（Check）", "/dz_game", "Check"),
    DZ_BACK("\uD83D\uDD19返回", "/dz_game", "Back"),
    /**
     * DZ_CHECK has the same label as ZJH_WATCH_CARDS, but its value is "Watch" and its id differs,
     * so only dzOnMap holds it.
     */
    DZ_REFRESH("\uD83D\uDD04刷新界面", "/dz_game", "Refresh"),
    DZ_CHECK("\uD83D\uDD0D查看手牌", "/dz_game", "Watch"),

    // 欧式轮盘
    THREE_SIX_BACK("\uD83D\uDD19返回", "/36_game", "Back"),
    /**
     * The European roulette controls, starting with THREE_SIX_BACK above, share threeSixOnMap with
     * every number and combination key below.
     */
    THREE_SIX_REVERT("\uD83D\uDD04撤回", "/36_game", "Revert"),
    /**
     * Single numbers from 0 to 36 are each keyed by their own decimal string, giving 37
     * straight-up keys in all.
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
     * Split pairs are written as bracketed, comma-separated numbers with no spaces. A lookup must
     * use exactly this text, so "[1, 2]" would miss the "[1,2]" key.
     */
    THREE_SIX_0_1("[0,1]", "/36_game", "[0,1]"),
    THREE_SIX_0_2("[0,2]", "/36_game", "[0,2]"),
    THREE_SIX_0_3("[0,3]", "/36_game", "[0,3]"),
    /**
     * Past zero, a split joins n with n+1 when both sit in the same row of three, or with n+3 in
     * the next row. For 2 this gives [2,3] and [2,5]; [3,4] does not appear because 3 ends a row.
     */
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
     * Streets are three consecutive numbers from 3k+1 to 3k+3, running from [1,2,3] to [34,35,36],
     * twelve in all.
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
     * Six-lines cover two adjacent streets, 3k+1 to 3k+6, so [1,...,6] is followed by [4,...,9].
     * There are eleven of them.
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
     * The two trio bets each join zero with two neighbouring numbers of the first street.
     */
    THREE_SIX_0_1_2("[0,1,2]", "/36_game", "[0,1,2]"),
    THREE_SIX_0_2_3("[0,2,3]", "/36_game", "[0,2,3]"),

    /**
     * The first corner includes zero. The rest take n, n+1, n+3 and n+4 for n not a multiple of 3;
     * for example, n=5 gives [5,6,8,9].
     */
    THREE_SIX_0_1_2_3("[0,1,2,3]", "/36_game", "[0,1,2,3]"),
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
     * The bet-type buttons use single English words as values. These cannot clash with the
     * bracketed or numeric keys above.
     */
    THREE_SIX_STRAIGHT_UP("单注(Straight Up)", "/36_game", "StraightUp"),
    THREE_SIX_SPLIT_BET("拆分(Split Bet)", "/36_game", "SplitBet"),
    THREE_SIX_STREET_BET("街注(Street Bet)", "/36_game", "StreetBet"),
    THREE_SIX_CORNER_BET("角注(Corner Bet)", "/36_game", "CornerBet"),
    THREE_SIX_SIX_LINE_BET("双街注(Double Street)", "/36_game", "DoubleStreet"),
    THREE_SIX_TRIO_BETS("三人注(Trio Bet)", "/36_game", "TrioBet"),
    /**
     * The column labels show the first and last number of each column, which steps by three, for
     * example 1, 4, 7 up to 34.
     */
    THREE_SIX_FIRST_COLUMN("一列注(1 ~ 34)", "/36_game", "1Column"),
    THREE_SIX_SECOND_COLUMN("二列注(2 ~ 35)", "/36_game", "2Column"),
    THREE_SIX_THIRD_COLUMN("三列注(3 ~ 36)", "/36_game", "3Column"),
    THREE_SIX_FIRST_DOZEN("一打(1 ~ 12)", "/36_game", "1Dozen"),
    THREE_SIX_SECOND_DOZEN("二打(13 ~ 24)", "/36_game", "2Dozen"),
    THREE_SIX_THIRD_DOZEN("三打(25 ~ 36)", "/36_game", "3Dozen"),

    /**
     * These even-money options use English words as values, even though their labels are Chinese
     * characters or emoji.
     */
    THREE_SIX_ODD("奇", "/36_game", "Odd"),
    THREE_SIX_EVEN("偶", "/36_game", "Even"),
    THREE_SIX_RED("\uD83D\uDD34", "/36_game", "Red"),
    THREE_SIX_BLACK("⚫️", "/36_game", "Black"),
    THREE_SIX_BIG("大", "/36_game", "Big"),
    THREE_SIX_SMALL("小", "/36_game", "Small"),

    // 美式轮盘
    M_THREE_SIX_BACK("\uD83D\uDD19返回", "/m36_game", "Back"),
    /**
     * American roulette mirrors the European set under "/m36_game" and adds the double zero. The
     * same number strings key m36OnMap without touching threeSixOnMap.
     */
    M_THREE_SIX_REVERT("\uD83D\uDD04撤回", "/m36_game", "Revert"),
    M_THREE_SIX_ZERO("0", "/m36_game", "0"),
    /**
     * "00" and "0" are different strings, so the two zeros get separate keys.
     */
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
     * Next to the zero splits above, the double-zero splits join 00 with 2 or with 3.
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

    M_THREE_SIX_0_1_2("[0,1,2]", "/m36_game", "[0,1,2]"),
    /**
     * These trios join the zeros with numbers of the first street. The corners below start at
     * [1,2,4,5], and the five-number bet covers 0, 00, 1, 2 and 3 together.
     */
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

    M_THREE_SIX_STRAIGHT_UP("直升(Straight Up)", "/m36_game", "StraightUp"),
    M_THREE_SIX_SPLIT_BET("拆分(Split Bet)", "/m36_game", "SplitBet"),
    M_THREE_SIX_STREET_BET("街边注(Street Bet)", "/m36_game", "StreetBet"),
    M_THREE_SIX_CORNER_BET("角下注(Corner Bet)", "/m36_game", "CornerBet"),
    /**
     * FiveBet is the one option that names 0, 00, 1, 2 and 3 together, and it appears only in the
     * American set.
     */
    M_THREE_SIX_FIVE_BET("五数投注(0,00,1,2,3)", "/m36_game", "FiveBet"),
    M_THREE_SIX_SIX_LINE_BET("六线投注(Double Street)", "/m36_game", "DoubleStreet"),
    M_THREE_SIX_FIRST_COLUMN("一列注(1 ~ 34)", "/m36_game", "1Column"),
    M_THREE_SIX_SECOND_COLUMN("二列注(2 ~ 35)", "/m36_game", "2Column"),
    M_THREE_SIX_THIRD_COLUMN("三列注(3 ~ 36)", "/m36_game", "3Column"),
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
     * The launcher id "pre_start_game" matches no check in the static block, so no map holds these
     * constants. Their value is whatever GameType returns from getCmd when this enum is
     * initialised.
     */
    GAME_36("欧式轮盘3️⃣6️⃣", "pre_start_game", GameType.THREE_SIX.getCmd()), // 欧式轮盘
    GAME_M_36("美式轮盘3️⃣6️⃣", "pre_start_game", GameType.M_THREE_SIX.getCmd()), // 美式轮盘
    GAME_DZ("德州扑克\uD83C\uDCCF", "pre_start_game", GameType.DZ.getCmd()), // 德州扑克
    GAME_YC("十二生肖\uD83D\uDC39", "pre_start_game", GameType.YC.getCmd()), // 生肖
    GAME_PJ("勇敢牛牛\uD83D\uDEE1", "pre_start_game", GameType.YGNN.getCmd()), // 勇敢牛牛
    GAME_28("幸运2\uFE0F\u20E38\uFE0F\u20E3", "pre_start_game", GameType.TWO_EIGHT.getCmd()), // 28
    GAME_21("二十一点\uD83E\uDD21", "pre_start_game", GameType.TWENTY_ONE.getCmd()), // 21点
    GAME_NN("通比牛牛\uD83E\uDDAC", "pre_start_game", GameType.QPNN.getCmd()), // 通比牛牛
    GAME_SD("十点半\uD83C\uDCCF", "pre_start_game", GameType.SDB.getCmd()), // 十点半
    GAME_SG("三公♠️", "pre_start_game", GameType.SG.getCmd()), // 三公
    GAME_FQ("飞禽走兽\uD83E\uDD86", "pre_start_game", GameType.FQ.getCmd()), // 飞禽走兽
    GAME_ZJH("炸金花❤️", "pre_start_game", GameType.ZJH.getCmd()), // 炸金花
    GAME_BG("水果机\uD83C\uDFB0", "pre_start_game", GameType.SGJ.getCmd()), // 水果机
    GAME_LP("幸运轮盘\uD83C\uDFAF", "pre_start_game", GameType.XYLP.getCmd()), // 幸运轮盘
    GAME_BJ("百家乐\uD83C\uDFAE", "pre_start_game", GameType.BJL.getCmd()), // 百家乐
    GAME_YX("鱼虾蟹\uD83E\uDD90", "pre_start_game", GameType.YXX.getCmd()), // 鱼虾蟹
    GAME_MLYX("马来鱼虾蟹\uD83D\uDC20\uD83E\uDD90\uD83E\uDD80", "pre_start_game", GameType.MLYXX.getCmd()), // 马来鱼虾蟹
    GAME_DT("龙虎斗\uD83D\uDC32", "pre_start_game", GameType.LHD.getCmd()), // 龙虎斗
    GAME_SUOHA("极速梭哈\uD83D\uDCAF", "pre_start_game", GameType.JSSH.getCmd()), // 梭哈
    GAME_HH("红黑大战♠️", "pre_start_game", GameType.HH.getCmd()), // 红黑大战
    /**
     * The semicolon closes the constant list, which Java requires before the fields and methods
     * that follow.
     */
    GAME_JSDZ("极速德州♠️♥️♣️♦️", "pre_start_game", GameType.JSDZ.getCmd()); // 极速德州

    /**
     * These are lookup maps keyed by a constant's value, one per game id. The static block fills
     * them during class initialisation, and, being public and static, they are shared by every
     * caller.
     */
    public static Map<String, ButtonMsg> animalsMap = new HashMap<>();
    /**
     * This map is keyed by one character taken from the end of each animal label, not by the
     * value. It is filled only after animalsMap is complete.
     */
    public static Map<String, ButtonMsg> animalsChooseMap = new HashMap<>();
    public static Map<String, ButtonMsg> lucky28Map = new HashMap<>();
    public static Map<String, ButtonMsg> hhMap = new HashMap<>();
    public static Map<String, ButtonMsg> fqMap = new HashMap<>();
    public static Map<String, ButtonMsg> lpMap = new HashMap<>();
    public static Map<String, ButtonMsg> yxxMap = new HashMap<>();
    public static Map<String, ButtonMsg> bjlMap = new HashMap<>();
    public static Map<String, ButtonMsg> lhdMap = new HashMap<>();
    public static Map<String, ButtonMsg> shMap = new HashMap<>();
    public static Map<String, ButtonMsg> ygnnMap = new HashMap<>();
    public static Map<String, ButtonMsg> sgjMap = new HashMap<>();
    public static Map<String, ButtonMsg> zjhMap = new HashMap<>();
    public static Map<String, ButtonMsg> twentyOnMap = new HashMap<>();
    public static Map<String, ButtonMsg> tbnnOnMap = new HashMap<>();
    public static Map<String, ButtonMsg> sdbOnMap = new HashMap<>();
    public static Map<String, ButtonMsg> sgOnMap = new HashMap<>();
    public static Map<String, ButtonMsg> dzOnMap = new HashMap<>();
    public static Map<String, ButtonMsg> threeSixOnMap = new HashMap<>();
    public static Map<String, ButtonMsg> m36OnMap = new HashMap<>();
    public static Map<String, ButtonMsg> mlyxxOnMap = new HashMap<>();
    public static Map<String, ButtonMsg> jsdzOnMap = new HashMap<>();

    static {
        // values() returns the constants in declaration order. The maps already exist at this
        // point because their field initialisers come before this block in the text.
        for (ButtonMsg value : ButtonMsg.values()) {
            // Dispatch uses exact, case-sensitive string equality on the id. An id that differs by
            // case, or lacks the leading slash, matches no branch and is left out of every map.
            // Calling equals on the literal also returns false for a null id instead of throwing.
            String buttonId = value.getId();
            if ("/yc_animal".equals(buttonId)) {
                animalsMap.put(value.getValue(), value);
                // continue skips the remaining comparisons. Because an id can equal at most one
                // literal, this saves work without changing which map is chosen.
                continue;
            }

            if ("/luck_28".equals(buttonId)) {
                // put replaces any entry with the same key, so if two constants shared an id and a
                // value, only the later-declared one would remain in the map.
                lucky28Map.put(value.getValue(), value);
                continue;
            }

            if ("/hh_game".equals(buttonId)) {
                hhMap.put(value.getValue(), value);
                continue;
            }

            if ("/fq_game".equals(buttonId)) {
                fqMap.put(value.getValue(), value);
                continue;
            }

            if ("/lp_game".equals(buttonId)) {
                lpMap.put(value.getValue(), value);
                continue;
            }

            if ("/yxx_game".equals(buttonId)) {
                yxxMap.put(value.getValue(), value);
                continue;
            }

            if ("/bjl_game".equals(buttonId)) {
                bjlMap.put(value.getValue(), value);
                continue;
            }

            if ("/lhd_game".equals(buttonId)) {
                lhdMap.put(value.getValue(), value);
                continue;
            }

            if ("/sh_game".equals(buttonId)) {
                shMap.put(value.getValue(), value);
                continue;
            }

            if ("/ygnn_game".equals(buttonId)) {
                ygnnMap.put(value.getValue(), value);
                continue;
            }

            if ("/sgj_game".equals(buttonId)) {
                sgjMap.put(value.getValue(), value);
                continue;
            }

            if ("/zjh_game".equals(buttonId)) {
                zjhMap.put(value.getValue(), value);
                continue;
            }

            if ("/21_game".equals(buttonId)) {
                twentyOnMap.put(value.getValue(), value);
                continue;
            }

            if ("/tb_game".equals(buttonId)) {
                tbnnOnMap.put(value.getValue(), value);
                continue;
            }

            if ("/sdb_game".equals(buttonId)) {
                sdbOnMap.put(value.getValue(), value);
                continue;
            }

            if ("/sg_game".equals(buttonId)) {
                sgOnMap.put(value.getValue(), value);
                continue;
            }

            // dzOnMap collects the hold'em fixed amounts, percentages, all-in and action buttons
            // in a single key space.
            if ("/dz_game".equals(buttonId)) {
                dzOnMap.put(value.getValue(), value);
                continue;
            }

            if ("/36_game".equals(buttonId)) {
                threeSixOnMap.put(value.getValue(), value);
                continue;
            }

            if ("/m36_game".equals(buttonId)) {
                m36OnMap.put(value.getValue(), value);
                continue;
            }

            if ("/mlyxx_game".equals(buttonId)) {
                mlyxxOnMap.put(value.getValue(), value);
                continue;
            }

            // The last branch needs no continue because nothing follows it in the loop body.
            if ("/jsdz_game".equals(buttonId)) {
                jsdzOnMap.put(value.getValue(), value);
            }
        }

        // This runs as a second pass because toAnimalChooseValue checks membership in animalsMap,
        // which is complete only after the first loop. The HashMap iteration order does not
        // matter, since the twelve animal labels end in twelve different characters.
        for (ButtonMsg value : animalsMap.values()) {
            animalsChooseMap.put(toAnimalChooseValue(value), value);
        }
    }

    /**
     * Derives the short animal key. It first requires the constant's value to be an animalsMap
     * key, then returns the label's final character as a one-character string. For CATTLE, the
     * label ends in 牛, so the result is "牛".
     */
    public static String toAnimalChooseValue(ButtonMsg buttonMsg) {
        // Guava's checkArgument throws IllegalArgumentException when the test fails. YXX_MOUSE,
        // for example, has the value 鼠, which is not an animalsMap key, so passing it throws here.
        Preconditions.checkArgument(animalsMap.containsKey(buttonMsg.getValue()));
        // A null argument fails one step earlier, with a NullPointerException from getValue.
        String name = buttonMsg.getName();

        // charAt takes a single UTF-16 unit. That works because every animal label ends in one Han
        // character after its emoji. A label ending in an emoji would give only half of its
        // surrogate pair, and an empty label would throw StringIndexOutOfBoundsException.
        // Appending "" turns the char into a String.
        return name.charAt(name.length() - 1) + "";
    }

    /**
     * The text shown on the button. toAnimalChooseValue also reads its last character.
     */
    private String name;
    /**
     * The command id. It also decides which lookup map, if any, holds the constant.
     */
    private String id;
    /**
     * The option payload, empty for plain commands. The lookup maps use it as their key.
     */
    private String value;

    /**
     * An enum constructor runs once per constant during class initialisation, before the map
     * fields are assigned and before the static block runs, so it cannot touch the lookup maps.
     */
    ButtonMsg(String name, String id, String value) {
        this.name = name;
        this.id = id;
        this.value = value;
    }

    /**
     * Returns the label paired with callback data. For a blank value the callback data is the bare
     * id, so JOIN_GAME yields its label with "/join_game". Otherwise the id and value are passed
     * to CallBackParser.generate.
     */
    public Pair<String, String> generatePair() {
        // StringUtils.isBlank is true for null, empty or whitespace-only strings, so all three
        // skip the parser.
        if (StringUtils.isBlank(value)) {
            return Pair.of(name, id);
        }
        return Pair.of(name, CallBackParser.generate(id, value));
    }

    /**
     * Works like generatePair but also passes a uuid to the parser. For a blank value the uuid is
     * dropped and the bare id is returned, so the uuid reaches the parser only for constants that
     * have a value.
     */
    public Pair<String, String> generatePairWithUuid(String uuid) {
        if (StringUtils.isBlank(value)) {
            return Pair.of(name, id);
        }
        // The uuid is the third argument, after the id and the value, in the order
        // CallBackParser.generate is called with here.
        return Pair.of(name, CallBackParser.generate(id, value, uuid));
    }

    /**
     * This overload ignores the stored value and encodes the given one. There is no blank check,
     * so even an empty argument goes through CallBackParser. Inside the method, value means the
     * parameter, which shadows the field, while id still means the field.
     */
    public Pair<String, String> generatePair(String value) {
        return Pair.of(this.name, CallBackParser.generate(id, value));
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    /**
     * This is the key under which the constant sits in its game's map, and toAnimalChooseValue
     * checks it against animalsMap.
     */
    public String getValue() {
        return value;
    }
}

/*
 * Declares typed reads and writes of key-value settings, with cached and no-cache variants. It
 * adds helpers built on them for auto red-pack groups, rank exclusions, lottery keywords,
 * languages, USDT prices, win rates and activities. The default methods reduce to a few abstract
 * calls: Long overloads turn ids into Strings, the no-argument forms pass useCache true, and
 * language lookups fall back when the stored value is null. Some conversions use toString, which
 * throws on a null Long, while others use String.valueOf, which turns null into the text "null".
 */
package com.brabevia.game_bot.service;

import com.google.common.reflect.TypeToken;
import com.brabevia.game_bot.enums.GameType;
import com.brabevia.game_bot.models.AutoRedPacks;
import com.brabevia.game_bot.models.UsdtBuyCredits;
import com.brabevia.game_bot.models.UsdtBuyFraction;
import com.brabevia.game_bot.models.UsdtBuyPremium;
import com.brabevia.game_bot.models.UsdtBuyStar;
import com.brabevia.game_bot.utils.LocaleUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * @description 配置相关
 */
public interface SysConfigService {

    /**
     * Interface fields are implicitly public static final, so these key names are shared
     * constants.
     */
    String user_black_list = "user_black_list";
    String auto_red_pack_num = "_AUTO_RED_PACK_NUM";
    String auto_red_pack_money = "_AUTO_RED_PACK_MONEY";
    String money_to_take_from = "MONEY_TO_TAKE_FROM_";
    /**
     * %s is a format slot that must be filled, for example through String.format, before the key
     * is used.
     */
    String activity_switch = "GAME_ACTIVITY_SWITCH_%s";
    String sx_activity_special_animal = "GAME_ACTIVITY_SPECIAL_ANIMAL_OF_YC";
    String twenty_eight_activity_special_numbers = "GAME_ACTIVITY_SPECIAL_NUMBERS_OF_28";

    boolean isAutoRedPackEvenModeWithNoCache(String groupId);

    boolean setAutoRedPackEvenMode(Long groupId, boolean evenMode);

    /**
     * Uses the cached path; call the boolean overload with false to bypass the cache.
     */
    default Set<Long> queryExcludeRankUserIds(){
        return queryExcludeRankUserIds(true);
    }

    Set<Long> queryExcludeRankUserIds(boolean useCache);

    boolean addExcludeRankUserIds(Long userId);

    boolean removeExcludeRankUserIds(Long userId);

    List<String> queryRedPackAutoGroupIds(boolean useCache);

    default List<String> queryRedPackAutoGroupIds(){
        return queryRedPackAutoGroupIds(true);
    }

    default boolean isAutoRedPackGroupId(Long groupId){
        // String.valueOf keeps a null Long from throwing. It looks up the text "null" instead,
        // which matches only if that exact string is stored.
        return isAutoRedPackGroupId(String.valueOf(groupId));
    }

    default boolean isAutoRedPackGroupId(String groupId){
        try {
            List<String> autoRedGroupIds = queryRedPackAutoGroupIds();
            // An empty or null list means no group counts as an auto group.
            if (CollectionUtils.isEmpty(autoRedGroupIds)) {
                return false;
            }
            // This is an exact String match, so the id must be in the stored form; for example,
            // "-100123" does not match "100123".
            return autoRedGroupIds.contains(groupId);
        }catch (Exception e){
            return false;
        }
    }

    Set<String> queryUserLotteryKeyWords();

    Set<String> queryUserLotteryKeyWordsNoCache();

    boolean addUserLotteryKeyWords(String keyWord);

    boolean clearUserLotteryKeywords();

    boolean addRedPackAutoGroupIds(long groupId);

    boolean deleteAutoRedPackGroupId(long aLong);

    boolean deleteRedPackAutoGroupIds(long aLong);

    boolean useGlobalHistory();

    int autoRedPackNum(int defaultValue);

    String autoRedPackMoney(String defaultValue);

    String autoRedPackMoney(String groupId, String defaultValue);

    int autoRedPackNum(String groupId, int defaultValue);

    boolean setDefaultAutoRedPackMoney(String field, String value);

    boolean setAutoRedPackMoney(long groupId, String field, String value);

    boolean deleteAutoRedPackMoney(long groupId);

    int queryTopWinUsersLimit(int limit);

    long expiredRedPackTimeSpan(long defaultVal);

    long getLongValue(String key, long defaultValue);

    int getIntValue(String key, int defaultValue);

    String getStringValue(String key, String defaultValue);

    <T> T getValue(String key, T defaultValue, TypeToken<T> typeToken);

    <T> T getValueNoCache(String key, T defaultValue, TypeToken<T> typeToken);

    <T> List<T> getValuesByPrefixNoCache(String key, T defaultValue, TypeToken<T> typeToken);

    <T> List<T> getValuesBySuffixNoCache(String key, T defaultValue, TypeToken<T> typeToken);

    String getStrValueNoCache(String key, String defaultValue);

    boolean updateConfig(String keyId, String oldValue, String newValue);

    boolean updateConfig(String key, String value);

    boolean deleteConfig(String keyId);

    boolean upsertConfig(String key, String value);

    boolean isBotSwitchOn(String botSwitch);

    boolean isUserInBlackList(Long userId);

    /**
     * Users of the skip list (a JSON array of ids under user_skip_validate_list) pass the web API's
     * Telegram login check.
     */
    default boolean isUserInSkipValidateList(Long userId) {
        // The anonymous TypeToken subclass keeps the HashSet<Long> element type at run time. With
        // no stored value, the empty default set makes the answer false.
        return getValue("user_skip_validate_list", new HashSet<Long>(), new TypeToken<HashSet<Long>>() {
        }).contains(userId);
    }

    /**
     * When the cash was last cleared (epoch millis; 0 when never).
     */
    default long getLastClearTime() {
        return getLongValue("LAST_CLEAR_TIME", 0L);
    }

    /**
     * The USDT prices of the pay screens and the /buy credit packs (GAME_BUY_* settings).
     */
    UsdtBuyPremium queryPremiumUsdt();

    UsdtBuyStar queryStarUsdt();

    UsdtBuyFraction queryUsdtBuyFraction();

    UsdtBuyCredits queryUsdtBuyCredits();

    boolean setUsdtBuyFraction(String usdt, String fraction);

    boolean deleteUsdtBuyFraction(String usdt);

    boolean setUsdtBuyCreditAndCount(String usdt, String credits, int count);

    boolean deleteUsdtBuyCreditAndCount(String usdt);

    boolean isGameAutoChangeWinRate(String gameCode);

    double gameAutoChangeWinRate(String gameCode, Long operatorId);

    double gameAutoChangeWinRate(String gameCode, Long operatorId, double defaultValue);

    boolean setGameAutoChangeWinRate(String gameCode, Long id, double rate);

    boolean isAutoRedPackEvenMode(String chatId);

    boolean setUserLan(String userId, Locale locale);

    default boolean setUserLan(Long userId, Locale locale) {
        // toString throws NullPointerException on a null userId before the String overload is
        // reached.
        return setUserLan(userId.toString(), locale);
    }

    boolean setGroupLan(String chatId, Locale locale);

    default boolean setGroupLan(Long groupId, Locale locale) {
        return setGroupLan(groupId.toString(), locale);
    }

    void invalidCache(String key);

    /**
     * 获取用户语言
     */
    Locale getUserLan(String userId);

    default Locale getUserLan(Long userId){
        // Unlike most Long overloads here, String.valueOf passes a null id on as the text "null".
        return getUserLan(String.valueOf(userId));
    }

    /**
     * 获取用户语言，没有时返回默认值
     */
    default Locale getUserLan(Long userId, Locale defaultVal){
        return getUserLan(userId.toString(), defaultVal);
    }

    /**
     * 获取用户语言, 如果用户未设置则返回默认语言
     */
    default Locale getUserLanDefault(Long userId) {
        // The call chain runs getUserLan(Long, Locale), then getUserLan(String, Locale), then the
        // abstract getUserLan(String), with LocaleUtil.getDefault() as the fallback.
        return getUserLan(userId, LocaleUtil.getDefault());
    }

    default Locale getUserLan(String userId, Locale defaultVal){
        Locale ret = getUserLan(userId);
        // Only a null result triggers the fallback; any Locale that is returned is kept as is.
        return ret == null ? defaultVal :ret;
    }

    /**
     * 获取群组语言
     */
    Locale getGroupLan(String chatId);

    /**
     * 获取群组语言，没有时返回默认值
     */
    default Locale getGroupLan(String chatId, Locale defaultVal){
        Locale ret = getGroupLan(chatId);
        // Applies the same null-only fallback as the user lookup.
        return ret == null ? defaultVal :ret;
    }

    default Locale getGroupLan(Long chatId, Locale defaultVal){
        return getGroupLan(chatId.toString(), defaultVal);
    }

    /**
     * 按用户和群组获取语言
     */
    default Locale getLang(Long userId, Long groupId) {
        // Both ids go through toString, so a null in either one throws.
        return getLang(userId.toString(), groupId.toString());
    }

    Locale getLang(String userId, String groupId);

    AutoRedPacks getAutoRedPacksInfo();

    boolean isActivityOpen(GameType gameType);

    boolean openActivity(GameType gameType);

    boolean closeActivity(GameType gameType);

    String getTwelveSxActivitySpecial();

    /**
     * Returns two Integers as a Pair; setTwentyEightActivitySpecial below takes two ints.
     */
    Pair<Integer, Integer> getTwelveEightActivityNumbers();

    void setTwelveSxActivitySpecial(String animal);

    void setTwentyEightActivitySpecial(int num1, int num2);
}

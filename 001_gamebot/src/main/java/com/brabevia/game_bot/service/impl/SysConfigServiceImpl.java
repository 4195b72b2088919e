/*
 * Reads and writes string configuration rows through SysConfigMapper and turns them into typed
 * settings for games, red-pack dispatch, languages, blacklists and USDT purchases. Most reads go
 * through a Guava loading cache: a missing row is cached as an empty Optional, and each entry
 * lasts ten minutes, or two for the bot switch. The NoCache variants query the mapper directly.
 * Writes go through upsertConfig, which updates first and inserts only when no row changed. Only
 * the language, activity-switch and activity-special setters, plus invalidCache, evict the cached
 * key, so other cached readers can return an old value until it expires.
 */
package com.brabevia.game_bot.service.impl;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Sets;
import com.google.common.reflect.TypeToken;
import com.brabevia.game_bot.dao.SysConfigMapper;
import com.brabevia.game_bot.dao.entity.SysConfigDO;
import com.brabevia.game_bot.enums.GameType;
import com.brabevia.game_bot.games.impl.TwelveSxGame;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.models.AutoRedPacks;
import com.brabevia.game_bot.models.UsdtBuyCredits;
import com.brabevia.game_bot.models.UsdtBuyFraction;
import com.brabevia.game_bot.models.UsdtBuyPremium;
import com.brabevia.game_bot.models.UsdtBuyStar;
import com.brabevia.game_bot.service.SysConfigService;
import com.brabevia.game_bot.utils.GsonUtils;
import com.brabevia.game_bot.utils.LocaleUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SysConfigServiceImpl implements SysConfigService {
    private static final Logger log = LoggerFactory.getLogger(SysConfigServiceImpl.class);
    /**
     * Key format for a user's locale row; user 42 gives USER_LAN_42.
     */
    private static final String USER_LAN = "USER_LAN_%s";
    private static final String GROUP_LAN = "GROUP_LAN_%s";
    @Autowired
    private SysConfigMapper sysConfigMapper;

    /**
     * Main read cache, holding at most 1000 keys. An entry expires ten minutes after it was
     * loaded, and the next access queries the mapper again. Values are Optional because a Guava
     * CacheLoader may not return null, and Optional.empty lets an absent row be cached the same
     * way as a present one.
     */
    private LoadingCache<String, Optional<String>> commonCache = CacheBuilder.newBuilder()
            .maximumSize(1000)
            .expireAfterWrite(10, TimeUnit.MINUTES)
            .build(
                    new CacheLoader<String, Optional<String>>() {
                        @Override
                        public Optional<String> load(String key) {
                            SysConfigDO sysConfigDO = sysConfigMapper.queryByKey(key);
                            if (sysConfigDO == null) {
                                return Optional.empty();
                            }
                            return Optional.of(sysConfigDO.getValue());
                        }
                    }
            );
    /**
     * Same loader as commonCache, but entries expire after two minutes. Only isBotSwitchOn reads
     * it, so a changed switch shows up within about two minutes.
     */
    private LoadingCache<String, Optional<String>> commonCacheOfTwoMinutes = CacheBuilder.newBuilder()
            .maximumSize(1000)
            .expireAfterWrite(2, TimeUnit.MINUTES)
            .build(
                    new CacheLoader<String, Optional<String>>() {
                        @Override
                        public Optional<String> load(String key) {
                            SysConfigDO sysConfigDO = sysConfigMapper.queryByKey(key);
                            if (sysConfigDO == null) {
                                return Optional.empty();
                            }
                            return Optional.of(sysConfigDO.getValue());
                        }
                    }
            );

    /**
     * Cached typed read. An absent or blank value returns defaultValue; otherwise the string is
     * decoded with GsonUtils.fromJson into typeToken's type.
     */
    @Override
    public <T> T getValue(String key, T defaultValue, TypeToken<T> typeToken) {
        // Mapping an absent row to an empty string lets one blank check cover both absent rows and
        // blank values.
        String strValue = commonCache.getUnchecked(key).orElse("");
        if (StringUtils.isBlank(strValue)) {
            return defaultValue;
        }
        return GsonUtils.fromJson(typeToken.getType(), strValue);
    }

    /**
     * Goes straight to the mapper and skips both caches, so it sees writes made moments earlier.
     * The read-modify-write methods below rely on this.
     */
    @Override
    public <T> T getValueNoCache(String key, T defaultValue, TypeToken<T> typeToken) {
        SysConfigDO sysConfigDO = sysConfigMapper.queryByKey(key);
        return transfer(sysConfigDO, defaultValue, typeToken);
    }

    /**
     * Shared conversion for uncached reads: a null row or a blank value yields defaultValue
     * itself, the same object the caller passed. Callers that then mutate the result, such as the
     * set editors, are changing that object.
     */
    private <T> T transfer(SysConfigDO sysConfigDO, T defaultValue, TypeToken<T> typeToken) {
        if (sysConfigDO == null) {
            return defaultValue;
        }
        if (StringUtils.isBlank(sysConfigDO.getValue())) {
            return defaultValue;
        }
        return GsonUtils.fromJson(typeToken.getType(), sysConfigDO.getValue());
    }

    /**
     * Converts each row whose key starts with prefix, one row at a time. A blank row adds
     * defaultValue to the list instead of being dropped. A null or empty mapper result gives an
     * immutable empty list.
     */
    @Override
    public <T> List<T> getValuesByPrefixNoCache(String prefix, T defaultValue, TypeToken<T> typeToken) {
        List<SysConfigDO> sysConfigDOs = sysConfigMapper.listPrefix(prefix);
        if (CollectionUtils.isEmpty(sysConfigDOs)) {
            return Collections.emptyList();
        }
        return sysConfigDOs.stream().map(config -> transfer(config, defaultValue, typeToken))
                .collect(Collectors.toList());
    }

    /**
     * Same as the prefix variant, but rows are matched by key suffix through listSuffix.
     */
    @Override
    public <T> List<T> getValuesBySuffixNoCache(String suffix, T defaultValue, TypeToken<T> typeToken) {
        List<SysConfigDO> sysConfigDOs = sysConfigMapper.listSuffix(suffix);
        if (CollectionUtils.isEmpty(sysConfigDOs)) {
            return Collections.emptyList();
        }
        return sysConfigDOs.stream().map(config -> transfer(config, defaultValue, typeToken))
                .collect(Collectors.toList());
    }

    /**
     * Uncached raw read. Unlike getValueNoCache, nothing is decoded, so the stored text comes back
     * verbatim.
     */
    @Override
    public String getStrValueNoCache(String key, String defaultValue) {
        SysConfigDO sysConfigDO = sysConfigMapper.queryByKey(key);
        if (sysConfigDO == null) {
            return defaultValue;
        }
        if (StringUtils.isBlank(sysConfigDO.getValue())) {
            return defaultValue;
        }

        return sysConfigDO.getValue();
    }

    @Override
    public boolean updateConfig(String key, String value) {
        // True only when the mapper reports at least one affected row. Updating a key that has no
        // row returns false and creates nothing.
        return sysConfigMapper.updateValue(key, value) > 0;
    }

    @Override
    public boolean updateConfig(String key, String newValue, String oldValue) {
        // Passes both the new and the old value to updateValue2; the result is false when no row
        // was affected.
        return sysConfigMapper.updateValue2(key, newValue, oldValue) > 0;
    }

    @Override
    public boolean deleteConfig(String key) {
        return sysConfigMapper.deleteValue(key) > 0;
    }

    @Override
    public boolean upsertConfig(String key, String value) {
        // Update first; saveValue runs only when the update touched no row. No cache is evicted
        // here, so cached readers keep the old value until it expires unless the caller
        // invalidates the key.
        boolean success = sysConfigMapper.updateValue(key, value) > 0;
        if (!success) {
            success = sysConfigMapper.saveValue(key, value) > 0;
        }
        return success;
    }

    @Override
    public UsdtBuyPremium queryPremiumUsdt() {
        // These queries read uncached rows by prefix and pass the raw rows to each model's init.
        return UsdtBuyPremium.init(sysConfigMapper.listPrefix("GAME_BUY_PREMIUM_OF_MONTH_"));
    }

    @Override
    public UsdtBuyStar queryStarUsdt() {
        return UsdtBuyStar.init(sysConfigMapper.listPrefix("GAME_BUY_STAR_OF_QUANTITY_"));
    }

    @Override
    public UsdtBuyFraction queryUsdtBuyFraction() {
        return UsdtBuyFraction.init(sysConfigMapper.listPrefix("GAME_BUY_CREDITS_FRACTION_OF_USDT_"));
    }

    @Override
    public UsdtBuyCredits queryUsdtBuyCredits() {
        // Two row lists keyed by the same USDT suffix, one for credits and one for counts.
        // setUsdtBuyCreditAndCount writes them as a pair.
        return UsdtBuyCredits.init(sysConfigMapper.listPrefix("GAME_BUY_CREDITS_OF_USDT_"),
                sysConfigMapper.listPrefix("GAME_BUY_CREDITS_COUNT_OF_USDT_"));
    }

    @Override
    public boolean setUsdtBuyFraction(String usdt, String fraction) {
        // The key is the prefix plus the amount as given, so usdt "10" writes
        // GAME_BUY_CREDITS_FRACTION_OF_USDT_10.
        return upsertConfig("GAME_BUY_CREDITS_FRACTION_OF_USDT_" + usdt, fraction);
    }

    @Override
    public boolean deleteUsdtBuyFraction(String usdt) {
        return deleteConfig("GAME_BUY_CREDITS_FRACTION_OF_USDT_" + usdt);
    }

    @Override
    public boolean setUsdtBuyCreditAndCount(String usdt, String credits, int count) {
        // The non-short-circuit & runs both upserts even if the first fails. The result is true
        // only when both succeed.
        return upsertConfig("GAME_BUY_CREDITS_OF_USDT_" + usdt, credits)
                & upsertConfig("GAME_BUY_CREDITS_COUNT_OF_USDT_" + usdt, String.valueOf(count));
    }

    @Override
    public boolean deleteUsdtBuyCreditAndCount(String usdt) {
        // The | runs both deletes regardless of the first result and reports true if either row
        // was removed.
        return deleteConfig("GAME_BUY_CREDITS_OF_USDT_" + usdt) | deleteConfig("GAME_BUY_CREDITS_COUNT_OF_USDT_" + usdt);
    }

    @Override
    public boolean isBotSwitchOn(String botUserName) {
        Optional<String> unchecked = commonCacheOfTwoMinutes.getUnchecked("switch_" + botUserName);
        // An absent row counts as on. Any stored value other than a case-insensitive true, such as
        // false or off, counts as off.
        return StringUtils.equalsIgnoreCase(unchecked.orElse("true"), "true");
    }

    @Override
    public boolean isUserInBlackList(Long userId) {
        // The list is stored as a JSON array of user ids, and an absent row means nobody is
        // listed. The array is decoded again on every call.
        Optional<String> unchecked = commonCache.getUnchecked("user_black_list");
        if (!unchecked.isPresent()) {
            return false;
        }
        try {
            Set<Long> blackList = GsonUtils.fromJson(new TypeToken<HashSet<Long>>() {
            }.getType(), unchecked.get());
            return blackList.contains(userId);
        } catch (Exception e) {
            log.error("error while judge black list users");
            return false;
        }

    }

    @Override
    public boolean isGameAutoChangeWinRate(String command) {
        // An absent row means enabled. Once a row exists, only a case-insensitive true keeps it
        // enabled.
        String value = commonCache.getUnchecked("IS_AUTO_CHANGE_WIN_RATE_" + command).orElse("true");
        return "true".equalsIgnoreCase(value);
    }

    @Override
    public double gameAutoChangeWinRate(String command, Long chatId) {
        return gameAutoChangeWinRate(command, chatId, 0.5D);
    }

    @Override
    public double gameAutoChangeWinRate(String command, Long chatId, double defaultValue) {
        // Lookup order is the per-chat key AUTO_CHANGE_WIN_RATE_<command>_<chatId>, then the
        // command-wide key, then defaultValue. orElse evaluates its argument first, so the
        // command-wide entry is loaded on every call even when a per-chat value exists. A null
        // chatId produces the key suffix _null.
        String value = commonCache.getUnchecked("AUTO_CHANGE_WIN_RATE_" + command + "_" + chatId).orElse(
                commonCache.getUnchecked("AUTO_CHANGE_WIN_RATE_" + command).orElse(String.valueOf(defaultValue))
        );
        double winRate;
        try {
            winRate = Double.parseDouble(value);
            // Values outside 0 to 100 inclusive, such as 150 or -1, are replaced by 0.5.
            if (winRate < 0 || winRate > 100) {
                winRate = 0.5D;
            }
        } catch (Exception e) {
            log.error("ignore parse win rate value:" + value);
            winRate = 0.5D;
        }

        return winRate;
    }

    /**
     * A null chatId writes the command-wide key; otherwise this writes the per-chat override that
     * gameAutoChangeWinRate checks first. A rate outside 0 to 1, such as 1.5, is stored as 0.5.
     * Cached readers may return the old rate for up to ten minutes.
     */
    @Override
    public boolean setGameAutoChangeWinRate(String command, Long chatId, double winRate) {
        String key;
        if (chatId == null) {
            key = "AUTO_CHANGE_WIN_RATE_" + command;
        } else {
            key = "AUTO_CHANGE_WIN_RATE_" + command + "_" + chatId;
        }
        if (winRate < 0 || winRate > 1) {
            winRate = 0.5D;
        }
        return upsertConfig(key, String.valueOf(winRate));
    }

    @Override
    public boolean isAutoRedPackEvenMode(String chatId) {
        // Checks the per-chat flag, then the global flag, then defaults to true. Only an exact
        // lowercase true enables even mode.
        String value = commonCache
                .getUnchecked("AUTO_RED_PACK_DISPATCH_EVEN_MODE_" + chatId)
                .orElse(commonCache.getUnchecked("AUTO_RED_PACK_DISPATCH_EVEN_MODE").orElse("true"));
        return "true".equals(value);
    }

    @Override
    public boolean isAutoRedPackEvenModeWithNoCache(String chatId) {
        // Uncached twin of isAutoRedPackEvenMode. The null default makes an absent or blank
        // per-chat row detectable, which triggers the global lookup with its true default.
        String value = getValueNoCache("AUTO_RED_PACK_DISPATCH_EVEN_MODE_" + chatId, null, new TypeToken<String>() {
        });
        if (value == null) {
            value = getValueNoCache("AUTO_RED_PACK_DISPATCH_EVEN_MODE", "true", new TypeToken<String>() {
            });
        }
        return "true".equals(value);
    }

    @Override
    public boolean setAutoRedPackEvenMode(Long chatId, boolean evenMode) {
        // A null chatId targets the global flag that both readers fall back to.
        String key = "AUTO_RED_PACK_DISPATCH_EVEN_MODE";
        if (chatId != null) {
            key = "AUTO_RED_PACK_DISPATCH_EVEN_MODE_" + chatId;
        }
        return upsertConfig(key, String.valueOf(evenMode));
    }

    @Override
    public Set<Long> queryExcludeRankUserIds(boolean useCache) {

        // Callers that modify the set pass false, so they start from the stored value; the default
        // here is a fresh mutable HashSet.
        if (!useCache) {
            return getValueNoCache("EXCLUDE_RANK_USER_IDS", new HashSet<>(), new TypeToken<HashSet<Long>>() {
            });
        }
        // The cached path decodes the JSON set on every call. An absent or blank value gives a new
        // empty set.
        String value = commonCache.getUnchecked("EXCLUDE_RANK_USER_IDS").orElse("");
        if (StringUtils.isBlank(value)) {
            return new HashSet<>(0);
        }
        return GsonUtils.fromJson(new TypeToken<HashSet<Long>>() {
        }.getType(), value);
    }

    @Override
    public boolean addExcludeRankUserIds(Long chatId) {
        // Read-modify-write of the whole set: read it uncached, add the id, then store the full
        // set back as JSON. Adding an id that is already present still rewrites the row.
        Set<Long> excludeRankUserIds = queryExcludeRankUserIds(false);
        excludeRankUserIds.add(chatId);
        return upsertConfig("EXCLUDE_RANK_USER_IDS", GsonUtils.toJsonString(excludeRankUserIds));
    }

    @Override
    public boolean removeExcludeRankUserIds(Long chatId) {
        // Same whole-set rewrite as the add. Removing an id that is not present still writes the
        // row.
        Set<Long> excludeRankUserIds = queryExcludeRankUserIds(false);
        excludeRankUserIds.remove(chatId);
        return upsertConfig("EXCLUDE_RANK_USER_IDS", GsonUtils.toJsonString(excludeRankUserIds));
    }

    @Override
    public List<String> queryRedPackAutoGroupIds(boolean cache) {
        String value;
        // The flag selects the ten-minute cache or a direct read of the same JSON array of string
        // ids.
        if (cache) {
            value = commonCache.getUnchecked("AUTO_RED_PACK_CHAT_IDS").orElse("");
        } else {
            value = getStrValueNoCache("AUTO_RED_PACK_CHAT_IDS", "");
        }
        if (StringUtils.isBlank(value)) {
            return new ArrayList<>(0);
        }
        return GsonUtils.fromJson(new TypeToken<ArrayList<String>>() {
        }.getType(), value);
    }

    @Override
    public Set<String> queryUserLotteryKeyWords() {
        String value = commonCache.getUnchecked("KEY_WORDS_FOR_USER_CHAT").orElse("");
        if (StringUtils.isBlank(value)) {
            return new HashSet<>(0);
        }
        // Cached keyword set, decoded from JSON on every call. An absent or blank value gives an
        // empty set.
        return GsonUtils.fromJson(new TypeToken<HashSet<String>>() {
        }.getType(), value);
    }

    @Override
    public Set<String> queryUserLotteryKeyWordsNoCache() {
        HashSet<String> keywords = getValueNoCache("KEY_WORDS_FOR_USER_CHAT", new HashSet<>(), new TypeToken<HashSet<String>>() {
        });
        // isEmpty also covers a null result, so callers always get a non-null set, copied into a
        // new HashSet.
        if (CollectionUtils.isEmpty(keywords)) {
            return new HashSet<>(0);
        }
        return Sets.newHashSet(keywords);
    }

    @Override
    public boolean addUserLotteryKeyWords(String keyword) {
        HashSet<String> keywords = getValueNoCache("KEY_WORDS_FOR_USER_CHAT", new HashSet<>(), new TypeToken<HashSet<String>>() {
        });
        // A blank or duplicate keyword returns false and nothing is written. Otherwise the whole
        // set is stored back.
        if (StringUtils.isBlank(keyword) || keywords.contains(keyword)) {
            return false;
        }
        keywords.add(keyword);
        return upsertConfig("KEY_WORDS_FOR_USER_CHAT", GsonUtils.toJsonString(keywords));
    }

    @Override
    public boolean clearUserLotteryKeywords() {
        // Stores an empty JSON set instead of deleting the row, so readers see an empty set rather
        // than an absent key.
        return upsertConfig("KEY_WORDS_FOR_USER_CHAT", GsonUtils.toJsonString(new HashSet<>()));
    }

    @Override
    public boolean addRedPackAutoGroupIds(long chatId) {
        HashSet<String> groupIds = getValueNoCache("AUTO_RED_PACK_CHAT_IDS", new HashSet<>(), new TypeToken<HashSet<String>>() {
        });
        // Ids are kept as strings, so chatId -100 is checked and stored as "-100". An id already
        // present returns true without writing, which makes repeated calls idempotent.
        if (groupIds.contains(String.valueOf(chatId))) {
            return true;
        }
        groupIds.add(String.valueOf(chatId));
        return upsertConfig("AUTO_RED_PACK_CHAT_IDS", GsonUtils.toJsonString(groupIds));
    }

    @Override
    public boolean deleteAutoRedPackGroupId(long chatId) {
        HashSet<String> groupIds = getValueNoCache("AUTO_RED_PACK_CHAT_IDS", new HashSet<>(), new TypeToken<HashSet<String>>() {
        });
        // An id that is not in the set already counts as deleted and returns true without writing.
        if (!groupIds.contains(String.valueOf(chatId))) {
            return true;
        }
        groupIds.remove(String.valueOf(chatId));
        return upsertConfig("AUTO_RED_PACK_CHAT_IDS", GsonUtils.toJsonString(groupIds));
    }

    @Override
    public boolean deleteRedPackAutoGroupIds(long chatId) {
        // Removes only the per-chat money and num rows; the id list in AUTO_RED_PACK_CHAT_IDS is
        // left as is. Both deletes run before the &&, and true requires both rows to have been
        // removed.
        boolean success1 = deleteConfig(chatId + "_AUTO_RED_PACK_MONEY");
        boolean success2 = deleteConfig(chatId + "_AUTO_RED_PACK_NUM");
        return success1 && success2;
    }

    @Override
    public boolean useGlobalHistory() {
        String value = commonCache.getUnchecked("USE_GLOBAL_HISTORY").orElse("");
        if (StringUtils.isBlank(value)) {
            return false;
        }
        // An absent or blank value, or anything other than a case-insensitive true, gives false.
        // This flag is off by default, unlike the switches above.
        return "true".equalsIgnoreCase(value);
    }

    @Override
    public int autoRedPackNum(int defaultValue) {
        String value = commonCache.getUnchecked("AUTO_RED_PACK_NUM").orElse(String.valueOf(defaultValue));
        // The default is turned into a string and parsed back. A stored non-numeric value makes
        // parseInt throw NumberFormatException to the caller.
        return Integer.parseInt(value);
    }

    @Override
    public String autoRedPackMoney(String defaultValue) {
        return commonCache.getUnchecked("AUTO_RED_PACK_MONEY").orElse(defaultValue);
    }

    @Override
    public String autoRedPackMoney(String chatId, String defaultValue) {
        // Checks the per-chat value, then the global AUTO_RED_PACK_MONEY, then defaultValue. The
        // global lookup runs on every call because orElse takes an already computed argument.
        String value = commonCache.getUnchecked(chatId + "_AUTO_RED_PACK_MONEY").orElse(autoRedPackMoney(defaultValue));

        return value;
    }

    @Override
    public int autoRedPackNum(String chatId, int defaultValue) {
        // Same three-level fallback: chat value, global AUTO_RED_PACK_NUM, then defaultValue. With
        // no rows and a default of 10, the result is 10.
        String value = commonCache.getUnchecked(chatId + "_AUTO_RED_PACK_NUM").orElse(String.valueOf(autoRedPackNum(defaultValue)));

        return Integer.parseInt(value);
    }

    @Override
    public boolean setDefaultAutoRedPackMoney(String defaultMoney, String defaultNum) {
        // The arguments arrive as money then num, but num is written first. Both upserts always
        // run, and the result is true only when both succeed.
        boolean success1 = upsertConfig("AUTO_RED_PACK_NUM", defaultNum);
        boolean success2 = upsertConfig("AUTO_RED_PACK_MONEY", defaultMoney);
        return success1 && success2;
    }

    @Override
    public boolean setAutoRedPackMoney(long chatId, String defaultMoney, String defaultNum) {
        // Writes the per-chat override rows, named chatId plus suffix, that the chatId-taking
        // readers check before the global rows. getAutoRedPacksInfo collects these rows by suffix.
        boolean success1 = upsertConfig(chatId + "_AUTO_RED_PACK_NUM", defaultNum);
        boolean success2 = upsertConfig(chatId + "_AUTO_RED_PACK_MONEY", defaultMoney);
        return success1 && success2;
    }

    @Override
    public boolean deleteAutoRedPackMoney(long chatId) {
        // Both deletes run. True only when both rows existed and were removed.
        boolean success1 = deleteConfig(chatId + "_AUTO_RED_PACK_NUM");
        boolean success2 = deleteConfig(chatId + "_AUTO_RED_PACK_MONEY");
        return success1 && success2;
    }

    @Override
    public int queryTopWinUsersLimit(int defaultValue) {
        // Parses the cached value or the default as a string, so a non-numeric row throws
        // NumberFormatException.
        String value = commonCache.getUnchecked("TOP_WIN_USERS_LIMIT").orElse(String.valueOf(defaultValue));
        return Integer.parseInt(value);
    }

    @Override
    public long expiredRedPackTimeSpan(long defaultValue) {
        String value = commonCache.getUnchecked("EXPIRED_RED_PACK_TIME_SPAN").orElse(String.valueOf(defaultValue));

        return Long.parseLong(value);
    }

    @Override
    public long getLongValue(String key, long defaultValue) {
        // Generic cached numeric reads. An absent row yields the default through a string round
        // trip; a non-numeric stored value throws NumberFormatException.
        String value = commonCache.getUnchecked(key).orElse(String.valueOf(defaultValue));
        return Long.parseLong(value);
    }

    @Override
    public int getIntValue(String key, int defaultValue) {
        String value = commonCache.getUnchecked(key).orElse(String.valueOf(defaultValue));
        return Integer.parseInt(value);
    }

    @Override
    public String getStringValue(String key, String defaultValue) {
        return commonCache.getUnchecked(key).orElse(defaultValue);
    }

    private String getUserLanKey(String userId) {
        return String.format(USER_LAN, userId);
    }

    private String getGroupLanKey(String groupId) {
        return String.format(GROUP_LAN, groupId);
    }

    @Override
    public boolean setUserLan(String userId, Locale locale) {
        // The locale is stored as Locale.toString(), for example zh_CN for simplified Chinese, and
        // read back through LocaleUtil.fromLan.
        boolean success = upsertConfig(getUserLanKey(userId), locale.toString());
        // Evicting after the write makes the next getUserLan or getLang load the new locale
        // instead of waiting up to ten minutes. The eviction also runs when the upsert failed,
        // which only forces a reload.
        commonCache.invalidate(getUserLanKey(userId));
        return success;
    }

    @Override
    public boolean setGroupLan(String groupId, Locale locale) {
        boolean success = upsertConfig(getGroupLanKey(groupId), locale.toString());
        commonCache.invalidate(getGroupLanKey(groupId));
        return success;
    }

    @Override
    public void invalidCache(String key) {
        commonCache.invalidate(key);
    }

    @Override
    public Locale getUserLan(String userId) {
        // Returns null when the user has no stored locale, so callers must handle a null Locale.
        return commonCache.getUnchecked(getUserLanKey(userId)).map(LocaleUtil::fromLan).orElse(null);
    }

    @Override
    public Locale getGroupLan(String groupId) {
        return commonCache.getUnchecked(getGroupLanKey(groupId)).map(LocaleUtil::fromLan).orElse(null);
    }

    @Override
    public Locale getLang(String userId, String groupId) {
        // The user's locale wins, then the group's, then simplified Chinese. The group key is
        // looked up on every call because the orElse argument is evaluated first.
        return commonCache.getUnchecked(getUserLanKey(userId))
                .map(LocaleUtil::fromLan)
                .orElse(commonCache.getUnchecked(getGroupLanKey(groupId)).map(LocaleUtil::fromLan).orElse(Locale.SIMPLIFIED_CHINESE));
    }

    @Override
    public AutoRedPacks getAutoRedPacksInfo() {
        // Gathers the auto red-pack state uncached: the enabled group id list and every per-chat
        // num and money row found by suffix, all passed to AutoRedPacks.init.
        List<String> autoGroupIds = queryRedPackAutoGroupIds(false);
        List<SysConfigDO> autoRedPackNum = listSuffix("_AUTO_RED_PACK_NUM");
        List<SysConfigDO> autoRedPackMoney = listSuffix("_AUTO_RED_PACK_MONEY");
        return AutoRedPacks.init(autoGroupIds, autoRedPackNum, autoRedPackMoney);
    }

    private List<SysConfigDO> listSuffix(String suffix) {
        return sysConfigMapper.listSuffix(suffix);
    }

    private List<SysConfigDO> listPrefix(String prefix) {
        return sysConfigMapper.listPrefix(prefix);
    }

    @Override
    public boolean isActivityOpen(GameType type) {
        // Keyed by the game type's getType value. An absent row means open, and only an exact
        // lowercase true counts as open.
        String value = commonCache.getUnchecked(String.format("GAME_ACTIVITY_SWITCH_%s", type.getType())).orElse("true");
        return "true".equals(value);
    }

    @Override
    public boolean openActivity(GameType type) {
        String key = String.format("GAME_ACTIVITY_SWITCH_%s", type.getType());
        boolean success = upsertConfig(key, "true");
        // Both open and close evict the key, so the new state is read on the next call.
        commonCache.invalidate(key);
        return success;
    }

    @Override
    public boolean closeActivity(GameType type) {
        String key = String.format("GAME_ACTIVITY_SWITCH_%s", type.getType());
        boolean success = upsertConfig(key, "false");
        commonCache.invalidate(key);
        return success;
    }

    @Override
    public String getTwelveSxActivitySpecial() {
        // Cached read that defaults to the message of LanCode.DRAGON.
        return getStringValue("GAME_ACTIVITY_SPECIAL_ANIMAL_OF_YC", LanCode.DRAGON.getMessage());
    }

    @Override
    public Pair<Integer, Integer> getTwelveEightActivityNumbers() {
        String stringValue = getStringValue("GAME_ACTIVITY_SPECIAL_NUMBERS_OF_28", "8,21");
        // Stored as two comma-separated integers, so the default 8,21 gives the pair (8, 21).
        // Parts after the second are ignored. A value without a comma, or with non-numeric parts,
        // throws ArrayIndexOutOfBoundsException or NumberFormatException.
        String[] split = stringValue.split(",");

        return Pair.of(Integer.parseInt(split[0]), Integer.parseInt(split[1]));
    }

    @Override
    public void setTwelveSxActivitySpecial(String specialAnimal) {
        // Only names that are keys of TwelveSxGame.getAnimalNameMap are stored. Any other name
        // returns silently, with nothing written or evicted.
        if (!TwelveSxGame.getAnimalNameMap().containsKey(specialAnimal)) {
            return;
        }
        upsertConfig("GAME_ACTIVITY_SPECIAL_ANIMAL_OF_YC", specialAnimal);
        invalidCache("GAME_ACTIVITY_SPECIAL_ANIMAL_OF_YC");
    }

    @Override
    public void setTwentyEightActivitySpecial(int num1, int num2) {
        // Each number must be in the range 0 to 27, so (8, 28) is rejected before anything is
        // written. Valid pairs are stored in the comma form that getTwelveEightActivityNumbers
        // splits.
        if (num1 < 0 || num1 >= 28) {
            return;
        }
        if (num2 < 0 || num2 >= 28) {
            return;
        }
        upsertConfig("GAME_ACTIVITY_SPECIAL_NUMBERS_OF_28", num1 + "," + num2);
        invalidCache("GAME_ACTIVITY_SPECIAL_NUMBERS_OF_28");
    }
}

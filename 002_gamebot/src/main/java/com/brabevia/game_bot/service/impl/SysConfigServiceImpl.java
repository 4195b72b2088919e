/*
 * Reads and writes key-value configuration rows through SysConfigMapper, with two Guava loading
 * caches in front of it: one drops an entry ten minutes after loading and the other after two
 * minutes, and each holds at most 1000 keys. The loaders wrap a missing row as Optional.empty, so
 * a missing key is cached as well and the mapper is not queried on every read until the entry
 * expires. Typed getters parse the cached string with Gson or Integer/Long parsing, and fall back
 * to a caller-supplied default when the key is missing. Writes go straight to the mapper, and only
 * the language setters invalidate their cache entry, so other keys changed through updateConfig or
 * upsertConfig can be served stale for up to ten minutes.
 */
package com.brabevia.game_bot.service.impl;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.reflect.TypeToken;
import com.brabevia.game_bot.dao.SysConfigMapper;
import com.brabevia.game_bot.dao.entity.SysConfigDO;
import com.brabevia.game_bot.service.SysConfigService;
import com.brabevia.game_bot.utils.GsonUtils;
import com.brabevia.game_bot.utils.LocaleUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SysConfigServiceImpl implements SysConfigService {

    private final static String USER_LAN = "USER_LAN_%s";
    private final static String GROUP_LAN = "GROUP_LAN_%s";

    @Autowired
    private SysConfigMapper sysConfigMapper;

    /**
     * The values are Optional because a Guava LoadingCache cannot store null, and a loader that
     * returned null for a missing row would make getUnchecked throw.
     */
    private LoadingCache<String, Optional<String>> commonCache = CacheBuilder
            .newBuilder()
            .maximumSize(1000)
            .expireAfterWrite(10, TimeUnit.MINUTES)
            .build(new CacheLoader<String, Optional<String>>() {
                @Override
                public Optional<String> load(String key) {
                    SysConfigDO sysConfigDO = sysConfigMapper.queryByKey(key);
                    if (sysConfigDO == null) {
                        return Optional.empty();
                    }

                    return Optional.of(sysConfigDO.getValue());
                }
            });

    /**
     * Only isBotSwitchOn reads this cache, so a bot switch change takes effect within two minutes
     * instead of ten.
     */
    private LoadingCache<String, Optional<String>> commonCacheOfTwoMinutes = CacheBuilder
            .newBuilder()
            .maximumSize(1000)
            .expireAfterWrite(2, TimeUnit.MINUTES)
            .build(new CacheLoader<String, Optional<String>>() {
                @Override
                public Optional<String> load(String key) {
                    SysConfigDO sysConfigDO = sysConfigMapper.queryByKey(key);
                    if (sysConfigDO == null) {
                        return Optional.empty();
                    }

                    return Optional.of(sysConfigDO.getValue());
                }
            });

    /**
     * query by key with cache
     */
    @Override
    public <T> T getValue(String key, T defaultValue, TypeToken<T> typeToken) {
        // A missing key becomes "", which is blank, so both a missing and a blank value return
        // defaultValue; any other string is handed to GsonUtils.fromJson with the token's type.
        String strValue = commonCache.getUnchecked(key).orElse("");
        if (StringUtils.isBlank(strValue)) {
            return defaultValue;
        }

        return GsonUtils.fromJson(typeToken.getType(), strValue);
    }

    /**
     * query by key no cache
     */
    @Override
    public <T> T getValueNoCache(String key, T defaultValue, TypeToken<T> typeToken) {
        // Unlike getValue, a missing row returns null, not defaultValue; only a row with a blank
        // value gives the default.
        SysConfigDO sysConfigDO = sysConfigMapper.queryByKey(key);
        if (sysConfigDO == null) {
            return null;
        }
        if (StringUtils.isBlank(sysConfigDO.getValue())) {
            return defaultValue;
        }
        return GsonUtils.fromJson(typeToken.getType(), sysConfigDO.getValue());
    }

    /**
     * 更新配置项
     */
    @Override
    public boolean updateConfig(String key, String value) {
        // Only changes an existing row, so a key with no row gives false; use upsertConfig to
        // create it.
        return sysConfigMapper.updateValue(key, value) > 0;
    }

    /**
     * 机器人开关
     */
    @Override
    public boolean isBotSwitchOn(String botUserName) {
        // The key is "switch_" plus the bot name. A missing row counts as "true", so a bot stays
        // on unless its value is something other than "true" in any letter case, for example
        // "FALSE" or "off".
        Optional<String> unchecked = commonCacheOfTwoMinutes.getUnchecked("switch_" + botUserName);
        return StringUtils.equalsIgnoreCase(unchecked.orElse("true"), "true");
    }

    @Override
    public boolean upsertConfig(String key, String value) {
        // Tries an update first and inserts only when no row was updated.
        boolean success = sysConfigMapper.updateValue(key, value) > 0;
        if (!success) {
            success = sysConfigMapper.saveValue(key, value) > 0;
        }
        return success;
    }

    // 需要从排行榜排除的用户Id
    @Override
    public Set<Long> queryExcludeRankUserIds() {
        // The stored value is parsed as a JSON array of longs, for example "[1,2]" gives {1, 2}; a
        // missing or blank value gives an empty mutable set.
        String value = commonCache.getUnchecked("EXCLUDE_RANK_USER_IDS").orElse("");
        if (StringUtils.isBlank(value)) {
            return new HashSet<>(0);
        }

        return GsonUtils.fromJson(new TypeToken<HashSet<Long>>() {
        }.getType(), value);
    }

    // 开启自动发红包功能的group chat ids
    @Override
    public List<String> queryRedPackAutoGroupIds() {
        String value = commonCache.getUnchecked("AUTO_RED_PACK_CHAT_IDS").orElse("");
        if (StringUtils.isBlank(value)) {
            return new ArrayList<>(0);
        }

        // A missing or blank value gives an empty mutable list; otherwise the value is parsed as a
        // JSON array of strings.
        return GsonUtils.fromJson(new TypeToken<ArrayList<String>>() {
        }.getType(), value);
    }

    // 是否使用历史对局数据修正
    @Override
    public boolean useGlobalHistory() {
        String value = commonCache.getUnchecked("USE_GLOBAL_HISTORY").orElse("");
        if (StringUtils.isBlank(value)) {
            return false;
        }

        // Only "true" in any letter case enables it; values such as "1" or "yes" give false.
        return "true".equalsIgnoreCase(value);
    }

    // 自动发红包个数
    @Override
    public int autoRedPackNum(int defaultValue) {
        // A missing key falls back to the default's string form, which parses straight back. For
        // example, with default 5 and no row, "5" gives 5. A stored blank or non-numeric value
        // makes parseInt throw NumberFormatException.
        String value = commonCache.getUnchecked("AUTO_RED_PACK_NUM").orElse(String.valueOf(defaultValue));
        return Integer.parseInt(value);
    }

    @Override
    public int queryTopWinUsersLimit(int defaultValue) {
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
        // Same fallback and parsing as autoRedPackNum, but for any key and as a long.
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
        // A stored blank value comes back as is; the default applies only when no row exists.
        return commonCache.getUnchecked(key).orElse(defaultValue);
    }

    @Override
    public String autoRedPackMoney(String defaultValue) {
        return commonCache.getUnchecked("AUTO_RED_PACK_MONEY").orElse(defaultValue);
    }

    @Override
    public Locale getGroupLan(String groupId) {
        // The stored string goes through LocaleUtil.fromLan. If the key is missing, or fromLan
        // returns null (Optional.map then gives empty), the result is LocaleUtil.getDefault().
        return commonCache.getUnchecked(getGroupLanKey(groupId))
                .map(LocaleUtil::fromLan)
                .orElse(LocaleUtil.getDefault());
    }

    @Override
    public boolean setGroupLan(String groupId, Locale locale) {
        // Stores Locale.toString(), e.g. "zh_CN" for Chinese/China. The cache entry is invalidated
        // afterwards whether or not the write succeeded, so the next getGroupLan reloads from the
        // mapper.
        boolean success = upsertConfig(getGroupLanKey(groupId), locale.toString());

        // 刷新缓存
        commonCache.invalidate(getGroupLanKey(groupId));

        return success;
    }

    private String getGroupLanKey(String groupId) {
        // For example, group id "42" gives the key "GROUP_LAN_42".
        return String.format("GROUP_LAN_%s", groupId);
    }

    @Override
    public Locale getUserLan(String userId) {
        return commonCache.getUnchecked(getUserLanKey(userId))
                .map(LocaleUtil::fromLan)
                .orElse(LocaleUtil.getDefault());
    }

    @Override
    public boolean setUserLan(String userId, Locale locale) {
        boolean success = upsertConfig(getUserLanKey(userId), locale.toString());

        // 刷新缓存
        commonCache.invalidate(getUserLanKey(userId));

        return success;
    }

    private String getUserLanKey(String userId) {
        return String.format("USER_LAN_%s", userId);
    }
}

/*
 * Declares key-based system configuration plus per-group and per-user language settings. Typed
 * getters take a default value, and the TypeToken variants let callers read generic types, one of
 * them bypassing any cache. Languages are keyed by id strings; the default methods convert Long
 * ids with toString and delegate, so implementations only provide the String forms.
 */
package com.brabevia.game_bot.service;

import com.google.common.reflect.TypeToken;
import com.brabevia.game_bot.utils.LocaleUtil;

import java.util.List;
import java.util.Locale;
import java.util.Set;

public interface SysConfigService {
    boolean upsertConfig(String eName, String dbValue);

    Set<Long> queryExcludeRankUserIds();

    List<String> queryRedPackAutoGroupIds();

    boolean useGlobalHistory();

    int autoRedPackNum(int redPackNum);

    String autoRedPackMoney(String money);

    int queryTopWinUsersLimit(int showNum);


    long expiredRedPackTimeSpan(long defaultTimeSpan);

    long getLongValue(String key, long defaultValue);

    int getIntValue(String key, int defaultValue);

    String getStringValue(String key, String defaultValue);

    <T> T getValue(String key, T defaultValue, TypeToken<T> tTypeToken);

    <T> T getValueNoCache(String key, T defaultValue, TypeToken<T> tTypeToken);

    boolean updateConfig(String key, String value);

    boolean isBotSwitchOn(String key);

    Locale getGroupLan(String groupId);

    /**
     * Because the id is converted with toString, a null id throws NullPointerException here,
     * before reaching the String overload.
     */
    default boolean setGroupLan(Long groupId, Locale lanCode) {
        return setGroupLan(groupId.toString(), lanCode);
    }

    boolean setGroupLan(String groupId, Locale lanCode);

    Locale getUserLan(String userId);

    default Locale getUserLan(Long userId) {
        return getUserLan(userId.toString());
    }

    /**
     * 获取用户语言, 如果用户未设置则返回默认语言
     */
    default Locale getUserLanDefault(Long userId) {
        Locale userLan = getUserLan(userId.toString());
        if (userLan == null) {
            return LocaleUtil.getDefault();
        }
        return userLan;
    }

    default boolean setUserLan(Long userId, Locale locale) {
        return setUserLan(userId.toString(), locale);
    }

    boolean setUserLan(String telegramUserId, Locale lanCode);
}

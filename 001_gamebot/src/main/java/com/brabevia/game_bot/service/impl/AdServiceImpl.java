/*
 * Resolves the promotional text shown for a type, optionally per locale, through two Guava caches
 * that differ only in the message template used for the final fallback, plain or Markdown. Cache
 * keys are either the type alone or type + "^" + locale, and the loader recovers the locale from
 * the text after the last '^'. Lookup tries the ad row for the full key, then the row for
 * "default", then the configured ad_link formatted into a localized message; expired rows count as
 * missing. Loaded values are kept for one hour.
 */
package com.brabevia.game_bot.service.impl;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.brabevia.game_bot.dao.AdMapper;
import com.brabevia.game_bot.dao.entity.AdDO;
import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.service.AdService;
import com.brabevia.game_bot.utils.LocaleUtil;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class AdServiceImpl implements AdService {

    @Value("${ad_link}")
    private String defaultLink;
    @Value("${ad_link_of_gomoku}")
    private String defaultLinkOfGomoku;

    @Autowired
    private AdMapper adMapper;

    /**
     * 缓存 一个小时
     */
    private LoadingCache<String, String> adCache = CacheBuilder.newBuilder()
            .maximumSize(1000)
            .expireAfterWrite(1, TimeUnit.HOURS)
            .build(new CacheLoader<String, String>() {
                @Override
                public String load(String type) {
                    // For a key like "dice^en_US" the locale comes from "en_US" via
                    // LocaleUtil.fromLan; a key with no '^' or nothing after it uses
                    // LocaleUtil.getDefault().
                    Locale locale = getLocaleFromType(type);
                    // The database is queried with the full key, locale suffix included, while the
                    // "default" fallback row ignores the locale.
                    String linkString = innerQueryByType(type);
                    if (StringUtils.isBlank(linkString)) {
                        linkString = innerQueryByType("default");
                    }
                    if (StringUtils.isBlank(linkString)) {
                        // Only this last fallback is localized.
                        linkString = generateLinkString(defaultLink, locale);
                    }
                    return linkString;
                }
            });
    /**
     * Same lookup chain as adCache, but the final fallback uses the Markdown template
     * AD_PROMOTION_V2; its entries are held separately, so the two forms never share cached
     * values.
     */
    private LoadingCache<String, String> adCacheV2 = CacheBuilder.newBuilder()
            .maximumSize(1000)
            .expireAfterWrite(1, TimeUnit.HOURS)
            .build(new CacheLoader<String, String>() {
                @Override
                public String load(String type) {
                    Locale locale = getLocaleFromType(type);
                    String linkString = innerQueryByType(type);
                    if (StringUtils.isBlank(linkString)) {
                        linkString = innerQueryByType("default");
                    }
                    if (StringUtils.isBlank(linkString)) {
                        linkString = generateLinkStringOfMarkDown(defaultLink, locale);
                    }
                    return linkString;
                }
            });

    @Override
    public String queryAdStringByType(String type) {
        return adCache.getUnchecked(type);
    }

    @Override
    public String queryAdStringByType(String type, Locale locale) {
        if (locale != null) {
            // The suffix is Locale.toString(): type "dice" with Locale.US gives the key
            // "dice^en_US".
            return adCache.getUnchecked(type + "^" + locale);
        }
        return adCache.getUnchecked(type);
    }

    @Override
    public String queryAdStringByTypeOfMarkDown(String type) {
        return adCacheV2.getUnchecked(type);
    }

    @Override
    public String queryAdStringByTypeOfMarkDown(String type, Locale locale) {
        if (locale != null) {
            return adCacheV2.getUnchecked(type + "^" + locale);
        }
        return adCacheV2.getUnchecked(type);
    }

    private String innerQueryByType(String type) {
        AdDO adDO = adMapper.queryByType(type);
        if (adDO == null) {
            return null;
        }
        Long expireTime = adDO.getExpireTime();
        long now = System.currentTimeMillis();
        // A null expiry means the ad never expires; once now passes expireTime the row counts as
        // absent, though an already cached value can live on for up to an hour.
        if (expireTime != null && now > expireTime) {
            return null;
        }
        return adDO.getLink();
    }

    private String generateLinkString(String link, Locale locale) {
        return String.format(I18nUtils.getMessage(LanCode.AD_PROMOTION, locale), link);
    }

    private String generateLinkStringOfMarkDown(String link, Locale locale) {
        return String.format(I18nUtils.getMessage(LanCode.AD_PROMOTION_V2, locale), link);
    }

    private Locale getLocaleFromType(String type) {
        String locale = StringUtils.substringAfterLast(type, "^");
        if (StringUtils.isBlank(locale)) {
            return LocaleUtil.getDefault();
        }
        return LocaleUtil.fromLan(locale);
    }

}

/*
 * Resolves promotional link text and game-rule links by type from the ad table, caching each
 * answer for an hour per key. Rows past their expire time count as missing. General and gomoku ads
 * fall back first to a default row and then to a link built from configuration, so they always
 * yield text. Rule links instead fall back to a value the caller supplies.
 */
package com.brabevia.game_bot.service.impl;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.brabevia.game_bot.dao.AdMapper;
import com.brabevia.game_bot.dao.entity.AdDO;
import com.brabevia.game_bot.service.AdService;

import java.util.Optional;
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
     * Lookup order: the row for the type, then the row typed "default", then the configured link
     * wrapped by generateLinkString.
     */
    private LoadingCache<String, String> adCache = CacheBuilder.newBuilder()
            .maximumSize(1000)
            .expireAfterWrite(1, TimeUnit.HOURS)
            .build(new CacheLoader<String, String>() {
                @Override
                public String load(String type) {
                    String linkString = innerQueryByType(type);
                    if (StringUtils.isBlank(linkString)) {
                        linkString = innerQueryByType("default");
                    }
                    if (StringUtils.isBlank(linkString)) {
                        linkString = generateLinkString(defaultLink);
                    }
                    return linkString;
                }
            });

    /**
     * Same fallback chain as adCache, but with the gomoku default row and the gomoku configured
     * link; keys arrive already prefixed with gomoku_.
     */
    private LoadingCache<String, String> gomokuCache = CacheBuilder.newBuilder()
            .maximumSize(1000)
            .expireAfterWrite(1, TimeUnit.HOURS)
            .build(new CacheLoader<String, String>() {
                @Override
                public String load(String type) {
                    String linkString = innerQueryByType(type);
                    if (StringUtils.isBlank(linkString)) {
                        linkString = innerQueryByType("gomoku_default");
                    }
                    if (StringUtils.isBlank(linkString)) {
                        linkString = generateLinkString(defaultLinkOfGomoku);
                    }
                    return linkString;
                }
            });

    /**
     * The result is wrapped in Optional because Guava caches cannot hold null, so a missing rule
     * link is also cached, as empty, for an hour.
     */
    private LoadingCache<String, Optional<String>> ruleCache = CacheBuilder.newBuilder()
            .maximumSize(1000)
            .expireAfterWrite(1, TimeUnit.HOURS)
            .build(new CacheLoader<String, Optional<String>>() {
                @Override
                public Optional<String> load(String type) {
                    String linkString = innerQueryByType(type);
                    if (StringUtils.isBlank(linkString)) {
                        return Optional.empty();
                    }
                    return Optional.of(linkString);
                }
            });

    @Override
    public String queryAdStringByType(String type) {
        return adCache.getUnchecked(type);
    }

    @Override
    public String queryAdStringOfGomokuByType(String type) {
        return gomokuCache.getUnchecked("gomoku_" + type);
    }

    @Override
    public String queryGameRuleLinkByType(String type, String defaultValue) {
        // The default is applied outside the cache, so different callers can pass different
        // defaults for the same type.
        return ruleCache.getUnchecked(type + "^rule").orElse(defaultValue);
    }

    private String innerQueryByType(String type) {
        AdDO adDO = adMapper.queryByType(type);
        if (adDO == null) {
            return null;
        }
        Long expireTime = adDO.getExpireTime();
        long now = System.currentTimeMillis();
        // A null expire time means the row never expires; otherwise a row with expireTime 1000 is
        // dropped once now reaches 1001.
        if (expireTime != null && now > expireTime) {
            return null;
        }
        return adDO.getLink();
    }

    /**
     * Puts the link into an HTML anchor inside a fixed label.
     */
    private String generateLinkString(String link) {
        return String.format("广告位推广 <a href=\"%s\">👉</a>", link);
    }
}

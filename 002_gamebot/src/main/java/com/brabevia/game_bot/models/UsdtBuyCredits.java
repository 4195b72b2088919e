/*
 * Maps USDT amounts, taken from config rows, to a credit price string and to an integer multiplier
 * for the purchased count. init fills both maps from two row lists. The getters return the stored
 * entry for an amount, or the caller's default when that amount has no row.
 */
package com.brabevia.game_bot.models;

import com.brabevia.game_bot.dao.entity.SysConfigDO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * usdt汇率购买转换
 */
@Data
public class UsdtBuyCredits {

    /**
     * usdt对应的可购买价格
     * <pre>
     *     key:usdt    value:可以购买价格
     * </pre>
     */
    private Map<String, String> usdtToCredits = new HashMap<>();

    /**
     * 购买的num
     * <pre>
     *     key:usdt     value:价格需要乘与该num
     * </pre>
     */
    private Map<String, Integer> usdtToCount = new HashMap<>();


    /**
     * Builds the lookup from config rows; an amount without a row falls back to the caller's
     * default.
     */
    public static UsdtBuyCredits init(List<SysConfigDO> credits, List<SysConfigDO> counts) {
        UsdtBuyCredits usdtBuyCredits = new UsdtBuyCredits();

        // The USDT amount is the key text after the prefix, so a key ending in "_10" is stored
        // under "10"; a later row with the same suffix overwrites an earlier one.
        for (SysConfigDO credit : credits) {
            String usdt = StringUtils.substringAfter(credit.getKey(), "GAME_BUY_CREDITS_OF_USDT_");
            usdtBuyCredits.getUsdtToCredits().put(usdt, credit.getValue());
        }

        for (SysConfigDO count : counts) {
            String key = count.getKey();
            String usdt = StringUtils.substringAfter(key, "GAME_BUY_CREDITS_COUNT_OF_USDT_");

            // A value that is not an integer throws NumberFormatException, which aborts the whole
            // init.
            int num = Integer.parseInt(count.getValue());
            usdtBuyCredits.getUsdtToCount().put(usdt, num);
        }

        return usdtBuyCredits;
    }


    /**
     * 获得购买usdt汇率的credits
     */
    public String getUsdtCredit(String usdt, String defaultCredit) {
        return this.getUsdtToCredits()
            .getOrDefault(usdt, defaultCredit);
    }

    /**
     * 获得购买usdt汇率的credits
     */
    public String getUsdtCredit(String usdt, Function<String, String> defaultCredit) {
        // The default function runs on every call, even when the amount has a row, because
        // getOrDefault's argument is evaluated before the lookup.
        return this.getUsdtToCredits()
            .getOrDefault(usdt, defaultCredit.apply(usdt));
    }

    /**
     * 购买时获得数量的乘积
     */
    public int getUsdtCount(String usdt, int count) {
        // Returns the caller's count unchanged when no multiplier is configured for this amount.
        return this.usdtToCount.getOrDefault(usdt, count);
    }

    /**
     * 购买时, usdt 获得数量的乘积
     */
    public int getUsdtCount(String usdt, Function<String, Integer> defaultCount) {
        // As with the credit lookup, defaultCount is applied even when an entry exists.
        return this.usdtToCount.getOrDefault(usdt, defaultCount.apply(usdt));
    }


}

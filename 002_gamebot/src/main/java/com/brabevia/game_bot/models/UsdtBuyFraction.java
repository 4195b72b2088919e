/*
 * Maps USDT amounts to exchange-rate strings read from config rows, with a caller-supplied
 * fallback for amounts that have no row.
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
 * usdt对应的游戏汇率
 */
@Data
public class UsdtBuyFraction {

    private Map<String, String> usdtToFraction = new HashMap<>();

    public static UsdtBuyFraction init(List<SysConfigDO> fractions) {
        UsdtBuyFraction usdtBuyFraction = new UsdtBuyFraction();
        // The key suffix after the prefix becomes the map key, and the raw value is stored
        // unparsed; duplicate suffixes keep the last row.
        for (SysConfigDO credit : fractions) {
            String key = credit.getKey();
            String usdt = StringUtils.substringAfter(key, "GAME_BUY_CREDITS_FRACTION_OF_USDT_");

            String value = credit.getValue();
            usdtBuyFraction.getUsdtToFraction().put(usdt, value);
        }

        return usdtBuyFraction;
    }


    /**
     * 获得购买usdt对应的汇率
     */
    public String getUsdtFraction(String usdt, String defaultCredit) {
        return this.getUsdtToFraction()
            .getOrDefault(usdt, defaultCredit);
    }

    /**
     * 获得购买usdt对应的汇率
     */
    public String getUsdtFraction(String usdt, Function<String, String> defaultCredit) {
        // defaultCredit.apply runs before the lookup, so it is called even for configured amounts.
        return this.getUsdtToFraction()
            .getOrDefault(usdt, defaultCredit.apply(usdt));
    }

}

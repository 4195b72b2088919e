/*
 * Maps premium month counts to USDT prices read from config rows. init builds the map once from
 * the rows. getMonthUsdt then looks up a month and falls back to the caller's default when that
 * month is absent.
 */
package com.brabevia.game_bot.models;

import com.brabevia.game_bot.dao.entity.SysConfigDO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

@Data
public class UsdtBuyPremium {

    private Map<String, String> month2Usdt = new HashMap<>();

    public static UsdtBuyPremium init(List<SysConfigDO> credits) {
        UsdtBuyPremium usdtBuyPremium = new UsdtBuyPremium();
        for (SysConfigDO credit : credits) {
            String key = credit.getKey();
            // The text after the prefix becomes the key, so "GAME_BUY_PREMIUM_OF_MONTH_3" valued
            // "12" stores "3"→"12". A repeated month keeps the later row.
            String month = StringUtils.substringAfter(key, "GAME_BUY_PREMIUM_OF_MONTH_");
            String value = credit.getValue();
            usdtBuyPremium.getMonth2Usdt().put(month, value);
        }
        return usdtBuyPremium;
    }

    public String getMonthUsdt(String month, String defaultUsdt) {
        return month2Usdt.getOrDefault(month, defaultUsdt);
    }
}

/*
 * Maps star quantities to USDT prices read from config rows. init builds the map once from the
 * rows. getQuantityUsdt then looks up a quantity and falls back to the caller's default when that
 * quantity is absent.
 */
package com.brabevia.game_bot.models;

import com.brabevia.game_bot.dao.entity.SysConfigDO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

@Data
public class UsdtBuyStar {

    private Map<String, String> quantity2Usdt = new HashMap<>();

    public static UsdtBuyStar init(List<SysConfigDO> credits) {
        UsdtBuyStar usdtBuyStar = new UsdtBuyStar();
        for (SysConfigDO credit : credits) {
            String key = credit.getKey();
            // The text after the prefix becomes the key, so "GAME_BUY_STAR_OF_QUANTITY_50" valued
            // "3" stores "50"→"3". A repeated quantity keeps the later row.
            String quantity = StringUtils.substringAfter(key, "GAME_BUY_STAR_OF_QUANTITY_");
            String value = credit.getValue();
            usdtBuyStar.getQuantity2Usdt().put(quantity, value);
        }
        return usdtBuyStar;
    }

    public String getQuantityUsdt(String quantity, String defaultUsdt) {
        return quantity2Usdt.getOrDefault(quantity, defaultUsdt);
    }
}

package com.brabevia.game_bot.models.pay;

import com.brabevia.game_bot.games.entity.JsonFy;
import com.brabevia.game_bot.models.orders.PreOrderType;
import com.brabevia.game_bot.utils.MoneyUtils;

import java.util.List;
import java.util.Locale;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Payment attach payload; extending JsonFy lets it travel as the attach string of an order.
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class AttachInfo extends JsonFy{

    /**
     * 购买商品的用户id
     */
    private Long userId;

    /**
     * 商品基本价格
     */
    private String baseMoney;

    /**
     * 商品数量
     */
    private int groupNum;

    /**
     * 倍率
     */
    private int times;

    /**
     * What the pay screens sell: the kind of purchase, its price in USDT (usdt, premiumUsdt or
     * starsUsdt), the months or stars bought, the recipients and the pre-order they came from.
     */
    private PreOrderType type;

    private String usdt;

    private String premiumUsdt;

    private Integer month;

    private String starsUsdt;

    private Integer starQuantity;

    private List<Long> userIds;

    private List<String> userNames;

    private Long preOrderId;

    private String appName;

    public String getFormattedMoney(Locale locale) {
        // Formats baseMoney together with groupNum; times is not used in the displayed amount.
        return MoneyUtils.formatSimplifyMoney(Pair.of(this.baseMoney, this.groupNum), locale);
    }

}

package com.brabevia.game_bot.models.orders;

import com.brabevia.game_bot.models.preorder.MultiPremiumBuy;
import com.brabevia.game_bot.models.preorder.MultiStarBuy;
import com.brabevia.game_bot.utils.GsonUtils;
import lombok.Data;

/**
 * A purchase prepared before its price is chosen: the recipients of a premium or stars purchase for
 * several users, kept as JSON in data.
 */
@Data
public class PreOrderModel {

    private Long id;

    private Long userId;

    private PreOrderType type;

    private String data;

    private Long createTime;

    private Long modifyTime;

    /**
     * Both getters parse the same data field; call the one matching type, since both shapes hold
     * only userIds.
     */
    public MultiPremiumBuy getMultiUserBuy() {
        return GsonUtils.fromJson(MultiPremiumBuy.class, data);
    }

    public MultiStarBuy getMultiUserStarsBuy() {
        return GsonUtils.fromJson(MultiStarBuy.class, data);
    }
}

package com.brabevia.game_bot.models.preorder;

import com.brabevia.game_bot.games.entity.JsonFy;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * The recipients of one premium (Telegram Premium) purchase for several users, stored as a pre-order's data.
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class MultiPremiumBuy extends JsonFy {

    /**
     * Recipients' user ids; PreOrderModel.getMultiUserBuy reads them back from the pre-order's
     * JSON data.
     */
    private List<Long> userIds;
}

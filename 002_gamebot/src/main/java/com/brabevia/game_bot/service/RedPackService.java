/*
 * Declares storage for red packs keyed by uuid. It covers creating a pack with a count and a money
 * total, updating what remains, attaching its Telegram message id, recording and listing each
 * user's claim, and finding expired packs.
 */
package com.brabevia.game_bot.service;

import com.brabevia.game_bot.models.RedPackAskModel;
import com.brabevia.game_bot.models.RedPackModel;

import java.util.List;

public interface RedPackService {

    void createPack(Long userId, String uuid, int packNum, String money);

    boolean updateRedPack(String uuid, String money, String redPackNum);

    boolean updateRedPackMessageId(String uuid, Long telegramMessageId, int status);

    RedPackModel queryByUUID(String uuid);

    boolean markForHaveAsked(Long userId, String uuid, String money);

    boolean hasAskedRedPack(Long userId, String uuid);

    boolean redPackMessageIdIsNull(String redPackUUID);

    List<RedPackAskModel> listAllRedPackAsk(String redPackUUID);

    List<RedPackModel> queryExpiredRedPacks(long redPackOverTimeDbValue, Integer redPackExpireLimit);
}

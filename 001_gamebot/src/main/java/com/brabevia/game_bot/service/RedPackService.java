/*
 * Declares red-pack operations: creating packs, updating their status and message id, recording
 * and listing asks per pack, expiry and per-chat queries, and clearing automatic packs.
 */
package com.brabevia.game_bot.service;

import com.brabevia.game_bot.models.RedPackAskModel;
import com.brabevia.game_bot.models.RedPackModel;
import com.brabevia.game_bot.models.enums.RedPackMode;

import java.util.List;
import java.util.Locale;

/**
 * @description 红包相关
 */
public interface RedPackService {
    /**
     * Each createPack overload adds one parameter, first a RedPackMode and then a Locale.
     * packCount is an int and packPrice a String.
     */
    void createPack(Long userId, String packId, int packCount, String packPrice);

    void createPack(Long userId, String packId, int packCount, String packPrice, RedPackMode packMode);

    void createPack(Long userId, String packId, int packCount, String packPrice, RedPackMode packMode, Locale locale);

    boolean updateRedPack(String field, String condition, String nextStatus);

    /**
     * Here condition is a Long and nextStatus an int, whereas updateRedPack takes Strings for
     * both.
     */
    boolean updateRedPackMessageId(String field, Long condition, int nextStatus);

    RedPackModel queryByUUID(String redPackId);

    boolean markForHaveAsked(Long userId, String redPackId, String packMoney);

    boolean hasAskedRedPack(Long userId, String redPackId);

    boolean redPackMessageIdIsNull(String redPackId);

    List<RedPackAskModel> listAllRedPackAsk(String redPackId);

    /**
     * Takes the expiry span as a long and the batch size as a boxed Integer.
     */
    List<RedPackModel> queryExpiredRedPacks(long expiredTimeInMinute, Integer batchSize);

    boolean subtractRedPack(int amount);

    List<RedPackAskModel> listRedPackAsksById(long chatId, int batchSize);

    List<RedPackModel> queryByUUIDs(List<String> uuids);

    List<RedPackModel> listRedPacksById(long chatId, int batchSize);

    void clearAutoRedPacks(int batchSize);
}

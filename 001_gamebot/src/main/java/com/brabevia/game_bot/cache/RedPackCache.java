/*
 * Holds the unclaimed shares of each red pack in memory as a LinkedList of BigInteger, keyed by
 * uuid. generateRedPack seeds a list, askForRedPack takes a share from the tail, backRedPack puts
 * one back at the head, and the clean methods drop entries. Per-uuid work is serialized by locking
 * on the interned uuid string. recoverIfAbsent rebuilds a missing list from RedPackService by
 * splitting the stored amount across the shares not yet asked for.
 */
package com.brabevia.game_bot.cache;

import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.models.RedPackAskModel;
import com.brabevia.game_bot.models.RedPackModel;
import com.brabevia.game_bot.models.enums.RedPackMode;
import com.brabevia.game_bot.service.RedPackService;
import com.brabevia.game_bot.utils.MoneyUtils;

import java.math.BigInteger;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RedPackCache {

    private static final Logger log = LoggerFactory.getLogger(RedPackCache.class);

    @Autowired
    private RedPackService redPackService;

    private Map<String, LinkedList<BigInteger>> cacheMap = new ConcurrentHashMap<>();

    public void generateRedPack(String uuid, List<BigInteger> packs) {
        if (CollectionUtils.isEmpty(packs)) {
            return;
        }
        // computeIfAbsent keeps any existing list, so a second call for the same uuid does not
        // reset it; a null or empty packs list creates no entry.
        cacheMap.computeIfAbsent(uuid, key -> new LinkedList<>(packs));
    }

    public BigInteger askForRedPack(String uuid) {
        // A uuid with no entry throws with the MONEY_GRAB_OUT code, while an entry whose list is
        // empty returns null, so callers must handle both outcomes.
        if (cacheMap.containsKey(uuid)) {
            BigInteger ret = null;
            // Interning makes equal uuid strings share one lock object, so takes and returns for
            // the same pack do not interleave on the LinkedList, which is not itself synchronized.
            synchronized (uuid.intern()) {
                LinkedList<BigInteger> bigIntegers = cacheMap.get(uuid);
                if (CollectionUtils.isNotEmpty(bigIntegers)) {
                    ret = bigIntegers.removeLast();
                }
            }
            return ret;
        }
        throw new IllegalArgumentException(LanCode.MONEY_GRAB_OUT.getCode());
    }

    public BigInteger backRedPack(String uuid, BigInteger bigInteger) {
        synchronized (uuid.intern()) {
            LinkedList<BigInteger> bigIntegers = cacheMap.get(uuid);
            if (CollectionUtils.isNotEmpty(bigIntegers)) {
                bigIntegers.offerFirst(bigInteger);
            } else {
                LinkedList<BigInteger> list = new LinkedList<>();
                list.add(bigInteger);
                cacheMap.put(uuid, list);
            }
        }
        return bigInteger;
    }

    public void cleanUuid(String uuid) {
        synchronized (uuid.intern()) {
            cacheMap.remove(uuid);
        }
    }

    public void cleanAll() {
        synchronized (this) {
            cacheMap.clear();
        }
    }

    public void recoverIfAbsent(String uuidStr) {
        cacheMap.computeIfAbsent(uuidStr, (key) -> {
            RedPackModel redPackModel = redPackService.queryByUUID(uuidStr);
            // Returning null from the computeIfAbsent function stores nothing, so an unknown uuid,
            // a fully claimed pack or an empty split leaves no entry.
            if (redPackModel == null) {
                return null;
            }

            Integer total = redPackModel.getTotal();
            List<RedPackAskModel> redPackAskModels = redPackService.listAllRedPackAsk(uuidStr);
            // total is an Integer, so == unboxes it and compares the numeric value with the int
            // size.
            if (total == redPackAskModels.size()) {
                return null;
            }

            // For example, with total 5 and 2 recorded asks, left is 3, so the redPack amount is
            // split into 3 shares, randomly or evenly depending on the mode.
            int left = total - redPackAskModels.size();
            String redPack = redPackModel.getRedPack();
            List<BigInteger> splitRedPackages;
            if (redPackModel.getMode() == RedPackMode.RANDOM) {
                splitRedPackages = MoneyUtils.randomPartition(new BigInteger(redPack), left);
            } else {
                splitRedPackages = MoneyUtils.evenPartition(new BigInteger(redPack), left);
            }
            if (CollectionUtils.isEmpty(splitRedPackages)) {
                log.error("red pack is less than 0");
                return null;
            }

            return new LinkedList<>(splitRedPackages);
        });
    }
}

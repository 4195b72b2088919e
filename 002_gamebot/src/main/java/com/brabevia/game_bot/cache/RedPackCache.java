/*
 * Keeps an in-memory list, per red-pack uuid, of the amounts still to be handed out.
 * generateRedPack seeds a list once, askForRedPack takes amounts from its tail, and backRedPack
 * puts one back at its head. cleanUuid drops a list, and recoverIfAbsent rebuilds a missing one
 * from the stored red-pack and claim records. Reads and changes of one uuid's list lock on the
 * interned uuid string, so callers with equal uuids share one monitor.
 */
package com.brabevia.game_bot.cache;

import com.brabevia.game_bot.models.RedPackAskModel;
import com.brabevia.game_bot.models.RedPackModel;
import com.brabevia.game_bot.service.RedPackService;
import com.brabevia.game_bot.utils.MoneyUtils;

import java.math.BigInteger;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RedPackCache {

    @Autowired
    private RedPackService redPackService;

    /**
     * The concurrent map only guards the map itself; LinkedList is not thread-safe, so list
     * changes are made inside the interned-uuid lock.
     */
    private Map<String, LinkedList<BigInteger>> cacheMap = new ConcurrentHashMap<>();


    public void generateRedPack(String uuid, List<BigInteger> packs) {
        if (CollectionUtils.isEmpty(packs)) {
            return;
        }
        // computeIfAbsent keeps an existing list, so a second call for the same uuid does not
        // replace amounts that are already partly taken. An empty or null packs list creates
        // nothing at all.
        cacheMap.computeIfAbsent(uuid, key -> {
            LinkedList<BigInteger> link = new LinkedList<>();
            for (BigInteger pack : packs) {
                link.add(pack);
            }
            return link;
        });
    }

    public BigInteger askForRedPack(String uuid) {
        // An unknown uuid throws, while a known uuid whose list is empty returns null, so callers
        // must handle both outcomes.
        if (cacheMap.containsKey(uuid)) {
            BigInteger ret = null;
            // intern() makes equal uuid strings from different requests the same object, so they
            // contend on one lock.
            synchronized (uuid.intern()) {
                LinkedList<BigInteger> bigIntegers = cacheMap.get(uuid);
                if (CollectionUtils.isNotEmpty(bigIntegers)) {
                    ret = bigIntegers.removeLast();
                }
            }
            return ret;

        } else {
            throw new IllegalArgumentException("红包已经被抢完");
        }
    }

    public BigInteger backRedPack(String uuid, BigInteger bigInteger) {
        synchronized (uuid.intern()) {
            LinkedList<BigInteger> bigIntegers = cacheMap.get(uuid);
            if (CollectionUtils.isNotEmpty(bigIntegers)) {
                // A returned amount goes to the head while asks take from the tail, so it is
                // handed out after the amounts already queued.
                bigIntegers.offerFirst(bigInteger);
            } else {
                // With no list or an empty one, a fresh one-element list is stored, which also
                // brings back a uuid that cleanUuid removed.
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

    public void recoverIfAbsent(String uuidStr) {
        cacheMap.computeIfAbsent(uuidStr, key -> {
            RedPackModel redPackModel = redPackService.queryByUUID(uuidStr);
            if (redPackModel == null) {
                return null;
            }

            Integer total = redPackModel.getTotal();
            List<RedPackAskModel> redPackAskModels = redPackService.listAllRedPackAsk(uuidStr);
            // Every share is already claimed; returning null from computeIfAbsent stores nothing,
            // so the uuid stays absent and later asks throw.
            if (total == redPackAskModels.size()) {
                return null;
            }

            // Example: total 10 with 4 claims leaves 6, and randomPartition splits the stored
            // redPack amount into those 6 shares.
            int left = total - redPackAskModels.size();
            String redPack = redPackModel.getRedPack();
            LinkedList<BigInteger> ret = new LinkedList<>();
            ret.addAll(MoneyUtils.randomPartition(new BigInteger(redPack), left));
            return ret;
        });
    }
}

/*
 * Holds timed payout keywords for each chat in a static map. Admins add and clear keywords with
 * the static methods, and handleMessage, an instance method over the same static map, checks each
 * incoming message against them. An entry that triggers returns its amount and loses one use, and
 * it is removed once no uses remain.
 */
package com.brabevia.game_bot.games.admincmd.structure;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class KeyWordsContainer {
    private static ConcurrentHashMap<Long, ConcurrentHashMap<String, KeywordEntry>> keywordMap = new ConcurrentHashMap<>();

    public static void addKeyword(Long chatId, String keyword, double amount, int count) {
        // Adding a keyword that already exists replaces its entry, which resets its remaining
        // count and makes it available at once.
        keywordMap.computeIfAbsent(chatId, k -> new ConcurrentHashMap<>()).put(keyword, new KeywordEntry(keyword, amount, count));
    }

    public static void clearAll() {
        keywordMap.clear();
    }

    public static void clear(long chatId) {
        keywordMap.remove(chatId);
    }

    public static void clear(long chatId, String keyword) {
        // Removes the chat itself once its last keyword is gone, by returning null from
        // computeIfPresent.
        keywordMap.computeIfPresent(chatId, (k, v) -> {
            v.remove(keyword);
            if (v.isEmpty()) {
                return null;
            }
            return v;
        });
    }
    /**
     * Returns the amount of the first entry that triggers during iteration, otherwise empty. The
     * first branch fires on any message once an entry's cooldown has passed and it has uses left,
     * whatever the text. A keyword match only earns a second attempt. The userId parameter is not
     * read.
     */
    public Optional<Double> handleMessage(Long chatId, String userId, String message) {
        ConcurrentHashMap<String, KeywordEntry> groupKeywords = keywordMap.get(chatId);
        if (groupKeywords == null) {
            return Optional.empty();
        }

        for (Map.Entry<String, KeywordEntry> entry : groupKeywords.entrySet()) {
            String keyword = entry.getKey();
            KeywordEntry keywordEntry = entry.getValue();

            // 情况1：时间已到，任何关键字都可抢占（但需先满足次数）
            if (keywordEntry.tryTrigger()) {
                if (keywordEntry.isExhausted()) {
                    groupKeywords.remove(keyword);
                }
                return Optional.of(keywordEntry.amount);
            }

            // 情况2：消息包含关键字，再尝试触发一次
            if (message.contains(keyword)) {
                // The second attempt locks the same entry monitor that the synchronized tryTrigger
                // uses.
                synchronized (keywordEntry) {
                    if (keywordEntry.tryTrigger()) {
                        if (keywordEntry.isExhausted()) {
                            groupKeywords.remove(keyword);
                        }
                        return Optional.of(keywordEntry.amount);
                    }
                }
            }
        }

        return Optional.empty(); // 无任何满足条件的关键字
    }
}

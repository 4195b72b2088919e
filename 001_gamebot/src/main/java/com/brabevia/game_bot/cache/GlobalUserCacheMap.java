/*
 * Keeps an in-memory registry of Telegram users in a ConcurrentHashMap keyed by user id, storing
 * each user with the time it was last put. Putting the same user again replaces the entry and
 * refreshes its timestamp. listAllUserInfos copies the values into a new list, so changing that
 * list leaves the map untouched.
 */
package com.brabevia.game_bot.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.User;

@Component
public class GlobalUserCacheMap {

    private Map<Long, GlobalUserInfo> globalUserMap = new ConcurrentHashMap<>();

    public void putUser(User user) {
        // ConcurrentHashMap rejects null keys, so a missing user or id is skipped instead of
        // throwing.
        if (user == null || user.getId() == null) {
            return;
        }
        Long userId = user.getId();
        globalUserMap.put(userId, GlobalUserInfo.of(user, System.currentTimeMillis()));
    }

    public void removeUser(Long userId) {
        globalUserMap.remove(userId);
    }

    public List<GlobalUserInfo> listAllUserInfos() {
        Collection<GlobalUserInfo> values = globalUserMap.values();
        List<GlobalUserInfo> allUserInfos = new ArrayList<>();
        allUserInfos.addAll(values);
        return allUserInfos;
    }

}

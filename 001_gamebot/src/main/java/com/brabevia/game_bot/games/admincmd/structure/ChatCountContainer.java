/*
 * Keeps static, in-memory state for each group chat to choose active talkers. The addTalkCount
 * method records each message time for each user and schedules the group's first selection three
 * hours after its first counted message, and isGroupTimeToQueryUsers tells when that time has
 * come. The queryTopTalkUsers method prunes old messages and ranks users by recent message count,
 * and setHitUserMark marks the chosen users. The next time a marked user speaks,
 * judgeIfSendLotteryAndRemoveUserId makes one yes/no decision and clears the mark. All three maps
 * are shared by every caller in the process and are emptied together only by clearGroupId.
 */
package com.brabevia.game_bot.games.admincmd.structure;

import com.brabevia.game_bot.service.SysConfigService;
import com.brabevia.game_bot.utils.RandomJudger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class ChatCountContainer {
    /**
     * Maps group id, then user id, to that user's sliding window of message timestamps.
     */
    private static ConcurrentHashMap<Long, ConcurrentHashMap<Long, TalkCountEntry>> talkCountMap = new ConcurrentHashMap<>();

    /**
     * Maps group id to the epoch millisecond from which the group may next be queried.
     */
    private static ConcurrentHashMap<Long, Long> groupNextTimeScheduleMap = new ConcurrentHashMap<>();

    /**
     * Maps group id to the user ids currently marked, each awaiting one decision.
     */
    private static ConcurrentHashMap<Long, CopyOnWriteArraySet<Long>> groupHitUserIdMark = new ConcurrentHashMap<>();

    public static void addTalkCount(Long groupId, Long userId) {
        // Because of putIfAbsent, only a group's first message sets the time, 3 hours (10,800,000
        // ms) ahead, and later messages never push it back. Only resetNextValidTime or
        // clearGroupId changes it after that.
        groupNextTimeScheduleMap.putIfAbsent(groupId, System.currentTimeMillis() + 1000 * 60 * 60 * 3L);
        // The constructor reference receives the user id as its argument, so each new entry knows
        // its owner.
        talkCountMap.computeIfAbsent(groupId, k -> new ConcurrentHashMap<>()).computeIfAbsent(userId, TalkCountEntry::new).addOneMessage();
    }

    /**
     * @return 返回所有有效的群id
     */
    public static List<Long> listAllGroupIds() {
        // A group stays listed even after all its users have been pruned, because only
        // clearGroupId removes the outer key.
        Enumeration<Long> keys = talkCountMap.keys();
        List<Long> validGroupIds = new ArrayList<>();
        while (keys.hasMoreElements()) {
            Long groupId = keys.nextElement();
            validGroupIds.add(groupId);
        }
        return validGroupIds;
    }

    public static boolean isGroupTimeToQueryUsers(long groupId) {
        Long nextTime = groupNextTimeScheduleMap.get(groupId);
        // Returns false for a group that was never counted or has been cleared.
        return nextTime != null && nextTime <= System.currentTimeMillis();
    }

    public static void setHitUserMark(Long groupId, Long userId) {
        groupHitUserIdMark.computeIfAbsent(groupId, k -> new CopyOnWriteArraySet<>()).add(userId);
    }

    public static void setHitUserMark(Long groupId, List<Long> userIds) {
        groupHitUserIdMark.computeIfAbsent(groupId, k -> new CopyOnWriteArraySet<>()).addAll(userIds);
    }


    /**
     * 设置群下一次抽取用户的时间
     */
    public static void resetNextValidTime(long groupId, long nextTime) {
        groupNextTimeScheduleMap.put(groupId, nextTime);
    }


    public static List<Long> queryTopTalkUsers(long groupId) {
        // The defaults are at least 20 messages in the window, with at most 20 users returned.
        return queryTopTalkUsers(groupId, 20, 20);
    }

    public static List<Long> queryTopTalkUsers(long groupId, int leastTalkCount, int topLimit) {
        if (topLimit <= 0 || leastTalkCount <= 0) {
            return Collections.emptyList();
        }
        ConcurrentHashMap<Long, TalkCountEntry> groupTalkMap = talkCountMap.get(groupId);
        if (MapUtils.isEmpty(groupTalkMap)) {
            return Collections.emptyList();
        }
        // 移除过期的用户
        List<Long> toBeRemovedUsers = new ArrayList<>();
        for (TalkCountEntry value : groupTalkMap.values()) {
            value.refresh();
            if (value.isEmpty()) {
                toBeRemovedUsers.add(value.getUserId());
            }
        }
        for (Long toBeRemovedUserId : toBeRemovedUsers) {
            groupTalkMap.remove(toBeRemovedUserId);
        }
        // Keeps users at or above the threshold, sorted by count in descending order and cut to
        // topLimit. With the defaults and counts A=35, B=20, C=19, the result is [A, B].
        List<TalkCountEntry> collect = groupTalkMap.values().stream().filter(k -> k.recentTalkCount() >= leastTalkCount).sorted(Comparator.comparing(TalkCountEntry::recentTalkCount).reversed()).limit(topLimit).collect(Collectors.toList());
        return collect.stream().map(TalkCountEntry::getUserId).collect(Collectors.toList());
    }

    public static void clearGroupId(Long groupId) {
        talkCountMap.remove(groupId);
        groupNextTimeScheduleMap.remove(groupId);
        groupHitUserIdMark.remove(groupId);
    }

    /**
     * Returns false for unmarked users. For a marked user, a message containing any configured
     * keyword gives true; otherwise the result is a 50% draw. In both cases the mark is removed,
     * so each mark yields a single decision.
     */
    public static boolean judgeIfSendLotteryAndRemoveUserId(long chatId, long userId, String text, SysConfigService sysConfigService) {
        CopyOnWriteArraySet<Long> hitUsers = groupHitUserIdMark.get(chatId);
        if (CollectionUtils.isNotEmpty(hitUsers) && hitUsers.contains(userId)) {
            Set<String> keyWords = sysConfigService.queryUserLotteryKeyWords();
            for (String keyWord : keyWords) {
                if (StringUtils.contains(text, keyWord)) {
                    hitUsers.remove(userId);
                    return true;
                }
            }
            // 没有关键字执行50%的概率
            hitUsers.remove(userId);
            return RandomJudger.randomTrue(0.5);
        }
        return false;
    }
}

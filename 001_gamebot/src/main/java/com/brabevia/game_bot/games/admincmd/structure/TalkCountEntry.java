/*
 * Keeps one user's message timestamps as a sliding window of at most the last 3 hours, capped at
 * 1000 entries. Every method that touches the list is synchronized on the entry.
 */
package com.brabevia.game_bot.games.admincmd.structure;

import java.util.LinkedList;

public class TalkCountEntry {
    /**
     * Limits how many timestamps the window keeps, even when all of them are recent.
     */
    private int limit = 1000;
    private LinkedList<Long> talkList = new LinkedList<>();
    private Long userId;

    public TalkCountEntry(Long userId) {
        this.userId = userId;
    }

    /**
     * Drops expired timestamps from the head. Once the head is recent, it keeps removing the
     * oldest only while the size exceeds the limit. For example, 1001 recent timestamps lose
     * exactly one.
     */
    public synchronized void refresh() {
        long currentTime = System.currentTimeMillis();
        // 清理没有用的消息
        long lastTime = currentTime - 1000 * 60 * 60 * 3L;
        while (!talkList.isEmpty()) {
            Long head = talkList.peekFirst();
            if (head < lastTime) {
                talkList.removeFirst();
            } else {
                if (talkList.size() <= limit) {
                    break;
                }
                talkList.removeFirst();
            }
        }
    }

    public synchronized void addOneMessage() {
        talkList.addLast(System.currentTimeMillis());
        // Refreshing after each append keeps the list at or below the limit.
        refresh();
    }

    public synchronized int recentTalkCount() {
        return talkList.size();
    }

    public synchronized boolean isEmpty() {
        return talkList.isEmpty();
    }

    public Long getUserId() {
        return userId;
    }
}

/*
 * Keeps running gomoku games in memory and writes changed games to the database in the background.
 * Callers register a game with initRunning, which indexes it by id and by a chat-and-player key
 * for each colour. Callers then mark changes with addUpdateTask, and a single daemon thread
 * flushes marked ids through the mapper once a second. clearCache drops a finished game from both
 * indexes. shutdown stops the flusher and then writes every cached game directly, so pending work
 * is not lost.
 */
package com.brabevia.game_bot.gomoku.proxydao.entity;

import com.brabevia.game_bot.gomoku.dao.GomokuGamesMapper;
import com.brabevia.game_bot.gomoku.dao.entity.GomokuGamesDO;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RunningGameCache {

    private static final Logger log = LoggerFactory.getLogger(RunningGameCache.class);
    private GomokuGamesMapper gomokuGamesMapper;

    private ScheduledExecutorService scheduler;

    public RunningGameCache(GomokuGamesMapper gomokuGamesMapper) {
        this.gomokuGamesMapper = gomokuGamesMapper;
        // A single daemon thread named GomokuGameUpdater runs the flush, so updates are written
        // one at a time and this thread alone never keeps the JVM running.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "GomokuGameUpdater");
            t.setDaemon(true);
            return t;
        });

        // The first run is one second after construction, and each later run starts one second
        // after the previous one ends. Runs therefore never overlap, even if database writes are
        // slow.
        this.scheduler.scheduleWithFixedDelay(() -> {
            try {

                if (pendingUpdateSet.isEmpty()) {
                    return;
                }

                // The set is copied before removal so that ids added while this batch is written
                // stay in the set for the next run. An id re-added during the loop is written
                // again later.
                Set<Long> currentBatch = new HashSet<>(pendingUpdateSet);
                pendingUpdateSet.removeAll(currentBatch);

                for (Long gameId : currentBatch) {
                    GomokuGamesDO game = gomokuGamesMap.get(gameId);
                    // A pending id whose game was already removed by clearCache gets null here and
                    // is silently dropped.
                    if (game != null) {
                        try {
                            gomokuGamesMapper.updateGame(game);
                        } catch (Exception e) {
                            log.error("error update gomoku db", e);
                            // A failed write puts the id back, so it is retried on the next run
                            // one second later.
                            pendingUpdateSet.add(gameId);
                        }

                    }
                }
            } catch (Exception ex) {
                // This outer catch keeps the task alive, because an exception escaping a
                // scheduleWithFixedDelay task would cancel all later runs.
                ex.printStackTrace();
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    /**
     * 需要更新到数据库的对局ID列表
     */
    private final Set<Long> pendingUpdateSet = ConcurrentHashMap.newKeySet();

    /**
     * 当前正在进行的棋局（棋局ID + Obj）
     */
    public final Map<Long, GomokuGamesDO> gomokuGamesMap = new ConcurrentHashMap<>();


    /**
     * Maps the key "chatId^userId" to a game id; each running game has an entry for its black
     * player and one for its white player.
     */
    public final Map<String, Long> chatIdUserId2GameIdMap = new ConcurrentHashMap<>();

    /**
     * 根据chat_id与user_id 查询对局信息
     *
     * @param userId
     * @param chatId
     * @return
     */
    public GomokuGamesDO queryGomokuGame(Long userId, Long chatId) {
        // For chatId 7 and userId 42 the key is "7^42". A user with no running game in that chat
        // gets null.
        String key = genKey(userId, chatId);
        if (chatIdUserId2GameIdMap.containsKey(genKey(userId, chatId))) {
            return gomokuGamesMap.get(chatIdUserId2GameIdMap.get(key));
        }
        return null;
    }

    public GomokuGamesDO queryGomokuGame(Long gameId) {
        return gomokuGamesMap.get(gameId);
    }

    public void initRunning(GomokuGamesDO gomokuGamesDO) {
        Long id = gomokuGamesDO.getId();
        gomokuGamesMap.put(id, gomokuGamesDO);
        String chatId = gomokuGamesDO.getChatId();
        Long blackUserId = gomokuGamesDO.getBlackUserId();
        Long whiteUserId = gomokuGamesDO.getWhiteUserId();
        // If both colours belong to the same user, the two keys are equal and the game has a
        // single entry.
        chatIdUserId2GameIdMap.put(genKey(blackUserId, chatId), id);
        chatIdUserId2GameIdMap.put(genKey(whiteUserId, chatId), id);
    }

    /**
     * Returns a new list, so callers can change the list without affecting the cache. The game
     * objects in it are the same instances the cache holds.
     */
    public List<GomokuGamesDO> dump() {
        List<GomokuGamesDO> gomokuGamesDOList = new ArrayList<>();
        gomokuGamesDOList.addAll(gomokuGamesMap.values());
        return gomokuGamesDOList;
    }


    private String genKey(Long userId, Long chatId) {
        // Both overloads build the same text, so a Long chat id and its decimal string form reach
        // the same entry.
        return chatId + "^" + userId;
    }

    private String genKey(Long userId, String chatId) {
        return chatId + "^" + userId;
    }

    /**
     * Only the in-memory indexes are touched. Any pending update for this id is later skipped by
     * the flusher because the game is gone.
     */
    public void clearCache(Long id) {
        //先清除本地缓存
        GomokuGamesDO gomokuGamesDO = gomokuGamesMap.remove(id);
        if (gomokuGamesDO != null) {
            String chatId = gomokuGamesDO.getChatId();
            Long blackUserId = gomokuGamesDO.getBlackUserId();
            Long whiteUserId = gomokuGamesDO.getWhiteUserId();
            chatIdUserId2GameIdMap.remove(genKey(blackUserId, chatId));
            chatIdUserId2GameIdMap.remove(genKey(whiteUserId, chatId));
        }
    }


    /**
     * Null ids are ignored. Repeated calls for the same id before a flush collapse into one write,
     * because the pending ids form a set.
     */
    public void addUpdateTask(Long gameId) {
        if (gameId != null) {
            pendingUpdateSet.add(gameId);
        }
    }

    public void shutdown() {
        // 停止接受新任务
        scheduler.shutdown();
        try {
            // 等待任务结束，设置终止超时时间
            if (!scheduler.awaitTermination(10L, TimeUnit.SECONDS)) {
                log.info("等待任务结束超时，强制退出...");
                scheduler.shutdownNow(); // 如果超时，立即停止所有正在执行的任务
            } else {
                log.info("所有任务执行完毕，安全退出。");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // This final pass writes every cached game, not just pending ones. It also runs after an
        // interrupt or a forced shutdown, so the last state reaches the database.
        for (GomokuGamesDO game : gomokuGamesMap.values()) {
            try {
                gomokuGamesMapper.updateGame(game);
            } catch (Exception e) {
                log.error("error update gomoku db", e);
            }
        }
    }


}

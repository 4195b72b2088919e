/*
 * Puts GomokuGamesMapper behind an in-memory RunningGameCache for games with RUNNING status. Reads
 * for RUNNING check the cache first and, on a miss, load from the mapper and seed the cache with
 * initRunning. Writes to a cached game change the shared in-memory object; updateGameById and
 * updateExtraInfoV2 also register the id with addUpdateTask. endGame evicts the game and then
 * writes through the mapper. The cache is built in init after injection and shut down in
 * onShutdown.
 */
package com.brabevia.game_bot.gomoku.proxydao;

import com.brabevia.game_bot.enums.GameStatus;
import com.brabevia.game_bot.gomoku.dao.GomokuGamesMapper;
import com.brabevia.game_bot.gomoku.dao.entity.GomokuGamesDO;
import com.brabevia.game_bot.gomoku.proxydao.entity.RunningGameCache;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * GomokuGamesMapper代理
 */
@Service
public class GomokuGamesMapperProxyImpl implements GomokuGamesMapperProxy {
    private static final Logger log = LoggerFactory.getLogger(GomokuGamesMapperProxyImpl.class);

    @Autowired
    private GomokuGamesMapper gomokuGamesMapper;
    /**
     * Not injected; it is null until init runs and is shared by every method here.
     */
    private RunningGameCache runningGameCache;


    @PostConstruct
    public void init() {
        // Built in @PostConstruct because it needs the injected mapper, which is not yet set
        // during field initialisation.
        runningGameCache = new RunningGameCache(gomokuGamesMapper);
    }
    @PreDestroy
    public void onShutdown() {
        log.info("检测到应用关闭，准备优雅退出...");
        // 在这里执行关闭任务的代码
        runningGameCache.shutdown();
        log.info("检测到应用关闭，完成优雅退出...");
    }


    @Override
    public int insert(Long userId, String extraInfo, String mode, String status, Long chatId, Long createTime) {
        return gomokuGamesMapper.insert(userId, extraInfo, mode, status, chatId, createTime);
    }

    @Override
    public int insertWithRule(Long userId, String extraInfo, String mode, String rule, String status, Long chatId, Long createTime) {
        return gomokuGamesMapper.insertWithRule(userId, extraInfo, mode, rule, status, chatId, createTime);
    }

    @Override
    public GomokuGamesDO queryGomokuGame(Long userId, String status, Long chatId) {
        // Only RUNNING uses the cache; any other status goes straight to the mapper.
        if (GameStatus.RUNNING.name().equals(status)) {
            // The cache is keyed by userId and chatId; the status argument is not part of this
            // lookup.
            GomokuGamesDO gomokuGamesDO = runningGameCache.queryGomokuGame(userId, chatId);
            if (gomokuGamesDO != null) {
                return gomokuGamesDO;
            }
            gomokuGamesDO = gomokuGamesMapper.queryGomokuGame(userId, status, chatId);
            if (gomokuGamesDO != null) {
                // Seeds the cache so the next lookup for this user and chat is served from memory.
                runningGameCache.initRunning(gomokuGamesDO);
                return gomokuGamesDO;
            }
            return null;
        } else {
            return gomokuGamesMapper.queryGomokuGame(userId, status, chatId);
        }
    }

    @Override
    public GomokuGamesDO queryByPlayerUserId(Long userId, String status, Long chatId) {
        if (GameStatus.RUNNING.name().equals(status)) {
            GomokuGamesDO gomokuGamesDO = runningGameCache.queryGomokuGame(userId, chatId);
            if (gomokuGamesDO != null) {
                return gomokuGamesDO;
            }
            gomokuGamesDO = gomokuGamesMapper.queryByPlayerUserId(userId, status, chatId);
            if (gomokuGamesDO != null) {
                runningGameCache.initRunning(gomokuGamesDO);
                return gomokuGamesDO;
            }
            return null;
        } else {
            return gomokuGamesMapper.queryByPlayerUserId(userId, status, chatId);
        }
    }

    @Override
    public List<GomokuGamesDO> queryAllGames(Long chatId, String status) {
        return gomokuGamesMapper.queryAllGames(chatId, status);
    }

    @Override
    public GomokuGamesDO queryById(Long gomokuId) {
        // The cache is checked whatever the stored status; only a RUNNING row read from the mapper
        // is added to it.
        GomokuGamesDO gomokuGamesDO = runningGameCache.queryGomokuGame(gomokuId);
        if (gomokuGamesDO != null) {
            return gomokuGamesDO;
        }
        gomokuGamesDO = gomokuGamesMapper.queryById(gomokuId);
        if (gomokuGamesDO != null && GameStatus.RUNNING.name().equals(gomokuGamesDO.getStatus())) {
            runningGameCache.initRunning(gomokuGamesDO);
        }
        return gomokuGamesDO;
    }

    @Override
    public int updateGameById(Long id, Long whiteUserId, Long blackUserId, String newStatus, String oldStatus, Long modifyTime) {
        GomokuGamesDO gomokuGamesDO = runningGameCache.queryGomokuGame(id);
        // The in-memory path needs both a cached game and a RUNNING new status; oldStatus is not
        // compared there. Any other case, such as a game not in the cache, goes to the mapper.
        if (gomokuGamesDO != null && GameStatus.RUNNING.name().equals(newStatus)) {
            // 版本号
            gomokuGamesDO.setModifyTime(modifyTime);
            gomokuGamesDO.setWhiteUserId(whiteUserId);
            gomokuGamesDO.setBlackUserId(blackUserId);
            runningGameCache.addUpdateTask(id);
            // Reports one affected row, matching what a successful mapper update returns.
            return 1;
        } else {
            return gomokuGamesMapper.updateGameById(id, whiteUserId, blackUserId, newStatus, oldStatus, modifyTime);
        }
    }

    @Override
    public int updateExtraInfo(Long id, String extraJson, Long modifyTime) {
        GomokuGamesDO gomokuGamesDO = runningGameCache.queryGomokuGame(id);
        // For a cached game only the cached object is changed, with no version comparison, and 1
        // is returned.
        if (gomokuGamesDO != null ) {
            // 版本号
            gomokuGamesDO.setExtraInfo(extraJson);
            gomokuGamesDO.setModifyTime(modifyTime);
            return 1;
        } else {
            return gomokuGamesMapper.updateExtraInfo(id, extraJson, modifyTime);
        }
    }

    @Override
    public int updateExtraInfoV2(Long id, String extraJson, Long modifyTime, Long oldModifyTime) {
        GomokuGamesDO gomokuGamesDO = runningGameCache.queryGomokuGame(id);
        // Cached games check oldModifyTime against the in-memory version under a lock, then queue an
        // asynchronous database write.
        if (gomokuGamesDO != null ) {
            // Locking the cached instance makes the compare and set of modifyTime one step for
            // callers that lock the same object. If two callers both pass oldModifyTime 100
            // against a cached 100, the first sets the new time and gets 1; the second then sees
            // the new time and gets 0.
            synchronized (gomokuGamesDO) {
                // Objects.equals treats two nulls as equal and does not throw when either side is
                // null.
                if (!Objects.equals(gomokuGamesDO.getModifyTime(), oldModifyTime)) {
                    return 0;
                }
                // 版本号
                gomokuGamesDO.setExtraInfo(extraJson);
                gomokuGamesDO.setModifyTime(modifyTime);
            }
            // Called after the lock is released, once the cached object holds the new values.
            runningGameCache.addUpdateTask(id);
            return 1;
        } else {
            return gomokuGamesMapper.updateExtraInfoV2(id, extraJson, modifyTime, oldModifyTime);
        }
    }


    @Override
    public int endGame(Long id, String extraJson, String result, String status, String lastStatus, Long modifyTime) {
        // Evicting first means later lookups for this id miss the cache and read the ended row
        // from the mapper.
        runningGameCache.clearCache(id);
        return gomokuGamesMapper.endGame(id, extraJson, result, status, lastStatus, modifyTime);
    }

    @Override
    public List<GomokuGamesDO> queryGamesByStatusAndTime(String status, Long timeSpot, int batchSize) {
        if (GameStatus.RUNNING.name().equals(status)) {
            // RUNNING games come only from a snapshot of the cache, keeping those last modified
            // before timeSpot; batchSize does not cap this list.
            List<GomokuGamesDO> dump = runningGameCache.dump();
            return dump.stream().filter(game -> game.getModifyTime() < timeSpot).collect(Collectors.toList());
        } else {
            return gomokuGamesMapper.queryGamesByStatusAndTime(status, timeSpot, batchSize);
        }
    }
}

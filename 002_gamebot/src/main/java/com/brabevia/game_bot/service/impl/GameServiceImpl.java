/*
 * Keeps game records and pre-start records in the database and answers whether a game type or a
 * chat may run games. Game rows begin in WAIT status. Status, extra-info and participant changes
 * pass both the new and the expected old values to the mapper, and report success only when a row
 * was updated. Each game write stamps the current time in milliseconds. Per-type on/off switches
 * are cached for ten minutes, while chat access rules come from system configuration read on each
 * call.
 */
package com.brabevia.game_bot.service.impl;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.reflect.TypeToken;
import com.brabevia.game_bot.dao.GameMapper;
import com.brabevia.game_bot.dao.GameSwitchMapper;
import com.brabevia.game_bot.dao.PreStartMapper;
import com.brabevia.game_bot.dao.entity.GameDO;
import com.brabevia.game_bot.dao.entity.GameSwitchDO;
import com.brabevia.game_bot.dao.entity.PreStartDO;
import com.brabevia.game_bot.enums.GameStatus;
import com.brabevia.game_bot.models.GameModel;
import com.brabevia.game_bot.service.GameService;
import com.brabevia.game_bot.service.SysConfigService;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GameServiceImpl implements GameService {

    @Autowired
    private GameMapper gameMapper;

    @Autowired
    private PreStartMapper preStartMapper;

    @Autowired
    private GameSwitchMapper gameSwitchMapper;

    @Autowired
    private SysConfigService sysConfigService;

    /**
     * A type with no switch row counts as on. Otherwise only the text "true", in any case, turns
     * it on, so "TRUE" is on and "yes" or a null value is off. Changes show within ten minutes.
     */
    private LoadingCache<String, Boolean> switchCache = CacheBuilder.newBuilder()
            .maximumSize(1000)
            .expireAfterWrite(10, TimeUnit.MINUTES)
            .build(new CacheLoader<String, Boolean>() {
                @Override
                public Boolean load(String type) {
                    GameSwitchDO gameSwitchDO = gameSwitchMapper.queryByType(type);
                    if (gameSwitchDO == null) {
                        return true;
                    }
                    return StringUtils.equalsIgnoreCase(gameSwitchDO.getSwitchOn(), "true");
                }
            });

    @Override
    public boolean isGameOn(String type) {
        return switchCache.getUnchecked(type);
    }

    @Override
    public void createGame(Long userId, String uuid, String type, Long chatId, Integer messageId) {
        // New games start in WAIT with the current time as creation time; the other overload also
        // stores extra info.
        gameMapper.insert(userId, type, uuid, GameStatus.WAIT.name(), System.currentTimeMillis(), chatId, messageId);
    }

    @Override
    public void createGame(Long userId, String uuid, String type, String extraInfo, Long chatId, Integer messageId) {
        gameMapper.insertExtra(userId, type, uuid, GameStatus.WAIT.name(), System.currentTimeMillis(), extraInfo, chatId, messageId);
    }

    @Override
    public GameModel queryByUuid(String uuid) {
        return convert(gameMapper.queryByUuid(uuid));
    }

    @Override
    public boolean endGame(String uuid) {
        long now = System.currentTimeMillis();
        // Marks the game FINISHED with the current time; true only when a row changed.
        return gameMapper.endGame(uuid, GameStatus.FINISHED.name(), now) > 0;
    }

    @Override
    public boolean markDeleted(String uuid) {
        long now = System.currentTimeMillis();
        return gameMapper.markDeleted(uuid, now) > 0;
    }

    @Override
    public int countPlayingGames(long lastTime, Long chatId) {
        return gameMapper.countPlayingGames(lastTime, chatId);
    }

    @Override
    public boolean createPreStart(String uuid, Long chatId) {
        PreStartDO preStartDO = new PreStartDO();
        preStartDO.setCreateTime(System.currentTimeMillis());
        preStartDO.setUuid(uuid);
        // The chat id is stored as text, so chatId must be non-null. countPreStartGames converts
        // the same way with String.valueOf, so the values match.
        preStartDO.setChatId(chatId.toString());
        return preStartMapper.insert(preStartDO) > 0;
    }

    @Override
    public int countPreStartGames(long lastTime, Long chatId) {
        return preStartMapper.countPlayingGames(lastTime, String.valueOf(chatId));
    }

    @Override
    public boolean deletePreStart(String uuid) {
        return preStartMapper.deletePreStart(uuid) > 0;
    }

    @Override
    public List<GameModel> queryExpiredNotFinishedGames(long timepoint) {
        return convert(gameMapper.queryExpiredNotFinishedGames(timepoint));
    }

    @Override
    public List<GameModel> queryExpiredFinishedGames(long timePoint, int limit) {
        return convert(gameMapper.queryExpiredFinishedGames(timePoint, limit));
    }

    @Override
    public boolean isGameOpenToSpecificChatId(String command, Long chatId) {
        // The config maps a command to the chats allowed to use it; an absent entry gives an empty
        // map.
        Map<String, Set<Long>> openToChatIdMap = sysConfigService.getValue("COMMAND_OPEN_TO_SPECIFIC_CHAT_ID", Collections.emptyMap(), new TypeToken<Map<String, Set<Long>>>() {});
        if (!openToChatIdMap.containsKey(command)) {
            // Commands that are not listed are open to every chat.
            return true;
        }
        Set<Long> validChatIds = openToChatIdMap.get(command);
        // A listed command with an empty or null set is open to no chat.
        return CollectionUtils.isNotEmpty(validChatIds) && validChatIds.contains(chatId);
    }


    @Override
    public boolean isGameOpenToSpecificChatId(Long chatId) {
        // The config maps a chat id to the time, in milliseconds, until which that chat is
        // allowed.
        Map<Long, Long> openToChatIdMap = sysConfigService.getValue("OPEN_TO_SPECIFIC_CHAT_ID", Collections.emptyMap(), new TypeToken<Map<Long, Long>>() {});
        if (!openToChatIdMap.containsKey(chatId)) {
            return false;
        }
        Long expireTimeStamp = openToChatIdMap.get(chatId);
        // The chat stays open up to and including its expire time: with expireTimeStamp 5000, a
        // call at 5000 gives true and a call at 5001 gives false.
        return expireTimeStamp >= System.currentTimeMillis();
    }

    @Override
    public boolean updateStatus(String uuid, GameStatus newStatus, GameStatus oldStatus) {
        long now = System.currentTimeMillis();
        // The mapper receives enum names, so both statuses must be non-null.
        return gameMapper.updateStatus(uuid, newStatus.name(), oldStatus.name(), now) > 0;
    }

    @Override
    public boolean updateExtraInfo(String uuid, String newExtraInfo, String oldExtraInfo) {
        long now = System.currentTimeMillis();
        return gameMapper.updateExtraInfo(uuid, newExtraInfo, oldExtraInfo, now) > 0;
    }

    @Override
    public boolean updateStatusAndParticipants(String uuid, GameStatus newStatus, GameStatus oldStatus, int newPart, int oldPart) {
        long now = System.currentTimeMillis();
        return gameMapper.updateStatusAndParticipants(uuid, newStatus.name(), oldStatus.name(), newPart, oldPart, now) > 0;
    }


    /**
     * Null or empty input gives the immutable empty list; otherwise each row is converted in
     * order, and a null row stays as a null entry.
     */
    private List<GameModel> convert(List<GameDO> games) {
        if (CollectionUtils.isEmpty(games)) {
            return Collections.emptyList();
        }
        return games.stream().map(this::convert).collect(Collectors.toList());
    }

    private GameModel convert(GameDO gameDO) {
        if (gameDO == null) {
            return null;
        }
        GameModel gameModel = new GameModel();
        gameModel.setId(gameDO.getId());
        gameModel.setStatus(gameDO.getStatus());
        gameModel.setCreateTime(gameDO.getCreateTime());
        gameModel.setModifyTime(gameDO.getModifyTime());
        gameModel.setType(gameDO.getType());
        gameModel.setUuid(gameDO.getUuid());
        gameModel.setUserId(gameDO.getUserId());
        gameModel.setParticipants(gameDO.getParticipants());
        gameModel.setExtraInfo(gameDO.getExtraInfo());
        gameModel.setChatId(gameDO.getChatId());
        gameModel.setMessageId(gameDO.getMessageId());
        return gameModel;
    }
}

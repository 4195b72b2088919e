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
import com.brabevia.game_bot.enums.GameType;
import com.brabevia.game_bot.models.GameModel;
import com.brabevia.game_bot.service.AccountService;
import com.brabevia.game_bot.service.GameService;
import com.brabevia.game_bot.service.RedPackService;
import com.brabevia.game_bot.service.SysConfigService;
import com.brabevia.game_bot.utils.LocaleUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Game records, pre-start markers and on/off switches. Reads of the switches go through a
 * short-lived cache, so direct changes to the switch table can take up to ten minutes to be seen.
 */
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
    @Autowired
    private RedPackService redPackService;
    @Autowired
    private AccountService accountService;
    @Autowired
    private TransactionServiceImpl transactionService;

    /**
     * Keyed by switch type and holding at most 1000 entries. An entry is reloaded ten minutes
     * after it was written, or sooner if it is invalidated.
     */
    private LoadingCache<String, Boolean> switchCache = CacheBuilder.newBuilder()
            .maximumSize(1000L)
            .expireAfterWrite(10L, TimeUnit.MINUTES)
            .build(new CacheLoader<String, Boolean>() {
                @Override
                public Boolean load(String type) {
                    GameSwitchDO gameSwitchDO = gameSwitchMapper.queryByType(type);
                    // A type with no switch row counts as on, so new game types are enabled by
                    // default.
                    if (gameSwitchDO == null) {
                        return true;
                    }
                    // Only the text "true", in any letter case, turns a switch on. Null or any
                    // other value reads as off.
                    return StringUtils.equalsIgnoreCase(gameSwitchDO.getSwitchOn(), "true");
                }
            });

    @Override
    public boolean isGameOn(String type) {
        // getUnchecked wraps a loader exception in an unchecked exception, so callers do not
        // handle checked ones.
        return switchCache.getUnchecked(type);
    }

    @Override
    public boolean isAppOn() {
        return switchCache.getUnchecked("APP_SWITCH");
    }

    @Override
    public void closeApp() {
        sysConfigService.updateConfig("APP_SWITCH", "false");
        // Dropping the cached entry makes the next isAppOn call reload it rather than serve the
        // old value for up to ten minutes.
        switchCache.invalidate("APP_SWITCH");
    }

    @Override
    public void openApp() {
        sysConfigService.updateConfig("APP_SWITCH", "true");
        // Dropping the cached entry makes the next isAppOn call reload it rather than serve the
        // old value for up to ten minutes.
        switchCache.invalidate("APP_SWITCH");
    }

    @Override
    public void createGame(Long userId, String uuid, String type, Long chatId, Integer messageId, Locale lang) {
        if (lang == null) {
            lang = LocaleUtil.getDefault();
        }
        // The current time is passed to the mapper here, and the same value is used for the
        // RUNNING inserts below.
        gameMapper.insert(userId, type, uuid, GameStatus.WAIT.name(), System.currentTimeMillis(), chatId, messageId, lang.toString());
    }

    @Override
    public void createRunningGame(Long userId, String uuid, String type, Long chatId, Integer messageId, Locale lang) {
        if (lang == null) {
            lang = LocaleUtil.getDefault();
        }
        gameMapper.insert(userId, type, uuid, GameStatus.RUNNING.name(), System.currentTimeMillis(), chatId, messageId, lang.toString());
    }

    @Override
    public void createGame(Long userId, String uuid, String type, String extraInfo, Long chatId, Integer messageId, Locale lang) {
        if (lang == null) {
            lang = LocaleUtil.getDefault();
        }
        gameMapper.insertExtra(userId, type, uuid, GameStatus.WAIT.name(), System.currentTimeMillis(), extraInfo, chatId, messageId, lang.toString());
    }

    @Override
    public void createRunningGame(Long userId, String uuid, String type, String extraInfo, Long chatId, Integer messageId, Locale lang) {
        if (lang == null) {
            lang = LocaleUtil.getDefault();
        }
        gameMapper.insertExtra(userId, type, uuid, GameStatus.RUNNING.name(), System.currentTimeMillis(), extraInfo, chatId, messageId, lang.toString());
    }

    @Override
    public void createRunningGameWithModifyTime(Long userId, String uuid, String type, String extraInfo, Long chatId, Integer messageId, long modifyTime, Locale lang) {
        gameMapper.insertExtra(userId, type, uuid, GameStatus.RUNNING.name(), modifyTime, extraInfo, chatId, messageId, lang.toString());
    }

    @Override
    public GameModel queryByUuid(String uuid) {
        return convert(gameMapper.queryByUuid(uuid));
    }

    @Override
    public boolean endGame(String uuid) {
        long now = System.currentTimeMillis();
        // Success means at least one row changed. An unknown uuid gives false.
        return gameMapper.endGame(uuid, GameStatus.FINISHED.name(), now) > 0;
    }

    @Override
    public boolean deleteGame(String uuid) {
        return gameMapper.deleteGame(uuid) > 0;
    }

    @Override
    public boolean markDeleted(String uuid) {
        long now = System.currentTimeMillis();
        // Sets a deletion marker with a time stamp and keeps the row, unlike deleteGame, which
        // removes it.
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
        // The chat id is stored as text, which is why countPreStartGames converts it with
        // String.valueOf. chatId must not be null here.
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
        Map<String, Set<Long>> openToChatIdMap = sysConfigService
                .getValue("COMMAND_OPEN_TO_SPECIFIC_CHAT_ID", Collections.emptyMap(), new TypeToken<Map<String, Set<Long>>>() {
                });
        if (!openToChatIdMap.containsKey(command)) {
            return true;
        }
        Set<Long> validChatIds = openToChatIdMap.get(command);
        return CollectionUtils.isNotEmpty(validChatIds) && validChatIds.contains(chatId);
    }

    @Override
    public void clearCash(int length) {
        transactionService.transactionalCall(() -> {
            redPackService.subtractRedPack(length);
            accountService.subtractCash(length);
            accountService.subtractDeposit(length);
            accountService.subtractFreeze(length);
            accountService.subtractBotCash(length);
            gameMapper.subtractOnGoingGameBetCash(length);
        });
    }

    @Override
    public List<GameModel> listByUuids(List<String> uuids) {
        // Returns early on a null or empty list, so the mapper never receives an empty uuid list.
        if (CollectionUtils.isEmpty(uuids)) {
            return Collections.emptyList();
        }
        return convert(gameMapper.listByUuids(uuids));
    }

    @Override
    public List<GameModel> queryLatestFinishedGames(long chatId, GameType type, int limit) {
        return convert(gameMapper.queryLatestFinishedGames(chatId, type.getType(), limit));
    }

    @Override
    public boolean isGameOpenToSpecificChatId(Long chatId) {
        Map<Long, Long> openToChatIdMap = sysConfigService
                .getValue("OPEN_TO_SPECIFIC_CHAT_ID", new HashMap<>(), new TypeToken<Map<Long, Long>>() {
                });
        if (openToChatIdMap.containsKey(1L)) {
            Long expireTimeStamp = openToChatIdMap.get(1L);
            // Access is still granted when the expiry equals the current time exactly.
            return expireTimeStamp >= System.currentTimeMillis();
        }

        // A chat missing from the map is closed. This is the reverse of the per-command check
        // above, where a missing entry means open.
        if (!openToChatIdMap.containsKey(chatId)) {
            return false;
        }
        Long expireTimeStamp = openToChatIdMap.get(chatId);
        return expireTimeStamp >= System.currentTimeMillis();
    }

    @Override
    public boolean updateStatus(String uuid, GameStatus newStatus, GameStatus oldStatus) {
        long now = System.currentTimeMillis();
        return gameMapper.updateStatus(uuid, newStatus.name(), oldStatus.name(), now) > 0;
    }

    @Override
    public boolean updateExtraInfo(String uuid, String newExtraInfo, String oldExtraInfo) {
        long now = System.currentTimeMillis();
        // Updates only if the stored extra info still equals oldExtraInfo, which guards against
        // lost concurrent edits.
        return gameMapper.updateExtraInfo(uuid, newExtraInfo, oldExtraInfo, now) > 0;
    }

    @Override
    public boolean updateStatusAndParticipants(String uuid, GameStatus newStatus, GameStatus oldStatus, int newPart, int oldPart) {
        long now = System.currentTimeMillis();
        // Status and participant count must both still match their old values for the update to
        // apply.
        return gameMapper.updateStatusAndParticipants(uuid, newStatus.name(), oldStatus.name(), newPart, oldPart, now) > 0;
    }

    @Override
    public boolean refreshEndPage(String uuid) {
        long now = System.currentTimeMillis();
        return gameMapper.refreshEndPage(uuid, now) > 0;
    }

    private List<GameModel> convert(List<GameDO> games) {
        if (CollectionUtils.isEmpty(games)) {
            return Collections.emptyList();
        }
        // A null element from the mapper stays null in the result.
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
        // The stored counter is a number. Any positive value means the end page has been
        // refreshed.
        gameModel.setEndPageRefresh(gameDO.getEndPageRefresh() > 0);
        // Rows with a blank language fall back to the default locale, matching the fallback used
        // when games are created.
        if (StringUtils.isBlank(gameDO.getLang())) {
            gameModel.setLang(LocaleUtil.getDefault());
        } else {
            gameModel.setLang(LocaleUtil.fromLan(gameDO.getLang()));
        }
        return gameModel;
    }

}

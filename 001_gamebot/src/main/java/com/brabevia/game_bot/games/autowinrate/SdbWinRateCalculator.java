package com.brabevia.game_bot.games.autowinrate;

import com.google.common.collect.Lists;
import com.brabevia.game_bot.enums.GameType;
import com.brabevia.game_bot.games.autowinrate.model.Player;
import com.brabevia.game_bot.games.entity.sdb.SdbPlayerExtraInfo;
import com.brabevia.game_bot.models.GameModel;
import com.brabevia.game_bot.models.YcGameExtModel;
import com.brabevia.game_bot.models.YcGameModel;
import com.brabevia.game_bot.service.GameService;
import com.brabevia.game_bot.service.SysConfigService;
import com.brabevia.game_bot.service.YcGameService;
import com.brabevia.game_bot.utils.GsonUtils;
import com.brabevia.game_bot.utils.SdbUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 根据所有闲家状态确定分数预期，庄家分数预期 = - (各闲家分数预期之和)，
 * 再为庄家模拟摸牌，使庄家牌落在对应的闲家牌之间
 */
public class SdbWinRateCalculator {

    private static final Logger log = LoggerFactory.getLogger(SdbWinRateCalculator.class);
    private static Map<Long, Player> playerMap = new ConcurrentHashMap<>();

    protected SysConfigService sysConfigService;
    protected GameService gameService;
    protected YcGameService ycGameService;
    protected Locale locale;
    protected GameType gameType = GameType.SDB;

    public SdbWinRateCalculator(SysConfigService sysConfigService, GameService gameService, YcGameService ycGameService) {
        this.sysConfigService = sysConfigService;
        this.gameService = gameService;
        this.ycGameService = ycGameService;
        this.locale = locale;
    }

    public void calculate(GameModel gameModel, List<YcGameExtModel> gameExtModels) {
        Long chatId = gameModel.getChatId();
        List<YcGameExtModel> guests = gameExtModels.stream().filter(model -> model.getUserId() > 0)
                .collect(Collectors.toList());
        YcGameExtModel host = gameExtModels.stream().filter(model -> model.getUserId() < 0)
                .findFirst().orElseThrow(RuntimeException::new);
        SdbPlayerExtraInfo sdbHostExtraInfo = host.getSdbPlayerExtraInfo();

        // 未开启自动胜率直接发牌
        if (!sysConfigService.isGameAutoChangeWinRate(getGameType().getType())) {
            retrieveCardsAndUpdate(sdbHostExtraInfo, gameModel, host);
            recordPlayersResult(sdbHostExtraInfo, guests);
            return;
        }

        // 根据最近胜败记录 & 目标胜率，计算闲家拿到的预期分数
        double baseWinRate = sysConfigService.gameAutoChangeWinRate(getGameType().getType(), chatId);
        int playerExpected = 0;
        for (YcGameExtModel guest : guests) {
            Long userId = guest.getUserId();
            boolean shouldWin = playerMap.computeIfAbsent(userId, Player::of).shouldWin(1 - baseWinRate);
            playerExpected = playerExpected + (shouldWin ? 1 : -1);
        }
        int hostExpected = -playerExpected;
        // 玩家牌排序并寻找最接近目标分数的临界值
        List<SdbPlayerExtraInfo> sortedPlayers = guests.stream().map(YcGameModel::getSdbPlayerExtraInfo).sorted((o1, o2)
                -> SdbUtils.compare(o2.getPokers(), o1.getPokers())).collect(Collectors.toList());
        int minOffSet = Integer.MAX_VALUE;
        SdbPlayerExtraInfo min = null;
        SdbPlayerExtraInfo max = null;
        int targetIndex = -1;
        for (int i = 0; i < sortedPlayers.size() + 1; i++) {
            int currentExpected = -i + (sortedPlayers.size() - i);
            if (Math.abs(currentExpected - hostExpected) < minOffSet) {
                minOffSet = Math.abs(currentExpected - hostExpected);
                if (i - 1 >= 0) {
                    max = sortedPlayers.get(i - 1);
                } else {
                    max = null;
                }
                if (i <= sortedPlayers.size() - 1) {
                    min = sortedPlayers.get(i);
                } else {
                    min = null;
                }
                targetIndex = i;
            }
        }
        log.info("最后计算出来的targetIndex = {}", targetIndex);
        log.info("最后计算出来的min = {}", min == null ? "null" : min.toPlayerDisplay(false, Locale.getDefault()));
        log.info("最后计算出来的max = {}", max == null ? "null" : max.toPlayerDisplay(false, Locale.getDefault()));
        if (min == null && max == null) {
            log.info("min & max both is null");
            retrieveCardsAndUpdate(sdbHostExtraInfo, gameModel, host);
            recordPlayersResult(sdbHostExtraInfo, guests);
            return;
        }

        boolean match = false;
        List<String> pokerPool = gameModel.toSdbPokers();
        List<String> newPokers = null;
        // 最多模拟 100 次：从打乱的牌库中为庄家模拟摸牌，
        // 检查庄家的牌是否落在 min 与 max 之间，命中则按这组牌发给庄家
        for (int i = 0; i < 100; i++) {
            List<String> mockPools = Lists.newArrayList(pokerPool);
            Collections.shuffle(mockPools);
            List<String> newCards = sdbHostExtraInfo.mockWithDrawDeck(mockPools);
            List<String> pokers = sdbHostExtraInfo.getPokers();
            boolean matchMin = min == null;
            if (!matchMin && SdbUtils.compare(mergeCards(pokers, newCards), min.getPokers()) >= 0) {
                matchMin = true;
            }

            boolean matchMax = max == null;
            if (!matchMax && SdbUtils.compare(mergeCards(pokers, newCards), max.getPokers()) <= 0) {
                matchMax = true;
            }

            if (matchMin && matchMax) {
                match = true;
                newPokers = newCards;
                break;
            }
        }
        if (!match) {
            log.info("未匹配目标大小牌");
            retrieveCardsAndUpdate(sdbHostExtraInfo, gameModel, host);
            recordPlayersResult(sdbHostExtraInfo, guests);
            return;
        }

        manualRetriveThreeCardsAndUpdate(sdbHostExtraInfo, gameModel, host, newPokers.toArray(new String[0]));
        recordPlayersResult(sdbHostExtraInfo, guests);
    }

    private List<String> mergeCards(List<String> pokers, List<String> newCards) {
        List<String> wholeCards = new ArrayList<>();
        wholeCards.addAll(pokers);
        wholeCards.addAll(newCards);
        return wholeCards;
    }

    /**
     * 记录每个闲家相对庄家的输赢倍数
     */
    private void recordPlayersResult(SdbPlayerExtraInfo sdbHostExtraInfo, List<YcGameExtModel> guests) {
        List<String> hostPokers = sdbHostExtraInfo.getPokers();
        for (YcGameExtModel guest : guests) {
            SdbPlayerExtraInfo sdbPlayerExtraInfo = guest.getSdbPlayerExtraInfo();
            List<String> playersPoker = sdbPlayerExtraInfo.getPokers();
            if (SdbUtils.compare(hostPokers, playersPoker) > 0) {
                playerMap.computeIfAbsent(guest.getUserId(), Player::of)
                        .recordMultiResults(-Double.parseDouble(SdbUtils.toMulti(sdbPlayerExtraInfo.getPokers())));
            } else if(SdbUtils.compare(hostPokers, playersPoker) < 0) {
                playerMap.computeIfAbsent(guest.getUserId(), Player::of)
                        .recordMultiResults(Double.parseDouble(SdbUtils.toMulti(sdbPlayerExtraInfo.getPokers())));
            }
        }
    }

    private void manualRetriveThreeCardsAndUpdate(SdbPlayerExtraInfo sdbHostExtraInfo, GameModel gameModel, YcGameExtModel host,
                                    String ... cards) {
        String extraInfo = gameModel.getExtraInfo();
        List<String> pokerPool = gameModel.toSdbPokers();
        sdbHostExtraInfo.forceWithDrawDeck(cards);
        for (String card : cards) {
            pokerPool.remove(card);
        }
        String newGameExtraInfo = GsonUtils.toJsonString(pokerPool);
        if (!gameService.updateExtraInfo(gameModel.getUuid(), newGameExtraInfo, extraInfo)) {
            throw new RuntimeException("更新通比牛牛点的牌库信息失败 uuid = " + gameModel.getUuid());
        }

        Integer botOldVersion = host.getVersion();
        if(!ycGameService.updateExtraInfo(gameModel.getChatId(), gameModel.getUuid(),
                sdbHostExtraInfo.toJson(), botOldVersion + 1, botOldVersion)) {
            throw new RuntimeException("更新庄的游戏条目信息失败");
        }
    }

    private void retrieveCardsAndUpdate(SdbPlayerExtraInfo sdbHostExtraInfo, GameModel gameModel, YcGameExtModel host) {
        String extraInfo = gameModel.getExtraInfo();
        List<String> pokerPool = gameModel.toSdbPokers();
        sdbHostExtraInfo.withDrawDeck(pokerPool);
        String newGameExtraInfo = GsonUtils.toJsonString(pokerPool);
        if (!gameService.updateExtraInfo(gameModel.getUuid(), newGameExtraInfo, extraInfo)) {
            throw new RuntimeException("更新通比牛牛点的牌库信息失败 uuid = " + gameModel.getUuid());
        }

        Integer botOldVersion = host.getVersion();
        if(!ycGameService.updateExtraInfo(gameModel.getChatId(), gameModel.getUuid(),
                sdbHostExtraInfo.toJson(), botOldVersion + 1, botOldVersion)) {
            throw new RuntimeException("更新庄的游戏条目信息失败");
        }
    }

    public GameType getGameType() {
        return gameType;
    }
}

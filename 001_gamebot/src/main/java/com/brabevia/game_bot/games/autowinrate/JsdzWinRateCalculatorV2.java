package com.brabevia.game_bot.games.autowinrate;

import com.brabevia.game_bot.enums.GameType;
import com.brabevia.game_bot.games.autowinrate.model.Player;
import com.brabevia.game_bot.games.entity.jsdz.JsdzGameExtraInfo;
import com.brabevia.game_bot.games.entity.jsdz.JsdzHostExtraInfo;
import com.brabevia.game_bot.games.entity.jsdz.JsdzPlayerExtraInfo;
import com.brabevia.game_bot.models.GameModel;
import com.brabevia.game_bot.models.YcGameExtModel;
import com.brabevia.game_bot.models.YcGameModel;
import com.brabevia.game_bot.service.GameService;
import com.brabevia.game_bot.service.SysConfigService;
import com.brabevia.game_bot.service.YcGameService;
import com.brabevia.game_bot.utils.Card;
import com.brabevia.game_bot.utils.DzPokerComparator;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 庄家自动胜率控制（按玩家历史结果）
 */
public class JsdzWinRateCalculatorV2 {

    private static final Logger log = LoggerFactory.getLogger(JsdzWinRateCalculatorV2.class);

    private static Map<Long, Player> playerMap = new ConcurrentHashMap<>();

    protected SysConfigService sysConfigService;

    protected GameService gameService;

    protected YcGameService ycGameService;

    protected GameType gameType = GameType.JSDZ;


    public JsdzWinRateCalculatorV2(SysConfigService sysConfigService, GameService gameService, YcGameService ycGameService) {
        this.sysConfigService = sysConfigService;
        this.gameService = gameService;
        this.ycGameService = ycGameService;
    }


    public void calculate(GameModel gameModel, List<YcGameExtModel> gameExtModels) {
        Long chatId = gameModel.getChatId();
        Locale lang = gameModel.getLang();
        List<YcGameExtModel> guests = gameExtModels.stream().filter(model -> model.getUserId() > 0).collect(Collectors.toList());
        YcGameExtModel host = gameExtModels.stream().filter(model -> model.getUserId() < 0).findFirst().orElseThrow(RuntimeException::new);

        JsdzHostExtraInfo hostExtraInfo = host.getJsDzHostExtraInfo();
        JsdzGameExtraInfo jsdzGameExtraInfo = gameModel.toJsDzExtra();

        if (sysConfigService.isGameAutoChangeWinRate(getGameType().getType())) {
            // 1. 牌池不足以挑选时，直接随机发牌
            List<String> pokerPools = jsdzGameExtraInfo.getPokerPools();
            if (pokerPools.size() <= 3) {
                retriveThreeCardsAndUpdate(hostExtraInfo, jsdzGameExtraInfo, gameModel, host);
                // 对局最后，将玩家的输赢记录到玩家缓存中
                recordPlayersResult(hostExtraInfo, guests);
                return;
            }

            // 2. 区分出来玩家手牌已经 开牌的玩家 与 未开牌的玩家
            List<YcGameExtModel> notStoppeds = guests
                    .stream()
                    .filter(guest -> !guest.getJsDzPlayerExtraInfo().isStop())
                    .collect(Collectors.toList());
            // 2.1 未开牌的玩家，确保全局玩家缓存中有对应记录
            for (YcGameExtModel notStopped : notStoppeds) {
                Long userId = notStopped.getUserId();
                playerMap.computeIfAbsent(userId, Player::of);
            }

            List<YcGameExtModel> stopped =
                    guests.stream().filter(guest -> guest.getJsDzPlayerExtraInfo().isStop()).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(stopped)) {
                // 没有已开牌的玩家，直接随机发牌
                retriveThreeCardsAndUpdate(hostExtraInfo, jsdzGameExtraInfo, gameModel, host);
                // 对局最后，将玩家的输赢记录到玩家缓存中
                recordPlayersResult(hostExtraInfo, guests);
                return;
            }

            // 3. 已开牌的玩家，按各自的期望（与平台胜率相反）判断输赢，汇总得到庄家的期望值
            double baseWinRate = sysConfigService.gameAutoChangeWinRate(getGameType().getType(), chatId);
            int exepcted = 0;
            for (YcGameExtModel ycGameExtModel : stopped) {
                Long userId = ycGameExtModel.getUserId();
                boolean expect2Win = playerMap.computeIfAbsent(userId, Player::of).shouldWin(1 - baseWinRate);
                exepcted += expect2Win ? 1 : -1;
            }

            int hostExpected = -exepcted;
            log.info("jszd 庄家 期望 值 是 {}", hostExpected);

            List<JsdzPlayerExtraInfo> stoppedPlayerExtras = stopped.stream()
                    .map(YcGameModel::getJsDzPlayerExtraInfo)
                    .sorted((o1, o2) -> DzPokerComparator.compareHands(o2.getAllPokers(), o1.getAllPokers()))
                    .collect(Collectors.toList());


            int minOffSet = Integer.MAX_VALUE;
            JsdzPlayerExtraInfo min = null;
            JsdzPlayerExtraInfo max = null;
            int targetIndex = -1;


            // 枚举排序后的分界位置，选出最接近庄家期望值的位置，确定庄家牌需落在 min 与 max 之间
            for (int i = 0; i < stoppedPlayerExtras.size() + 1; i++) {
                int currentExpected = -i + (stoppedPlayerExtras.size() - i);
                if (Math.abs(currentExpected - hostExpected) < minOffSet) {
                    minOffSet = Math.abs(currentExpected - hostExpected);
                    if (i - 1 >= 0) {
                        max = stoppedPlayerExtras.get(i - 1);
                    } else {
                        max = null;
                    }

                    if (i <= stoppedPlayerExtras.size() - 1) {
                        min = stoppedPlayerExtras.get(i);
                    } else {
                        min = null;
                    }

                    targetIndex = i;
                }
            }

            log.info("最后计算出来的targetIndex = {}", targetIndex);
            log.info("最后计算出来的min = {}", min == null ? "null" : min.toChooseDisplay(lang));
            log.info("最后计算出来的max = {}", max == null ? "null" : max.toChooseDisplay(lang));


            if (min == null && max == null) {
                // 无法命中大小牌，随便发吧
                log.info("min & max both is null");
                retriveThreeCardsAndUpdate(hostExtraInfo, jsdzGameExtraInfo, gameModel, host);
                // 对局最后，将玩家的输赢记录到玩家缓存中
                recordPlayersResult(hostExtraInfo, guests);
                return;
            }

            String thirdCard = null;
            String fourthCard = null;
            String fifthCard = null;
            boolean match = false;
            // 4. 穷举出庄家牌大于等于 min 且小于等于 max 的组合
            matchSearch:
            for (int i = 0; i < pokerPools.size(); i++) {
                for (int j = i + 1; j < pokerPools.size(); j++) {
                    for (int k = j + 1; k < pokerPools.size(); k++) {
                        thirdCard = pokerPools.get(i);
                        fourthCard = pokerPools.get(j);
                        fifthCard = pokerPools.get(k);
                        List<Card> hostMockPokers =
                                hostExtraInfo.getAllMockPokers(thirdCard, fourthCard, fifthCard);
                        boolean matchMin = min == null;
                        if (min != null && DzPokerComparator.compareHands(hostMockPokers, min.getAllPokers()) >= 0) {
                            matchMin = true;
                        }

                        boolean matchMax = max == null;
                        if (max != null && DzPokerComparator.compareHands(hostMockPokers, max.getAllPokers()) <= 0) {
                            matchMax = true;
                        }

                        if (matchMin && matchMax) {
                            match = true;
                            break matchSearch;
                        }
                    }
                }
            }




            // 未匹配到
            if (!match) {
                log.info("未匹配目标大小牌");
                retriveThreeCardsAndUpdate(hostExtraInfo, jsdzGameExtraInfo, gameModel, host);
                // 对局最后，将玩家的输赢记录到玩家缓存中
                recordPlayersResult(hostExtraInfo, guests);
                return;
            }

            manualRetriveThreeCardsAndUpdate(hostExtraInfo, jsdzGameExtraInfo, gameModel, host, thirdCard, fifthCard,
                    fourthCard);

            // 对局最后，将玩家的输赢记录到玩家缓存中
            recordPlayersResult(hostExtraInfo, guests);
        } else {
            retriveThreeCardsAndUpdate(hostExtraInfo, jsdzGameExtraInfo, gameModel, host);
            // 对局最后，将玩家的输赢记录到玩家缓存中
            recordPlayersResult(hostExtraInfo, guests);
        }
    }

    /**
     * 记录对局结果
     */
    private void recordPlayersResult(JsdzHostExtraInfo hostExtraInfo, List<YcGameExtModel> guests) {
        List<Card> hostPokers = hostExtraInfo.getAllPokers();
        for (YcGameExtModel guest : guests) {
            JsdzPlayerExtraInfo jsDzPlayerExtraInfo = guest.getJsDzPlayerExtraInfo();
            List<Card> playersPoker = jsDzPlayerExtraInfo.getAllPokers();
            if (DzPokerComparator.compareHands(hostPokers, playersPoker) > 0) {
                // 玩家负
                playerMap.computeIfAbsent(guest.getUserId(), Player::of)
                        .recordMultiResults(-jsDzPlayerExtraInfo.toPokerMulti().doubleValue());
            } else if (DzPokerComparator.compareHands(hostPokers, playersPoker) < 0) {
                // 玩家胜
                playerMap.computeIfAbsent(guest.getUserId(), Player::of)
                        .recordMultiResults(jsDzPlayerExtraInfo.toPokerMulti().doubleValue());
            }
        }
    }

    private void manualRetriveThreeCardsAndUpdate(JsdzHostExtraInfo hostExtraInfo, JsdzGameExtraInfo jsdzGameExtraInfo, GameModel gameModel, YcGameExtModel host, String thirdCard, String fourthCard, String fifthCard) {
        hostExtraInfo.manualWithDrawThreeCard(jsdzGameExtraInfo, thirdCard, fourthCard, fifthCard);
        if (!gameService.updateExtraInfo(gameModel.getUuid(), jsdzGameExtraInfo.toJson(), gameModel.getExtraInfo())) {
            throw new RuntimeException("更新jsdz game的extra info失败");
        }

        Integer botOldVersion = host.getVersion();
        if (!ycGameService.updateChooseAndExtraInfoOnBetFinishedStage(gameModel.getChatId(),
                gameModel.getUuid(),
                hostExtraInfo.toChoose(),
                hostExtraInfo.toJson(),
                botOldVersion + 1,
                botOldVersion)) {
            throw new RuntimeException("更新庄的游戏条目信息失败");
        }
    }

    private void retriveThreeCardsAndUpdate(JsdzHostExtraInfo hostExtraInfo, JsdzGameExtraInfo jsdzGameExtraInfo,
                                            GameModel gameModel, YcGameExtModel host) {
        hostExtraInfo.withDrawThreeCard(jsdzGameExtraInfo);
        if (!gameService.updateExtraInfo(gameModel.getUuid(), jsdzGameExtraInfo.toJson(), gameModel.getExtraInfo())) {
            throw new RuntimeException("更新jsdz game的extra info失败");
        }

        Integer botOldVersion = host.getVersion();
        if (!ycGameService.updateChooseAndExtraInfoOnBetFinishedStage(gameModel.getChatId(),
                gameModel.getUuid(),
                hostExtraInfo.toChoose(),
                hostExtraInfo.toJson(),
                botOldVersion + 1,
                botOldVersion)) {
            throw new RuntimeException("更新庄的游戏条目信息失败");
        }
    }


    public GameType getGameType() {
        return gameType;
    }
}

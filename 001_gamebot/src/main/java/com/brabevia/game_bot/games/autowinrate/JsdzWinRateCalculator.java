package com.brabevia.game_bot.games.autowinrate;

import com.brabevia.game_bot.enums.GameType;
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
import com.brabevia.game_bot.utils.MoneyUtils;

import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 庄家自动胜率控制
 */
public class JsdzWinRateCalculator {

    private static final Logger log = LoggerFactory.getLogger(JsdzWinRateCalculator.class);

    protected SysConfigService sysConfigService;

    protected GameService gameService;

    protected YcGameService ycGameService;

    protected GameType gameType = GameType.JSDZ;


    public JsdzWinRateCalculator(SysConfigService sysConfigService, GameService gameService, YcGameService ycGameService) {
        this.sysConfigService = sysConfigService;
        this.gameService = gameService;
        this.ycGameService = ycGameService;
    }


    public void calculate(GameModel gameModel, List<YcGameExtModel> gameExtModels) {
        Long chatId = gameModel.getChatId();
        List<YcGameExtModel> guests = gameExtModels.stream().filter(model -> model.getUserId() > 0).collect(Collectors.toList());
        YcGameExtModel host = gameExtModels.stream().filter(model -> model.getUserId() < 0).findFirst().orElseThrow(RuntimeException::new);

        JsdzHostExtraInfo hostExtraInfo = host.getJsDzHostExtraInfo();
        JsdzGameExtraInfo jsdzGameExtraInfo = gameModel.toJsDzExtra();

        if (sysConfigService.isGameAutoChangeWinRate(getGameType().getType())) {
            // 1. 牌池不足以挑选时，直接随机发牌
            List<String> pokerPools = jsdzGameExtraInfo.getPokerPools();
            if (pokerPools.size() <= 3) {
                retriveThreeCardsAndUpdate(hostExtraInfo, jsdzGameExtraInfo, gameModel, host);
                return;
            }

            // 2. 区分出来玩家手牌已经 开牌的玩家 与 未开牌的玩家
            List<YcGameExtModel> notStopped = guests.stream().filter(guest -> !guest.getJsDzPlayerExtraInfo().isStop()).collect(Collectors.toList());
            String winnedMoney = notStopped.stream().map(YcGameModel::getJsDzPlayerExtraInfo).map(JsdzPlayerExtraInfo::getBet).reduce(MoneyUtils::add).orElse("0");

            List<YcGameExtModel> stopped = guests.stream().filter(guest -> guest.getJsDzPlayerExtraInfo().isStop()).collect(Collectors.toList());
            // 3. 计算win
            boolean match = false;
            String thirdCard = null;
            String fourthCard = null;
            String fifthCard = null;
            List<Card> targetCards = null;
            // 4. 判定当前是否需要判断WIN与LOSE
            if (shouldWin(chatId)) {
                log.info("当前游戏 {}, uuid = {} 被判定需要 WIN", getGameType().getType(), gameModel.getUuid());
                // 4.1 若需要 win，找出一个目标牌：庄家赢过它及比它小的已开牌玩家后，总收益不为负
                List<JsdzPlayerExtraInfo> stoppedPlayerExtras = stopped.stream()
                        .map(YcGameModel::getJsDzPlayerExtraInfo)
                        .sorted((o1, o2) -> DzPokerComparator.compareHands(o1.getAllPokers(), o2.getAllPokers()))
                        .collect(Collectors.toList());
                // 穷举法
                for (int i = 0; i < stoppedPlayerExtras.size(); i++) {
                    JsdzPlayerExtraInfo jsdzPlayerExtraInfo = stoppedPlayerExtras.get(i);
                    List<Card> currentCards = jsdzPlayerExtraInfo.getAllPokers();
                    String sum = winnedMoney;

                    // 先加小的
                    for (int j = 0; j < i; j++) {
                        JsdzPlayerExtraInfo beDefeated = stoppedPlayerExtras.get(j);
                        sum = MoneyUtils.add(sum, beDefeated.getBet());
                    }

                    // 然后减大的
                    for (int j = i + 1; j < stoppedPlayerExtras.size(); j++) {
                        JsdzPlayerExtraInfo notDefeated = stoppedPlayerExtras.get(j);
                        sum = MoneyUtils.subtract(sum, notDefeated.getBet());
                    }

                    // 如果赢大于等于0的时候，就取这个牌
                    if (MoneyUtils.isBigThanAndEqual(sum, "0")) {
                        targetCards = currentCards;
                        break;
                    }
                }

                // 如果都没有满足条件的组合
                if (targetCards == null) {
                    log.info("未命中目标牌");
                    retriveThreeCardsAndUpdate(hostExtraInfo, jsdzGameExtraInfo, gameModel, host);
                    return;
                }

                // 4.2 通过穷举法，找出一组牌组合，使其后续生成的3张牌组，能让庄家赢
                winSearch:
                for (int i = 0; i < pokerPools.size(); i++) {
                    for (int j = i + 1; j < pokerPools.size(); j++) {
                        for (int k = j + 1; k < pokerPools.size(); k++) {
                            thirdCard = pokerPools.get(i);
                            fourthCard = pokerPools.get(j);
                            fifthCard = pokerPools.get(k);
                            if (DzPokerComparator.compareHands(hostExtraInfo.getAllMockPokers(thirdCard, fourthCard, fifthCard), targetCards) >= 0) {
                                match = true;
                                break winSearch;
                            }
                        }
                    }
                }
            } else {
                log.info("当前游戏 {}, uuid = {} 被判定需要 LOSE", getGameType().getType(), gameModel.getUuid());
                List<JsdzPlayerExtraInfo> stoppedPlayerExtras = stopped.stream()
                        .map(YcGameModel::getJsDzPlayerExtraInfo)
                        .sorted((o1, o2) -> DzPokerComparator.compareHands(o2.getAllPokers(), o1.getAllPokers()))
                        .collect(Collectors.toList());

                // 4.1 若需要 lose，找出一个目标牌：庄家输给它及比它大的已开牌玩家后，总收益不为正
                for (int i = 0; i < stoppedPlayerExtras.size(); i++) {
                    JsdzPlayerExtraInfo jsdzPlayerExtraInfo = stoppedPlayerExtras.get(i);
                    List<Card> currentCards = jsdzPlayerExtraInfo.getAllPokers();
                    String sum = winnedMoney;

                    // 先减小的
                    for (int j = 0; j < i; j++) {
                        JsdzPlayerExtraInfo beDefeated = stoppedPlayerExtras.get(j);
                        sum = MoneyUtils.subtract(sum, beDefeated.getBet());
                    }

                    // 然后加大的
                    for (int j = i + 1; j < stoppedPlayerExtras.size(); j++) {
                        JsdzPlayerExtraInfo notDefeated = stoppedPlayerExtras.get(j);
                        sum = MoneyUtils.add(sum, notDefeated.getBet());
                    }

                    // 如果赢小于等于0的时候，就取这个牌
                    if (MoneyUtils.isSmallThanAndEqual(sum, "0")) {
                        targetCards = currentCards;
                        break;
                    }
                }

                // 如果都没有满足条件的组合
                if (targetCards == null) {
                    log.info("未命中目标牌");
                    retriveThreeCardsAndUpdate(hostExtraInfo, jsdzGameExtraInfo, gameModel, host);
                    return;
                }

                // 4.2 通过穷举法，找出一组牌组合，使其后续生成的3张牌组，能让庄家输
                loseSearch:
                for (int i = 0; i < pokerPools.size(); i++) {
                    for (int j = i + 1; j < pokerPools.size(); j++) {
                        for (int k = j + 1; k < pokerPools.size(); k++) {
                            thirdCard = pokerPools.get(i);
                            fourthCard = pokerPools.get(j);
                            fifthCard = pokerPools.get(k);
                            if (DzPokerComparator.compareHands(hostExtraInfo.getAllMockPokers(thirdCard, fourthCard, fifthCard), targetCards) <= 0) {
                                match = true;
                                break loseSearch;
                            }
                        }
                    }
                }
            }


            // 未匹配到
            if (!match) {
                log.info("未匹配比目标牌更大或更小的牌");
                retriveThreeCardsAndUpdate(hostExtraInfo, jsdzGameExtraInfo, gameModel, host);
                return;
            }

            manualRetriveThreeCardsAndUpdate(hostExtraInfo, jsdzGameExtraInfo, gameModel, host, thirdCard, fifthCard, fourthCard);
        } else {
            retriveThreeCardsAndUpdate(hostExtraInfo, jsdzGameExtraInfo, gameModel, host);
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

    private void retriveThreeCardsAndUpdate(JsdzHostExtraInfo hostExtraInfo, JsdzGameExtraInfo jsdzGameExtraInfo, GameModel gameModel, YcGameExtModel host) {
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


    /**
     * 按照当前群的预期胜率随机判断应该控WIN还是控LOSE
     *
     * @param chatId 群组 ID
     * @return true 表示控WIN，false 表示控LOSE
     */
    private boolean shouldWin(long chatId) {
        double expectedWinRate = sysConfigService.gameAutoChangeWinRate(getGameType().getType(), chatId);
        log.info("当前 {} 的预期胜率为: {}", getGameType().getType(), expectedWinRate);
        Random random = new Random();
        double randomValue = random.nextDouble();
        return randomValue <= expectedWinRate;
    }


    public GameType getGameType() {
        return gameType;
    }
}

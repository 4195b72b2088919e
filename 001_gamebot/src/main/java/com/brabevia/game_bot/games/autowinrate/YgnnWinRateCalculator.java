package com.brabevia.game_bot.games.autowinrate;

import com.google.common.collect.Lists;
import com.brabevia.game_bot.enums.GameType;
import com.brabevia.game_bot.games.impl.YgnnGame;
import com.brabevia.game_bot.models.result.YgnnResult;
import com.brabevia.game_bot.service.GameService;
import com.brabevia.game_bot.service.SysConfigService;
import com.brabevia.game_bot.service.YcGameService;
import com.brabevia.game_bot.utils.FixedSizeQueue;

import java.util.Random;

import org.apache.commons.lang3.tuple.Triple;

public class YgnnWinRateCalculator {

    protected SysConfigService sysConfigService;
    protected GameService gameService;
    protected YcGameService ycGameService;
    protected FixedSizeQueue<YgnnResult> queue;
    protected long chatId;

    protected Random random = new Random();
    protected GameType gameType = GameType.YGNN;

    public YgnnWinRateCalculator(SysConfigService sysConfigService, GameService gameService,
                                 YcGameService ycGameService, FixedSizeQueue<YgnnResult> queue,
                                 long chatId) {
        this.sysConfigService = sysConfigService;
        this.gameService = gameService;
        this.ycGameService = ycGameService;
        this.queue = queue;
        this.chatId = chatId;
    }

    public YgnnResult calculate (YgnnResult currentResult) {
        YgnnResult finalResult = currentResult;
        double dynamicWinRate = currentWinRate();
        if (isGodWin(dynamicWinRate)) {
            for (int j = 0; j < 100; j++) {
                Triple<Integer, Integer, Integer> godWinPoint = YgnnGame.getGodWinPoint(finalResult);
                if (godWinPoint.getLeft() + godWinPoint.getMiddle() > 0) {
                    break;
                }
                finalResult = YgnnGame.getYgnnResult();
            }
        } else {
            for (int j = 0; j < 100; j++) {
                Triple<Integer, Integer, Integer> godWinPoint = YgnnGame.getGodWinPoint(finalResult);
                if (godWinPoint.getLeft() + godWinPoint.getMiddle() <= 0) {
                    break;
                }
                finalResult = YgnnGame.getYgnnResult();
            }
        }
        return finalResult;
    }

    private boolean isGodWin(double winRate) {
        double roll = random.nextDouble();
        return roll <= winRate;
    }

    private double targetWinRate() {
        return sysConfigService.gameAutoChangeWinRate(getGameType().getType(), chatId, 0.4d);
    }

    private double deviation(double deviation) {
        double realDeviation = random.nextDouble() * deviation;
        double roll = random.nextDouble();
        return roll > 0.5 ? realDeviation : -realDeviation;
    }

    private double makeSureBetween(double calWinRate) {
        return Math.max(Math.min(calWinRate, 1), 0);
    }

    private double currentWinRate() {
        if (queue.size() < 5) {
            return makeSureBetween(targetWinRate() + deviation(0.2));
        } else {
            // 以近期平均胜率反向修正：近期赢得越多，本局胜率越低
            Triple<Integer, Integer, Integer> triple = calculateGodWinInfo();
            Integer left = triple.getLeft();
            double avgWinRate = 1.0 * left / (queue.size() * 4) ;
            double calWinRate = targetWinRate() * 2 - avgWinRate;
            return makeSureBetween(calWinRate + deviation(0.2));
        }
    }

    private Triple<Integer, Integer, Integer> calculateGodWinInfo() {
        if (queue.size() == 0) {
            return Triple.of(0, 0, 0);
        }
        int win = 0;
        int lose = 0;
        int even = 0;
        for (YgnnResult ygnnResult : queue.getQueue()) {
            String dragonResult = ygnnResult.getDragonResult();
            String tigerResult = ygnnResult.getTigerResult();
            String peacockResult = ygnnResult.getPeacockResult();
            String turtleResult = ygnnResult.getTurtleResult();
            for (String s : Lists.newArrayList(tigerResult, dragonResult, peacockResult, turtleResult)) {
                if (s.equals("胜")) {
                    lose++;
                } else if (s.equals("败")) {
                    win++;
                } else {
                    even++;
                }
            }
        }
        return Triple.of(win, lose, even);
    }

    public GameType getGameType() {
        return gameType;
    }
}

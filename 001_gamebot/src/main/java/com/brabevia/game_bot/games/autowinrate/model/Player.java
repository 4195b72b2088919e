/*
 * Tracks one player's wins and losses and turns them into a probability for the next outcome.
 * Results come in through recordResult or the recordMultiResults overloads, which update the
 * streak counters and a 20-entry sliding window. shouldWin then calls getExpectedWinRate, which
 * lowers a caller-supplied base rate after wins and a high recent win rate, raises it after
 * losses, and clamps it to [0.20, 0.80]. Every method that reads or changes this state
 * synchronizes on the instance.
 */
package com.brabevia.game_bot.games.autowinrate.model;

import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Deque;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Player {

    private static final Logger log = LoggerFactory.getLogger(Player.class);

    private static final SecureRandom RANDOM = new SecureRandom();

    // 调整参数（连胜/连输）
    private static final double K1 = 0.03;   // 每连胜一次（win=true）
    private static final double K2 = 0.03;   // 每连输一次（win=false）

    // 调整参数（最近胜率）
    private static final double K3 = 0.20;

    // 限幅（不让概率过高或过低）
    private static final double MIN_WIN_RATE = 0.20;
    private static final double MAX_WIN_RATE = 0.80;

    // ------- 成员变量（线程安全） -------
    private Long id;

    /**
     * After any recorded result, at most one of the two streak counters is non-zero.
     */
    private int consecutiveWins;   // 连胜次数（输一局时清零）
    private int consecutiveLosses; // 连输次数（赢一局时清零）

    // 滑动窗口：最近 N 场（false=输，true=赢）
    private final int size = 20;
    private Deque<Boolean> recentGames;

    private Player(Long id) {
        this.id = id;

        this.consecutiveWins = 0;
        this.consecutiveLosses = 0;
        this.recentGames = new ArrayDeque<>();
    }

    public static Player of(Long id) {
        return new Player(id);
    }

    // -------- 记录一局结果 --------
    public synchronized void recordResult(boolean win) {
        if (win) {
            consecutiveWins += 1;
            consecutiveLosses = 0;
        } else {
            consecutiveLosses += 1;
            consecutiveWins = 0;
        }
        // 维护窗口
        if (recentGames.size() == size) recentGames.pollFirst();
        recentGames.offerLast(win);
    }

    public synchronized void recordMultiResults(double multi) {
        // Fractional counts round away from zero, so 0.3 records one win and -1.2 records two
        // losses.
        if (multi == 0) return;

        if (multi > 0)
            multi = Math.ceil(multi);
        else
            multi = Math.floor(multi);

        // intValue truncates, but the value is already a whole number at this point.
        recordMultiResults(Double.valueOf(multi).intValue());
    }

    public synchronized void recordMultiResults(int multi) {
        if (multi == 0) return;

        // The count is capped at the window size, so 50 records only 20 wins and raises the streak
        // by at most 20 per call.
        for (int i = 0; i < Math.min(Math.abs(multi), size); i++) {
            recordResult(multi > 0);
        }
    }

    // -------- 计算下一场期望胜率（可返回给外层用来决定赢/输） --------
    public synchronized double getExpectedWinRate(double baseRate) {
        double recentWinRate = getRecentWinRate(); // 满 10 场后才计算
        // Example: with base 0.5, a 2-win streak and 9 wins in 12 games, the rate is 0.5 - 0.06 -
        // 0.20*0.75 = 0.29, which is inside the clamp.
        double winRate = baseRate
                - (K1 * consecutiveWins)      // 连胜越多 -> 降低赢概率
                + (K2 * consecutiveLosses)    // 连输越多 -> 提高赢概率
                - (K3 * recentWinRate);       // 最近胜率越高 -> 降赢概率
        // 限幅
        winRate = Math.max(MIN_WIN_RATE, Math.min(MAX_WIN_RATE, winRate));
        return winRate;
    }

    /**
     * 根据期望胜率决定是否应该让玩家赢。
     *
     * @param baseRate 基础胜率 (0.0 ~ 1.0)
     * @return true = 玩家赢，false = 玩家输
     */
    public synchronized boolean shouldWin(double baseRate) {
        double expectedWinRate = getExpectedWinRate(baseRate);
        double v = RANDOM.nextDouble(); // [0.0, 1.0)
        log.info("the random value is {}", v);
        log.info("the expected value is {}", expectedWinRate);
        // Since v is in [0,1), the clamp keeps at least a 20% chance to win and about a 20% chance
        // to lose.
        return v <= expectedWinRate; // 如果 rand <= winRate -> 赢
    }


    // -------- 工具方法 --------
    private synchronized double getRecentWinRate() {
        // With fewer than 10 recorded games this returns 0, so the K3 term has no effect until the
        // window is half full.
        if (recentGames.isEmpty() || recentGames.size() < size / 2) return 0.0; // 样本过少时不做调整
        long winCount = recentGames.stream().filter(b -> b).count();
        return winCount * 1.0 / recentGames.size();
    }
}

package com.brabevia.game_bot.games.activities;

import com.google.common.collect.Lists;
import com.brabevia.game_bot.models.result.YgnnResult;

import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Decides whether a drawn result stands or is replaced by a fresh one from resultGetter. The
 * decision uses the five scores that scoreGetter gives for the result's fields.
 */
public class YgnnActivityJudger {

    private YgnnResult ygnnResult;
    private Supplier<YgnnResult> resultGetter;
    private Function<String, Integer> scoreGetter;


    public YgnnActivityJudger(YgnnResult ygnnResult, Supplier<YgnnResult> resultGetter, Function<String, Integer> scoreGetter) {
        this.ygnnResult = ygnnResult;
        this.resultGetter = resultGetter;
        this.scoreGetter = scoreGetter;
    }
    
    /**
     * The checks run in this order. Four of a kind is always redrawn. Five of a kind is redrawn
     * with a 20% chance (nextDouble above 0.8), and a straight with a 50% chance. The replacement
     * is returned without being judged again.
     */
    public YgnnResult regenerate() {
        if (isFourSame(ygnnResult)) {
            return resultGetter.get();
        }
        if (isFiveSame(ygnnResult) && new Random().nextDouble() > 0.8) {
            return resultGetter.get();
        }
        if (isShunzi(ygnnResult) && new Random().nextDouble() > 0.5) {
            return resultGetter.get();
        }
        return ygnnResult;
    }



    // 是否顺子
    public boolean isShunzi(YgnnResult result) {
        // The sorted scores must rise by exactly 1 at each step, e.g. [3,4,5,6,7]. Any repeat,
        // such as [3,4,4,5,6], fails. Each score is unboxed to int, so scoreGetter must not return
        // null.
        int score1 = scoreGetter.apply(result.getGodNn());
        int score2 = scoreGetter.apply(result.getDragonNn());
        int score3 = scoreGetter.apply(result.getPeacockNn());
        int score4 = scoreGetter.apply(result.getTigerNn());
        int score5 = scoreGetter.apply(result.getTurtleNn());

        List<Integer> scoreList = Lists.newArrayList(score1, score2, score3, score4, score5);
        scoreList.sort(Comparator.comparingInt(Integer::intValue));
        
        for (int i = 1; i < scoreList.size(); i++) {
            if (scoreList.get(i) - scoreList.get(i - 1) != 1) {
                return false;
            }
        }

        return true;
    }


    // 其中四同
    public boolean isFourSame(YgnnResult result) {
        // Because the list is sorted, four equal scores can only sit at positions 0-3 or 1-4. The
        // final check leaves five of a kind to isFiveSame.
        int score1 = scoreGetter.apply(result.getGodNn());
        int score2 = scoreGetter.apply(result.getDragonNn());
        int score3 = scoreGetter.apply(result.getPeacockNn());
        int score4 = scoreGetter.apply(result.getTigerNn());
        int score5 = scoreGetter.apply(result.getTurtleNn());

        List<Integer> scoreList = Lists.newArrayList(score1, score2, score3, score4, score5);
        scoreList.sort(Comparator.comparingInt(Integer::intValue));


        // [4,4,4,4, 5]
        // [5,6,6,6, 6]
        return  (  scoreList.get(0).equals(scoreList.get(3))  ||   scoreList.get(1).equals(scoreList.get(4))   )
                // [5,5,5,5,5] 时不触发
                && !scoreList.get(0).equals(scoreList.get(4));
    }
    

    // 五同
    public boolean isFiveSame(YgnnResult result) {
        int score1 = scoreGetter.apply(result.getGodNn());
        int score2 = scoreGetter.apply(result.getDragonNn());
        int score3 = scoreGetter.apply(result.getPeacockNn());
        int score4 = scoreGetter.apply(result.getTigerNn());
        int score5 = scoreGetter.apply(result.getTurtleNn());

        List<Integer> scoreList = Lists.newArrayList(score1, score2, score3, score4, score5);

        scoreList.sort(Comparator.comparingInt(Integer::intValue));
        // After sorting, the first equal to the last means all five are equal.
        return scoreList.get(0).equals(scoreList.get(4));
    }
    


}

/*
 * Holds one round's values for four named choices plus a god value; each choice has an Nn string
 * and a result string. The choose-based getters map a choice string to its pair, and the
 * predicates compare the four results against "胜" and "败". isBomb passes the chosen Nn value to
 * YgnnGame.isBombChoose.
 */
package com.brabevia.game_bot.models.result;

import com.google.common.collect.Lists;
import com.brabevia.game_bot.games.impl.YgnnGame;

import java.util.Collections;
import java.util.List;

import lombok.Data;

@Data
public class YgnnResult {

    private String godNn;
    private String dragonNn;
    private String dragonResult;

    private String tigerNn;
    private String tigerResult;

    private String peacockNn;
    private String peacockResult;

    private String turtleNn;
    private String turtleResult;


    /**
     * Only three choice strings are tested; any other value, null included, falls through to the
     * turtle field.
     */
    public String getResultByChoose(String choose) {
        if ("不败青龙".equals(choose)) {
            return dragonResult;
        } else if ("发财白虎".equals(choose)) {
            return tigerResult;
        }else if ("玲珑朱雀".equals(choose)) {
            return peacockResult;
        }else {
            return turtleResult;
        }
    }

    public String getNnByChoose(String choose) {
        if ("不败青龙".equals(choose)) {
            return dragonNn;
        } else if ("发财白虎".equals(choose)) {
            return tigerNn;
        }else if ("玲珑朱雀".equals(choose)) {
            return peacockNn;
        }else {
            return turtleNn;
        }
    }

    public boolean isAllLose() {
        return "败".equals(getDragonResult()) && "败".equals(getTigerResult()) && "败".equals(getTurtleResult()) && "败".equals(getPeacockResult());
    }

    /**
     * godNn is dereferenced first, so it must be non-null; true only when all five Nn strings are
     * equal.
     */
    public boolean isAllSame() {
        return godNn.equals(dragonNn) && dragonNn.equals(tigerNn) && tigerNn.equals(turtleNn) && turtleNn.equals(peacockNn);
    }

    /**
     * True only with exactly three "败" and one "胜" among the four results.
     */
    public boolean onlyOneWin(){
        List<String> results = Lists.newArrayList(getDragonResult(),getTigerResult(),getTurtleResult(),getPeacockResult());
        return Collections.frequency(results, "败") == 3 && Collections.frequency(results, "胜") == 1;
    }

    public boolean isBomb(String choose) {
            String nnByChoose = getNnByChoose(choose);
            return YgnnGame.isBombChoose(nnByChoose);
    }
}

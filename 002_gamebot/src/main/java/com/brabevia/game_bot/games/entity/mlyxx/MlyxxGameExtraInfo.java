/*
 * Holds one round's drawn result symbols and settles a player's pick against them. init fills the
 * result from YxxUtils.getResults. getType classifies a pick of one to three symbols by how it
 * matches that result, and getMulti turns the class into a payout multiplier string. toDisplay,
 * toResultJson and both settle methods all read the same result list, so it has to be set before
 * any of them is called.
 */
package com.brabevia.game_bot.games.entity.mlyxx;

import com.brabevia.game_bot.games.entity.JsonFy;
import com.brabevia.game_bot.utils.GsonUtils;
import com.brabevia.game_bot.utils.YxxUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Data;
import org.apache.commons.collections.CollectionUtils;

@Data
public class MlyxxGameExtraInfo extends JsonFy {

    /**
     * Maps each symbol to the emoji that toDisplay appends to it; for example, 鱼 renders as 鱼🐠.
     */
    private static Map<String, String> iconMap = new HashMap<String, String>() {{
        put("鱼", "🐠");
        put("虾", "🦐");
        put("蟹", "🦀");
        put("鸭", "🐥");
        put("鼠", "🐭");
        put("鸡", "🐔");
    }};

    /**
     * Multiplier for each match type that getType returns, kept as strings. Types not listed here,
     * such as 未选择 and 未命中, make getMulti return -1.
     */
    private static Map<String, String> multiMap = new HashMap<String, String>() {{
        put("单选单中", "1.5");
        put("单选双中", "4");
        put("单选三中", "165");
        put("双选混中", "4.6");
        put("双选双中", "9");
        put("三选混中", "10");
        put("三选双中", "30");
        put("三选三中", "330");
    }};

    private List<String> result;

    public String toDisplay() {
        return result.stream().map(x -> x + iconMap.get(x)).collect(Collectors.joining(", "));
    }

    public String toResultJson() {
        return GsonUtils.toJsonString(result);
    }

    /**
     * Example: a single pick that occurs twice in the result is classed 单选双中, so this returns 4.
     */
    public String getMulti(List<String> choose) {
        String type = getType(choose);
        return multiMap.getOrDefault(type, "-1");
    }

    /**
     * Branches on the size of the pick, so a pick that matches no rule falls through to 未命中. A
     * null or empty pick, or one with more than three symbols, is 未选择.
     */
    public String getType(List<String> choose) {
        if (CollectionUtils.isEmpty(choose) || choose.size() > 3) {
            return "未选择";
        }
        // Counts how often the single pick occurs in the result. Zero occurrences, or more than
        // three, fall through to 未命中.
        if (choose.size() == 1) {
            String chooseOne = choose.get(0);
            if (Collections.frequency(result, chooseOne) == 1) {
                return "单选单中";
            }
            if (Collections.frequency(result, chooseOne) == 2) {
                return "单选双中";
            }
            if (Collections.frequency(result, chooseOne) == 3) {
                return "单选三中";
            }
        }

        if (choose.size() == 2) {
            String chooseOne = choose.get(0);
            String chooseTwo = choose.get(1);
            // isSubCollection respects counts. Pick [鱼, 鱼] against result [鱼, 鱼, 虾] matches and
            // gives 双选双中, while [鱼, 鱼] against [鱼, 虾, 蟹] does not match.
            if (CollectionUtils.isSubCollection(choose, result)) {
                if (!chooseOne.equals(chooseTwo)) {
                    return "双选混中";
                }
                return "双选双中";
            }
        }

        if (choose.size() == 3) {
            String chooseOne = choose.get(0);
            String chooseTwo = choose.get(1);
            String chooseThree = choose.get(2);
            // Requires the same symbols with the same counts, in any order. Pick [虾, 鱼, 鱼] against
            // result [鱼, 鱼, 虾] matches; because it is neither all distinct nor all equal, it is
            // classed 三选双中.
            if (CollectionUtils.isEqualCollection(result, choose)) {
                if (!chooseOne.equals(chooseTwo) && !chooseOne.equals(chooseThree) && !chooseThree.equals(chooseTwo)) {
                    return "三选混中";
                }
                if (chooseOne.equals(chooseTwo) && chooseOne.equals(chooseThree) && chooseThree.equals(chooseTwo)) {
                    return "三选三中";
                }
                return "三选双中";
            }
        }
        return "未命中";
    }

    /**
     * Builds an instance and stores the list from YxxUtils.getResults as its result.
     */
    public static MlyxxGameExtraInfo init() {
        List<String> results = YxxUtils.getResults();

        MlyxxGameExtraInfo extra = new MlyxxGameExtraInfo();
        extra.setResult(results);
        return extra;
    }
}

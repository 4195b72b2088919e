/*
 * Holds one round's drawn symbols and scores a player's picks against them. init fills result from
 * YxxUtils.getResults. getType labels the picks by their count and by how they match result as a
 * multiset, and getMulti turns that label into a multiplier string. Labels with no table entry,
 * such as no-pick or miss, give "-1", which MlyxxPlayerExtraInfo.judge reads as a loss.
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
    private static Map<String, String> iconMap = new HashMap<String, String>() {
        {
            put("鱼", "🐠");
            put("虾", "🦐");
            put("蟹", "🦀");
            put("鸭", "🐥");
            put("鼠", "🐭");
            put("鸡", "🐔");
        }
    };
    /**
     * Multipliers per hit label, kept as decimal strings for MoneyUtils arithmetic.
     */
    private static Map<String, String> multiMap = new HashMap<String, String>() {
        {
            put("单选单中", "2");
            put("单选双中", "5");
            put("单选三中", "20");
            put("双选混中", "4.6");
            put("双选双中", "9");
            put("三选混中", "8");
            put("三选双中", "18");
            put("三选三中", "68");
        }
    };
    private List<String> result;

    public String toDisplay() {
        return result.stream().map(x -> x + iconMap.get(x)).collect(Collectors.joining(", "));
    }

    public String toResultJson() {
        return GsonUtils.toJsonString(result);
    }

    public String getMulti(List<String> choose) {
        String type = getType(choose);
        return multiMap.getOrDefault(type, "-1");
    }

    public String getType(List<String> choose) {
        // An empty or null list, or more than three picks, gets the no-pick label, which has no
        // multiplier entry.
        if (CollectionUtils.isEmpty(choose) || choose.size() > 3) {
            return "未选择";
        }

        if (choose.size() == 1) {
            String chooseOne = choose.get(0);
            // Counts how often the single pick appears in result; a count of zero falls through to
            // the miss label. With result [鱼, 鱼, 虾] and pick 鱼 the count is 2, giving multiplier
            // 5.
            if (Collections.frequency(this.result, chooseOne) == 1) {
                return "单选单中";
            }
            if (Collections.frequency(this.result, chooseOne) == 2) {
                return "单选双中";
            }
            if (Collections.frequency(this.result, chooseOne) == 3) {
                return "单选三中";
            }
        }

        if (choose.size() == 2) {
            String chooseOne = choose.get(0);
            String chooseTwo = choose.get(1);
            // isSubCollection compares counts, so two equal picks need that symbol twice in
            // result. With result [鱼, 鱼, 虾], [鱼, 虾] is the mixed case (4.6), [鱼, 鱼] the double
            // case (9), and [鱼, 蟹] misses.
            if (CollectionUtils.isSubCollection(choose, this.result)) {
                if (!chooseOne.equals(chooseTwo)) {
                    return "双选混中";
                }
                return "双选双中";
            }
        }

        // three equal choose non order
        if (choose.size() == 3) {
            String chooseOne = choose.get(0);
            String chooseTwo = choose.get(1);
            String chooseThree = choose.get(2);
            // Needs the same symbols with the same counts as result. Picks that are all different,
            // all equal, or have exactly two equal each get their own label.
            if (CollectionUtils.isEqualCollection(this.result, choose)) {
                if (!chooseOne.equals(chooseTwo) && !chooseOne.equals(chooseThree) && !chooseThree.equals(chooseTwo)) {
                    return "三选混中";
                }
                if (chooseOne.equals(chooseTwo) && chooseOne.equals(chooseThree)) {
                    return "三选三中";
                }
                return "三选双中";
            }
        }
        return "未命中";
    }

    public static MlyxxGameExtraInfo init() {
        List<String> results = YxxUtils.getResults();
        MlyxxGameExtraInfo extra = new MlyxxGameExtraInfo();
        extra.setResult(results);
        return extra;
    }
}

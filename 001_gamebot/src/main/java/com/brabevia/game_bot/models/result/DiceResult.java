/*
 * Records a three-dice roll, its sum and the outcome labels DiceUtils derives from them, and
 * renders a localized summary. Build instances through init, which fills results along with the
 * numbers.
 */
package com.brabevia.game_bot.models.result;

import com.brabevia.game_bot.games.entity.JsonFy;
import com.brabevia.game_bot.utils.DiceUtils;

import java.util.List;
import java.util.Locale;

import lombok.Data;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Data
public class DiceResult extends JsonFy {

    private int num1;
    private int num2;
    private int num3;
    private int sum;
    private List<String> results;

    public static DiceResult init(int num1, int num2, int num3) {
        int sum = num1 + num2 + num3;

        DiceResult result = new DiceResult();
        result.setNum1(num1);
        result.setNum2(num2);
        result.setNum3(num3);
        result.setSum(sum);
        result.setResults(DiceUtils.determineResult(num1, num2, num3, sum));

        return result;
    }

    public boolean contains(String choose) {
        return results.contains(choose);
    }

    /**
     * Example: dice 1, 2, 4 give "🎲 (1) + 🎲 (2) + 🎲 (4) = 7", then a newline and each translated
     * label wrapped in 『』.
     */
    public String generateHeadInfo(Locale locale) {
        String headInfo = wrapDice(num1) + " + " + wrapDice(num2) + " + " + wrapDice(num3) + " = " + sum;

        StringBuilder sb = new StringBuilder(headInfo);
        if (CollectionUtils.isNotEmpty(results)) {
            sb.append("\n");
            for (String result : results) {
                // A label equal to the sum as text, such as "7", is skipped because the head
                // already shows the total.
                if (!StringUtils.equals(result, String.valueOf(sum))) {
                    sb.append(" 『");
                    sb.append(DiceUtils.translateChoose(result,locale));
                    sb.append("』");
                }
            }
        }
        return sb.toString();
    }

    private String wrapDice(int num) {
        return "🎲" + " (" + num + ")";
    }
}

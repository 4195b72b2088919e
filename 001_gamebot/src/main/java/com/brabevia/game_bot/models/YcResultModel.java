package com.brabevia.game_bot.models;

import com.google.common.reflect.TypeToken;
import com.brabevia.game_bot.games.entity.slot.SlotResultExtra;
import com.brabevia.game_bot.games.entity.ybys.YbYsGameExtra;
import com.brabevia.game_bot.models.result.BjlResult;
import com.brabevia.game_bot.models.result.DiceResult;
import com.brabevia.game_bot.models.result.LhdResult;
import com.brabevia.game_bot.models.result.SgjResult;
import com.brabevia.game_bot.models.result.ShResult;
import com.brabevia.game_bot.models.result.TwtyEghtyResult;
import com.brabevia.game_bot.models.result.YgnnResult;
import com.brabevia.game_bot.utils.GsonUtils;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

/**
 * One stored game result. result holds the text the game wrote: a plain value for the 36 games,
 * otherwise json whose shape depends on the game, so each get*Result reads it as one game's
 * shape and the caller picks the one matching the result's game.
 */
@Data
public class YcResultModel {

    private Long id;

    private String uuid;

    private String type;

    private String result;

    private Long createTime;

    public DiceResult getDiceResult() {
        // Each getter parses result afresh on every call, so keep the object when reading it more
        // than once.
        return GsonUtils.fromJson(DiceResult.class, result);
    }

    public BjlResult getBjlResult() {
        return GsonUtils.fromJson(BjlResult.class, result);
    }

    public LhdResult getLhdResult() {
        return GsonUtils.fromJson(LhdResult.class, result);
    }

    public SgjResult getSgjResult() {
        return GsonUtils.fromJson(SgjResult.class, result);
    }

    public ShResult getShResult() {
        return GsonUtils.fromJson(ShResult.class, result);
    }

    public YgnnResult getYgnnResult() {
        return GsonUtils.fromJson(YgnnResult.class, result);
    }

    /**
     * 幸运28: {"num1","num2","num3","sum","results"}
     */
    public TwtyEghtyResult get28Result() {
        return GsonUtils.fromJson(TwtyEghtyResult.class, result);
    }

    /**
     * 幸运轮盘: {"num","results"}
     */
    public LpResult getLpResult() {
        return GsonUtils.fromJson(LpResult.class, result);
    }

    /**
     * 翻牌: {"name","times"}
     */
    public FqResult getFqResult() {
        return GsonUtils.fromJson(FqResult.class, result);
    }

    /**
     * 红黑大战: {"type","poker"}
     */
    public HhResult getHhResult() {
        return GsonUtils.fromJson(HhResult.class, result);
    }

    /**
     * 鱼虾蟹: a bare json array of the three symbols.
     */
    public ListResult getYxxResult() {
        // Parsed exactly like getMlyxxResult; only the game it belongs to differs.
        return ListResult.of(result);
    }

    /**
     * 鱼虾蟹（新）: a bare json array of the three symbols, as MlyxxGameExtraInfo.toResultJson writes.
     */
    public ListResult getMlyxxResult() {
        return ListResult.of(result);
    }

    /**
     * 十二生肖: the special animal, {"six": ...}.
     */
    public String getYcSixWin() {
        // Reads the same json as getYcDoubleWins; six is null when the field is absent.
        return GsonUtils.fromJson(SxResult.class, result).getSix();
    }

    /**
     * 十二生肖: the double animals, {"doubles": [...]}; never null.
     */
    public List<String> getYcDoubleWins() {
        List<String> doubles = GsonUtils.fromJson(SxResult.class, result).getDoubles();
        return doubles == null ? new ArrayList<>(0) : doubles;
    }

    /**
     * 异宝异兽: the history line of the stored draw.
     */
    public String getYbYsWin() {
        // Parses the draw with the game's own extra class only to render it; nothing is kept.
        return GsonUtils.fromJson(YbYsGameExtra.class, result).showHistoryDisplay();
    }

    /**
     * 老虎机: the stored row rendered as icons.
     */
    public String getSlotResults() {
        return GsonUtils.fromJson(SlotResultExtra.class, result).showHistoryDisplay();
    }

    /**
     * num is kept as text, not as a number.
     */
    @Data
    public static class LpResult {
        private String num;
        private List<String> results;
    }

    @Data
    public static class FqResult {
        private String name;
        private Integer times;
    }

    @Data
    public static class HhResult {
        private String type;
        private String poker;
    }

    /**
     * getYcSixWin and getYcDoubleWins both read this shape from the same result.
     */
    @Data
    public static class SxResult {
        private String six;
        private List<String> doubles;
    }

    /**
     * Wraps a bare json array so the list games fit the same get*Result pattern.
     */
    @Data
    public static class ListResult {
        private List<String> results;

        /**
         * A blank text gives an empty list.
         */
        static ListResult of(String json) {
            ListResult listResult = new ListResult();
            if (StringUtils.isBlank(json)) {
                listResult.setResults(new ArrayList<>(0));
            } else {
                // The TypeToken keeps the element type, so Gson yields a List of String.
                listResult.setResults(GsonUtils.fromJson(new TypeToken<List<String>>() {}.getType(), json));
            }
            return listResult;
        }
    }
}

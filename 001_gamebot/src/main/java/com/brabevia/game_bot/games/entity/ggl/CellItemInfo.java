/*
 * Models one scratch-card cell: a plain icon when multi is "0", otherwise a multiplier, hidden
 * until flip() is called. While hidden, every query treats it as a gift icon of width 2, so a
 * hidden multiplier looks and counts like an icon.
 */
package com.brabevia.game_bot.games.entity.ggl;

import com.brabevia.game_bot.utils.IconUtils;
import com.brabevia.game_bot.utils.MoneyUtils;
import lombok.Data;

@Data
public class CellItemInfo {

    private boolean flip = false;

    private String value;

    private String multi = "0";

    /**
     * Position of this cell in the flip order, set by the board's flip methods and used to sort
     * win lines.
     */
    private int index;

    public static CellItemInfo init(String value) {
        return init(value, "0");
    }

    public static CellItemInfo init(String value, String multi) {
        CellItemInfo cellItemInfo = new CellItemInfo();
        cellItemInfo.setFlip(false);
        cellItemInfo.setValue(value);
        cellItemInfo.setMulti(multi);
        return cellItemInfo;
    }

    public String toDisplay() {
        if (!flip) {
            return "🎁";
        }
        if (multi.equals("0")) {
            return value;
        }
        return "x" + multi;
    }

    public boolean isIcon() {
        if (!flip) {
            return true;
        }
        if (multi.equals("0")) {
            return true;
        }
        return false;
    }

    public int toDisplayLength() {
        if (!flip) {
            return 2;
        }
        if (multi.equals("0")) {
            return 2;
        }
        return ("x" + multi).length();
    }

    public void flip() {
        flip = true;
    }

    /**
     * Skips icon cells and multipliers below 1, otherwise lowers by one, e.g. "3" becomes "2", and
     * a result below 1 gets a random icon as its value.
     */
    public void decreaseOneMulti() {
        if (multi.equals("0")){
            return;
        }
        if (MoneyUtils.isSmallThan(multi, "1")){
            return;
        }
        multi = MoneyUtils.subtract(multi, "1");

        if (MoneyUtils.isSmallThan(multi, "1")){
            value = IconUtils.getRandomIcon();
        }
    }
}

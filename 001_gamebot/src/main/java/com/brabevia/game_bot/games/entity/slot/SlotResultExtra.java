/*
 * Wraps one row of slot icons and renders it as a single history row through
 * SlotIconUtils.buildOneRow.
 */
package com.brabevia.game_bot.games.entity.slot;

import com.brabevia.game_bot.games.entity.JsonFy;
import com.brabevia.game_bot.utils.SlotIconUtils;
import lombok.Data;

import java.util.List;

@Data
public class SlotResultExtra extends JsonFy {
    private List<String> currentResults;
    public String showHistoryDisplay(){
        return SlotIconUtils.buildOneRow(this.currentResults);
    }
}

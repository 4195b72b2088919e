/*
 * Holds one player's slot state: the current three-icon row, the round ids, and the previous grid.
 * init starts with a random row and an empty history. generateSlotResult passes on the current
 * row, and getLastResultsDisplay renders the previous grid, or the starting layout when there is
 * none.
 */
package com.brabevia.game_bot.games.entity.slot;

import com.brabevia.game_bot.games.entity.JsonFy;
import com.brabevia.game_bot.utils.SlotIconUtils;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

@Data
public class SlotPlayerExtra extends JsonFy {
    private List<String> currentResults;

    private List<String> historyUuids;

    private List<List<String>> lastResults;


    public static SlotPlayerExtra init(){
        SlotPlayerExtra slotGameExtra = new SlotPlayerExtra();
        slotGameExtra.setCurrentResults(SlotIconUtils.randomGetThree());
        slotGameExtra.setHistoryUuids(new ArrayList<>());
        return slotGameExtra;
    }

    /**
     * Skips ids already present, so the history holds no duplicates.
     */
    public void addUuid(String uuid){
        if (this.historyUuids.contains(uuid)){
            return;
        }
        this.historyUuids.add(uuid);
    }
    /**
     * The result holds the same list instance, not a copy.
     */
    public SlotResultExtra generateSlotResult(){
        SlotResultExtra resultExtra = new SlotResultExtra();
        resultExtra.setCurrentResults(this.currentResults);
        return resultExtra;
    }

    public String getLastResultsDisplay(){
        if (CollectionUtils.isEmpty(this.lastResults)){
            return SlotIconUtils.generateSlotIconInit();
        }
        return SlotIconUtils.generateSlotIcon(this.lastResults);
    }

}

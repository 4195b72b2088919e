/*
 * Builds per-group auto red packet settings from a list of enabled group ids and two lists of
 * config rows. The suffix is stripped from each config key to get the group id, and the count and
 * amount for the same group are then paired.
 */
package com.brabevia.game_bot.models;

import com.brabevia.game_bot.dao.entity.SysConfigDO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

@Data
public class AutoRedPacks {

    /**
     * True for groups in autoGroupIds, and false for groups that appear only in config rows.
     */
    private Map<String, Boolean> autoPackSwitch = new HashMap<>();
    /**
     * Left holds the count value and right the money value; either is null when the group has only
     * one of the two config rows.
     */
    private Map<String, Pair<String, String>> autoPackSet = new HashMap<>();


    public static AutoRedPacks init(List<String> autoGroupIds,
                                    List<SysConfigDO> autoRedPackNum, List<SysConfigDO> autoRedPackMoney) {
        AutoRedPacks autoRedPacks = new AutoRedPacks();
        autoGroupIds.forEach(id -> {
            Boolean b = autoRedPacks.autoPackSwitch.put(id, true);
        });
        // For the key "G1_AUTO_RED_PACK_NUM" the group becomes "G1"; toMap throws
        // IllegalStateException if two rows give the same group.
        Map<String, String> numMap = autoRedPackNum.stream().collect(Collectors.toMap(x ->
                        StringUtils.substringBeforeLast(x.getKey(), "_AUTO_RED_PACK_NUM"),
                SysConfigDO::getValue));
        Map<String, String> moneyMap = autoRedPackMoney.stream().collect(Collectors.toMap(x ->
                        StringUtils.substringBeforeLast(x.getKey(), "_AUTO_RED_PACK_MONEY"),
                SysConfigDO::getValue));

        for (String group : numMap.keySet()) {
            // putIfAbsent keeps the true value already set for enabled groups.
            autoRedPacks.autoPackSwitch.putIfAbsent(group, false);
        }
        for (String group : moneyMap.keySet()) {
            autoRedPacks.autoPackSwitch.putIfAbsent(group, false);
        }

        Map<String, String[]> map = new HashMap<>();
        numMap.forEach((k, v) -> {
            if (!map.containsKey(k)) {
                map.put(k, new String[2]);
            }
            map.get(k)[0] = v;
        });
        moneyMap.forEach((k, v) -> {
            if (!map.containsKey(k)) {
                map.put(k, new String[2]);
            }
            map.get(k)[1] = v;
        });

        map.forEach((k, v) -> {
            autoRedPacks.autoPackSet.put(k, Pair.of(v[0], v[1]));
        });
        return autoRedPacks;
    }


}

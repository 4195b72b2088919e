/*
 * Holds one round of the YbYs draw: a special animal, a special thing and six common entries
 * picked through SpecialIcons. buildHead and showHistoryDisplay render these with their icons.
 * calculateMulti turns a player's animal and thing picks into two payout multipliers, which
 * YbYsPlayerExtra.calculate uses to settle the bet. Nothing in init keeps the commons from
 * repeating, and each repeat of a picked value raises its multiplier.
 */
package com.brabevia.game_bot.games.entity.ybys;

import com.google.common.collect.Lists;
import com.brabevia.game_bot.games.entity.JsonFy;
import com.brabevia.game_bot.utils.SpecialIcons;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

@Data
public class YbYsGameExtra extends JsonFy {
    private String specialAnimal;

    private String specialStuff;

    private List<String> commons;

    public static YbYsGameExtra init() {
        YbYsGameExtra ybYsGameExtra = new YbYsGameExtra();
        ybYsGameExtra.setSpecialAnimal(SpecialIcons.getRandomAnimal());
        ybYsGameExtra.setSpecialStuff(SpecialIcons.getRandomThing());
        // Four animals then two things, each from its own random call, collected into a Guava
        // list.
        ybYsGameExtra.setCommons(Lists.newArrayList(SpecialIcons.getRandomAnimal(), SpecialIcons.getRandomAnimal(),
                SpecialIcons.getRandomAnimal(), SpecialIcons.getRandomAnimal(), SpecialIcons.getRandomThing(),
                SpecialIcons.getRandomThing()));
        return ybYsGameExtra;
    }

    public String showHistoryDisplay() {
        return this.specialAnimal + "『" + SpecialIcons.getIcon(this.specialAnimal) + "』, " + this.specialStuff + "『"
                + SpecialIcons.getIcon(this.specialStuff) + "』";
    }

    public String buildHead() {

        StringBuilder sb = new StringBuilder();
        // The section headings are fixed text and do not go through I18nUtils.
        sb.append("特珍奇异兽：\n").append("『").append(buildDisplay(this.specialAnimal)).append("』").append("\n");
        sb.append("\n");
        sb.append("特奇珍异宝：\n").append("『").append(buildDisplay(this.specialStuff)).append("』").append("\n");
        sb.append("\n");
        sb.append("平异宝异兽：\n").append("『")
                .append(this.commons.stream().map(this::buildDisplay).collect(Collectors.joining(", "))).append("』")
                .append("\n");
        return sb.toString();
    }

    private String buildDisplay(String name) {
        return SpecialIcons.getIcon(name) + name;
    }

    // Special animal pays 14, special stuff pays 7, each matching common entry adds 2.
    public Pair<Integer, Integer> calculateMulti(String specialAnimal, String specialStuff) {
        int multiForAnimal = 0;
        // A blank pick adds nothing. For example, an animal that equals the special animal and
        // appears twice among the commons gives 14 + 2 × 2 = 18.
        if (StringUtils.isNotBlank(specialAnimal)) {
            if (StringUtils.equals(specialAnimal, this.specialAnimal)) {
                multiForAnimal += 14;
            }
            int frequency = Collections.frequency(this.commons, specialAnimal);
            multiForAnimal += (frequency * 2);
        }

        int multiForStuff = 0;
        if (StringUtils.isNotBlank(specialStuff)) {
            if (StringUtils.equals(specialStuff, this.specialStuff)) {
                multiForStuff += 7;
            }
            // A thing that appears once among the commons without matching the special thing gives
            // 0 + 2 = 2.
            int frequency = Collections.frequency(this.commons, specialStuff);
            multiForStuff += (frequency * 2);
        }
        // Left holds the animal multiplier and right the thing multiplier; both being 0 means the
        // picks hit nothing.
        return Pair.of(multiForAnimal, multiForStuff);
    }
}

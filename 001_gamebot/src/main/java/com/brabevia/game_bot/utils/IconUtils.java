package com.brabevia.game_bot.utils;

import com.google.common.collect.ImmutableList;

import java.security.SecureRandom;
import java.util.List;
import java.util.Random;

/**
 * Icons of the scratch card (GGL) board. Each is a single emoji code point with no variation
 * selector, so every icon takes the same width in the board's monospace lines. There are more
 * icons (40) than board cells (32), so some icon is always missing from a board; the lucky-icon
 * draw relies on that when the board holds no multiplier.
 */
public class IconUtils {

    private static final Random random = new SecureRandom();

    private static final List<String> ICONS = ImmutableList.of(
            "🍎", "🍊", "🍋", "🍌", "🍉", "🍇", "🍓", "🍒", "🍑", "🍍",
            "🥝", "🥥", "🍅", "🥑", "🌽", "🥕", "🍄", "🌰", "🍞", "🧀",
            "🍔", "🍟", "🍕", "🌭", "🌮", "🍩", "🍪", "🎂", "🍫", "🍬",
            "🍭", "🍯", "🍀", "🌸", "🌻", "🌙", "🔔", "💎", "🎈", "🎲"
    );

    public static String getRandomIcon() {
        return ICONS.get(random.nextInt(ICONS.size()));
    }

    /**
     * A random icon other than except; an except that is no icon leaves every icon possible.
     */
    public static String getRandomIconExcept(String except) {
        int index = ICONS.indexOf(except);
        if (index < 0) {
            return getRandomIcon();
        }
        // Draw among the other size - 1 icons by skipping over the excluded index.
        int draw = random.nextInt(ICONS.size() - 1);
        // Indices at or above the excluded one shift up by one. With except at index 3, draws 0..2
        // map to icons 0..2 and draws 3..38 map to icons 4..39, so each of the other 39 icons has
        // chance 1/39.
        return ICONS.get(draw >= index ? draw + 1 : draw);
    }
}

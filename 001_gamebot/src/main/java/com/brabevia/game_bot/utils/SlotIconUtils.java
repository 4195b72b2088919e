/*
 * Draws random slot reels and renders them as a three-row text board, where only the middle row is
 * judged as the payline. randomGetAll draws three rows of three icon names from iconNames through
 * RandomJudger. build lays out the rows between separator lines and appends a marker and a status
 * to the middle row according to INIT, RUNNING or END. result classifies a row as three of a kind
 * (BIG), a pair (SMALL) or NONE. getWinIconName and getWinMulti then turn that into the winning
 * icon and a payout multiplier from the two multiplier maps.
 */
package com.brabevia.game_bot.utils;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

public class SlotIconUtils {

    public static final String LEMON = "LEMON";
    public static final String ORANGE = "ORANGE";
    public static final String CHERRY = "CHERRY";
    public static final String SEVEN = "SEVEN";
    public static final String RING = "RING";
    public static final String STAR = "STAR";
    public static final String BAR = "BAR";
    public static final String STRAWBERRY = "STRAWBERRY";
    public static final String WATERMELON = "WATERMELON";
    public static final String GRAPE = "GRAPE";
    public static final String KIWI = "KIWI";
    public static final String APPLE = "APPLE";
    public static final String LOLLIPOP = "LOLLIPOP";

    /**
     * Win types carried in result's left value and accepted by getWinMulti; result never returns
     * BACK.
     */
    public static final int NONE = 0;
    public static final int SMALL = 1;
    public static final int BIG = 2;
    public static final int BACK = 3;

    /**
     * Render states passed to build to choose what follows the middle row.
     */
    private static final int INIT = 0;
    private static final int RUNNING = 1;
    private static final int END = 2;

    /**
     * Pool of 13 names for random draws; each has an entry in the icon map and both multiplier
     * maps.
     */
    private static final List<String> iconNames = Lists.newArrayList("LOLLIPOP","APPLE", "KIWI", "GRAPE", "WATERMELON", LEMON, ORANGE, CHERRY, SEVEN, RING, STAR, BAR, STRAWBERRY);

    private static Map<String, String> iconMap = new HashMap<String, String>() {{
        put(LEMON, "🍋");
        put(ORANGE, "🍊");
        put(CHERRY, "🍒");
        put(SEVEN, "7️⃣");
        put(RING, "🔔");
        put(STAR, "⭐️");
        put(BAR, "BAR");
        put(STRAWBERRY, "\uD83C\uDF53");
        put(WATERMELON, "\uD83C\uDF49");
        put(GRAPE, "\uD83C\uDF47");
        put(KIWI, "\uD83E\uDD5D");
        put(APPLE, "\uD83C\uDF4E");
        put(LOLLIPOP, "\uD83C\uDF6D");
    }};

    /**
     * Pair multipliers are kept as decimal strings and returned unchanged by getWinMulti.
     */
    private static Map<String, String> smallMultiMap = new HashMap<String, String>() {{
        put(LEMON, "3.2");
        put(ORANGE, "2.6");
        put(CHERRY, "3.4");
        put(SEVEN, "4.2");
        put(RING, "3.8");
        put(STAR, "4");
        put(BAR, "3.6");
        put(STRAWBERRY, "3");
        put(WATERMELON, "2.8");
        put(GRAPE, "2.4");
        put(KIWI, "2.2");
        put(APPLE, "2");
        put(LOLLIPOP, "1.8");
    }};


    /**
     * Three-of-a-kind multipliers; each is higher than the same icon's pair multiplier.
     */
    private static Map<String, String> bigMultiMap = new HashMap<String, String>() {{
        put(LEMON, "75");
        put(ORANGE, "59");
        put(CHERRY, "80");
        put(SEVEN, "100");
        put(RING, "90");
        put(STAR, "95");
        put(BAR, "85");
        put(STRAWBERRY, "70");
        put(WATERMELON, "65");
        put(GRAPE, "55");
        put(KIWI, "50");
        put(APPLE, "45");
        put(LOLLIPOP, "40");
    }};

    /**
     * Fixed board for the starting render: lemons, sevens, bars.
     */
    private static List<List<String>>initIcons = Lists.newArrayList(
            Lists.newArrayList(LEMON, LEMON, LEMON),
            Lists.newArrayList(SEVEN, SEVEN, SEVEN),
            Lists.newArrayList(BAR, BAR, BAR)
    );


    public static List<String> randomGetThree(){
        return Lists.newArrayList(RandomJudger.<String>randomGet(iconNames) , RandomJudger.<String>randomGet(iconNames) , RandomJudger.<String>randomGet(iconNames));
    }

    /**
     * Rows run top to bottom; build reads indices 0 to 2 and judges index 1.
     */
    public static List<List<String>> randomGetAll(){
        return Lists.newArrayList(randomGetThree(), randomGetThree(),randomGetThree());
    }


    public static String generateSlotIconInit(){
        return build(initIcons, INIT);
    }

    public static String generateSlotIconOnRunning(List<List<String>> icons){
        return build(icons, RUNNING);
    }

    public static String generateSlotIcon(List<List<String>> icons){
        return build(icons, END);
    }

    /**
     * Expects at least three names. BAR is plain text, so it gets one space of padding instead of
     * two around the separators. An unknown name renders as empty.
     */
    public static String buildOneRow(List<String> row){
        StringBuilder sb = new StringBuilder();
        String name = row.get(0);
        if(name.equals(BAR)){
            sb.append(getIconByName(BAR)).append(" |");
        }else{
            sb.append(getIconByName(name)).append("  |");
        }
        name = row.get(1);
        if(name.equals(BAR)){
            sb.append(" ").append(getIconByName(BAR)).append(" |");
        }else{
            sb.append("  ").append(getIconByName(name)).append("  |");
        }
        name = row.get(2);
        if(name.equals(BAR)){
            sb.append(" ").append(getIconByName(BAR));
        }else{
            sb.append("  ").append(getIconByName(name));
        }
        return sb.toString();
    }

    public static String getIconByName(String name){
        return iconMap.getOrDefault(name , "");
    }

    private static String build(List<List<String>> lastResults, int stat){
        StringBuilder sb = new StringBuilder();
        sb.append("\u2014\u2014\u2014\u2014\u2014\u2014\u2014").append("\n");
        // first row
        sb.append(buildOneRow(lastResults.get(0)));
        sb.append("\n");
        sb.append("\u2014\u2014\u2014\u2014\u2014\u2014\u2014").append("\n");
        // second row
        sb.append(buildOneRow(lastResults.get(1)));
        // Only the middle row gets the marker; at END its result picks the banner.
        if(stat == INIT){
            sb.append("  ").append("\uD83E\uDC80").append(" START!");
        }else if (stat == RUNNING){
            sb.append("  ").append("\uD83E\uDC80");
        }else if(stat == END){
            // check result
            Pair<Integer,String> result =  result(lastResults.get(1));
            if(result.getLeft() == BIG ){
                sb.append("  ").append("\uD83E\uDC80  \uD83C\uDF89  JACKPOT!");
            }else if(result.getLeft() == SMALL ){
                sb.append("  ").append("\uD83E\uDC80 \uD83C\uDFAf  WIN!");
            }else if(result.getLeft() == NONE ){
                sb.append("  ").append("\uD83E\uDC80");
            }
        }
        sb.append("\n");
        sb.append("\u2014\u2014\u2014\u2014\u2014\u2014\u2014").append("\n");
        // third row
        sb.append(buildOneRow(lastResults.get(2)));
        sb.append("\n");
        sb.append("\u2014\u2014\u2014\u2014\u2014\u2014\u2014").append("\n");
        return sb.toString();
    }

    /**
     * Needs three elements. [A,B,A]: the first has frequency 2, giving SMALL with A. [A,B,B]: the
     * first has frequency 1 and the second 2, giving SMALL with B. [A,B,C] gives NONE with a null
     * name.
     */
    public static Pair<Integer, String> result(List<String> oneResult){
        if(Collections.frequency(oneResult, oneResult.get(0)) == 3){
            return Pair.of(BIG,oneResult.get(0));
        }else if(Collections.frequency(oneResult, oneResult.get(0)) == 2){
            return Pair.of(SMALL,oneResult.get(0));
        }else if(Collections.frequency(oneResult, oneResult.get(1)) == 2){
            return Pair.of(SMALL,oneResult.get(1));
        }else{
            return Pair.of(NONE, null);
        }
    }

    public static String getWinIcon(List<String> oneResult){
        return getIconByName(getWinIconName(oneResult));
    }

    /**
     * When the pair leaves out the first element, it sits at positions 1 and 2, so the third
     * element equals the second; NONE returns null.
     */
    public static String getWinIconName(List<String> oneResult){
        Pair<Integer,String> result =  result(oneResult);
        if(result.getLeft() == SMALL ){
            if(Collections.frequency(oneResult, oneResult.get(0)) == 2){
                return oneResult.get(0);
            }else if(Collections.frequency(oneResult, oneResult.get(1)) == 2){
                return oneResult.get(2);
            }
        }
        if(result.getLeft() == BIG ){
            return oneResult.get(0);
        }
        return null;
    }

    /**
     * Returns null for NONE or any other win type, and also when the icon name has no entry.
     */
    public static String getWinMulti(int winType, String iconName){
        if(winType == BIG){
            return bigMultiMap.get(iconName);
        }else if(winType == SMALL){
            return smallMultiMap.get(iconName);
        }
        return null;
    }

}

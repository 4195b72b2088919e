/*
 * Holds the host's hand in a twenty-one game as a list of card strings, each drawn from the shared
 * game info through retrievePoker. init starts the hand with one card, and takeCards later draws
 * until calculatePoints reaches 17. toChooseDisplay and toEndDisplay render every card with the
 * hidden-card prefix, and the end view adds a result label and the point total.
 */
package com.brabevia.game_bot.games.entity.twentyone;

import com.brabevia.game_bot.games.entity.JsonFy;
import com.brabevia.game_bot.utils.GsonUtils;
import com.brabevia.game_bot.utils.PokerGenerator;
import com.brabevia.game_bot.utils.TwentyOneUtils;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@Data
public class TwentyOneHostExtraInfo extends JsonFy {
    /**
     * Icon prefixes for the result labels that toEndDisplay appends.
     */
    private static String boomIcon = "\uD83D\uDCA3";
    private static String bjIcon = "\uD83E\uDD21";
    private static String fiveIcon = "\uD83D\uDC32";

    private List<String> pokersOne;

    public String toChooseDisplay() {
        return "手牌：" + pokersOne
                .stream()
                .map(x -> PokerGenerator.toDisplayHidePoker() + x).collect(Collectors.joining(" "));
    }

    public String toEndDisplay() {
        int points = TwentyOneUtils.calculatePoints(pokersOne);
        String displayInfo = pokersOne
                .stream()
                .map(x -> PokerGenerator.toDisplayHidePoker() + x).collect(Collectors.joining(" "));
        // Only one label is appended: a bust is checked before blackjack, and blackjack before
        // five cards.
        if (TwentyOneUtils.isBlowUp(pokersOne)) {
            displayInfo += " (" + boomIcon + "爆牌)";
        } else if (TwentyOneUtils.isBlackJack(pokersOne)) {
            displayInfo += " (" + bjIcon + "黑杰克)";
        } else if (TwentyOneUtils.isFiveCard(pokersOne)) {
            displayInfo += " (" + fiveIcon + "五小龙)";
        }
        return "手牌：" + displayInfo
                + " 总点数：" + points;
    }

    /**
     * True only when the hand holds exactly one card and that card is an ace.
     */
    public boolean isPotentialAcePoker () {
        boolean isOnePoker = pokersOne.size() == 1;
        boolean ace = TwentyOneUtils.isAce(pokersOne.get(0));
        return isOnePoker && ace;
    }

    public boolean isBlackJack () {
        return TwentyOneUtils.getHandType(pokersOne).equals("BLACK_JACK");
    }

    public static TwentyOneHostExtraInfo init (TwentyOneGameExtraInfo extraInfo){
        TwentyOneHostExtraInfo twentyOneHostExtraInfo = new TwentyOneHostExtraInfo();
        twentyOneHostExtraInfo.setPokersOne(new ArrayList<>());
        twentyOneHostExtraInfo.getPokersOne().add(extraInfo.retrievePoker());
        return twentyOneHostExtraInfo;
    }

    /**
     * Serializes the raw card list to JSON, with no display prefixes.
     */
    public String toChoose () {
        return GsonUtils.toJsonString(pokersOne);
    }

    // The host keeps drawing until the hand reaches at least 17 points
    public void takeCards (TwentyOneGameExtraInfo twentyOneGameExtraInfo) {
        // Points are recomputed over the whole hand after each draw, so a hand already at 17 or
        // more draws nothing.
        while (TwentyOneUtils.calculatePoints(pokersOne) < 17){
            this.pokersOne.add(twentyOneGameExtraInfo.retrievePoker());
        }
    }

}

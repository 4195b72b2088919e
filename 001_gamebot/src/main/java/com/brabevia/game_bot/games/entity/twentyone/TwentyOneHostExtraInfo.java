/*
 * Tracks the host's hand in twenty-one and renders it as text. init deals one card from the
 * round's TwentyOneGameExtraInfo pool, and takeCards later draws from a pool passed in; passing
 * the same game object to both keeps every card coming from one deck. toChooseDisplay shows the
 * cards only, while toEndDisplay adds at most one status label and the point total from
 * TwentyOneUtils.
 */
package com.brabevia.game_bot.games.entity.twentyone;

import com.brabevia.game_bot.games.entity.JsonFy;
import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.utils.GsonUtils;
import com.brabevia.game_bot.utils.PokerGenerator;
import com.brabevia.game_bot.utils.TwentyOneUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import lombok.Data;

@Data
public class TwentyOneHostExtraInfo extends JsonFy {

    private List<String> pokersOne;

    private static String boomIcon = "💣";

    private static String bjIcon = "🤡";

    private static String fiveIcon = "🐲";

    public String toChooseDisplay(Locale locale) {
        // Each card gets the hidden-card marker from PokerGenerator as a prefix, and the cards are
        // joined by single spaces before filling the hand template.
        return String.format(I18nUtils.getMessage(LanCode.PLAYER_HAND_TEMPLATE, locale),
                pokersOne.stream().map(x -> PokerGenerator.toDisplayHidePoker() + x)
                        .collect(Collectors.joining(" ")));
    }

    public String toEndDisplay(Locale locale) {
        int points = TwentyOneUtils.calculatePoints(pokersOne);
        String displayInfo = pokersOne.stream().map(x -> PokerGenerator.toDisplayHidePoker() + x)
                .collect(Collectors.joining(" "));
        // The checks run in the order bust, blackjack, five-card, so a hand that matches more than
        // one shows only the first matching label.
        if (TwentyOneUtils.isBlowUp(pokersOne)) {
            displayInfo += " (" + boomIcon + I18nUtils.getMessage(LanCode.BUST_TEMPLATE, locale) + ")";
        } else if (TwentyOneUtils.isBlackJack(pokersOne)) {
            displayInfo += " (" + bjIcon + I18nUtils.getMessage(LanCode.BLACKJACK_TEMPLATE, locale) + ")";
        } else if (TwentyOneUtils.isFiveCard(pokersOne)) {
            displayInfo += " (" + fiveIcon + I18nUtils.getMessage(LanCode.FIVE_CARD_DRAGON_TEMPLATE, locale)
                    + ")";
        }
        return String.format(I18nUtils.getMessage(LanCode.PLAYER_HAND_TEMPLATE, locale),
                displayInfo + " " + I18nUtils.getMessage(LanCode.TOTAL_POINTS_TEMPLATE, locale) + points);
    }

    public boolean isPotentialAcePoker() {
        boolean isOnePoker = pokersOne.size() == 1;
        // Expects a non-empty hand, because get(0) is evaluated even when the size is not one.
        boolean ace = TwentyOneUtils.isAce(pokersOne.get(0));
        return isOnePoker && ace;
    }

    public boolean isBlackJack() {
        // Compares the hand type string from TwentyOneUtils with the literal BLACK_JACK.
        return TwentyOneUtils.getHandType(pokersOne).equals("BLACK_JACK");
    }

    public static TwentyOneHostExtraInfo init(TwentyOneGameExtraInfo extraInfo) {
        TwentyOneHostExtraInfo twentyOneHostExtraInfo = new TwentyOneHostExtraInfo();
        twentyOneHostExtraInfo.setPokersOne(new ArrayList<>());
        twentyOneHostExtraInfo.getPokersOne().add(extraInfo.retrievePoker());
        return twentyOneHostExtraInfo;
    }

    public String toChoose() {
        // Serializes only the card list through GsonUtils, not the whole object.
        return GsonUtils.toJsonString(pokersOne);
    }

    // The host keeps drawing until the hand reaches at least 17 points.
    public void takeCards(TwentyOneGameExtraInfo twentyOneGameExtraInfo) {
        // Points are recomputed after every draw, and each draw removes a card from the shared
        // pool, which throws once that pool is empty.
        while (TwentyOneUtils.calculatePoints(pokersOne) < 17) {
            pokersOne.add(twentyOneGameExtraInfo.retrievePoker());
        }
    }
}

/*
 * Unit tests of the doudizhu rules that use no database: Cards deals and sorts a deck, and
 * DdzGameModel decides, from each seat's call status and bid, whose turn to bid it is and who
 * becomes landlord. The table and seat helpers build a three-seat game with base call 1, and the
 * seat service is a Mockito mock.
 */
package com.brabevia.game_bot.doudizhu.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;

import com.brabevia.game_bot.doudizhu.enums.DdzCallStatus;
import com.brabevia.game_bot.doudizhu.enums.DdzRole;
import com.brabevia.game_bot.doudizhu.service.DdzGameItemService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The rules the doudizhu table rests on: dealing, card order, who bids next and who becomes landlord.
 */
class DdzRulesTest {

    /** A table with base call 1 and three seats (ids 1..3, users 101..103) in these call states. */
    private static DdzGameModel table(DdzCallStatus s1, int bet1, DdzCallStatus s2, int bet2, DdzCallStatus s3, int bet3) {
        DdzGameModel game = new DdzGameModel();
        DdzExtraModel extra = DdzExtraModel.init();
        // With base call 1, a bid of 3 is the top bid that ends bidding.
        extra.setBaseCall(1);
        game.setExtraModel(extra);
        List<DdzGameItemModel> items = new ArrayList<>();
        // Listed out of seat order: seats go by item id.
        items.add(seat(3, s3, bet3));
        items.add(seat(1, s1, bet1));
        items.add(seat(2, s2, bet2));
        game.setItems(items);
        return game;
    }

    private static DdzGameItemModel seat(long id, DdzCallStatus status, int bet) {
        DdzGameItemModel item = new DdzGameItemModel();
        item.setId(id);
        item.setUserId(100 + id);
        item.setCallStatus(status);
        item.setBetScore(bet);
        // A Mockito mock, so any model step that writes through the service does nothing.
        item.setGameItemService(mock(DdzGameItemService.class));
        return item;
    }

    @Test
    void dealingGivesSeventeenCardsToEachSeatAndThreeBottomCardsOfOneWholeDeck() {
        InitPoker poker = Cards.initPoker();
        assertEquals(17, poker.getPlayer1().size());
        assertEquals(17, poker.getPlayer2().size());
        assertEquals(17, poker.getPlayer3().size());
        Set<Card> all = new HashSet<>();
        all.addAll(poker.getPlayer1());
        all.addAll(poker.getPlayer2());
        all.addAll(poker.getPlayer3());
        all.add(poker.getOne());
        all.add(poker.getTwo());
        all.add(poker.getThree());
        // 17 × 3 + 3 = 54 cards, and a set of size 54 shows that no card was dealt twice.
        assertEquals(54, all.size());
    }

    @Test
    void cardsSortByRankWithTwoAboveAceAndTheJokersOnTop() {
        List<Card> cards = new ArrayList<>(List.of(Card.of(Cards.JOKER, Cards.BIG), Card.of(Cards.TWO, Cards.SPADE),
                Card.of(Cards.A, Cards.HEART), Card.of(Cards.THREE, Cards.SPADE), Card.of(Cards.JOKER, Cards.SMALL),
                Card.of(Cards.THREE, Cards.DIAMOND)));
        Cards.sort(cards);
        // Cards of equal rank order by suit here, diamond before spade, and the small joker sorts
        // below the big one.
        assertEquals(List.of(Card.of(Cards.THREE, Cards.DIAMOND), Card.of(Cards.THREE, Cards.SPADE), Card.of(Cards.A, Cards.HEART),
                Card.of(Cards.TWO, Cards.SPADE), Card.of(Cards.JOKER, Cards.SMALL), Card.of(Cards.JOKER, Cards.BIG)), cards);
    }

    @Test
    void biddingGoesBySeatUntilTheTopBidOrUntilAllHaveSpoken() {
        DdzCallStatus w = DdzCallStatus.WAITING;
        DdzCallStatus f = DdzCallStatus.FOLLOW;
        DdzCallStatus n = DdzCallStatus.NOT_FOLLOW;
        // The first seat still waiting bids next.
        assertEquals(101L, table(w, 0, w, 0, w, 0).calculateCurrentFollower());
        // Seat 1 bid and seat 2 passed, so seat 3 (user 103), still waiting, bids next.
        assertEquals(103L, table(f, 1, n, 0, w, 0).calculateCurrentFollower());
        // All have spoken with two bidders left: the turn goes to the bidder after the highest.
        assertEquals(101L, table(f, 1, n, 0, f, 2).calculateCurrentFollower());
        // Three times the base call ends the bidding and makes that seat the landlord.
        DdzGameModel topBid = table(f, 1, n, 0, f, 3);
        assertNull(topBid.calculateCurrentFollower());
        assertEquals(103L, topBid.getCurrentMaxBet().getUserId());
        // One bidder left wins with any bid; nobody bidding ends the game.
        DdzGameModel oneBidder = table(f, 2, n, 0, n, 0);
        assertNull(oneBidder.calculateCurrentFollower());
        assertEquals(101L, oneBidder.getCurrentMaxBet().getUserId());
        DdzGameModel noBidder = table(n, 0, n, 0, n, 0);
        assertNull(noBidder.calculateCurrentFollower());
        // With every seat passed, there is no next bidder and hasNoFollowers is true.
        assertTrue(noBidder.hasNoFollowers());
    }

    @Test
    void theLandlordTakesTheThreeBottomCards() {
        DdzGameModel game = table(DdzCallStatus.FOLLOW, 3, DdzCallStatus.WAITING, 0, DdzCallStatus.WAITING, 0);
        InitPoker poker = Cards.initPoker();
        game.getExtraModel().setOne(poker.getOne());
        game.getExtraModel().setTwo(poker.getTwo());
        game.getExtraModel().setThree(poker.getThree());
        // Seat 1 holds its 17 dealt cards before it is elected.
        game.getTargetItem(101L).setCards(poker.getPlayer1());
        game.electAsLord(101L);
        DdzGameItemModel lord = game.getLordItem();
        assertEquals(101L, lord.getUserId());
        assertEquals(DdzRole.LANDLORD, lord.getRole());
        // 17 dealt cards plus the 3 bottom cards make 20.
        assertEquals(20, lord.getCards().size());
        assertTrue(lord.getCards().containsAll(List.of(poker.getOne(), poker.getTwo(), poker.getThree())));
    }
}

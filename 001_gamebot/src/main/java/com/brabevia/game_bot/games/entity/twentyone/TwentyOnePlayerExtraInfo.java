/*
 * Tracks one player's twenty-one round: the first hand, an optional second hand created by a
 * split, the bet on each hand, an insurance flag and amount, the stop flags, and one result
 * summary per hand. init deals two cards from the shared game deck. split, doubleBetAddPoker,
 * getNewPoker and stopCard then act on the "current" hand, which is hand one until stopOne is set
 * and hand two after that. judge compares each hand with the host's hand and stores a
 * ResultSummary for it. The end display and the money totals read those summaries, so they need
 * judge (or set summaries) first.
 */
package com.brabevia.game_bot.games.entity.twentyone;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.brabevia.game_bot.enums.YcResultStatus;
import com.brabevia.game_bot.games.entity.JsonFy;
import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.utils.GsonUtils;
import com.brabevia.game_bot.utils.MoneyUtils;
import com.brabevia.game_bot.utils.PokerGenerator;
import com.brabevia.game_bot.utils.TwentyOneUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Data;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Data
public class TwentyOnePlayerExtraInfo extends JsonFy {
  /**
   * Icons added to a hand's display line for a bust, a blackjack, a five-or-more-card hand, and a
   * stopped hand.
   */
  private static String boomIcon = "💣";
  private static String bjIcon = "🤡";
  private static String fiveIcon = "🐲";
  private static String lingdangIcon = "🔔";

  /**
   * Ranks that count as equal to each other, so that a "10" and a "K" pass isPokerOneTwoCardSame
   * just as two identical ranks do.
   */
  private static List<String> tens =  new ArrayList<String>() {{
    add("10");
    add("J");
    add("Q");
    add("K");
  }};

  /**
   * Maps a hand size to the label code that buildOneChooseDisplay passes into the N-card template;
   * every size from 5 through 20 maps to the same code.
   */
  private static Map<Integer, LanCode> toChineseNumMap = new HashMap<Integer, LanCode>() {
    {
      put(5, LanCode.CARD_NUMBER_5_TEMPLATE);
      put(6, LanCode.CARD_NUMBER_5_TEMPLATE);
      put(7, LanCode.CARD_NUMBER_5_TEMPLATE);
      put(8, LanCode.CARD_NUMBER_5_TEMPLATE);
      put(9, LanCode.CARD_NUMBER_5_TEMPLATE);
      put(10, LanCode.CARD_NUMBER_5_TEMPLATE);
      put(11, LanCode.CARD_NUMBER_5_TEMPLATE);
      put(12, LanCode.CARD_NUMBER_5_TEMPLATE);
      put(13, LanCode.CARD_NUMBER_5_TEMPLATE);
      put(14, LanCode.CARD_NUMBER_5_TEMPLATE);
      put(15, LanCode.CARD_NUMBER_5_TEMPLATE);
      put(16, LanCode.CARD_NUMBER_5_TEMPLATE);
      put(17, LanCode.CARD_NUMBER_5_TEMPLATE);
      put(18, LanCode.CARD_NUMBER_5_TEMPLATE);
      put(19, LanCode.CARD_NUMBER_5_TEMPLATE);
      put(20, LanCode.CARD_NUMBER_5_TEMPLATE);

    }
  };



  /**
   * Card strings of the first hand, compared as raw rank text (see tens); init creates it with two
   * cards.
   */
  private List<String>  pokersOne;
  private String betCashOne;


  /**
   * One insurance flag and amount serve the whole player; judge applies the same pair to both
   * hands.
   */
  private boolean isProtected = false;
  private String protectedMoney = "0";

  /**
   * Set only by split(); the displays require it together with a non-empty pokersTwo before they
   * show hand two.
   */
  private boolean split = false;
  /**
   * A hand stops when stopCard is called or when getNewPoker busts it; every action moves to hand
   * two only after stopOne is true.
   */
  private boolean stopOne = false;
  private ResultSummary pokerOneSummary;


  /**
   * Null until split() creates it, so hand-two checks go through CollectionUtils null-safe
   * emptiness tests.
   */
  private List<String> pokersTwo;
  private String betCashTwo;
  private ResultSummary pokerTwoSummary;
  private boolean stopTwo = false;


  /**
   * Draws two cards in order from the game's deck into hand one; hand two stays null and both stop
   * flags stay false.
   */
  public static TwentyOnePlayerExtraInfo init(TwentyOneGameExtraInfo extraInfo, String betCash) {
    TwentyOnePlayerExtraInfo twentyOnePlayerExtraInfo = new TwentyOnePlayerExtraInfo();
    twentyOnePlayerExtraInfo.setPokersOne(new ArrayList<>());
    twentyOnePlayerExtraInfo.getPokersOne().add(extraInfo.retrievePoker());
    twentyOnePlayerExtraInfo.getPokersOne().add(extraInfo.retrievePoker());
    twentyOnePlayerExtraInfo.betCashOne = betCash;
    return twentyOnePlayerExtraInfo;
  }

  /**
   * The amount is stored as given. Once insured, isInitialState returns false.
   */
  public void protectPlayer(String halfBetCash) {
    this.isProtected = true;
    this.protectedMoney = halfBetCash;
  }


  /**
   * Moves the first card of hand one into a new hand two, then deals one card to hand one and one
   * to hand two, in that order. For example, ["8","8"] becomes ["8", x] and ["8", y]. Hand two
   * gets the same bet as hand one, and the method returns that bet. The hand size is not checked
   * here, but remove(0) needs at least one card.
   */
  public String split(TwentyOneGameExtraInfo twentyOneGameExtraInfo) {
    String removed = pokersOne.remove(0);
    this.pokersTwo = new ArrayList<>();
    pokersTwo.add(removed);
    pokersOne.add(twentyOneGameExtraInfo.retrievePoker());
    pokersTwo.add(twentyOneGameExtraInfo.retrievePoker());
    this.betCashTwo = betCashOne;
    this.split = true;
    return betCashTwo;
  }

  /**
   * True only for an untouched deal: exactly two cards, nothing stopped, no second hand and no
   * insurance.
   */
  public boolean isInitialState() {
    boolean isTwoPokers = pokersOne.size() == 2;
    boolean isNotStopOne = !stopOne;
    boolean twoCardIsEmpty = CollectionUtils.isEmpty(pokersTwo);
    boolean isNotStopTwo = !stopTwo;
    boolean isNotProtected = !isProtected;
    return isTwoPokers && isNotStopOne &&  twoCardIsEmpty && isNotStopTwo && isNotProtected;
  }

  /**
   * In the expression, && binds tighter than ||, so the tens test runs as one pair. Cards 0 and 1
   * are read before the size result is applied, so hand one must hold at least two cards.
   */
  public boolean isPokerOneTwoCardSame() {
    boolean isTwoPokers = pokersOne.size() == 2;
    boolean isNotStopOne = !stopOne;
    boolean twoCardSame =  pokersOne.get(0).equals(pokersOne.get(1)) ||
        tens.contains(pokersOne.get(0)) && tens.contains(pokersOne.get(1));
    return twoCardSame && isNotStopOne && isTwoPokers;
  }

  /**
   * When no second hand exists, stopTwo is ignored, so a stopTwo set by stopCard on an unsplit
   * player has no effect here.
   */
  public boolean isAllStop() {
    if (CollectionUtils.isNotEmpty(pokersTwo)) {
      return stopOne && stopTwo;
    } else {
      return stopOne;
    }
  }

  /**
   * Every existing hand must hold five or more cards.
   */
  public boolean isAllFiveCards() {
    if (CollectionUtils.isNotEmpty(pokersTwo)) {
      return pokersOne.size() >=5 && pokersTwo.size() >=5;
    } else {
      return pokersOne.size() >=5;
    }
  }


  /**
   * True when the active hand has exactly two cards. getCurrentPokerBetCash and doubleBetAddPoker
   * use the same tests to pick the hand.
   */
  public boolean isCurrentTwoCard() {
    if (!isStopOne() && pokersOne.size() == 2) {
      return true;
    }
    if (isStopOne() && CollectionUtils.isNotEmpty(pokersTwo) && !isStopTwo()  && pokersTwo.size() == 2) {
      return true;
    }
    return false;
  }

  /**
   * Stops hand one first and hand two on the next call, whether or not a second hand exists.
   * Returns false only when both flags were already set.
   */
  public boolean stopCard() {
    if (!stopOne) {
      stopOne = true;
      return true;
    } else if (!stopTwo) {
      this.stopTwo = true;
      return true;
    } else {
      return false;
    }
  }

  /**
   * Shows each hand with its bet while play is still in progress. An empty or null hand one shows
   * the placeholder instead.
   */
  public String toChooseDisplay(Locale locale) {

    if (CollectionUtils.isEmpty(pokersOne)) {
      return "🕒 " + I18nUtils.getMessage(LanCode.NOT_SELECTED, locale);
    }

    StringBuilder sb  = new StringBuilder();
    sb.append(String.format(I18nUtils.getMessage(LanCode.PLAYER_HAND1_TEMPLATE, locale),
        buildOneChooseDisplay(pokersOne, stopOne, locale))).append("\n");
    sb.append(String.format(I18nUtils.getMessage(LanCode.BET_TEMPLATE, locale), "+$"+MoneyUtils.formatMoney(betCashOne))).append("\n");
    if (split && CollectionUtils.isNotEmpty(pokersTwo)) {
      sb.append("\n");
      sb.append(String.format(I18nUtils.getMessage(LanCode.PLAYER_HAND2_TEMPLATE, locale),  buildOneChooseDisplay(pokersTwo, stopTwo, locale))).append("\n");
      sb.append(String.format(I18nUtils.getMessage(LanCode.BET_TEMPLATE, locale), "+$"+MoneyUtils.formatMoney(betCashTwo))).append("\n");
    }
    return sb.toString();
  }



  /**
   * Needs pokerOneSummary, and also pokerTwoSummary when the player has split. For each hand it
   * shows the cards, a bet line chosen by status, an insurance line when protect is not "0", and a
   * win line when win is positive.
   */
  public String toEndDisplay(Locale locale) {
    if (CollectionUtils.isEmpty(pokersOne)) {
      return "🕒 " + I18nUtils.getMessage(LanCode.NOT_SELECTED, locale);
    }

    StringBuilder sb = new StringBuilder();
    sb.append(String.format(I18nUtils.getMessage(LanCode.PLAYER_HAND1_TEMPLATE, locale),
        buildOneChooseDisplay(pokersOne, stopOne, locale))).append("\n");

    if (pokerOneSummary.getResultStatus() == YcResultStatus.REVERT) {
      sb.append(String.format(I18nUtils.getMessage(LanCode.BET_REVOKE_TEMPLATE, locale),
          pokerOneSummary.getBetDisplay())).append("\n");
    } else if (pokerOneSummary.getResultStatus() == YcResultStatus.REVERT_HALF) {
      sb.append(String.format(I18nUtils.getMessage(LanCode.BET_REVOKE_HALF_TEMPLATE, locale),
          pokerOneSummary.getBetDisplay())).append("\n");
    } else if (pokerOneSummary.getResultStatus() == YcResultStatus.LOSE) {
      sb.append(String.format(I18nUtils.getMessage(LanCode.BET_LOSE_TEMPLATE, locale),
          pokerOneSummary.getBetDisplay())).append("\n");
    } else {
      // WIN and any status not matched above use the refund template; getBetDisplay shows +$bet
      // for WIN.
      sb.append(String.format(I18nUtils.getMessage(LanCode.BET_REFUND_TEMPLATE, locale),
          pokerOneSummary.getBetDisplay())).append("\n");
    }
    if (!pokerOneSummary.getProtect().equals("0")) {
      sb.append(String.format(I18nUtils.getMessage(LanCode.INSURANCE_TEMPLATE, locale),
          pokerOneSummary.getProtectDisplay())).append("\n");
    }

    // The win must be both not the literal "0" and greater than zero, so zero or negative wins add
    // no line.
    if (!pokerOneSummary.getWin().equals("0") && MoneyUtils.isBigThan(pokerOneSummary.getWin(), "0")) {
      sb.append(pokerOneSummary.getWinDisplay(locale)).append("\n");
    }

    if (split && CollectionUtils.isNotEmpty(pokersTwo)) {
      sb.append("\n");
      sb.append(String.format(I18nUtils.getMessage(LanCode.PLAYER_HAND2_TEMPLATE, locale),
          buildOneChooseDisplay(pokersTwo, stopTwo, locale))).append("\n");
      if (pokerTwoSummary.getResultStatus() == YcResultStatus.REVERT) {
        sb.append(String.format(I18nUtils.getMessage(LanCode.BET_REVOKE_TEMPLATE, locale),
            pokerTwoSummary.getBetDisplay())).append("\n");
      } else if (pokerTwoSummary.getResultStatus() == YcResultStatus.REVERT_HALF) {
        sb.append(String.format(I18nUtils.getMessage(LanCode.BET_REVOKE_HALF_TEMPLATE, locale),
            pokerTwoSummary.getBetDisplay())).append("\n");
      } else if (pokerTwoSummary.getResultStatus() == YcResultStatus.LOSE) {
        sb.append(String.format(I18nUtils.getMessage(LanCode.BET_LOSE_TEMPLATE, locale),
            pokerTwoSummary.getBetDisplay())).append("\n");
      } else {
        sb.append(String.format(I18nUtils.getMessage(LanCode.BET_REFUND_TEMPLATE, locale),
            pokerTwoSummary.getBetDisplay())).append("\n");
      }
      if (!pokerTwoSummary.getProtect().equals("0")) {
        sb.append(String.format(I18nUtils.getMessage(LanCode.INSURANCE_TEMPLATE, locale),
            pokerTwoSummary.getProtectDisplay())).append("\n");
      }
      if (!pokerTwoSummary.getWin().equals("0") && MoneyUtils.isBigThan(pokerTwoSummary.getWin(), "0")) {
        sb.append(pokerTwoSummary.getWinDisplay(locale)).append("\n");
      }
    }
    return sb.toString();
  }

  /**
   * Prefixes each card with the hidden-card marker and joins the cards with spaces. It adds at
   * most one label, checked in the order bust, blackjack, five cards, more than five, then appends
   * the point total and the bell if the hand is stopped.
   */
  private String buildOneChooseDisplay(List<String> pokers, boolean isStop, Locale locale) {
    int points = TwentyOneUtils.calculatePoints(pokers);
    String displayInfo = pokers.stream().map(x-> PokerGenerator.toDisplayHidePoker() + x).collect(Collectors.joining(" "));
    if (TwentyOneUtils.isBlowUp(pokers)) {
      displayInfo = displayInfo + " (" + boomIcon + I18nUtils.getMessage(LanCode.BUST_TEMPLATE, locale) + ")";
    } else if (TwentyOneUtils.isBlackJack(pokers)) {
      displayInfo = displayInfo + " (" + bjIcon + I18nUtils.getMessage(LanCode.BLACKJACK_TEMPLATE, locale) + ")";
    } else if (TwentyOneUtils.isFiveCard(pokers)) {
      displayInfo = displayInfo + " (" + fiveIcon + I18nUtils.getMessage(LanCode.FIVE_CARD_DRAGON_TEMPLATE, locale) + ")";
    } else if (TwentyOneUtils.isMoreThanFiveCard(pokers)) {
      // Looks up the size label through toChineseNumMap, which covers hand sizes 5 to 20.
      displayInfo = displayInfo + " (" + fiveIcon + String.format(I18nUtils.getMessage(LanCode.N_CARD_DRAGON_TEMPLATE, locale),
          I18nUtils.getMessage(toChineseNumMap.get(pokers.size()), locale)) + ")";
    }

    String resultStr = displayInfo + " " + I18nUtils.getMessage(LanCode.TOTAL_POINTS_TEMPLATE, locale) + points;
    if (isStop) {
      resultStr = resultStr  + " " + lingdangIcon;
    }
    return resultStr;
  }


  /**
   * Serializes both hands as a two-element list; the second element is pokersTwo, which is null
   * before a split.
   */
  public String toChoose() {
    return GsonUtils.toJsonString(Lists.newArrayList(pokersOne, pokersTwo));
  }

  /**
   * Guava checkArgument throws IllegalArgumentException with the given message when its condition
   * is false. This check requires an unstopped two-card hand one and an unstopped hand two.
   */
  private  boolean isPokerOneBlackJack() {
    Preconditions.checkArgument(pokersOne.size() == 2, "not size is 2");
    Preconditions.checkArgument(!stopOne, "one pokers not stop");
    Preconditions.checkArgument(!stopTwo,"two pokers not stop");
    return TwentyOneUtils.isBlackJack(pokersOne);
  }

  private  boolean isPokerTwoBlackJack() {
    Preconditions.checkArgument(pokersTwo.size() == 2, "not size is 2");
    Preconditions.checkArgument(!stopTwo, "two pokers not stop");
    return TwentyOneUtils.isBlackJack(pokersTwo);
  }

  /**
   * Picks the bet of the active two-card hand with the same tests as isCurrentTwoCard, and throws
   * when no hand qualifies.
   */
  public String getCurrentPokerBetCash() {
    if (!isStopOne() && pokersOne.size() == 2) {
      return betCashOne;
    } else if (!isStopTwo() && CollectionUtils.isNotEmpty(pokersTwo)  && pokersTwo.size() == 2) {
      return betCashTwo;
    } else {
      throw new RuntimeException("cant get current poker bet cash");
    }
  }

  /**
   * Adds exactly one card to the active two-card hand and adds extraBetCash to that hand's bet.
   * The hand is not stopped here, so the caller has to call stopCard if play on it should end.
   * Throws when no unstopped two-card hand exists.
   */
  public void  doubleBetAddPoker(TwentyOneGameExtraInfo twentyOneGameExtraInfo, String extraBetCash) {
    if (!isStopOne() && pokersOne.size() == 2) {
      pokersOne.add(twentyOneGameExtraInfo.retrievePoker());
      betCashOne = MoneyUtils.add(betCashOne, extraBetCash);
    } else if (!isStopTwo() && CollectionUtils.isNotEmpty(pokersTwo)  && pokersTwo.size() == 2) {
      pokersTwo.add(twentyOneGameExtraInfo.retrievePoker());
      betCashTwo = MoneyUtils.add(betCashTwo, extraBetCash);
    } else {
      throw new RuntimeException("cat get current poker from game extra deck pool");
    }
  }

  /**
   * Hits the first unstopped hand. A bust stops that hand at once, so the next hit goes to hand
   * two. Throws when neither hand can take a card.
   */
  public String getNewPoker(TwentyOneGameExtraInfo twentyOneGameExtraInfo) {
    if (!isStopOne()) {
      String newPoker = twentyOneGameExtraInfo.retrievePoker();
      pokersOne.add(newPoker);
      if (TwentyOneUtils.isBlowUp(pokersOne)) {
        stopOne = true;
      }
      return newPoker;
    } else if (CollectionUtils.isNotEmpty(pokersTwo)  && !isStopTwo()) {
      String newPoker = twentyOneGameExtraInfo.retrievePoker();
      pokersTwo.add(newPoker);
      if (TwentyOneUtils.isBlowUp(pokersTwo)) {
        stopTwo = true;
      }
      return newPoker;
    } else {
      throw new RuntimeException("cant get extra poker");
    }
  }


  /**
   * Without a split it uses hand one's transfer. After a split it adds both bets to the sum of
   * both pure wins. For example, bets 100 and 100 with pure wins 150 and -100 give 200 + 50 = 250.
   */
  public  String calculateTotalUserMoneyTransfer() {
    if (pokerTwoSummary == null) {
      return pokerOneSummary.getUserMoneyTransfer();
    } else {
      String moneyPureWinOne = pokerOneSummary.getMoneyPureWin();
      String moneyPureWinTwo = pokerTwoSummary.getMoneyPureWin();
      String add = MoneyUtils.add(moneyPureWinOne, moneyPureWinTwo);
      String betOne = pokerOneSummary.getBet();
      String betTwo = pokerTwoSummary.getBet();
      return MoneyUtils.add(MoneyUtils.add(betOne, betTwo), add);
    }
  }

  /**
   * Sums the bot side of each hand; with no second summary only hand one counts.
   */
  public String calculateTotalBotMoneyTransfer() {
    if (pokerTwoSummary == null) {
      return pokerOneSummary.getBotMoneyTransfer();
    } else {
      String botMoneyWinOne = pokerOneSummary.getBotMoneyTransfer();
      String botMoneyWinTwo = pokerTwoSummary.getBotMoneyTransfer();
      return MoneyUtils.add(botMoneyWinOne, botMoneyWinTwo);
    }
  }


  /**
   * Fixed pairs decide first: two WINs or WIN with REVERT give WIN, two REVERTs give REVERT, and
   * LOSE with LOSE or REVERT gives LOSE. Every other pair, such as WIN with LOSE or any
   * REVERT_HALF, uses the sign of the summed pure wins. For example, WIN at +150 and LOSE at -100
   * give 50 > 0, so WIN.
   */
  public YcResultStatus calculateTotalResult() {
    if (pokerTwoSummary == null) {
      return pokerOneSummary.resultStatus;
    }
    YcResultStatus resultStatusOne = pokerOneSummary.resultStatus;
    YcResultStatus resultStatusTwo = pokerTwoSummary.resultStatus;
    String moneyPureWinOne = pokerOneSummary.getMoneyPureWin();
    String moneyPureWinTwo = pokerTwoSummary.getMoneyPureWin();
    String add = MoneyUtils.add(moneyPureWinOne, moneyPureWinTwo);

    if (resultStatusOne == YcResultStatus.WIN && resultStatusTwo == YcResultStatus.WIN) {
      return YcResultStatus.WIN;
    } else if (resultStatusOne == YcResultStatus.REVERT && resultStatusTwo == YcResultStatus.REVERT) {
      return YcResultStatus.REVERT;
    } else if (resultStatusOne == YcResultStatus.WIN && resultStatusTwo == YcResultStatus.REVERT) {
      return YcResultStatus.WIN;
    } else if (resultStatusOne == YcResultStatus.REVERT && resultStatusTwo == YcResultStatus.WIN) {
      return YcResultStatus.WIN;
    } else if (resultStatusOne == YcResultStatus.LOSE && resultStatusTwo == YcResultStatus.LOSE) {
      return YcResultStatus.LOSE;
    } else if (resultStatusOne == YcResultStatus.LOSE && resultStatusTwo == YcResultStatus.REVERT) {
      return YcResultStatus.LOSE;
    } else if (resultStatusOne == YcResultStatus.REVERT&& resultStatusTwo == YcResultStatus.LOSE) {
      return YcResultStatus.LOSE;
    } else {
      // This is an exact string match, so only a sum that MoneyUtils.add renders as "0" returns
      // REVERT here.
      if (add.equals("0")) {
        return YcResultStatus.REVERT;
      } else if (MoneyUtils.isBigThan(add, "0")) {
        return YcResultStatus.WIN;
      } else {
        return YcResultStatus.LOSE;
      }

    }
  }

  /**
   * Adds the money returned for each judged hand.
   */
  public String getUserMoneyBack() {
    String moneyBack = pokerOneSummary.getUserMoneyBack();
    if (pokerTwoSummary != null) {
      String userMoneyBack2 = pokerTwoSummary.getUserMoneyBack();
      moneyBack = MoneyUtils.add(moneyBack, userMoneyBack2);
    }
    return moneyBack;
  }


  /**
   * Each hand is compared against the host's first hand, and a second summary is built only when
   * hand two has cards.
   */
  public void judge(TwentyOneHostExtraInfo hostExtraInfo) {
    this.pokerOneSummary = buildSummary(this.pokersOne, this.betCashOne, this.isProtected, this.protectedMoney,hostExtraInfo);
    if (CollectionUtils.isNotEmpty(pokersTwo)) {
      this.pokerTwoSummary = buildSummary(this.pokersTwo, betCashTwo, this.isProtected, this.protectedMoney,hostExtraInfo);
    }
  }

  /**
   * The parameters shadow the fields of the same names, so hand two is judged by passing its own
   * cards and bet. The sign of compare picks tie, win or loss.
   */
  private ResultSummary buildSummary(List<String> pokersOne, String betCashOne, boolean isProtected, String protectedMoney, TwentyOneHostExtraInfo hostExtraInfo) {
    int compare = TwentyOneUtils.compare(pokersOne, hostExtraInfo.getPokersOne());
    ResultSummary summary = new ResultSummary();
    summary.setBet(betCashOne);

    if (compare == 0) {
      if (isProtected) {
        summary.setProtect("-"+protectedMoney);
      }
      summary.setWin("0");
      // On a tie, a busted player hand gets REVERT_HALF (half the bet back) and any other hand
      // gets REVERT. Insurance is recorded as a loss.
      summary.setResultStatus(TwentyOneUtils.isBlowUp(pokersOne) ? YcResultStatus.REVERT_HALF : YcResultStatus.REVERT);
    } else if (compare > 0) {
      String multi = TwentyOneUtils.getMulti(pokersOne);
      if (isProtected) {
        summary.setProtect("-"+protectedMoney);
      }
      // The win is the bet multiplied by the hand's multiplier from TwentyOneUtils.getMulti.
      String winMoney = MoneyUtils.multiplyDecimal(betCashOne, multi);
      summary.setWin(winMoney);
      summary.setResultStatus(YcResultStatus.WIN);
    } else {
      // compare < 0
      if (hostExtraInfo.isPotentialAcePoker() && hostExtraInfo.isBlackJack()) {
        if (isProtected) {
          summary.setProtect(MoneyUtils.multiplyInt(protectedMoney, "2"));
        }
      } else {
        if (isProtected) {
          summary.setProtect("-"+protectedMoney);
        }
      }
      summary.setWin("0");
      summary.setResultStatus(YcResultStatus.LOSE);
    }
    return summary;
  }




  /**
   * Holds one hand's outcome. protect is signed: negative means insurance was lost, positive means
   * a payout, and blank reads as "0". bet and win are the hand's money values.
   */
  @Data
  public static class ResultSummary {
    private String protect;
    private String bet;
    private String win;
    private YcResultStatus resultStatus;

    /**
     * WIN and REVERT show the full bet as a gain, and REVERT_HALF shows floorDivideInt(bet, 2).
     * Any other status shows the bet struck through with <del>.
     */
    public String getBetDisplay() {
      if (resultStatus == YcResultStatus.WIN || resultStatus == YcResultStatus.REVERT) {
        return "+$" + MoneyUtils.formatMoney(this.bet);
      } else if (resultStatus == YcResultStatus.REVERT_HALF){
        return "+$" + MoneyUtils.formatMoney(MoneyUtils.floorDivideInt(this.bet, "2"));
      }  else {
        return "<del>-$" + MoneyUtils.formatMoney(this.bet) + "</del>";
      }
    }

    /**
     * Zero or negative insurance is shown struck through with its absolute value.
     */
    public String getProtectDisplay() {
      String protect = getProtect();
      if (MoneyUtils.isBigThan(protect, "0")) {
        return "+$" + MoneyUtils.formatMoney( protect );
      } else {
        return "<del>-$" + MoneyUtils.formatMoney( MoneyUtils.toAbsolute(protect) )+ "</del>";
      }
    }

    /**
     * A positive win shows the pure win, which is win plus protect, rather than the raw win.
     */
    public String getWinDisplay(Locale locale) {
      String win = getWin();
      if (MoneyUtils.isBigThan(win, "0")) {
        //加大算赢了
        return String.format(I18nUtils.getMessage(LanCode.BOLD_WIN_TEMPLATE, locale), MoneyUtils.formatMoney(getMoneyPureWin()));
      } else {
        return  String.format(I18nUtils.getMessage(LanCode.BOLD_LOSE_TEMPLATE, locale), MoneyUtils.formatMoney(MoneyUtils.toAbsolute(win)));
      }
    }


    public String getWin() {
      if (StringUtils.isBlank(this.win)) {
        return "0";
      }
      return this.win;
    }

    /**
     * Same blank-to-"0" rule as getWin; the display and money methods read protect through this
     * getter.
     */
    public String getProtect() {
      if (StringUtils.isBlank(this.protect)) {
        return "0";
      }
      return this.protect;
    }

    /**
     * REVERT returns the full bet, REVERT_HALF returns floorDivideInt(bet, 2), and WIN returns bet
     * + win. LOSE returns only a positive insurance payout, otherwise "0".
     */
    public String getUserMoneyBack() {
      String moneyBack = "0";
      if (resultStatus == YcResultStatus.REVERT) {
        moneyBack = this.bet;
      }
      if (resultStatus == YcResultStatus.REVERT_HALF) {
        moneyBack = MoneyUtils.floorDivideInt(this.bet, "2");
      }
      if (resultStatus == YcResultStatus.WIN) {
        moneyBack = MoneyUtils.add(this.bet, this.win);
      }
      if (resultStatus == YcResultStatus.LOSE) {
        String protect = getProtect();
        if (MoneyUtils.isBigThan(protect, "0")) {
          moneyBack = protect;
        }
      }
      return moneyBack;
    }



    /**
     * REVERT gives bet + protect and WIN gives bet + protect + win. LOSE gives bet minus a
     * positive payout, or bet plus a lost premium; for example, bet 100 with protect -50 gives
     * 150. REVERT_HALF stays "0".
     */
    public String getUserMoneyTransfer() {
      String moneyTransfer = "0";
      if (resultStatus == YcResultStatus.REVERT) {
        moneyTransfer = MoneyUtils.add(this.bet, getProtect());
      }
      if (resultStatus == YcResultStatus.WIN) {
        moneyTransfer = MoneyUtils.add(MoneyUtils.add(this.bet, getProtect()), this.win);
      }
      if (resultStatus == YcResultStatus.LOSE) {
        String protect = getProtect();
        if (MoneyUtils.isBigThan(protect, "0")) {
           moneyTransfer =  MoneyUtils.subtract(this.bet, protect);
        } else {
          moneyTransfer = MoneyUtils.add(this.bet, MoneyUtils.toAbsolute(protect));
        }

      }
      return moneyTransfer;
    }


    /**
     * The player's net result for this hand. REVERT gives protect, and REVERT_HALF gives protect
     * minus the forfeited part, bet - floorDivideInt(bet, 2). WIN gives win + protect; for
     * example, 150 and -50 give 100. LOSE is negated by prefixing "-" to the same amount as in
     * getUserMoneyTransfer.
     */
    public String getMoneyPureWin() {
      String moneyPureWin = "0";
      if (resultStatus == YcResultStatus.REVERT) {
        moneyPureWin = getProtect();
      }
      if (resultStatus == YcResultStatus.REVERT_HALF) {
        moneyPureWin = getProtect();
        moneyPureWin = MoneyUtils.subtract(moneyPureWin, MoneyUtils.subtract(this.bet, MoneyUtils.floorDivideInt(this.bet, "2")));
      }
      if (resultStatus == YcResultStatus.WIN) {
        moneyPureWin = MoneyUtils.add(this.win, getProtect());
      }
      if (resultStatus == YcResultStatus.LOSE) {
        String protect = getProtect();
        if (MoneyUtils.isBigThan(protect, "0")) {
          moneyPureWin = "-" + MoneyUtils.subtract(this.bet, protect);
        } else {
          moneyPureWin =  "-" + MoneyUtils.add(this.bet, MoneyUtils.toAbsolute(protect));
        }
      }
      return moneyPureWin;
    }

    /**
     * The bot pays out win + protect on a WIN, written as a "-" prefix. It receives the same
     * amount as the user transfer on a LOSE, and the absolute protect on a REVERT. REVERT_HALF
     * gives "0".
     */
    public String getBotMoneyTransfer() {
      String moneyTransfer2Bot = "0";
      if (resultStatus == YcResultStatus.WIN) {
        moneyTransfer2Bot = "-" + MoneyUtils.add(this.win, getProtect());
      }
      if (resultStatus == YcResultStatus.LOSE) {
        String protect = getProtect();
        if (MoneyUtils.isBigThan(protect, "0")) {
          moneyTransfer2Bot = MoneyUtils.subtract(this.bet, protect);
        } else {
          moneyTransfer2Bot = MoneyUtils.add(this.bet, MoneyUtils.toAbsolute(protect));
        }
      }
      if (resultStatus == YcResultStatus.REVERT) {
        moneyTransfer2Bot = MoneyUtils.toAbsolute(getProtect());
      }
      return moneyTransfer2Bot;
    }
  }
}

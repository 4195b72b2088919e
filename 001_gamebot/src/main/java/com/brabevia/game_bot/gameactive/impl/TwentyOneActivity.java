/*
 * Pays extra jackpot bonuses after a finished twenty-one game and announces each kind of win in
 * the chat. It first checks that the given game is among the chat's latest finished games of this
 * type, then loads each player's record for it and fetches every player's user once. Seven
 * independent sections then scan the same player list and record map, one per special hand
 * pattern. Each section adds up the money-back of a winning player's qualifying hands, including
 * the second hand after a split, and hands any positive total to retryAddBonus with a factor
 * string. It then sends one localized message listing that section's matched users, if any.
 */
package com.brabevia.game_bot.gameactive.impl;

import com.brabevia.game_bot.enums.GameType;
import com.brabevia.game_bot.enums.YcResultStatus;
import com.brabevia.game_bot.gameactive.BaseActivity;
import com.brabevia.game_bot.games.entity.twentyone.TwentyOnePlayerExtraInfo;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.models.GameModel;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.models.YcGameExtModel;
import com.brabevia.game_bot.models.YcGameModel;
import com.brabevia.game_bot.utils.MoneyUtils;
import com.brabevia.game_bot.utils.TwentyOneUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class TwentyOneActivity extends BaseActivity {

  /**
   * Used only to warn when the requested game is not among the recent finished games.
   */
  private static final Logger log = LoggerFactory.getLogger(TwentyOneActivity.class);

  /**
   * chatId drives both the game query and the reply target, messageId is passed along to every
   * sendMessage call, and uuid selects the game whose players are checked.
   */
  @Override
  public void invoke(long chatId, Integer messageId, String uuid) {

    // canInvoke must pass before any query runs; otherwise the method ends with no bonus and no
    // message.
    if (!canInvoke(chatId)) {
      return;
    }

    //最近的30个游戏
    List<GameModel> games = gameService.queryLatestFinishedGames(chatId, getType(), 30);
    // A uuid outside the 30 newest finished games of this type, or one not yet finished, ends the
    // call after a warning. This check also guarantees that the findFirst().get() below finds a
    // match.
    if (games.stream().noneMatch(gameModel -> gameModel.getUuid().equals(uuid))) {
      log.warn("no current game uuid was found for uuid = {}", uuid);
      return;
    }

    // After the sort, ids run from highest to lowest, so findFirst later picks the highest-id game
    // carrying the uuid.
    games.sort(Comparator.comparing(GameModel::getId).reversed());

    //每个游戏的全局信息
    Map<String, List<YcGameExtModel>> uuid2GamesMap = new HashMap<>();
    //用户信息缓存
    Map<Long, UserModel> cacheUsers = new HashMap<>();

    // Each of the loaded games has its records fetched and kept by uuid, but only the current
    // game's list is read below.
    for (GameModel game : games) {
      List<YcGameExtModel> ycGameExtModels = ycGameService.listAllByUuid(game.getUuid());
      uuid2GamesMap.put(game.getUuid(), ycGameExtModels);
    }

    GameModel currentGame = games.stream().filter(game -> game.getUuid().equals(uuid)).findFirst().get();
    // The game's own locale, not the chat's, is used for every jackpot message built below.
    Locale lang = currentGame.getLang();
    List<YcGameExtModel> currentYcGameModels = uuid2GamesMap.get(uuid);

    // Keyed by user id for the per-section lookups; entries whose id is not above zero are left
    // out, and Collectors.toMap throws IllegalStateException if two records share a user id.
    Map<Long, YcGameExtModel> currentYcGameModelsMap = currentYcGameModels.stream().filter(ycGameExtModel -> ycGameExtModel.getUserId() > 0).collect(Collectors.toMap(YcGameModel::getUserId, Function.identity()));

    // These three collections share the same user-id keys and are filled together in the loop
    // below.
    List<UserModel> currentUsers = new ArrayList<>();
    Map<Long, YcResultStatus> currentUsersStatus = new HashMap<>();
    Map<Long, String> currentUsersBet = new HashMap<>();

    for (YcGameExtModel currentYcGameModel : currentYcGameModels) {
      Long userId = currentYcGameModel.getUserId();
      // Records with a negative user id are skipped, so they never reach currentUsers or any bonus
      // section.
      if (userId < 0) {
        continue;
      }
      // cacheUsers means each distinct user id is queried from userService only once per call.
      currentUsers.add(cacheUsers.computeIfAbsent(userId, uid -> userService.queryUser(uid)));
      currentUsersStatus.put(userId, currentYcGameModel.toResultStatus());
      currentUsersBet.put(userId, currentYcGameModel.getBetCash());
    }

    //中奖玩家和奖励
    List<UserModel> matchedUsersFor5long = new ArrayList<>();
    // The matched list and bonus map for this section are filled only through retryAddBonus, which
    // receives both.
    Map<Long, String> bonusMapFor5long = new HashMap<>();

    // Every section iterates currentUsers in record order, so users appear in each message in that
    // order.
    for (UserModel currentUser : currentUsers) {
      Long userId = currentUser.getUserId();
      YcGameExtModel ycGameExtModel = currentYcGameModelsMap.get(userId);
      // Only winning records are examined; a losing player never qualifies, whatever the hand.
      if (ycGameExtModel.isWin()) {
        TwentyOnePlayerExtraInfo playerExtraInfo = ycGameExtModel.get21PlayerExtraInfo();

        // winMoney is a decimal string that is summed through MoneyUtils rather than as a
        // primitive number.
        String winMoney = "0";

        // In this section the only test on the first hand is TwentyOneUtils.isFiveCard; there is
        // no separate size or bust test.
        if (TwentyOneUtils.isFiveCard(playerExtraInfo.getPokersOne())) {
          winMoney = MoneyUtils.add(winMoney, playerExtraInfo.getPokerOneSummary().getUserMoneyBack());
        }

        // The second hand is looked at only when the player split. If both hands qualify, their
        // money-back values are summed into one call; for example, values of 20 and 15 give a
        // winMoney of 35.
        if (playerExtraInfo.isSplit() && TwentyOneUtils.isFiveCard(playerExtraInfo.getPokersTwo())) {
          winMoney = MoneyUtils.add(winMoney, playerExtraInfo.getPokerTwoSummary().getUserMoneyBack());
        }

        // The comparison against zero is strict, so a zero total skips retryAddBonus and the user
        // is not listed.
        if (MoneyUtils.isBigThan(winMoney, "0")) {
          retryAddBonus(currentUser, winMoney, "0.1", bonusMapFor5long, matchedUsersFor5long);
        }
      }
    }

    // Each section sends its own message and only when something matched; an empty section stays
    // silent.
    if (CollectionUtils.isNotEmpty(matchedUsersFor5long)) {
      sendMessage(buildTextMessage(LanCode.FIVE_DRAGON_VICTORY_JACKPOT, matchedUsersFor5long, bonusMapFor5long, lang), messageId, chatId);
    }

    //6牌不爆
    List<UserModel> matchedUsersFor6NoBurst = new ArrayList<>();
    // The sections are independent, so a hand that matches several patterns is passed to
    // retryAddBonus once for each section it matches.
    Map<Long, String> bonusMapFor6NoBurst = new HashMap<>();

    for (UserModel currentUser : currentUsers) {
      Long userId = currentUser.getUserId();
      YcGameExtModel ycGameExtModel = currentYcGameModelsMap.get(userId);
      if (ycGameExtModel.isWin()) {
        TwentyOnePlayerExtraInfo playerExtraInfo = ycGameExtModel.get21PlayerExtraInfo();

        String winMoney = "0";

        // The hand qualifies when it is not bust and holds exactly six cards according to
        // getHandSize.
        if (!TwentyOneUtils.isBlowUp(playerExtraInfo.getPokersOne()) && TwentyOneUtils.getHandSize(playerExtraInfo.getPokersOne()) == 6) {
          winMoney = MoneyUtils.add(winMoney, playerExtraInfo.getPokerOneSummary().getUserMoneyBack());
        }

        if (playerExtraInfo.isSplit() && !TwentyOneUtils.isBlowUp(playerExtraInfo.getPokersTwo()) && TwentyOneUtils.getHandSize(playerExtraInfo.getPokersTwo()) == 6) {
          winMoney = MoneyUtils.add(winMoney, playerExtraInfo.getPokerTwoSummary().getUserMoneyBack());
        }

        if (MoneyUtils.isBigThan(winMoney, "0")) {
          retryAddBonus(currentUser, winMoney, "0.1", bonusMapFor6NoBurst, matchedUsersFor6NoBurst);
        }

      }
    }

    if (CollectionUtils.isNotEmpty(matchedUsersFor6NoBurst)) {
      sendMessage(buildTextMessage(LanCode.SIX_CARD_NO_BUST_JACKPOT, matchedUsersFor6NoBurst, bonusMapFor6NoBurst, lang), messageId, chatId);
    }

    //7牌不爆
    List<UserModel> matchedUsersFor7NoBurst = new ArrayList<>();
    // This section repeats the six-card logic with a size of exactly seven.
    Map<Long, String> bonusMapFor7NoBurst = new HashMap<>();

    for (UserModel currentUser : currentUsers) {
      Long userId = currentUser.getUserId();
      YcGameExtModel ycGameExtModel = currentYcGameModelsMap.get(userId);
      if (ycGameExtModel.isWin()) {
        TwentyOnePlayerExtraInfo playerExtraInfo = ycGameExtModel.get21PlayerExtraInfo();

        String winMoney = "0";

        // A non-bust seven-card hand qualifies; a six-card hand only counts in the section above.
        if (!TwentyOneUtils.isBlowUp(playerExtraInfo.getPokersOne()) && TwentyOneUtils.getHandSize(playerExtraInfo.getPokersOne()) == 7) {
          winMoney = MoneyUtils.add(winMoney, playerExtraInfo.getPokerOneSummary().getUserMoneyBack());
        }

        if (playerExtraInfo.isSplit() && !TwentyOneUtils.isBlowUp(playerExtraInfo.getPokersTwo()) && TwentyOneUtils.getHandSize(playerExtraInfo.getPokersTwo()) == 7) {
          winMoney = MoneyUtils.add(winMoney, playerExtraInfo.getPokerTwoSummary().getUserMoneyBack());
        }

        if (MoneyUtils.isBigThan(winMoney, "0")) {
          retryAddBonus(currentUser, winMoney, "0.1", bonusMapFor7NoBurst, matchedUsersFor7NoBurst);
        }

      }
    }

    if (CollectionUtils.isNotEmpty(matchedUsersFor7NoBurst)) {
      sendMessage(buildTextMessage(LanCode.SEVEN_CARD_NO_BUST_JACKPOT, matchedUsersFor7NoBurst, bonusMapFor7NoBurst, lang), messageId, chatId);
    }

    //3张牌相同
    List<UserModel> matchedUsersFor3SameNoBurst = new ArrayList<>();
    // This section covers three-card hands whose cards all match according to isAllHandSame.
    Map<Long, String> bonusMapFor3SameNoBurst = new HashMap<>();

    for (UserModel currentUser : currentUsers) {
      Long userId = currentUser.getUserId();
      YcGameExtModel ycGameExtModel = currentYcGameModelsMap.get(userId);
      if (ycGameExtModel.isWin()) {
        TwentyOnePlayerExtraInfo playerExtraInfo = ycGameExtModel.get21PlayerExtraInfo();

        String winMoney = "0";

        // All three conditions must hold: not bust, exactly three cards, and all cards the same by
        // isAllHandSame.
        if (!TwentyOneUtils.isBlowUp(playerExtraInfo.getPokersOne()) && TwentyOneUtils.getHandSize(
            playerExtraInfo.getPokersOne()) == 3 && TwentyOneUtils.isAllHandSame(playerExtraInfo.getPokersOne())) {
          winMoney = MoneyUtils.add(winMoney, playerExtraInfo.getPokerOneSummary().getUserMoneyBack());
        }

        // The split hand gets the identical three-part test, with its own summary supplying the
        // money-back.
        if (playerExtraInfo.isSplit() && !TwentyOneUtils.isBlowUp(playerExtraInfo.getPokersTwo()) &&
            TwentyOneUtils.getHandSize(playerExtraInfo.getPokersTwo()) == 3 &&
            TwentyOneUtils.isAllHandSame(playerExtraInfo.getPokersTwo())) {
          winMoney = MoneyUtils.add(winMoney, playerExtraInfo.getPokerTwoSummary().getUserMoneyBack());
        }

        if (MoneyUtils.isBigThan(winMoney, "0")) {
          retryAddBonus(currentUser, winMoney, "0.1", bonusMapFor3SameNoBurst, matchedUsersFor3SameNoBurst);
        }

      }
    }

    if (CollectionUtils.isNotEmpty(matchedUsersFor3SameNoBurst)) {
      sendMessage(buildTextMessage(LanCode.THREE_CARD_TRIPS_NO_BUST_JACKPOT, matchedUsersFor3SameNoBurst, bonusMapFor3SameNoBurst, lang), messageId, chatId);
    }

    //4张牌相同
    List<UserModel> matchedUsersFor4SameNoBurst = new ArrayList<>();
    // This section handles four matching cards and uses the larger factor of 0.2.
    Map<Long, String> bonusMapFor4SameNoBurst = new HashMap<>();

    for (UserModel currentUser : currentUsers) {
      Long userId = currentUser.getUserId();
      YcGameExtModel ycGameExtModel = currentYcGameModelsMap.get(userId);
      if (ycGameExtModel.isWin()) {
        TwentyOnePlayerExtraInfo playerExtraInfo = ycGameExtModel.get21PlayerExtraInfo();

        String winMoney = "0";

        // The hand must be non-bust, hold exactly four cards, and pass isAllHandSame.
        if (!TwentyOneUtils.isBlowUp(playerExtraInfo.getPokersOne()) && TwentyOneUtils.getHandSize(
            playerExtraInfo.getPokersOne()) == 4 && TwentyOneUtils.isAllHandSame(playerExtraInfo.getPokersOne())) {
          winMoney = MoneyUtils.add(winMoney, playerExtraInfo.getPokerOneSummary().getUserMoneyBack());
        }

        if (playerExtraInfo.isSplit() && !TwentyOneUtils.isBlowUp(playerExtraInfo.getPokersTwo()) &&
            TwentyOneUtils.getHandSize(playerExtraInfo.getPokersTwo()) == 4 &&
            TwentyOneUtils.isAllHandSame(playerExtraInfo.getPokersTwo())) {
          winMoney = MoneyUtils.add(winMoney, playerExtraInfo.getPokerTwoSummary().getUserMoneyBack());
        }

        if (MoneyUtils.isBigThan(winMoney, "0")) {
          // The factor here is 0.2, while the three-card section uses 0.1.
          retryAddBonus(currentUser, winMoney, "0.2", bonusMapFor4SameNoBurst, matchedUsersFor4SameNoBurst);
        }

      }
    }

    if (CollectionUtils.isNotEmpty(matchedUsersFor4SameNoBurst)) {
      sendMessage(buildTextMessage(LanCode.FOUR_CARD_QUADS_NO_BUST_JACKPOT, matchedUsersFor4SameNoBurst, bonusMapFor4SameNoBurst, lang), messageId, chatId);
    }

    //4张牌顺子
    List<UserModel> matchedUsersFor4ShunZiNoBurst = new ArrayList<>();
    // Straights are decided by TwentyOneUtils.isShunZi, combined with an exact hand size.
    Map<Long, String> bonusMapFor4ShunZiNoBurst = new HashMap<>();

    for (UserModel currentUser : currentUsers) {
      Long userId = currentUser.getUserId();
      YcGameExtModel ycGameExtModel = currentYcGameModelsMap.get(userId);
      if (ycGameExtModel.isWin()) {
        TwentyOnePlayerExtraInfo playerExtraInfo = ycGameExtModel.get21PlayerExtraInfo();

        String winMoney = "0";

        // A four-card hand qualifies only when it is not bust, has size four and isShunZi accepts
        // it.
        if (!TwentyOneUtils.isBlowUp(playerExtraInfo.getPokersOne()) &&
            TwentyOneUtils.getHandSize(playerExtraInfo.getPokersOne()) == 4 &&
            TwentyOneUtils.isShunZi(playerExtraInfo.getPokersOne())) {
          winMoney = MoneyUtils.add(winMoney, playerExtraInfo.getPokerOneSummary().getUserMoneyBack());
        }

        if (playerExtraInfo.isSplit() && !TwentyOneUtils.isBlowUp(playerExtraInfo.getPokersTwo()) &&
            TwentyOneUtils.getHandSize(playerExtraInfo.getPokersTwo()) == 4 &&
            TwentyOneUtils.isShunZi(playerExtraInfo.getPokersTwo())) {
          winMoney = MoneyUtils.add(winMoney, playerExtraInfo.getPokerTwoSummary().getUserMoneyBack());
        }

        if (MoneyUtils.isBigThan(winMoney, "0")) {
          retryAddBonus(currentUser, winMoney, "0.1", bonusMapFor4ShunZiNoBurst, matchedUsersFor4ShunZiNoBurst);
        }


      }
    }

    if (CollectionUtils.isNotEmpty(matchedUsersFor4ShunZiNoBurst)) {
      sendMessage(buildTextMessage(LanCode.FOUR_CARD_STRAIGHT_NO_BUST_JACKPOT, matchedUsersFor4ShunZiNoBurst, bonusMapFor4ShunZiNoBurst, lang), messageId, chatId);
    }

    //5张牌顺子
    List<UserModel> matchedUsersFor5ShunZiNoBurst = new ArrayList<>();
    // The five-card straight section uses the same tests with size five and a factor of 0.2.
    Map<Long, String> bonusMapFor5ShunZiNoBurst = new HashMap<>();

    for (UserModel currentUser : currentUsers) {
      Long userId = currentUser.getUserId();
      YcGameExtModel ycGameExtModel = currentYcGameModelsMap.get(userId);
      if (ycGameExtModel.isWin()) {
        TwentyOnePlayerExtraInfo playerExtraInfo = ycGameExtModel.get21PlayerExtraInfo();

        String winMoney = "0";

        // A five-card straight is tested on its own, apart from the five-card section at the top.
        if (!TwentyOneUtils.isBlowUp(playerExtraInfo.getPokersOne()) &&
            TwentyOneUtils.getHandSize(playerExtraInfo.getPokersOne()) == 5 &&
            TwentyOneUtils.isShunZi(playerExtraInfo.getPokersOne())) {
          winMoney = MoneyUtils.add(winMoney, playerExtraInfo.getPokerOneSummary().getUserMoneyBack());
        }

        if (playerExtraInfo.isSplit() && !TwentyOneUtils.isBlowUp(playerExtraInfo.getPokersTwo()) &&
            TwentyOneUtils.getHandSize(playerExtraInfo.getPokersTwo()) == 5 &&
            TwentyOneUtils.isShunZi(playerExtraInfo.getPokersTwo())) {
          winMoney = MoneyUtils.add(winMoney, playerExtraInfo.getPokerTwoSummary().getUserMoneyBack());
        }

        if (MoneyUtils.isBigThan(winMoney, "0")) {
          // The factor is 0.2 here, against 0.1 for the four-card straight.
          retryAddBonus(currentUser, winMoney, "0.2", bonusMapFor5ShunZiNoBurst, matchedUsersFor5ShunZiNoBurst);
        }

      }
    }

    if (CollectionUtils.isNotEmpty(matchedUsersFor5ShunZiNoBurst)) {
      sendMessage(buildTextMessage(LanCode.FIVE_CARD_STRAIGHT_NO_BUST_JACKPOT, matchedUsersFor5ShunZiNoBurst, bonusMapFor5ShunZiNoBurst, lang), messageId, chatId);
    }

    //37奖励
    List<UserModel> matchedUsersFor37 = new ArrayList<>();
    // In the last section, TwentyOneUtils.isThreeSeven decides the pattern.
    Map<Long, String> bonusMapFor37 = new HashMap<>();

    for (UserModel currentUser : currentUsers) {
      Long userId = currentUser.getUserId();
      YcGameExtModel ycGameExtModel = currentYcGameModelsMap.get(userId);
      if (ycGameExtModel.isWin()) {
        TwentyOnePlayerExtraInfo playerExtraInfo = ycGameExtModel.get21PlayerExtraInfo();

        String winMoney = "0";

        // This section has no hand-size condition; only the bust test and isThreeSeven decide.
        if (!TwentyOneUtils.isBlowUp(playerExtraInfo.getPokersOne()) &&
            TwentyOneUtils.isThreeSeven(playerExtraInfo.getPokersOne())) {
          winMoney = MoneyUtils.add(winMoney, playerExtraInfo.getPokerOneSummary().getUserMoneyBack());
        }

        if (playerExtraInfo.isSplit() && !TwentyOneUtils.isBlowUp(playerExtraInfo.getPokersTwo())
            && TwentyOneUtils.isThreeSeven(playerExtraInfo.getPokersTwo())) {
          winMoney = MoneyUtils.add(winMoney, playerExtraInfo.getPokerTwoSummary().getUserMoneyBack());
        }

        if (MoneyUtils.isBigThan(winMoney, "0")) {
          retryAddBonus(currentUser, winMoney, "0.1", bonusMapFor37, matchedUsersFor37);
        }

      }
    }

    // The messages go out in fixed order, from the five-card section to this one.
    if (CollectionUtils.isNotEmpty(matchedUsersFor37)) {
      sendMessage(buildTextMessage(LanCode.THREE_SEVENS_JACKPOT, matchedUsersFor37, bonusMapFor37, lang), messageId, chatId);
    }
  }

  @Override
  public GameType getType() {
    // This type is also the filter passed to queryLatestFinishedGames at the start of invoke.
    return GameType.TWENTY_ONE;
  }
}

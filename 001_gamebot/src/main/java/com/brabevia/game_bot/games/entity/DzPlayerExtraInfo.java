/*
 * Tracks one player's hold'em state as JSON-serializable strings: a DzPlayerStatus code, one bet
 * amount per stage, and result fields for best cards, hand type, winnings and refund. The to*
 * methods set the status, and the is* checks and canSkip read it. addBet adds an amount to the
 * field for the game's current stage, and getCurrentStageBet reads that same field back. Amounts
 * are strings combined with MoneyUtils.add. init sets every bet field so later additions have a
 * starting value.
 */
package com.brabevia.game_bot.games.entity;

import com.brabevia.game_bot.games.enums.DzGameStage;
import com.brabevia.game_bot.games.enums.DzPlayerStatus;
import com.brabevia.game_bot.utils.MoneyUtils;
import com.brabevia.game_bot.utils.PokerGenerator;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import lombok.Data;

/** 玩家额外的信息 */
@Data
public class DzPlayerExtraInfo extends JsonFy {

  /** 玩家状态 {@link DzPlayerStatus} */
  private String status;

  /** 翻牌前投注 */
  private DzPlayerPreFlopBet preFlopBet;

  /** 翻牌 */
  private String flopBet;

  /** 转牌 */
  private String turnBet;

  /** 河牌 */
  private String riverBet;

  /** 完美卡牌 */
  private List<String> perfectCards;

  /** 牌型 */
  private String cardType;

  /** 赢的钱 */
  private String winMoney;

  /** 返还金额 */
  private String revertMoney;

  /**
   * 初始化
   *
   * @param playerStatus 初始状态
   * @param smallBlindBet 小盲注金额
   * @return 实例
   */
  public static DzPlayerExtraInfo init(DzPlayerStatus playerStatus, String smallBlindBet) {
    // The small blind passed in goes into the pre-flop record. Every other bet field starts at
    // "0", so addBet and totalBetMoney never start from a null amount.
    DzPlayerExtraInfo dzPlayerExtraInfo = new DzPlayerExtraInfo();
    dzPlayerExtraInfo.setStatus(playerStatus.getCode());
    DzPlayerPreFlopBet preFlopBet = new DzPlayerPreFlopBet();
    preFlopBet.setSmallBlindBet(smallBlindBet);
    preFlopBet.setBigBlindBet("0");
    dzPlayerExtraInfo.setPreFlopBet(preFlopBet);
    dzPlayerExtraInfo.setFlopBet("0");
    dzPlayerExtraInfo.setTurnBet("0");
    dzPlayerExtraInfo.setRiverBet("0");
    return dzPlayerExtraInfo;
  }

  /**
   * 牌面显示
   *
   * @return 牌面显示
   */
  public String toPerfectCardsDisplay() {
    // This expects perfectCards to have been set, because init leaves it null.
    return perfectCards.stream()
        .map(PokerGenerator::toDisplayPoker)
        .collect(Collectors.joining(", "));
  }

  /**
   * 获取当前状态
   *
   * @return 状态
   */
  public DzPlayerStatus getCurrentStatus() {
    return DzPlayerStatus.fromCode(status);
  }

  /**
   * 获取状态显示
   *
   * @param locale 语言
   * @return 状态
   */
  public String getCurrentStatusDisplay(Locale locale) {
    return DzPlayerStatus.fromCode(status).getDisplay(locale);
  }

  /**
   * 判断是否还在投注中
   *
   * @return true不在
   */
  public boolean isNotBetting() {
    return DzPlayerStatus.fromCode(status) != DzPlayerStatus.BETTING;
  }

  /** 设置为等待投注 */
  public void toWaiting() {
    this.status = DzPlayerStatus.WAITING_BET.getCode();
  }

  /** 跳过该玩家行为 */
  public void toPass() {
    this.status = DzPlayerStatus.PASS.getCode();
  }

  /** 切换到玩家行为结束状态 */
  public void toEnd() {
    // A finished player keeps the way they finished: ALL_IN becomes DONE_ALL_IN and GIVE_UP
    // becomes DONE_GIVE_UP. Any other status, such as BETTING or PASS, becomes DONE_NORMAL.
    if (DzPlayerStatus.ALL_IN.getCode().equals(status)) {
      this.status = DzPlayerStatus.DONE_ALL_IN.getCode();
    } else if (DzPlayerStatus.GIVE_UP.getCode().equals(status)) {
      this.status = DzPlayerStatus.DONE_GIVE_UP.getCode();
    } else {
      this.status = DzPlayerStatus.DONE_NORMAL.getCode();
    }
  }

  /** 切换到开始投注状态 */
  public void toBetting() {
    this.status = DzPlayerStatus.BETTING.getCode();
  }

  /** 进入等待结束状态 */
  public void toWaitEnd() {
    this.status = DzPlayerStatus.WAITING_END.getCode();
  }

  /** 判断是否是弃牌状态 */
  public boolean isGiveUp() {
    return DzPlayerStatus.GIVE_UP.getCode().equals(status);
  }

  /** 判断是否是跳过状态 */
  public boolean isPass() {
    return DzPlayerStatus.PASS.getCode().equals(status);
  }

  /** 判断是否是梭哈状态 */
  public boolean isAllIn() {
    return DzPlayerStatus.ALL_IN.getCode().equals(status);
  }

  /** 判断是否是弃牌完成状态 */
  public boolean isDoneGiveUp() {
    return DzPlayerStatus.DONE_GIVE_UP.getCode().equals(status);
  }

  /** 判断是否是等待结束状态 */
  public boolean isWaitEnd() {
    return DzPlayerStatus.WAITING_END.getCode().equals(status);
  }

  /** 设置为梭哈 */
  public void toAllIn() {
    this.status = DzPlayerStatus.ALL_IN.getCode();
  }

  /** 设置为放弃 */
  public void toGiveUp() {
    this.status = DzPlayerStatus.GIVE_UP.getCode();
  }

  /**
   * 加注
   *
   * @param gameExtraInfo 游戏信息
   * @param addBet 加注额
   */
  public void addBet(DzGameExtraInfo gameExtraInfo, String addBet) {
    // Bets are accepted only while the status is BETTING. Any other status throws.
    if (DzPlayerStatus.BETTING.getCode().equals(this.status)) {
      String stage = gameExtraInfo.getStage();
      // During PRE_FLOP the added amount goes into bigBlindBet, kept apart from the small blind
      // set by init. In a stage not listed here, such as INIT or SHOWDOWN, the amount is ignored
      // without any error.
      if (DzGameStage.PRE_FLOP.getCode().equals(stage)) {
        String bigBlindBet = this.preFlopBet.getBigBlindBet();
        this.preFlopBet.setBigBlindBet(MoneyUtils.add(bigBlindBet, addBet));
      } else if (DzGameStage.FLOP.getCode().equals(stage)) {
        this.flopBet = MoneyUtils.add(flopBet, addBet);
      } else if (DzGameStage.TURN.getCode().equals(stage)) {
        this.turnBet = MoneyUtils.add(turnBet, addBet);
      } else if (DzGameStage.RIVER.getCode().equals(stage)) {
        this.riverBet = MoneyUtils.add(riverBet, addBet);
      }
    } else {
      throw new IllegalStateException("current status is not betting");
    }
  }

  /**
   * 获取当前阶段的金额
   *
   * @param gameExtraInfo 游戏状态
   * @return 当前阶段钞票
   */
  public String getCurrentStageBet(DzGameExtraInfo gameExtraInfo) {
    String stage = gameExtraInfo.getStage();
    // The stage is matched the same way as in addBet, so the value returned is the running sum
    // that addBet builds for that stage. At PRE_FLOP this is bigBlindBet only and leaves out the
    // small blind.
    if (DzGameStage.PRE_FLOP.getCode().equals(stage)) {
      return this.preFlopBet.getBigBlindBet();
    } else if (DzGameStage.FLOP.getCode().equals(stage)) {
      return this.flopBet;
    } else if (DzGameStage.TURN.getCode().equals(stage)) {
      return this.turnBet;
    } else if (DzGameStage.RIVER.getCode().equals(stage)) {
      return this.riverBet;
    } else if (DzGameStage.SHOWDOWN.getCode().equals(stage)) {
      // Nothing is bet at showdown, so "0" is returned instead of an error.
      return "0";
    } else {
      throw new IllegalStateException("current status is not recognized");
    }
  }

  /**
   * 获取总投注金额
   *
   * @return 金额
   */
  public String totalBetMoney() {
    // The four stage amounts are summed, and the pre-flop part includes both blinds. For example,
    // a small blind of 10, then 20 added pre-flop and 30 on the flop, gives 10 + 20 + 30 + 0 + 0 =
    // 60.
    return MoneyUtils.add(
        MoneyUtils.add(
            MoneyUtils.add(this.preFlopBet.getTotalBetMoney(), this.flopBet), this.turnBet),
        this.riverBet);
  }

  /**
   * 是否可以跳过投注
   *
   * @return 是否可以跳过
   */
  public boolean canSkip() {
    // True for a folded or all-in player, one waiting for the end, and all three DONE states.
    // BETTING, WAITING_BET, PASS and any other status give false.
    if (DzPlayerStatus.fromCode(this.status) == DzPlayerStatus.GIVE_UP) {
      return true;
    } else if (DzPlayerStatus.fromCode(this.status) == DzPlayerStatus.ALL_IN) {
      return true;
    } else if (DzPlayerStatus.fromCode(this.status) == DzPlayerStatus.WAITING_END) {
      return true;
    } else if (DzPlayerStatus.fromCode(this.status) == DzPlayerStatus.DONE_NORMAL) {
      return true;
    } else if (DzPlayerStatus.fromCode(this.status) == DzPlayerStatus.DONE_ALL_IN) {
      return true;
    } else return DzPlayerStatus.fromCode(this.status) == DzPlayerStatus.DONE_GIVE_UP;
  }
}

/*
 * Splits a player's pre-flop stake into the small blind and the amount added before the flop, held
 * in bigBlindBet. getTotalBetMoney returns their sum.
 */
package com.brabevia.game_bot.games.entity;

import com.brabevia.game_bot.utils.MoneyUtils;

import lombok.Data;

/** 翻牌前投注金额 */
@Data
public class DzPlayerPreFlopBet {

  /** 小盲注 */
  private String smallBlindBet;

  /** 大盲注 */
  private String bigBlindBet;

  /**
   * 获取总投注金额
   *
   * @return 总投注金额
   */
  public String getTotalBetMoney() {
    return MoneyUtils.add(this.smallBlindBet, this.bigBlindBet);
  }
}

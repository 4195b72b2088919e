/*
 * Lombok @Data row of one user's dice statistics, holding the counts as ints and the bet totals as
 * strings.
 */
package com.brabevia.game_bot.dao.entity;

import lombok.Data;

@Data
public class DiceStatisticDO {

  private long id;
  private long userId;
  private int totalCount;
  private int winCount;
  private String totalBet;
  private String winBet;
}

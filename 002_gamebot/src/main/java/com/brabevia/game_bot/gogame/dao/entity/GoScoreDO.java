package com.brabevia.game_bot.gogame.dao.entity;

import lombok.Data;

/**
 * A row of the go_score table: one player's score and game counts by colour.
 */
@Data
public class GoScoreDO {

  private Long id;

  private Long userId;

  /**
   * A primitive int that defaults to 0, while the Integer counts below may be null.
   */
  private int score;

  private Long createTime;

  private Long modifyTime;

  private Integer whiteTotalCount;

  private Integer blackTotalCount;

  private Integer blackWinCount;

  private Integer whiteWinCount;
}

package com.brabevia.game_bot.reversi.dao.entity;

import lombok.Data;

/**
 * A row of the reversi_score table: one player's score and game counts by colour.
 */
@Data
public class ReversiScoreDO {

  private Long id;

  private Long userId;

  private int score;

  private Long createTime;

  private Long modifyTime;

  /**
   * Per-colour counts are boxed Integers and may be null, unlike score.
   */
  private Integer whiteTotalCount;

  private Integer blackTotalCount;

  private Integer blackWinCount;

  private Integer whiteWinCount;
}

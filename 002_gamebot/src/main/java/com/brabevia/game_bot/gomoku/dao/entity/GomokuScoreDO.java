package com.brabevia.game_bot.gomoku.dao.entity;

import lombok.Data;

@Data
public class GomokuScoreDO {

  private Long id;

  private Long userId;

  private int score;

  private int forbidScore;

  private String degree;

  private Long createTime;

  private Long modifyTime;

  /**
   * Counts are boxed Integers and may be null, so callers must guard before doing arithmetic on
   * them.
   */
  private Integer whiteTotalCount;

  private Integer blackTotalCount;

  private Integer blackWinCount;

  private Integer whiteWinCount;

  private Integer forbidBlackTotalCount;

  private Integer forbidWhiteTotalCount;

  private Integer forbidBlackWinCount;

  private Integer forbidWhiteWinCount;

}

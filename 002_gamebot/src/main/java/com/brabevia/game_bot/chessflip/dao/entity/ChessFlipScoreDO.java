/*
 * Score row per user; the four count fields are Integer and may be null, unlike score, an int.
 */
package com.brabevia.game_bot.chessflip.dao.entity;

import lombok.Data;

@Data
public class ChessFlipScoreDO {

  private Long id;

  private Long userId;

  private int score;

  private Long createTime;

  private Long modifyTime;

  private Integer blackTotalCount;

  private Integer redTotalCount;

  private Integer blackWinCount;

  private Integer redWinCount;

}

package com.brabevia.game_bot.reversi.dao.entity;

import lombok.Data;

/**
 * A row of the reversi_games table: one game, from waiting for an opponent to finished.
 */
@Data
public class ReversiGamesDO {

  private Long id;

  private Long userId;

  private Long whiteUserId;

  private Long blackUserId;

  private String extraInfo;

  /**
   * Status and result are kept as text; extraInfo holds further game state.
   */
  private String status;

  private String result;

  private String chatId;

  private Long createTime;

  private Long modifyTime;
}

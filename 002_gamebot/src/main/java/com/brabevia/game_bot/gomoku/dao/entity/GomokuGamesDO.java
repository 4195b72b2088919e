package com.brabevia.game_bot.gomoku.dao.entity;

import lombok.Data;

/**
 * A row of the gomoku_games table: one game, from waiting for an opponent to finished.
 */
@Data
public class GomokuGamesDO {

  private Long id;

  private Long userId;

  private Long whiteUserId;

  private Long blackUserId;

  private String extraInfo;

  private String mode;

  private String rules;

  private String status;

  private String result;

  private String chatId;

  private Long createTime;

  private Long modifyTime;
}

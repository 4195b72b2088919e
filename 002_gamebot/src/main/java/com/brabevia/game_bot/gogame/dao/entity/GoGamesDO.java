package com.brabevia.game_bot.gogame.dao.entity;

import lombok.Data;

/**
 * A row of the go_games table: one game, from waiting for an opponent to finished.
 */
@Data
public class GoGamesDO {

  private Long id;

  private Long userId;

  private Long whiteUserId;

  private Long blackUserId;

  private String extraInfo;

  private String status;

  private String result;

  /**
   * Kept as text, unlike the Long user ids.
   */
  private String chatId;

  private Long createTime;

  private Long modifyTime;
}

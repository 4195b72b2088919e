/*
 * One chess-flip game row: its creator, red and black players, chat, extra info, result, status
 * and timestamps, with accessors generated by Lombok's @Data.
 */
package com.brabevia.game_bot.armychessflip.dao.entity;

import lombok.Data;

@Data
public class ChessFlipGamesDO {

  private Long id;

  private Long userId;

  private Long redUserId;

  private Long blackUserId;

  private String chatId;

  private String extraInfo;

  private String result;

  private String status;

  private Long createTime;

  private Long modifyTime;

}

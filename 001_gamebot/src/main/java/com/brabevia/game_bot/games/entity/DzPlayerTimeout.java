package com.brabevia.game_bot.games.entity;

import lombok.Data;

/** 德州扑克玩家超时检查 */
@Data
public class DzPlayerTimeout extends JsonFy {

  /** 提醒时玩家下注记录的修改时间；之后有更新说明玩家已操作 */
  private Long modifyTime;

  /** 玩家id */
  private Long userId;

  /** 超时时长（毫秒） */
  private Long timeout;

  /**
   * 生成一条超时检查
   *
   * @param modifyTime 玩家下注记录当前的修改时间
   * @param userId 玩家id
   * @param timeout 超时时长（毫秒）
   * @return DzPlayerTimeout
   */
  public static DzPlayerTimeout of(Long modifyTime, Long userId, long timeout) {
    // The player timed out only if the bet row's modifyTime still equals this value after timeout
    // ms. A newer value means the player acted.
    DzPlayerTimeout playerTimeout = new DzPlayerTimeout();
    playerTimeout.setModifyTime(modifyTime);
    playerTimeout.setUserId(userId);
    playerTimeout.setTimeout(timeout);
    return playerTimeout;
  }
}

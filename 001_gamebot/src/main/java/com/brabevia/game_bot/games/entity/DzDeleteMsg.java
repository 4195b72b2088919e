package com.brabevia.game_bot.games.entity;

import lombok.Data;

/** 德州扑克待删除的提示消息 */
@Data
public class DzDeleteMsg extends JsonFy {

  /** 消息发出的时间（毫秒） */
  private Long createTime;

  /** 待删除消息的id */
  private Integer messageId;

  /** 多少毫秒后删除 */
  private Long expireTime;

  /**
   * 生成一条删除消息的任务
   *
   * @param createTime 消息发出的时间
   * @param messageId 消息id
   * @param expireTime 多少毫秒后删除
   * @return DzDeleteMsg
   */
  public static DzDeleteMsg of(long createTime, Integer messageId, long expireTime) {
    // The message is due for deletion once now reaches createTime + expireTime, e.g. 1000 + 30000
    // = 31000 ms.
    DzDeleteMsg deleteMsg = new DzDeleteMsg();
    deleteMsg.setCreateTime(createTime);
    deleteMsg.setMessageId(messageId);
    deleteMsg.setExpireTime(expireTime);
    return deleteMsg;
  }
}

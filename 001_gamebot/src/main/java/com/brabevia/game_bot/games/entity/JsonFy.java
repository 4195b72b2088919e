/*
 * Gives every subclass a toJson method that serializes the whole object, including subclass
 * fields, through GsonUtils.
 */
package com.brabevia.game_bot.games.entity;

import com.brabevia.game_bot.utils.GsonUtils;

/** 可转换为json实现 */
public abstract class JsonFy {

  /**
   * 转换成json
   *
   * @return json
   */
  public String toJson() {
    return GsonUtils.toJsonString(this);
  }
}

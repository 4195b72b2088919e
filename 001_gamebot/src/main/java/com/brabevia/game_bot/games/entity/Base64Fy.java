/*
 * Gives subclasses a toBase64 method that Base64-encodes their JSON form, as produced by the
 * inherited toJson.
 */
package com.brabevia.game_bot.games.entity;

import com.brabevia.game_bot.utils.Base64Utils;

/** Base64实现 */
public abstract class Base64Fy extends JsonFy {

  /**
   * 转换成base64字符串
   *
   * @return base64字符串
   */
  public String toBase64() {
    return Base64Utils.encodeToBase64(toJson());
  }
}

/*
 * Contract for a game. A sender is registered first, execute handles a command update, and start
 * and handleCallBack take a GameCallBackContext and do nothing by default. tryMatch defaults to
 * false and cmdDesc to an empty string.
 */
package com.brabevia.game_bot.games;

import com.brabevia.game_bot.client.MessageSender;
import com.brabevia.game_bot.games.context.GameCallBackContext;

import org.telegram.telegrambots.meta.api.objects.Update;

public interface Game {

  void registerMessageSender(MessageSender messageSender);

  void execute(Update update);

  default void start(Update update, GameCallBackContext gameCallBackContext) {}

  default void handleCallBack(Update update, GameCallBackContext gameCallBackContext) {}

  String command();
  
  default String cmdDesc() {
	  return "";
  }
  
  default boolean tryMatch(String command) {
	  return false;
  }
}

/*
 * Contract for chess-flip handlers: tryMatch pairs with execute for text messages, and
 * tryMatchCallBack pairs with executeCallBack for button callbacks. The default execute methods do
 * nothing, and sender and bot name come in through the register methods.
 */
package com.brabevia.game_bot.chessflip;

import com.brabevia.game_bot.client.ChessFlipMessageSender;

import org.telegram.telegrambots.meta.api.objects.Update;

public interface ChessFlipHandler{
    default void execute(Update update) {return;}

    default void executeCallBack(Update update) {return;}

    void registerMessageSender(ChessFlipMessageSender messageSender);

    void registerBotName(String botName);

    default boolean tryMatch(String botName, String text) {
        // The default match is exactly cmd@botName, so a bare command without the suffix does not
        // match; with a null cmd it compares against null@botName.
        return (cmd() + "@" + botName).equals(text);
    }

    default boolean tryMatchCallBack(String botName, String callBackData) {
        return false;
    }

    String cmd();

}

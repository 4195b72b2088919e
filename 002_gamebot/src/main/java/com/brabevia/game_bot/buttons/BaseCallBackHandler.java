/*
 * Shared base for callback-button handlers. Spring injects the user, ad, account and transaction
 * services into protected fields. The MessageSender arrives later through registerMessageSender,
 * so sender stays null until that call. Subclasses build popup replies with buildAnswer, and
 * tryMatch matches nothing unless a subclass overrides it.
 */
package com.brabevia.game_bot.buttons;

import com.brabevia.game_bot.client.MessageSender;
import com.brabevia.game_bot.service.AccountService;
import com.brabevia.game_bot.service.AdService;
import com.brabevia.game_bot.service.TransactionService;
import com.brabevia.game_bot.service.UserService;

import org.springframework.beans.factory.annotation.Autowired;
import org.telegram.telegrambots.meta.api.methods.AnswerCallbackQuery;

public abstract class BaseCallBackHandler implements CallBackHandler {

    @Autowired
    protected UserService userService;
    @Autowired
    protected AdService adService;
    @Autowired
    protected AccountService accountService;
    @Autowired
    protected TransactionService transactionService;

    protected MessageSender sender;

    protected  AnswerCallbackQuery buildAnswer(String msg, String callBackQueryId) {

        AnswerCallbackQuery answerCallbackQuery = new AnswerCallbackQuery();
        answerCallbackQuery.setCallbackQueryId(callBackQueryId);
        answerCallbackQuery.setText(msg);
        // Show-alert makes the client display the text as a dialog the user must dismiss, not as a
        // brief toast.
        answerCallbackQuery.setShowAlert(true);
        return answerCallbackQuery;
    }

    @Override
    public void registerMessageSender(MessageSender messageSender) {
        sender = messageSender;
    }

    @Override
    public boolean tryMatch(String callbackData) {
        return false;
    }
}

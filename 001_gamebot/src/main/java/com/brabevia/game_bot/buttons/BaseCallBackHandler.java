/*
 * Shared base for callback handlers: Spring injects the common services, the message sender is set
 * later through registerMessageSender, and buildAnswer gives every subclass one way to reply to a
 * button press.
 */
package com.brabevia.game_bot.buttons;

import com.brabevia.game_bot.client.MessageSender;
import com.brabevia.game_bot.service.AccountService;
import com.brabevia.game_bot.service.AdService;
import com.brabevia.game_bot.service.SysConfigService;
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

    @Autowired
    protected SysConfigService sysConfigService;

    /**
     * Not injected; it stays null until registerMessageSender is called, so a subclass's execute
     * needs that call to come first.
     */
    protected MessageSender sender;

    protected AnswerCallbackQuery buildAnswer(String text, String callbackQueryId) {
        AnswerCallbackQuery answer = new AnswerCallbackQuery();
        answer.setCallbackQueryId(callbackQueryId);
        answer.setText(text);
        // The text is shown as an alert the user must dismiss, not as a brief notice.
        answer.setShowAlert(true);

        return answer;
    }

    @Override
    public void registerMessageSender(MessageSender messageSender) {
        this.sender = messageSender;
    }

    @Override
    public boolean tryMatch(String callbackData) {
        // By default nothing matches; handlers keyed by a prefix override this.
        return false;
    }
}

/*
 * Handles a buy button press. It registers the user if needed, parses the callback data into a
 * BuyChoice, and packs the user, chat, message and callback ids into a GameCallBackContext. It
 * then passes that context to the delegate registered under "/buy".
 */
package com.brabevia.game_bot.buttons.impl.games;

import com.brabevia.game_bot.buttons.CallBackHandler;
import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.games.context.GameCallBackContext;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.models.pay.BuyChoice;
import com.brabevia.game_bot.utils.CallBackParser;

import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.CallbackQuery;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

@Component
public class BuyCallBackHandler extends GameCallBackHandler implements CallBackHandler {

    @Override
    public void execute(Update update) {
        CallbackQuery callbackQuery = update.getCallbackQuery();
        String callbackQueryId = callbackQuery.getId();
        User user = callbackQuery.getFrom();
        // initUser runs before queryUser so a model can be looked up even for a first-time user.
        userService.initUser(user);
        Long userId = user.getId();
        UserModel userModel = userService.queryUser(userId);
        String data = callbackQuery.getData();
        BuyChoice buyChoice = CallBackParser.parseBuy(data);
        GameCallBackContext<BuyChoice> context = GameCallBackContext.<BuyChoice>builder()
                .userModel(userModel)
                .chatId(callbackQuery.getMessage().getChatId())
                .callbackDataId(callbackQueryId)
                .callbackCmd(callbackData())
                .extraData(buyChoice)
                .messageId(callbackQuery.getMessage().getMessageId())
                .build();
        // The delegate key is fixed, so every buy choice reaches the same handler; what was chosen
        // travels only in extraData, while callbackCmd carries the RECHARGE_15U id from
        // callbackData().
        delegateMap.get("/buy").handleCallBack(update,context);
    }

    @Override
    public String callbackData() {
        return ButtonMsg.RECHARGE_15U.getId();
    }
}

/*
 * Handles presses of the button with id ButtonMsg.RECHARGE_USDT, reached through CommonHandler's
 * callback routing. It follows the same flow as the other game button handlers: initialise and
 * load the user, parse the callback data, build a GameCallBackContext, and hand it to the delegate
 * registered under this id in the inherited delegateMap.
 */
package com.brabevia.game_bot.buttons.impl.games;

import com.brabevia.game_bot.buttons.CallBackHandler;
import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.games.context.GameCallBackContext;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.utils.CallBackParser;

import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.CallbackQuery;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

/**
 * Registered as a Spring bean so CommonHandler picks it up and keys it by callbackData().
 */
@Component
public class RechargeCallBackHandler extends GameCallBackHandler implements CallBackHandler {
    private static final Logger log = LoggerFactory.getLogger(RechargeCallBackHandler.class);

    @Override
    public void execute(Update update) {
        CallbackQuery callbackQuery = update.getCallbackQuery();
        String callbackQueryId = callbackQuery.getId();
        User user = callbackQuery.getFrom();
        userService.initUser(user);
        Long userId = user.getId();
        UserModel userModel = userService.queryUser(userId);
        String data = callbackQuery.getData();

        // The parsed Triple goes into extraData, while callbackCmd holds the constant id rather
        // than the raw data string.
        Triple<String, String, String> parse = CallBackParser.parse(data);

        GameCallBackContext<Triple<String, String, String>> context = GameCallBackContext.<Triple<String, String, String>>builder()
                .userModel(userModel)
                .chatId(callbackQuery.getMessage().getChatId())
                .callbackDataId(callbackQueryId)
                .callbackCmd(callbackData())
                .extraData(parse)
                .messageId(callbackQuery.getMessage().getMessageId())
                .build();
        try {
            // Delegate failures, including a missing entry for this id, end in this log line and
            // are not passed back to the caller.
            delegateMap.get(callbackData()).handleCallBack(update, context);
        } catch (Exception e) {
            log.error("error occurs: ", e);
        }
    }

    @Override
    public String callbackData() {
        return ButtonMsg.RECHARGE_USDT.getId();
    }
}

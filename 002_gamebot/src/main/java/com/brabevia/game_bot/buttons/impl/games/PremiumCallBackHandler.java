/*
 * Handles presses of the button whose id is ButtonMsg.OPEN_FOR_YOURSELF. CommonHandler routes
 * matching callback data here. This handler registers the pressing user, then packs the user,
 * chat, message, query id and parsed callback data into a GameCallBackContext. It passes that
 * context to the delegate stored under the same id in the inherited delegateMap.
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
 * As a Spring bean it is collected by CommonHandler and keyed by callbackData().
 */
@Component
public class PremiumCallBackHandler extends GameCallBackHandler implements CallBackHandler {
    private static final Logger log = LoggerFactory.getLogger(PremiumCallBackHandler.class);

    @Override
    public void execute(Update update) {
        CallbackQuery callbackQuery = update.getCallbackQuery();
        String callbackQueryId = callbackQuery.getId();
        User user = callbackQuery.getFrom();
        userService.initUser(user);
        Long userId = user.getId();
        UserModel userModel = userService.queryUser(userId);
        String data = callbackQuery.getData();

        // The raw data is split into three parts that travel as extraData, while callbackCmd
        // always carries the fixed button id.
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
            // Any exception from the delegate, a null lookup result included, is logged and not
            // rethrown, so CommonHandler.handle never sees it.
            delegateMap.get(callbackData()).handleCallBack(update, context);
        } catch (Exception e) {
            log.error("error occurs: ", e);
        }
    }

    @Override
    public String callbackData() {
        return ButtonMsg.OPEN_FOR_YOURSELF.getId();
    }
}

/*
 * Handles presses of the button with id ButtonMsg.STARS_FOR_YOURSELF, dispatched from
 * CommonHandler. The user is initialised and loaded, and the callback data is parsed into three
 * parts. These are wrapped in a GameCallBackContext with the chat and message ids, and the context
 * goes to the delegate stored under this id in the inherited delegateMap.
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
 * A Spring bean, so it lands in CommonHandler's handler list under its callbackData() value.
 */
@Component
public class StarsCallBackHandler extends GameCallBackHandler implements CallBackHandler {
    private static final Logger log = LoggerFactory.getLogger(StarsCallBackHandler.class);

    @Override
    public void execute(Update update) {
        CallbackQuery callbackQuery = update.getCallbackQuery();
        String callbackQueryId = callbackQuery.getId();
        User user = callbackQuery.getFrom();
        userService.initUser(user);
        Long userId = user.getId();
        UserModel userModel = userService.queryUser(userId);
        String data = callbackQuery.getData();

        // extraData carries the three parsed parts; callbackCmd is fixed to this handler's own id.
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
            // The catch swallows every exception from the lookup or the delegate after logging it,
            // so the update counts as handled.
            delegateMap.get(callbackData()).handleCallBack(update, context);
        } catch (Exception e) {
            log.error("error occurs: ", e);
        }
    }

    @Override
    public String callbackData() {
        return ButtonMsg.STARS_FOR_YOURSELF.getId();
    }
}

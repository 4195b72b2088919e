/*
 * Handles presses of the button whose id is ButtonMsg.USER_RECHARGE, reached from CommonHandler's
 * callback routing. The pressing user is initialised and then loaded as a UserModel. The callback
 * data is parsed into a three-part Triple, and everything is bundled into a GameCallBackContext.
 * That context goes to the delegate registered under the same id in the inherited delegateMap.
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
 * @desc 个人中心callback处理
 */
@Component
public class UserCenterCallBackHandler extends GameCallBackHandler implements CallBackHandler {
    private static final Logger log = LoggerFactory.getLogger(UserCenterCallBackHandler.class);

    @Override
    public void execute(Update update) {
        CallbackQuery callbackQuery = update.getCallbackQuery();
        String callbackQueryId = callbackQuery.getId();
        User user = callbackQuery.getFrom();
        // initUser is called before queryUser so the lookup follows the init step for this user.
        userService.initUser(user);
        Long userId = user.getId();
        UserModel userModel = userService.queryUser(userId);
        String data = callbackQuery.getData();

        // The Triple becomes extraData; callbackCmd stays the constant id.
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
            // Exceptions from the delegate, a null lookup included, are logged here and not
            // rethrown.
            delegateMap.get(callbackData()).handleCallBack(update, context);
        } catch (Exception e) {
            log.error("error occurs: ", e);
        }
    }

    @Override
    public String callbackData() {
        // CommonHandler registers this bean under the value returned here.
        return ButtonMsg.USER_RECHARGE.getId();
    }
}

/*
 * Handles a language button press. It builds a context holding the chosen language and forwards it
 * straight to the Game registered under "/setlanguage", with no game lookup.
 */
package com.brabevia.game_bot.buttons.impl.games;

import com.brabevia.game_bot.buttons.CallBackHandler;
import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.games.context.GameCallBackContext;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.models.language.LanguageModel;
import com.brabevia.game_bot.utils.CallBackParser;

import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.CallbackQuery;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

/**
 * 设置语言命令处理器
 */
@Component
public class LangCallBackHandler extends GameCallBackHandler implements CallBackHandler {

    @Override
    public void execute(Update update) {
        CallbackQuery callbackQuery = update.getCallbackQuery();
        String callbackQueryId = callbackQuery.getId();
        User user = callbackQuery.getFrom();
        // initUser runs before queryUser, so the user is looked up only after being initialised
        // from the Telegram user.
        userService.initUser(user);
        Long userId = user.getId();
        UserModel userModel = userService.queryUser(userId);

        String data = callbackQuery.getData();
        //                             lan
        LanguageModel languageModel = CallBackParser.parseLan(data);

        // The context carries the chat id and message id of the message holding the button, plus
        // the parsed LanguageModel as extraData.
        GameCallBackContext<LanguageModel> context = GameCallBackContext.<LanguageModel>builder().userModel(userModel).chatId(callbackQuery.getMessage().getChatId()).callbackDataId(callbackQueryId).callbackCmd(callbackData())
            .extraData(languageModel).messageId(callbackQuery.getMessage().getMessageId()).build();
        // There is no containsKey check here, so a Game whose command() is "/setlanguage" must be
        // registered.
        delegateMap.get("/setlanguage").handleCallBack(update, context);
    }

    @Override
    public String callbackData() {
        return ButtonMsg.LAN_CHINESE_SIMP_G.getId();
    }
}

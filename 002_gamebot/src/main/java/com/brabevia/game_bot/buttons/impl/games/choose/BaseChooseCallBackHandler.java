/*
 * Template for the choice buttons of one game type. execute maps the pressed value to a ButtonMsg
 * through the subclass's button map and checks that the referenced game exists and has exactly the
 * subclass's GameType. It then passes the subclass-derived choice value to that type's Game.
 * Subclasses supply the button map, the value extraction and the type, plus callbackData() for
 * matching.
 */
package com.brabevia.game_bot.buttons.impl.games.choose;

import com.brabevia.game_bot.buttons.impl.games.GameCallBackHandler;
import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.enums.GameType;
import com.brabevia.game_bot.games.context.GameCallBackContext;
import com.brabevia.game_bot.models.GameModel;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.utils.CallBackParser;

import java.util.Map;

import org.apache.commons.lang3.tuple.Triple;
import org.telegram.telegrambots.meta.api.objects.CallbackQuery;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

public abstract class BaseChooseCallBackHandler extends GameCallBackHandler {

    @Override
    public void execute(Update update) {
        CallbackQuery callbackQuery = update.getCallbackQuery();
        String callbackQueryId = callbackQuery.getId();
        User user = callbackQuery.getFrom();
        Long userId = user.getId();
        UserModel userModel = userService.queryUser(userId);

        String data = callbackQuery.getData();
        Triple<String, String, String> parse = CallBackParser.parse(data);
        // Choice data puts the button value in the middle and the game uuid on the right, the same
        // layout as bet data.
        String uuid = parse.getRight();
        String chooseButtonValue = parse.getMiddle();
        ButtonMsg buttonMsg = getButtonMap().get(chooseButtonValue);

        // Unknown button values are answered before any game lookup.
        if (buttonMsg == null) {
            sender.answer(buildAnswer("当前按键不支持，请重试", callbackQueryId));
            return;
        }

        GameModel gameModel = gameService.queryByUuid(uuid);
        if (gameModel == null) {
            sender.answer(buildAnswer(gameNotExists, callbackQueryId));
            return;
        }

        String type = gameModel.getType();
        GameType gameType = GameType.fromCode(type);
        // An exact enum comparison. A code that GameType.fromCode cannot resolve yields null and
        // fails here too, as does a game of another type.
        if (gameType != gameType()) {
            sender.answer(buildAnswer(gameTypeNotSupport, callbackQueryId));
            return;
        }

        // No bet amount is set; the context carries the choice instead.
        GameCallBackContext context = GameCallBackContext.builder()
                .userModel(userModel)
                .callbackDataId(callbackQueryId)
                .gameModel(gameModel)
                .callbackCmd(callbackData())
                .chooseValue(getYourChooseValue(buttonMsg))
                .build();
        delegateMap.get(gameType.getCmd()).handleCallBack(update, context);
    }


    protected abstract String getYourChooseValue(ButtonMsg buttonMsg);

    protected abstract Map<String, ButtonMsg> getButtonMap();

    protected abstract GameType gameType();
}

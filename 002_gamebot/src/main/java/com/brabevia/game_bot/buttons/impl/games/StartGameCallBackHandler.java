/*
 * Handles the start-game button. It resolves the game from the uuid in the callback data and hands
 * the presser's user record to the Game registered for that game's type. No balance or amount is
 * checked, and the context leaves realBetValue unset.
 */
package com.brabevia.game_bot.buttons.impl.games;

import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.enums.GameType;
import com.brabevia.game_bot.games.context.GameCallBackContext;
import com.brabevia.game_bot.models.GameModel;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.utils.CallBackParser;

import org.apache.commons.lang3.tuple.Triple;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.CallbackQuery;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

@Component
public class StartGameCallBackHandler extends GameCallBackHandler {


    @Override
    public void execute(Update update) {
        CallbackQuery callbackQuery = update.getCallbackQuery();
        String callbackQueryId = callbackQuery.getId();
        User user = callbackQuery.getFrom();
        Long userId = user.getId();
        // Unlike bet and join, the account balance is not read here; the user record only goes
        // into the context.
        UserModel userModel = userService.queryUser(userId);
        String data = callbackQuery.getData();
        Triple<String, String, String> parse = CallBackParser.parse(data);
        // Start data carries the uuid in the middle part.
        String uuid = parse.getMiddle();
        GameModel gameModel = gameService.queryByUuid(uuid);
        if (gameModel == null) {
            sender.answer(buildAnswer(gameNotExists, callbackQueryId));
            return;
        }

        String type = gameModel.getType();
        GameType gameType = GameType.fromCode(type);
        // Dispatch requires a known type code and a registered Game for its command; otherwise
        // gameTypeNotSupport is answered.
        if (gameType != null && delegateMap.containsKey(gameType.getCmd())) {
            GameCallBackContext context = GameCallBackContext.builder()
                    .userModel(userModel)
                    .callbackDataId(callbackQueryId)
                    .gameModel(gameModel)
                    .callbackCmd(callbackData())
                    .build();
            delegateMap.get(gameType.getCmd()).handleCallBack(update, context);
        } else {
            sender.answer(buildAnswer(gameTypeNotSupport, callbackQueryId));
        }
    }

    @Override
    public String callbackData() {
        return ButtonMsg.START_GAME.getId();
    }
}

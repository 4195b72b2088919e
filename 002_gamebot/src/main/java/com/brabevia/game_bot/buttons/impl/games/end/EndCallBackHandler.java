/*
 * Handles the end-game button callback. It reads the game uuid from the middle part of the parsed
 * callback data and loads that game. It then passes the update to the delegate for the game's type
 * through handleCallBack. A missing game, or a type that is unknown or has no delegate, is
 * answered on the callback and stops there.
 */
package com.brabevia.game_bot.buttons.impl.games.end;

import com.brabevia.game_bot.buttons.impl.games.GameCallBackHandler;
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
public class EndCallBackHandler extends GameCallBackHandler {
    @Override
    public void execute(Update update) {
        CallbackQuery callbackQuery = update.getCallbackQuery();
        String callbackQueryId = callbackQuery.getId();
        User user = callbackQuery.getFrom();
        Long userId = user.getId();
        UserModel userModel = userService.queryUser(userId);

        String data = callbackQuery.getData();
        // Only the middle element of the parsed triple is used, as the game uuid; the left and
        // right parts are ignored here.
        Triple<String, String, String> parse = CallBackParser.parse(data);
        String uuid = parse.getMiddle();

        GameModel gameModel = gameService.queryByUuid(uuid);
        if (gameModel == null) {
            sender.answer(buildAnswer(gameNotExists, callbackQueryId));
            return;
        }

        String type = gameModel.getType();
        GameType gameType = GameType.fromCode(type);
        // fromCode may give null for an unknown code, and delegateMap is keyed by the type's cmd,
        // so both checks must pass before the get below can return a delegate.
        if (gameType == null || !delegateMap.containsKey(gameType.getCmd())) {
            sender.answer(buildAnswer(gameTypeNotSupport, callbackQueryId));
            return;
        }

        // callbackCmd carries this handler's END_GAME id, so the delegate's handleCallBack can see
        // which button fired.
        GameCallBackContext context = GameCallBackContext.builder()
                .userModel(userModel)
                .callbackDataId(callbackQueryId)
                .gameModel(gameModel)
                .callbackCmd(this.callbackData())
                .build();
        delegateMap.get(gameType.getCmd()).handleCallBack(update, context);
    }

    /**
     * Returns the END_GAME button id; the same value is passed to the delegate as callbackCmd.
     */
    @Override
    public String callbackData() {
        return ButtonMsg.END_GAME.getId();
    }
}

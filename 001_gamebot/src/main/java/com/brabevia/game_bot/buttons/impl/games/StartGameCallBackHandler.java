/*
 * Handles a start-game button press. It looks up the game by the uuid in the callback data and
 * passes it to the Game registered for that game's type. When the game is missing or its type is
 * unsupported, it answers the callback with a localized hint instead.
 */
package com.brabevia.game_bot.buttons.impl.games;

import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.enums.GameType;
import com.brabevia.game_bot.games.context.GameCallBackContext;
import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.models.GameModel;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.utils.CallBackParser;
import com.brabevia.game_bot.utils.LocaleUtil;

import java.util.Locale;

import org.apache.commons.lang3.tuple.Triple;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.CallbackQuery;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

/**
 * 开始游戏
 */
@Component
public class StartGameCallBackHandler extends GameCallBackHandler {

    /**
     * Unlike the bet and join handlers, this handler checks no balance; the user language is used
     * only for the failure hints.
     */
    @Override
    public void execute(Update update) {
        CallbackQuery callbackQuery = update.getCallbackQuery();
        String callbackQueryId = callbackQuery.getId();
        User user = callbackQuery.getFrom();
        Long userId = user.getId();
        Locale lang = sysConfigService.getUserLan(userId, LocaleUtil.getDefault());
        UserModel userModel = userService.queryUser(userId);

        String data = callbackQuery.getData();
        //                 gameId
        Triple<String, String, String> parse = CallBackParser.parse(data);

        // As in the join handler, the game uuid is the middle element of the parsed callback data.
        String uuid = parse.getMiddle();

        GameModel gameModel = gameService.queryByUuid(uuid);
        if (gameModel == null) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.HINT_GAME_NOT_EXISTS, lang),
                callbackQueryId));
            return;
        }
        String type = gameModel.getType();
        GameType gameType = GameType.fromCode(type);
        if (null != gameType && delegateMap.containsKey(gameType.getCmd())) {
            // The context carries no bet value and no locale, only the user, the game, the
            // callback query id and this handler's command id.
            GameCallBackContext context = GameCallBackContext.builder().userModel(userModel)
                .callbackDataId(callbackQueryId).gameModel(gameModel).callbackCmd(callbackData()).build();
            delegateMap.get(gameType.getCmd()).handleCallBack(update, context);

        } else {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.HINT_GAME_TYPE_NOT_SUPPORT, lang),
                callbackQueryId));
        }
    }

    @Override
    public String callbackData() {
        // The start button id is the prefix tryMatch checks for.
        return ButtonMsg.START_GAME.getId();
    }
}

/*
 * Handles the end-game button press by finding the game named in the callback data and passing it
 * to handleCallBack on the delegate registered for that game's type. It reads the user's saved
 * language, falling back to the default locale, for any hint text. It then loads the user and the
 * game by uuid. If the game no longer exists, or its type has no registered delegate, it answers
 * the callback with a localized hint instead of delegating.
 */
package com.brabevia.game_bot.buttons.impl.games.end;

import com.brabevia.game_bot.buttons.impl.games.GameCallBackHandler;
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

@Component
public class EndCallBackHandler extends GameCallBackHandler {

    @Override
    public void execute(Update update) {
        CallbackQuery callbackQuery = update.getCallbackQuery();
        String callbackQueryId = callbackQuery.getId();
        User user = callbackQuery.getFrom();
        Long userId = user.getId();
        Locale lang = sysConfigService.getUserLan(userId, LocaleUtil.getDefault());

        UserModel userModel = userService.queryUser(userId);

        String data = callbackQuery.getData();
        Triple<String, String, String> parse = CallBackParser.parse(data);
        // Here the uuid is the middle part of the parsed callback data, whereas the start handler
        // reads it from the right part.
        String uuid = parse.getMiddle();
        GameModel gameModel = gameService.queryByUuid(uuid);
        if (gameModel == null) {
            // 游戏已经结束, 您来晚了
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.HINT_GAME_NOT_EXISTS, lang), callbackQueryId));
            return;
        }
        String type = gameModel.getType();
        GameType gameType = GameType.fromCode(type);
        // An unrecognised type code (null gameType) or a type whose command has no entry in
        // delegateMap is refused here, which guards the delegateMap.get call below.
        if (gameType == null || !delegateMap.containsKey(gameType.getCmd())) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.HINT_GAME_TYPE_NOT_SUPPORT, lang), callbackQueryId));
            return;
        }
        // The context carries the stored game and sets callbackCmd to this handler's END_GAME id;
        // unlike the start context, it sets no chat id, message id or locale.
        GameCallBackContext context = GameCallBackContext.builder()
                .userModel(userModel)
                .callbackDataId(callbackQueryId)
                .gameModel(gameModel)
                .callbackCmd(callbackData())
                .build();

        delegateMap.get(gameType.getCmd()).handleCallBack(update, context);
    }

    @Override
    public String callbackData() {
        return ButtonMsg.END_GAME.getId();
    }


}

/*
 * Starts a new game from a pre-start button. The parsed callback data gives a game type code in
 * the middle and the new game's uuid on the right. If a game with that uuid already exists, the
 * click is only logged, so a repeated click does not start a second game. Otherwise the type is
 * resolved and the delegate's start is called with a context holding the user, callback id, uuid,
 * and the chat and message the button sits on.
 */
package com.brabevia.game_bot.buttons.impl.games.start;

import com.brabevia.game_bot.buttons.CallBackHandler;
import com.brabevia.game_bot.buttons.impl.games.GameCallBackHandler;
import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.enums.GameType;
import com.brabevia.game_bot.games.context.GameCallBackContext;
import com.brabevia.game_bot.models.GameModel;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.utils.CallBackParser;

import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.CallbackQuery;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

@Component
public class PreStartCallBackHandler extends GameCallBackHandler implements CallBackHandler {

    private static final Logger log = LoggerFactory.getLogger(PreStartCallBackHandler.class);


    @Override
    public void execute(Update update) {
        CallbackQuery callbackQuery = update.getCallbackQuery();
        String callbackQueryId = callbackQuery.getId();
        // Chat and message ids of the button's message go into the context so the delegate's start
        // can refer to that message.
        Long chatId = callbackQuery.getMessage().getChatId();
        Integer messageId = callbackQuery.getMessage().getMessageId();
        User user = callbackQuery.getFrom();
        Long userId = user.getId();
        UserModel userModel = userService.queryUser(userId);

        String data = callbackQuery.getData();
        Triple<String, String, String> parse = CallBackParser.parse(data);
        String cmd = parse.getMiddle();
        String uuid = parse.getRight();

        GameModel gameModel = gameService.queryByUuid(uuid);
        // An existing record means this uuid was already used; the method returns with only a
        // warning log and sends no callback answer.
        if (gameModel != null) {
            log.warn("game of uuid = {} alread exists", uuid);
            return;
        }

        // The type comes from the callback data itself because no game record exists yet, unlike
        // the end handler, which reads it from the stored game.
        GameType gameType = GameType.fromCode(cmd);
        if (gameType == null || !delegateMap.containsKey(gameType.getCmd())) {
            sender.answer(buildAnswer(gameTypeNotSupport, callbackQueryId));
            return;
        }

        GameCallBackContext context = GameCallBackContext.builder()
                .userModel(userModel)
                .callbackDataId(callbackQueryId)
                .uuid(uuid)
                .chatId(chatId)
                .messageId(messageId)
                .build();
        delegateMap.get(gameType.getCmd()).start(update, context);
    }

    @Override
    public String callbackData() {
        // Returns the GAME_36 button id, unlike the END_GAME id used by the end handler.
        return ButtonMsg.GAME_36.getId();
    }
}

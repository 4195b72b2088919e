/*
 * Starts a new game when its start button is pressed. The callback data is split into a game code
 * (middle part) and a uuid (right part), and the request is passed to start on the delegate
 * registered for that game type. If a game is already stored under the uuid, the press is ignored
 * with only a warning and no answer to the callback. Unlike the end handler, the context carries
 * the chat id, message id and locale, and has no game model, since none exists yet.
 */
package com.brabevia.game_bot.buttons.impl.games.start;

import com.brabevia.game_bot.buttons.CallBackHandler;
import com.brabevia.game_bot.buttons.impl.games.GameCallBackHandler;
import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.enums.GameType;
import com.brabevia.game_bot.games.context.GameCallBackContext;
import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.models.GameModel;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.utils.CallBackParser;

import java.util.Locale;

import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.CallbackQuery;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

/**
 * 用于开始游戏
 */
@Component
public class PreStartCallBackHandler extends GameCallBackHandler implements CallBackHandler {

    private static final Logger log = LoggerFactory.getLogger(PreStartCallBackHandler.class);

    @Override
    public void execute(Update update) {
        CallbackQuery callbackQuery = update.getCallbackQuery();
        String callbackQueryId = callbackQuery.getId();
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
        // The return here skips sender.answer, so the client gets no reply to this callback query.
        if (gameModel != null) {
            log.warn("game of uuid = {} alread exists", uuid);
            return;
        }
        // The language is looked up only after the duplicate check and, unlike the end handler, by
        // both user id and chat id.
        Locale lang = sysConfigService.getLang(userId, chatId);

        // The game type comes from the code in the callback data rather than from a stored game.
        // An unknown code, or one without a delegate, gets a localized not-supported hint.
        GameType gameType = GameType.fromCode(cmd);
        if (gameType == null || !delegateMap.containsKey(gameType.getCmd())) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.HINT_GAME_TYPE_NOT_SUPPORT, lang), callbackQueryId));
            return;
        }
        GameCallBackContext context = GameCallBackContext.builder()
                .userModel(userModel)
                .callbackDataId(callbackQueryId)
                .uuid(uuid)
                .chatId(chatId)
                .messageId(messageId)
                .locale(lang)
                .build();
        delegateMap.get(gameType.getCmd()).start(update, context);
    }

    @Override
    public String callbackData() {
        return ButtonMsg.GAME_36.getId();
    }


}

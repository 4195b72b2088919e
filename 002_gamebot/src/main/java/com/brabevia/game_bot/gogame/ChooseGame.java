/*
 * Handles a click on the black or white button. It parses the game id, colour and intended user
 * from the callback data. It rejects expired prompts, clicks by anyone else and unknown games;
 * otherwise it starts the game with that colour and deletes the prompt. It reacts only to
 * callbacks, never to typed text.
 */
package com.brabevia.game_bot.gogame;

import com.brabevia.game_bot.gogame.model.GoGameModel;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.CallbackQuery;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

@Component(value = "chooseGame_Go")
public class ChooseGame extends BaseGoHandler implements GoHandler {

    @Override
    public void executeCallBack(Update update) {
        CallbackQuery callbackQuery = update.getCallbackQuery();
        Message message = callbackQuery.getMessage();
        Integer messageId = message.getMessageId();
        Long chatId = message.getChatId();
        String callbackQueryId = callbackQuery.getId();
        String data = callbackQuery.getData();
        User fromUser = callbackQuery.getFrom();
        Long callBackUserId = fromUser.getId();
        Triple<Long, String, Long> parse = parse(data);
        Long goId = parse.getLeft();
        String color = parse.getMiddle();
        Long joinUserId = parse.getRight();
        // Telegram's message date is in seconds, hence the factor 1000; a prompt sent 25 s ago
        // gives 25000 > 20000 and is answered as expired and deleted.
        if (System.currentTimeMillis() - 1000L * message.getDate() > 20000) {
            messageSender.answer(messageSender.buildAnswer("选项已过期", callbackQueryId));
            messageSender.deleteMessage(chatId, messageId);
            return;
        }
        // Only the user named in the callback data may choose; this runs after the expiry check,
        // so a stale prompt is removed whoever clicks it.
        if (!callBackUserId.equals(joinUserId)) {
            messageSender.answer(messageSender.buildAnswer("雨女无瓜", callbackQueryId));
            return;
        }
        GoGameModel gameModel = goGameService.queryById(goId);
        if (gameModel == null) {
            messageSender.answer(messageSender.buildAnswer("当前对局游戏不存在", callbackQueryId));
            return;
        }
        gameModel.startGame(joinUserId, color, messageSender, callbackQueryId);
        messageSender.deleteMessage(chatId, messageId);
    }

    private Triple<Long, String, Long> parse(String callBackData) {
        // StringUtils.split skips empty tokens, so index 0 is the command; fewer than four fields
        // throws ArrayIndexOutOfBoundsException and a non-numeric id throws NumberFormatException.
        String[] split = StringUtils.split(callBackData, "^");
        Long goId = Long.valueOf(split[1]);
        String color = split[2];
        Long joinUserId = Long.valueOf(split[3]);
        return Triple.of(goId, color, joinUserId);
    }

    @Override
    public boolean tryMatchCallBack(String botName, String callBackData) {
        // Requiring the caret after cmd() keeps commands that merely begin with /choose out of
        // this handler.
        return StringUtils.startsWith(callBackData, cmd() + "^");
    }

    @Override
    public boolean tryMatch(String botName, String text) {
        return false;
    }

    @Override
    public String cmd() {
        return "/choose";
    }
}

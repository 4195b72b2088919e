/*
 * Handles the color-choice buttons. A press counts only if it comes from the user named in the
 * callback data and within 20 seconds of the keyboard message. A valid press starts the game with
 * the chosen color, and the keyboard message is then deleted. Text messages never match, because
 * tryMatch always returns false.
 */
package com.brabevia.game_bot.armychessflip;

import com.brabevia.game_bot.armychessflip.models.ChessFlipGameModel;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.CallbackQuery;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

@Component("chooseGame_ArmyChessFlip")
public class ChooseGame extends BaseChessFlipHandler implements ArmyChessFlipHandler {
    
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
        Long gomokuId = parse.getLeft();
        String color = parse.getMiddle();
        Long joinUserId = parse.getRight();
        // getDate is in seconds, so it is scaled to milliseconds. A message sent at 1,000 s and
        // clicked at 1,021,000 ms gives 21,000 > 20,000, so the click is expired and the keyboard
        // is removed.
        if (System.currentTimeMillis() - 1000L * message.getDate() > 20000L) {
            messageSender.answer(messageSender.buildAnswer("选项已过期", callbackQueryId));
            messageSender.deleteMessage(chatId, messageId);
            return;
        }
        // Other chat members pressing the button only get a popup; the keyboard stays for the
        // intended user.
        if (!callBackUserId.equals(joinUserId)) {
            messageSender.answer(messageSender.buildAnswer("雨女无瓜", callbackQueryId));
            return;
        }
        ChessFlipGameModel gameModel = reversiGameService.queryById(gomokuId);
        if (gameModel == null) {
            messageSender.answer(messageSender.buildAnswer("当前对局游戏不存在", callbackQueryId));
            return;
        }
        gameModel.startGame(joinUserId, color, messageSender, callbackQueryId);
        // The keyboard is deleted only after the game has started, so failed lookups above leave
        // it in place.
        messageSender.deleteMessage(chatId, messageId);
    }
    
    private Triple<Long, String, Long> parse(String callBackData) {
        // StringUtils.split skips empty tokens, so "/choose^5^RED^9" yields index 1 = 5, 2 = RED,
        // 3 = 9.
        String[] split = StringUtils.split(callBackData, "^");
        Long gomokuId = Long.valueOf(split[1]);
        String color = split[2];
        Long joinUserId = Long.valueOf(split[3]);
        return Triple.of(gomokuId, color, joinUserId);
    }
    
    @Override
    public boolean tryMatchCallBack(String botName, String callBackData) {
        // Requiring "^" after the command prevents a match on "/choose" alone or on longer
        // commands sharing the prefix.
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

/*
 * Runs a draw offer in two steps. The /even_go command from a player finds that player's running
 * game and posts a prompt that mentions the other player. The prompt's confirm and cancel buttons
 * carry that other player's id. The callback drops prompts older than 20 seconds and accepts
 * clicks only from that player. It deletes the prompt on cancel, and on confirm calls callItEven
 * if the game still exists and is running.
 */
package com.brabevia.game_bot.gogame;

import com.brabevia.game_bot.gogame.enums.GoGameStatus;
import com.brabevia.game_bot.gogame.model.GoGameModel;
import com.brabevia.game_bot.models.UserModel;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.CallbackQuery;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

@Component(value = "evenGame_Go")
public class EvenGame extends BaseGoHandler implements GoHandler {

    @Override
    public void execute(Update update) {
        Message message = update.getMessage();
        Integer messageId = message.getMessageId();
        Long chatId = message.getChatId();
        User user = message.getFrom();
        Long userId = user.getId();
        GoGameModel gameModel = goGameService.queryRunningByPlayerUserId(userId, chatId);
        if (gameModel == null) {
            messageSender.send(messageSender.buildSend("您尚未加入任何一局游戏，或您所在的棋局由于超过5分钟无人操作，已被销毁",
                    chatId.toString(), messageId));
            return;
        }
        Long goId = gameModel.getId();
        // The prompt targets the other player: their id goes into the buttons and their user name
        // into the mention.
        UserModel counterPartUser = gameModel.getCounterPart(userId);
        Long counterPartUserId = counterPartUser.getUserId();
        String atUserName = "@" + counterPartUser.getUserName();
        messageSender.send(messageSender.buildSend(String.format("%s 对手触发了求和指令，是否允许(按钮 20s 内有效，超时默认不允许)", atUserName), chatId.toString(), buildEvenGameKeyBord(goId, counterPartUserId)));
    }


    @Override
    public void executeCallBack(Update update) {
        CallbackQuery callbackQuery = update.getCallbackQuery();
        Message message = callbackQuery.getMessage();
        Integer messageId = message.getMessageId();
        Long chatId = message.getChatId();
        long messageCreateTime = 1000L * message.getDate();
        long nowTime = System.currentTimeMillis();
        // Expired prompts are deleted without answering the callback or reading its data; the date
        // is in seconds, so a prompt sent 21 s ago gives 21000 > 20000.
        if (nowTime - messageCreateTime > 20000) {
            messageSender.deleteMessage(chatId, messageId);
            return;
        }
        String callbackQueryId = callbackQuery.getId();
        String data = callbackQuery.getData();
        User fromUser = callbackQuery.getFrom();
        Long callBackUserId = fromUser.getId();
        Triple<Long, String, Long> parse = parse(data);
        Long goId = parse.getLeft();
        String confirmValue = parse.getMiddle();
        Long counterPartUserId = parse.getRight();
        if (!callBackUserId.equals(counterPartUserId)) {
            messageSender.answer(messageSender.buildAnswer("雨女无瓜", callbackQueryId));
            return;
        }
        // Cancel removes the prompt and leaves the game unchanged; only the counterpart gets here
        // because of the check above.
        if (CANCEL.equals(confirmValue)) {
            messageSender.deleteMessage(chatId, messageId);
            return;
        }
        GoGameModel gameModel = goGameService.queryById(goId);
        // A game that ended between prompt and click gets the same answer as a missing one.
        if (gameModel == null || gameModel.getStatus() != GoGameStatus.RUNNING) {
            messageSender.answer(messageSender.buildAnswer("当前对局游戏不存在", callbackQueryId));
            return;
        }
        gameModel.callItEven(messageSender, messageId);
    }

    private Triple<Long, String, Long> parse(String callBackData) {
        // Positional layout matching the base class buttons: index 1 game id, 2 confirm or cancel
        // text, 3 counterpart user id.
        String[] split = StringUtils.split(callBackData, "^");
        Long goId = Long.valueOf(split[1]);
        String confirm = split[2];
        Long invokeUserId = Long.valueOf(split[3]);
        return Triple.of(goId, confirm, invokeUserId);
    }

    @Override
    public boolean tryMatchCallBack(String botName, String callBackData) {
        return StringUtils.startsWith(callBackData, cmd() + "^");
    }


    @Override
    public String cmd() {
        return "/even_go";
    }
}

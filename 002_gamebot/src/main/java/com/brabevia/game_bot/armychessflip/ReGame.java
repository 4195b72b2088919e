/*
 * Handles /re_jq: finds the caller's running game in this chat and hands the message sender to the
 * game model's reNext. Without a running game it replies with the not-joined notice. Whatever
 * reNext sends or changes happens in the game model.
 */
package com.brabevia.game_bot.armychessflip;

import com.brabevia.game_bot.armychessflip.models.ChessFlipGameModel;

import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

@Component("reGame_ArmyChessFlip")
public class ReGame extends BaseChessFlipHandler implements ArmyChessFlipHandler {

    @Override
    public void execute(Update update) {
        // 获取消息
        final Message message = update.getMessage();
        final Integer messageId = message.getMessageId();
        final Long chatId = message.getChatId();
        final User user = message.getFrom();
        final Long userId = user.getId();
        // 判断是否有进行中的对局，若没有，则提示
        final ChessFlipGameModel gameModel = reversiGameService.queryRunningByPlayerUserId(userId, chatId);
        if (gameModel == null) {
            messageSender.send(messageSender.buildSend("您尚未加入任何一局游戏，或您所在的棋局由于超过5分钟无人操作，已被销毁", chatId.toString(), messageId));
            return;
        }
        // Only the sender is passed; the caller's id serves just for the lookup above.
        gameModel.reNext(messageSender);
    }

    @Override
    public String cmd() {
        return "/re_jq";
    }
}

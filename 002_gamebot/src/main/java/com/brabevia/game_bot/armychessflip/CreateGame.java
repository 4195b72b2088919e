/*
 * Handles "/create_jq" (matched by the default exact "@botName" form). It refuses if the sender
 * already has a waiting game or a running game in this chat. Otherwise it creates a waiting game
 * and confirms. The waiting check runs first, so that refusal wins when both games exist.
 */
package com.brabevia.game_bot.armychessflip;

import com.brabevia.game_bot.armychessflip.models.ChessFlipGameModel;

import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

@Component("createGame_ArmyChessFlip")
public class CreateGame extends BaseChessFlipHandler implements ArmyChessFlipHandler {
    
    @Override
    public void execute(Update update) {
        Message message = update.getMessage();
        Integer messageId = message.getMessageId();
        Long chatId = message.getChatId();
        User user = message.getFrom();
        Long userId = user.getId();
        
        ChessFlipGameModel gomokuWaitGameModel = reversiGameService.queryWaitByUserId(userId, chatId);
        if (gomokuWaitGameModel != null) {
            messageSender.send(messageSender.buildSend("您已创建游戏，不能重复创建", chatId.toString(), messageId));
            return;
        }
        
        ChessFlipGameModel gomokuRunningGameModel = reversiGameService.queryRunningByPlayerUserId(userId, chatId);
        if (gomokuRunningGameModel != null) {
            messageSender.send(messageSender.buildSend("您正在进行游戏，不能创建", chatId.toString(), messageId));
            return;
        }
        
        // Reached only after both lookups return null, so one user has at most one waiting game
        // per chat through this path.
        reversiGameService.createGame(userId, chatId);
        messageSender.send(messageSender.buildSend("游戏创建成功，等待玩家加入游（5分钟内有效）", chatId.toString(), messageId));
    }
    
    @Override
    public String cmd() {
        return "/create_jq";
    }
}

/*
 * Handles draw offers in two steps. On the text command, a player in a running game triggers a
 * prompt that mentions the opponent and carries confirm/cancel buttons bound to the opponent's id.
 * On the button press, the callback is checked for age and for the clicker's identity. Cancel just
 * deletes the prompt. Confirm re-checks that the game still exists, is RUNNING, and is the
 * clicker's own running game in this chat, then calls callItEven.
 */
package com.brabevia.game_bot.armychessflip;

import com.brabevia.game_bot.armychessflip.enums.ArmyChessFlipGameStatus;
import com.brabevia.game_bot.armychessflip.models.ChessFlipGameModel;
import com.brabevia.game_bot.models.UserModel;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.CallbackQuery;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

@Component("evenGame_ArmyChessFlip")
public class EvenGame extends BaseChessFlipHandler implements ArmyChessFlipHandler {
    
    @Override
    public void execute(Update update) {
        Message message = update.getMessage();
        Integer messageId = message.getMessageId();
        Long chatId = message.getChatId();
        User user = message.getFrom();
        Long userId = user.getId();
        
        ChessFlipGameModel gameModel = reversiGameService.queryRunningByPlayerUserId(userId, chatId);
        if (gameModel == null) {
            messageSender.send(messageSender.buildSend("您尚未加入任何一局游戏，或您所在的棋局由于超过5分钟无人操作，已被销毁", chatId.toString(), messageId));
            return;
        }
        Long gomokuId = gameModel.getId();
        // The counterpart is resolved from the offering player's id; its id becomes the only one
        // allowed to answer.
        UserModel counterPartUser = gameModel.getCounterPart(userId);
        // 对方id
        Long counterPartUserId = counterPartUser.getUserId();
        String atUserName = "@" + counterPartUser.getUserName();
        // The keyboard binds the opponent's id, so the offering player cannot accept their own
        // offer.
        messageSender.send(messageSender.buildSend(String.format("%s 对手触发了求和指令，是否允许(按钮 20s 内有效，超时默认不允许)", atUserName), chatId.toString(), buildEvenGameKeyBord(gomokuId, counterPartUserId)));
    }
    
    @Override
    public void executeCallBack(Update update) {
        CallbackQuery callbackQuery = update.getCallbackQuery();
        Message message = callbackQuery.getMessage();
        Integer messageId = message.getMessageId();
        Long chatId = message.getChatId();
        
        // 20s内有效
        long messageCreateTime = 1000L * message.getDate();
        long nowTime = System.currentTimeMillis();
        // Same 20-second window as ChooseGame, but here an expired prompt is deleted without
        // answering the callback.
        if (nowTime - messageCreateTime > 20000) {
            messageSender.deleteMessage(chatId, messageId);
            return;
        }
        
        String callbackQueryId = callbackQuery.getId();
        String data = callbackQuery.getData();
        User fromUser = callbackQuery.getFrom();
        Long callBackUserId = fromUser.getId();
        // Data is parsed only after the expiry check, so expired buttons are removed regardless of
        // content.
        Triple<Long, String, Long> parse = parse(data);
        Long gomokuId = parse.getLeft();
        String confirmValue = parse.getMiddle();
        // 对方用户id
        Long counterPartUserId = parse.getRight();
        // Only the mentioned opponent may accept or refuse; others get a popup.
        if (!callBackUserId.equals(counterPartUserId)) {
            messageSender.answer(messageSender.buildAnswer("雨女无瓜", callbackQueryId));
            return;
        }
        
        // Refusal just removes the prompt and leaves the game running.
        if (CANCEL.equals(confirmValue)) {
            messageSender.deleteMessage(chatId, messageId);
            return;
        }
        ChessFlipGameModel gameModel = reversiGameService.queryById(gomokuId);
        // Both lookups guard against a stale prompt: a game that has ended, or one that is not the
        // clicker's current game, is rejected.
        ChessFlipGameModel playerGameModel = reversiGameService.queryRunningByPlayerUserId(callBackUserId, chatId);
        if (gameModel == null || gameModel.getStatus() != ArmyChessFlipGameStatus.RUNNING
                || playerGameModel == null || !gomokuId.equals(playerGameModel.getId())) {
            messageSender.answer(messageSender.buildAnswer("当前对局游戏不存在", callbackQueryId));
            return;
        }
        // The prompt's message id is passed on, so the game's reply can refer to it.
        gameModel.callItEven(messageSender, messageId);
    }
    
    private Triple<Long, String, Long> parse(String callBackData) {
        String[] split = StringUtils.split(callBackData, "^");
        Long gomokuId = Long.valueOf(split[1]);
        String confirm = split[2];
        Long invokeUserId = Long.valueOf(split[3]);
        return Triple.of(gomokuId, confirm, invokeUserId);
    }
    
    @Override
    public boolean tryMatchCallBack(String botName, String callBackData) {
        // Prefix match with "^" separates callbacks from the text command, which the default
        // tryMatch matches as "/even_jq@botName".
        return StringUtils.startsWith(callBackData, cmd() + "^");
    }
    
    @Override
    public String cmd() {
        return "/even_jq";
    }
}

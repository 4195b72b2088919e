/*
 * Handles a bid with a chosen score during the call phase. baseHandleFollowOrNotFollow first
 * confirms the game state and that it is this user's turn. The bid must then be strictly above the
 * current maximum. It is recorded with the model's follow inside a transaction, and the bidding
 * message is edited with fresh text and keyboard. The score travels in the button data built by
 * buildData.
 */
package com.brabevia.game_bot.doudizhu.callback.impl;

import com.brabevia.game_bot.doudizhu.callback.entity.FollowEntity;
import com.brabevia.game_bot.doudizhu.model.DdzGameModel;
import com.brabevia.game_bot.utils.RetryUtil;

import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.updatingmessages.EditMessageText;
import org.telegram.telegrambots.meta.api.objects.CallbackQuery;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

/**
 * 跟注回调处理
 */
@Component
public class FollowCallback extends BaseFollowOrNotFollowCallback<FollowEntity> {

    @Override
    public String type() {
        return "/follow_ddz";
    }

    @Override
    public Class<FollowEntity> getDataType() {
        return FollowEntity.class;
    }

    @Override
    public void handle(Update update, FollowEntity data) {
        CallbackQuery callbackQuery = update.getCallbackQuery();
        Message message = callbackQuery.getMessage();
        // The chat id comes from the message the button sits on, because FollowEntity carries only
        // the game id and score.
        Long chatId = message.getChatId();
        String callbackQueryId = callbackQuery.getId();
        Integer messageId = callbackQuery.getMessage().getMessageId();
        User fromUser = callbackQuery.getFrom();
        Long followUserId = fromUser.getId();
        Long gameId = data.getGameId();
        int betScore = data.getBetScore();

        baseHandleFollowOrNotFollow(gameId,callbackQueryId,followUserId,ddzGameModel -> {

            int currentMaxBet = ddzGameModel.getCurrentMaxBetScore();
            // The comparison is strict. With a current maximum of 2, a bid of 2 is refused and a
            // bid of 3 is accepted.
            if (betScore <= currentMaxBet){
                ddzMessageSender.answer(ddzMessageSender.buildAnswer("叫分至少需要大于当前最大叫分",callbackQueryId));
                return;
            }

            // baseCall is read from the model before the transaction and passed with the updated
            // model into buildCallKeyBord.
            int baseCall = ddzGameModel.getBaseCall();

            transactionService.transactionalCall(()->{
                // follow changes the model that was loaded under the lock. The edited message is
                // built from that same object rather than a reloaded one.
                ddzGameModel.follow(followUserId,betScore);
                RetryUtil.executeWithDefaultRetry(()->{
                    EditMessageText edit = ddzMessageSender.buildEdit(buildCallMessageText(ddzGameModel),chatId.toString(),buildCallKeyBord(ddzGameModel,baseCall));
                    edit.setMessageId(messageId);
                    ddzMessageSender.edit(edit);
                });
            });
        });
    }

    /**
     * The data carries no chat id. handle takes the chat id from the callback message instead.
     */
    public static String buildData(Long gameId,int betScore){
        FollowEntity followEntity = new FollowEntity();
        followEntity.setGameId(gameId);
        followEntity.setBetScore(betScore);
        return followEntity.toJson();
    }
}

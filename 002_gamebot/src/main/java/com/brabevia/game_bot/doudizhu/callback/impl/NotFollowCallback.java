/*
 * Handles a player passing during the call phase. After the shared turn checks in
 * baseHandleFollowOrNotFollow, it records the pass with the model's unfollow inside a transaction.
 * It then edits the bidding message from the updated model, using the base call read beforehand.
 * There is no score check, because a pass carries no bid.
 */
package com.brabevia.game_bot.doudizhu.callback.impl;

import com.brabevia.game_bot.doudizhu.callback.entity.NotFollowEntity;
import com.brabevia.game_bot.doudizhu.model.DdzGameModel;
import com.brabevia.game_bot.utils.RetryUtil;

import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.updatingmessages.EditMessageText;
import org.telegram.telegrambots.meta.api.objects.CallbackQuery;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

/**
 * 不跟注回调处理
 */
@Component
public class NotFollowCallback extends BaseFollowOrNotFollowCallback<NotFollowEntity> {

    @Override
    public String type() {
        return "/not_follow_ddz";
    }

    @Override
    public Class<NotFollowEntity> getDataType() {
        return NotFollowEntity.class;
    }

    @Override
    public void handle(Update update, NotFollowEntity data) {
        CallbackQuery callbackQuery = update.getCallbackQuery();
        Message message = callbackQuery.getMessage();
        // The chat id and message id come from the callback's message, because NotFollowEntity
        // holds only the game id.
        Long chatId = message.getChatId();
        String callbackQueryId = callbackQuery.getId();
        Integer messageId = callbackQuery.getMessage().getMessageId();
        User fromUser = callbackQuery.getFrom();
        Long unfollowUserId = fromUser.getId();
        Long gameId = data.getGameId();

        baseHandleFollowOrNotFollow(gameId,callbackQueryId,unfollowUserId,ddzGameModel -> {

            int baseCall = ddzGameModel.getBaseCall();

            transactionService.transactionalCall(()->{
                // unfollow updates the model loaded under the lock. The edit below renders that
                // same object rather than a reloaded one.
                ddzGameModel.unfollow(unfollowUserId);
                RetryUtil.executeWithDefaultRetry(()->{
                    EditMessageText edit = ddzMessageSender.buildEdit(buildCallMessageText(ddzGameModel),chatId.toString(),buildCallKeyBord(ddzGameModel,baseCall));
                    edit.setMessageId(messageId);
                    ddzMessageSender.edit(edit);
                });
            });
        });
    }
    
    /**
     * Only the game id is written into the button data.
     */
    public static String buildData(DdzGameModel ddzGameModel){
        NotFollowEntity notFollowEntity = new NotFollowEntity();
        notFollowEntity.setGameId(ddzGameModel.getId());
        return notFollowEntity.toJson();
    }
}

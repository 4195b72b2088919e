/*
 * Gatekeeping shared by the bidding-phase handlers. It checks that the game exists and is in call
 * status, that the user plays in it, and that it is this user's turn. Only then does it hand the
 * game model to the subclass's consumer. A cheap pre-check runs outside the lock, and the same
 * checks repeat inside lockRun on a freshly loaded model, since the game can change between the
 * two loads. Each rejection answers the callback query and returns without calling the consumer.
 */
package com.brabevia.game_bot.doudizhu.callback.impl;

import com.brabevia.game_bot.doudizhu.enums.DdzCallStatus;
import com.brabevia.game_bot.doudizhu.model.DdzGameItemModel;
import com.brabevia.game_bot.doudizhu.model.DdzGameModel;

import java.util.function.Consumer;

/**
 * 叫分基础处理
 */
public abstract class BaseFollowOrNotFollowCallback<T> extends BaseCallbackHandler<T> {

    /**
     * The consumer runs inside lockRun and receives the model loaded there, not the one from the
     * pre-check, so its changes apply to the latest state.
     */
    protected void baseHandleFollowOrNotFollow(Long gameId, String callbackQueryId,
                                               Long userId, Consumer<DdzGameModel> consumer){
        DdzGameModel gameModel = ddzGameService.queryById(gameId);
        if (gameModel == null || !gameModel.isCallStatus()){
            ddzMessageSender.answer(ddzMessageSender.buildAnswer("当前对局游戏不存在",callbackQueryId));
            return;
        }

        if (gameModel.getItems().stream().noneMatch(item -> item.getUserId().equals(userId))){
            ddzMessageSender.answer(ddzMessageSender.buildAnswer("雨女无瓜",callbackQueryId));
            return;
        }

        String chatId = gameModel.getChatId();

        // The lock key is the game's own chat id, read from the pre-check model.
        lockRun(chatId,()->{
            DdzGameModel ddzGameModel = ddzGameService.queryById(gameId);
            if (ddzGameModel == null || !ddzGameModel.isCallStatus()){
                ddzMessageSender.answer(ddzMessageSender.buildAnswer("当前对局游戏不存在",callbackQueryId));
                return;
            }

            DdzGameItemModel targetItem = ddzGameModel.getTargetItem(userId);
            if (targetItem == null){
                ddzMessageSender.answer(ddzMessageSender.buildAnswer("雨女无瓜",callbackQueryId));
                return;
            }

            // A null follower means no one is left to bid. hasNoFollowers separates the case where
            // everybody passed, which ends the game, from the case where a landlord has already
            // been chosen.
            Long currentFollower = ddzGameModel.calculateCurrentFollower();
            if (currentFollower == null){
                if (ddzGameModel.hasNoFollowers()){
                    ddzMessageSender.answer(ddzMessageSender.buildAnswer("无人跟注，游戏结束",callbackQueryId));
                    return;
                }
                ddzMessageSender.answer(ddzMessageSender.buildAnswer("地主已经选出，请开始游戏",callbackQueryId));
                return;
            }

            // A user whose turn it is not gets one of two answers. If they already passed
            // (NOT_FOLLOW) they get the rejection answer; otherwise they are told to wait.
            // itemModel cannot be null here because the same lookup was checked above.
            if (!userId.equals(currentFollower)){
                DdzGameItemModel itemModel = ddzGameModel.getTargetItem(userId);
                if (itemModel.getCallStatus() == DdzCallStatus.NOT_FOLLOW){
                    ddzMessageSender.answer(ddzMessageSender.buildAnswer("雨女无瓜",callbackQueryId));
                    return;
                }
                ddzMessageSender.answer(ddzMessageSender.buildAnswer("还未到您叫分，请耐心等待",callbackQueryId));
                return;
            }

            consumer.accept(ddzGameModel);
        });
    }
}

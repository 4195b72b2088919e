/*
 * Handles the start-game button pressed after bidding. It first checks that the game is still
 * bidding and that the presser is one of its players. Then, under the chat's lock, it rechecks
 * that state and refuses while a player still has to bid or when nobody bid. Otherwise it switches
 * the game to running, makes the top bidder the lord, removes the button message and posts the
 * game text and a generated picture. Each refusal goes back to the presser as a callback-query
 * answer.
 */
package com.brabevia.game_bot.doudizhu.callback.impl;

import com.brabevia.game_bot.doudizhu.callback.entity.StartGameEntity;
import com.brabevia.game_bot.doudizhu.model.DdzGameItemModel;
import com.brabevia.game_bot.doudizhu.model.DdzGameModel;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.CallbackQuery;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

/**
 * 叫分结束后开始对局
 */
@Slf4j
@Component
public class StartGameCallback extends BaseCallbackHandler<StartGameEntity> {
    @Override
    public String type() {
        // Callback type this handler is registered under; its payload is the JSON produced by
        // buildData.
        return "/start_ddz";
    }

    @Override
    public Class<StartGameEntity> getDataType() {
        return StartGameEntity.class;
    }

    @Override
    public void handle(Update update, StartGameEntity data) {
        CallbackQuery callbackQuery = update.getCallbackQuery();
        Integer messageId = callbackQuery.getMessage().getMessageId();
        String callbackQueryId = callbackQuery.getId();
        User from = callbackQuery.getFrom();
        Long userId = from.getId();

        Long gameId = data.getGameId();
        DdzGameModel gameModel = ddzGameService.queryById(gameId);
        if(gameModel == null || !gameModel.isCallStatus()) {
            ddzMessageSender.answer(ddzMessageSender.buildAnswer("当前对局游戏不存在", callbackQueryId));
            return;
        }
        // noneMatch is true when no item carries the presser's id, so a true 'present' means the
        // presser is not a player in this game.
        boolean present = gameModel.getItems().stream().noneMatch(item -> item.getUserId().equals(userId));
        if(present) {
            ddzMessageSender.answer(ddzMessageSender.buildAnswer("雨女无瓜", callbackQueryId));
            return;
        }
        String chatId = gameModel.getChatId();

        // The checks above ran without the lock, so the game is re-read and re-checked inside it
        // because another update for the same chat may have changed it in between. If the lock is
        // already held, lockRun skips the whole block and no answer is sent.
        lockRun(chatId, () -> {
            DdzGameModel ddzGameModel = ddzGameService.queryById(gameId);
            if(ddzGameModel == null || !ddzGameModel.isCallStatus()) {
                ddzMessageSender.answer(ddzMessageSender.buildAnswer("当前对局游戏不存在", callbackQueryId));
                return;
            }
            DdzGameItemModel targetItem = ddzGameModel.getTargetItem(userId);
            if(targetItem == null) {
                ddzMessageSender.answer(ddzMessageSender.buildAnswer("雨女无瓜", callbackQueryId));
                return;
            }
            // A non-null follower means some player still has to bid, so starting now would cut
            // the bidding short.
            Long currentFollower = ddzGameModel.calculateCurrentFollower();
            if(currentFollower != null) {
                ddzMessageSender.answer(ddzMessageSender.buildAnswer("当前还有玩家正在叫分，待叫分结束后即可开始游戏", callbackQueryId));
                return;
            }
            if(ddzGameModel.hasNoFollowers()) {
                ddzMessageSender.answer(ddzMessageSender.buildAnswer("无人跟注，游戏结束", callbackQueryId));
                return;
            }

            transactionService.transactionalCall(() -> {
                ddzGameModel.updateToRunningStatus();
                // The holder of the highest bid becomes the lord, and electAsLord is given that
                // item's user id.
                DdzGameItemModel currentMaxBet = ddzGameModel.getCurrentMaxBet();
                Long lordUserId = currentMaxBet.getUserId();

                ddzGameModel.electAsLord(lordUserId);
                // The message carrying the start button is deleted before the running-game text is
                // posted, so its button is gone from the chat.
                ddzMessageSender.deleteMessage(Long.parseLong(chatId), messageId);
                ddzMessageSender.send(ddzMessageSender.buildSend(buildRunningMessageText(ddzGameModel), chatId));
                try {
                    ddzMessageSender.sendPhoto(Long.valueOf(chatId), ddzGameModel.generatePic(), "", false);
                } catch (Exception e) {
                    log.error("error occurs while sending photos: ", e);
                    // The photo failure is rethrown unchecked so it leaves transactionalCall as an
                    // exception instead of being absorbed here; lockRun then catches and logs it.
                    throw new RuntimeException(e);
                }
            });
        });
    }
    
    /**
     * Builds the start button's callback data: a StartGameEntity holding only the game id,
     * serialized by toJson and parsed back into the data argument of handle.
     */
    public static String buildData(Long gameId) {
        StartGameEntity startGameEntity = new StartGameEntity();
        startGameEntity.setGameId(gameId);
        return startGameEntity.toJson();
    }
}

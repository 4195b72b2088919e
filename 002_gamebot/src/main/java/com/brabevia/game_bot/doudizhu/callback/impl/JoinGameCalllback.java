/*
 * Adds the clicking user to a waiting game and refreshes the lobby message. Under the chat lock it
 * reloads the game and refuses the join in three cases: the game is missing or not waiting, three
 * players are already in, or the user has already joined. Otherwise one transactional call adds
 * the player's item, answers the query, reloads the game, and edits the original message with new
 * start text and a new join keyboard. gameId and chatId come from the button data built by
 * buildData.
 */
package com.brabevia.game_bot.doudizhu.callback.impl;

import com.brabevia.game_bot.doudizhu.callback.entity.JoinEntity;
import com.brabevia.game_bot.doudizhu.model.DdzGameModel;
import com.brabevia.game_bot.doudizhu.utils.ButtonFactory;
import com.brabevia.game_bot.utils.RetryUtil;

import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.updatingmessages.EditMessageText;
import org.telegram.telegrambots.meta.api.objects.CallbackQuery;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

/**
 * 加入游戏回调处理器
 */
@Component
public class JoinGameCalllback extends BaseCallbackHandler<JoinEntity> {

    @Override
    public String type() {
        return "/join_ddz";
    }

    @Override
    public Class<JoinEntity> getDataType() {
        return JoinEntity.class;
    }

    @Override
    public void handle(Update update, JoinEntity joinEntity) {
        CallbackQuery callbackQuery = update.getCallbackQuery();
        String callbackQueryId = callbackQuery.getId();
        Integer messageId = callbackQuery.getMessage().getMessageId();
        User fromUser = callbackQuery.getFrom();

        Long callBackUserId = fromUser.getId();
        Long gameId = joinEntity.getGameId();
        Long chatId = joinEntity.getChatId();

        // All checks and the insert run under the chat lock, so the size and duplicate checks see
        // the same state that addItem then changes.
        lockRun(chatId.toString(),()->{
            DdzGameModel ddzGameModel = ddzGameService.queryById(gameId);
            if (ddzGameModel == null || !ddzGameModel.isWaitStatus()){
                ddzMessageSender.answer(ddzMessageSender.buildAnswer("当前对局游戏不存在",callbackQueryId));
                return;
            }

            // A game holds at most three players. With three items already present, a fourth click
            // is refused here before the duplicate check runs.
            if (ddzGameModel.getItems().size() >= 3){
                ddzMessageSender.answer(ddzMessageSender.buildAnswer("加入的玩家人数已满",callbackQueryId));
                return;
            }

            // The check matches by user id, so a second click from a player who has joined is
            // answered without adding an item.
            if (ddzGameModel.getItems().stream().anyMatch(item -> item.getUserId().equals(callBackUserId))){
                ddzMessageSender.answer(ddzMessageSender.buildAnswer("您以加入游戏，不能重复进入",callbackQueryId));
                return;
            }

            transactionService.transactionalCall(()->{
                ddzGameService.addItem(callBackUserId,gameId);
                // The answer is wrapped in the default retry inside the transaction, after addItem
                // has run.
                RetryUtil.executeWithDefaultRetry(()->{
                    ddzMessageSender.answer(ddzMessageSender.buildAnswer("成功加入游戏",callbackQueryId));
                });

                // The game is reloaded after addItem so that the text and join keyboard include
                // the new player.
                DdzGameModel newDdzGameModel = ddzGameService.queryById(gameId);
                RetryUtil.executeWithDefaultRetry(()->{
                    EditMessageText edit = ddzMessageSender.buildEdit(buildStartMessageText(newDdzGameModel),chatId.toString(), ButtonFactory.buildJoinKeyBord(newDdzGameModel));
                    edit.setMessageId(messageId);
                    ddzMessageSender.edit(edit);
                });
            });
        });
    }

    /**
     * Button data for join holds the game id and the numeric chat id, the latter parsed from the
     * model's string chat id with Long.valueOf.
     */
    public static String buildData(DdzGameModel ddzGameModel){
        JoinEntity joinEntity = new JoinEntity();
        joinEntity.setGameId(ddzGameModel.getId());
        joinEntity.setChatId(Long.valueOf(ddzGameModel.getChatId()));
        return joinEntity.toJson();
    }
}

/*
 * Removes a player from a game that is still waiting and refreshes the lobby message. Under the
 * chat lock it reloads the game, requires waiting status and membership of the clicking user, and
 * then runs one transactional call. That call deletes the player's item, answers the query,
 * reloads the game, and edits the original message with new start text and a new join keyboard.
 * gameId and chatId come from the button data made by buildData; messageId comes from the message
 * that carried the button.
 */
package com.brabevia.game_bot.doudizhu.callback.impl;

import com.brabevia.game_bot.doudizhu.callback.entity.ExitEntity;
import com.brabevia.game_bot.doudizhu.model.DdzGameModel;
import com.brabevia.game_bot.doudizhu.utils.ButtonFactory;
import com.brabevia.game_bot.utils.RetryUtil;

import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.updatingmessages.EditMessageText;
import org.telegram.telegrambots.meta.api.objects.CallbackQuery;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

/**
 * 退出游戏回调处理器
 */
@Component
public class ExitGameCallback extends BaseCallbackHandler<ExitEntity> {

    @Override
    public String type() {
        return "/exit_ddz";
    }

    @Override
    public Class<ExitEntity> getDataType() {
        return ExitEntity.class;
    }

    @Override
    public void handle(Update update, ExitEntity data) {
        CallbackQuery callbackQuery = update.getCallbackQuery();
        String callbackQueryId = callbackQuery.getId();
        Integer messageId = callbackQuery.getMessage().getMessageId();
        User fromUser = callbackQuery.getFrom();

        Long callBackUserId = fromUser.getId();
        Long gameId = data.getGameId();
        Long chatId = data.getChatId();

        // The lock key is the chatId carried in the callback data, which buildData took from the
        // game's chat id.
        lockRun(chatId.toString(),()->{
            DdzGameModel ddzGameModel = ddzGameService.queryById(gameId);
            if (ddzGameModel == null || !ddzGameModel.isWaitStatus()){
                ddzMessageSender.answer(ddzMessageSender.buildAnswer("当前对局游戏不存在",callbackQueryId));
                return;
            }

            if (ddzGameModel.getItems().stream().noneMatch(item -> item.getUserId().equals(callBackUserId))){
                ddzMessageSender.answer(ddzMessageSender.buildAnswer("雨女无瓜",callbackQueryId));
                return;
            }

            // Both Telegram calls sit inside the transactional call and are wrapped in the default
            // retry. A send failure that survives the retries therefore surfaces inside the
            // transaction after deleteItem has run.
            transactionService.transactionalCall(()->{
                ddzGameService.deleteItem(callBackUserId,gameId);
                RetryUtil.executeWithDefaultRetry(()->{
                    ddzMessageSender.answer(ddzMessageSender.buildAnswer("成功退出游戏",callbackQueryId));
                });

                // The game is reloaded after deleteItem so that the text and join keyboard reflect
                // the reduced player list.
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
     * Button data for exit holds the game id and the numeric chat id, the latter parsed from the
     * model's string with Long.valueOf.
     */
    public static String buildData(DdzGameModel ddzGameModel){
        ExitEntity exitEntity = new ExitEntity();
        exitEntity.setGameId(ddzGameModel.getId());
        exitEntity.setChatId(Long.valueOf(ddzGameModel.getChatId()));
        return exitEntity.toJson();
    }
}

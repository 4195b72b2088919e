/*
 * Lets a player view their own hand. The hand text goes back as the answer to that player's
 * callback query rather than as a chat message. The handler only reads the game, so it takes no
 * lock and opens no transaction. The game must pass canCheckCardStatus, which is a different check
 * from the call status used by the bidding handlers.
 */
package com.brabevia.game_bot.doudizhu.callback.impl;

import com.brabevia.game_bot.doudizhu.callback.entity.CheckEntity;
import com.brabevia.game_bot.doudizhu.model.DdzGameItemModel;
import com.brabevia.game_bot.doudizhu.model.DdzGameModel;

import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.CallbackQuery;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

/**
 * 查看牌
 */
@Component
public class CheckCallback extends BaseCallbackHandler<CheckEntity> {

    @Override
    public String type() {
        return "/check_ddz";
    }

    @Override
    public Class<CheckEntity> getDataType() {
        return CheckEntity.class;
    }

    @Override
    public void handle(Update update, CheckEntity data) {
        CallbackQuery callbackQuery = update.getCallbackQuery();
        String callbackQueryId = callbackQuery.getId();
        User fromUser = callbackQuery.getFrom();

        Long checkUserId = fromUser.getId();
        Long gameId = data.getGameId();

        // The game is loaded once without a lock, so the hand shown is whatever the game held at
        // that moment.
        DdzGameModel ddzGameModel = ddzGameService.queryById(gameId);
        if (ddzGameModel == null || !ddzGameModel.canCheckCardStatus()){
            ddzMessageSender.answer(ddzMessageSender.buildAnswer("当前对局游戏不存在",callbackQueryId));
            return;
        }

        if (ddzGameModel.getItems().stream().noneMatch(item -> item.getUserId().equals(checkUserId))){
            ddzMessageSender.answer(ddzMessageSender.buildAnswer("雨女无瓜",callbackQueryId));
            return;
        }

        DdzGameItemModel targetItem = ddzGameModel.getTargetItem(checkUserId);

        // The hand follows the prefix text after a \r\n line break.
        ddzMessageSender.answer(ddzMessageSender.buildAnswer(String.format("您当前的手牌为：\r\n%s",targetItem.buildCardCheckDisplayString()),callbackQueryId));
    }

    /**
     * Builds the JSON callback data for the check button. handle reads gameId back from it. chatId
     * is parsed with Long.valueOf from the model's string chat id, so a non-numeric id throws
     * NumberFormatException.
     */
    public static String buildData(DdzGameModel ddzGameModel){
        CheckEntity checkEntity = new CheckEntity();
        checkEntity.setGameId(ddzGameModel.getId());
        checkEntity.setChatId(Long.valueOf(ddzGameModel.getChatId()));
        return checkEntity.toJson();
    }
}

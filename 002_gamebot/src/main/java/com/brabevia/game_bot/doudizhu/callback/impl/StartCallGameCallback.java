/*
 * Moves a full, waiting game into the bidding phase. Under the chat lock it requires waiting
 * status, a clicking user who is a player, and three joined players. It then loads every player's
 * score and refuses to start if the lowest is below 3. Otherwise, in one transactional call, it
 * deals a new deck and switches the game to call status. It sets the base call and three spare
 * cards, assigns the three hands, marks everyone FARMER with WAITING call status, and edits the
 * message into the bidding view.
 */
package com.brabevia.game_bot.doudizhu.callback.impl;

import com.brabevia.game_bot.doudizhu.callback.entity.StartCallEntity;
import com.brabevia.game_bot.doudizhu.enums.DdzCallStatus;
import com.brabevia.game_bot.doudizhu.enums.DdzRole;
import com.brabevia.game_bot.doudizhu.model.Card;
import com.brabevia.game_bot.doudizhu.model.Cards;
import com.brabevia.game_bot.doudizhu.model.DdzGameItemModel;
import com.brabevia.game_bot.doudizhu.model.DdzGameModel;
import com.brabevia.game_bot.doudizhu.model.DdzScoreModel;
import com.brabevia.game_bot.doudizhu.model.InitPoker;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.utils.RetryUtil;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.updatingmessages.EditMessageText;
import org.telegram.telegrambots.meta.api.objects.CallbackQuery;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

/**
 * 开始游戏处理器
 */
@Component
public class StartCallGameCallback extends BaseCallbackHandler<StartCallEntity> {

    @Override
    public String type() {
        return "/start_call_ddz";
    }

    @Override
    public Class<StartCallEntity> getDataType() {
        return StartCallEntity.class;
    }

    @Override
    public void handle(Update update,StartCallEntity data) {
        CallbackQuery callbackQuery = update.getCallbackQuery();
        String callbackQueryId = callbackQuery.getId();
        Integer messageId = callbackQuery.getMessage().getMessageId();
        User fromUser = callbackQuery.getFrom();

        Long callBackUserId = fromUser.getId();
        Long gameId = data.getGameId();
        Long chatId = data.getChatId();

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

            // With fewer than three players the start is refused. For example, two joined players
            // get the "not enough players" answer.
            if (ddzGameModel.getItems().size() < 3){
                ddzMessageSender.answer(ddzMessageSender.buildAnswer("玩家人数还未凑齐，暂时无法开启",callbackQueryId));
                return;
            }

            // Scores are fetched for every player's user id, so the lowest among them decides both
            // whether the game may start and the base call.
            List<Long> userIds = ddzGameModel.getItems().stream().map(DdzGameItemModel::getUserId).collect(Collectors.toList());
            List<DdzScoreModel> ddzScoreModels = ddzScoreService.queryScoreInfos(userIds);
            // The sort is ascending, so index 0 holds the lowest score and its owner.
            ddzScoreModels.sort(Comparator.comparing(DdzScoreModel::getScore));
            DdzScoreModel ddzScoreModel = ddzScoreModels.get(0);
            Long userId = ddzScoreModel.getUserId();
            int minScore = ddzScoreModel.getScore();
            // When the lowest score is under 3, the answer names the player holding it, using the
            // name built from that player's user record.
            if (minScore < 3){
                UserModel userModel = userService.queryUser(userId);
                ddzMessageSender.answer(ddzMessageSender.buildAnswer(String.format("玩家 【%s】 分数太低，暂时无法开启游戏",userModel.buildFullName()),callbackQueryId));
                return;
            }

            transactionService.transactionalCall(()->{
                // initPoker yields three hands plus three separate cards: one, two and three.
                InitPoker initPoker = Cards.initPoker();

                List<Card> player1 = initPoker.getPlayer1();
                List<Card> player2 = initPoker.getPlayer2();
                List<Card> player3 = initPoker.getPlayer3();
                Card one = initPoker.getOne();
                Card two = initPoker.getTwo();
                Card three = initPoker.getThree();

                ddzGameModel.updateToCallStatus();

                // The base call is one tenth of the lowest score, never below 1. A minimum of 45
                // gives 4, 25 gives 2, and any minimum from 3 to 19 gives 1.
                int baseCall = Math.max(1, minScore / 10);

                ddzGameModel.updateBaseCallAndThreeCards(baseCall,one,two,three);

                // Hands are assigned by updatePlayersCards in the order player1, player2, player3.
                ddzGameModel.updatePlayersCards(player1,player2,player3);

                // 初始化玩家角色信息
                ddzGameModel.initPlayersRoleInfo(DdzRole.FARMER);

                // 初始化玩家叫分状态
                ddzGameModel.initPlayersCallInfo(DdzCallStatus.WAITING);

                // The bidding message and keyboard are built from the updated model, using the
                // baseCall computed above.
                RetryUtil.executeWithDefaultRetry(()->{
                    EditMessageText edit = ddzMessageSender.buildEdit(buildCallMessageText(ddzGameModel),chatId.toString(),buildCallKeyBord(ddzGameModel,baseCall));
                    edit.setMessageId(messageId);
                    ddzMessageSender.edit(edit);
                });
            });
        });
    }

    /**
     * Button data for start holds the game id and the numeric chat id, the latter parsed from the
     * model's string with Long.valueOf.
     */
    public static String buildData(DdzGameModel ddzGameModel){
        StartCallEntity startCallEntity = new StartCallEntity();
        startCallEntity.setGameId(ddzGameModel.getId());
        startCallEntity.setChatId(Long.valueOf(ddzGameModel.getChatId()));
        return startCallEntity.toJson();
    }
}

/*
 * Handles the create-game command in groups. Under the chat's lock it refuses a user who already
 * has a waiting game or is playing a running game in that chat. Otherwise it creates the game and
 * posts the lobby message with a join keyboard. In private chats the command falls through to the
 * base class no-op.
 */
package com.brabevia.game_bot.doudizhu.command.impl;

import com.brabevia.game_bot.doudizhu.command.CommandHandler;
import com.brabevia.game_bot.doudizhu.model.DdzGameModel;
import com.brabevia.game_bot.doudizhu.utils.ButtonFactory;
import com.brabevia.game_bot.utils.RetryUtil;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

@Slf4j
@Component
public class CreateGameHandler extends BaseCommandHandler implements CommandHandler {
    @Override
    public void handleGroup(Update update) {
        Message message = update.getMessage();
        Integer messageId = message.getMessageId();
        Long chatId = message.getChatId();

        // Locking on the chat id means the two checks below and the creation do not interleave
        // with another locked update for the same chat.
        lockRun(chatId.toString(), () -> {
            User user = update.getMessage().getFrom();
            Long userId = user.getId();
            DdzGameModel ddzGameModel = ddzGameService.queryWaitByUserId(userId, chatId);
            if(ddzGameModel != null) {
                ddzMessageSender.send(ddzMessageSender.buildSend("您已创建游戏，不能重复创建", chatId.toString(), messageId));
                return;
            }

            DdzGameModel ddzRunningGameModel = ddzGameService.queryRunningByPlayerUserId(userId, chatId);
            if (ddzRunningGameModel != null) {
                ddzMessageSender.send(ddzMessageSender.buildSend("您正在进行游戏，不能创建", chatId.toString(), messageId));
                return;
            }

            transactionService.transactionalCall(() -> {
                DdzGameModel newGame = ddzGameService.createGame(userId, chatId);
                // Sending goes through RetryUtil's default retry and happens inside the same
                // transactional call as the creation. It runs after the game exists, since both
                // the text and the keyboard are built from it.
                RetryUtil.executeWithDefaultRetry(
                        () -> ddzMessageSender.send(ddzMessageSender.buildSend(buildStartMessageText(newGame), chatId.toString(), ButtonFactory.buildJoinKeyBord(newGame)))
                );
            });
        });
    }

    @Override
    public String command() {
        return "/create_ddz";
    }
}

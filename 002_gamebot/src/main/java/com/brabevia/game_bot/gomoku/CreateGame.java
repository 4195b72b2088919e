/*
 * Handles "/create" and serves as the base for the fixed-size create commands. It refuses a user
 * who already has a waiting or running game in the chat. Otherwise it creates a FREE-mode game at
 * the size from borderSize() and confirms it. Subclasses change only borderSize() and cmd(), so
 * every variant shares the same checks and replies.
 */
package com.brabevia.game_bot.gomoku;

import com.brabevia.game_bot.gomoku.enums.ModeEnum;
import com.brabevia.game_bot.gomoku.models.GomokuGameModel;
import com.brabevia.game_bot.gomoku.utils.GomokuInitiate;
import com.brabevia.game_bot.i18n.LanCode;

import java.util.Locale;

import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

@Component
public class CreateGame extends BaseGomokuHandler implements GomokuHandler {
    @Override
    public void execute(Update update) {
        Message message = update.getMessage();
        Integer messageId = message.getMessageId();
        Long chatId = message.getChatId();
        Locale lang = getLang(chatId);
        User user = message.getFrom();
        Long userId = user.getId();
        // 如果已经有等待的，不让发起
        GomokuGameModel gomokuWaitGameModel = gomokuGameService.queryWaitByUserId(userId, chatId);
        if (gomokuWaitGameModel != null) {
            messageSender.send(messageSender.buildSend(LanCode.CREATE_DUPLICATE.stringify(lang), chatId.toString(), messageId));
            return;
        }
        // 如果已经有进行中的，也不让
        GomokuGameModel gomokuRunningGameModel = gomokuGameService.queryRunningByUserId(userId, chatId);
        if (gomokuRunningGameModel != null) {
            messageSender.send(messageSender.buildSend(LanCode.ALREADY_IN_GAME.stringify(lang), chatId.toString(), messageId));
            return;
        }
        // Creation and its confirmation hold a lock on the interned chat-id string, so creates
        // through this method in one chat run one at a time. The two lookups above run before the
        // lock is taken.
        synchronized (chatId.toString().intern()) {
            gomokuGameService.createGame(userId, chatId, mode(), borderSize());
            messageSender.send(messageSender.buildSend(LanCode.CREATE_SUCCESS.stringify(lang, mode().getDesc(lang)), chatId.toString(), messageId));
        }
    }

    /**
     * Default board edge is GomokuInitiate.DEFAULT_SIZE; the shown subclasses return 13, 17 and
     * 19.
     */
    protected int borderSize() {
        return GomokuInitiate.DEFAULT_SIZE;
    }

    @Override
    public String cmd() {
        return "/create";
    }

    protected ModeEnum mode() {
        return ModeEnum.FREE;
    }

}

/*
 * Handles a create command in a group chat. It first rejects a sender who already has a waiting
 * game or is playing a running game in that chat, then asks the service to create a game of size()
 * and replies with the board mode. Subclasses override only size() and cmd(), so each board size
 * gets its own command while sharing this flow.
 */
package com.brabevia.game_bot.reversi;

import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.reversi.models.ReversiGameModel;

import java.util.Locale;

import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

/**
 * /create_hb
 */
@Component("createGame_reversi")
public class CreateGame extends BaseReversiHandler implements ReversiHandler {


    @Override
    public void execute(Update update) {
        Message message = update.getMessage();
        Integer messageId = message.getMessageId();
        Long chatId = message.getChatId();
        Locale lang = this.getLang(chatId);

        User user = message.getFrom();
        Long userId = user.getId();

        // 检测同一个用户在同一个群 不能创建两个等待中的游戏
        ReversiGameModel gomokuWaitGameModel = reversiGameService.queryWaitByUserId(userId, chatId);
        // A non-null result means this user already has a waiting game here; the reply carries the
        // command's message id and nothing is created.
        if (gomokuWaitGameModel != null) {
            messageSender.send(messageSender.buildSend(
                    LanCode.CREATE_DUPLICATE.stringify(lang), chatId.toString(), messageId
            ));
            return;
        }

        // 检测同一个用户在同一个群 不能在已有运行中的游戏时再创建
        ReversiGameModel gomokuRunningGameModel = reversiGameService.queryRunningByPlayerUserId(userId, chatId);
        if (gomokuRunningGameModel != null) {
            messageSender.send(messageSender.buildSend(LanCode.ALREADY_IN_GAME.stringify(lang), chatId.toString(), messageId));
            return;
        }

        // 按群加锁创建游戏
        synchronized (chatId.toString().intern()) {
            reversiGameService.createGame(userId, chatId, size());
            messageSender.send(
                    messageSender.buildSend(LanCode.CREATE_SUCCESS.stringify(lang, mode()), chatId.toString(), messageId
            ));
        }
    }

    /**
     * With size() 8 this yields "8 x 8"; a subclass returning 10 yields "10 x 10".
     */
    protected String mode() {
        int size = size();
        return String.format("%s x %s", size, size);
    }

    // default 8 x 8 mode
    protected int size() {
        return 8;
    }

    @Override
    public String cmd() {
        return "/create_hb";
    }

}

/*
 * Lets a player end their running game by hand after confirming through an inline keyboard. The
 * command looks up the caller's running game and posts a confirm prompt carrying the game id, a
 * choice and the caller's own id. The callback drops prompts older than twenty seconds, accepts
 * taps only from that caller and treats the cancel choice as a dismissal. Otherwise it rechecks
 * the game under a lock on its id before manuallyEndBy records who ended it.
 */
package com.brabevia.game_bot.gomoku;

import com.brabevia.game_bot.gomoku.models.GomokuGameModel;
import com.brabevia.game_bot.i18n.LanCode;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.CallbackQuery;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

@Component
public class GameOverGame extends BaseGomokuHandler implements GomokuHandler {
    @Override
    public void execute(Update update) {
        Message message = update.getMessage();
        Integer messageId = message.getMessageId();
        Long chatId = message.getChatId();
        Locale lang = getLang(chatId);
        User user = message.getFrom();
        Long userId = user.getId();
        GomokuGameModel gomokuWaitGameModel = gomokuGameService.queryRunningByPlayerUserId(userId, chatId);
        if (gomokuWaitGameModel == null) {
            messageSender.send(messageSender.buildSend(LanCode.CAN_NOT_GAME_OVER.stringify(lang), chatId.toString(), messageId));
            return;
        }
        Long gomokuId = gomokuWaitGameModel.getId();
        messageSender.send(messageSender.buildSend(LanCode.CONFIRM_END_GAME.stringify(lang), chatId.toString(), buildEndGameKeyBord(gomokuId, userId, lang)));
    }

    @Override
    public void executeCallBack(Update update) {
        CallbackQuery callbackQuery = update.getCallbackQuery();
        Message message = callbackQuery.getMessage();
        Integer messageId = message.getMessageId();
        Long chatId = message.getChatId();
        Locale lang = getLang(chatId);
        // Message date is in seconds; times 1000 gives milliseconds. With a date of 500 s the
        // prompt is live until now reaches 520,000 ms, after which it is deleted without answering
        // the query.
        long messageCreateTime = 1000L * message.getDate();
        long nowTime = System.currentTimeMillis();
        if (nowTime - messageCreateTime > 20000) {
            messageSender.deleteMessage(chatId, messageId);
            return;
        }
        String callbackQueryId = callbackQuery.getId();
        String data = callbackQuery.getData();
        User fromUser = callbackQuery.getFrom();
        Long callBackUserId = fromUser.getId();
        Triple<Long, String, Long> parse = parse(data);
        Long gomokuId = parse.getLeft();
        String confirmValue = parse.getMiddle();
        Long invokeUserId = parse.getRight();
        // Here the allowed tapper is the user who asked to end the game, whereas EvenGame allows
        // only the opponent.
        if (!callBackUserId.equals(invokeUserId)) {
            messageSender.answer(messageSender.buildAnswer(LanCode.NOT_YOUR_BUSINESS.stringify(lang), callbackQueryId));
            return;
        }
        // Cancel is compared with the CANCEL code's message, so the keyboard must put that same
        // string in the choice slot; cancelling only removes the prompt.
        if (LanCode.CANCEL.getMessage().equals(confirmValue)) {
            messageSender.deleteMessage(chatId, messageId);
            return;
        }
        synchronized (gomokuId.toString().intern()) {
            GomokuGameModel gameModel = gomokuGameService.queryById(gomokuId);
            GomokuGameModel playerGameModel = gomokuGameService.queryRunningByPlayerUserId(invokeUserId, chatId);
            // Inside the lock the game must exist and still be the caller's running game in this
            // chat, so a prompt for a game that has since finished is refused.
            if (gameModel == null || playerGameModel == null || !gomokuId.equals(playerGameModel.getId())) {
                messageSender.answer(messageSender.buildAnswer(LanCode.GAME_NOT_EXISTS.stringify(lang), callbackQueryId));
                return;
            }
            gameModel.manuallyEndBy(invokeUserId, messageSender, messageId);
        }
    }

    /**
     * Same layout as the draw prompt: "^"-separated command, game id, choice and user id. Fewer
     * than four parts throws an index error.
     */
    private Triple<Long, String, Long> parse(String callBackData) {
        String[] split = StringUtils.split(callBackData, "^");
        Long gomokuId = Long.valueOf(split[1]);
        String confirm = split[2];
        Long invokeUserId = Long.valueOf(split[3]);
        return Triple.of(gomokuId, confirm, invokeUserId);
    }

    @Override
    public boolean tryMatchCallBack(String botName, String callBackData) {
        return StringUtils.startsWith(callBackData, cmd() + "^");
    }

    @Override
    public String cmd() {
        return "/game_over";
    }
}

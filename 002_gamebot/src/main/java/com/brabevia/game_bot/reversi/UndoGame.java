/*
 * Runs a two-party undo request in reversi. A player's command finds their running game in the
 * chat and posts a hint mentioning the opponent, with a keyboard carrying the game id and the
 * opponent's id. The opponent's button press comes back through executeCallBack. It drops stale
 * prompts, rejects presses from anyone else and removes the prompt on cancel. Otherwise it
 * re-reads the game and calls undoGame under a lock keyed by the game id.
 */
package com.brabevia.game_bot.reversi;

import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.reversi.enums.ReversiGameStatus;
import com.brabevia.game_bot.reversi.models.ReversiGameModel;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.CallbackQuery;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

@Component("undoGame_reversi")
public class UndoGame extends BaseReversiHandler implements ReversiHandler {
    @Override
    public void execute(Update update) {
        Message message = update.getMessage();
        Integer messageId = message.getMessageId();
        Long chatId = message.getChatId();
        Locale lang = getLang(chatId);
        User user = message.getFrom();
        Long userId = user.getId();
        ReversiGameModel reversiGameModel = reversiGameService.queryRunningByPlayerUserId(userId, chatId);
        if (reversiGameModel == null) {
            messageSender.send(messageSender.buildSend(LanCode.NOT_IN_ANY_GAME.stringify(lang), chatId.toString(), messageId));
            return;
        }
        Long gomokuId = reversiGameModel.getId();
        // The counterpart, not the requester, is the one whose id goes into the keyboard and who
        // may answer the request.
        UserModel counterPartUser = reversiGameModel.getCounterPart(userId);
        Long counterPartUserId = counterPartUser.getUserId();
        String atUserName = "@" + counterPartUser.getUserName();
        messageSender.send(messageSender.buildSend(LanCode.UNDO_HINT_INFO.stringify(lang, atUserName), chatId.toString(), buildUndoGameKeyBord(gomokuId, counterPartUserId, lang)));
    }

    @Override
    public void executeCallBack(Update update) {
        CallbackQuery callbackQuery = update.getCallbackQuery();
        Message message = callbackQuery.getMessage();
        Integer messageId = message.getMessageId();
        Long chatId = message.getChatId();
        Locale lang = getLang(chatId);
        // Message dates are in seconds, hence the multiplication. A date of 1,000 s becomes
        // 1,000,000 ms, and a press at 1,025,000 ms is 25,000 ms later, so it is discarded.
        long messageCreateTime = 1000L * message.getDate();
        long nowTime = System.currentTimeMillis();
        // undo requests older than 20 seconds are discarded
        if (nowTime - messageCreateTime > 20000L) {
            messageSender.deleteMessage(chatId.longValue(), messageId.intValue());
            return;
        }
        String callbackQueryId = callbackQuery.getId();
        String data = callbackQuery.getData();
        User fromUser = callbackQuery.getFrom();
        Long callBackUserId = fromUser.getId();
        Triple<Long, String, Long> parse = parse(data);
        Long gomokuId = parse.getLeft();
        String confirmValue = parse.getMiddle();
        Long counterPartUserId = parse.getRight();
        // Only the user whose id was put into the keyboard may answer. Anyone else gets a callback
        // answer, and the prompt stays in place.
        if (!callBackUserId.equals(counterPartUserId)) {
            messageSender.answer(messageSender.buildAnswer(LanCode.NOT_YOUR_BUSINESS.stringify(lang), callbackQueryId));
            return;
        }
        // Cancel is recognised by comparing the data field with the CANCEL message text, so the
        // keyboard must encode that same text.
        if (LanCode.CANCEL.getMessage().equals(confirmValue)) {
            messageSender.deleteMessage(chatId.longValue(), messageId.intValue());
            return;
        }
        // The game is read again by id, and it must still be RUNNING, because it may have ended
        // between the request and the press.
        ReversiGameModel reversiGameModel = reversiGameService.queryById(gomokuId);
        if (reversiGameModel == null || reversiGameModel.getStatus() != ReversiGameStatus.RUNNING) {
            messageSender.answer(messageSender.buildAnswer(LanCode.GAME_NOT_EXISTS.stringify(lang), callbackQueryId));
            return;
        }
        // Interning makes every lock on the same id string in this JVM use one monitor, so two
        // presses for the same game run undoGame one after the other.
        synchronized (reversiGameModel.getId().toString().intern()) {
            reversiGameModel.undoGame(counterPartUserId, messageSender, messageId);
        }
    }

    private Triple<Long, String, Long> parse(String callBackData) {
        // Expects "cmd^gameId^confirm^counterpartId", so "/undo_hb^42^x^7" gives (42, x, 7). A
        // non-numeric id throws NumberFormatException, and fewer than four tokens throws
        // ArrayIndexOutOfBoundsException.
        String[] split = StringUtils.split(callBackData, "^");
        Long gomokuId = Long.valueOf(split[1]);
        String confirm = split[2];
        Long counterPartUserId = Long.valueOf(split[3]);
        return Triple.of(gomokuId, confirm, counterPartUserId);
    }

    @Override
    public boolean tryMatchCallBack(String botName, String callBackData) {
        // Any callback data starting with "/undo_hb^" is routed here. The bot name is not checked.
        return StringUtils.startsWith(callBackData, cmd() + "^");
    }

    @Override
    public String cmd() {
        return "/undo_hb";
    }
}

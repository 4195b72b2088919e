/*
 * Handles a press on a black or white button from the join keyboard. It parses the game id, colour
 * and joining user from the callback data, then rejects presses that are older than twenty seconds
 * or made by anyone else. For a valid press it starts the game only while it is still waiting,
 * then deletes the keyboard message.
 */
package com.brabevia.game_bot.gomoku;

import com.brabevia.game_bot.gomoku.enums.GameStatus;
import com.brabevia.game_bot.gomoku.models.GomokuGameModel;
import com.brabevia.game_bot.i18n.LanCode;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.CallbackQuery;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

@Component
public class ChooseGame extends BaseGomokuHandler implements GomokuHandler {

    private static final Logger log = LoggerFactory.getLogger(ChooseGame.class);

    @Override
    public void executeCallBack(Update update) {

        CallbackQuery callbackQuery = update.getCallbackQuery();
        Message message = callbackQuery.getMessage();
        Integer messageId = message.getMessageId();
        Long chatId = message.getChatId();
        Locale lang = getLang(chatId);
        String callbackQueryId  = callbackQuery.getId();
        String data = callbackQuery.getData();
        User fromUser = callbackQuery.getFrom();
        Long callBackUserId = fromUser.getId();


        Triple<Long, String, Long> parse = parse(data);
        Long gomokuId = parse.getLeft();
        String color = parse.getMiddle();
        Long joinUserId = parse.getRight();
        log.info("begin to choose");

        // Message date is in seconds, so it is scaled to milliseconds; a message dated 1000 s
        // expires once the clock passes 1,020,000 ms.
        if (System.currentTimeMillis() - message.getDate() * 1000L > 20000L) {
            log.info("begin to choose expired");
            messageSender.answer(messageSender.buildAnswer(LanCode.ITEM_EXPIRED.stringify(lang), callbackQueryId));
            messageSender.deleteMessage(chatId, messageId);
            log.info("end to choose expired");
            return;
        }
        // Only the user whose id is in the callback data may choose; others get a notice and the
        // keyboard stays.
        if(!callBackUserId.equals(joinUserId)) {
            log.info("begin to not your business");
            messageSender.answer(messageSender.buildAnswer(LanCode.NOT_YOUR_BUSINESS.stringify(lang), callbackQueryId));
            log.info("end to not your business");
            return;
        }

        // Locks on the interned id string so that concurrent presses for the same game in this JVM
        // run one at a time. The second press then sees a non-WAIT status.
        synchronized (gomokuId.toString().intern()){
            log.info("begin to start your game");
            GomokuGameModel gameModel = gomokuGameService.queryById(gomokuId);

            // A game that is missing or already past WAIT is reported as nonexistent, so a colour
            // can be chosen only once.
            if(gameModel==null||gameModel.getStatus()!=GameStatus.WAIT){
                log.info("begin to game not exist");
                messageSender.answer(messageSender.buildAnswer(LanCode.GAME_NOT_EXISTS.stringify(lang), callbackQueryId));
                log.info("end to game not exist");
                return;
            }
            log.info("begin to start your gomoku game");

            gameModel.startGame(joinUserId, color,messageSender, callbackQueryId);
            log.info("end to start your gomoku game");

            log.info("begin to delete choose");
            messageSender.deleteMessage(chatId, messageId);
            log.info("end to delete choose");
        }
    }

    /**
     * StringUtils.split drops empty tokens. Index 0 is the command, so "/choose^42^BLACK^7" gives
     * (42, "BLACK", 7), and fewer than four fields throw ArrayIndexOutOfBoundsException.
     */
    private Triple<Long, String, Long> parse(String callBackData){
        String[] split = StringUtils.split(callBackData, "^");
        Long gomokuId = Long.valueOf(split[1]);
        String color = split[2];
        Long joinUserId = Long.valueOf(split[3]);
        return Triple.of(gomokuId, color, joinUserId);
    }

    @Override
    public boolean tryMatchCallBack(String botName, String callBackData){
        return StringUtils.startsWith(callBackData, cmd()+"^");
    }

    @Override
    public boolean tryMatch(String botName, String text){
        return false;
    }

    @Override
    public String cmd() {
        return "/choose";
    }
}

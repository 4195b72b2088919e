/*
 * Lets a user join a waiting game in two steps. The command lists every waiting game in the chat
 * on a keyboard whose buttons carry the game id and the requester's id. Tapping one runs the
 * callback, which checks in order the prompt's age, that the tapper is that requester, that the
 * game is still WAIT, and that the tapper is not its creator. Only after the list is deleted does
 * it post a color-choice prompt for that game and user.
 */
package com.brabevia.game_bot.gomoku;

import com.brabevia.game_bot.gomoku.enums.GameStatus;
import com.brabevia.game_bot.gomoku.models.GomokuGameModel;
import com.brabevia.game_bot.i18n.LanCode;

import java.util.List;
import java.util.Locale;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.CallbackQuery;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

@Component
public class JoinGame extends BaseGomokuHandler implements GomokuHandler {
    private static final Logger log = LoggerFactory.getLogger(JoinGame.class);

    @Override
    public void execute(Update update) {
        Message message = update.getMessage();
        Integer messageId = message.getMessageId();
        Long chatId = message.getChatId();
        Locale lang = getLang(chatId);
        User user = message.getFrom();
        Long userId = user.getId();
        List<GomokuGameModel> gomokuGameModels = gomokuGameService.queryAllWaitingGames(chatId);
        // With no waiting game, the reply suggests the create command with this bot's name
        // attached, the "cmd@botName" form that tryMatch expects.
        if (CollectionUtils.isEmpty(gomokuGameModels)) {
            messageSender.send(messageSender.buildSend(LanCode.NO_ONE_CREATE_GAME.stringify(lang, "/create@" + botName), chatId.toString(), messageId, "html", false, null));
            return;
        }
        // The caller's id goes into the keyboard, and the callback compares it with whoever taps.
        messageSender.send(messageSender.buildSend(LanCode.CHOOSE_ONE_FROM_BELOW.stringify(lang), chatId.toString(), messageId, buildJoinKeyBord(gomokuGameModels, userId)));
    }

    @Override
    public void executeCallBack(Update update) {
        CallbackQuery callbackQuery = update.getCallbackQuery();
        Message message = callbackQuery.getMessage();
        Integer messageId = message.getMessageId();
        Long chatId = message.getChatId();
        Locale lang = getLang(chatId);
        String callbackQueryId = callbackQuery.getId();
        String data = callbackQuery.getData();
        User fromUser = callbackQuery.getFrom();
        Long callBackUserId = fromUser.getId();
        Pair<Long, Long> parse = parse(data);
        Long gomokuId = parse.getLeft();
        Long joinUserId = parse.getRight();
        log.info("begin to callback join");
        // 判断超时
        if (System.currentTimeMillis() - 1000L * message.getDate() > 20000) {
            log.info("begin expired");
            messageSender.answer(messageSender.buildAnswer(LanCode.ITEM_EXPIRED.stringify(lang), callbackQueryId));
            messageSender.deleteMessage(chatId, messageId);
            log.info("end expired");
            return;
        }
        // 不是你的信息不让你操作
        if (!callBackUserId.equals(joinUserId)) {
            log.info("begin not you business");
            messageSender.answer(messageSender.buildAnswer(LanCode.NOT_YOUR_BUSINESS.stringify(lang), callbackQueryId));
            log.info("end not you business");
            return;
        }
        GomokuGameModel gameModel = gomokuGameService.queryById(gomokuId);
        // A game that no longer exists or has left WAIT also removes the list, besides answering
        // the tapper.
        if (gameModel == null || gameModel.getStatus() != GameStatus.WAIT) {
            log.info("begin not exist game");
            messageSender.answer(messageSender.buildAnswer(LanCode.GAME_NOT_EXISTS.stringify(lang), callbackQueryId));
            messageSender.deleteMessage(chatId, messageId);
            log.info("end not exist game");
            return;
        }
        Long createUserId = gameModel.getUserId();
        // When the creator taps their own game, the tap is refused but the list is kept, so
        // another game can still be picked.
        if (createUserId.equals(joinUserId)) {
            log.info("begin cant play with yourself");
            messageSender.answer(messageSender.buildAnswer(LanCode.CANT_PLAY_WHIT_YOURSELF.stringify(lang), callbackQueryId));
            log.info("end cant play with yourself");
            return;
        }
        log.info("begin to send photo");
        // The color prompt is posted only when deleting the list succeeds. A false result stops
        // here without answering the callback query.
        if (!messageSender.deleteMessage(chatId, messageId)) {
            log.info("begin to delete message");
            return;
        }
        // A user without a username yields an empty string rather than null in the prompt.
        String userName = StringUtils.defaultString(fromUser.getUserName(), "");
        messageSender.send(messageSender.buildSend(LanCode.BEFORE_CHOOSE_COLOR.stringify(lang, userName), chatId.toString(), buildJoinKeyBord(gomokuId, joinUserId, lang)));
        log.info("end to delete message");
    }

    /**
     * Data is "/join^<gameId>^<userId>", e.g. "/join^42^7" gives (42, 7). Non-numeric parts throw
     * from Long.valueOf.
     */
    private Pair<Long, Long> parse(String callBackData) {
        String[] split = StringUtils.split(callBackData, "^");
        Long gomokuId = Long.valueOf(split[1]);
        Long joinUserId = Long.valueOf(split[2]);
        return Pair.of(gomokuId, joinUserId);
    }

    @Override
    public boolean tryMatchCallBack(String botName, String callBackData) {
        return StringUtils.startsWith(callBackData, cmd() + "^");
    }

    @Override
    public String cmd() {
        return "/join";
    }
}

/*
 * Joins a waiting game in two steps. The command lists every waiting game in the chat on a
 * keyboard bound to the sender, and the callback from that keyboard checks the pick before
 * offering a colour choice. The callback data holds the game id and the joining user's id after
 * the "^"-separated prefix. A pick is refused when the list is over 20 seconds old, when someone
 * else clicks, when the game is no longer waiting, or when the creator picks their own game.
 */
package com.brabevia.game_bot.reversi;

import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.reversi.enums.ReversiGameStatus;
import com.brabevia.game_bot.reversi.models.ReversiGameModel;

import java.util.List;
import java.util.Locale;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.CallbackQuery;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

/**
 * /join_hb
 */
@Component("joinGame_reversi")
public class JoinGame extends BaseReversiHandler implements ReversiHandler {


    @Override
    public void execute(Update update) {

        Message message = update.getMessage();
        Integer messageId = message.getMessageId();
        Long chatId = message.getChatId();
        Locale lang = this.getLang(chatId);

        User user = message.getFrom();
        Long userId = user.getId();

        List<ReversiGameModel> ReversiGameModels = reversiGameService.queryAllWaitingGames(chatId);

        // With no waiting games, the reply points to the create command addressed to this bot and
        // is sent with the "html" mode.
        if (CollectionUtils.isEmpty(ReversiGameModels)) {

            messageSender.send(messageSender.buildSend(
                    String.format(LanCode.NO_ONE_CREATE_HB_GAME.stringify(lang), "/create_hb@" + botName),
                    chatId.toString(),
                    messageId,
                    "html",
                    false,
                    null));

            return;
        }
        // The sender's id is passed to the keyboard builder so the callback can refuse clicks from
        // anyone else.
        messageSender.send(messageSender.buildSend(
                LanCode.CHOOSE_ONE_FROM_BELOW.stringify(lang),
                chatId.toString(),
                messageId,
                this.buildJoinKeyBord(ReversiGameModels, userId)
        ));
    }

    @Override
    public void executeCallBack(Update update) {
        CallbackQuery callbackQuery = update.getCallbackQuery();
        Message message = callbackQuery.getMessage();

        Integer messageId = message.getMessageId();
        Long chatId = message.getChatId();
        Locale lang = this.getLang(chatId);
        String callbackQueryId = callbackQuery.getId();
        String data = callbackQuery.getData();
        User fromUser = callbackQuery.getFrom();
        Long callBackUserId = fromUser.getId();

        // Parsing happens before the age check, so malformed data throws even when the list has
        // expired.
        Pair<Long, Long> parse = parse(data);
        Long gomokuId = parse.getLeft();
        Long joinUserId = parse.getRight();

        // 20秒匹配机制
        if (System.currentTimeMillis() - 1000L * message.getDate() > 20 * 1000) {
            messageSender.answer(messageSender.buildAnswer(LanCode.ITEM_EXPIRED.stringify(lang), callbackQueryId));
            messageSender.deleteMessage(chatId, messageId);
            return;
        }

        if (!callBackUserId.equals(joinUserId)) {
            messageSender.answer(messageSender.buildAnswer(LanCode.NOT_YOUR_BUSINESS.stringify(lang), callbackQueryId));
            return;
        }

        ReversiGameModel gameModel = reversiGameService.queryById(gomokuId);

        // 这里进行二次校验, 以最新数据为准
        if (gameModel == null || gameModel.getStatus() != ReversiGameStatus.WAIT) {
            messageSender.answer(messageSender.buildAnswer(LanCode.GAME_NOT_EXISTS.stringify(lang), callbackQueryId));
            messageSender.deleteMessage(chatId, messageId);
            return;
        }

        Long createUserId = gameModel.getUserId();
        // Comparing the creator's id stops a player from joining their own game; the list is kept
        // so another game can be picked.
        if (createUserId.equals(joinUserId)) {
            messageSender.answer(messageSender.buildAnswer(LanCode.CANT_PLAY_WHIT_YOURSELF.stringify(lang), callbackQueryId));
            return;
        }

        // The list must be deleted before continuing; if deleteMessage returns false, the handler
        // stops without sending the colour prompt.
        if (!messageSender.deleteMessage(chatId, messageId)) {
            return;
        }

        // A missing user name becomes an empty string, so null is never passed to stringify.
        String userName = StringUtils.defaultString(fromUser.getUserName(), "");
        messageSender.send(messageSender.buildSend(
                LanCode.BEFORE_CHOOSE_COLOR.stringify(lang, userName),
                chatId.toString(),
                this.buildJoinKeyBord(gomokuId, joinUserId, lang)
        ));
    }

    /**
     * Reads "/join_hb^<gameId>^<userId>"; the second and third "^" fields must be numeric or
     * Long.valueOf throws.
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
        return "/join_hb";
    }

}

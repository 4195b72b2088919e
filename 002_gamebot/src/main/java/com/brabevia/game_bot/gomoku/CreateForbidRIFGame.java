/*
 * Handles the chat command that opens a waiting game in FORBID mode under the RIF rule. A user may
 * start one only when they have neither a waiting nor a running game in this chat. If either check
 * fails, the reply says which one and nothing is created. The new game is announced with the mode
 * and rule descriptions in the chat's language.
 */
package com.brabevia.game_bot.gomoku;

import com.brabevia.game_bot.gomoku.enums.ModeEnum;
import com.brabevia.game_bot.gomoku.enums.RulesEnum;
import com.brabevia.game_bot.gomoku.models.GomokuGameModel;
import com.brabevia.game_bot.i18n.LanCode;

import java.util.Locale;

import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

@Component
public class CreateForbidRIFGame extends BaseGomokuHandler implements GomokuHandler {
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
        // This overload takes the rule instead of a board size, so no board dimension is chosen
        // here.
        gomokuGameService.createGame(userId, chatId, mode(), rule());
        // The reply fills three slots: the localized mode text, the localized rule text and the
        // rule constant's own name.
        messageSender.send(messageSender.buildSend(
                LanCode.CREATE_SUCCESS_WITH_RULE.stringify(lang, mode().getDesc(lang), rule().getDesc(lang), rule().name()),
                chatId.toString(),
                messageId));
    }

    @Override
    public String cmd() {
        return "/create_forbid_rif";
    }

    /**
     * execute calls mode() and rule() more than once, so an override should return the same value
     * each time.
     */
    protected ModeEnum mode() {
        return ModeEnum.FORBID;
    }

    protected RulesEnum rule() {
        return RulesEnum.RIF;
    }

}

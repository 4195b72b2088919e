/*
 * Starts a game-selection session in a group for "/begin". setHeaderInfo builds a bold header
 * followed by ad text for this command. extraProcess generates a fresh UUID, records a pre-start
 * entry for that UUID and chat, and sends the header with a keyboard whose game buttons carry the
 * same UUID, so later presses can be tied to this session. isGameOnPlaying reports a game in
 * progress when gameService counts playing or pre-start games against a cutoff 150 seconds back.
 */
package com.brabevia.game_bot.games.nongame;

import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.games.Game;
import com.brabevia.game_bot.games.GroupPlayOnlyGame;
import com.brabevia.game_bot.service.AdService;
import com.brabevia.game_bot.utils.UuidUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardButton;

@Component
public class StartCommand extends GroupPlayOnlyGame implements Game {
    @Autowired
    private AdService adService;

    @Override
    protected void setHeaderInfo(SendMessage responseMsg) {
        // Ad text is looked up by the command string "/begin" and appended below the header; since
        // the header uses <b>, parse mode is set to HTML.
        String linkInfo = adService.queryAdStringByType(command());
        responseMsg.setText("<b>游戏选择中...</b>\n" + linkInfo);
        responseMsg.setParseMode("HTML");
        responseMsg.setDisableWebPagePreview(disableWebPreview);
    }

    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        Long chatId = update.getMessage().getChatId();
        String uuid = UuidUtils.generateUUID();
        // Record creation and sending share one transactionalCall, with the pre-start record
        // written first, so the UUID on the buttons is already stored when the message goes out.
        transactionService.transactionalCall(() -> {
            gameService.createPreStart(uuid, chatId);
            responseMsg.setReplyMarkup(buildCommonKeyBord(uuid));
            sender.send(responseMsg);
        });
    }

    @Override
    protected InlineKeyboardMarkup buildCommonKeyBord(String uuid) {
        // Rows one to seven each hold three game buttons tagged with the session UUID; the eighth
        // row holds the CHECK_BALANCE and SIGN_MONEY buttons, built with generatePair, which takes
        // no UUID.
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        // 第一行
        rowsInline.add(createButtonRow(ButtonMsg.GAME_36.generatePairWithUuid(uuid),
                ButtonMsg.GAME_DZ.generatePairWithUuid(uuid), ButtonMsg.GAME_YC.generatePairWithUuid(uuid)
        ));
        // 第二行
        rowsInline.add(createButtonRow(ButtonMsg.GAME_PJ.generatePairWithUuid(uuid),
                ButtonMsg.GAME_28.generatePairWithUuid(uuid), ButtonMsg.GAME_21.generatePairWithUuid(uuid)
        ));
        // 第三行
        rowsInline.add(createButtonRow(ButtonMsg.GAME_NN.generatePairWithUuid(uuid),
                ButtonMsg.GAME_SD.generatePairWithUuid(uuid), ButtonMsg.GAME_SG.generatePairWithUuid(uuid)
        ));
        // 第四行
        rowsInline.add(createButtonRow(ButtonMsg.GAME_FQ.generatePairWithUuid(uuid),
                ButtonMsg.GAME_ZJH.generatePairWithUuid(uuid), ButtonMsg.GAME_BG.generatePairWithUuid(uuid)
        ));
        // 第5行
        rowsInline.add(createButtonRow(ButtonMsg.GAME_LP.generatePairWithUuid(uuid),
                ButtonMsg.GAME_BJ.generatePairWithUuid(uuid), ButtonMsg.GAME_YX.generatePairWithUuid(uuid)
        ));
        // 第六行
        rowsInline.add(createButtonRow(ButtonMsg.GAME_DT.generatePairWithUuid(uuid),
                ButtonMsg.GAME_SUOHA.generatePairWithUuid(uuid), ButtonMsg.GAME_HH.generatePairWithUuid(uuid)
        ));
        // 第7行
        rowsInline.add(createButtonRow(ButtonMsg.GAME_MLYX.generatePairWithUuid(uuid),
                ButtonMsg.GAME_JSDZ.generatePairWithUuid(uuid), ButtonMsg.GAME_M_36.generatePairWithUuid(uuid)
        ));
        // 第8行，最后一行
        rowsInline.add(createButtonRow(ButtonMsg.CHECK_BALANCE.generatePair(), ButtonMsg.SIGN_MONEY.generatePair()));

        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    @Override
    protected boolean isGameOnPlaying(Long chatId) {
        // 没有上报表示游戏结束
        long lastTime = System.currentTimeMillis() - 150 * 1000;
        // lastTime is now minus 150,000 ms; at now = 1,000,000 it is 850,000, the cutoff passed to
        // both counts. Any playing game returns true at once, skipping the pre-start query.
        int count = gameService.countPlayingGames(lastTime, chatId);
        if (count > 0) return true;
        // 检查是否有预启动中的游戏
        count = gameService.countPreStartGames(lastTime, chatId);
        // Pre-start records, such as the one extraProcess writes, are counted with the same
        // cutoff, so they too can make this return true.
        return count > 0;
    }

    @Override
    public String command() {
        return "/begin";
    }

    @Override
    public String cmdDesc() {
        return "启动";
    }


}

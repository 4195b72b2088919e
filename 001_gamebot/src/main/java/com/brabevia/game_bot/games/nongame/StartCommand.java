/*
 * Handles the "/begin" command in a group. It sends a pre-game message with a keyboard of game
 * buttons, all tied to one new uuid. The header text combines a localized template with an ad
 * string fetched for this command. Creating the pre-start record under that uuid and sending the
 * keyboard happen inside the same transactional call. isGameOnPlaying reports whether the chat
 * already has a playing game or a pre-start entry within the last 150 seconds.
 */
package com.brabevia.game_bot.games.nongame;

import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.games.Game;
import com.brabevia.game_bot.games.GroupPlayOnlyGame;
import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.service.AdService;
import com.brabevia.game_bot.utils.UuidUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardButton;

@Component
public class StartCommand extends GroupPlayOnlyGame implements Game {

    @Autowired
    private AdService adService;

    /**
     * The text is the localized pre-begin template, followed on a new line by the ad string stored
     * for "/begin". HTML parse mode is set because of that ad content.
     */
    @Override
    protected void setHeaderInfo(SendMessage responseMsg,Locale locale) {
        String linkInfo = adService.queryAdStringByType(command(),locale);
        responseMsg.setText(I18nUtils.getMessage(LanCode.GAME_PRE_BEGIN_TEMPLATE,locale)+"\n"+linkInfo);
        responseMsg.setParseMode("HTML");
        responseMsg.setDisableWebPagePreview(disableWebPreview);
    }

    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        Long chatId = update.getMessage().getChatId();

        User user = update.getMessage().getFrom();
        Long userId = user.getId();
        Locale lang = sysConfigService.getLang(userId, chatId);

        // The same uuid goes into the pre-start record and into every game button, so a press can
        // be matched to this record.
        String uuid = UuidUtils.generateUUID();
        // The record is created before the message carrying its uuid is sent, and both steps run
        // inside one transactionalCall.
        this.transactionService.transactionalCall(()->{
            this.gameService.createPreStart(uuid, chatId);
            responseMsg.setReplyMarkup(buildCommonKeyBord(uuid,lang));
            sender.send(responseMsg);
        });

    }

    @Override
    protected InlineKeyboardMarkup buildCommonKeyBord(String uuid,Locale locale) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        rowsInline.add(createButtonRow(
                ButtonMsg.GAME_36.generatePairWithUuid(uuid),
                ButtonMsg.GAME_DZ.generatePairWithUuid(uuid),
                ButtonMsg.GAME_YC.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.GAME_PJ.generatePairWithUuid(uuid),
                ButtonMsg.GAME_28.generatePairWithUuid(uuid),
                ButtonMsg.GAME_21.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.GAME_NN.generatePairWithUuid(uuid),
                ButtonMsg.GAME_SD.generatePairWithUuid(uuid),
                ButtonMsg.GAME_SG.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.GAME_FQ.generatePairWithUuid(uuid),
                ButtonMsg.GAME_ZJH.generatePairWithUuid(uuid),
                ButtonMsg.GAME_BG.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.GAME_LP.generatePairWithUuid(uuid),
                ButtonMsg.GAME_BJ.generatePairWithUuid(uuid),
                ButtonMsg.GAME_YX.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.GAME_DT.generatePairWithUuid(uuid),
                ButtonMsg.GAME_SUOHA.generatePairWithUuid(uuid),
                ButtonMsg.GAME_HH.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.GAME_MLYX.generatePairWithUuid(uuid),
                ButtonMsg.GAME_JSDZ.generatePairWithUuid(uuid),
                ButtonMsg.GAME_M_36.generatePairWithUuid(uuid)
        ));
        // The balance and sign buttons use generatePairWithName, so they carry no uuid. Their
        // labels are the button name plus a localized suffix.
        rowsInline.add(createButtonRow(
                ButtonMsg.CHECK_BALANCE.generatePairWithName(ButtonMsg.CHECK_BALANCE.getName()+ I18nUtils.getMessage(LanCode.CHECK_BALANCE,locale)),
                ButtonMsg.SIGN_MONEY.generatePairWithName(ButtonMsg.SIGN_MONEY.getName()+I18nUtils.getMessage(LanCode.SIGN_MONEY,locale))
        ));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }


    /**
     * Uses a window of 150000 ms, or 2.5 minutes, before now. It checks playing games first and
     * returns true on any hit, without querying pre-start entries.
     */
    @Override
    protected boolean isGameOnPlaying( Long chatId){
        // 只统计最近 2.5 分钟内的游戏
        long lastTime = System.currentTimeMillis() - 150000L;
        int count = this.gameService.countPlayingGames(lastTime,chatId);
        if (count > 0){
            return true;
        }
        // 检查是否已经存在预开游戏
        count = this.gameService.countPreStartGames(lastTime,chatId);
        // Any pre-start entry in the same window also counts as a game in progress.
        return count > 0;
    }


    @Override
    public String command() {
        return "/begin";
    }

    /**
     * Returns the same fixed text whatever the locale.
     */
    @Override
    public String cmdDesc(Locale locale) {
        return "启动";
    }

}

/*
 * Shows a user's profile and USDT balance, with a button that opens the recharge menu.
 * extraProcess looks up the user and account records by the message sender's id and fills the
 * template. handleCallBack reacts to the recharge button by having RechargeCommand send its top
 * menu, then deletes the profile message.
 */
package com.brabevia.game_bot.games.nongame;

import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.games.Game;
import com.brabevia.game_bot.games.PrivateOnlyGame;
import com.brabevia.game_bot.games.context.GameCallBackContext;
import com.brabevia.game_bot.models.AccountModel;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.utils.MoneyUtils;
import com.brabevia.game_bot.utils.RetryUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lombok.SneakyThrows;
import org.apache.commons.lang3.tuple.Triple;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardButton;

@Component
public class UserCenterCommand extends PrivateOnlyGame implements Game {

    /**
     * Its extraProcess is called directly to send the recharge top menu.
     */
    @Autowired
    private RechargeCommand rechargeCommand;

    /**
     * Placeholders, in order: user id, full name, @ username, and the formatted cash balance.
     */
    private String template = "ℹ️个人中心\n\n" +
            "用户id：%s\n" +
            "用户昵称：%s\n" +
            "用户名：%s\n\n" +
            "💰 我的余额：\n" +
            "USDT：%s U";

    @Override
    protected void setHeaderInfo(SendMessage responseMsg, Locale locale) {
        // The text is left empty here; extraProcess fills it with the profile template.
        responseMsg.setText("");
    }

    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        // The id comes from the message sender, so this path needs an update that carries a
        // message.
        User from = update.getMessage().getFrom();
        Long userId = from.getId();

        UserModel userModel = userService.queryUser(userId);
        String atUserName = userModel.getAtUserName("N/A");
        String fullName = userModel.buildFullName();
        AccountModel accountModel = accountService.queryAccount(userId);
        String cash = accountModel.getCash();

        // The arguments follow the template's order: fullName fills the nickname line and
        // atUserName fills the username line. getAtUserName is called with "N/A".
        responseMsg.setText(String.format(template, userId, fullName, atUserName, MoneyUtils.format4Decimal(cash)));
        responseMsg.setReplyMarkup(buildCancelButtons());

        RetryUtil.executeWithDefaultRetry(() -> sender.send(responseMsg));
    }

    /**
     * Despite its name, this builds a recharge row and then a cancel row.
     */
    private InlineKeyboardMarkup buildCancelButtons() {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();

        rowsInline.add(createButtonRow(ButtonMsg.USER_RECHARGE.generatePair()));

        rowsInline.add(createButtonRow(ButtonMsg.OPEN_ORDER_CANCEL.generatePair()));

        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    @Override
    @SneakyThrows
    public void handleCallBack(Update update, GameCallBackContext gameCallBackContext) {
        UserModel userModel = gameCallBackContext.getUserModel();
        Integer messageId = gameCallBackContext.getMessageId();
        Long userId = userModel.getUserId();
        Triple<String, String, String> parse = (Triple<String, String, String>) gameCallBackContext.getExtraData();

        String chooseValue = parse.getMiddle();
        if (ButtonMsg.USER_RECHARGE.getValue().equals(chooseValue)) {
            // Only the chat id is set here. RechargeCommand.extraProcess adds the text and buttons
            // and sends the message.
            SendMessage sendMessage = new SendMessage();
            sendMessage.setChatId(userId);
            RetryUtil.executeWithDefaultRetry(() -> {
                rechargeCommand.extraProcess(sendMessage, update);
            });
            // 删除当前消息
            RetryUtil.executeWithDefaultRetry(() -> sender.deleteMessage(userId, messageId));
            return;
        }
    }

    @Override
    public String command() {
        return "/user_center";
    }

    @Override
    public String cmdDesc(Locale locale) {
        return "ℹ️ 个人中心";
    }
}

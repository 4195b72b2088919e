/*
 * Runs the USDT balance top-up menus in a user's chat. The /recharge command sends a type menu,
 * and button callbacks lead through an amount menu either to a payment order shown as a QR-code
 * photo or to a prompt for a custom amount. When the chat type is not accepted, or the text
 * matches ZhuanCommand, the command goes to ZhuanCommand instead. handleCallBack picks its step
 * from the middle element of the callback's extra data and deletes the previous menu before
 * sending the next. UserCenterCommand reuses extraProcess to open the top menu from its own
 * button.
 */
package com.brabevia.game_bot.games.nongame;

import com.google.common.collect.Lists;
import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.games.Game;
import com.brabevia.game_bot.games.PrivateOnlyGame;
import com.brabevia.game_bot.games.admincmd.ZhuanCommand;
import com.brabevia.game_bot.games.context.GameCallBackContext;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.models.action.ActionEnum;
import com.brabevia.game_bot.models.orders.PreOrderType;
import com.brabevia.game_bot.models.pay.AttachInfo;
import com.brabevia.game_bot.models.pay.OrderCreateResult;
import com.brabevia.game_bot.utils.RetryUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.methods.send.SendPhoto;
import org.telegram.telegrambots.meta.api.objects.InputFile;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardButton;

/**
 * The sender, payService, actionService and transactionService used below are not declared in this
 * class, so they come from PayCommand or its ancestors.
 */
@Component
public class RechargeCommand extends PayCommand implements Game {

    private static final Logger log = LoggerFactory.getLogger(RechargeCommand.class);

    /**
     * Text of the top menu, sent by extraProcess with the buttons from buildRechargeButtons.
     */
    private String template = "🏦余额充值\n\n" +
            "USDT：可用于开通会员、购买星星。\n\n" +
            "👉 请选择你要充值的类型：";

    private String payWithUsdt = "🏦 余额充值-USDT（付款USDT）\n\n" +
            "👉 请选择充值金额：";

    /**
     * The prompt states a minimum of 1, but no amount check is made in this class.
     */
    private String pleaseRechargeCustom = "👉 请输入充值金额（USDT)，不小于1U：";

    /**
     * Used only for its cancel keyboards, which are attached to the order photo and to the
     * order-failure message.
     */
    @Autowired
    private PremiumCommand premiumCommand;

    @Autowired
    private ZhuanCommand zhuanCommand;

    /**
     * "/recharge" is also the admin's top-up of a user in a group (ZhuanCommand); the client keeps
     * one command per text, so a group's /recharge, and "/recharge <amount>" anywhere, is handed to it.
     */
    @Override
    public void execute(Update update) {
        if (!accept(update.getMessage().getChat().getType()) || zhuanCommand.tryMatch(update.getMessage().getText())) {
            zhuanCommand.execute(update);
            return;
        }
        super.execute(update);
    }

    /**
     * The admin's "/recharge <amount>" reply is ZhuanCommand's; it comes here, as the client keeps this
     * command under "/recharge", and is handed on by execute.
     */
    @Override
    public boolean tryMatch(String command) {
        return zhuanCommand.tryMatch(command);
    }

    @Override
    protected void setHeaderInfo(SendMessage responseMsg, Locale locale) {
        // The text is left empty here; extraProcess puts the menu template on the same message.
        responseMsg.setText("");
    }

    /**
     * Also called directly by the back button in handleCallBack and by UserCenterCommand, with a
     * SendMessage that has only its chat id set, so this method must supply the text and buttons
     * itself.
     */
    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        responseMsg.setText(template);
        responseMsg.setReplyMarkup(buildRechargeButtons());
        RetryUtil.executeWithDefaultRetry(() -> sender.send(responseMsg));
    }

    /**
     * Builds two rows: the USDT recharge type and a cancel button.
     */
    private InlineKeyboardMarkup buildRechargeButtons() {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();

        rowsInline.add(createButtonRow(ButtonMsg.RECHARGE_USDT.generatePair()));

        rowsInline.add(createButtonRow(ButtonMsg.OPEN_ORDER_CANCEL.generatePair()));

        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    @Override
    @SneakyThrows
    public void handleCallBack(Update update, GameCallBackContext gameCallBackContext) {
        UserModel userModel = gameCallBackContext.getUserModel();
        Integer messageId = gameCallBackContext.getMessageId();
        gameCallBackContext.getCallbackDataId();
        Long userId = userModel.getUserId();
        // The extra data is expected to be a Triple of strings: the middle element picks the
        // branch, and the right element holds the amount for amount buttons.
        Triple<String, String, String> parse = (Triple<String, String, String>) gameCallBackContext.getExtraData();

        String chooseValue = parse.getMiddle();
        // Choosing USDT replaces the type menu with the amount menu. The old message is deleted
        // first, so only one menu stays in the chat.
        if (ButtonMsg.RECHARGE_USDT.getValue().equals(chooseValue)) {
            RetryUtil.executeWithDefaultRetry(() -> sender.deleteMessage(userId, messageId));

            SendMessage sendMessage = new SendMessage();
            sendMessage.setChatId(userId);
            sendMessage.setText(payWithUsdt);

            sendMessage.setReplyMarkup(buildRechargeUSDTButtons());
            RetryUtil.executeWithDefaultRetry(() -> sender.send(sendMessage));
            return;
        }
        if (ButtonMsg.RECHARGE_OPEN_USDT.getValue().equals(chooseValue)) {
            // The amount buttons carry their amount as text, for example "50" becomes 50. "-1"
            // comes from the custom-amount button.
            int uMoney = Integer.parseInt(parse.getRight());
            // 删除充值余额金额选择
            RetryUtil.executeWithDefaultRetry(() -> sender.deleteMessage(userId, messageId));

            // The -1 sentinel creates no order. It asks for an amount and records
            // RECHARGE_USDT_MONEY as this user's pending action.
            if (uMoney == -1) {
                SendMessage sendMessage = new SendMessage();
                sendMessage.setChatId(userId);
                sendMessage.setText(pleaseRechargeCustom);
                sendMessage.setReplyMarkup(buildCancelKeyBord());
                // 记录用户输入自定义金额动作
                transactionService.transactionalCall(() -> {
                    actionService.initCommand(userId, ActionEnum.RECHARGE_USDT_MONEY);
                    RetryUtil.executeWithDefaultRetry(() -> sender.send(sendMessage));
                });
                return;
            }

            // The attach info ties the order to the user, the RECHARGE_USDT order type and the
            // amount as text, for example 50 becomes "50".
            AttachInfo attachInfo = AttachInfo.builder().userId(userId).type(PreOrderType.RECHARGE_USDT).usdt(String.valueOf(uMoney)).build();

            try {
                // The order result supplies both the QR image for the photo and its MarkdownV2
                // caption.
                OrderCreateResult orderCreateResult = payService.createOrder(String.valueOf(uMoney), attachInfo);
                SendPhoto sendPhoto = new SendPhoto();
                sendPhoto.setChatId(userId);
                sendPhoto.setParseMode("MarkdownV2");
                sendPhoto.setPhoto(new InputFile(orderCreateResult.getCashier_qrcode()));
                sendPhoto.setCaption(orderCreateResult.buildOrderToPayDisplay());
                sendPhoto.setReplyMarkup(premiumCommand.buildCancelButtons());
                RetryUtil.executeWithDefaultRetry(() -> sender.sendPhoto(sendPhoto));
            } catch (Exception e) {
                log.error("pay order occurs error: ", e);
                SendMessage sendMessage = new SendMessage();
                sendMessage.setChatId(userId);
                sendMessage.setText("⚠️ 创建订单异常，请联系管理员");
                sendMessage.setReplyMarkup(premiumCommand.buildPureCancelButtons());
                RetryUtil.executeWithDefaultRetry(() -> sender.send(sendMessage));
            }

            return;
        }

        // The back button deletes the amount menu and rebuilds the top menu through extraProcess,
        // which sends it.
        if (ButtonMsg.RECHARGE_BACK_UI.getValue().equals(chooseValue)) {
            RetryUtil.executeWithDefaultRetry(() -> sender.deleteMessage(userId, messageId));
            SendMessage sendMessage = new SendMessage();
            sendMessage.setChatId(userId);
            RetryUtil.executeWithDefaultRetry(() -> {
                extraProcess(sendMessage, update);
            });

            return;
        }
    }

    /**
     * A single cancel row, attached to the custom-amount prompt.
     */
    protected InlineKeyboardMarkup buildCancelKeyBord() {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        rowsInline.add(createButtonRow(ButtonMsg.OPEN_CANCEL.generatePair()));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    /**
     * Builds three rows of three amount buttons (10/20/50, 100/200/500, 1000/2000/custom) and then
     * a back row. Each button is labelled like "50U" and carries the plain amount string.
     */
    private InlineKeyboardMarkup buildRechargeUSDTButtons() {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();

        List<Pair<String, String>> pairs = Lists.newArrayList( 10, 20, 50 ).stream()
                .map(uMoney -> ButtonMsg.RECHARGE_OPEN_USDT.generatePairWithUuid(uMoney + "U", uMoney.toString()))
                .collect(Collectors.toList());
        // The toArray call with a Pair[0] array turns the list into the array form that
        // createButtonRow is called with.
        rowsInline.add(createButtonRow(pairs.toArray(new Pair[0])));
        pairs = Lists.newArrayList( 100, 200, 500 ).stream()
                .map(uMoney -> ButtonMsg.RECHARGE_OPEN_USDT.generatePairWithUuid(uMoney + "U", uMoney.toString()))
                .collect(Collectors.toList());
        rowsInline.add(createButtonRow(pairs.toArray(new Pair[0])));
        pairs = Lists.newArrayList( 1000, 2000, -1 ).stream()
                .map(uMoney -> {
                    // -1 gets the custom-amount label, but it keeps "-1" as its value, which
                    // handleCallBack checks for.
                    if (uMoney.equals(-1)) {
                        return ButtonMsg.RECHARGE_OPEN_USDT.generatePairWithUuid("自定义金额", uMoney.toString());
                    }
                    return ButtonMsg.RECHARGE_OPEN_USDT.generatePairWithUuid(uMoney + "U", uMoney.toString());
                })
                .collect(Collectors.toList());
        rowsInline.add(createButtonRow(pairs.toArray(new Pair[0])));
        rowsInline.add(createButtonRow(ButtonMsg.RECHARGE_BACK_UI.generatePair()));


        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    /**
     * ZhuanCommand's admin top-up also arrives under this command text; execute and tryMatch pass
     * it on.
     */
    @Override
    public String command() {
        return "/recharge";
    }

    @Override
    public String cmdDesc(Locale locale) {
        return "🏦 余额充值";
    }
}

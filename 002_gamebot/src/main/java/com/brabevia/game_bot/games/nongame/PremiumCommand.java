/*
 * Runs the /premium bot command and every button callback in its flow. extraProcess sends the
 * opening price menu as an animation. handleCallBack reads the middle part of the callback triple
 * and routes to one branch: cancel, buy for yourself, buy for others, show the payment page, pick
 * a month, or pay for a pre-order. The keyboard builders put a month, order number or pre-order id
 * into the buttons, and those values come back to handleCallBack. When the balance is enough,
 * sendMonthPremiumGifToUser deducts the price, then creates, records, confirms and pays a gift
 * request; otherwise a payment order is created.
 */
package com.brabevia.game_bot.games.nongame;

import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.games.Game;
import com.brabevia.game_bot.games.PrivateOnlyGame;
import com.brabevia.game_bot.games.context.GameCallBackContext;
import com.brabevia.game_bot.models.AccountModel;
import com.brabevia.game_bot.models.UsdtBuyPremium;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.models.action.ActionEnum;
import com.brabevia.game_bot.models.orders.OrderModel;
import com.brabevia.game_bot.models.orders.PreOrderModel;
import com.brabevia.game_bot.models.orders.PreOrderType;
import com.brabevia.game_bot.models.pay.AttachInfo;
import com.brabevia.game_bot.models.pay.OrderCreateResult;
import com.brabevia.game_bot.models.premium.TonTransModel;
import com.brabevia.game_bot.models.premium.UserRecipientModel;
import com.brabevia.game_bot.models.preorder.MultiPremiumBuy;
import com.brabevia.game_bot.utils.CallBackParser;
import com.brabevia.game_bot.utils.MarkdownV2EscapeUtil;
import com.brabevia.game_bot.utils.MoneyUtils;
import com.brabevia.game_bot.utils.RetryUtil;
import com.brabevia.game_bot.utils.TgHtmlUtil;
import com.brabevia.game_bot.utils.ThreadPoolUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendAnimation;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.methods.send.SendPhoto;
import org.telegram.telegrambots.meta.api.methods.updatingmessages.EditMessageCaption;
import org.telegram.telegrambots.meta.api.objects.InputFile;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardButton;

/**
 * The sender, the services, disableWebPreview and hintNoSet used below are inherited from
 * PayCommand, since none is declared here.
 */
@Component
public class PremiumCommand extends PayCommand implements Game {
    private static final Logger log = LoggerFactory.getLogger(PremiumCommand.class);

    /**
     * Fallback prices keyed by month count as strings, used when the system config has no price
     * for a month. Its key set is also what handleCallBack accepts as a month choice, so only "3",
     * "6" and "12" reach the self-purchase branch.
     */
    private static Map<String, String> defaultMonth2UsdtMap = new HashMap<String, String>() {{
        put("3", "16");
        put("6", "21");
        put("12", "34");
    }};

    /**
     * The keys are sorted as integers rather than as strings, so menus list 3, 6, 12; a plain
     * string sort would give "12", "3", "6". The list is built once, when the class loads.
     */
    private static List<String> sortMonth =
            defaultMonth2UsdtMap.keySet().stream().sorted(Comparator.comparing(Integer::valueOf)).collect(Collectors.toList());

    /**
     * Caption of the opening animation; the single %s receives the per-month price lines that
     * extraProcess builds.
     */
    private String format = "当前会员实时价格：：\n\n%s\n" +
            "👉 请选择购买类型：";

    /**
     * Caption for the self-purchase photo. Both arguments are escaped with MarkdownV2EscapeUtil
     * before formatting, because the photo is sent with MarkdownV2 parsing.
     */
    private String format2 = "开通用户：%s\n" +
            "用户昵称：%s\n\n" +
            "👉 请选择为此用户开通会员的时间：";


    private String format4 = "开通用户：%s\n" +
            "用户昵称：%s\n" +
            "开通会员时长：%s 个月\n" +
            "当前订单号：%s\n";

    /**
     * Contains MarkdownV2 bold markers and backtick code spans, so it is sent unescaped with
     * MarkdownV2 parsing in the buy-for-others branch.
     */
    private String format3 = "💎 请输入需要开通 Premium 的 Telegram 用户名\n" +
            "📍 示例：\n" +
            "`@exampleuser`\n\n" +
            "💎多个账号批量*为其开通Premium：*每行一个*用户名*\n" +
            "📍 示例：\n" +
            "`@exampleuser1\n" +
            "@exampleuser2\n" +
            "@exampleuser3\n" +
            "@exampleuser4`";

    private String hintError = "⚠️用户信息获取失败，请联系管理员！";

    private String hintOrderCancel = "✅订单已取消！";

    private String premiumSuccess = "✨🎉 充值成功！ 🎉✨\n" +
            "恭喜 %s 已成功开通 %s 个月会员 🎫\n" +
            "立即享受专属特权与精彩体验吧！💎";


    /**
     * Telegram file id of the opening animation, read from the open_gif.file.id property.
     */
    @Value("${open_gif.file.id}")
    private String openGifFileId;

    /**
     * The locale argument is not used; every response from the base flow uses HTML parsing.
     */
    @Override
    protected void setHeaderInfo(SendMessage responseMsg, Locale locale) {
        responseMsg.setDisableWebPagePreview(disableWebPreview);
        responseMsg.setParseMode("HTML");
    }

    /**
     * Builds one line per month in sortMonth order, with the price shown in bold and followed by
     * "U". Example: with no configured 3-month price, the fallback "16" goes through
     * MoneyUtils.scaleNum with scale 2. The expression matches getPayUsdtByMonth. The animation is
     * sent to the user's id as chat id, so it arrives in the private chat.
     */
    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        User from = update.getMessage().getFrom();
        Long userId = from.getId();
        UsdtBuyPremium usdtBuyPremium = sysConfigService.queryPremiumUsdt();
        StringBuilder sb = new StringBuilder();
        sortMonth.forEach(month -> {
            sb.append(String.format("💎 %s个月 / %s",month,TgHtmlUtil.wrapWithBold(MoneyUtils.scaleNum(usdtBuyPremium.getMonthUsdt(month, defaultMonth2UsdtMap.get(month)), 2) + "U")));
            sb.append("\n");
        });
        SendAnimation sendPhoto = new SendAnimation();
        sendPhoto.setChatId(userId);
        sendPhoto.setAnimation(new InputFile(openGifFileId));
        sendPhoto.setCaption(String.format(format,sb));
        sendPhoto.setParseMode("HTML");
        // The empty uuid is ignored by this class's buildCommonKeyBord override.
        sendPhoto.setReplyMarkup(buildCommonKeyBord("", getCurrentLocale(update)));
        RetryUtil.executeWithDefaultRetry(()->sender.sendAnimation(sendPhoto));
    }

    /**
     * Branch order matters: the named buttons are checked before the month keys. The extra data is
     * cast unchecked to a Triple. Its right part, identity, carries an order number for the
     * payment page or a "preOrderId + month" pair for pre-order buttons.
     */
    @Override
    @SneakyThrows
    public void handleCallBack(Update update, GameCallBackContext gameCallBackContext) {
        UserModel userModel = gameCallBackContext.getUserModel();
        Integer messageId = gameCallBackContext.getMessageId();
        String callbackDataId = gameCallBackContext.getCallbackDataId();
        Long userId = userModel.getUserId();

        //解析中间内容部分和唯一id部分
        Triple<String, String, String> parse = (Triple<String, String, String>) gameCallBackContext.getExtraData();
        String chooseValue = parse.getMiddle();
        String identity = parse.getRight();

        //取消操作
        if (ButtonMsg.OPEN_CANCEL.getValue().equals(chooseValue) || ButtonMsg.OPEN_ORDER_CANCEL.getValue().equals(chooseValue)) {
            RetryUtil.executeWithDefaultRetry(()->sender.deleteMessage(userId, messageId));
            if (ButtonMsg.OPEN_ORDER_CANCEL.getValue().equals(chooseValue)) {
                RetryUtil.executeWithDefaultRetry(()->sender.answer(buildAnswer(hintOrderCancel, callbackDataId)));
            }
            return;
        }

        //为自己购买
        else if (ButtonMsg.OPEN_FOR_YOURSELF.getValue().equals(chooseValue)) {
            // The caption needs the buyer's @name, so a user without one gets the hintNoSet toast
            // and nothing is sent.
            String atUserName = userModel.getAtUserName("");
            if (StringUtils.isBlank(atUserName)) {
                RetryUtil.executeWithDefaultRetry(()->sender.answer(buildAnswer(hintNoSet, callbackDataId)));
                return;
            }
            SendPhoto sendPhoto = new SendPhoto();
            // A failure in the recipient lookup, the image download or the send is logged and
            // answered with hintError. The try-with-resources closes the image stream after the
            // photo is sent.
            try {
                UserRecipientModel userRecipientModel = premiumService.searchPremiumGiftRecipient(userId);
                String url = userRecipientModel.getUrl();
                String name = userRecipientModel.getName();
                sendPhoto.setChatId(userId);
                try (InputStream imageInputStream = premiumService.getImageInputStream(url)) {
                    sendPhoto.setPhoto(new InputFile(imageInputStream, "image.jpg"));
                    sendPhoto.setCaption(String.format(format2, MarkdownV2EscapeUtil.escapeMarkdown(atUserName), MarkdownV2EscapeUtil.escapeMarkdown(name)));
                    sendPhoto.setParseMode("MarkdownV2");
                    sendPhoto.setReplyMarkup(buildUsdtSellButtons());
                    RetryUtil.executeWithDefaultRetry(() -> sender.sendPhoto(sendPhoto));
                }
            } catch (Exception e) {
                log.error("error occurs: ", e);
                RetryUtil.executeWithDefaultRetry(()->sender.answer(buildAnswer(hintError, callbackDataId)));
            }
            return;
        }

        //为别人购买
        else if (ButtonMsg.OPEN_FOR_OTHERS.getValue().equals(chooseValue)) {
            // The message is built before the transactional block so that only the action record
            // and the send run inside it.
            SendMessage build = SendMessage.builder()
                    .disableWebPagePreview(disableWebPreview)
                    .parseMode("MarkdownV2")
                    .text(format3)
                    .chatId(userId)
                    .replyMarkup(buildPureCancelButtons()).build();
            transactionService.transactionalCall(()->{
                //记录到动作表中
                actionService.initCommand(userId, ActionEnum.BUY_PREMIUM_FOR_OTHER);
                //发起一条消息
                RetryUtil.executeWithDefaultRetry(()->sender.send(build));
            });
            return;
        }

        //显示订单支付页面
        else if (ButtonMsg.OPEN_FOR_USDT_TYPE.getValue().equals(chooseValue)) {
            // identity here is the order number from the OPEN_FOR_USDT_TYPE button made in
            // buildPayWaysButtons. The existing caption is rewritten with the order summary; then
            // a reply is sent with the cashier QR code and an order-cancel button.
            OrderModel orderModel = orderService.queryByOrderId(identity);
            OrderCreateResult orderCreateResult = orderModel.toOrderCreateResult();

            // 编辑消息标题
            EditMessageCaption editCaption = new EditMessageCaption();
            editCaption.setChatId(userId);
            editCaption.setMessageId(messageId);
            editCaption.setParseMode("MarkdownV2");
            editCaption.setCaption(orderCreateResult.buildPremiumOrderGeneratedDisplay(userModel));
            RetryUtil.executeWithDefaultRetry(()->sender.edit(editCaption));

            //发送图片页面
            SendPhoto sendPhoto = new SendPhoto();
            sendPhoto.setChatId(userId);
            sendPhoto.setReplyToMessageId(messageId);
            sendPhoto.setParseMode("MarkdownV2");
            sendPhoto.setPhoto(new InputFile(orderCreateResult.getCashier_qrcode()));
            sendPhoto.setCaption(orderCreateResult.buildOrderToPayDisplay());
            sendPhoto.setReplyMarkup(buildCancelButtons());

            RetryUtil.executeWithDefaultRetry(()->sender.sendPhoto(sendPhoto));

            return;
        }

        //点击了按钮为自己开通会员
        else if (defaultMonth2UsdtMap.containsKey(chooseValue)) {
            UsdtBuyPremium usdtBuyPremium = sysConfigService.queryPremiumUsdt();

            // The price is read from the current config at click time, not from the button label,
            // so a price changed after the menu was sent applies.
            String monthUsdt = getPayUsdtByMonth(usdtBuyPremium, chooseValue);


            //获取账户余额，看是否能够支付
            AccountModel accountModel = accountService.queryAccount(userId);
            String cash = accountModel.getCash();

            //余额不足
            if (MoneyUtils.isDecimalSmallThan(cash, monthUsdt)) {
                //生成个人会员支付订单
                AttachInfo attachInfo = AttachInfo.builder()
                        .type(PreOrderType.SELF_PREMIUM_BUY)
                        .premiumUsdt(monthUsdt)
                        .month(Integer.parseInt(chooseValue))
                        .userId(userId).build();
                // The order is created before the recipient lookup, so a failed lookup still
                // leaves an order behind.
                OrderCreateResult order = payService.createOrder(monthUsdt, attachInfo);

                // 获取接收者信息
                UserRecipientModel userRecipientModel = premiumService.searchPremiumGiftRecipient(userId);
                String url = userRecipientModel.getUrl();
                SendPhoto sendPhoto = new SendPhoto();
                sendPhoto.setChatId(userId);
                try (InputStream imageInputStream = premiumService.getImageInputStream(url)) {
                    sendPhoto.setPhoto(new InputFile(imageInputStream, "image.jpg"));
                    sendPhoto.setCaption(order.buildPremiumOrderInsufficientDisplay(userModel));
                    sendPhoto.setParseMode("MarkdownV2");
                    sendPhoto.setReplyMarkup(buildPayWaysButtons(order.getOut_order_no()));

                    RetryUtil.executeWithDefaultRetry(()->sender.sendPhoto(sendPhoto));
                    //删除原消息
                    RetryUtil.executeWithDefaultRetry(()->sender.deleteMessage(userId, messageId));
                }
            } else {
                //开通会员
                sendMonthPremiumGifToUser(userId, userId, chooseValue);
                UserModel toUserModel = userService.queryUser(userId);
                RetryUtil.executeWithDefaultRetry(()->sender.sendSimpleMessages(userId, String.format(premiumSuccess, toUserModel.getAtUserName(""), Integer.parseInt(chooseValue))));
            }

            return;
        }

        //点击了按钮为预订单购买
        else if (ButtonMsg.OPEN_FOR_USDT_PRE_ORDER.getValue().equals(chooseValue)) {
            // identity is split into the pre-order id and the month that
            // buildUsdtSellButtons(count, preOrderId) put into each button.
            Pair<String, String> pair = CallBackParser.parseTwo(identity);
            PreOrderModel preOrderModel = preOrderService.queryById(Long.parseLong(pair.getLeft()));
            String month = pair.getRight();
            //获取当前价格
            MultiPremiumBuy multiUserBuys = preOrderModel.getMultiUserBuy();
            List<UserModel> userModels = userService.queryUsers(multiUserBuys.getUserIds());

            UsdtBuyPremium usdtBuyPremium = sysConfigService.queryPremiumUsdt();
            // The total is the unit price times the number of users that queryUsers returns.
            // Example: 3 users for 6 months at 21 gives 63.
            String moneyToPay = getMultiPayUsdtByMonth(usdtBuyPremium, month, userModels.size());

            //获取账户余额，看是否能够支付
            AccountModel accountModel = accountService.queryAccount(userId);
            String cash = accountModel.getCash();
            //余额不足
            if (MoneyUtils.isDecimalSmallThan(cash, moneyToPay)) {
                //生成预订单总会员支付订单
                AttachInfo attachInfo = AttachInfo.builder().premiumUsdt(moneyToPay)
                        .type(preOrderModel.getType())
                        .userId(userId)
                        .userIds(multiUserBuys.getUserIds())
                        .userNames(userModels.stream().map(UserModel::getAtUserName).collect(Collectors.toList()))
                        .preOrderId(Long.parseLong(pair.getLeft()))
                        .month(Integer.parseInt(month))
                        .appName("多开会员")
                        .build();
                OrderCreateResult order = payService.createOrder(moneyToPay, attachInfo);
                SendMessage sendMessage = new SendMessage();
                sendMessage.setChatId(userId);
                sendMessage.setText(order.buildPremiumOrderInsufficientDisplay(userModel));
                sendMessage.setParseMode("MarkdownV2");
                sendMessage.setReplyMarkup(buildPayWaysButtons(order.getOut_order_no()));
                RetryUtil.executeWithDefaultRetry(()->sender.send(sendMessage));

                //删除原消息
                RetryUtil.executeWithDefaultRetry(()->sender.deleteMessage(userId, messageId));
            } else {
                //开通会员,余额足够的情况
                for (Long toUserId : multiUserBuys.getUserIds()) {
                    try {
                        sendMonthPremiumGifToUser(userId, toUserId, month);
                    } catch (RuntimeException e) {
                        // The buyer was told of this failure; the other users are still served.
                        continue;
                    }
                    // Only recipients whose gift did not throw get a success message.
                    UserModel toUserModel = userService.queryUser(toUserId);
                    RetryUtil.executeWithDefaultRetry(()->sender.sendSimpleMessages(userId, String.format(premiumSuccess, toUserModel.getAtUserName(""), Integer.parseInt(month))));
                }
            }
        }
    }

    /**
     * 发起支付请求
     */
    private void sendMonthPremiumGifToUser(Long userId, Long toUserId, String monthValue) {
        // 查询会员价格
        UsdtBuyPremium usdtBuyPremium = sysConfigService.queryPremiumUsdt();
        // Price and balance are read again here rather than passed in, so each call deducts the
        // current unit price from the current balance.
        String monthUsdt = getPayUsdtByMonth(usdtBuyPremium, monthValue);
        //获取当前账号账户余额
        AccountModel accountModel = accountService.queryAccount(userId);
        String cash = accountModel.getCash();
        // The steps run in order: deduct, find recipient, create request, record it, confirm,
        // transfer. Any Throwable is caught, the buyer is told the recipient and month, and the
        // error is rethrown wrapped. Example: balance 50 and price 21 give newCash 29.
        // updateAccount gets both 29 and the old 50, and a false result sends a retry hint and
        // throws, which the catch turns into a second message.
        try {
            //计算扣费后的余额
            String newCash = MoneyUtils.subtractDecimal(cash, monthUsdt);
            //从此用户账户中扣减
            if (accountService.updateAccount(userId, newCash, cash)) {
                log.warn("[SEND_GIFT_TO_USER] {} subtract user {} account money with {} success", toUserId, userId, monthUsdt);
            } else {
                sender.sendSimpleMessages(userId, "扣款失败，请重试");
                throw new RuntimeException("更新账户失败");
            }
            // 获取接收者信息
            UserRecipientModel userRecipientModel = premiumService.searchPremiumGiftRecipient(toUserId);
            String recipient = userRecipientModel.getRecipient();
            log.warn("[SEND_GIFT_TO_USER] {} get recipient {} success", toUserId, recipient);
            // 初始化赠送请求
            int month = Integer.parseInt(monthValue);
            // The request id returned here is the key for the stored record, the buyer's message
            // and the confirmation below.
            String reqId = premiumService.initGiftPremiumRequest(recipient, month);
            log.warn("[SEND_GIFT_TO_USER] {} init premium request with reqId =  {} success", toUserId, reqId);

            //生成订单交易信息
            Long pkId = premiumReqService.generateRequest(reqId, month, userId, toUserId, monthUsdt, "USDT",null);

            // The confirmation message runs on the message-sender pool at the same time as the
            // confirm and transfer steps. It stores the sent message id on the record found by
            // reqId. An error inside this task is not caught by the surrounding catch.
            ThreadPoolUtils.getThreadPoolForMessageSender().execute(() -> {
                //发送缴费确认信息
                UserModel toUserModel = userService.queryUser(toUserId);
                String fullName = toUserModel.buildFullName();
                String atUserName = toUserModel.getAtUserName("");

                Message message = RetryUtil.executeWithDefaultRetry(() -> sender.sendSimpleMessages(userId, String.format(format4, atUserName, fullName, month, reqId)));
                Integer messageId = message.getMessageId();
                premiumReqService.queryReq(reqId).updateMessageId(messageId);
            });
            log.warn("[SEND_GIFT_TO_USER] {} generate req info with pkId = {} success", toUserId, pkId);


            // 确认请求
            TonTransModel tonTransModel = premiumService.confirmRequest(reqId);
            String request = tonTransModel.getReqId();
            log.warn("[SEND_GIFT_TO_USER] {} confirm premium request with reqId =  {} success", toUserId, request);

            log.warn("[SEND_GIFT_TO_USER] begin to transfer ton: {}", tonTransModel);

            // 转账
            tonService.transferTon(tonTransModel);
            log.warn("[SEND_GIFT_TO_USER] finish transfer ton");
        } catch (Throwable e) {
            log.error("[SEND_GIFT_TO_USER] " + toUserId + " error occurs while pay money to telegram: ", e);

            UserModel toUserModel = userService.queryUser(toUserId);
            RetryUtil.executeWithDefaultRetry(()->sender.sendSimpleMessages(userId, "为用户 " + toUserModel.getAtUserName("") + " 冲 " + Integer.parseInt(monthValue) + " 个月会员失败，请联系管理员处理"));
            // Wrapped as a RuntimeException so the pre-order loop can catch it and continue with
            // the next recipient.
            throw new RuntimeException(e);
        }
    }

    /**
     * 针对多用户开通会员价格
     */
    public InlineKeyboardMarkup buildUsdtSellButtons(int count, long preOrderId) {
        // 创建键盘布局
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        // 行列表布局
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();

        // The price is read once for the whole keyboard, so all labels use the same config
        // snapshot.
        UsdtBuyPremium usdtBuyPremium = sysConfigService.queryPremiumUsdt();

        sortMonth.forEach(month -> {
            // The label shows the total for count users. Example: count 2 with a 12-month price of
            // 34 gives 68 (the format depends on MoneyUtils.multiplyDecimalInt).
            String monthUsdt = MoneyUtils.multiplyDecimalInt(getPayUsdtByMonth(usdtBuyPremium, month), String.valueOf(count));

            String buttonName = String.format("%s个月 / %sU", month, monthUsdt);
            // Each button carries the pre-order id and the month, which the pre-order branch of
            // handleCallBack splits again with CallBackParser.parseTwo.
            rowsInline.add(createButtonRow(
                    ButtonMsg.OPEN_FOR_USDT_PRE_ORDER.generatePairWithUuid(buttonName, String.valueOf(preOrderId), month)));
        });

        //最后一排的按钮
        rowsInline.add(createButtonRow(ButtonMsg.OPEN_CANCEL.generatePair()));

        // 设置键盘布局
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }


    /**
     * 会员层级按钮
     */
    public InlineKeyboardMarkup buildUsdtSellButtons() {
        // 创建键盘布局
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();

        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();

        // Prices are read fresh for each keyboard, so the labels match the config at send time.
        UsdtBuyPremium usdtBuyPremium = sysConfigService.queryPremiumUsdt();

        sortMonth.forEach(month -> {
            String buttonName = String.format("%s个月 / %sU", month, getPayUsdtByMonth(usdtBuyPremium, month));
            // The month alone is the button value, which the month-key branch of handleCallBack
            // matches.
            rowsInline.add(createButtonRow(ButtonMsg.OPEN_FOR_USDT.generatePair(buttonName, month)));
        });

        //最后一排的按钮
        rowsInline.add(createButtonRow(ButtonMsg.OPEN_CANCEL.generatePair()));

        // 设置键盘布局
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    /**
     * 获取月份的对应金额
     */
    private String getPayUsdtByMonth(UsdtBuyPremium usdtBuyPremium, String month) {
        // Uses the configured month price, or the defaultMonth2UsdtMap fallback, passed through
        // MoneyUtils.scaleNum with scale 2. A month outside the map gets a null fallback.
        return MoneyUtils.scaleNum(usdtBuyPremium.getMonthUsdt(month, defaultMonth2UsdtMap.get(month)), 2);
    }

    /**
     * Multiplies the single-user price by count. The string form of count is what
     * MoneyUtils.multiplyDecimalInt takes.
     */
    private String getMultiPayUsdtByMonth(UsdtBuyPremium usdtBuyPremium, String month, int count) {
        return MoneyUtils.multiplyDecimalInt(getPayUsdtByMonth(usdtBuyPremium, month), String.valueOf(count));
    }

    /**
     * Attached to the QR payment photo; its OPEN_ORDER_CANCEL value makes handleCallBack delete
     * the photo and show the cancellation toast.
     */
    public InlineKeyboardMarkup buildCancelButtons() {
        // 创建键盘布局
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        // 行列表布局
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        rowsInline.add(createButtonRow(ButtonMsg.OPEN_ORDER_CANCEL.generatePair()));
        // 设置键盘布局
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    /**
     * OPEN_CANCEL only deletes the message, with no toast; it is used under the buy-for-others
     * prompt.
     */
    public InlineKeyboardMarkup buildPureCancelButtons() {
        // 创建键盘布局
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        // 行列表布局
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        rowsInline.add(createButtonRow(ButtonMsg.OPEN_CANCEL.generatePair()));
        // 设置键盘布局
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    /**
     * The first button carries the order number and leads to the payment-page branch; the second
     * cancels without a toast.
     */
    private InlineKeyboardMarkup buildPayWaysButtons(String orderNo) {
        // 创建键盘布局
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        // 行列表布局
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        rowsInline.add(createButtonRow(ButtonMsg.OPEN_FOR_USDT_TYPE.generatePairWithUuid(orderNo)));
        rowsInline.add(createButtonRow(ButtonMsg.OPEN_CANCEL.generatePair()));
        // 设置键盘布局
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    /**
     * Neither uuid nor locale is used. The layout is the two buyer choices side by side, with
     * cancel on its own row below.
     */
    @Override
    protected InlineKeyboardMarkup buildCommonKeyBord(String uuid, Locale locale) {
        // 创建键盘布局
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        // 行列表布局
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();

        rowsInline.add(createButtonRow(ButtonMsg.OPEN_FOR_YOURSELF.generatePair(), ButtonMsg.OPEN_FOR_OTHERS.generatePair()));
        rowsInline.add(createButtonRow(ButtonMsg.OPEN_CANCEL.generatePair()));
        // 设置键盘布局
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }


    /**
     * The slash command this handler responds to.
     */
    @Override
    public String command() {
        return "/premium";
    }

    /**
     * The locale is ignored; every user gets the same description.
     */
    @Override
    public String cmdDesc(Locale locale) {
        return "\uD83D\uDC8E 开通会员";
    }
}

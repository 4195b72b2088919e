/*
 * Sells Telegram Stars for USDT to bot users, either for themselves or for a batch of other users,
 * paid from their account balance or through a newly created payment order. The /stars command
 * shows the price tiers with a for-self/for-others keyboard. Every later button press arrives in
 * handleCallBack, which dispatches on the middle element of the callback triple and reads the
 * right element as its payload. Prices come from a per-quantity override in system config and fall
 * back to a tiered formula that is shared with the static preset table. When the balance covers
 * the price, sendStarsGifToUser debits the account and then runs the stars request and TON
 * transfer; otherwise a payment order is created and its pay button is shown.
 */
package com.brabevia.game_bot.games.nongame;

import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.games.Game;
import com.brabevia.game_bot.games.PrivateOnlyGame;
import com.brabevia.game_bot.games.context.GameCallBackContext;
import com.brabevia.game_bot.models.AccountModel;
import com.brabevia.game_bot.models.UsdtBuyStar;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.models.action.ActionEnum;
import com.brabevia.game_bot.models.action.ActionExtraModel;
import com.brabevia.game_bot.models.orders.OrderModel;
import com.brabevia.game_bot.models.orders.PreOrderModel;
import com.brabevia.game_bot.models.orders.PreOrderType;
import com.brabevia.game_bot.models.pay.AttachInfo;
import com.brabevia.game_bot.models.pay.OrderCreateResult;
import com.brabevia.game_bot.models.premium.TonTransModel;
import com.brabevia.game_bot.models.premium.UserStarModel;
import com.brabevia.game_bot.models.preorder.MultiStarBuy;
import com.brabevia.game_bot.utils.CallBackParser;
import com.brabevia.game_bot.utils.MarkdownV2EscapeUtil;
import com.brabevia.game_bot.utils.MoneyUtils;
import com.brabevia.game_bot.utils.RetryUtil;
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
import org.apache.commons.collections.CollectionUtils;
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
import org.telegram.telegrambots.meta.api.objects.InputFile;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.ReplyKeyboard;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardButton;

@Component
public class StarsCommand extends PayCommand implements Game {

    private static final Logger log = LoggerFactory.getLogger(StarsCommand.class);
    /**
     * Per-star USDT price for quantities of 3000 or fewer, picked by quantityToUsdt; for example
     * 100 stars cost 100 × 0.02 = 2.00.
     */
    private static final String factor = "0.02";

    /**
     * Per-star price for quantities above 3000; for example 4000 stars cost 4000 × 0.0175 = 70.00.
     */
    private static final String factor2 = "0.0175";

    /**
     * Inclusive bounds checked by isValidStarQuantity for every typed or pre-order quantity, and
     * checked again in sendStarsGifToUser before any debit.
     */
    private static final int MIN_STAR_QUANTITY = 50;

    private static final int MAX_STAR_QUANTITY = 1000000;

    private static final String hintQuantityInvalid = "⚠️星星数量需在50-1000000之间！";

    /**
     * Preset quantities offered as buttons, keyed by star count with a default USDT price. The
     * static block below replaces every literal here, so the tier formula is what
     * getPayUsdtByAnyQuantity passes as the default: 5000 becomes 5000 × 0.0175 = 87.50 instead of
     * 100. handleCallBack also uses containsKey on this map to recognise a preset choice.
     */
    private static Map<String, String> defaultQuantity2UsdtMap = new HashMap<String, String>(){{
        put("50", "1");
        put("75", "1.5");
        put("100", "2");
        put("150", "3");
        put("250", "5");
        put("350", "7");
        put("500", "10");
        put("750", "15");
        put("1000", "20");
        put("1500", "30");
        put("2500", "50");
        put("5000", "100");
        put("10000", "200");
        put("25000", "500");
        put("35000", "700");
        put("50000", "1000");
        put("100000", "2000");
        put("150000", "3000");
        put("500000", "10000");
        put("1000000", "20000");
    }};

    /**
     * Keys are sorted numerically rather than as strings, so the buttons run 50, 75, 100 …
     * 1000000; string order would put "100" before "50". This list is built before the static
     * block runs because static initializers execute in textual order, and its 20 entries fix the
     * keyboard layout.
     */
    private static List<String> sortQuantity =
            defaultQuantity2UsdtMap.keySet().stream().sorted(Comparator.comparing(Integer::valueOf)).collect(Collectors.toList());

    static {
        // Overwrites each preset price with quantityToUsdt. The loop iterates this separate list
        // rather than the map's key set, so put does not disturb the iteration. Only existing keys
        // are replaced, so the map keeps its 20 entries.
        for (String starCount : sortQuantity) {
            defaultQuantity2UsdtMap.put(starCount, quantityToUsdt(starCount));
        }
    }

    /**
     * Caption for the welcome animation; %s receives the MarkdownV2 price block built in
     * extraProcess.
     */
    private String format = "当前星星（Telegram Stars）价格：\n\n%s\n" +
            "👉 请选择充值类型：";

    /**
     * Caption for the self-purchase menu; both placeholders are escaped for MarkdownV2 before
     * formatting.
     */
    private String format2 = "充值用户：%s\n" +
            "用户昵称：%s\n" +
            "\n" +
            "👉 请选择为此用户购买星星（Telegram Stars）的数量：";

    private String format4 = "开通用户：%s\n" +
            "用户昵称：%s\n" +
            "赠送星星数量：%s 个\n" +
            "当前订单号：%s\n";

    /**
     * Prompt sent by the STARS_FOR_OTHERS branch; the backtick spans render as code blocks under
     * MarkdownV2, with one username per line.
     */
    private String format3 = "💎 请输入需要赠送 星星（Telegram Stars）的 Telegram 用户名\n" +
            "📍 示例：\n" +
            "`@exampleuser`\n" +
            "\n" +
            "💎多个账号批量*为其开通Premium：*每行一个*用户名*\n" +
            "📍 示例：\n" +
            "`@exampleuser1\n" +
            "@exampleuser2\n" +
            "@example\n" +
            "@exampleuser3`";

    /**
     * The hyphen is pre-escaped because this text is sent with MarkdownV2, where a bare '-' is
     * reserved.
     */
    private String format5 = "👉 请输入你需要购买星星的数量：（50\\-1000000）";

    private String hintError = "⚠️用户信息获取失败，请联系管理员！";

    private String hintOrderCancel = "✅订单已取消！";

    private String starSuccess = """
            🌟⭐🌟 充值成功！ 🌟⭐🌟
            恭喜 %s 获得了 %s 颗星星 ✨
            快去使用它们点亮更多惊喜吧！💫""";

    /**
     * Telegram file id of the animation sent by extraProcess, read from the property
     * star_gif.file.id so the file is referenced rather than uploaded.
     */
    @Value("${star_gif.file.id}")
    private String starGifFileId;

    @Override
    protected void setHeaderInfo(SendMessage responseMsg, Locale locale) {
        // The response message prepared through this hook uses HTML, while the price animation
        // sent by extraProcess uses MarkdownV2.
        responseMsg.setDisableWebPagePreview(disableWebPreview);
        responseMsg.setParseMode("HTML");
    }

    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        // The sender's user id doubles as the chat id, so the animation goes to the user's private
        // chat.
        Message message = update.getMessage();
        User from = message.getFrom();
        Long userId = from.getId();

        StringBuilder sb = new StringBuilder();
        // The price block is MarkdownV2: '-', '(' and ')' are escaped and the factors sit inside
        // backtick code spans, where only backtick and backslash would need escaping.
        sb.append("🌟星星价格：\n");
        sb.append("50\\-3000个,   每个 `"+factor+"` U\n");
        sb.append("3001\\-1000000个,   每个 `"+factor2+"` U\n");
        sb.append("\\(支持单次购买50\\-1000000个星星\\)\n");

        SendAnimation sendPhoto = new SendAnimation();
        sendPhoto.setChatId(userId);
        sendPhoto.setAnimation(new InputFile(starGifFileId));
        sendPhoto.setCaption(String.format(format, sb));
        sendPhoto.setParseMode("MarkdownV2");
        // buildCommonKeyBord ignores both arguments, so the keyboard is always the
        // for-self/for-others row plus cancel.
        sendPhoto.setReplyMarkup(buildCommonKeyBord("", getCurrentLocale(update)));
        RetryUtil.executeWithDefaultRetry(() -> sender.sendAnimation(sendPhoto));
    }


    @Override
    @SneakyThrows
    public void handleCallBack(Update update, GameCallBackContext gameCallBackContext) {
        UserModel userModel = gameCallBackContext.getUserModel();
        Integer messageId = gameCallBackContext.getMessageId();
        String callbackDataId = gameCallBackContext.getCallbackDataId();
        Long userId = userModel.getUserId();
        Triple<String, String, String> parse = (Triple<String, String, String>) gameCallBackContext.getExtraData();
        // chooseValue is the pressed button's value or a preset star count. identity is the branch
        // payload: an order number for STARS_FOR_USDT_TYPE, a quantity for
        // STARS_FOR_USDT_SELF_DEFINE, an optional preOrderId for STARS_FOR_USDT_CUSTOM, and a
        // "preOrderId, quantity" pair split by CallBackParser.parseTwo in the two multi-user
        // branches.
        String chooseValue = parse.getMiddle();
        String identity = parse.getRight();
        // Buying for oneself needs the buyer's @username; without it the callback is answered with
        // hintNoSet and nothing else is sent.
        if (ButtonMsg.STARS_FOR_YOURSELF.getValue().equals(chooseValue)) {
            String atUserName = userModel.getAtUserName("");
            if (StringUtils.isBlank(atUserName)) {
                RetryUtil.executeWithDefaultRetry(() -> sender.answer(buildAnswer(hintNoSet, callbackDataId)));
                return;
            }
            try {
                // Looks up the buyer as a stars recipient to get a display name and an avatar URL.
                // Any exception here, or in the download or send, is logged and answered with
                // hintError.
                UserStarModel userStarModel = premiumService.searchStarRecipient(userId);
                String url = userStarModel.getUrl();
                String name = userStarModel.getName();
                SendPhoto sendPhoto = new SendPhoto();
                sendPhoto.setChatId(userId);
                // try-with-resources closes the downloaded image stream after the send, which
                // reads it through InputFile.
                try (InputStream imageInputStream = premiumService.getImageInputStream(url)) {
                    // 通过URL获取图片
                    sendPhoto.setPhoto(new InputFile(imageInputStream, "image.jpg"));
                    sendPhoto.setCaption(String.format(format2, MarkdownV2EscapeUtil.escapeMarkdown(atUserName),MarkdownV2EscapeUtil.escapeMarkdown(name)));
                    sendPhoto.setParseMode("MarkdownV2");
                    // Preset keyboard for a single buyer: one button per sorted quantity, then
                    // custom and cancel.
                    sendPhoto.setReplyMarkup(buildUsdtSellButtons());
                    RetryUtil.executeWithDefaultRetry(() -> sender.sendPhoto(sendPhoto));
                }
            } catch (Exception e) {
                log.error("error occurs: ", e);
                RetryUtil.executeWithDefaultRetry(() -> sender.answer(buildAnswer(hintError, callbackDataId)));
            }
            return;

        } else if (ButtonMsg.STARS_FOR_OTHERS.getValue().equals(chooseValue)) {
            SendMessage build = SendMessage.builder()
                    .disableWebPagePreview(disableWebPreview)
                    .parseMode("MarkdownV2")
                    .text(format3)
                    .chatId(userId)
                    .replyMarkup(buildPureCancelButtons())
                    .build();

            // Sets the user's pending action to BUY_STARS_FOR_OTHER and sends the prompt inside
            // one transactionalCall.
            transactionService.transactionalCall(() -> {
                actionService.initCommand(userId, ActionEnum.BUY_STARS_FOR_OTHER);
                RetryUtil.executeWithDefaultRetry(() -> sender.send(build));
            });
            return;
        } else if (ButtonMsg.STARS_FOR_USDT_TYPE.getValue().equals(chooseValue)) {
            // identity is the out_order_no put on the pay button by buildPayWaysButtons. The
            // stored order is turned back into a create result so its cashier QR code and payment
            // caption can be shown as a reply to the pressed message.
            OrderModel orderModel = orderService.queryByOrderId(identity);
            OrderCreateResult orderCreateResult = orderModel.toOrderCreateResult();
            SendPhoto sendPhoto = new SendPhoto();
            sendPhoto.setChatId(userId);
            sendPhoto.setReplyToMessageId(messageId);
            sendPhoto.setParseMode("MarkdownV2");
            sendPhoto.setPhoto(new InputFile(orderCreateResult.getCashier_qrcode()));
            sendPhoto.setCaption(orderCreateResult.buildOrderToPayDisplay());
            sendPhoto.setReplyMarkup(buildCancelButtons());
            RetryUtil.executeWithDefaultRetry(() -> sender.sendPhoto(sendPhoto));
        } else if (defaultQuantity2UsdtMap.containsKey(chooseValue)) {
            UsdtBuyStar usdtBuyStar = sysConfigService.queryStarUsdt();
            String quantityUsdt = getPayUsdtByAnyQuantity(usdtBuyStar, chooseValue);
            AccountModel accountModel = accountService.queryAccount(userId);
            String cash = accountModel.getCash();
            // When the balance is below the price, a payment order for the whole price is created
            // instead of a debit; its attach info records the type, price, quantity and buyer.
            if (MoneyUtils.isDecimalSmallThan(cash, quantityUsdt)) {
                AttachInfo attachInfo = AttachInfo.builder()
                        .type(PreOrderType.SELF_STARS_BUY)
                        .starsUsdt(quantityUsdt)
                        .starQuantity(Integer.parseInt(chooseValue))
                        .userId(userId)
                        .build();
                OrderCreateResult order = payService.createOrder(quantityUsdt, attachInfo);

                UserStarModel userStarModel = premiumService.searchStarRecipient(userId);
                String url = userStarModel.getUrl();
                SendPhoto sendPhoto = new SendPhoto();
                sendPhoto.setChatId(userId);
                try (InputStream imageInputStream = premiumService.getImageInputStream(url)) {
                    // 通过URL获取图片
                    sendPhoto.setPhoto(new InputFile(imageInputStream, "image.jpg"));
                    // The buyer's avatar is the photo and the order text is the caption; the
                    // button carries the order number into the STARS_FOR_USDT_TYPE branch.
                    sendPhoto.setCaption(order.buildStarsOrderInsufficientDisplay(userModel));
                    sendPhoto.setParseMode("MarkdownV2");
                    sendPhoto.setReplyMarkup(buildPayWaysButtons(order.getOut_order_no()));
                    RetryUtil.executeWithDefaultRetry(() -> sender.sendPhoto(sendPhoto));
                    // The menu message is deleted only after the order photo has been sent.
                    RetryUtil.executeWithDefaultRetry(() -> sender.deleteMessage(userId, messageId));
                }
                return;
            }

            // When the balance covers the price, sendStarsGifToUser debits and buys for the buyer,
            // and the success text is sent after it returns. After its range check, that method
            // catches and reports its own failures instead of throwing them.
            sendStarsGifToUser(userId, userId, chooseValue);
            UserModel toUserModel = userService.queryUser(userId);
            RetryUtil.executeWithDefaultRetry(() -> sender.sendSimpleMessages(userId, String.format(starSuccess, toUserModel.getAtUserName(""), Integer.parseInt(chooseValue))));
        } else if (ButtonMsg.STARS_FOR_USDT_SELF_DEFINE.getValue().equals(chooseValue)) {
            // identity is the typed quantity carried by the confirm button that
            // buildConfirmAndCancelButtons builds when preOrderId is null; its range is checked
            // again here.
            if (!isValidStarQuantity(identity)) {
                RetryUtil.executeWithDefaultRetry(() -> sender.answer(buildAnswer(hintQuantityInvalid, callbackDataId)));
                return;
            }
            UsdtBuyStar usdtBuyStar = sysConfigService.queryStarUsdt();
            // A non-preset quantity has no map default, so unless config overrides it the tier
            // formula applies: 120 stars cost 120 × 0.02 = 2.40.
            String quantityUsdt = getPayUsdtByAnyQuantity(usdtBuyStar, identity);
            AccountModel accountModel = accountService.queryAccount(userId);
            String cash = accountModel.getCash();
            if (MoneyUtils.isDecimalSmallThan(cash, quantityUsdt)) {
                AttachInfo attachInfo = AttachInfo.builder()
                        .type(PreOrderType.SELF_STARS_BUY)
                        .starsUsdt(quantityUsdt)
                        .starQuantity(Integer.parseInt(identity))
                        .userId(userId)
                        .build();
                OrderCreateResult order = payService.createOrder(quantityUsdt, attachInfo);

                UserStarModel userStarModel = premiumService.searchStarRecipient(userId);
                String url = userStarModel.getUrl();
                SendPhoto sendPhoto = new SendPhoto();
                sendPhoto.setChatId(userId);
                try (InputStream imageInputStream = premiumService.getImageInputStream(url)) {
                    // 通过URL获取图片
                    sendPhoto.setPhoto(new InputFile(imageInputStream, "image.jpg"));
                    sendPhoto.setCaption(order.buildStarsOrderInsufficientDisplay(userModel));
                    sendPhoto.setParseMode("MarkdownV2");
                    sendPhoto.setReplyMarkup(buildPayWaysButtons(order.getOut_order_no()));
                    RetryUtil.executeWithDefaultRetry(() -> sender.sendPhoto(sendPhoto));
                    RetryUtil.executeWithDefaultRetry(() -> sender.deleteMessage(userId, messageId));
                }
                return;
            }

            // Same debit-and-buy path as the preset branch, using the typed quantity.
            sendStarsGifToUser(userId, userId, identity);
            UserModel toUserModel = userService.queryUser(userId);
            RetryUtil.executeWithDefaultRetry(() -> sender.sendSimpleMessages(userId, String.format(starSuccess, toUserModel.getAtUserName(""), Integer.parseInt(identity))));
        } else if (ButtonMsg.STARS_FOR_USDT_CUSTOM.getValue().equals(chooseValue)) {
            // Asks the user to type a quantity. identity is blank when this comes from the
            // single-buyer keyboard and is a preOrderId when it comes from the multi-user
            // keyboard.
            SendMessage build = SendMessage.builder()
                    .disableWebPagePreview(disableWebPreview)
                    .parseMode("MarkdownV2")
                    .text(format5)
                    .chatId(userId)
                    .replyMarkup(buildPureCancelButtons())
                    .build();

            // The prompt is sent first inside the transaction because its message id is stored in
            // the RECHARGE_STARS_COUNT action. preOrderId stays null when identity is blank, and a
            // non-numeric identity makes Long.parseLong throw.
            transactionService.transactionalCall(() -> {
                Message message = RetryUtil.executeWithDefaultRetry(() -> sender.send(build));
                ActionExtraModel extraModel = ActionExtraModel.builder()
                        .messageId(message.getMessageId())
                        .preOrderId(StringUtils.isBlank(identity) ? null : Long.parseLong(identity))
                        .build();
                actionService.initCommand(userId, ActionEnum.RECHARGE_STARS_COUNT, extraModel.toJson());
            });
            return;
        } else if (ButtonMsg.STARS_FOR_USDT_PRE_ORDER.getValue().equals(chooseValue)) {
            // identity splits into the preOrderId (left) and the per-person quantity (right), as
            // packed by buildUsdtSellButtons(count, preOrderId).
            Pair<String, String> pair = CallBackParser.parseTwo(identity);
            String quantity = pair.getRight();
            if (!isValidStarQuantity(quantity)) {
                RetryUtil.executeWithDefaultRetry(() -> sender.answer(buildAnswer(hintQuantityInvalid, callbackDataId)));
                return;
            }
            PreOrderModel preOrderModel = preOrderService.queryById(Long.parseLong(pair.getLeft()));
            MultiStarBuy multiStarBuy = preOrderModel.getMultiUserStarsBuy();
            List<UserModel> userModels = userService.queryUsers(multiStarBuy.getUserIds());
            UsdtBuyStar usdtBuyStar = sysConfigService.queryStarUsdt();
            // The price is the per-person price times the number of users queryUsers actually
            // returns; for example 100 stars for 3 users cost 2.00 × 3 = 6.00 when no override
            // applies.
            String moneyToPay = getMultiPayUsdtByQuantity(usdtBuyStar,quantity, userModels.size());
            AccountModel accountModel = accountService.queryAccount(userId);
            String cash = accountModel.getCash();

            // When the balance is short, one order is created for the total, carrying the
            // recipients' ids and @names and the pre-order id. It is shown as a text message with
            // the pay button, and the pre-order menu is deleted.
            if (MoneyUtils.isDecimalSmallThan(cash, moneyToPay)) {
                AttachInfo attachInfo = AttachInfo.builder()
                        .starsUsdt(moneyToPay)
                        .type(preOrderModel.getType())
                        .userId(userId)
                        .userIds(multiStarBuy.getUserIds())
                        .userNames(userModels.stream().map(UserModel::getAtUserName).collect(Collectors.toList()))
                        .preOrderId(Long.parseLong(pair.getLeft()))
                        .starQuantity(Integer.parseInt(quantity))
                        .appName("赠送多人星星")
                        .build();

                OrderCreateResult order = payService.createOrder(moneyToPay, attachInfo);
                SendMessage sendMessage = new SendMessage();
                sendMessage.setChatId(userId);
                sendMessage.setText(order.buildStarsOrderInsufficientDisplay(userModel));
                sendMessage.setParseMode("MarkdownV2");
                sendMessage.setReplyMarkup(buildPayWaysButtons(order.getOut_order_no()));
                RetryUtil.executeWithDefaultRetry(() -> sender.send(sendMessage));
                RetryUtil.executeWithDefaultRetry(() -> sender.deleteMessage(userId, messageId));
                return;
            }
            // When the balance covers the total, each id in the pre-order's list gets its own
            // debit of the per-person price and its own success line. A failure for one recipient
            // is reported by sendStarsGifToUser, and the loop moves on to the next.
            for (Long toUserId : multiStarBuy.getUserIds()) {
                sendStarsGifToUser(userId, toUserId, quantity);
                UserModel toUserModel = userService.queryUser(toUserId);
                RetryUtil.executeWithDefaultRetry(() -> sender.sendSimpleMessages(userId, String.format(starSuccess, toUserModel.getAtUserName(""), Integer.parseInt(quantity))));
            }


        }else if (ButtonMsg.STARS_FOR_USDT_OTHER_DEFINE.getValue().equals(chooseValue)) {
            // Same flow as the pre-order branch, but for a typed quantity from a confirm button
            // built with a preOrderId; getMultiPayUsdtByAnyQuantity gives the same per-person
            // price times count.
            Pair<String, String> pair = CallBackParser.parseTwo(identity);
            String quantity = pair.getRight();
            if (!isValidStarQuantity(quantity)) {
                RetryUtil.executeWithDefaultRetry(() -> sender.answer(buildAnswer(hintQuantityInvalid, callbackDataId)));
                return;
            }
            PreOrderModel preOrderModel = preOrderService.queryById(Long.parseLong(pair.getLeft()));
            MultiStarBuy multiStarBuy = preOrderModel.getMultiUserStarsBuy();
            List<UserModel> userModels = userService.queryUsers(multiStarBuy.getUserIds());
            UsdtBuyStar usdtBuyStar = sysConfigService.queryStarUsdt();
            String moneyToPay = getMultiPayUsdtByAnyQuantity(usdtBuyStar,quantity, userModels.size());
            AccountModel accountModel = accountService.queryAccount(userId);
            String cash = accountModel.getCash();
            if (MoneyUtils.isDecimalSmallThan(cash, moneyToPay)) {
                AttachInfo attachInfo = AttachInfo.builder()
                        .starsUsdt(moneyToPay)
                        .type(preOrderModel.getType())
                        .userId(userId)
                        .userIds(multiStarBuy.getUserIds())
                        .userNames(userModels.stream().map(UserModel::getAtUserName).collect(Collectors.toList()))
                        .preOrderId(Long.parseLong(pair.getLeft()))
                        .starQuantity(Integer.parseInt(quantity))
                        .appName("赠送多人星星")
                        .build();

                OrderCreateResult order = payService.createOrder(moneyToPay, attachInfo);
                SendMessage sendMessage = new SendMessage();
                sendMessage.setChatId(userId);
                sendMessage.setText(order.buildStarsOrderInsufficientDisplay(userModel));
                sendMessage.setParseMode("MarkdownV2");
                sendMessage.setReplyMarkup(buildPayWaysButtons(order.getOut_order_no()));
                RetryUtil.executeWithDefaultRetry(() -> sender.send(sendMessage));
                RetryUtil.executeWithDefaultRetry(() -> sender.deleteMessage(userId, messageId));
                return;
            }
            for (Long toUserId : multiStarBuy.getUserIds()) {
                sendStarsGifToUser(userId, toUserId, quantity);
                UserModel toUserModel = userService.queryUser(toUserId);
                RetryUtil.executeWithDefaultRetry(() -> sender.sendSimpleMessages(userId, String.format(starSuccess, toUserModel.getAtUserName(""), Integer.parseInt(quantity))));
            }
        }
    }

    /**
     * Accepts only an integer string from 50 to 1000000 inclusive. Null, blank, decimals such as
     * "50.5" and values beyond int range make parseInt throw NumberFormatException, which yields
     * false.
     */
    private static boolean isValidStarQuantity(String quantity) {
        try {
            int value = Integer.parseInt(quantity);
            return value >= MIN_STAR_QUANTITY && value <= MAX_STAR_QUANTITY;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Debits the buyer (userId) and buys stars for toUserId. The order of steps is: range check
     * (its IllegalArgumentException is thrown outside the try), price lookup, debit, recipient
     * lookup, request init, request record, async notice, confirm, then TON transfer. The debit
     * comes first, so a failed update stops before any purchase request is made.
     */
    private void sendStarsGifToUser(Long userId, Long toUserId, String starNums) {
        if (!isValidStarQuantity(starNums)) {
            throw new IllegalArgumentException("invalid star quantity: " + starNums);
        }
        UsdtBuyStar usdtBuyStar = sysConfigService.queryStarUsdt();
        String starUsdt = getPayUsdtByAnyQuantity(usdtBuyStar, starNums);

        AccountModel accountModel = accountService.queryAccount(userId);
        String cash = accountModel.getCash();
        try {


            // updateAccount receives both the new and the current cash. When it returns false, the
            // buyer is asked to retry, and the RuntimeException then lands in the catch below,
            // which sends a second failure message.
            String newCash = MoneyUtils.subtractDecimal(cash, starUsdt);
            if (!accountService.updateAccount(userId, newCash, cash)) {
                sender.sendSimpleMessages(userId, "扣款失败，请重试");
                throw new RuntimeException("更新账户失败");
            }

            log.warn("[SEND_STARS_TO_USER] {} subtract user {} account money with {} success",
                    toUserId, userId, starUsdt);

            // The recipient is resolved per toUserId, so each user in a batch is looked up
            // separately.
            UserStarModel userStarModel = premiumService.searchStarRecipient(toUserId);
            String recipient = userStarModel.getRecipient();
            log.warn("[SEND_STARS_TO_USER] {} get recipient {} success", toUserId, recipient);
            int quantity = Integer.parseInt(starNums);
            String reqId = premiumService.initBuyStarsRequest(recipient, quantity);
            log.warn("[SEND_STARS_TO_USER] {} init stars request with reqId =  {} success", toUserId, reqId);
            // The request is persisted with buyer, recipient, price and currency before the
            // confirm step, so the async task below can find it by reqId.
            Long pkId = premiumReqService.generateStarRequest(reqId, quantity, userId, toUserId, starUsdt, "USDT", null);

            //异步发送订单信息并记录消息ID
            ThreadPoolUtils.getThreadPoolForMessageSender().execute(() -> {
                UserModel toUserModel = userService.queryUser(toUserId);
                String fullName = toUserModel.buildFullName();
                String atUserName = toUserModel.getAtUserName("");
                Message message = RetryUtil.executeWithDefaultRetry(() -> sender.sendSimpleMessages(userId, String.format(format4, atUserName, fullName, starNums, reqId)));
                Integer messageId = message.getMessageId();
                premiumReqService.queryStarsReq(reqId).updateMessageId(messageId);
            });


            log.warn("[SEND_STARS_TO_USER] {} generate req info with pkId = {} success", toUserId, pkId);
            // confirmStarsRequest returns the TonTransModel that tonService.transferTon executes
            // as the last step.
            TonTransModel tonTransModel = premiumService.confirmStarsRequest(reqId);
            String request = tonTransModel.getReqId();
            log.warn("[SEND_STARS_TO_USER] {} confirm stars request with reqId =  {} success", toUserId, request);

            log.warn("[SEND_STARS_TO_USER] begin to transfer ton: {}", tonTransModel);
            tonService.transferTon(tonTransModel);
            log.warn("[SEND_STARS_TO_USER] finish transfer ton");

        } catch (Throwable e) {
            // Catches Throwable, so no failure from the steps above reaches the caller. The buyer
            // is told which recipient failed and how many stars were involved.
            log.error("[SEND_STARS_TO_USER] " + toUserId +" error occurs while pay money to telegram: ", e);
            UserModel toUserModel = userService.queryUser(toUserId);
            RetryUtil.executeWithDefaultRetry(() -> sender.sendSimpleMessages(userId, "为用户 " + toUserModel.getAtUserName("") + " 赠送 " + Integer.parseInt(starNums) + " 个星星失败，请联系管理员处理"));
        }

    }

    /**
     * Multi-user keyboard with the 20 presets three to a row: six full rows, then 500000 and
     * 1000000 with the custom button. Labels show the per-person and total counts, for example 3
     * users make "100星星/人(共300)". Each callback carries the preOrderId and the quantity.
     */
    public InlineKeyboardMarkup buildUsdtSellButtons(int count, long preOrderId) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        List<Pair<String, String>> subPairs = new ArrayList<>();
        for (int i = 0; i < sortQuantity.size(); i++) {
            String starCount = sortQuantity.get(i);
            String sumStars = MoneyUtils.multiplyInt(starCount, String.valueOf(count));
            String buttonName = String.format("%s星星/人(共%s)", starCount, sumStars);
            subPairs.add(ButtonMsg.STARS_FOR_USDT_PRE_ORDER.generatePairWithUuid(buttonName, String.valueOf(preOrderId), starCount));
            if ((i + 1) % 3 == 0) {
                rowsInline.add(createButtonRow(subPairs.toArray(new Pair[]{})));
                subPairs = new ArrayList<>();
            }
        }

        // The custom button is added only when the last row is partial, which holds for 20
        // presets. With a multiple of 3 presets it would not appear.
        if (CollectionUtils.isNotEmpty(subPairs)) {
            subPairs.add(ButtonMsg.STARS_FOR_USDT_CUSTOM.generatePairWithUuid("自定义", String.valueOf(preOrderId)));
            rowsInline.add(createButtonRow(subPairs.toArray(new Pair[]{})));
        }

        rowsInline.add(createButtonRow(ButtonMsg.OPEN_CANCEL.generatePair()));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    /**
     * Single-buyer keyboard with the same layout. Labels show only the count, and each callback
     * carries only the quantity.
     */
    public InlineKeyboardMarkup buildUsdtSellButtons() {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        List<Pair<String, String>> subPairs = new ArrayList<>();
        for (int i = 0; i < sortQuantity.size(); i++) {
            String starCount = sortQuantity.get(i);
            String buttonName = String.format("%s星星", starCount);
            subPairs.add(ButtonMsg.STARS_FOR_USDT.generatePair(buttonName, starCount));
            if ((i + 1) % 3 == 0) {
                rowsInline.add(createButtonRow(subPairs.toArray(new Pair[]{})));
                subPairs = new ArrayList<>();
            }
        }

        if (CollectionUtils.isNotEmpty(subPairs)) {
            subPairs.add(ButtonMsg.STARS_FOR_USDT_CUSTOM.generatePair());
            rowsInline.add(createButtonRow(subPairs.toArray(new Pair[]{})));
        }

        rowsInline.add(createButtonRow(ButtonMsg.OPEN_CANCEL.generatePair()));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    /**
     * Per-person price: the config override keyed by quantity, with the map entry (null for
     * non-presets) as its default. A null result falls back to the tier formula, and either path
     * is scaled to 2 decimals.
     */
    private String getPayUsdtByAnyQuantity(UsdtBuyStar usdtBuyStar, String quantity) {
        String quantityUsdt = usdtBuyStar.getQuantityUsdt(quantity, defaultQuantity2UsdtMap.get(quantity));
        if (quantityUsdt == null) {
            return MoneyUtils.scaleNum(quantityToUsdt(quantity), 2);
        }
        return MoneyUtils.scaleNum(quantityUsdt, 2);
    }

    /**
     * Per-person price times count; 250 stars for 4 users give 5.00 × 4 = 20.00 when no override
     * applies.
     */
    private String getMultiPayUsdtByQuantity(UsdtBuyStar usdtBuyStar, String quantity, int count) {
        return MoneyUtils.multiplyDecimalInt(getPayUsdtByAnyQuantity(usdtBuyStar, quantity), String.valueOf(count));
    }

    /**
     * Computes the same result as getMultiPayUsdtByQuantity; it is used for typed quantities.
     */
    private String getMultiPayUsdtByAnyQuantity(UsdtBuyStar usdtBuyStar, String quantity, int count) {
        return MoneyUtils.multiplyDecimalInt(getPayUsdtByAnyQuantity(usdtBuyStar, quantity), String.valueOf(count));
    }

    private static String quantityToUsdt(String quantity) {
        // Quantities above 3000 use factor2 and the rest use factor, with 2 decimals: 3000 stars
        // cost 60.00 while 3500 stars cost 61.25.
        if (MoneyUtils.isBigThan(quantity,"3000")){
            return MoneyUtils.multiplyDecimal(quantity, factor2, 2);
        }
        return MoneyUtils.multiplyDecimal(quantity, factor, 2);
    }

    public static void main(String[] args) {
        System.out.println(MoneyUtils.scaleNum(MoneyUtils.multiplyDecimal("51", "0.02", 2), 2));
    }

    /**
     * Order-cancel button attached to the QR code photo in the STARS_FOR_USDT_TYPE branch, unlike
     * the OPEN_CANCEL button that buildPureCancelButtons puts on prompts.
     */
    public InlineKeyboardMarkup buildCancelButtons() {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        rowsInline.add(createButtonRow(ButtonMsg.OPEN_ORDER_CANCEL.generatePair()));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }
    public InlineKeyboardMarkup buildPureCancelButtons() {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        rowsInline.add(createButtonRow(ButtonMsg.OPEN_CANCEL.generatePair()));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    @Override
    protected InlineKeyboardMarkup buildCommonKeyBord(String uuid, Locale locale) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        rowsInline.add(createButtonRow(ButtonMsg.STARS_FOR_YOURSELF.generatePair(), ButtonMsg.STARS_FOR_OTHERS.generatePair()));
        rowsInline.add(createButtonRow(ButtonMsg.OPEN_CANCEL.generatePair()));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    /**
     * One button carrying the order number, which the STARS_FOR_USDT_TYPE branch reads back as
     * identity, plus cancel.
     */
    private InlineKeyboardMarkup buildPayWaysButtons(String orderNo) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        rowsInline.add(createButtonRow(ButtonMsg.STARS_FOR_USDT_TYPE.generatePairWithUuid(orderNo)));
        rowsInline.add(createButtonRow(ButtonMsg.OPEN_CANCEL.generatePair()));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }


    @Override
    public String command() {
        return "/stars";
    }

    @Override
    public String cmdDesc(Locale locale) {
        return "⭐️购买星星";
    }

    /**
     * 构建购买星星确认文案
     *
     * @param text 星星数量
     * @return 星星支付文案
     */
    public String buildStarsConfirmToPayDisplay(String text) {
        return String.format("⭐️ 购买星星数量：%s\n" +
                "\n" +
                "👉 请点击下方确认按钮！", text);
    }
    /**
     * A non-null preOrderId gives a STARS_FOR_USDT_OTHER_DEFINE button carrying the preOrderId and
     * starCount for the multi-user flow. A null preOrderId gives STARS_FOR_USDT_SELF_DEFINE
     * carrying only starCount. Both handlers check the range again.
     */
    public ReplyKeyboard buildConfirmAndCancelButtons(Long preOrderId, String starCount) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        if (preOrderId != null) {
            rowsInline.add(createButtonRow(ButtonMsg.STARS_FOR_USDT_OTHER_DEFINE.generatePairWithUuid("✅确认", String.valueOf(preOrderId), starCount), ButtonMsg.OPEN_CANCEL.generatePair()));
        }else {
            rowsInline.add(createButtonRow(ButtonMsg.STARS_FOR_USDT_SELF_DEFINE.generatePairWithUuid("✅确认", starCount), ButtonMsg.OPEN_CANCEL.generatePair()));
        }
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

}

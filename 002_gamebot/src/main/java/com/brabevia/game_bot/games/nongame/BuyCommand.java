/*
 * Handles the /buy command: it shows a price list of credits per USDT amount with one inline
 * button per amount, then turns a button callback into a payment order and sends its details and a
 * payment QR code. Credits for each amount come from a ranking baseline (topOne) scaled by a
 * configured or default fraction, and counts come from countMap or configured overrides. Both are
 * recomputed on every display and every callback, so an order uses the values current at click
 * time, not those shown earlier. The static uList and buttonList share one ascending order by
 * amount, which the header lines, buttons and default fractions all follow.
 */
package com.brabevia.game_bot.games.nongame;

import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.games.Game;
import com.brabevia.game_bot.games.PrivateOnlyGame;
import com.brabevia.game_bot.games.context.GameCallBackContext;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.models.UsdtBuyCredits;
import com.brabevia.game_bot.models.UsdtBuyFraction;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.models.pay.AttachInfo;
import com.brabevia.game_bot.models.pay.BuyChoice;
import com.brabevia.game_bot.models.pay.OrderCreateResult;
import com.brabevia.game_bot.models.rank.TopRankModel;
import com.brabevia.game_bot.scheduler.model.UserRankModel;
import com.brabevia.game_bot.service.PayService;
import com.brabevia.game_bot.service.TopRankService;
import com.brabevia.game_bot.utils.MoneyUtils;
import com.brabevia.game_bot.utils.RetryUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.methods.send.SendPhoto;
import org.telegram.telegrambots.meta.api.objects.InputFile;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardButton;

@Component
public class BuyCommand extends PrivateOnlyGame implements Game {

    private static final Logger log = LoggerFactory.getLogger(BuyCommand.class);

    /**
     * Default count per amount button, passed to the order as its times and shown on each button.
     * /setUsdtBuy counts override these through getDefaultUsdtCountMap.
     */
    private static Map<ButtonMsg, Integer> countMap = new HashMap<ButtonMsg, Integer>(){{
        put(ButtonMsg.RECHARGE_10U, 6);
        put(ButtonMsg.RECHARGE_15U, 10);
        put(ButtonMsg.RECHARGE_20U, 15);
        put(ButtonMsg.RECHARGE_30U, 20);
        put(ButtonMsg.RECHARGE_50U, 15);
        put(ButtonMsg.RECHARGE_70U, 20);
        put(ButtonMsg.RECHARGE_90U, 15);
        put(ButtonMsg.RECHARGE_100U, 20);
    }};

    /**
     * Amount strings sorted numerically, not lexically, so that "100" comes after "90". The sort
     * goes through Integer and back to String for that reason, and every key's value must parse as
     * an integer or class initialisation fails.
     */
    private static List<String> uList = countMap.keySet().stream().map(ButtonMsg::getValue)
            .map(Integer::valueOf).sorted(Comparator.comparing(Function.identity()))
            .map(String::valueOf).collect(Collectors.toList());

    /**
     * The same keys in the same numeric order as uList, so button rows line up with the header
     * lines built from uList.
     */
    private static List<ButtonMsg> buttonList = countMap.keySet().stream().sorted(Comparator.comparingInt(o -> Integer.parseInt(o.getValue()))).collect(Collectors.toList());

    /**
     * Base passed to MoneyUtils.pow, with the position i+1 in uList, when default fractions are
     * built.
     */
    private static String factor = "2";

    @Value("${ad_link}")
    private String adLink;

    @Autowired
    private PayService payService;

    @Autowired
    private TopRankService topRankService;

    /**
     * Accepts only the exact strings in uList, so "10.0" or " 10" are rejected even if numerically
     * equal to a listed amount.
     */
    public boolean isValidUsdt(String udst) {
        return uList.contains(udst);
    }

    public List<String> uList() {
        return uList;
    }

    /**
     * Default fraction per amount, keyed by amount string. The result is MoneyUtils.pow(factor,
     * i+1, 2) multiplied by the amount's ratio to uList.get(1), rounded to 2 decimals. Because of
     * that index, uList must hold at least two amounts.
     */
    public Map<String, String> buildDefaultFactions() {
        Map<String, String> factorMap = new HashMap<>();
        for (int i = 0; i < uList.size(); i++) {
            String factorTmp = MoneyUtils.pow(factor, i+1, 2);
            // The ratio is taken against the second-smallest amount, so that entry's ratio is
            // exactly 1.0 and the smallest amount gets a ratio below 1.
            Double fraction = Double.parseDouble(uList.get(i)) / Double.parseDouble(uList.get(1));
            factorMap.put(uList.get(i), MoneyUtils.multiplyDecimal(factorTmp, fraction.toString(), 2));
        }
        return factorMap;
    }

    /**
     * Chooses a baseline topOne, then maps each amount string to credits, where a configured
     * credit wins over the computed one. With no recent top records, the baseline is the current
     * richest account's cash. With 1 to 3 records, it is the first record as returned. With 4 to 6
     * records, it is a trimmed mean.
     */
    public Map<String, String> getDefaultUsdtCreditMap() {
        //查询最近6条排行榜记录
        List<TopRankModel> topRankModels = topRankService.queryRecentTops(6);
        String topOne;
        //没有排行榜记录时
        if (CollectionUtils.isEmpty(topRankModels)) {
            //获取当前余额的前10名取第一名
            Triple<List<UserRankModel>, Integer, Integer> rankResult = accountService.queryRankAndYourRank(-1L, 10);
            List<UserRankModel> tops = rankResult.getLeft();
            // Requires at least one ranked account; the baseline is the cash of the first entry of
            // the top-10 list.
            topOne = tops.get(0).getCash();
        } else if (topRankModels.size() <= 3) { //记录不足4条,取第一条
            // The list is not sorted on this path, so "first" means the first record in query
            // order.
            topOne = topRankModels.get(0).getTopOne();
        } else {
            //排序以方便取最大和最小的
            topRankModels.sort((o1, o2) -> MoneyUtils.compareTo(o1.getTopOne(), o2.getTopOne()));
            //拔掉最大和最小值
            String sum = "0";
            // Starting at 1 and stopping before the last index skips the smallest and largest
            // records after the sort.
            for (int i = 1; i < topRankModels.size() - 1; i++) {
                sum = MoneyUtils.add(sum, topRankModels.get(i).getTopOne());
            }

            // A mean of the remaining size-2 values. For example, six tops of 1..6 give sum
            // 2+3+4+5=14, multiplied by 0.25 gives 3.50. For five records the multiplier is 1/3 as
            // a double string, and the result is rounded to 2 decimals.
            topOne = MoneyUtils.multiplyDecimal(sum, String.valueOf((1.0 / (topRankModels.size() - 2))), 2);
        }

        Map<String, String> usdtBuyMap = new HashMap<>();
        UsdtBuyFraction usdtBuyFraction = sysConfigService.queryUsdtBuyFraction();
        UsdtBuyCredits usdtBuyCredits = sysConfigService.queryUsdtBuyCredits();
        Map<String, String> factorMap = buildDefaultFactions();
        for (int i = 0; i < uList.size(); i++) {
            String usdt = uList.get(i);
            // Each amount's credit is topOne times a fraction from the system config, rounded to a
            // whole number (balances may have decimals). factorMap provides the default fraction
            // for each amount through the supplied lookup; credits set by /setUsdtBuy replace it.
            String cashier = MoneyUtils.multiplyDecimal(topOne, usdtBuyFraction.getUsdtFraction(usdt, factorMap::get), 0);
            usdtBuyMap.put(usdt, usdtBuyCredits.getUsdtCredit(usdt, cashier));
        }
        return usdtBuyMap;
    }

    public Map<String, Integer> getDefaultUsdtCountMap() {
        Map<String, Integer> ret = new HashMap<>();
        UsdtBuyCredits usdtBuyCredits = sysConfigService.queryUsdtBuyCredits();
        countMap.forEach((k, v) -> {
            // The map is re-keyed from ButtonMsg to its string value so callers can look it up
            // with the same strings as uList and BuyChoice.getValue(); a count set by /setUsdtBuy
            // replaces the default.
            Integer integer = ret.put(k.getValue(), usdtBuyCredits.getUsdtCount(k.getValue(), v));
        });
        return ret;
    }

    @Override
    protected void setHeaderInfo(SendMessage responseMsg, Locale locale) {
        // Each header line has the form "🔥 credits / amount U", in ascending amount order, with
        // credits shortened by MoneyUtils.simplifyMoney for the locale.
        Map<String, String> defaultUsdtBuyMap = getDefaultUsdtCreditMap();
        StringBuilder sb = new StringBuilder();
        uList.forEach(usdt -> {
            String displayCash = MoneyUtils.simplifyMoney(defaultUsdtBuyMap.get(usdt), locale);
            sb.append("🔥 ").append(displayCash).append(" / ").append(usdt).append(" U").append("\n");
        });
        responseMsg.setText(LanCode.PURCHASE_HINT.stringify(locale, sb));
    }

    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        Locale currentLocale = getCurrentLocale(update);
        responseMsg.setReplyMarkup(buildGroupButtons(currentLocale, true));
        // The send is tried up to 3 times with 2000 ms between attempts.
        RetryUtil.executeWithRetry(() -> (Message) sender.send(responseMsg), 3, 2000L);
    }

    /**
     * With hasUsdt, builds one row per amount labelled with its name and current count, then a
     * link row to adLink. Without it, the keyboard has only the cancel row, which is always last.
     */
    private InlineKeyboardMarkup buildGroupButtons(Locale locale, boolean hasUsdt) {
        Map<String, Integer> defaultUsdtCountMap = getDefaultUsdtCountMap();

        // 构建购买选项按钮
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();

        if (hasUsdt) {
            for (ButtonMsg buttonMsg : buttonList) {
                rowsInline.add(createButtonRow(
                        buttonMsg.generatePairWithName(buttonMsg.getName()  + " / " + LanCode.NUM_OF_TAKES.stringify(locale, defaultUsdtCountMap.get(buttonMsg.getValue())))));
            }

            rowsInline.add(createLinkButtonRow(ButtonMsg.RECHARGE_QUERY.generatePurePair("☎️" + LanCode.RECHARGE_OTHER_PRICE.stringify(locale), adLink)));
        }
        rowsInline.add(createButtonRow(ButtonMsg.RECHARGE_CANCEL.generatePairWithName(LanCode.CHARGE_CANCEL.stringify(locale))));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    /**
     * BUY_CANCEL deletes the menu message. A money choice deletes the menu, creates an order,
     * sends the order details, then replies to them with the QR code. Any other choice does
     * nothing.
     */
    @Override
    public void handleCallBack(Update update, GameCallBackContext gameCallBackContext) {
        Locale currentLocale = gameCallBackContext.getUserModel().getUserLocale();
        BuyChoice buyChoice = (BuyChoice)gameCallBackContext.getExtraData();
        Integer messageId = gameCallBackContext.getMessageId();
        Long chatId = gameCallBackContext.getChatId();

        if (buyChoice == BuyChoice.BUY_CANCEL) {
            RetryUtil.executeWithDefaultRetry(() -> sender.deleteMessage(chatId, messageId));
            return;
        }

        UserModel userModel = gameCallBackContext.getUserModel();
        String callbackDataId = gameCallBackContext.getCallbackDataId();

        if (buyChoice.isMoneyBuy()) {
            // The menu is removed before the order is attempted, so on failure the user sees only
            // the callback answer.
            RetryUtil.executeWithDefaultRetry(() -> sender.deleteMessage(chatId, messageId));
            OrderCreateResult order;

            try {
                Map<String, String> defaultUsdtCreditMap = getDefaultUsdtCreditMap();
                // Unboxing to int throws if the choice's value has no count entry. The catch below
                // then treats it as an order failure.
                int count = getDefaultUsdtCountMap().get(buyChoice.getValue());
                // The credit string is split by MoneyUtils.getSimplifyMoney into a base amount and
                // a group number, which go into the order attach info as baseMoney and groupNum.
                Pair<String, Integer> simplifyMoney = MoneyUtils.getSimplifyMoney(defaultUsdtCreditMap.get(buyChoice.getValue()));
                AttachInfo attachInfo = AttachInfo.builder().userId(userModel.getUserId()).baseMoney(simplifyMoney.getLeft())
                        .groupNum(simplifyMoney.getRight()).times(count).build();
                order = payService.createOrder(buyChoice.getValue(), attachInfo, currentLocale);
            } catch (Exception e) {
                log.error("创建订单失败", e);
                // The failure is reported as a callback answer tied to callbackDataId, not as a
                // chat message.
                RetryUtil.executeWithDefaultRetry(() -> sender.answer(buildAnswer(LanCode.ORDER_CREATION_FAILED.stringify(currentLocale), callbackDataId)));
                return;
            }

            // 如果用户有头像，则使用头像发送消息, 如果没有则直接发送订单消息
            String fileId = RetryUtil.executeWithDefaultRetry(() -> sender.getUserProfileFileId(userModel.getUserId()));
            Message message;
            // When the user has a profile photo, the order text goes out as its HTML caption;
            // otherwise it is sent as a plain HTML message. Either way, message supplies the id to
            // reply to.
            if (fileId != null) {
                // 构建带头像的消息
                SendPhoto sendPhoto = new SendPhoto();
                sendPhoto.setChatId(chatId);
                sendPhoto.setPhoto(new InputFile(fileId));
                sendPhoto.setParseMode("HTML");
                sendPhoto.setCaption(order.buildOrderDisplay(userModel, currentLocale));
                message = RetryUtil.executeWithDefaultRetry(() -> sender.sendPhoto(sendPhoto));
            } else {
                SendMessage sendMessage = new SendMessage();
                sendMessage.setChatId(chatId);
                sendMessage.setParseMode("HTML");
                sendMessage.setText(order.buildOrderDisplay(userModel, currentLocale));
                message = RetryUtil.executeWithDefaultRetry(() -> sender.send(sendMessage));
            }

            // 发送一条回复消息
            Integer messageIdOfOrder = message.getMessageId();
            // The QR code is sent as a MarkdownV2 reply to the order message, with a cancel-only
            // keyboard.
            SendPhoto orderPhoto = new SendPhoto();
            orderPhoto.setChatId(chatId);
            orderPhoto.setReplyToMessageId(messageIdOfOrder);
            orderPhoto.setParseMode("MarkdownV2");
            orderPhoto.setPhoto(new InputFile(order.getCashier_qrcode()));
            orderPhoto.setCaption(order.buildOrderToPayDisplay(currentLocale));
            orderPhoto.setReplyMarkup(buildGroupButtons(currentLocale, false));
            RetryUtil.executeWithDefaultRetry(() -> sender.sendPhoto(orderPhoto));
        }
    }

    @Override
    public String command() {
        return "/buy";
    }

    @Override
    public String cmdDesc(Locale locale) {
        // Returns the same fixed text for every locale.
        return "购买";
    }

    @Override
    public boolean tryMatch(String command) {
        // Matches only "/buy" followed by a space; a bare "/buy" or "/buyx" does not match here.
        return StringUtils.startsWith(command, command() + " ");
    }
}

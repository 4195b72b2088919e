/*
 * Shared base for chat activities: it holds the injected services and config and gives subclasses
 * helpers to gate on config and on a fixed chat allow-list, credit bonuses to accounts, and post
 * HTML broadcasts. A subclass credits each winner through retryAddBonus, which fills a
 * caller-owned bonus map and winner list. It then passes both to buildTextMessage and hands the
 * text to sendMessage. messageSender stays null until registerMessageSender has run, and
 * sendMessage uses it from a pool thread.
 */
package com.brabevia.game_bot.gameactive;

import com.brabevia.game_bot.client.MessageSender;
import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.models.AccountModel;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.service.AccountService;
import com.brabevia.game_bot.service.GameService;
import com.brabevia.game_bot.service.SysConfigService;
import com.brabevia.game_bot.service.TransactionService;
import com.brabevia.game_bot.service.UserService;
import com.brabevia.game_bot.service.YcGameService;
import com.brabevia.game_bot.utils.MoneyUtils;
import com.brabevia.game_bot.utils.RetryUtil;
import com.brabevia.game_bot.utils.SystemTitle;
import com.brabevia.game_bot.utils.TgHtmlUtil;
import com.brabevia.game_bot.utils.ThreadPoolUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;

public abstract class BaseActivity implements Activity {
    /**
     * Applied to every SendMessage built in sendMessage.
     */
    @Value("${disable.web.preview}")
    protected Boolean disableWebPreview;
    /**
     * Passed as the first format argument of every BONUS_DETAIL line.
     */
    @Value("${game_link}")
    protected String gameLink;
    @Autowired
    protected GameService gameService;
    @Autowired
    protected SysConfigService sysConfigService;
    @Autowired
    protected YcGameService ycGameService;
    @Autowired
    protected UserService userService;
    @Autowired
    protected AccountService accountService;
    @Autowired
    protected TransactionService transactionService;
    protected MessageSender messageSender;

    /**
     * Asks SysConfigService whether the activity for this subclass's getType() is switched on.
     */
    protected boolean isActivityOpen() {
        return sysConfigService.isActivityOpen(getType());
    }

    @Override
    public void registerMessageSender(MessageSender messageSender) {
        this.messageSender = messageSender;
    }

    /**
     * Mutable single-entry map, used to pass one user's bonus or multiplier to buildTextMessage.
     */
    protected <K, V> Map<K, V> buildMap(K key, V value) {
        Map<K, V> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    // 构建一个SendMessage消息并发送
    protected void sendMessage(String text, int messageId, long chatId) {
        // Building and sending run on the message-sender pool, so the method returns at once and a
        // send failure surfaces on the pool thread, never in the caller.
        ThreadPoolUtils.getThreadPoolForMessageSender().execute(() -> {
            SendMessage message = new SendMessage();
            message.setChatId(chatId);
            message.setText(text);
            message.setParseMode("HTML");
            message.setDisableWebPagePreview(disableWebPreview);
            message.setReplyToMessageId(messageId);
            RetryUtil.executeWithDefaultRetry(() -> messageSender.send(message));
        });

    }


    /**
     * 构建消息文本
     *
     * @param activityNameCode 活动名称
     * @param userModels       用户列表
     * @param bonus            用户奖金
     */
    protected String buildTextMessage(LanCode activityNameCode, List<UserModel> userModels, Map<Long, String> bonus, Locale locale) {
        // Plain variant: multiMap stays null, which is only read when withRandomMulti is true.
        return buildTextMessage(activityNameCode, userModels, bonus, locale, false, null);
    }

    protected String buildTextMessage(LanCode activityNameCode, List<UserModel> userModels, Map<Long, String> bonus, Locale locale, boolean withRandomMulti, Map<Long, Integer> multiMap) {
        // Filled at the end with the localized activity name and the joined per-user detail lines.
        String messageTemplate = I18nUtils.getMessage(LanCode.ACTIVITY_BONUS_BROADCAST, locale);
        String activityName = I18nUtils.getMessage(activityNameCode, locale);
        StringBuilder sb = new StringBuilder();
        for (UserModel userModel : userModels) {
            Long userId = userModel.getUserId();
            String firstName = StringUtils.defaultString(userModel.getFirstName(), "");
            String lastName = StringUtils.defaultString(userModel.getLastName(), "");

            // A stored title wins; a blank one falls back to a title derived from the user's
            // cached cash balance, costing an account lookup per untitled user.
            String title = userModel.getTitle();
            if (StringUtils.isBlank(title)) {
                AccountModel accountModel = accountService.queryAccountWithCache(userId);
                title = SystemTitle.getTitle(accountModel.getCash());
            }
            // Title and names are escaped because the message is sent with HTML parse mode.
            title = TgHtmlUtil.htmlEscape(title);
            firstName = TgHtmlUtil.htmlEscape(firstName);
            lastName = TgHtmlUtil.htmlEscape(lastName);

            // With withRandomMulti, each user's detail is preceded by a multiplier line taken from
            // multiMap by userId.
            if (withRandomMulti) {
                sb.append(String.format(I18nUtils.getMessage(LanCode.RANDOM_DICE_MULTIPLIER, locale), multiMap.get(userId))).append("\n");
            }
            sb.append(String.format(I18nUtils.getMessage(LanCode.BONUS_DETAIL, locale), gameLink, title, firstName, lastName, MoneyUtils.formatMoney(bonus.get(userId))));
        }
        // Removes the last appended character; the user list must be non-empty, since on an empty
        // builder deleteCharAt(-1) throws StringIndexOutOfBoundsException.
        sb.deleteCharAt(sb.length() - 1);
        return String.format(messageTemplate, activityName, sb);
    }

    protected void retryAddBonus(UserModel currentUserModel, String betCash, String percent, Map<Long, String> bonusMap, List<UserModel> matchedUsers) {
        // addBonus re-reads the account on every attempt, so a retry after a failed update works
        // from the current balance.
        RetryUtil.executeWithDefaultRetry(() -> addBonus(currentUserModel, betCash, percent, bonusMap, matchedUsers));
    }

    protected void addBonus(UserModel currentUserModel, String betCash, String percent, Map<Long, String> bonusMap, List<UserModel> matchedUsers) {
        Long currentUserId = currentUserModel.getUserId();
        // The bonus is betCash multiplied by percent, e.g. "0.05" for a 5% reward or a dice result
        // such as "3" used as a multiplier.
        String bonus = MoneyUtils.multiplyDecimal(betCash, percent);
        //  中奖
        AccountModel accountModel = accountService.queryAccount(currentUserId);
        String cash = accountModel.getCash();
        String newCash = MoneyUtils.add(cash, bonus);
        // The update is given the old cash alongside the new; a false result aborts this attempt
        // with an exception before the maps are touched.
        if (!accountService.updateAccount(currentUserId, newCash, cash)) {
            throw new RuntimeException("更新资金失败");
        }
        // Recording only after a successful update means a failed attempt leaves no duplicate
        // entry in bonusMap or matchedUsers.
        bonusMap.put(currentUserId, bonus);
        matchedUsers.add(currentUserModel);
    }

    /**
     * Only chats in this fixed set of ids return true; every other chat id returns false.
     */
    protected boolean canInvoke(long chatId) {
        if (-1001840463233L == chatId) {
            return true;
        }
        if (-1001897307641L == chatId) {
            return true;
        }
        if (-1001619693507L == chatId) {
            return true;
        }
        if (-1002513771930L == chatId) {
            return true;
        }
        if (-1002603812840L == chatId) {
            return true;
        }
        return false;
    }
}

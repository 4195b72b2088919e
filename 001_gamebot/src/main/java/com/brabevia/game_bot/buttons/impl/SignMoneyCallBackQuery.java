/*
 * Pays a random sign-in bonus when the button is pressed. No bonus is paid when the user's cash is
 * above a configured limit or the last sign-in was too recent. The new balance is written with
 * both the old and the new value, and the sign time is updated only after that write reports
 * success.
 */
package com.brabevia.game_bot.buttons.impl;

import com.google.common.base.Preconditions;
import com.brabevia.game_bot.buttons.BaseCallBackHandler;
import com.brabevia.game_bot.buttons.CallBackHandler;
import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.models.AccountModel;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.service.AccountService;
import com.brabevia.game_bot.utils.MoneyUtils;
import com.brabevia.game_bot.utils.TimeUtils;

import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

@Component
public class SignMoneyCallBackQuery extends BaseCallBackHandler implements CallBackHandler {
    
    @Autowired
    private AccountService accountService;

    /**
     * Kept as a string so it can be compared with the string cash balance through MoneyUtils.
     */
    @Value("${sign_limit:2000000000}")
    private String signLimit;

    @Value("${each_sign_money:100000000}")
    private Long eachSignMoney;

    /**
     * Milliseconds, since it is compared with a difference of currentTimeMillis values.
     */
    @Value("${sign_time_interval:20000}")
    private Long timeInterval;

    @Override
    public void execute(Update update) {
        Preconditions.checkArgument(update.hasCallbackQuery(), "update is not callback query");
        User user = update.getCallbackQuery().getFrom();
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        String callbackQueryId = update.getCallbackQuery().getId();
        Long userId = user.getId();
        Locale lang = sysConfigService.getLang(userId, chatId);

        UserModel userModel = userService.queryUser(userId);
        long lastSignTime = userModel.getLastSign();
        AccountModel account = userModel.getAccount();

        String cash = account.getCash();
        if (MoneyUtils.isBigThan(cash, signLimit)) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.SIGN_ON_ENOUGH_MONEY, lang), callbackQueryId));
            return;
        }

        long currentTime = System.currentTimeMillis();
        // A press exactly at the interval still counts as too soon: with 20000, a gap of 20000 ms
        // is refused and 20001 ms passes.
        if (currentTime - lastSignTime <= timeInterval) {
            sender.answer(buildAnswer(String.format(I18nUtils.getMessage(LanCode.SIGN_TIME_LIMIT, lang), TimeUtils.convertTime(timeInterval, lang)), callbackQueryId));
            return;
        }

        // The upper bound of nextLong is exclusive, so the bonus lies in [each, 2*each]; with the
        // default 100000000 it ranges from 100000000 to 200000000 inclusive.
        long signedMoney = ThreadLocalRandom.current().nextLong(eachSignMoney, eachSignMoney * 2 + 1);
        String currentCash = MoneyUtils.add(String.valueOf(signedMoney), cash);
        String message = String.format(I18nUtils.getMessage(LanCode.SIGN_MONEY_SUCCESS, lang),
                MoneyUtils.formatMoney(String.valueOf(signedMoney)),
                MoneyUtils.formatMoney(currentCash),
                TimeUtils.convertTime(timeInterval, lang));

        // Takes both the new and the old balance; when it reports no update, the sign time is left
        // unchanged and a failure text is shown.
        if (accountService.updateAccount(userId, currentCash, cash)) {
            userService.updateSign(userId);
            sender.answer(buildAnswer(message, callbackQueryId));
        } else {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.SIGN_FAILED, lang), callbackQueryId));
        }
    }

    @Override
    public String callbackData() {
        return ButtonMsg.SIGN_MONEY.getId();
    }
}

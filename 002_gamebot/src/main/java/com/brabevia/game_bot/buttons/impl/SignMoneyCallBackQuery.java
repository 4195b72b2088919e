/*
 * Grants a random sign-in bonus when a user taps the sign button. The bonus is given only if the
 * user's cash is not above signLimit and more than timeInterval milliseconds have passed since
 * their last sign. The credit is an account update against the cash that was read. Only when that
 * update succeeds is the sign time stamped and the success popup sent; otherwise the user is asked
 * to retry.
 */
package com.brabevia.game_bot.buttons.impl;

import com.google.common.base.Preconditions;
import com.brabevia.game_bot.buttons.BaseCallBackHandler;
import com.brabevia.game_bot.buttons.CallBackHandler;
import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.models.AccountModel;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.service.AccountService;
import com.brabevia.game_bot.utils.MoneyUtils;

import java.util.Random;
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
    private Random random = new Random();
    // 余额限额
    @Value("${sign_limit:2000000000}")
    private String signLimit;
    // 签到金额下限，上限为其两倍
    @Value("${each_sign_money:100000000}")
    private Long eachSignMoney;
    // 时间间隔
    @Value("${sign_time_interval:20000}")
    private Long timeInterval;

    @Override
    public void execute(Update update) {
        Preconditions.checkArgument(update.hasCallbackQuery(), "update is not callback query");
        User user = update.getCallbackQuery().getFrom();
        String callbackQueryId = update.getCallbackQuery().getId();
        Long userId = user.getId();
        UserModel userModel = userService.queryUser(userId);
        long lastSignTime = userModel.getLastSign();
        AccountModel account = userModel.getAccount();
        // 首先比对余额是否充足
        String cash = account.getCash();
        if (MoneyUtils.isBigThan(cash, signLimit)) {
            sender.answer(buildAnswer("您当前的资金充足，不可签到", callbackQueryId));
            return;
        }
        // 然后判断时间间隔
        long currentTime = System.currentTimeMillis();
        // The gap must be strictly longer than timeInterval: with the default 20000 ms, a tap
        // exactly 20 s after the last sign is still refused.
        if ((currentTime - lastSignTime) <= timeInterval) {
            sender.answer(buildAnswer(String.format("%s内限定签到一次", convertTime(timeInterval)), callbackQueryId));
            return;
        }
        // 随机给予收益
        long signedMoney = ThreadLocalRandom.current().nextLong(eachSignMoney, eachSignMoney * 2 + 1);
        String currentCash = MoneyUtils.add(String.valueOf(signedMoney), cash);
        String message = String.format("签到成功\n系统赠送了您：$%s\n当前总余额：$%s\n梭哈一时爽，请理性游戏~\n每%s可再次点签到领取"
                , MoneyUtils.formatMoney(String.valueOf(signedMoney)), MoneyUtils.formatMoney(currentCash)
                , convertTime(timeInterval));
        // Passes the old cash so the update applies only if the balance is unchanged. On a
        // concurrent change it fails, no sign time is recorded, and the user can retry at once.
        if (accountService.updateAccount(userId, currentCash, cash)) {
            userService.updateSign(userId);
            sender.answer(buildAnswer(message, callbackQueryId));
        } else {
            sender.answer(buildAnswer("签到领取失败，请重试", callbackQueryId));
        }
    }

    /**
     * Reports only the largest whole unit, truncating: 20000 ms gives 20秒, 90000 ms gives 1分钟, and
     * anything under 1000 ms is shown in milliseconds.
     */
    private String convertTime(long duration) {
        long seconds = duration / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;
        long years = days / 365;
        if (years > 0) {
            return years + "年";
        }
        if (days > 0) {
            return days + "天";
        }
        if (hours > 0) {
            return hours + "小时";
        }
        if (minutes > 0) {
            return minutes + "分钟";
        }
        if (seconds > 0) {
            return seconds + "秒";
        }
        return duration + "毫秒";
    }


    @Override
    public String callbackData() {
        return ButtonMsg.SIGN_MONEY.getId();
    }
}

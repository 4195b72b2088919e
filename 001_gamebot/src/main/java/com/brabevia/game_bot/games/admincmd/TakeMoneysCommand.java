/*
 * Self-service withdrawal for ordinary users: the user's take-money info is checked in a fixed
 * order, and the first failing check sends its own failure text. The checks are: quota info
 * exists, quota is not used up, the account holds no money, and the cooldown has passed. Only
 * then, in one transaction, are the take recorded through the inherited takeAndUpdate and the
 * amount added to cash. The reply shows the amount, the remaining count and the cooldown. The
 * cooldown length comes from the config key that TakeTimeIntervalCommand writes.
 */
package com.brabevia.game_bot.games.admincmd;

import com.brabevia.game_bot.models.AccountModel;
import com.brabevia.game_bot.utils.MoneyUtils;

import java.util.Locale;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

@Slf4j
@Component
public class TakeMoneysCommand extends PutMoneysCommand {
    private static final String takeSuccess = "✅『自助提款成功』\n\n🟢 可提额度：💴 $%s  \n" +
            "🟢 剩余次数：🔄 %s次\n" +
            "🟢 冷却时间：🧭 %s秒";

    private static final String takeFailed = "❌『自助提款失败』\n\n⚠️%s";

    @Override
    protected boolean ignore(Update update) {
        User user = update.getMessage().getFrom();
        return user.getIsBot();
    }

    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        try {
            User from = update.getMessage().getFrom();
            Long userId = from.getId();
            userService.initUser(from);
            MoneyTakeInfo moneyTakeInfo = queryMoneyInfo(userId.toString());

            if (moneyTakeInfo == null) {
                responseMsg.setText(formatFail("抱歉，您当前无提款额度可用"));
                sender.send(responseMsg);
                return;
            }

            if (moneyTakeInfo.hasNoQuota()) {
                responseMsg.setText(formatFail("抱歉，您的自提款次数已用完"));
                sender.send(responseMsg);
                return;
            }

            AccountModel accountModel = accountService.queryAccount(userId);
            // A user can withdraw only while hasMoney is false, so any cash or bank deposit left
            // over blocks the take.
            if (accountModel.hasMoney()) {
                responseMsg.setText(formatFail("账户余额或银行存款还有分数未使用完，暂时无法自提\n" + accountModel.displayCurrentMoneyInfo()));
                sender.send(responseMsg);
                return;
            }

            // The config holds seconds and falls back to 900 when unset; 900 becomes 900000 ms for
            // calculateLeftTimeInSecond.
            long coolDownTimeMillis = sysConfigService.getLongValue(TakeTimeIntervalCommand.takeMoneyInterval, 900L) * 1000L;

            Long leftTimeInSecond = moneyTakeInfo.calculateLeftTimeInSecond(coolDownTimeMillis);
            // A positive result means the cooldown is still running, and the remaining seconds are
            // reported.
            if (leftTimeInSecond > 0) {
                responseMsg.setText(formatFail("距离下次提款时间还剩：" + leftTimeInSecond + "秒"));
                sender.send(responseMsg);
                return;
            }

            transactionService.transactionalCall(() -> {
                //保存提取记录
                takeAndUpdate(userId.toString(), moneyTakeInfo);

                //更新存款
                String oldCash = accountModel.getCash();
                String newCash = MoneyUtils.add(oldCash, moneyTakeInfo.getMoney());
                // Cash is written only if it still equals oldCash. A false result throws, which
                // rolls back the take record saved in the same transaction.
                if (!accountService.updateAccount(userId, newCash, oldCash)) {
                    throw new RuntimeException("更新存款失败");
                }

                // The count and the left time are read from moneyTakeInfo after takeAndUpdate has
                // run on it.
                responseMsg.setText(String.format(takeSuccess,
                        MoneyUtils.formatMoney(moneyTakeInfo.getMoney()),
                        moneyTakeInfo.getTimes(),
                        moneyTakeInfo.calculateLeftTimeInSecond(coolDownTimeMillis)));
                sender.send(responseMsg);
            });
        } catch (Exception e) {
            // Every failure here ends with the same command-usage reply, including a rolled-back
            // transaction and a failed send.
            log.error("设置红包模式失败：", e);
            responseMsg.setText("正确的格式是： " + command());
            sender.send(responseMsg);
        }
    }

    private String formatFail(String message) {
        return String.format(takeFailed, message);
    }

    @Override
    public String command() {
        return "/take";
    }

    @Override
    public String cmdDesc(Locale locale) {
        return "红包自提";
    }
}

/*
 * Answers a balance-button tap with a popup showing the user's title, names, cash, wins this week
 * with their rank, and wealth rank. First it writes Telegram's current names to the store when
 * they differ from the stored ones. When no title is stored, one is derived from cash. The weekly
 * win count comes from the top-winners list, or from the game service when the user is not in that
 * list.
 */
package com.brabevia.game_bot.buttons.impl;

import com.google.common.base.Preconditions;
import com.brabevia.game_bot.buttons.BaseCallBackHandler;
import com.brabevia.game_bot.buttons.CallBackHandler;
import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.models.AccountModel;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.service.AccountService;
import com.brabevia.game_bot.service.YcGameService;
import com.brabevia.game_bot.utils.MoneyUtils;
import com.brabevia.game_bot.utils.SystemTitle;
import com.brabevia.game_bot.utils.TimeUtils;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

@Component
public class QueryBalanceCallBackQuery extends BaseCallBackHandler implements CallBackHandler {

    private static final Logger log = LoggerFactory.getLogger(QueryBalanceCallBackQuery.class);

    @Autowired
    private AccountService accountService;
    @Autowired
    private YcGameService ycGameService;
    /**
     * Slots in order: title, first name, last name, formatted cash, week wins, win-rank text,
     * wealth-rank text.
     */
    private String balanceFormat = "【%s】%s %s\n当前余额：$%s\n本周累计胜场：%s(%s)\n财富榜：%s";

    @Override
    public void execute(Update update) {
        Preconditions.checkArgument(update.hasCallbackQuery(), "update is not callback query");
        User user = update.getCallbackQuery().getFrom();
        String callbackQueryId = update.getCallbackQuery().getId();
        Long userId = user.getId();
        UserModel userModel = userService.queryUser(userId);
        AccountModel account = userModel.getAccount();
        String firstName = StringUtils.defaultString(userModel.getFirstName(), "");
        String lastName = StringUtils.defaultString(userModel.getLastName(), "");
        // The popup still uses the names read before this refresh, so a renamed user sees the new
        // names only on a later tap.
        refreshFirstAndLastName(firstName, lastName, user);
        String title = userModel.getTitle();
        if (StringUtils.isBlank(title)) {
            title = SystemTitle.getTitle(account.getCash());
        }
        List<UserModel> topWinUsersOfThisWeek = userService.getTopWinUsersOfThisWeek();
        int weekWinRank = -1;
        long weekWinCount = -1L;
        // Rank is the 1-based list position, e.g. index 2 gives 第3名; the loop stops at the first
        // match.
        for (int i = 0; i < topWinUsersOfThisWeek.size(); i++) {
            UserModel winUserModel = topWinUsersOfThisWeek.get(i);
            if (Objects.equals(winUserModel.getUserId(), userId)) {
                weekWinRank = i + 1;
                weekWinCount = winUserModel.getWinCount();
                break;
            }
        }
        // -1 means the user is not in the top list; the count is then fetched from games since the
        // week start, while the rank stays -1 and shows as 未上榜.
        if (weekWinCount == -1) {
            weekWinCount = ycGameService.countUserWinCountOfThisWeek(userId, TimeUtils.getThisWeekStartTimestamp());
        }
        String winRankInfo = weekWinRank == -1 ? "未上榜" : "第" + weekWinRank + "名";
        int rank = accountService.queryYourWealthRank(userId);
        // The wealth rank is treated as 0-based with -1 meaning unranked, so 0 shows as 第1名.
        String wealthRank = rank == -1 ? "未上榜" : "第" + (rank + 1) + "名";
        String message = String.format(balanceFormat, title, firstName, lastName, MoneyUtils.formatMoney(account.getCash()), weekWinCount, winRankInfo, wealthRank);
        sender.answer(buildAnswer(message, callbackQueryId));
    }

    /**
     * Compares Telegram's current names, with null as empty, against the stored ones, and writes
     * both when either differs.
     */
    private void refreshFirstAndLastName(String firstName, String lastName, User user) {
        String newLastName = StringUtils.defaultString(user.getLastName(), "");
        String newFirstName = StringUtils.defaultString(user.getFirstName(), "");
        if (!StringUtils.equals(newFirstName, firstName) || !StringUtils.equals(newLastName, lastName)) {
            log.warn("last name and first name changed, we change it of user id = {}", user.getId());
            userService.updateFirstAndLastName(user.getId(), newFirstName, newLastName);
        }
    }

    @Override
    public String callbackData() {
        return ButtonMsg.CHECK_BALANCE.getId();
    }
}

/*
 * Answers a balance button with a popup giving the presser's title, name, cash, weekly wins and
 * ranks. Along the way it syncs the stored first and last name with what Telegram now reports. The
 * weekly rank comes from scanning the top-winner list. When the user is not on that list, the win
 * count is queried separately, and the wealth rank comes from the account service.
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
import com.brabevia.game_bot.service.YcGameService;
import com.brabevia.game_bot.utils.LocaleUtil;
import com.brabevia.game_bot.utils.MoneyUtils;
import com.brabevia.game_bot.utils.SystemTitle;
import com.brabevia.game_bot.utils.TimeUtils;

import java.util.List;
import java.util.Locale;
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

    /**
     * This field hides the inherited accountService; both are injected.
     */
    @Autowired
    private AccountService accountService;

    @Autowired
    private YcGameService ycGameService;

    @Override
    public void execute(Update update) {
        Preconditions.checkArgument(update.hasCallbackQuery(), "update is not callback query");
        User user = update.getCallbackQuery().getFrom();
        String callbackQueryId = update.getCallbackQuery().getId();
        Long userId = user.getId();
        // The language is the user's setting, or the default when none is stored.
        Locale lang = sysConfigService.getUserLan(userId, LocaleUtil.getDefault());

        UserModel userModel = userService.queryUser(userId);
        AccountModel account = userModel.getAccount();
        String firstName = StringUtils.defaultString(userModel.getFirstName(), "");
        String lastName = StringUtils.defaultString(userModel.getLastName(), "");
        // Updates the stored names if they changed, but this message still uses the stored values
        // read above.
        refreshFirstAndLastName(firstName, lastName, user);
        String title = userModel.getTitle();
        if (StringUtils.isBlank(title)) {
            // With no stored title, one is derived from the cash balance.
            title = SystemTitle.getTitle(account.getCash());
        }

        // try get rank if exists
        List<UserModel> topWinUsersOfThisWeek = userService.getTopWinUsersOfThisWeek();
        // -1 marks not found, for both the rank and the count.
        int weekWinRank = -1;
        long weekWinCount = -1;
        for (int i = 0; i < topWinUsersOfThisWeek.size(); i++) {
            UserModel winUserModel = topWinUsersOfThisWeek.get(i);
            if (Objects.equals(winUserModel.getUserId(), userId)) {
                // The rank is 1-based: the third entry in the list is rank 3.
                weekWinRank = i + 1;
                weekWinCount = winUserModel.getWinCount();
                break;
            }
        }

        if (weekWinCount == -1) {
            // The user is not in the top list, so the count comes from a separate query starting
            // at the beginning of this week.
            weekWinCount = ycGameService.countUserWinCountOfThisWeek(userId, TimeUtils.getThisWeekStartTimestamp());
        }

        String winRankInfo = weekWinRank == -1 ? I18nUtils.getMessage(LanCode.RANK_NOT_ON, lang) :
                String.format(I18nUtils.getMessage(LanCode.RANK_ON_PLACE, lang), weekWinRank);

        int rank = accountService.queryYourWealthRank(userId);
        // The service rank is 0-based, with -1 meaning unranked, so 0 is shown as place 1.
        String wealthRank = rank == -1 ? I18nUtils.getMessage(LanCode.RANK_NOT_ON, lang) :
                String.format(I18nUtils.getMessage(LanCode.RANK_ON_PLACE, lang), rank + 1);

        String message = String.format(I18nUtils.getMessage(LanCode.MONEY_BALANCE_QUERY, lang), title, firstName, lastName, MoneyUtils.formatMoney(account.getCash()), weekWinCount, winRankInfo, wealthRank);
        sender.answer(buildAnswer(message, callbackQueryId));
    }

    /**
     * Compares Telegram's current names, null taken as empty, with the stored ones and writes both
     * when either differs.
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

package com.brabevia.game_bot.scheduler.model;

import com.brabevia.game_bot.utils.MoneyUtils;
import com.brabevia.game_bot.utils.TgHtmlUtil;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

/**
 * One account in the wealth ranking, with the holder's names.
 */
@Data
public class UserRankModel {

    private Long id;

    private Long userId;

    private String firstName;

    private String lastName;

    /**
     * 余额
     */
    private String cash;

    /**
     * 充值总额
     */
    private String deposit;

    /**
     * 总下注次数
     */
    private int totalCount;

    /**
     * 总中奖次数
     */
    private int winCount;

    /**
     * A new model with the same values, so the copy's deposit (or any field) can change without
     * touching the cached ranking.
     */
    public UserRankModel copyWithDeposit() {
        UserRankModel copy = new UserRankModel();
        copy.setId(id);
        copy.setUserId(userId);
        copy.setFirstName(firstName);
        copy.setLastName(lastName);
        copy.setCash(cash);
        // Strings are immutable, so sharing them with the original is enough for an independent
        // copy.
        copy.setDeposit(deposit);
        copy.setTotalCount(totalCount);
        copy.setWinCount(winCount);
        return copy;
    }

    /**
     * The ranking line showing the cash.
     */
    public String buildLine(boolean html) {
        return buildLine(html, true);
    }

    /**
     * One ranking line: the full name (html-escaped when html is set) and the money, the cash when
     * showCash is set, else the deposit, e.g. "Tom Lee ｜ $1,200".
     */
    public String buildLine(boolean html, boolean showCash) {
        // The same name rule as UserModel.buildFullName: missing parts are dropped and blanks
        // trimmed.
        String name = StringUtils.trim(StringUtils.trimToEmpty(firstName) + " " + StringUtils.trimToEmpty(lastName));
        if (html) {
            // Escape only for html messages; plain text keeps characters like < and & as they are.
            name = TgHtmlUtil.htmlEscape(name);
        }
        String money = MoneyUtils.formatMoney(showCash ? cash : deposit);
        return name + " ｜ $" + money;
    }
}

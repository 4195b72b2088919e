/*
 * Handles the admin /put command, which stores a per-user record holding an amount and a count of
 * remaining uses. Each record is kept as JSON in the config store under
 * `MONEY_TO_TAKE_FROM_<userId>`. The command parses three arguments, checks that the user exists,
 * and merges into any existing record through `putMultiMoney`, which validates the merged values
 * before writing. The nested `MoneyTakeInfo` holds the counter and cooldown logic, and subclasses
 * reuse the key and query helpers. `takeAndUpdate` decrements a record and writes it back together
 * with its previous JSON.
 */
package com.brabevia.game_bot.games.admincmd;

import com.google.common.base.Preconditions;
import com.google.common.reflect.TypeToken;
import com.brabevia.game_bot.games.entity.JsonFy;
import com.brabevia.game_bot.utils.MoneyUtils;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Data;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Update;

@Component
public class PutMoneysCommand extends AdminBaseCommand {

    private static final Logger log = LoggerFactory.getLogger(PutMoneysCommand.class);

    /**
     * `queryMoneyInfos` reads back any config key starting with this prefix as a `MoneyTakeInfo`.
     */
    protected static final String takeMoneyPrefix = "MONEY_TO_TAKE_FROM_";

    protected static final String takeMoneyFormat = takeMoneyPrefix + "%s";

    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        try {
            // Arguments are amount, count and user id, in that order. A non-integer count, a
            // non-numeric id or fewer than three tokens throws into the catch, which replies with
            // the expected format.
            Triple<String, String, String> triple = parseThree(update.getMessage().getText());
            final String money = triple.getLeft();
            final int times = Integer.parseInt(triple.getMiddle());
            Preconditions.checkArgument(NumberUtils.isNumber(triple.getRight()));
            final String userId = triple.getRight();

            if (null == userService.queryUser(Long.valueOf(userId))) {
                responseMsg.setText("\u7528\u6237\u4e0d\u5b58\u5728");
                sender.send(responseMsg);
                return;
            }

            final MoneyTakeInfo moneyTakeInfo = this.putMultiMoney(money, times, userId);

            responseMsg.setText("\u81ea\u52a9\u63d0\u6b3e\u8bbe\u7f6e\u6210\u529f\n" + moneyTakeInfo.displayForAdmin());
            sender.send(responseMsg);
        } catch (Exception e) {
            log.error("\u8bbe\u7f6e\u7ea2\u5305\u6a21\u5f0f\u5931\u8d25\uff1a", e);
            responseMsg.setText("\u51fa\u9519\u4e86\uff0c\u770b\u4e0b\u683c\u5f0f\u5bf9\u4e0d\u5bf9\uff0c\u6b63\u786e\u7684\u683c\u5f0f\u662f "
                    + command()
                    + " < \u989d\u5ea6 >= 0 > < 0<= \u4e2a\u6570 <= 200 > < \u7528\u6237id >");
            sender.send(responseMsg);
        }
    }

    public MoneyTakeInfo putMultiMoney(String money, int times, Long userId) {
        return putMultiMoney(money, times, userId.toString());
    }

    public MoneyTakeInfo putMultiMoney(String money, int times, String userId) {
        // An existing record keeps its `lastTime`. The new amount replaces the old one and the new
        // count is added to the remaining one, so 150 left plus 60 gives 210.
        MoneyTakeInfo moneyTakeInfo = queryMoneyInfo(userId);

        if (moneyTakeInfo == null) {
            moneyTakeInfo = MoneyTakeInfo.init(money, times, Long.parseLong(userId));
        } else {
            moneyTakeInfo.setMoney(money);
            moneyTakeInfo.increase(times);
            moneyTakeInfo.setUserId(Long.parseLong(userId));
        }
        // Both checks run on the merged record and before `upsert`. A failing total such as the
        // 210 above throws `IllegalArgumentException` and leaves the stored record unchanged; the
        // count must end between 0 and 200.
        Preconditions.checkArgument(MoneyUtils.isBigThan(moneyTakeInfo.getMoney(), "0"));
        Preconditions.checkArgument(moneyTakeInfo.getTimes() >= 0 && moneyTakeInfo.getTimes() <= 200);
        upsert(userId, moneyTakeInfo);
        return moneyTakeInfo;
    }

    @Override
    public String command() {
        return "/put";
    }

    @Override
    public String cmdDesc(Locale locale) {
        return "\u8bbe\u7f6e\u81ea\u63d0";
    }


    /**
     * Reads straight from the store without cache, with null as the default, which `putMultiMoney`
     * treats as no record.
     */
    protected MoneyTakeInfo queryMoneyInfo(String userId) {
        return sysConfigService.getValueNoCache(
                getKey(userId),
                null,
                new TypeToken<MoneyTakeInfo>() {
                }
        );
    }

    protected List<MoneyTakeInfo> queryMoneyInfos() {
        return sysConfigService.getValuesByPrefixNoCache(takeMoneyPrefix, null, new TypeToken<MoneyTakeInfo>() {
                })
                        .stream()
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList());
    }

    protected void upsert(String userId, MoneyTakeInfo moneyTakeInfo) {
        sysConfigService.upsertConfig(getKey(userId), moneyTakeInfo.toJson());
    }

    /**
     * The JSON is captured before `decrease`, so `updateConfig` receives both the previous and the
     * new value. Its boolean result is returned as is.
     */
    protected boolean takeAndUpdate(String userId, MoneyTakeInfo moneyTakeInfo) {
        String oldValue = moneyTakeInfo.toJson();

        moneyTakeInfo.decrease();
        String newValue = moneyTakeInfo.toJson();
        return sysConfigService.updateConfig(getKey(userId), newValue, oldValue);
    }

    /**
     * Both overloads build the same key: user 42 maps to `MONEY_TO_TAKE_FROM_42`.
     */
    protected String getKey(String userId) {
        return String.format(takeMoneyFormat, userId);
    }

    protected String getKey(long userId) {
        return String.format(takeMoneyFormat, userId);
    }

    @Data
    public static class MoneyTakeInfo extends JsonFy {

        private String money;
        private int times;

        private long lastTime;

        private long userId;

        public static MoneyTakeInfo init(String money, int nums, long userId) {
            final MoneyTakeInfo moneyTakeInfo = new MoneyTakeInfo();
            moneyTakeInfo.setMoney(money);
            moneyTakeInfo.setTimes(nums);
            moneyTakeInfo.setUserId(userId);
            moneyTakeInfo.setLastTime(0L);
            return moneyTakeInfo;
        }

        /**
         * Previews `truncateFromRight` without changing `money`, but has no short-string guard, so
         * a length above money's length makes substring throw.
         */
        public String mockTruncateFromRight(int length) {
            return money.substring(0, money.length() - length);
        }

        /**
         * Drops `length` characters from the end: "12345" with 2 gives "123", while "12" with 2 or
         * more gives "0".
         */
        public void truncateFromRight(int length) {
            if (money.length() <= length) {
                money = "0";
                return;
            }
            this.money = money.substring(0, money.length() - length);
        }

        /**
         * Uses one unit of the count and stamps `lastTime`, which `calculateLeftTimeInSecond`
         * measures the cooldown from.
         */
        public void decrease() {
            times--;
            lastTime = System.currentTimeMillis();
        }

        public void increase(int num) {
            times += num;
        }

        public boolean hasNoQuota() {
            return times <= 0;
        }

        public String displayForAdmin() {
            StringBuilder sb = new StringBuilder();
            sb.append("\u7528\u6237\u53ef\u81ea\u63d0\u989d\u5ea6\u4e3a\uff1a$" + MoneyUtils.formatMoney(money)).append("\n");
            sb.append("\u7528\u6237\u53ef\u81ea\u63d0\u6b21\u6570\u4e3a\uff1a" + times);
            return sb.toString();
        }

        public String displayForAdmin(String userFullName, String userName, Long userId) {
            StringBuilder sb = new StringBuilder();
            sb.append("\u7528\u6237\u6635\u79f0\uff1a").append(userFullName).append("\n");
            sb.append("\u7528\u6237\u540d\uff1a").append(userName).append("\n");
            sb.append("\u7528\u6237id\uff1a").append(userId).append("\n");
            sb.append("\u7528\u6237\u53ef\u81ea\u63d0\u989d\u5ea6\u4e3a\uff1a" + MoneyUtils.simplifyMoney(money)).append("\n");
            sb.append("\u7528\u6237\u53ef\u81ea\u63d0\u6b21\u6570\u4e3a\uff1a" + times);
            return sb.toString();
        }

        /**
         * Whole seconds left, rounded down. A 60000 ms cooldown with 45500 ms elapsed leaves 14500
         * ms, so 14. A fresh record from `init` has `lastTime` 0 and gets 0.
         */
        public Long calculateLeftTimeInSecond(long coolDownTimeMillis) {
            final long timeElapsedMillis = System.currentTimeMillis() - lastTime;
            final long leftTimeMillis = coolDownTimeMillis - timeElapsedMillis;
            if (leftTimeMillis <= 0L) {
                return 0L;
            } else {
                return (leftTimeMillis / 1000L);
            }
        }
    }
}

/*
 * Handles "/put <amount> <times> <userId>" to grant a user a self-service withdrawal quota. The
 * quota is stored as JSON in sysConfigService under "MONEY_TO_TAKE_FROM_" followed by the user id.
 * extraProcess parses three tokens and checks that the user exists. It then creates a
 * MoneyTakeInfo, or overwrites the amount and adds the times on an existing one, checks the bounds
 * and upserts it. The protected helpers read and write the same keys, so other code can query
 * records or consume one take through takeAndUpdate.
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

/**
 * 给指定用户设置自助提款的额度和次数
 *
 * 格式:
 * /put < 额度 >= 0 > < 0<= 个数 <= 200 > < 用户id >
 */
@Component
public class PutMoneysCommand extends AdminBaseCommand {
    private static final Logger log = LoggerFactory.getLogger(PutMoneysCommand.class);

    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {

        try {

            // The left, middle and right parts are used as the amount, the times and the user id.
            // A non-integer count throws NumberFormatException, which the catch turns into the
            // usage reply.
            Triple<String, String, String> triple = parseThree(update.getMessage().getText());
            String money = triple.getLeft();
            int times = Integer.parseInt(triple.getMiddle());

            // checkArgument throws IllegalArgumentException for a non-numeric id before
            // Long.valueOf is reached.
            Preconditions.checkArgument(NumberUtils.isNumber(triple.getRight()));

            String userId = triple.getRight();

            // 看用户到底存不存在
            if (userService.queryUser(Long.valueOf(userId)) == null) {
                responseMsg.setText("用户不存在");
                this.sender.send(responseMsg);
                return;
            }

            MoneyTakeInfo moneyTakeInfo = queryMoneyInfo(userId);

            if (moneyTakeInfo == null) {
                // A new record starts with lastTime 0, so calculateLeftTimeInSecond reports no
                // cooldown for the first take.
                moneyTakeInfo = MoneyTakeInfo.init(money, times, Long.parseLong(userId));
            } else {
                // For an existing record the amount is replaced and the times are added, while
                // lastTime is kept. A stored 3 plus "/put 100 2 42" gives 5 times with amount 100.
                moneyTakeInfo.setMoney(money);
                moneyTakeInfo.increase(times);
                moneyTakeInfo.setUserId(Long.parseLong(userId));
            }

            // 确认数据不出bug
            Preconditions.checkArgument(MoneyUtils.isBigThan(moneyTakeInfo.getMoney(), "0"));
            // The check runs after merging, so the total must lie in 0..200. A stored 150 plus 60
            // fails, and nothing is written.
            Preconditions.checkArgument(moneyTakeInfo.getTimes() >= 0 && moneyTakeInfo.getTimes() <= 200);

            // Writing only after both checks keeps an invalid merged record out of the config.
            upsert(userId, moneyTakeInfo);

            responseMsg.setText("自助提款设置成功\n" + moneyTakeInfo.displayForAdmin());
            this.sender.send(responseMsg);

        } catch (Exception e) {
            log.error("设置红包模式失败：", e);

            responseMsg.setText("出错了，看下格式对不对，正确的格式是 "
                    + command()
                    + " < 额度 >= 0 > < 0<= 个数 <= 200 > < 用户id >");
            this.sender.send(responseMsg);
        }
    }

    @Override
    public String command() {
        return "/put";
    }

    @Override
    public String cmdDesc(Locale locale) {
        return "设置自提";
    }

    protected MoneyTakeInfo queryMoneyInfo(String userId) {
        MoneyTakeInfo moneyTakeInfo = this.sysConfigService.getValueNoCache(
                getKey(userId),
                null,
                new TypeToken<MoneyTakeInfo>() {});

        return moneyTakeInfo;
    }

    /**
     * Loads every record whose key starts with the prefix. Null entries returned by the service
     * are dropped, so callers get only non-null records.
     */
    protected List<MoneyTakeInfo> queryMoneyInfos() {
        return this.sysConfigService.getValuesByPrefixNoCache(takeMoneyPrefix, null, new TypeToken<MoneyTakeInfo>() {})
                .stream().filter(Objects::nonNull).collect(Collectors.toList());
    }

    protected void upsert(String userId, MoneyTakeInfo moneyTakeInfo) {
        this.sysConfigService.upsertConfig(getKey(userId), moneyTakeInfo.toJson());
    }

    /**
     * The JSON is captured before the decrement and passed as the expected old value beside the
     * new one; the boolean from updateConfig is returned. The in-memory object stays decremented
     * whatever the result.
     */
    protected boolean takeAndUpdate(String userId, MoneyTakeInfo moneyTakeInfo) {
        String oldValue = moneyTakeInfo.toJson();

        moneyTakeInfo.decrease();

        String newValue = moneyTakeInfo.toJson();

        return this.sysConfigService.updateConfig(getKey(userId), newValue, oldValue);
    }

    /**
     * Both overloads give the same key: id 42 becomes "MONEY_TO_TAKE_FROM_42".
     */
    protected String getKey(String userId) {
        return String.format(takeMoneyFormat, userId);
    }

    protected String getKey(long userId) {
        return String.format(takeMoneyFormat, userId);
    }

    /**
     * One prefix serves the per-user key format and the prefix query in queryMoneyInfos.
     */
    protected static final String takeMoneyPrefix = "MONEY_TO_TAKE_FROM_";
    protected static final String takeMoneyFormat = takeMoneyPrefix + "%s";


    @Data
    protected static class MoneyTakeInfo extends JsonFy {
        private String money;
        private int times;
        private long lastTime;
        private long userId;

        public static MoneyTakeInfo init(String money, int nums, long userId) {
            MoneyTakeInfo moneyTakeInfo = new MoneyTakeInfo();
            moneyTakeInfo.setMoney(money);
            moneyTakeInfo.setTimes(nums);
            moneyTakeInfo.setUserId(userId);
            moneyTakeInfo.setLastTime(0L);

            return moneyTakeInfo;
        }

        /**
         * 从右边模拟截取
         * @return 截取后的金额
         */
        public String mockTruncateFromRight(int length) {

            // Returns the shortened amount without changing money. "12345" with length 2 gives
            // "123", an equal length gives "", and a longer length throws
            // StringIndexOutOfBoundsException.
            return money.substring(0, money.length() - length);
        }

        /**
         * 从右边截取字符串
         * @param length 截取长度
         */
        public void truncateFromRight(int length) {
            // "12345" with length 3 becomes "12"; a length of 5 or more becomes "0".
            if (money.length() <= length) money = "0";
            else money = money.substring(0, money.length() - length);
        }

        /**
         * 减免操作
         */
        public void decrease() {
            this.times--;
            // Stamps the time of this take, which calculateLeftTimeInSecond measures the cooldown
            // from.
            this.lastTime = System.currentTimeMillis();
        }

        /**
         * 增加操作
         */
        public void increase(int num) {
            this.times = this.times + num;
        }

        /**
         * 是否没有额度了
         * @return true 为没有额度了，否则有额度
         */
        public boolean hasNoQuota() {
            // A zero or negative count means no quota is left.
            return this.times <= 0;
        }

        /**
         * 给管理员展示
         * @return 展示信息
         */
        public String displayForAdmin() {
            StringBuilder sb = new StringBuilder();

            sb.append("用户可自提额度为：$" + MoneyUtils.formatMoney(this.money)).append("\n");
            sb.append("用户可自提次数为：" + this.times);

            return sb.toString();
        }

        public String displayForAdmin(String userFullName, String userName) {
            StringBuilder sb = new StringBuilder();
            sb.append("用户昵称：").append(userFullName).append("\n");
            sb.append("用户名：").append(userName).append("\n");
            sb.append("用户可自提额度为：" + MoneyUtils.simplifyMoney(this.money)).append("\n");
            sb.append("用户可自提次数为：" + this.times);

            return sb.toString();
        }

        public Long calculateLeftTimeInSecond(long coolDownTimeMillis) {
            // With a cooldown of 60000 ms and a take 45000 ms ago, 15000 ms remain, which gives
            // 15. Integer division truncates, so 1999 ms gives 1.
            long timeElapsedMillis = System.currentTimeMillis() - this.lastTime;
            long leftTimeMillis = coolDownTimeMillis - timeElapsedMillis;

            if (leftTimeMillis <= 0) return 0L;

            // 转成秒
            return leftTimeMillis / 1000L;
        }
    }
}

/*
 * Handles /setAllredpack <amount> <count>. It validates both values, then writes that amount and
 * count as the automatic red pack setting for every group whose auto switch is on; groups switched
 * off are left unchanged. Validation runs before parseTwo, so the parsed pair is known to hold two
 * well-formed tokens. Success is reported once for the whole pass. An exception during the loop is
 * logged and answered with a failure message, and groups updated before it keep their new values.
 */
package com.brabevia.game_bot.games.admincmd;

import com.google.common.base.Throwables;
import com.brabevia.game_bot.models.AutoRedPacks;
import com.brabevia.game_bot.utils.MoneyUtils;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Update;

@Component
public class SetAllRedPackToCommand extends AdminBaseCommand{
    private static final Logger log = LoggerFactory.getLogger(SetAllRedPackToCommand.class);
    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        String text = update.getMessage().getText();
        if(!validateFormat(text)) {
            responseMsg.setText("格式错误\n" +
                    "/setAllredpack 红包数额(大于等于10000) 红包数量(大于0，小于等于100)");
            sender.send(responseMsg);
            return;
        }
        // The Pair keeps the amount on the left and the count on the right, both as the original
        // strings.
        Pair<String, String> pair = parseTwo(text);
        try {
            AutoRedPacks autoRedPacksInfo = sysConfigService.getAutoRedPacksInfo();
            // The switch map is keyed by group id as a string, which is parsed to a long for each
            // call. Only an exception counts as a failure here.
            autoRedPacksInfo.getAutoPackSwitch().forEach((groupId, on) -> {
                if (on) {
                    sysConfigService.setAutoRedPackMoney(Long.parseLong(groupId), pair.getLeft(),pair.getRight());
                }
            });
            responseMsg.setText("红包数额和数量设置成功");
            sender.send(responseMsg);
        } catch (Exception e) {
            log.error("设置红包数额和数量失败: {}", Throwables.getStackTraceAsString(e));

            responseMsg.setText("全量设置红包额度和数量失败");
            sender.send(responseMsg);
        }
    }

    /**
     * Accepts exactly two tokens: an amount that MoneyUtils does not rate below 10000, and an
     * integer count from 1 to 100. For example "20000 10" passes, while "9999 10" and "20000 0"
     * fail.
     */
    private boolean validateFormat(String text) {
        String trimd = StringUtils.trim(StringUtils.substringAfter(text, command()));
        if (StringUtils.isBlank(trimd)) {
            return false;
        }

        String[] split = trimd.split("\\s+");
        if (split.length != 2) {
            return false;
        }

        String money = split[0];
        String num = split[1];

        if (!(MoneyUtils.isNumber(money) && NumberUtils.isNumber(money))) {
            return false;
        }
        if (MoneyUtils.isSmallThan(money, "10000")) {
            return false;
        }

        if (!NumberUtils.isNumber(num)) {
            return false;
        }
        if (Integer.parseInt(num) > 100 || Integer.parseInt(num) <= 0) {
            return false;
        }
        return true;
    }

    @Override
    public String command() {
        return "/setAllredpack";
    }

    @Override
    public String cmdDesc(Locale locale) {
        return "派发红包和数量设定";
    }
}

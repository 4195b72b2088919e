/*
 * Handles /setredpack in two forms. With two arguments it sets the default automatic red pack
 * amount and count; with three it sets them for a single group id. validateFormat checks the
 * values and decides which form applies, then parseCmd maps the tokens into a Triple whose left
 * element is null for the default form, and extraProcess picks the service call from that null. A
 * false result from the service is turned into an exception, so it gets the same error reply as a
 * thrown failure; success gets a confirmation.
 */
package com.brabevia.game_bot.games.admincmd;

import com.google.common.base.Throwables;
import com.brabevia.game_bot.utils.MoneyUtils;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Update;

@Component
public class SetRedPackToCommand extends AdminBaseCommand{
    private static final Logger log = LoggerFactory.getLogger(SetRedPackToCommand.class);

    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        String text = update.getMessage().getText();
        if(!validateFormat(text)) {
            responseMsg.setText("格式错误, 支持2种格式\n" +
                    "1) 输入设置默认红包和红包数量派发指令：\n" +
                    "/setredpack 红包数额(大于等于10000) 红包数量(大于0，小于等于100)\n" +
                    "2) 输入设置指定群组红包和红包数量派发指令：\n" +
                    "/setredpack 群组id 红包数额(大于等于10000) 红包数量(大于0，小于等于100)");
            sender.send(responseMsg);
            return;
        }
        // Called only after validation, because parseCmd treats any split that is not two tokens
        // as the group form.
        Triple<String, String, String> triple = parseCmd(text);

        try {
            final boolean success;
            // A null left element marks the two-token form, so the default setting is written.
            // Otherwise the first token is the group id.
            if(triple.getLeft() == null){
                 success = sysConfigService.setDefaultAutoRedPackMoney(triple.getMiddle(),triple.getRight());
            } else {
                 success = sysConfigService.setAutoRedPackMoney(Long.parseLong(triple.getLeft()), triple.getMiddle(),triple.getRight());
            }
            if (!success) {
                // Turning a false result into an exception sends it through the same logging and
                // format reply as a thrown error.
                throw new RuntimeException("set failed");
            }
        } catch (Exception e) {
            log.error("设置红包数额和数量失败: {}", Throwables.getStackTraceAsString(e));
            responseMsg.setText("格式错误, 支持2种格式\n" +
                    "1) 输入设置默认红包和红包数量派发指令：\n" +
                    "/setredpack 红包数额(大于等于10000) 红包数量(大于0，小于等于100)\n" +
                    "2) 输入设置指定群组红包和红包数量派发指令：\n" +
                    "/setredpack 群组id 红包数额(大于等于10000) 红包数量(大于0，小于等于100)");
            sender.send(responseMsg);
            return;
        }
        // The confirmation is sent only when neither branch of the try failed.
        responseMsg.setText("红包数额和数量设置成功");
        sender.send(responseMsg);
    }

    /**
     * Both forms apply the same rules: an amount that MoneyUtils does not rate below 10000, and an
     * integer count from 1 to 100. The group form also requires a numeric id. For example "-100123
     * 20000 5" passes, while "20000" alone or four tokens fail.
     */
    private boolean validateFormat(String text) {
        String trimd = StringUtils.trim(StringUtils.substringAfter(text, command()));
        if (StringUtils.isBlank(trimd)) {
            return false;
        }
        String[] split = trimd.split("\\s+");
        if (split.length == 2) { //格式1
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

        } else if (split.length == 3) { //格式2
            String chatId = split[0];
            String money = split[1];
            String num = split[2];
            // Here the id is only checked to look numeric; Long.parseLong runs later, inside the
            // try in extraProcess.
            if(!NumberUtils.isNumber(chatId)) {
                return false;
            }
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
        } else {
            return false;
        }
    }

    /**
     * For example, "/setredpack 20000 5" gives (null, "20000", "5"), and "/setredpack -100123
     * 20000 5" gives ("-100123", "20000", "5").
     */
    private Triple<String, String, String> parseCmd(String text) {
        String trimd = StringUtils.trim(StringUtils.substringAfter(text, command()));
        String[] split = trimd.split("\\s+");
        if (split.length == 2) { //格式1
            String money = split[0];
            String num = split[1];
           return Triple.of(null, money, num);
        } else { //格式2
            String chatId = split[0];
            String money = split[1];
            String num = split[2];
            return Triple.of(chatId, money, num);
        }
    }

    @Override
    public String command() {
        return "/setredpack";
    }

    @Override
    public String cmdDesc(Locale locale) {
        return "派发红包和数量设定";
    }
}

/*
 * Handles the admin command that removes a group id from the red-packet auto-distribution group
 * list. Input is checked in two stages: validateFormat rejects anything other than a single
 * numeric token, then the token is parsed as a long and the deletion result is checked. Both kinds
 * of failure get the same usage text. The success text is sent only after the try block completes.
 */
package com.brabevia.game_bot.games.admincmd;

import com.google.common.base.Throwables;

import java.util.Locale;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Update;

@Component
@Slf4j
public class UnSetRedPackToCommand extends AdminBaseCommand {
    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        String text = update.getMessage().getText();
        // 校验格式
        if (!validateFormat(text)) {
            responseMsg.setText("格式错误\n" +
                    "撤销红包和红包数量指令：\n" +
                    "/unsetredpack 群组id");
            sender.send(responseMsg);
            return;
        }

        try {
            // 解析指令
            long chatId = Long.parseLong(parseCmd(text));

            // 调用存储服务
            boolean success = sysConfigService.deleteRedPackAutoGroupIds(chatId);
            // A false return is turned into an exception so it takes the same failure path as a
            // parse error.
            if (!success) throw new RuntimeException("set failed");
        } catch (Exception e) {
            log.error("删除红包数额和数量失败: {}", Throwables.getStackTraceAsString(e));
            responseMsg.setText("格式错误\n" +
                    "撤销红包和红包数量指令：\n" +
                    "/unsetredpack 群组id");
            sender.send(responseMsg);
            return;
        }
        // 响应设置结果
        responseMsg.setText("红包数额和数量删除成功");
        sender.send(responseMsg);
    }

    /**
     * True only when exactly one whitespace-separated numeric token follows the command; for
     * example "/unsetredpack -100123" passes and "/unsetredpack 1 2" fails on the token count.
     */
    private boolean validateFormat(String text) {
        String trimd = StringUtils.trim(StringUtils.substringAfter(text, command()));
        if (StringUtils.isBlank(trimd)) {
            return false;
        }

        String[] split = trimd.split("\\s+");
        // 只能是一个分割段
        if (split.length != 1) {
            return false;
        }
        String chatId = split[0];
        return NumberUtils.isNumber(chatId);
    }

    /**
     * Returns the whole trimmed remainder, which validateFormat has already limited to one token.
     */
    private String parseCmd(String text) {
        return StringUtils.trim(StringUtils.substringAfter(text, command()));
    }

    @Override
    public String command() {
        return "/unsetredpack";
    }

    @Override
    public String cmdDesc(Locale locale) {
        return "派发红包和数量删除";
    }
}

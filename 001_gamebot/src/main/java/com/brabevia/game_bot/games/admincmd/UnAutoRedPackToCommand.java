/*
 * Admin command that removes one group id from the automatic red-packet schedule. The text after
 * the command must be exactly one number. It is parsed to a long and passed to
 * deleteAutoRedPackGroupId. A format error or a failed delete both get the same usage text, and
 * success gets a confirmation.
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

/**
 * 红包定时取消
 */
@Slf4j
@Component
public class UnAutoRedPackToCommand extends AdminBaseCommand{
    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        String text = update.getMessage().getText();
        // Validation runs first because parseCmd does no checks of its own.
        if (!validateFormat(text)) {
            responseMsg.setText("Lỗi định dạng\n" +
                    "Nhập lệnh để hủy bỏ việc phát phong bao lì xì tự động：\n" +
                    "/unautoredpack nhómid");
            sender.send(responseMsg);
            return;
        }

        long chatId = parseCmd(text);


        try {
            // Only the delete is inside the try; parsing has already happened above it.
            sysConfigService.deleteAutoRedPackGroupId(chatId);
        } catch (Exception e) {
            log.error("给 {} 撤销自动派发红包失败: {}", chatId, Throwables.getStackTraceAsString(e));
            // A failed delete is answered with the same usage text as a format error.
            responseMsg.setText("Lỗi định dạng\n" +
                    "Nhập lệnh để hủy bỏ việc phát phong bao lì xì tự động：\n" +
                    "/unautoredpack nhómid");
            sender.send(responseMsg);
            return;
        }

        responseMsg.setText("红包定时派发撤销成功");
        sender.send(responseMsg);
    }

    private boolean validateFormat(String text) {
        // substringAfter returns an empty string when the command is absent. That string is blank
        // and fails the check.
        String trimd = StringUtils.trim(StringUtils.substringAfter(text, command()));
        if (StringUtils.isBlank(trimd)) {
            return false;
        }
        String[] split = trimd.split("\\s+");
        // Exactly one token is allowed, so "/unautoredpack 1 2" is rejected.
        if (split.length != 1) {
            return false;
        }
        String chatId = split[0];

        // NumberUtils.isNumber accepts a leading minus, so an id such as "-100123" passes.
        if (!NumberUtils.isNumber(chatId)) {
            return false;
        }
        return true;
    }

    private Long parseCmd(String text) {
        // This repeats the split done in validateFormat and relies on it having passed.
        String trimd = StringUtils.trim(StringUtils.substringAfter(text, command()));
        String[] split = trimd.split("\\s+");
        String chatId = split[0];
        return Long.parseLong(chatId);
    }


    @Override
    public String command() {
        return "/unautoredpack";
    }

    @Override
    public String cmdDesc(Locale locale) {
        return "红包定时删除";
    }
}

package com.brabevia.game_bot.games.admincmd;

import com.google.common.base.Throwables;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Update;

@Component
public class AutoRedPackToCommand extends AdminBaseCommand {
    private static final Logger log = LoggerFactory.getLogger(AutoRedPackToCommand.class);

    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        // The format error and a failed save both reply with the same usage text.
        String text = update.getMessage().getText();
        if (!validateFormat(text)) {
            responseMsg.setText("格式错误\n输入添加自动红包派发指令：\n/autoredpack 群id");
            sender.send(responseMsg);
            return;
        }
        // validateFormat has already ensured a single numeric token, so parseCmd only splits and
        // parses it.
        long chatId = parseCmd(text);

        try {
            // On failure the stack trace is logged and the admin sees the usage hint.
            sysConfigService.addRedPackAutoGroupIds(chatId);

        } catch (Exception e) {
            log.error("给 {} 加自动派发红包失败: {}", chatId, Throwables.getStackTraceAsString(e));
            responseMsg.setText("格式错误\n输入添加自动红包派发指令：\n/autoredpack 群id");
            sender.send(responseMsg);
            return;
        }

        responseMsg.setText("红包定时派发设置成功");
        sender.send(responseMsg);
    }

    /**
     * 设置
     * @param text
     * /autoredpack 群id
     */
    private boolean validateFormat(String text) {
        String trimd = StringUtils.trim(StringUtils.substringAfter(text, command()));
        if (StringUtils.isBlank(trimd)) {
            return false;
        }
        String[] split = trimd.split("\\s+");
        if (split.length != 1) {
            return false;
        }
        // NumberUtils.isNumber accepts a leading minus, which Telegram group chat ids carry.
        String chatId = split[0];
        // 校验 chatId
        if (!NumberUtils.isNumber(chatId)) {
            return false;
        }
        return true;
    }

    private Long parseCmd(String text) {
        String trimd = StringUtils.trim(StringUtils.substringAfter(text, command()));

        String[] split = trimd.split("\\s+");

        String chatId = split[0];

        return Long.parseLong(chatId);
    }

    @Override
    public String command() {
        return "/autoredpack";
    }

    @Override
    public String cmdDesc(Locale locale) {
        return "红包定时设置";
    }
}

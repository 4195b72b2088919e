/*
 * Handles /hbMode by toggling the global automatic red pack mode between even and random. It reads
 * the current flag without going through the cache, writes the inverse, and reports the new mode.
 * The same null argument is passed to both the read and the write.
 */
package com.brabevia.game_bot.games.admincmd;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Update;

/**
 * 自动红包模式设置
 */
@Component
public class RedPackEvenModeCommand extends AdminBaseCommand{

    private static final Logger log = LoggerFactory.getLogger(RedPackEvenModeCommand.class);

    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        try {
            // The uncached read means the toggle starts from the stored value, not from a cached
            // copy.
            boolean currentEvenMode = sysConfigService.isAutoRedPackEvenModeWithNoCache(null);
            sysConfigService.setAutoRedPackEvenMode(null, !currentEvenMode);
            responseMsg.setText("设置自动红包模式为: " + (!currentEvenMode ? "公平模式" : "随机模式"));
            sender.send(responseMsg);
        } catch (Exception e) {
            // Service errors are logged and answered with a format hint instead of propagating.
            log.error("设置红包模式失败：", e);

            responseMsg.setText("出错了，看下格式对不对，正确的格式是 /hbEvenMode");
            sender.send(responseMsg);
        }
    }
    @Override
    public String command() {
        return "/hbMode";
    }

    @Override
    public String cmdDesc(Locale locale) {
        return "红包模式";
    }
}

/*
 * Handles the admin command that clears the stored user lottery keywords in one service call and
 * replies with a success or failure message; any text after the command is not read.
 */
package com.brabevia.game_bot.games.admincmd;

import java.util.Locale;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Update;

@Slf4j
@Component
public class UnKeyWordCommand extends AdminBaseCommand {

    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        try {
            // No argument is parsed, so the reply depends only on whether this call throws.
            sysConfigService.clearUserLotteryKeywords();
            responseMsg.setText("清除关键字成功");
            sender.send(responseMsg);
        } catch (Exception e) {
            log.error("清理关键字失败", e);
            responseMsg.setText("清除关键字失败");
            sender.send(responseMsg);
        }
    }

    @Override
    public String command() {
        return "/unkeywords";
    }

    @Override
    public String cmdDesc(Locale locale) {
        return "关键字清除";
    }
}

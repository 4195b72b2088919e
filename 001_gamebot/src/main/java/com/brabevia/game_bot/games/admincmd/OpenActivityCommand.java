/*
 * Handles "/openActivity" by calling sysConfigService.openActivity for each GameType constant in
 * declaration order, then confirming to the admin. extraProcess does not read the message text, so
 * no format check is done.
 */
package com.brabevia.game_bot.games.admincmd;

import com.brabevia.game_bot.enums.GameType;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Update;

@Component
public class OpenActivityCommand extends AdminBaseCommand {
    private static final Logger log = LoggerFactory.getLogger(OpenActivityCommand.class);

    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        for (GameType gameType : GameType.values()) {
            this.sysConfigService.openActivity(gameType);
        }

        responseMsg.setText("所有游戏活动开启成功");
        // This is reached only after the loop finishes; an exception from openActivity stops the
        // loop before the confirmation.
        this.sender.send(responseMsg);
    }

    @Override
    public String command() {
        return "/openActivity";
    }

    @Override
    public String cmdDesc(Locale locale) {
        return "开启活动";
    }
}

package com.brabevia.game_bot.games.admincmd;

import com.brabevia.game_bot.enums.GameType;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Update;

@Component
public class CloseActivityCommand extends AdminBaseCommand {
    private static final Logger log = LoggerFactory.getLogger(CloseActivityCommand.class);

    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {

        // Closes the activity of every GameType. Any text after the command is ignored, though
        // tryMatch still needs a trailing space.
        for (GameType value : GameType.values()) {
            sysConfigService.closeActivity(value);
        }

        responseMsg.setText("所有游戏活动关闭成功");
        sender.send(responseMsg);
    }

    @Override
    public String command() {
        return "/closeActivity";
    }

    @Override
    public String cmdDesc(Locale locale) {
        return "关闭活动";
    }
}

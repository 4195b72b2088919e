/*
 * Handles the admin command that revokes a user's self-service withdrawal setting by deleting its
 * config entry. It extends the put command so it can reuse the parent's getKey, which means the
 * deleted key is derived from the user id the same way the parent class derives it.
 */
package com.brabevia.game_bot.games.admincmd;

import java.util.Locale;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Update;

@Slf4j
@Component
public class UnPutMoneysCommand extends PutMoneysCommand {

    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        try {
            String userId = parseOne(update.getMessage().getText());
            // The id string goes to getKey as parsed, with no numeric check here; any exception
            // from parsing or deletion leads to the usage hint.
            sysConfigService.deleteConfig(getKey(userId));
            responseMsg.setText("自助提款撤销成功");
            sender.send(responseMsg);
        } catch (Exception e) {
            log.error("设置红包模式失败：", e);
            responseMsg.setText(String.format("出错了，看下格式对不对，正确的格式是 %s 用户id", command()));
            sender.send(responseMsg);
        }
    }

    @Override
    public String command() {
        return "/unput";
    }

    @Override
    public String cmdDesc(Locale locale) {
        return "撤销自提";
    }
}

/*
 * Admin command that stores the self-service withdrawal cooldown, in seconds, under the config key
 * that TakeMoneysCommand reads. Input that is not a number, or that is 1 or less, gets the format
 * hint.
 */
package com.brabevia.game_bot.games.admincmd;

import com.google.common.base.Preconditions;

import java.util.Locale;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Update;

@Slf4j
@Component
public class TakeTimeIntervalCommand extends AdminBaseCommand {


    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        try {
            String text = update.getMessage().getText();
            String intervalSeconds = parseOne(text);
            // Values of 1 or less fail checkArgument. Text that is not a number fails parseLong.
            // Both throw into the catch.
            Preconditions.checkArgument(Long.parseLong(intervalSeconds) > 1);

            // Long.valueOf normalises the stored text, so "0900" is saved as "900", while the
            // reply repeats the raw argument.
            sysConfigService.upsertConfig(takeMoneyInterval, Long.valueOf(intervalSeconds).toString());

            responseMsg.setText("自助提款时间间隔设置成功\n当前设置的时间间隔为" + intervalSeconds + "秒");
            sender.send(responseMsg);
        } catch (Exception e) {
            log.error("设置红包模式失败：", e);
            responseMsg.setText("出错了，看下格式对不对，正确的格式是 " + command() + " <时间，单位秒>");
            sender.send(responseMsg);
        }
    }

    @Override
    public String command() {
        return "/takeTime";
    }

    @Override
    public String cmdDesc(Locale locale) {
        return "设置自提间隔时间";
    }

    /**
     * TakeMoneysCommand falls back to 900 seconds while this key has no value.
     */
    public static final String takeMoneyInterval = "MONEY_TO_TAKE_INTERVAL";
}

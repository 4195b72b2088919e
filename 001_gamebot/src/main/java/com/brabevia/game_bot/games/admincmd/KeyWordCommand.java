/*
 * Handles "/keywords <word>" by storing the single word as a user lottery keyword through
 * sysConfigService, then reading the whole keyword set back and replying with one keyword per
 * line. validateFormat and parseCmd are private here and apply the same trim-and-split rule.
 * Validation runs first.
 */
package com.brabevia.game_bot.games.admincmd;

import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Update;

@Component
public class KeyWordCommand extends AdminBaseCommand {

    private static final Logger log = LoggerFactory.getLogger(KeyWordCommand.class);

    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {

        String text = update.getMessage().getText();

        if (!this.validateFormat(text)) {
            responseMsg.setText("发送消息指令格式如下：\n/keywords 用户id");
            sender.send(responseMsg);
            return;
        }

        String keyword = this.parseCmd(text);

        try {
            // The set is re-read with the no-cache query after the add, so the reply lists the
            // stored set, including keywords added earlier.
            this.sysConfigService.addUserLotteryKeyWords(keyword);

            Set<String> keywords = this.sysConfigService.queryUserLotteryKeyWordsNoCache();

            StringBuilder sb = new StringBuilder();

            for (String kw : keywords) {
                sb.append(kw).append("\n");
            }

            // Each keyword is followed by a newline, so keywords a and b give "a\nb\n" inside the
            // success text.
            responseMsg.setText(String.format("设置关键字成功！！！\n当前关键字如下所示：\n%s",sb));
            sender.send(responseMsg);

        } catch (Exception e) {
            // A failure while storing or reading keywords is logged, and the admin gets the usage
            // hint rather than the error.
            log.error("设置关键字失败：", e);
            responseMsg.setText("发送消息指令格式如下：\n/keywords 用户id");
            sender.send(responseMsg);
        }

    }


    private boolean validateFormat(String text) {
        String trimd = StringUtils.trim(StringUtils.substringAfter(text, this.command()));

        if (StringUtils.isBlank(trimd)) return false;

        String[] split = trimd.split("\\s+");

        if (split.length != 1) return false;

        // A keyword is any single non-blank token; unlike the invite commands, it need not be
        // numeric.
        return StringUtils.isNotBlank(split[0]);
    }


    private String parseCmd(String text) {
        String trimd = StringUtils.trim(StringUtils.substringAfter(text, this.command()));

        String[] split = trimd.split("\\s+");

        return split[0];
    }

    @Override
    public String command() {
        return "/keywords";
    }

    @Override
    public String cmdDesc(Locale locale) {
        return "禁止玩家";
    }
}

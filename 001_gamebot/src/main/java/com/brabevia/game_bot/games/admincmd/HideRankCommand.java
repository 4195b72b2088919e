/*
 * Handles /hideRank <user id>: adds the id to the system config's set of users excluded from the
 * rank, then replies with every excluded id, one per line. Any error, including a non-numeric id,
 * ends in a reply showing the expected format.
 */
package com.brabevia.game_bot.games.admincmd;

import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Update;

@Component
public class HideRankCommand extends AdminBaseCommand {
    private static final Logger log = LoggerFactory.getLogger(HideRankCommand.class);

    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        try {
            String userId = parseOne(update.getMessage().getText());
            sysConfigService.addExcludeRankUserIds(Long.parseLong(userId));
            // The set is queried after the addition, so the reply reflects the change.
            Set<Long> excludeRankUserIds = sysConfigService.queryExcludeRankUserIds(false);
            String collect = excludeRankUserIds.stream().map(Object::toString).collect(Collectors.joining("\n"));
            responseMsg.setText("隐藏用户排名成功, 已隐藏用户id如下\n" + collect);
            sender.send(responseMsg);
        } catch (Exception e) {
            log.error("设置红包模式失败：", e);
            responseMsg.setText("出错了，看下格式对不对，正确的格式是 " + this.command() + " 用户id");
            sender.send(responseMsg);
        }
    }

    @Override
    public String command() {
        return "/hideRank";
    }

    @Override
    public String cmdDesc(Locale locale) {
        return "隐藏排名";
    }
}

/*
 * Handles the admin command that takes one user id off the set of users hidden from rankings, then
 * replies with the ids still hidden, one per line. Parsing, removal and the follow-up query all
 * run inside one try, so a missing or non-numeric id, or a failing service call, gets the usage
 * hint built from command() instead.
 */
package com.brabevia.game_bot.games.admincmd;

import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Update;

@Slf4j
@Component
public class UnHideRankCommand extends AdminBaseCommand {

    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        try {
            String userId = parseOne(update.getMessage().getText());
            sysConfigService.removeExcludeRankUserIds(Long.parseLong(userId));
            // The set is read back after the removal so the reply shows what is stored now; an
            // empty set gives just the header line.
            Set<Long> excludeRankUserIds = sysConfigService.queryExcludeRankUserIds(false);
            String collect = excludeRankUserIds.stream().map(Object::toString).collect(Collectors.joining("\n"));
            responseMsg.setText("解除隐藏用户排名成功, 当前已隐藏用户id如下\n" + collect);
            sender.send(responseMsg);
        } catch (Exception e) {
            log.error("设置红包模式失败：", e);
            responseMsg.setText(String.format("出错了，看下格式对不对，正确的格式是 %s 用户id", command()));
            sender.send(responseMsg);
        }
    }

    @Override
    public String command() {
        return "/unHideRank";
    }

    @Override
    public String cmdDesc(Locale locale) {
        return "解除隐藏排名";
    }
}

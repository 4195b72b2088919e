/*
 * Handles the admin command that reports, for one user id, how many times that user has played
 * each game. The text is validated and parsed outside the try. The per-game counts are then
 * fetched and formatted as a header plus one "name:count" line per game. An empty result is
 * reported as a missing user, and a service exception gets the usage text.
 */
package com.brabevia.game_bot.games.admincmd;

import com.brabevia.game_bot.models.PlayCountModel;

import java.util.List;
import java.util.Locale;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Update;

@Component
@Slf4j
public class UserPlayCountCommand extends AdminBaseCommand {

    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        String text = update.getMessage().getText();
        if (!validateFormat(text)) {
            responseMsg.setText("发送消息指令格式如下：\n" +
                    "/playCount <用户id>");
            sender.send(responseMsg);
            return;
        }
        // Runs after validateFormat, so there is exactly one numeric token here.
        long chatId = parseCmd(text);
        try {
            List<PlayCountModel> playCountModels = ycGameService.queryPlayerCount(chatId);
            // A null or empty list is answered as user not found rather than as a zero-count
            // table.
            if (CollectionUtils.isEmpty(playCountModels)) {
                responseMsg.setText("用户不存在");
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append("用户id:").append(chatId).append("\r\n");

                sb.append("----------").append("\r\n");

                sb.append(String.format("%s,%s", "游戏名称", "游玩次数")).append("\r\n");

                // Rows keep the list's order, and each line ends with CRLF like the header lines.
                playCountModels.forEach(playCountModel -> sb.append(playCountModel.getGameName()).append(":")
                        .append(playCountModel.getCount()).append("\r\n"));
                responseMsg.setText(sb.toString());
            }
            sender.send(responseMsg);
        } catch (Exception e) {
            log.error("获取用户玩耍次数id(" + chatId + ")链接失败", e);
            responseMsg.setText("发送消息指令格式如下：\n" +
                    "/playCount <用户id>");
            sender.send(responseMsg);
        }
    }

    /**
     * Accepts exactly one numeric token after the command, as in "/playCount 12345"; "/playCount"
     * alone leaves a blank remainder and fails.
     */
    protected boolean validateFormat(String text) {
        String trimd = StringUtils.trim(StringUtils.substringAfter(text, command()));
        if (StringUtils.isBlank(trimd)) {
            return false;
        }
        String[] split = trimd.split("\\s+");

        // 只能是一个分割段
        if (split.length != 1) {
            return false;
        }

        // 不是数字
        String userId = split[0];
        return NumberUtils.isNumber(userId);
    }

    /**
     * Takes the first token as a long; the text is expected to have passed validateFormat already.
     */
    protected Long parseCmd(String text) {
        String trimd = StringUtils.trim(StringUtils.substringAfter(text, command()));
        String[] split = trimd.split("\\s+");
        String chatId = split[0];
        return Long.parseLong(chatId);
    }

    @Override
    public String command() {
        return "/playCount";
    }

    @Override
    public String cmdDesc(Locale locale) {
        return "查询玩家游戏次数";
    }
}

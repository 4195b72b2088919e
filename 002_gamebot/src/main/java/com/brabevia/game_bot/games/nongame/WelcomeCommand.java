/*
 * Answers "/start" in private chats with a welcome text listing the configured subgroup links.
 * setHeaderInfo parses the subgroup.links property as a JSON object of link names to targets and
 * formats the welcome text with HTML parse mode. extraProcess only sends the message that
 * setHeaderInfo prepared.
 */
package com.brabevia.game_bot.games.nongame;

import com.google.common.reflect.TypeToken;
import com.brabevia.game_bot.games.PrivateOnlyGame;
import com.brabevia.game_bot.games.context.GameCallBackContext;
import com.brabevia.game_bot.utils.GsonUtils;
import com.brabevia.game_bot.utils.LinkUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Update;

@Component
public class WelcomeCommand extends PrivateOnlyGame {
    @Value("${bot_name}")
    private String appName;
    @Value("${subgroup.links}")
    private String links;
    private String template = "🎉🎉🎉欢迎使用%s机器人，你可以加入我们%s个群进行游玩\n%s";

    @Override
    protected void setHeaderInfo(SendMessage responseMsg) {
        // Parsing into a LinkedHashMap keeps the JSON key order, so the links appear in the order
        // they are configured; size() supplies the group count in the text.
        Map<String, String> linkMap = GsonUtils.fromJson(new TypeToken<LinkedHashMap<String, String>>() {}.getType(), links);
        // 模板依次填充机器人名称、群个数以及按换行拼接的群链接
        responseMsg.setText(String.format(template, appName, linkMap.size(), linkMap.entrySet().stream()
                .map(entry -> LinkUtil.wrapLink(entry.getKey(), entry.getValue()))
                .collect(Collectors.joining("\n"))));

        responseMsg.setDisableWebPagePreview(true);
        responseMsg.setParseMode("html");
        // This call comes after the true set above, so the inherited disableWebPreview value is
        // the one the message ends up with.
        responseMsg.setDisableWebPagePreview(disableWebPreview);
    }

    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        sender.send(responseMsg);
    }

    @Override
    public void handleCallBack(Update update, GameCallBackContext gameCallBackContext) {
        super.handleCallBack(update, gameCallBackContext);
    }

    @Override
    public String command() {
        return "/start";
    }

    @Override
    public String cmdDesc() {
        return "启动命令";
    }
}

/*
 * Admin command that looks up users by numeric ID and replies with each user's ID, username and
 * full name. The text after the command is split into IDs and passed to userService.queryUsers,
 * and each returned model is formatted into one block of the reply. Any exception along the way,
 * from parsing to sending, is logged and answered with a usage hint.
 */
package com.brabevia.game_bot.games.admincmd;

import com.brabevia.game_bot.models.UserModel;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Update;

@Component
public class QueryUsersCommand extends AdminBaseCommand {

    private static final Logger log = LoggerFactory.getLogger(QueryUsersCommand.class);

    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        try {
            String params = parseOneWhole(update.getMessage().getText());
            // StringUtils.split drops blank tokens, so "12  34" gives [12, 34]. A non-numeric
            // token makes Long.valueOf throw, and null params makes Arrays.stream throw; both end
            // in the catch.
            List<Long> userIds = Arrays.stream(StringUtils.split(params, " ")).map(String::trim).map(Long::valueOf).collect(Collectors.toList());
            List<UserModel> userModels = userService.queryUsers(userIds);

            StringBuilder sb = new StringBuilder();
            sb.append("用户列表信息：").append("\n");
            for (UserModel userModel : userModels) {
                sb.append("id: ").append(userModel.getUserId()).append("\n");
                // Users without a username show "NOT SET" instead of an empty field.
                sb.append("userName: ").append(userModel.getAtUserName("NOT SET")).append("\n");
                sb.append("name: ").append(userModel.buildFullName()).append("\n");
                sb.append("----").append("\n");
            }

            responseMsg.setText(sb.toString());
            sender.send(responseMsg);
        } catch (Exception e) {
            log.error("查询用户信息出错：", e);
            responseMsg.setText("出错了，看下格式对不对，正确的格式是 " + command() + " 用户id1 用户id2");
            sender.send(responseMsg);
        }
    }

    @Override
    public String command() {
        return "/queryUserIds";
    }

    @Override
    public String cmdDesc(Locale locale) {
        return "查看用户信息";
    }
}

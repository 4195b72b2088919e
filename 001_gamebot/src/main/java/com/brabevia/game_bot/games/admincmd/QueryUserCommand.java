/*
 * Searches users by a name prefix for an admin: the text after the command must be exactly one
 * token, which is passed to queryUserByPrefix. Each match becomes a row of id, escaped full name,
 * and either an '@'-prefixed user name or '无' when the name is blank, followed by a dashed line.
 * The rows are placed into a header template with tab-separated column titles. A null or empty
 * result list yields '查无此人' instead of rows.
 */
package com.brabevia.game_bot.games.admincmd;

import com.google.common.base.Throwables;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.utils.TgHtmlUtil;

import java.util.List;
import java.util.Locale;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Update;

/**
 * 查询用户
 */
@Component
public class QueryUserCommand extends AdminBaseCommand {

    private static final Logger log = LoggerFactory.getLogger(QueryUserCommand.class);


    /**
     * The %s receives the whole built body, so the header, the rows and the closing status text go
     * out as one message.
     */
    private static final String usersTemplate = "用户id\t\t用户全名\t\t用户名\r\n%s";

    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        String text = update.getMessage().getText();
        if (!validateFormat(text)) {
            responseMsg.setText("查询用户信息指令格式如下：\n/queryUsers <用户名称前缀>");
            sender.send(responseMsg);
            return;
        }

        // The search runs before the try, so an exception from queryUserByPrefix is not handled by
        // the catch below.
        String prefix = parseCmd(text);
        List<UserModel> userModels = userService.queryUserByPrefix(prefix);

        StringBuilder sb = new StringBuilder();
        sb.append("----------------\r\n");
        try {
            if (CollectionUtils.isNotEmpty(userModels)) {
                for (UserModel userModel : userModels) {
                    sb.append(userModel.getUserId()).append("\t\t")
                        .append(TgHtmlUtil.htmlEscape(userModel.buildFullName())).append("\t\t")
                        .append(StringUtils.isNotBlank(userModel.getUserName("")) ? "@" + userModel.getUserName("") : "无")
                        .append("\r\n");
                    sb.append("----------------\r\n");
                }
                sb.append("查询成功");
            } else {
                sb.append("查无此人");
            }
        } catch (Exception e) {
            log.error("查询用户信息失败: {}", Throwables.getStackTraceAsString(e));
            responseMsg.setText("查询用户信息指令格式如下：\n/queryUsers <用户名称前缀>");
            sender.send(responseMsg);
            return;
        }

        responseMsg.setText(String.format(usersTemplate, sb));
        sender.send(responseMsg);
    }

    private boolean validateFormat(String text) {
        String trimd = StringUtils.trim(StringUtils.substringAfter(text, command()));
        if (StringUtils.isBlank(trimd)) {
            return false;
        }
        // Example: '/queryUsers ab' passes with prefix 'ab', while '/queryUsers ab cd' has two
        // tokens and fails, so a prefix cannot contain whitespace.
        String[] split = trimd.split("\\s+");
        if (split.length != 1) {
            return false;
        }
        String prefix = split[0];
        if (StringUtils.isBlank(prefix)) {
            return false;
        }
        return true;
    }

    /**
     * This assumes validateFormat already passed and returns the single token unchanged, with no
     * case folding.
     */
    private String parseCmd(String text) {
        String trimd = StringUtils.trim(StringUtils.substringAfter(text, command()));
        String[] split = trimd.split("\\s+");
        return split[0];
    }


    @Override
    public String command() {
        return "/queryUsers";
    }

    @Override
    public String cmdDesc(Locale locale) {
        return "查询用户";
    }
}

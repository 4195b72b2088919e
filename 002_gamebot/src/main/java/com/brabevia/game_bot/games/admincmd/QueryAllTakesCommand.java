/*
 * Handles the admin /queryAllTakes command. It loads every record stored under the
 * `PutMoneysCommand` prefix, looks up their users in one batch, and replies with one block per
 * record, each followed by a separator line. Extending `PutMoneysCommand` gives it the record
 * queries and key helpers.
 */
package com.brabevia.game_bot.games.admincmd;

import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.utils.TgHtmlUtil;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Update;

@Component
public class QueryAllTakesCommand extends PutMoneysCommand {

    private static final Logger log = LoggerFactory.getLogger(QueryAllTakesCommand.class);

    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        try {
            final List<MoneyTakeInfo> moneyTakeInfos = queryMoneyInfos();
            final List<Long> userIds = moneyTakeInfos.stream()
                    .map(MoneyTakeInfo::getUserId)
                    .collect(Collectors.toList());
            // Users are indexed by id. Duplicate ids from `queryUsers` would make
            // `Collectors.toMap` throw `IllegalStateException`, which the catch answers with the
            // command name.
            final Map<Long, UserModel> userModelMap = userService.queryUsers(userIds)
                    .stream()
                    .collect(Collectors.toMap(UserModel::getUserId, Function.identity()));
            final StringBuilder sb = new StringBuilder();
            for (MoneyTakeInfo moneyTakeInfo : moneyTakeInfos) {
                final UserModel userModel = userModelMap.get(moneyTakeInfo.getUserId());
                // A record whose user is not found is deleted from the config store as a side
                // effect of this query and left out of the reply.
                if (userModel == null) {
                    sysConfigService.deleteConfig(getKey(moneyTakeInfo.getUserId()));
                } else {
                    // Names are HTML-escaped with `TgHtmlUtil` before being embedded in the reply
                    // text.
                    sb.append(moneyTakeInfo.displayForAdmin(
                            TgHtmlUtil.htmlEscape(userModel.buildFullName()),
                            "@" + TgHtmlUtil.htmlEscape(userModel.getUserName()),
                            userModel.getUserId()
                    )).append("\n");
                    sb.append("-----").append("\n");
                }
            }
            // An empty builder means there were no records, or that every record was just deleted;
            // a fixed reply is sent instead.
            if (sb.length() == 0) {
                responseMsg.setText("\u6ca1\u6709\u81ea\u52a8\u63d0\u6b3e\u4fe1\u606f");
            } else {
                responseMsg.setText(sb.toString());
            }
            sender.send(responseMsg);
        } catch (Exception e) {
            log.error("\u67e5\u8be2\u6240\u6709\u63d0\u53d6\u4fe1\u606f\u5931\u8d25\uff1a", e);
            responseMsg.setText("\u6b63\u786e\u7684\u683c\u5f0f\u662f\uff1a " + command());
            sender.send(responseMsg);
        }
    }

    @Override
    public String command() {
        return "/queryAllTakes";
    }

    @Override
    public String cmdDesc(Locale locale) {
        return "\u67e5\u8be2\u6240\u6709\u7684takes\u4fe1\u606f";
    }
}

/*
 * Lists every stored money-take entry for an admin, using queryMoneyInfos and getKey inherited
 * from PutMoneysCommand. The entries' user ids are resolved in one batch query into an id-to-user
 * map. Each entry is rendered by displayForAdmin with the escaped full name and an '@'-prefixed
 * escaped user name, followed by a dashed separator line.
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
            List<MoneyTakeInfo> moneyTakeInfos = queryMoneyInfos();
            List<Long> userIds = moneyTakeInfos.stream().map(MoneyTakeInfo::getUserId).collect(Collectors.toList());
            Map<Long, UserModel> userModelMap = userService.queryUsers(userIds)
                .stream()
                .collect(Collectors.toMap(UserModel::getUserId, Function.identity()));

            StringBuilder sb = new StringBuilder();
            for (MoneyTakeInfo moneyTakeInfo : moneyTakeInfos) {
                UserModel userModel = userModelMap.get(moneyTakeInfo.getUserId());
                if (userModel == null) {
                    // The entry of a user who no longer exists is deleted from sysConfigService
                    // under that user's key, and nothing is appended for it.
                    sysConfigService.deleteConfig(getKey(moneyTakeInfo.getUserId()));
                    continue;
                }
                sb.append(moneyTakeInfo.displayForAdmin(
                    TgHtmlUtil.htmlEscape(userModel.buildFullName()),
                    "@" + TgHtmlUtil.htmlEscape(userModel.getUserName()) ))
                    .append("\n");
                sb.append("-----").append("\n");
            }

            // The builder is empty when no entry had a known user, including when there were no
            // entries at all.
            if (sb.length() == 0) {
                responseMsg.setText("没有自动提款信息");
            } else {
                responseMsg.setText(sb.toString());
            }

            sender.send(responseMsg);

        } catch (Exception e) {
            // A failure anywhere above, including the batch user lookup, is logged and answered
            // with a reply naming the command.
            log.error("查询所有提取信息失败：", e);
            responseMsg.setText("正确的格式是： " + command());
            sender.send(responseMsg);
        }
    }

    @Override
    public String command() {
        return "/queryAllTakes";
    }

    @Override
    public String cmdDesc(Locale locale) {
        return "查询所有的takes信息";
    }
}

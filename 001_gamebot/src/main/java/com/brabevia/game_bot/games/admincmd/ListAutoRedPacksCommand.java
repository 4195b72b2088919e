/*
 * Builds a text report of the automatic red packet settings from the AutoRedPacks config. It
 * writes one block for each key of the switch map, showing whether auto mode is on, the packet
 * count and the amount. A group present only in the settings map is not listed. Any exception is
 * logged and no reply is sent.
 */
package com.brabevia.game_bot.games.admincmd;

import com.brabevia.game_bot.models.AutoRedPacks;
import com.brabevia.game_bot.utils.MoneyUtils;

import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Update;

@Component
public class ListAutoRedPacksCommand extends AdminBaseCommand {
    private static final Logger log = LoggerFactory.getLogger(ListAutoRedPacksCommand.class);

    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {

        try {

            AutoRedPacks autoRedPacksInfo = this.sysConfigService.getAutoRedPacksInfo();

            Map<String, Boolean> autoPackSwitch = autoRedPacksInfo.getAutoPackSwitch();
            Map<String, Pair<String, String>> autoPackSet = autoRedPacksInfo.getAutoPackSet();

            StringBuilder sb = new StringBuilder();

            for (String groupId : autoPackSwitch.keySet()) {
                sb.append("群组：").append(groupId).append("\n");
                // The Boolean is unboxed for the ternary. A null value would throw
                // NullPointerException, which ends in the catch below with no reply.
                sb.append("开启自动：").append(autoPackSwitch.get(groupId) ? "是" : "否").append("\n");

                // The placeholder stays when the group has no settings pair, or when the matching
                // part of the pair is blank.
                String num = "无";
                String money = "无";

                if (autoPackSet.containsKey(groupId)) {
                    Pair<String, String> pair = autoPackSet.get(groupId);

                    // 红包个数 设置
                    num = StringUtils.isBlank(pair.getLeft()) ? num : pair.getLeft();
                    // 红包额度 设置
                    money = StringUtils.isBlank(pair.getRight()) ? money : MoneyUtils.simplifyMoney(pair.getRight());
                }

                sb.append("红包个数：").append(num).append("\n");
                sb.append("红包额度：").append(money).append("\n");
                // A separator line closes each group block so that groups stay apart in the reply.
                sb.append("-------").append("\n");
            }

            // With an empty switch map the builder is empty, and an empty text is passed to send.
            responseMsg.setText(sb.toString());

            sender.send(responseMsg);

        } catch (Exception e) {
            // Unlike the other commands, a failure here sends the admin nothing; it is only
            // logged.
            log.error("error occurs while list auto red packs info", e);
        }

    }

    @Override
    public String command() {
        return "/listAutoRedPacks";
    }

    @Override
    public String cmdDesc(Locale locale) {
        return "列出所有自动红包";
    }
}

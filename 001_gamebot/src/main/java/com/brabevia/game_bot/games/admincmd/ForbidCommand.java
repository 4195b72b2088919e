/*
 * Handles /ban <user id> by adding the user to the 'user_black_list' system config entry. After
 * the argument is validated and parsed, admins and unknown users are refused with a message.
 * Otherwise the stored set is read past the cache, extended, written back as JSON, and its cached
 * copy invalidated so later reads see the new list. Any failure in that read-modify-write is
 * logged and reported, and no success message is sent.
 */
package com.brabevia.game_bot.games.admincmd;

import com.google.common.reflect.TypeToken;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.utils.GsonUtils;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Update;

@Component
public class ForbidCommand extends AdminBaseCommand {
    private static final Logger log = LoggerFactory.getLogger(ForbidCommand.class);

    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        String text = update.getMessage().getText();
        if (!validateFormat(text)) {
            responseMsg.setText("发送消息指令格式如下：\n/ban 用户id");
            sender.send(responseMsg);
            return;
        }
        Long userId = parseCmd(text);
        // This is checked before any lookup, so an admin id is refused even if it also exists as a
        // user.
        if (this.isAdmin(userId)) {
            responseMsg.setText("管理员不可封禁");
            sender.send(responseMsg);
            return;
        }
        UserModel userModel = userService.queryUser(userId);
        if (userModel == null) {
            responseMsg.setText("用户id不存在");
            sender.send(responseMsg);
            return;
        }
        try {
            // Reads straight from storage so the update starts from the stored list, with an empty
            // HashSet as the default. The anonymous TypeToken keeps the HashSet<Long> type for
            // deserializing.
            Set<Long> userBlackList = sysConfigService.getValueNoCache("user_black_list", new HashSet<>(), new TypeToken<HashSet<Long>>() {
            });
            // Adding an id that is already listed leaves the set unchanged, yet the command still
            // reports success.
            userBlackList.add(userId);
            sysConfigService.upsertConfig("user_black_list", GsonUtils.toJsonString(userBlackList));
            sysConfigService.invalidCache("user_black_list");
        } catch (Exception e) {
            log.error("禁止玩家失败：", e);
            responseMsg.setText("禁止玩家失败");
            sender.send(responseMsg);
            return;
        }
        responseMsg.setText(String.format("禁止玩家 %s 成功", userId));
        sender.send(responseMsg);
    }

    private boolean validateFormat(String text) {
        String trimd = StringUtils.trim(StringUtils.substringAfter(text, this.command()));
        if (StringUtils.isBlank(trimd)) {
            return false;
        }
        String[] split = trimd.split("\\s+");
        if (split.length != 1) {
            return false;
        }
        String idText = split[0];
        return NumberUtils.isNumber(idText);
    }

    private Long parseCmd(String text) {
        String trimd = StringUtils.trim(StringUtils.substringAfter(text, this.command()));
        String[] split = trimd.split("\\s+");
        String idText = split[0];
        return Long.parseLong(idText);
    }

    @Override
    public String command() {
        return "/ban";
    }

    @Override
    public String cmdDesc(Locale locale) {
        return "禁止玩家";
    }
}

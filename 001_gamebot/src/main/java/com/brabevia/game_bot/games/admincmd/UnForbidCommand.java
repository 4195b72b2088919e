/*
 * Admin command that takes a user id off the "user_black_list" config set. The text is checked for
 * a single numeric id, and admin ids and unknown users are refused. The current set is read
 * without the cache, the id is removed, and the set is written back as JSON. The cached copy is
 * then invalidated so later reads see the change.
 */
package com.brabevia.game_bot.games.admincmd;

import com.google.common.reflect.TypeToken;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.utils.GsonUtils;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Update;

@Slf4j
@Component
public class UnForbidCommand extends AdminBaseCommand {

    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        String text = update.getMessage().getText();
        //验证消息格式
        if (!validateFormat(text)) {
            responseMsg.setText("发送消息指令格式如下：\n" +
                    "/unban 用户id");
            sender.send(responseMsg);
            return;
        }

        Long userId = parseCmd(text);

        // The admin check comes before the user lookup, so an admin id is refused even if no user
        // record exists.
        if (isAdmin(userId)) {
            responseMsg.setText("管理员不可解除封禁");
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
            // Reading past the cache means the write below starts from the stored set. When the
            // key has no value, the empty HashSet default is used.
            Set<Long> user_black_list = sysConfigService.getValueNoCache("user_black_list", new HashSet<>(), new TypeToken<HashSet<Long>>() {
            });
            // Removing an id that is not in the set changes nothing, and success is still
            // reported.
            user_black_list.remove(userId);
            sysConfigService.upsertConfig("user_black_list", GsonUtils.toJsonString(user_black_list));
            // Invalidation follows the write, so readers that use the cache reload the updated
            // set.
            sysConfigService.invalidCache("user_black_list");
        } catch (Exception e) {
            log.error("解除禁止玩家失败：", e);
            responseMsg.setText("解除禁止玩家失败");
            sender.send(responseMsg);
            return;
        }

        responseMsg.setText(String.format("解除禁止玩家 %s 成功", userId));
        sender.send(responseMsg);
    }

    private boolean validateFormat(String text) {
        String trimd = StringUtils.trim(StringUtils.substringAfter(text, command()));
        if (StringUtils.isBlank(trimd)) {
            return false;
        }
        String[] split = trimd.split("\\s+");
        if (split.length != 1) {
            return false;
        }
        String chatId = split[0];

        // The text after the command must be exactly one numeric token.
        return NumberUtils.isNumber(chatId);
    }

    private Long parseCmd(String text) {
        String trimd = StringUtils.trim(StringUtils.substringAfter(text, command()));
        String[] split = trimd.split("\\s+");
        String chatId = split[0];
        // This assumes validateFormat has passed, so the first token exists.
        return Long.parseLong(chatId);
    }

    @Override
    public String command() {
        return "/unban";
    }

    @Override
    public String cmdDesc(Locale locale) {
        return "禁玩家";
    }
}

/*
 * Broadcasts the message an admin replies to into every group chat id held in the shared cache of
 * DistributeMessageCommand. The command must be a reply with nothing after /sendAll. Each group
 * gets a copy of the replied-to message, and a group whose copy fails is dropped from the cache
 * and reported back to the admin's chat.
 */
package com.brabevia.game_bot.games.admincmd;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.CopyMessage;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;

@Component
public class DistributeAllMessageCommand extends DistributeMessageCommand {
    private static final Logger log = LoggerFactory.getLogger(DistributeAllMessageCommand.class);

    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        Message message = update.getMessage();
        Long privateChatId = message.getChat().getId();
        String text = update.getMessage().getText();
        // 获取消息
        Message replyToMessage = update.getMessage().getReplyToMessage();
        // Without a replied-to message there is nothing to copy, so the command ends without any
        // reply to the admin.
        if (replyToMessage == null) {
            return;
        }
        if (!validateFormat(text)) {
            responseMsg.setText("发送消息指令格式如下：\n/sendAll");
            sender.send(responseMsg);
            return;
        }
        sendToChatId(responseMsg, replyToMessage, privateChatId);
    }

    private void sendToChatId(SendMessage responseMsg, Message replyToMessage, Long privateChatId) {
        // The ids are snapshotted into a new list, so removals made inside the loop do not change
        // the set being walked.
        List<Long> groupIds = Lists.newArrayList(cache.asMap().values());
        for (Long groupId : groupIds) {
            try {
                CopyMessage copy = new CopyMessage(String.valueOf(groupId), String.valueOf(privateChatId), replyToMessage.getMessageId());
                sender.sendCopy(copy);
                // A successful copy puts the group back into the cache if it has left it since the
                // snapshot was taken.
                if (!cache.contains(groupId)) {
                    registerChatIdTo(groupId);
                }
            } catch (Exception e) {
                log.error("发送群组(" + groupId + ")消息失败", e);
                cache.remove(groupId);
                responseMsg.setChatId(privateChatId);
                responseMsg.setText("机器人发送消息到群组失败，可能机器人已经没有管理权限或机器人已被移除出该群组");
                sender.send(responseMsg);
            }
        }
    }

    @Override
    protected boolean validateFormat(String text) {
        String trimd = StringUtils.trim(StringUtils.substringAfter(text, this.command()));
        return StringUtils.isBlank(trimd);
    }

    @Override
    public String command() {
        return "/sendAll";
    }

    @Override
    public String cmdDesc(Locale locale) {
        return "发布全部消息";
    }

}

/*
 * Copies the message an admin replies to into the private chat of every user listed by
 * GlobalUserCacheMap, then reports how many copies succeeded and failed. Users are handed to
 * ParallelBatchExecutor.batchSequentialProcess with a batch argument of 10. Each user's callback
 * returns a pair whose left side tells success, and failures are logged without stopping the other
 * sends. Unlike the group broadcast, nothing here touches the shared group-id cache.
 */
package com.brabevia.game_bot.games.admincmd;

import com.brabevia.game_bot.cache.GlobalUserCacheMap;
import com.brabevia.game_bot.cache.GlobalUserInfo;
import com.brabevia.game_bot.utils.ParallelBatchExecutor;

import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.CopyMessage;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;

@Component
public class DistributeAllMessageToPrivateCommand extends DistributeMessageCommand {
    private static final Logger log = LoggerFactory.getLogger(DistributeAllMessageToPrivateCommand.class);

    @Autowired
    private GlobalUserCacheMap globalUserCacheMap;

    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        Message message = update.getMessage();
        Long privateChatId = message.getChat().getId();
        String text = update.getMessage().getText();
        // 获取消息
        Message replyToMessage = update.getMessage().getReplyToMessage();
        // No reply means no message to copy, so the command returns silently.
        if (replyToMessage == null) {
            return;
        }
        // Only a bare /sendAllUsers passes; any text after it makes the admin receive the usage
        // hint instead.
        if (!validateFormat(text)) {
            responseMsg.setText("发送消息指令格式如下：\n/sendAllUsers");
            sender.send(responseMsg);
            return;
        }
        sendToAllUsers(responseMsg, replyToMessage, privateChatId);
    }

    private void sendToAllUsers(SendMessage responseMsg, Message replyToMessage, Long privateChatId) {
        List<GlobalUserInfo> globalUserInfos = globalUserCacheMap.listAllUserInfos();
        List<Pair<Boolean, Long>> results = ParallelBatchExecutor.batchSequentialProcess(globalUserInfos, 10, userInfo -> {
            // The variable holds the user's own id, which in Telegram is also the id of that
            // user's private chat, the target of the copy.
            Long groupId = userInfo.getUser().getId();
            try {
                CopyMessage copy = new CopyMessage(String.valueOf(groupId), String.valueOf(privateChatId), replyToMessage.getMessageId());
                sender.sendCopy(copy);
                // Successful sends carry null on the right, while failures carry the user id.
                return Pair.of(true, null);
            } catch (Exception e) {
                log.error("发送消息给(" + groupId + ")消息失败", e);
                return Pair.of(false, groupId);
            }
        });
        // Example: if results holds 5 pairs and one of them is a failure, the summary reads total
        // 5, succeeded 4, failed 1. The total is the size of results.
        int size = results.size();
        long successCount = results.stream().filter(Pair::getLeft).count();
        long failCount = results.stream().filter(pair -> !pair.getLeft()).count();
        responseMsg.setText(String.format("机器人发送私人消息情况：\n总发送人数：%s\n发送成功人数：%s\n发送失败人数：%s", size, successCount, failCount));
        sender.send(responseMsg);
    }

    @Override
    protected boolean validateFormat(String text) {
        String trimd = StringUtils.trim(StringUtils.substringAfter(text, this.command()));
        return StringUtils.isBlank(trimd);
    }

    @Override
    public String command() {
        return "/sendAllUsers";
    }

    @Override
    public String cmdDesc(Locale locale) {
        return "发布全部消息";
    }

}

/*
 * Handles /send <chat id>: the admin replies to a message, and the bot copies that message from
 * the admin's chat into the given chat. It also owns the static cache of chat ids that the
 * /sendAll subclass broadcasts to; a successful /send adds the id and a failed one removes it.
 * Subclasses reuse the extraProcess structure and override command() and validateFormat, both of
 * which depend on the command text.
 */
package com.brabevia.game_bot.games.admincmd;

import com.brabevia.game_bot.utils.ConcurrentLRUCache;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.CopyMessage;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;

@Component
public class DistributeMessageCommand extends AdminBaseCommand {
    private static final Logger log = LoggerFactory.getLogger(DistributeMessageCommand.class);

    /**
     * Static, so one cache is shared by this class, its subclasses and any caller of
     * registerChatIdTo. Key and value are both the chat id, which lets readers take the ids from
     * values().
     */
    protected static ConcurrentLRUCache<Long, Long> cache = new ConcurrentLRUCache<>(1000L);

    public static void registerChatIdTo(Long chatId) {
        cache.put(chatId, chatId);
    }

    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        Message message = update.getMessage();
        Long privateChatId = message.getChat().getId();
        String text = update.getMessage().getText();
        // 获取消息
        Message replyToMessage = update.getMessage().getReplyToMessage();
        if (replyToMessage == null) {
            return;
        }
        // validateFormat must pass before parseCmd runs, since parseCmd takes the first token and
        // parses it without checking.
        if (!validateFormat(text)) {
            responseMsg.setText("发送消息指令格式如下：\n/send <群组id>");
            sender.send(responseMsg);
            return;
        }
        long chatId = parseCmd(text);
        sendToChatId(responseMsg, replyToMessage, chatId, privateChatId);
    }

    private void sendToChatId(SendMessage responseMsg, Message replyToMessage, Long chatId, Long privateChatId) {
        try {
            CopyMessage copy = new CopyMessage(String.valueOf(chatId), String.valueOf(privateChatId), replyToMessage.getMessageId());
            sender.sendCopy(copy);
            // The id is registered only after the copy returns, so the cache gains only chats the
            // bot has managed to post to.
            if (!cache.contains(chatId)) {
                registerChatIdTo(chatId);
            }
        } catch (Exception e) {
            log.error("发送群组(" + chatId + ")消息失败", e);
            cache.remove(chatId);
            responseMsg.setChatId(privateChatId);
            responseMsg.setText("机器人发送消息到群组失败，可能机器人已经没有管理权限或机器人已被移除出该群组");
            sender.send(responseMsg);
        }
    }

    /**
     * Accepts exactly one whitespace-free token after the command, and that token must pass
     * NumberUtils.isNumber: '/send -1001' passes, while '/send' and '/send 1 2' fail.
     */
    protected boolean validateFormat(String text) {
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

    protected Long parseCmd(String text) {
        String trimd = StringUtils.trim(StringUtils.substringAfter(text, this.command()));
        String[] split = trimd.split("\\s+");
        String idText = split[0];
        return Long.parseLong(idText);
    }

    @Override
    public String command() {
        return "/send";
    }

    @Override
    public String cmdDesc(Locale locale) {
        return "发布消息";
    }

}

/*
 * Handles /sendUser <user id>: the admin replies to a message and the bot copies it into that
 * user's private chat, telling the admin in their own chat if the copy fails. It validates and
 * parses its argument the same way /send does but keeps no chat-id cache, so private targets never
 * join the group broadcast list.
 */
package com.brabevia.game_bot.games.admincmd;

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
public class DistributeMessageToPrivateCommand extends AdminBaseCommand {
    private static final Logger log = LoggerFactory.getLogger(DistributeMessageToPrivateCommand.class);

    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        Message message = update.getMessage();
        Long privateChatId = message.getChat().getId();
        String text = update.getMessage().getText();
        // 获取消息
        Message replyToMessage = update.getMessage().getReplyToMessage();
        // A command sent without a reply has nothing to copy and ends without any response.
        if (replyToMessage == null) {
            return;
        }
        if (!validateFormat(text)) {
            responseMsg.setText("发送消息指令格式如下：\n/sendUser");
            sender.send(responseMsg);
            return;
        }
        // Reached only after validateFormat accepted exactly one numeric token, e.g. '/sendUser
        // 12345' yields 12345.
        long chatId = parseCmd(text);
        sendToChatId(responseMsg, replyToMessage, chatId, privateChatId);
    }

    private void sendToChatId(SendMessage responseMsg, Message replyToMessage, Long chatId, Long privateChatId) {
        try {
            // The copy goes to chatId, the user, taking the replied-to message from privateChatId,
            // the admin's chat.
            CopyMessage copy = new CopyMessage(String.valueOf(chatId), String.valueOf(privateChatId), replyToMessage.getMessageId());
            sender.sendCopy(copy);
        } catch (Exception e) {
            log.error("发送私人(" + chatId + ")消息失败", e);
            // The chat id is set explicitly so the failure notice goes to the admin's chat.
            responseMsg.setChatId(privateChatId);
            responseMsg.setText("机器人发送消息给个人失败，可能机器人被玩家阻止");
            sender.send(responseMsg);
        }
    }

    /**
     * Rejects a blank argument and more than one token, then requires the single token to pass
     * NumberUtils.isNumber.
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
        return "/sendUser";
    }

    @Override
    public String cmdDesc(Locale locale) {
        return "发布消息";
    }

}

/*
 * Handles "/invite <chatId>" by asking Telegram to export an invite link for that chat and
 * replying with the link text. validateFormat must pass before parseCmd is called, and both apply
 * the same trim-and-split to the text after the command. generateInviteUrl is protected so that
 * InviteLinkAllCommand can call it for each cached chat.
 */
package com.brabevia.game_bot.games.admincmd;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.groupadministration.ExportChatInviteLink;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Update;

@Component
public class InviteLinkCommand extends AdminBaseCommand {
    private static final Logger log = LoggerFactory.getLogger(InviteLinkCommand.class);

    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {

        String text = update.getMessage().getText();

        if (!this.validateFormat(text)) {
            responseMsg.setText("发送消息指令格式如下：\n/invite <群组id>");
            sender.send(responseMsg);
            return;
        }

        // parseCmd repeats the trim and split and takes the first token without checking it again;
        // it relies on validateFormat having returned true.
        long chatId = this.parseCmd(text);

        try {
            responseMsg.setText(this.generateInviteUrl(chatId));
            sender.send(responseMsg);

        }catch (Exception e) {
            log.error("获取群id(" + chatId + ")链接失败", e);
            responseMsg.setText("发送消息指令格式如下：\n/invite <群组id>");
            sender.send(responseMsg);
        }

    }

    protected String generateInviteUrl(long chatId) throws Exception {
        ExportChatInviteLink exportChatInviteLink = new ExportChatInviteLink();

        exportChatInviteLink.setChatId(chatId);

        // Runs the ExportChatInviteLink method synchronously through the bot client and returns
        // the link string; a Telegram error reaches the caller as an exception.
        return sender.getClient().execute(exportChatInviteLink);
    }


    protected boolean validateFormat(String text) {
        // substringAfter keeps the text after the first occurrence of the command, so "/invite
        // -100123" gives " -100123", which is trimmed to "-100123".
        String trimd = StringUtils.trim(StringUtils.substringAfter(text, this.command()));

        if (StringUtils.isBlank(trimd)) return false;

        String[] split = trimd.split("\\s+");

        // Exactly one whitespace-separated token is allowed; "/invite 1 2" splits into two tokens
        // and is rejected.
        if (split.length != 1) return false;


        String idText = split[0];

        return NumberUtils.isNumber(idText);
    }


    protected Long parseCmd(String text) {
        String trimd = StringUtils.trim(StringUtils.substringAfter(text, this.command()));

        String[] split = trimd.split("\\s+");

        String chatId = split[0];


        return Long.parseLong(chatId);
    }

    @Override
    public String command() {
        return "/invite";
    }

    @Override
    public String cmdDesc(Locale locale) {
        return "获取群链接";
    }
}

/*
 * Answers the "/keywords" command name with the invite-link flow. It validates that one numeric
 * token follows the command, parses it as a chat id, exports that chat's invite link through the
 * bot client and replies with the link. Its helpers have the same bodies as InviteLinkCommand's,
 * but they are declared here because this class extends AdminBaseCommand directly.
 */
package com.brabevia.game_bot.games.admincmd;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.telegram.telegrambots.meta.api.methods.groupadministration.ExportChatInviteLink;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Update;

public class KeyWordsLotteryCommand extends AdminBaseCommand {

    private static final Logger log = LoggerFactory.getLogger(KeyWordsLotteryCommand.class);

    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {

        String text = update.getMessage().getText();

        if (!this.validateFormat(text)) {
            responseMsg.setText("发送消息指令格式如下：\n/invite <群组id>");
            sender.send(responseMsg);
            return;
        }

        // This runs only after validateFormat returned true; the Long from parseCmd is unboxed
        // into a long.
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

        // The client call returns the exported link as a plain string; any Telegram error
        // propagates as an exception.
        return sender.getClient().execute(exportChatInviteLink);
    }


    protected boolean validateFormat(String text) {
        // For "/keywords 42" the text after the command is " 42", which is trimmed to "42".
        String trimd = StringUtils.trim(StringUtils.substringAfter(text, this.command()));

        if (StringUtils.isBlank(trimd)) return false;

        String[] split = trimd.split("\\s+");

        if (split.length != 1) return false;


        String idText = split[0];

        // NumberUtils.isNumber decides acceptance: "-100123" passes and "abc" fails.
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
        return "/keywords";
    }

    @Override
    public String cmdDesc(Locale locale) {
        return "设置关键字";
    }
}

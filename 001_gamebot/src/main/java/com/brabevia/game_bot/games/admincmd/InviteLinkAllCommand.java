/*
 * Replies to the /inviteAll admin command with an HTML list of invite links, one for each chat id
 * held in DistributeMessageCommand's cache. It reuses generateInviteUrl from the parent
 * InviteLinkCommand. It overrides validateFormat so the command takes no arguments. A chat whose
 * link export throws is logged and skipped, so one failing chat does not stop the others.
 */
package com.brabevia.game_bot.games.admincmd;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Update;

@Component
public class InviteLinkAllCommand extends InviteLinkCommand {

    private static final Logger log = LoggerFactory.getLogger(InviteLinkAllCommand.class);


    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {

        String text = update.getMessage().getText();

        // Any text after "/inviteAll" fails validation, so "/inviteAll 123" gets the usage hint
        // instead of the list.
        if (!this.validateFormat(text)) {
            responseMsg.setText("发送消息指令格式如下：\n/inviteAll");
            sender.send(responseMsg);
            return;
        }

        try {
            StringBuilder sb = new StringBuilder();

            for (Long chatId : DistributeMessageCommand.cache.asMap().values()) {

                try {
                    String url = this.generateInviteUrl(chatId);
                    // Each line is the chat id, " => ", then an anchor whose visible text is an
                    // emoji and whose href is the exported link; this is why the parse mode is set
                    // to HTML below.
                    sb.append(chatId).append(" => ").append("<a href=\"" + url + "\">👉</a>").append("\r\n");
                }catch (Exception e) {
                    log.warn("获取群id(" + chatId + ")链接失败",e);
                }
            }

            // The builder is empty when the cache has no values or every export failed, so a plain
            // notice is sent instead.
            if (sb.length() == 0) {
                responseMsg.setText("暂无活跃群信息");
            }else {
                responseMsg.setParseMode("html");
                responseMsg.setDisableWebPagePreview(disableWebPreview);
                responseMsg.setText(sb.toString());
            }

            sender.send(responseMsg);

        } catch (Exception e) {
            log.error("获取所有群id对应的链接失败", e);
            responseMsg.setText("发送消息指令格式如下：\n/inviteAll");
            sender.send(responseMsg);
        }

    }

    @Override
    protected boolean validateFormat(String text) {
        // The check passes only when nothing but whitespace follows the command.
        String trimd = StringUtils.trim(StringUtils.substringAfter(text, this.command()));

        return StringUtils.isBlank(trimd);
    }

    @Override
    public String command() {
        return "/inviteAll";
    }

    @Override
    public String cmdDesc(Locale locale) {
        return "获取所有群链接";
    }
}

/*
 * Base class for commands that are allowed only in private chats, the inverse of the group-only
 * base. Any chat type that ChatUtil does not report as a group is accepted.
 */
package com.brabevia.game_bot.games;

import com.brabevia.game_bot.utils.ChatUtil;

import org.apache.commons.lang3.StringUtils;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;

public abstract class PrivateOnlyGame extends BaseGame {
    @Override
    protected boolean accept(String chatType) {
        if (ChatUtil.isGroupChat(chatType)) return false;
        return true;
    }

    @Override
    protected void setRejectInfo(SendMessage responseMsg) {
        String cmdDesc = cmdDesc();
        // A blank description falls back to a word meaning "current", so the warning still reads
        // as a full sentence.
        if (StringUtils.isBlank(cmdDesc)) cmdDesc = "当前";
        responseMsg.setText("❗️"+ cmdDesc +"命令只能私聊使用");
    }
}

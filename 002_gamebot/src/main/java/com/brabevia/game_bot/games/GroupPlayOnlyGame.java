/*
 * Base class for commands that are allowed only in group chats. Any chat type that ChatUtil
 * reports as a group is accepted, and every other chat gets a group-only notice.
 */
package com.brabevia.game_bot.games;

import com.brabevia.game_bot.utils.ChatUtil;

import org.telegram.telegrambots.meta.api.methods.send.SendMessage;

public abstract class GroupPlayOnlyGame extends BaseGame {
    @Override
    protected boolean accept(String chatType) {
        if (ChatUtil.isGroupChat(chatType)) return true;
        return false;
    }

    @Override
    protected void setRejectInfo(SendMessage responseMsg) {
        responseMsg.setText("此命令只有在群组中有效");
    }
}

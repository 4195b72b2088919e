package com.brabevia.game_bot.games;

import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.utils.ChatUtil;

import java.util.Locale;

import org.telegram.telegrambots.meta.api.methods.send.SendMessage;

public abstract class GroupPlayOnlyGame extends BaseGame {

    @Override
    protected boolean accept(String chatType) {
        // Accepts only group chat types. Every other type gets the group-only hint.
        return ChatUtil.isGroupChat(chatType);
    }

    @Override
    protected void setRejectInfo(SendMessage responseMsg, Locale locale) {
        responseMsg.setText(I18nUtils.getMessage(LanCode.HINT_GROUP_ONLY, locale));
    }
}

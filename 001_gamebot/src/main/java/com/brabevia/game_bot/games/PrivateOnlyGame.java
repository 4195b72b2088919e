package com.brabevia.game_bot.games;

import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.utils.ChatUtil;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;

public abstract class PrivateOnlyGame extends BaseGame {

    @Override
    protected boolean accept(String chatType) {
        // Anything that is not a group counts as private, so unknown chat types are also accepted.
        return !ChatUtil.isGroupChat(chatType);
    }

    @Override
    protected void setRejectInfo(SendMessage responseMsg, Locale locale) {
        String cmdDesc = cmdDesc(locale);
        // The template is used unformatted when there is no description, and with one description
        // argument otherwise.
        if(StringUtils.isBlank(cmdDesc)){
            responseMsg.setText(I18nUtils.getMessage(LanCode.HINT_PRIVATE_ONLY, locale));
        }else {
            responseMsg.setText(String.format(I18nUtils.getMessage(LanCode.HINT_PRIVATE_ONLY, locale), cmdDesc));
        }
    }
}

/*
 * Stores a language choice for either a group or a private chat and confirms it. The chat kind is
 * chosen by the sign of the chat id, and the confirmation text is looked up by the chosen language
 * code.
 */
package com.brabevia.game_bot.doudizhu.callback.impl;

import com.brabevia.game_bot.doudizhu.callback.entity.SetLanEntity;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.utils.LocaleUtil;

import java.util.Locale;

import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.Update;

/**
 * 设置语言处理类
 */
@Component
public class SetLanguageCallback extends BaseCallbackHandler<SetLanEntity> {

    @Override
    public String type() {
        return "/setlanguage";
    }

    @Override
    public Class<SetLanEntity> getDataType() {
        return SetLanEntity.class;
    }

    @Override
    public void handle(Update update,SetLanEntity data) {
        Integer messageId = update.getCallbackQuery().getMessage().getMessageId();

        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        // The language string from the button data is converted to a Locale before it is stored.
        Locale locale = LocaleUtil.fromLan(data.getLan());

        // The language menu message is deleted before the setting is saved.
        ddzMessageSender.deleteMessage(chatId,messageId);

        // Telegram group chats have negative ids, so a negative chatId stores a group setting and
        // a positive one stores a per-user setting.
        if (chatId < 0){
            // 群组
            sysConfigService.setGroupLan(chatId,locale);

            // The reply comes from a separate map for groups. If the code has no entry, get
            // returns null.
            ddzMessageSender.send(ddzMessageSender.buildSend(LanCode.responseLanMap.get(data.getLan()),chatId.toString()));
            return;
        }

        sysConfigService.setUserLan(chatId,locale);
        ddzMessageSender.send(ddzMessageSender.buildSend(LanCode.responseLanPrivateMap.get(data.getLan()),chatId.toString()));
    }

    /**
     * The type field is set explicitly to the same route string that type() returns.
     */
    public static String buildData(String lan,Long chatId){
        SetLanEntity setLanEntity = new SetLanEntity();
        setLanEntity.setType("/setlanguage");
        setLanEntity.setLan(lan);
        setLanEntity.setChatId(chatId);
        return setLanEntity.toJson();
    }
}

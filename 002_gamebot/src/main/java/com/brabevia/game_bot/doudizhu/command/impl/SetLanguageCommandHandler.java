/*
 * Answers the language command in both private and group chats with one prompt repeated in eight
 * languages. Below it sits an inline keyboard with one button per supported language. Each
 * button's callback data carries the chosen code and the chat id for the set-language callback to
 * act on.
 */
package com.brabevia.game_bot.doudizhu.command.impl;

import com.brabevia.game_bot.doudizhu.callback.impl.SetLanguageCallback;
import com.brabevia.game_bot.doudizhu.command.CommandHandler;
import com.brabevia.game_bot.doudizhu.utils.ButtonFactory;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.utils.RetryUtil;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Chat;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardButton;

@Component
public class SetLanguageCommandHandler extends BaseCommandHandler implements CommandHandler {

    @Override
    public void handleGroup(Update update) {
        handle(update);
    }

    @Override
    public void handlePrivate(Update update) {
        handle(update);
    }

    /**
     * Both entry points share this path, so the prompt is the same whatever the chat type.
     */
    private void handle(Update update) {
        Chat chat = update.getMessage().getChat();
        Long chatId = chat.getId();

        StringBuilder sb = new StringBuilder();
        // The prompt is fixed text sent as is, without any per-user translation lookup.
        sb.append("请选择你偏好的语言").append("\n");
        sb.append("請選擇你偏好的語言").append("\n");
        sb.append("Please select your preferred language").append("\n");
        sb.append("あなたの希望する言語を選択してください").append("\n");
        sb.append("선호하는 언어를 선택하세요").append("\n");
        sb.append("Vui lòng chọn ngôn ngữ ưa thích của bạn").append("\n");
        sb.append("โปรดเลือกภาษาที่คุณต้องการ").append("\n");
        sb.append("Пожалуйста, выберите предпочитаемый язык");

        // The send is wrapped in RetryUtil's default retry policy.
        RetryUtil.executeWithDefaultRetry(
                () -> ddzMessageSender.send(
                        SendMessage.builder()
                                .chatId(chatId)
                                .text(sb.toString())
                                .replyMarkup(buildLanguageBord(chatId))
                                .build()
                )
        );
    }

    protected InlineKeyboardMarkup buildLanguageBord(Long chatId) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        // lanCodes, lanCodesDisplay and lanCodesFlag are read by the same index, so they must stay
        // the same length and order. Each language becomes its own row, labelled with the display
        // name followed by the flag.
        for(int i = 0; i < LanCode.lanCodes.size(); i++) {
            String lanCode = LanCode.lanCodes.get(i);
            String display = LanCode.lanCodesDisplay.get(i) + " " + LanCode.lanCodesFlag.get(i);
            rowsInline.add(ButtonFactory.callbackList(display, SetLanguageCallback.buildData(lanCode, chatId)));
        }
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    @Override
    public String command() {
        // The dispatcher matches this with or without the @botname suffix.
        return "/setlanguage";
    }
}

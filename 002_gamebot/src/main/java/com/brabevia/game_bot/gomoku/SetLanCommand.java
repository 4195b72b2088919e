/*
 * Handles /setlanguage in two phases. The command posts a prompt listing the request in several
 * languages, with a keyboard built for this chat id. The later button callback carries the chat id
 * and a language code. It deletes the prompt, stores the chat's locale through sysConfigService,
 * and sends the confirmation text matching that code.
 */
package com.brabevia.game_bot.gomoku;

import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.utils.LocaleUtil;
import com.brabevia.game_bot.utils.RetryUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.CallbackQuery;
import org.telegram.telegrambots.meta.api.objects.Chat;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;

/**
 * Gives the bean an explicit name instead of the default one derived from the simple class name.
 */
@Component("SetLanCommand_gomoku")
public class SetLanCommand extends BaseGomokuHandler implements GomokuHandler {


    @Override
    public void execute(Update update) {

        Message message = update.getMessage();

        Chat chat = message.getChat();
        Long chatId = chat.getId();


        SendMessage responseMsg = new SendMessage();

        StringBuilder sb = new StringBuilder();
        sb.append("请选择你偏好的语言").append("\n");
        sb.append("請選擇你偏好的語言").append("\n");
        sb.append("Please select your preferred language").append("\n");
        sb.append("あなたの希望する言語を選択してください").append("\n");
        sb.append("선호하는 언어를 선택하세요").append("\n");
        sb.append("Vui lòng chọn ngôn ngữ ưa thích của bạn").append("\n");
        sb.append("โปรดเลือกภาษาที่คุณต้องการ").append("\n");
        sb.append("Пожалуйста, выберите предпочитаемый язык");

        responseMsg.setChatId(chatId);
        responseMsg.setText(sb.toString());
        responseMsg.setReplyMarkup(buildLanguageBord(String.valueOf(chatId)));
        // Sending is wrapped in RetryUtil with arguments 3 and 2000L, so a failed send can be
        // attempted again.
        RetryUtil.executeWithRetry(() -> messageSender.send(responseMsg), 3, 2000L);

    }

    @Override
    public void executeCallBack(Update update) {
        CallbackQuery callbackQuery = update.getCallbackQuery();
        Message message = callbackQuery.getMessage();


        Integer messageId = message.getMessageId();

        String data = callbackQuery.getData();

        Pair<String, String> pair = parse(data);
        String chatId = String.valueOf(message.getChatId());
        // A payload whose chat id differs from the chat holding the button is ignored without any
        // answer.
        if (!chatId.equals(pair.getLeft())) {
            return;
        }
        String lanCode = pair.getRight();

        // The prompt is deleted before the language is stored, so the keyboard disappears even if
        // the later steps fail.
        RetryUtil.executeWithDefaultRetry(() -> messageSender.deleteMessage(chatId, messageId.intValue()));


        sysConfigService.setGroupLan(chatId, LocaleUtil.fromLan(lanCode));
        SendMessage lanSetSuccess = new SendMessage();
        lanSetSuccess.setChatId(chatId);

        // The confirmation is looked up by the raw code from the payload, not by the converted
        // locale.
        lanSetSuccess.setText(LanCode.responseLanMap.get(lanCode));

        RetryUtil.executeWithDefaultRetry(() -> messageSender.send(lanSetSuccess));


    }


    /**
     * Expects "/setlanguage^chatId^code". Fewer than three non-empty tokens makes the index access
     * throw.
     */
    private Pair<String, String> parse(String callBackData) {

        String[] split = StringUtils.split(callBackData, "^");

        String chatId = split[1];
        String code = split[2];

        return Pair.of(chatId, code);

    }

    @Override
    public boolean tryMatchCallBack(String botName, String callBackData) {
        return StringUtils.startsWith(callBackData, cmd() + "^");
    }

    @Override
    public String cmd() {
        return "/setlanguage";
    }
}

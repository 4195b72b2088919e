/*
 * Lets a chat pick its language in two steps. The command posts a multilingual prompt with a
 * keyboard built for this chat id. Pressing a button yields callback data starting with
 * "/setlanguage^". executeCallBack parses that data, deletes the prompt, stores the chosen locale
 * for the chat and sends a confirmation looked up by the raw language code.
 */
package com.brabevia.game_bot.reversi;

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

@Component("SetLanCommand_hb")
public class SetLanCommand extends BaseReversiHandler implements ReversiHandler {

    @Override
    public void execute(Update update) {
        Chat chat = update.getMessage().getChat();
        Long chatId = chat.getId();
        SendMessage responseMsg = new SendMessage();
        String text = "请选择你偏好的语言\n" +
                "請選擇你偏好的語言\n" +
                "Please select your preferred language\n" +
                "あなたの希望する言語を選択してください\n" +
                "선호하는 언어를 선택하세요\n" +
                "Vui lòng chọn ngôn ngữ ưa thích của bạn\n" +
                "โปรดเลือกภาษาที่คุณต้องการ\n" +
                "Пожалуйста, выберите предпочитаемый язык";
        responseMsg.setChatId(chatId);
        responseMsg.setText(text);
        responseMsg.setReplyMarkup(buildLanguageBord(String.valueOf(chatId)));
        // Sent through RetryUtil with a count of 3 and a 2000 ms delay argument, unlike the
        // callback path, which uses the default retry.
        RetryUtil.executeWithRetry(() -> messageSender.send(responseMsg), 3, 2000L);
    }

    @Override
    public void executeCallBack(Update update) {
        CallbackQuery callbackQuery = update.getCallbackQuery();
        Message message = callbackQuery.getMessage();
        Integer messageId = message.getMessageId();
        String data = callbackQuery.getData();
        Pair<String, String> pair = parse(data);
        // The chat id used here comes from the message holding the button, not from the callback
        // data.
        String chatId = String.valueOf(message.getChatId());
        String lanCode = pair.getRight();
        // The prompt is deleted before the language is saved, so it cannot be pressed again while
        // the setting is stored.
        RetryUtil.executeWithDefaultRetry(() -> messageSender.deleteMessage(chatId, messageId));

        sysConfigService.setGroupLan(chatId, LocaleUtil.fromLan(lanCode));
        SendMessage lanSetSuccess = new SendMessage();
        lanSetSuccess.setChatId(chatId);
        // The confirmation text is looked up by the raw code from the callback, not by the
        // converted locale.
        lanSetSuccess.setText(LanCode.responseLanMap.get(lanCode));
        RetryUtil.executeWithDefaultRetry(() -> messageSender.send(lanSetSuccess));
    }

    private Pair<String, String> parse(String callBackData) {
        // Expects "cmd^chatId^code", so "/setlanguage^-100^en" gives (-100, en). StringUtils.split
        // collapses adjacent separators, and fewer than three tokens throws
        // ArrayIndexOutOfBoundsException.
        String[] split = StringUtils.split(callBackData, "^");
        String chatId = split[1];
        String code = split[2];
        return Pair.of(chatId, code);
    }

    @Override
    public boolean tryMatchCallBack(String botName, String callBackData) {
        // Callback data must start with the command followed by "^". The bot name is not checked.
        return StringUtils.startsWith(callBackData, cmd() + "^");
    }

    @Override
    public String cmd() {
        return "/setlanguage";
    }
}

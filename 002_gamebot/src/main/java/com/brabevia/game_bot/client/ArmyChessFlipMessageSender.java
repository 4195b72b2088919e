/*
 * Builds Telegram Bot API requests and runs them through the injected DefaultAbsSender. buildSend
 * and buildAnswer only assemble request objects. send and the sendPhoto overloads execute requests
 * and rethrow any failure as a RuntimeException after logging it. edit, editKeyBoard and answer
 * log failures and continue, while deleteMessage reports failure by returning false. Photos come
 * from a private buildPhoto, which either wraps a stream under a fixed file name or refers to a
 * file by its identifier string.
 */
package com.brabevia.game_bot.client;

import java.io.InputStream;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.telegram.telegrambots.bots.DefaultAbsSender;
import org.telegram.telegrambots.meta.api.methods.AnswerCallbackQuery;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.methods.send.SendPhoto;
import org.telegram.telegrambots.meta.api.methods.updatingmessages.DeleteMessage;
import org.telegram.telegrambots.meta.api.methods.updatingmessages.EditMessageReplyMarkup;
import org.telegram.telegrambots.meta.api.methods.updatingmessages.EditMessageText;
import org.telegram.telegrambots.meta.api.objects.InputFile;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;
import org.telegram.telegrambots.meta.exceptions.TelegramApiException;

@Slf4j
public class ArmyChessFlipMessageSender {

    /**
     * Executes every request. It is set once by the constructor.
     */
    private DefaultAbsSender client;

    public ArmyChessFlipMessageSender(DefaultAbsSender client) {
        this.client = client;
    }

    /**
     * Full builder that the four shorter overloads delegate to. A blank or null parseMode leaves
     * the text unformatted, and null replyMessageId or keyboard leaves those unset. Link previews
     * are disabled only when enableParseWeb is false, and every overload passes true, so only this
     * form can suppress them.
     */
    public SendMessage buildSend(String message, String chatId, Integer replyMessageId, String parseMode, boolean enableParseWeb, InlineKeyboardMarkup inlineKeyboardMarkup) {
        SendMessage sendMessage = new SendMessage();
        sendMessage.setChatId(chatId);
        sendMessage.setText(message);
        if (StringUtils.isNotBlank(parseMode)) {
            sendMessage.setParseMode(parseMode);
        }
        if (!enableParseWeb) {
            sendMessage.setDisableWebPagePreview(true);
        }
        if (replyMessageId != null) {
            sendMessage.setReplyToMessageId(replyMessageId);
        }
        if (inlineKeyboardMarkup != null) {
            sendMessage.setReplyMarkup(inlineKeyboardMarkup);
        }
        return sendMessage;
    }

    public AnswerCallbackQuery buildAnswer(String text, String callbackQueryId) {
        AnswerCallbackQuery answer = new AnswerCallbackQuery();
        answer.setCallbackQueryId(callbackQueryId);
        answer.setText(text);
        // Makes Telegram show a dialog the user must dismiss, rather than a brief notice.
        answer.setShowAlert(true);
        return answer;
    }

    public SendMessage buildSend(String message, String chatId) {
        return buildSend(message, chatId, null, null, true, null);
    }

    public SendMessage buildSend(String message, String chatId, InlineKeyboardMarkup inlineKeyboardMarkup) {
        return buildSend(message, chatId, null, null, true, inlineKeyboardMarkup);
    }

    public SendMessage buildSend(String message, String chatId, Integer replyMessageId) {
        return buildSend(message, chatId, replyMessageId, null, true, null);
    }

    public SendMessage buildSend(String message, String chatId, Integer replyMessageId, InlineKeyboardMarkup inlineKeyboardMarkup) {
        return buildSend(message, chatId, replyMessageId, null, true, inlineKeyboardMarkup);
    }

    public Message send(SendMessage response) {
        try {
            // Any exception, checked TelegramApiException or not, is logged and rethrown unchecked
            // with the original as its cause.
            return client.execute(response);
        } catch (Exception ex) {
            log.error("send message occurs error: ", ex);
            throw new RuntimeException(ex);
        }
    }

    public Message sendPhoto(SendPhoto response) {
        try {
            return client.execute(response);
        } catch (Exception ex) {
            log.error("send message occurs error: ", ex);
            throw new RuntimeException(ex);
        }
    }

    public Message sendPhoto(Long chatId, InputStream inputStream, String caption, boolean up) {
        try {
            // buildPhoto runs inside the try, so a NullPointerException from a null chatId is also
            // logged and wrapped.
            return client.execute(buildPhoto(chatId, inputStream, caption, null, up));
        } catch (Exception ex) {
            log.error("send message occurs error: ", ex);
            throw new RuntimeException(ex);
        }
    }

    public Message sendPhoto(Long chatId, InputStream inputStream, String caption, String parseMode, boolean up) {
        try {
            return client.execute(buildPhoto(chatId, inputStream, caption, parseMode, up));
        } catch (Exception ex) {
            log.error("send message occurs error: ", ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Same as the five-argument form, with up fixed to false.
     */
    public Message sendPhoto(Long chatId, InputStream inputStream, String caption, String parseMode) {
        try {
            return client.execute(buildPhoto(chatId, inputStream, caption, parseMode, false));
        } catch (Exception ex) {
            log.error("send message occurs error: ", ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Refers to a file by an identifier string that Telegram accepts as a file_id or URL, so no
     * bytes are uploaded.
     */
    public Message sendPhoto(Long chatId, String fileId) {
        try {
            return client.execute(buildPhoto(chatId, fileId));
        } catch (Exception ex) {
            log.error("send message occurs error: ", ex);
            throw new RuntimeException(ex);
        }
    }

    private SendPhoto buildPhoto(Long chatId, InputStream inputStream, String caption, String parseMode, boolean up) {
        SendPhoto sendPhoto = new SendPhoto();
        sendPhoto.setChatId(chatId.toString());
        // Every stream upload is named 36.png. The stream is handed to InputFile here and is not
        // read by this method.
        InputFile photo = new InputFile(inputStream, "36.png");
        sendPhoto.setPhoto(photo);
        // Caption and parse mode are set only when non-blank, never sent empty.
        if (org.apache.commons.lang3.StringUtils.isNotBlank(caption)) {
            sendPhoto.setCaption(caption);
        }
        if (org.apache.commons.lang3.StringUtils.isNotBlank(parseMode)) {
            sendPhoto.setParseMode(parseMode);
        }
        return sendPhoto;
    }

    private SendPhoto buildPhoto(Long chatId, String fileId) {
        SendPhoto sendPhoto = new SendPhoto();
        sendPhoto.setChatId(chatId.toString());
        InputFile photo = new InputFile(fileId);
        sendPhoto.setPhoto(photo);
        return sendPhoto;
    }

    /**
     * Failures are only logged, so the caller cannot tell whether the edit took effect.
     */
    public void edit(EditMessageText response) {
        try {
            client.execute(response);
        } catch (Exception ex) {
            log.error("edit message text occurs error: ", ex);
        }
    }

    /**
     * Replaces only the inline keyboard. Errors are logged under the same text as edit and then
     * dropped.
     */
    public void editKeyBoard(EditMessageReplyMarkup response) {
        try {
            client.execute(response);
        } catch (Exception ex) {
            log.error("edit message text occurs error: ", ex);
        }
    }

    public void answer(AnswerCallbackQuery response) {
        try {
            client.execute(response);
        } catch (Exception ex) {
            log.error("answer callback occurs error: ", ex);
        }
    }

    /**
     * Returns Telegram's Boolean result, or false when a TelegramApiException is caught. Other
     * exceptions propagate.
     */
    public boolean deleteMessage(long chatId, int messageId) {
        DeleteMessage deleteMessage = new DeleteMessage();
        deleteMessage.setChatId(String.valueOf(chatId));
        deleteMessage.setMessageId(messageId);

        try {
            Boolean success = client.execute(deleteMessage);
            log.info("消息已删除，ChatId = {}, Message ID: {}", chatId, messageId);
            return success;
        } catch (TelegramApiException e) {
            log.error("delete message occurs error: ", e);
            return false;
        }
    }

}

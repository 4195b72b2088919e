/*
 * Builds Telegram Bot API request objects (text messages, callback answers, text edits, photos,
 * deletions) and executes them through the injected bot client. Callers usually get a request from
 * a build method, adjust it if needed, then pass it to send, edit or answer; the photo and delete
 * methods build and execute in one step. Failures are handled differently by kind: sending methods
 * log and rethrow as RuntimeException, edit and answer methods log and swallow, and deleteMessage
 * reports failure as false. Apart from the logger and client the class keeps no state between
 * calls.
 */
package com.brabevia.game_bot.client;

import java.io.InputStream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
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

/**
 * <p>
 * Telegram消息发送
 * </p>
 */
@Component
public class DdzMessageSender {

    private final static Logger log = LoggerFactory.getLogger(DdzMessageSender.class);

    /**
     * Field-injected by Spring after construction; every request in this class is executed through
     * it, so an instance created with new outside the container has no client to call.
     */
    @Autowired
    private TelegramDdzBotClient client;

    /**
     * General builder that all shorter overloads delegate to; nothing is sent here. Optional
     * settings apply only when given: a blank parseMode leaves plain text, a null replyMessageId
     * makes a standalone message, and a null keyboard attaches none. enableParseWeb is inverted
     * into the disable flag, so false turns link previews off and true leaves Telegram's default.
     */
    public SendMessage buildSend(String message, String chatId,
                                 Integer replyMessageId, String parseMode, boolean enableParseWeb,
                                 InlineKeyboardMarkup inlineKeyboardMarkup) {
        SendMessage sendMessage = new SendMessage();
        sendMessage.setChatId(chatId);
        sendMessage.setText(message);
        if (StringUtils.isNotBlank(parseMode)) {
            sendMessage.setParseMode(parseMode);
        }
        if ( !enableParseWeb ) {
            sendMessage.setDisableWebPagePreview(true);
        }
        if ( replyMessageId != null ) {
            sendMessage.setReplyToMessageId(replyMessageId);
        }
        if ( inlineKeyboardMarkup != null ) {
            sendMessage.setReplyMarkup(inlineKeyboardMarkup);
        }
        return sendMessage;
    }

    /**
     * The returned answer takes effect only once passed to answer(); the query id must come from
     * the callback update being handled.
     */
    public AnswerCallbackQuery buildAnswer(String text, String callbackQueryId) {
        AnswerCallbackQuery answer = new AnswerCallbackQuery();
        answer.setCallbackQueryId(callbackQueryId);
        answer.setText(text);
        // 弹出模式
        answer.setShowAlert(true);
        return answer;
    }
    /**
     * Sets chat, text and keyboard (a null keyboard is stored as null, meaning none) but no
     * message id, so the caller must set which message to edit before passing the result to edit.
     */
    public EditMessageText buildEdit(String message, String chatId,  InlineKeyboardMarkup inlineKeyboardMarkup) {
        EditMessageText editMessageText=new EditMessageText();
        editMessageText.setChatId(chatId);
        editMessageText.setText(message);
        editMessageText.setReplyMarkup(inlineKeyboardMarkup);
        return editMessageText;
    }

    /**
     * These shortcuts all pass a null parseMode and enableParseWeb=true, so text is sent plain
     * with previews at Telegram's default; for example buildSend("hi", "123", 42) yields a reply
     * to message 42 in chat 123 with no keyboard.
     */
    public SendMessage buildSend(String message, String chatId) {
        return buildSend(message, chatId, null, null, true, null);
    }

    public SendMessage buildSend(String message, String chatId, InlineKeyboardMarkup inlineKeyboardMarkup) {
        return buildSend(message, chatId, null, null, true, inlineKeyboardMarkup);
    }

    public SendMessage buildSend(String message, String chatId, Integer replyMessageId) {
        return buildSend(message, chatId, replyMessageId, null, true, null);
    }

    public SendMessage buildSend(String message, String chatId,
                                 Integer replyMessageId, InlineKeyboardMarkup inlineKeyboardMarkup) {
        return buildSend(message, chatId, replyMessageId, null, true, inlineKeyboardMarkup);
    }

    /**
     * 发送文字消息
     */
    public Message send(SendMessage response) {
        // Any failure, including a Telegram API error, is logged and rethrown unchecked, so
        // callers that need the returned Message (for its id in a later edit or delete) must be
        // ready for a RuntimeException.
        try {
            return client.execute(response);
        } catch (Exception ex) {
            log.error("send message occurs error: ", ex);
            throw new RuntimeException(ex);
        }
    }
    /**
     * Same error contract as send, for a photo request the caller built fully.
     */
    public Message sendPhoto(SendPhoto response) {
        try {
            return client.execute(response);
        } catch (Exception ex) {
            log.error("send message occurs error: ", ex);
            throw new RuntimeException(ex);
        }
    }
    /**
     * 发送图片文件
     */
    public Message sendPhoto(Long chatId, InputStream inputStream, String caption, boolean up) {
        // Uploads the stream with a caption and no parse mode, so any markup in the caption is
        // shown literally.
        try {
            return client.execute(
                    buildPhoto(chatId, inputStream,caption, null, up)
            );
        } catch (Exception ex) {
            log.error("send message occurs error: ", ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * 发送图片, 从输入流上传
     */
    public Message sendPhoto(Long chatId, InputStream inputStream, String caption, String parseMode) {
        // Same upload as above, but parseMode is applied to the caption so its formatting is
        // interpreted.
        try {
            return client.execute(
                    buildPhoto(chatId, inputStream, caption, parseMode, false)
            );
        } catch (Exception ex) {
            log.error("send message occurs error: ", ex);
            throw new RuntimeException(ex);
        }
    }
    /**
     * 发送图片, telegram 网络图片链接
     */
    public Message sendPhoto(Long chatId, String fileId) {
        // Sends by reference instead of uploading: fileId goes straight into InputFile, which
        // Telegram resolves as an existing file id or URL; no caption is set.
        try {
            return client.execute(
                    buildPhoto(chatId, fileId)
            );
        } catch (Exception ex) {
            log.error("send message occurs error: ", ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * A null chatId makes toString throw NullPointerException; because the public callers build
     * inside their try, it surfaces as the same logged RuntimeException as an API failure. A blank
     * caption or parseMode is skipped, so "" sends no caption.
     */
    private SendPhoto buildPhoto (Long chatId, InputStream inputStream, String caption, String parseMode,  boolean up) {
        SendPhoto sendPhoto = new SendPhoto();
        sendPhoto.setChatId(chatId.toString());
        // Every upload carries this fixed file name; the stream is read only when execute runs, so
        // it must stay open until then.
        InputFile photo=new InputFile(inputStream,"36.png");
        sendPhoto.setPhoto(photo);
        if ( StringUtils.isNotBlank(caption) ) {
            sendPhoto.setCaption(caption);
        }
        if ( StringUtils.isNotBlank(parseMode) ) {
            sendPhoto.setParseMode(parseMode);
        }
        return sendPhoto;
    }
    private SendPhoto buildPhoto (Long chatId,  String fileId) {
        SendPhoto sendPhoto = new SendPhoto();
        sendPhoto.setChatId(chatId.toString());
        InputFile photo=new InputFile(fileId);
        sendPhoto.setPhoto(photo);

        return sendPhoto;
    }

    /**
     * 编辑文字消息
     */
    public void edit(EditMessageText response) {
        // Failures, such as Telegram rejecting text identical to the current text, are only
        // logged, so callers cannot tell whether the edit happened.
        try {
            client.execute(response);
        } catch (Exception ex) {
            log.error("edit message text occurs error: ", ex);
        }
    }
    /**
     * Replaces only the inline keyboard of an existing message; failures are logged with the same
     * text as edit and swallowed.
     */
    public void editKeyBoard(EditMessageReplyMarkup response) {
        try {
            client.execute(response);
        } catch (Exception ex) {
            log.error("edit message text occurs error: ", ex);
        }
    }

    /**
     * 应答回调查询
     */
    public void answer(AnswerCallbackQuery response) {
        // Failures, for example an expired query id, are logged and swallowed so the handler that
        // called this keeps running.
        try {
            client.execute(response);
        } catch (Exception ex) {
            log.error("answer callback occurs error: ", ex);
        }
    }


    /**
     * Returns Telegram's Boolean result, or false when execute throws TelegramApiException; other
     * runtime exceptions are not caught and reach the caller. The info log runs whenever execute
     * returns without throwing.
     */
    public boolean deleteMessage(long chatId, int messageId) {
        DeleteMessage deleteMessage = new DeleteMessage();
        deleteMessage.setChatId(String.valueOf(chatId));
        deleteMessage.setMessageId( messageId);
        boolean success;
        try {
            success = client.execute(deleteMessage);
            log.info("消息已删除，ChatId = {}, Message ID: {}", chatId, messageId);
        } catch (TelegramApiException e) {
            log.error("delete message occurs error: ", e);
            success = false;
        }
        return success;
    }

}

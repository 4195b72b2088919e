/*
 * Builds Telegram Bot API requests and executes them through a DefaultAbsSender handed to the
 * constructor, so each instance is bound to whichever sender object creates it. Build methods only
 * assemble requests; send, edit, answer and the photo methods call the API. Sending failures are
 * logged and rethrown as RuntimeException, edit and answer failures are logged and swallowed, and
 * deleteMessage returns false on an API error. There is no text-edit builder here, so callers
 * assemble EditMessageText themselves.
 */
package com.brabevia.game_bot.client;

import java.io.InputStream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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

/**
 * <p>
 * Telegram消息发送
 * </p>
 */
public class GoFlipMessageSender {

    private final static Logger log = LoggerFactory.getLogger(GoFlipMessageSender.class);

    /**
     * Set once by the constructor; with a null sender, send and photo methods throw a wrapped
     * RuntimeException while deleteMessage throws a bare NullPointerException, since it catches
     * only TelegramApiException.
     */
    private DefaultAbsSender client;

    public GoFlipMessageSender(DefaultAbsSender defaultAbsSender) {
        this.client=defaultAbsSender;
    }


    /**
     * Full builder behind the overloads below; unset options stay off. A blank parseMode means
     * plain text, false for enableParseWeb disables link previews, and null reply id or keyboard
     * leaves those fields empty.
     */
    public SendMessage buildSend(String message, String chatId, Integer replyMessageId, String parseMode, boolean enableParseWeb, InlineKeyboardMarkup inlineKeyboardMarkup) {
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
     * Shown as an alert the user must dismiss; pass the result to answer() for it to reach
     * Telegram.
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
     * Shortcuts fix parseMode to null and keep previews at the default; buildSend("ok", "-100",
     * kb) gives a plain message with keyboard kb and no reply.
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
        // Wraps every failure unchecked after logging, so a failed send stops the caller unless it
        // catches RuntimeException.
        try {
            return client.execute(response);
        } catch (Exception ex) {
            log.error("send message occurs error: ", ex);
            throw new RuntimeException(ex);
        }
    }
    /**
     * Executes a photo request the caller built, with the same error contract as send.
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
        // Uploads from the stream with the caption shown literally, since no parse mode is passed.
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
        // Uploads from the stream and applies parseMode to the caption.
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
        // References an already-hosted image by id or URL through InputFile instead of uploading,
        // with no caption.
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
     * chatId must be non-null; toString on null throws inside the caller's try and becomes a
     * RuntimeException. Blank caption or parseMode are left unset.
     */
    private SendPhoto buildPhoto (Long chatId, InputStream inputStream, String caption, String parseMode,  boolean up) {
        SendPhoto sendPhoto = new SendPhoto();
        sendPhoto.setChatId(chatId.toString());
        // The stream is consumed only during execute and is given this fixed file name on every
        // upload.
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
        // Logged and swallowed, so a failed edit leaves the old text in place without telling the
        // caller.
        try {
            client.execute(response);
        } catch (Exception ex) {
            log.error("edit message text occurs error: ", ex);
        }
    }
    /**
     * Changes only the keyboard of an existing message; errors are swallowed like edit.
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
        // Errors are logged and dropped so callback handling carries on.
        try {
            client.execute(response);
        } catch (Exception ex) {
            log.error("answer callback occurs error: ", ex);
        }
    }


    /**
     * true or false comes from Telegram; a TelegramApiException is turned into false and logged,
     * while unchecked exceptions propagate.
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

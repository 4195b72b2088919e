/*
 * Assembles Telegram Bot API requests and executes them through the DefaultAbsSender given at
 * construction. The build methods return unsent requests for callers to pass to send, edit or
 * answer, while the photo and delete methods build and execute together. Sending and photo
 * failures are logged and rethrown unchecked; edit, keyboard and callback failures are logged and
 * dropped; deleteMessage returns false on an API error. Besides the other senders' photo variants,
 * this one adds an upload overload taking both parseMode and the up flag.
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
public class GoMessageSender {

    private final static Logger log = LoggerFactory.getLogger(GoMessageSender.class);

    /**
     * Every request goes through this sender; it is assigned only in the constructor, so a null
     * argument makes each API call fail.
     */
    private DefaultAbsSender client;

    public GoMessageSender(DefaultAbsSender defaultAbsSender) {
        this.client=defaultAbsSender;
    }


    /**
     * Central builder for text messages. Options are applied only when meaningful: parseMode when
     * not blank, the preview-disable flag when enableParseWeb is false, and reply id and keyboard
     * when non-null.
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
     * Produces an alert-style answer for the given callback query id; it is sent only through
     * answer().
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
     * Convenience overloads that leave parseMode null and previews at the default; buildSend("go",
     * "7", 15, kb) replies to message 15 in chat 7 with keyboard kb.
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
        // Logs and rethrows any failure as RuntimeException, so a missing chat or bad markup
        // aborts the caller rather than returning null.
        try {
            return client.execute(response);
        } catch (Exception ex) {
            log.error("send message occurs error: ", ex);
            throw new RuntimeException(ex);
        }
    }
    /**
     * Same error handling as send, for a photo request the caller built.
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
        // Uploads from the stream without a parse mode, so caption markup is not interpreted.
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
    public Message sendPhoto(Long chatId, InputStream inputStream, String caption, String parseMode,  boolean up) {
        // Like the overload below, but the caller supplies the up flag instead of the fixed false.
        try {
            return client.execute(
                    buildPhoto(chatId, inputStream, caption, parseMode, up)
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
        // Uploads with parseMode applied to the caption and up fixed to false.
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
        // Uses fileId as an existing Telegram file id or URL rather than uploading bytes; no
        // caption is added.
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
     * A null chatId throws NullPointerException at toString, which the public callers turn into a
     * logged RuntimeException. Blank caption or parseMode are not set, so "" sends none.
     */
    private SendPhoto buildPhoto (Long chatId, InputStream inputStream, String caption, String parseMode,  boolean up) {
        SendPhoto sendPhoto = new SendPhoto();
        sendPhoto.setChatId(chatId.toString());
        // The stream is read only when execute runs, so it must stay open until then; every upload
        // uses this same file name.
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
        // Edit failures are logged and ignored, leaving the message unchanged with no signal to
        // the caller.
        try {
            client.execute(response);
        } catch (Exception ex) {
            log.error("edit message text occurs error: ", ex);
        }
    }
    /**
     * Swaps only the inline keyboard of an existing message; errors are logged and swallowed like
     * edit.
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
        // Errors such as an expired callback id are logged and ignored so processing continues.
        try {
            client.execute(response);
        } catch (Exception ex) {
            log.error("answer callback occurs error: ", ex);
        }
    }


    /**
     * Returns Telegram's Boolean result, or false if execute throws TelegramApiException;
     * unchecked exceptions still reach the caller.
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

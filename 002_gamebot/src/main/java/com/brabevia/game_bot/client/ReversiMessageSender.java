/*
 * Builds and runs Telegram requests for text messages, photos, callback answers, edits, deletions
 * and chat-member lookups through one injected sender. Callers first assemble requests with
 * buildSend or buildAnswer and then execute them with send or answer. Photo helpers build the
 * upload themselves before executing it. Send and photo failures surface as RuntimeException, edit
 * and answer failures are only logged, and deletion and member lookup report failure through their
 * return values.
 */
package com.brabevia.game_bot.client;

import com.brabevia.game_bot.enums.MemberStatus;

import java.io.InputStream;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.telegram.telegrambots.bots.DefaultAbsSender;
import org.telegram.telegrambots.meta.api.methods.AnswerCallbackQuery;
import org.telegram.telegrambots.meta.api.methods.groupadministration.GetChatMember;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.methods.send.SendPhoto;
import org.telegram.telegrambots.meta.api.methods.updatingmessages.DeleteMessage;
import org.telegram.telegrambots.meta.api.methods.updatingmessages.EditMessageReplyMarkup;
import org.telegram.telegrambots.meta.api.methods.updatingmessages.EditMessageText;
import org.telegram.telegrambots.meta.api.objects.InputFile;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.chatmember.ChatMember;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;
import org.telegram.telegrambots.meta.exceptions.TelegramApiException;

@Slf4j
public class ReversiMessageSender {

    /**
     * All requests built here run on this sender, which is supplied once through the constructor.
     */
    private DefaultAbsSender client;

    public ReversiMessageSender(DefaultAbsSender client) {
        this.client = client;
    }

    /**
     * Creates a SendMessage without sending it. A blank parse mode, null reply id or null keyboard
     * leaves that field unset. Passing enableParseWeb as false sets disableWebPagePreview, while
     * true leaves Telegram's default preview behaviour.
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
        // As an alert, the text opens a dialog the user must dismiss rather than a short
        // notification.
        answer.setShowAlert(true);
        return answer;
    }

    /**
     * These overloads always use no parse mode and keep previews on. For example, buildSend(text,
     * id, keyboard) gives a plain message with buttons and no reply link.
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

    public SendMessage buildSend(String message, String chatId, Integer replyMessageId, InlineKeyboardMarkup inlineKeyboardMarkup) {
        return buildSend(message, chatId, replyMessageId, null, true, inlineKeyboardMarkup);
    }

    /**
     * The created message is returned. Any exception is logged and wrapped in a RuntimeException,
     * so a failed send never returns null.
     */
    public Message send(SendMessage response) {
        try {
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

    /**
     * Uploads the stream without a parse mode; the up flag is forwarded to buildPhoto.
     */
    public Message sendPhoto(Long chatId, InputStream inputStream, String caption, boolean up) {
        try {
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
     * Uses the same upload with up fixed to false.
     */
    public Message sendPhoto(Long chatId, InputStream inputStream, String caption, String parseMode) {
        try {
            return client.execute(buildPhoto(chatId, inputStream, caption, parseMode, false));
        } catch (Exception ex) {
            log.error("send message occurs error: ", ex);
            throw new RuntimeException(ex);
        }
    }

    public Message sendPhoto(Long chatId, String fileId) {
        try {
            return client.execute(buildPhoto(chatId, fileId));
        } catch (Exception ex) {
            log.error("send message occurs error: ", ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * The stream goes out under the file name "36.png". Caption and parse mode are attached only
     * when not blank.
     */
    private SendPhoto buildPhoto(Long chatId, InputStream inputStream, String caption, String parseMode, boolean up) {
        SendPhoto sendPhoto = new SendPhoto();
        sendPhoto.setChatId(chatId.toString());
        InputFile photo = new InputFile(inputStream, "36.png");
        sendPhoto.setPhoto(photo);
        if (StringUtils.isNotBlank(caption)) {
            sendPhoto.setCaption(caption);
        }
        if (StringUtils.isNotBlank(parseMode)) {
            sendPhoto.setParseMode(parseMode);
        }
        return sendPhoto;
    }

    /**
     * Sends a photo Telegram already holds by file id, without uploading bytes or setting a
     * caption.
     */
    private SendPhoto buildPhoto(Long chatId, String fileId) {
        SendPhoto sendPhoto = new SendPhoto();
        sendPhoto.setChatId(chatId.toString());
        InputFile photo = new InputFile(fileId);
        sendPhoto.setPhoto(photo);
        return sendPhoto;
    }

    /**
     * Errors are logged and swallowed, so callers cannot tell whether the edit happened.
     */
    public void edit(EditMessageText response) {
        try {
            client.execute(response);
        } catch (Exception ex) {
            log.error("edit message text occurs error: ", ex);
        }
    }

    public void editKeyBoard(EditMessageReplyMarkup response) {
        try {
            client.execute(response);
        } catch (Exception ex) {
            log.error("edit message text occurs error: ", ex);
        }
    }

    /**
     * A failed callback answer is logged and otherwise ignored.
     */
    public void answer(AnswerCallbackQuery response) {
        try {
            client.execute(response);
        } catch (Exception ex) {
            log.error("answer callback occurs error: ", ex);
        }
    }

    /**
     * 通用的删除消息方法
     *
     * @param chatId    聊天 ID
     * @param messageId 想删除的消息ID
     * @return 删除是否成功
     */
    public boolean deleteMessage(long chatId, int messageId) {
        // Converts the numeric id to text and delegates, so both overloads end in the same request
        // path.
        return deleteMessage(String.valueOf(chatId), messageId);
    }

    /**
     * 通用的删除消息方法
     *
     * @param chatId    聊天 ID
     * @param messageId 想删除的消息ID
     * @return 删除是否成功
     */
    public boolean deleteMessage(String chatId, int messageId) {
        // Accepts the chat id as text, so it is passed to Telegram without numeric parsing.
        DeleteMessage deleteMessage = new DeleteMessage();
        deleteMessage.setChatId(chatId);
        deleteMessage.setMessageId(messageId);
        boolean success;
        try {
            // Gives Telegram's success flag, or false when a TelegramApiException is thrown. Other
            // runtime exceptions propagate to the caller.
            success = client.execute(deleteMessage);
            log.info("消息已删除，ChatId = {}, Message ID: {}", chatId, messageId);
        } catch (TelegramApiException e) {
            log.error("delete message occurs error: ", e);
            success = false;
        }
        return success;
    }

    /**
     * Looks up the given user's chat status and reduces it to one of four MemberStatus values.
     */
    public MemberStatus isMemberAdmin(Long chatId, Long botUserId) {
        GetChatMember getChatMember = new GetChatMember();
        getChatMember.setChatId(String.valueOf(chatId));
        getChatMember.setUserId(botUserId);
        try {
            ChatMember chatMember = client.execute(getChatMember);
            String status = chatMember.getStatus();
            // Both "administrator" and "creator" map to ADMIN and "member" maps to MEMBER. Any
            // other status, such as left, kicked or restricted, yields NOT_IN.
            if ("administrator".equals(status) || "creator".equals(status)) {
                return MemberStatus.ADMIN;
            } else if ("member".equals(status)) {
                return MemberStatus.MEMBER;
            }
            return MemberStatus.NOT_IN;
        } catch (TelegramApiException e) {
            log.error("getChatMember occurs error: ", e);
            // API failures become ERROR, keeping them distinct from a confirmed NOT_IN.
            return MemberStatus.ERROR;
        }
    }
}

/*
 * Wraps a DefaultAbsSender to build and execute Telegram Bot API requests: text messages, callback
 * answers, photos, message edits, deletions and chat-member status lookups. Builders only assemble
 * request objects. send and sendPhoto log failures and rethrow them unchecked, and edit,
 * editKeyBoard and answer log failures and continue. deleteMessage returns false on an API
 * failure, and isMemberAdmin maps one to MemberStatus.ERROR. Each public execute method makes a
 * single API call, and the only state is the client passed to the constructor.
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
public class ChessFlipMessageSender {

    /**
     * Runs every request. It is injected by the constructor and never replaced.
     */
    private DefaultAbsSender client;

    public ChessFlipMessageSender(DefaultAbsSender client) {
        this.client = client;
    }

    /**
     * Full builder behind the shorter overloads. parseMode, replyMessageId and the keyboard are
     * optional, and null or blank leaves them unset. Previews are disabled only when
     * enableParseWeb is false, which no overload here passes.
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
        // Telegram then shows the answer as a modal alert. It is not sent until answer is called.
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
            // Every exception is logged and rethrown as a RuntimeException, so a failed send
            // aborts the caller's flow.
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
            // buildPhoto is called inside the try, so errors while assembling the request, such as
            // a null chatId, are logged and wrapped the same way as API errors.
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
     * Delegates with up fixed to false.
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
     * Sends a file Telegram already stores, referenced by its identifier string, instead of
     * uploading.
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
        // The upload name is always 36.png, whatever the stream holds.
        InputFile photo = new InputFile(inputStream, "36.png");
        sendPhoto.setPhoto(photo);
        // Caption and parse mode are set only when non-blank.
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
     * Errors are logged and dropped, and nothing signals failure to the caller.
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

    public void answer(AnswerCallbackQuery response) {
        try {
            client.execute(response);
        } catch (Exception ex) {
            log.error("answer callback occurs error: ", ex);
        }
    }

    /**
     * Returns Telegram's result on success and false on a TelegramApiException. Any other
     * exception propagates.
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

    /**
     * Looks up the given user's status in the chat and folds Telegram's status strings into four
     * outcomes.
     */
    public MemberStatus isMemberAdmin(final Long chatId, final Long botUserId) {
        GetChatMember getChatMember = new GetChatMember();
        getChatMember.setChatId(String.valueOf(chatId));
        getChatMember.setUserId(botUserId);

        try {
            ChatMember chatMember = client.execute(getChatMember);
            String status = chatMember.getStatus();
            // Chat owners report creator, so they count as ADMIN along with administrator.
            if ("administrator".equals(status) || "creator".equals(status)) {
                return MemberStatus.ADMIN;
            } else if ("member".equals(status)) {
                return MemberStatus.MEMBER;
            } else {
                // Every other status string, such as left, kicked or restricted, is treated as not
                // in the chat.
                return MemberStatus.NOT_IN;
            }
        } catch (TelegramApiException e) {
            log.error("getChatMember occurs error: ", e);
            // An API failure returns ERROR rather than NOT_IN, so a failed lookup stays
            // distinguishable from a user who is really absent.
            return MemberStatus.ERROR;
        }
    }

}

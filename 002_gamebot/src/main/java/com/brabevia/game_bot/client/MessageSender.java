/*
 * Runs Telegram requests on a shared client and adds a background worker that applies text edits
 * asynchronously. editAsync stores the newest edit for each chat id and message id pair in a
 * concurrent map, then queues the pair. The worker started by the constructor waits on the queue,
 * then drains the whole map, sending each stored edit one second apart. Several edits to one
 * message made before the worker reaches it collapse into the last one.
 */
package com.brabevia.game_bot.client;

import java.io.InputStream;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.tuple.Pair;
import org.telegram.telegrambots.bots.DefaultAbsSender;
import org.telegram.telegrambots.meta.api.methods.AnswerCallbackQuery;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.methods.send.SendPhoto;
import org.telegram.telegrambots.meta.api.methods.updatingmessages.DeleteMessage;
import org.telegram.telegrambots.meta.api.methods.updatingmessages.EditMessageReplyMarkup;
import org.telegram.telegrambots.meta.api.methods.updatingmessages.EditMessageText;
import org.telegram.telegrambots.meta.api.objects.InputFile;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.exceptions.TelegramApiException;

@Slf4j
public class MessageSender {

    private final DefaultAbsSender client;

    /**
     * Holds the latest pending edit for each message; a newer editAsync for the same pair replaces
     * the older one.
     */
    private Map<Pair<String, Integer>, EditMessageText> editMessageMap = new ConcurrentHashMap<>();

    /**
     * Entries here only wake the worker and are not used to pick edits. Several queued pairs can
     * therefore trigger passes that find the map already empty.
     */
    private BlockingQueue<Pair<String, Integer>> taskQueue = new LinkedBlockingQueue<>();

    public MessageSender(DefaultAbsSender client) {
        this.client = client;
        // Starts the edit worker as soon as the sender is built; the worker then loops without
        // end.
        new Thread(this::asyncHandleTextMessage).start();
    }

    /**
     * 异步处理文本消息的编辑请求
     */
    private void asyncHandleTextMessage() {
        while (true) {
            try {
                // Blocks until a pair is queued. The taken element is discarded because the pass
                // that follows handles every key currently in the map.
                taskQueue.take();
                Set<Pair<String, Integer>> pairs = editMessageMap.keySet();
                for (Pair<String, Integer> pair : pairs) {
                    // The entry is removed before sending, so an edit stored for the same pair
                    // while this one is being sent stays in the map for a later pass.
                    EditMessageText remove = editMessageMap.remove(pair);
                    try {
                        edit(remove);
                        // The one-second pause limits this worker to at most one edit per second
                        // during a burst.
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        log.error("error async handle edit request: ", e);
                    }
                }
            } catch (Exception e) {
                log.error("unexpected error occurs");
            }
        }
    }

    /**
     * Send and photo failures are logged and rethrown as RuntimeException, unlike edits and
     * answers, which only log.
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

    public Message sendPhoto(Long chatId, InputStream inputStream, String caption) {
        try {
            return client.execute(buildPhoto(chatId, inputStream, caption));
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
     * Unlike the builders in the other senders, this one always sets the caption, null or blank
     * included.
     */
    private SendPhoto buildPhoto(Long chatId, InputStream inputStream, String caption) {
        SendPhoto sendPhoto = new SendPhoto();
        sendPhoto.setChatId(chatId.toString());
        InputFile photo = new InputFile(inputStream, "36.png");
        sendPhoto.setPhoto(photo);
        sendPhoto.setCaption(caption);
        return sendPhoto;
    }

    private SendPhoto buildPhoto(Long chatId, String fileId) {
        SendPhoto sendPhoto = new SendPhoto();
        sendPhoto.setChatId(chatId.toString());
        InputFile photo = new InputFile(fileId);
        sendPhoto.setPhoto(photo);
        return sendPhoto;
    }

    public void edit(EditMessageText response) {
        try {
            client.execute(response);
        } catch (Exception ex) {
            log.error("edit message text occurs error: ", ex);
        }
    }

    /**
     * Returns at once; the worker sends the edit later. Until then, a later editAsync call for the
     * same chat and message replaces this one.
     */
    public void editAsync(EditMessageText response) {
        String chatId = response.getChatId();
        Integer messageId = response.getMessageId();
        Pair<String, Integer> pair = Pair.of(chatId, messageId);
        editMessageMap.put(pair, response);
        taskQueue.offer(pair);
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
     * 通用的删除消息方法
     *
     * @param chatId    聊天 ID
     * @param messageId 想删除的消息ID
     * @return 删除是否成功
     */
    public boolean deleteMessage(long chatId, int messageId) {
        // The result is Telegram's success flag, or false if the API call throws. Other runtime
        // exceptions propagate to the caller.
        DeleteMessage deleteMessage = new DeleteMessage();
        deleteMessage.setChatId(String.valueOf(chatId));
        deleteMessage.setMessageId(messageId);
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

/*
 * Wraps a DefaultAbsSender with helpers that send messages, animations, photos, copies and dice,
 * edit text, captions and keyboards, answer callbacks and delete messages. Most senders wrap
 * failures in RuntimeException, while the edit, answer and delete helpers log failures and carry
 * on. Text edits can also be queued: editAsync keeps only the latest request per (chatId,
 * messageId) in editMessageMap and pushes that key onto taskQueue. A thread started in the
 * constructor wakes on each queued key and drains every pending request in the map, one by one or
 * on a shared pool. As a result, a burst of edits to one message collapses into the last one.
 */
package com.brabevia.game_bot.client;

import com.google.common.base.Preconditions;
import com.brabevia.game_bot.utils.ThreadPoolUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.telegram.telegrambots.bots.DefaultAbsSender;
import org.telegram.telegrambots.meta.api.methods.AnswerCallbackQuery;
import org.telegram.telegrambots.meta.api.methods.CopyMessage;
import org.telegram.telegrambots.meta.api.methods.GetUserProfilePhotos;
import org.telegram.telegrambots.meta.api.methods.send.SendAnimation;
import org.telegram.telegrambots.meta.api.methods.send.SendDice;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.methods.send.SendPhoto;
import org.telegram.telegrambots.meta.api.methods.updatingmessages.DeleteMessage;
import org.telegram.telegrambots.meta.api.methods.updatingmessages.EditMessageCaption;
import org.telegram.telegrambots.meta.api.methods.updatingmessages.EditMessageReplyMarkup;
import org.telegram.telegrambots.meta.api.methods.updatingmessages.EditMessageText;
import org.telegram.telegrambots.meta.api.objects.InputFile;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.MessageId;
import org.telegram.telegrambots.meta.api.objects.PhotoSize;
import org.telegram.telegrambots.meta.api.objects.UserProfilePhotos;
import org.telegram.telegrambots.meta.exceptions.TelegramApiException;

@Slf4j
public class MessageSender {

    /**
     * Every Telegram call in this class goes through this sender, including those made from the
     * drain thread and pool threads.
     */
    private final DefaultAbsSender client;
    // 使用ConcurrentHashMap存储最新的发送编辑请求
    private Map<Pair<String, Integer>, Pair<EditMessageText, Runnable>> editMessageMap = new ConcurrentHashMap<>();
    /**
     * Entries act only as wake-up signals: the drain loop discards the key it takes and reads the
     * whole map instead.
     */
    private BlockingQueue<Pair<String, Integer>> taskQueue = new LinkedBlockingQueue<>();

    public MessageSender(DefaultAbsSender client) {
        this.client = client;
        // Each MessageSender starts its own drain thread, which loops forever on taskQueue.
        new Thread(this::asyncHandleTextMessage).start();
    }

    private void asyncHandleTextMessage() {
        while (true) {
            try {
                // Example: three editAsync calls on one message queue three keys but leave one map
                // entry, so the first take sends only the third request, and the next two takes
                // find the map empty and continue.
                taskQueue.take();
                Set<Pair<String, Integer>> pairs = editMessageMap.keySet();
                if (CollectionUtils.isEmpty(pairs)) {
                    continue;
                }

                // Fewer than five pending messages are edited sequentially on this thread; five or
                // more are edited in parallel.
                if (pairs.size() < 5) {
                    for (Pair<String, Integer> pair : pairs) {
                        // remove returns and clears the current value at once. If editAsync stores
                        // a newer request after this removal, that request also queued a key of
                        // its own, so a later wake-up sends it.
                        Pair<EditMessageText,Runnable> remove = editMessageMap.remove(pair);
                        try {
                            edit(remove.getLeft(), remove.getRight());
                            // The 10 ms pause spaces out consecutive sequential edits.
                            Thread.sleep(10);
                        } catch (Exception e) {
                            log.error("error async handle edit request: ", e);
                        }
                    }
                } else {
                    log.info("switch to concurrent ");
                    List<CompletableFuture<Void>> futures = new ArrayList<>();
                    for (Pair<String, Integer> pair : pairs) {
                        // Each key gets its own task, which removes and edits that key on the
                        // ThreadPoolUtils pool.
                        futures.add(CompletableFuture.runAsync(() -> {
                            Pair<EditMessageText, Runnable> remove = editMessageMap.remove(pair);
                            try {
                                edit(remove.getLeft(), remove.getRight());
                            } catch (Exception ex) {
                                log.error("error async handle edit request: ", ex);
                            }
                        }, ThreadPoolUtils.getThreadPoolForMessageSender()));
                    }
                    // Blocking until every task finishes keeps batches from overlapping; the tasks
                    // catch their own exceptions, so join normally returns.
                    CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
                }
            } catch (Exception e) {
                // Catching everything keeps the drain loop alive after any failure, including an
                // interrupted take.
                log.error("unexpected error occurs");
            }
        }
    }

    /**
     * Unlike edit, a failed send is logged and rethrown as an unchecked RuntimeException that
     * wraps the cause.
     */
    public Message send(SendMessage response) {
        try {
            return client.execute(response);
        } catch (Exception ex) {
            log.error("send message occurs error: ", ex);
            throw new RuntimeException(ex);
        }
    }

    public Message sendSimpleMessages(Long chatId, String text) {
        return send(SendMessage.builder().chatId(chatId).text(text).build());
    }

    public Message sendAnimation(SendAnimation response) {
        try {
            return client.execute(response);
        } catch (Exception ex) {
            log.error("send animation occurs error: ", ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * The file id of the user's latest profile photo (its largest size), or null when the user
     * shows none.
     */
    public String getUserProfileFileId(Long userId) {
        try {
            // limit(1) asks only for the most recent photo; each photo comes back as a list of
            // sizes.
            UserProfilePhotos photos = client.execute(GetUserProfilePhotos.builder().userId(userId).limit(1).build());
            // Either check catches a user with no photos, so the code returns null instead of
            // indexing into an empty list.
            if (photos.getTotalCount() == 0 || photos.getPhotos().isEmpty()) {
                return null;
            }
            List<PhotoSize> sizes = photos.getPhotos().get(0);
            return sizes.get(sizes.size() - 1).getFileId();
        } catch (Exception ex) {
            log.error("get user profile photos occurs error: ", ex);
            throw new RuntimeException(ex);
        }
    }

    public MessageId sendCopy(CopyMessage response) {
        try {
            return client.execute(response);
        } catch (Exception ex) {
            log.error("send copy message occurs error: ", ex);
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

    public Message sendPhoto(Long chatId, InputStream inputStream,String caption) {
        try {
            return client.execute(buildPhoto(chatId, inputStream,caption));
        } catch (Exception ex) {
            log.error("send message occurs error: ", ex);
            throw new RuntimeException(ex);
        }
    }

    public Message sendPhoto(Long chatId, String fileId) {
        try {
            return client.execute(buildPhoto(chatId,fileId));
        } catch (Exception ex) {
            log.error("send message occurs error: ", ex);
            throw new RuntimeException(ex);
        }
    }

    private SendPhoto buildPhoto(Long chatId, InputStream inputStream, String caption) {
        SendPhoto sendPhoto = new SendPhoto();
        sendPhoto.setChatId(chatId.toString());
        // The stream is uploaded under a fixed file name, whatever its real content is.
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

    /**
     * The callback runs only after the edit returns without error; on failure the error is logged
     * and the callback is skipped.
     */
    public void edit(EditMessageText response, Runnable runnable) {
        try {
            client.execute(response);
            if (runnable != null) {
                runnable.run();
            }
        } catch (Exception ex) {
            log.error("edit message text occurs error: ", ex);
        }
    }
    //发送编辑请求
    public void edit(EditMessageText response) {
        try {
            client.execute(response);
        } catch (Exception ex) {
            log.error("edit message text occurs error: ", ex);
        }
    }
    public void edit(EditMessageCaption response) {
        try {
            client.execute(response);
        } catch (Exception ex) {
            log.error("edit message caption occurs error: ", ex);
        }
    }

    //同步编辑
    public void editSync(EditMessageText response) {
        // Unlike edit, this rethrows the failure, so callers can tell whether the text really
        // changed.
        try {
            client.execute(response);
        } catch (Exception ex) {
            log.error("edit message text occurs error: ", ex);
            throw new RuntimeException(ex);
        }
    }
    //异步编辑(开锁重复累积key相同的只留下最新的)
    public void editAsync(EditMessageText response) {
        // 获取这条消息的key
        String chatId = response.getChatId();
        Integer messageId = response.getMessageId();
        Pair<String, Integer> pair = Pair.of(chatId, messageId);
        // put replaces any pending request for the same message, so only the latest text is sent.
        editMessageMap.put(pair, Pair.of(response, null));
        // offer on this unbounded queue always succeeds, so the drain thread is always woken for
        // this key.
        taskQueue.offer(pair);
    }
    //异步编辑返回回调
    public void editAsync(EditMessageText response, Runnable callback) {
        // 获取这条消息的key
        String chatId = response.getChatId();
        Integer messageId = response.getMessageId();
        Pair<String, Integer> pair = Pair.of(chatId, messageId);
        // A callback attached to a request that a newer one replaces before the drain never runs.
        editMessageMap.put(pair, Pair.of(response, callback));
        taskQueue.offer(pair);
    }
    //编辑键盘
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

    public boolean deleteMessage(long chatId, int messageId) {
        DeleteMessage deleteMessage = new DeleteMessage();
        deleteMessage.setChatId(String.valueOf(chatId));
        deleteMessage.setMessageId(messageId);
        boolean success;
        try {
            // success is the boolean returned by the API; only a TelegramApiException maps to
            // false, and the log line runs even when the API returns false.
            success = client.execute(deleteMessage); // 执行删除操作
            log.info("消息已删除，ChatId = {}, Message ID: {}", chatId, messageId);
        } catch (TelegramApiException e) {
            log.error("delete message occurs error: ", e);
            success = false;
        }
        return success;
    }

    /**
     * Returns the rolled value paired with the dice message's id.
     */
    public Pair<Integer, Integer> sendDices(long chatId) {
        try {
            SendDice sendDice = new SendDice();
            sendDice.setChatId(String.valueOf(chatId));
            sendDice.setEmoji("🎲");
            Message message = client.execute(sendDice);
            // 获取骰子点数（1到6之间）
            if (message.getDice() != null) {
                int value = message.getDice().getValue();
                Integer messageId = message.getMessageId();
                return Pair.of(value, messageId); // 返回点数和消息ID
            }
        } catch (TelegramApiException e) {
            log.error("tg error occurs while dicing: ", e);
        }
        // This is reached both after a logged API failure and when the reply carries no dice, so
        // callers always get either a pair or this exception.
        throw new RuntimeException("tg error occurs while dicing");
    }

    //并发来获取骰子结果
    public List<Integer> sendDices(int count, long chatId) {
        // Pool threads append at the same time, so the list is thread-safe, and values arrive in
        // completion order, not send order.
        List<Integer> ret = new CopyOnWriteArrayList<>();
        // 创建一个CountDownLatch，数量为要发送的骰子个数
        CountDownLatch latch = new CountDownLatch(count); // 计数器
        // 发送每个骰子
        for (int i = 0; i < count; i++) {
            // Each dice is sent on a pool thread, so the count requests run in parallel.
            ThreadPoolUtils.getThreadPoolForMessageSender().execute(() -> {
                try {
                    SendDice sendDice = new SendDice();
                    sendDice.setChatId(String.valueOf(chatId));
                    sendDice.setEmoji("🎲");
                    Message message = client.execute(sendDice);

                    // 获取骰子点数（1到6之间）
                    if (message.getDice() != null) {
                        int value = message.getDice().getValue();
                        ret.add(value); // 线程安全地添加结果
                    }
                } catch (TelegramApiException e) {
                    log.error("tg error occurs while dicing: ", e);
                } finally {
                    // Counting down in finally lets await return even when a send fails or the
                    // reply carries no dice.
                    latch.countDown();
                }
            });
        }
        try {
            // This blocks the caller until all count tasks have finished; with count 0 it returns
            // at once with an empty list.
            latch.await();
        } catch (InterruptedException e) {
            // The interrupt flag is restored before rethrowing so callers further up can still see
            // it.
            Thread.currentThread().interrupt();
            throw new RuntimeException("等待骰子结果时被中断", e);
        }
        // Example: with count 3 and one failed send, ret holds 2 values and checkArgument throws
        // IllegalArgumentException instead of returning a short list.
        Preconditions.checkArgument(ret.size() == count);
        return ret;
    }

    public DefaultAbsSender getClient() {
        return client;
    }
}

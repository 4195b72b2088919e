/*
 * Registers a long-polling Telegram bot and then sends one fixed text message to each of four
 * hardcoded chat ids. The sends go through the library's asynchronous executor. Incoming updates
 * are accepted but ignored. deleteMessage is a separate synchronous helper that removes one
 * message by chat and message id. Token and username are constants that the library reads through
 * the two getters.
 */
package com.brabevia.game_bot.client;

import com.google.common.collect.Lists;

import java.util.List;

import org.telegram.telegrambots.bots.TelegramLongPollingBot;
import org.telegram.telegrambots.meta.TelegramBotsApi;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.methods.updatingmessages.DeleteMessage;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.exceptions.TelegramApiException;
import org.telegram.telegrambots.updatesreceivers.DefaultBotSession;

public class DeleteMessageBot extends TelegramLongPollingBot {

    private static final String TOKEN = "YOUR_BOT_TOKEN"; // 替换为你的 Telegram Bot Token
    private static final String USERNAME = "example_bot"; // 替换为你的 Bot 用户名

    public static void main(String[] args) throws Exception {
        TelegramBotsApi botsApi = new TelegramBotsApi(DefaultBotSession.class);
        DeleteMessageBot deleteMessageBot = new DeleteMessageBot();
        // Registering starts a long-polling session through DefaultBotSession, which keeps the
        // process alive after main finishes its loop.
        botsApi.registerBot(deleteMessageBot);

        List<Long> chatIds = Lists.newArrayList(
                6968327327L
                ,5275143629L
                ,5384541338L
                ,1958625703L
                );
        for (Long aLong : chatIds) {
            // Each Long id is turned into a String because sendMsg passes chatId straight to
            // SendMessage.setChatId.
            deleteMessageBot.sendMsg("这是一条测试数据",String.valueOf(aLong));
        }
    }

    public void sendMsg(String message,String chatId) throws Exception {
        SendMessage response = new SendMessage();
        response.setChatId(chatId);
        response.setText(message);
        // The future from executeAsync is not kept, so main neither waits for nor sees the result
        // of any send.
        executeAsync(response);
    }

    @Override
    public void onUpdateReceived(Update update) {
        // 处理更新逻辑（如果不需要可以留空）
    }

    public void deleteMessage(long chatId, int messageId) throws Exception {
        DeleteMessage deleteMessage = new DeleteMessage();
        deleteMessage.setChatId(String.valueOf(chatId));
        deleteMessage.setMessageId(messageId);
        try {
            // execute blocks until Telegram answers, so the print below only runs after the API
            // call has returned without an exception.
            execute(deleteMessage); // 执行删除操作
            System.out.println("消息已删除，Message ID: " + messageId);
        } catch (TelegramApiException e) {
            // A TelegramApiException is printed and swallowed, so the caller sees no difference
            // from success apart from the missing print.
            e.printStackTrace();
        }
    }

    @Override
    public String getBotUsername() {
        return USERNAME;
    }

    @Override
    public String getBotToken() {
        // The library reads this value to authenticate every API call the bot makes.
        return TOKEN;
    }
}

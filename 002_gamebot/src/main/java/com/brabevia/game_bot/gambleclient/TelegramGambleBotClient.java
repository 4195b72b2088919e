/*
 * Long-polling Telegram bot that returns from each update at once by submitting it to the bot
 * thread pool, where GambleHandler processes it. The constructor supplies the token, the username
 * and the handler.
 */
package com.brabevia.game_bot.gambleclient;

import com.brabevia.game_bot.utils.ThreadPoolUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.telegram.telegrambots.bots.DefaultBotOptions;
import org.telegram.telegrambots.bots.TelegramLongPollingBot;
import org.telegram.telegrambots.meta.api.objects.Update;

public class TelegramGambleBotClient extends TelegramLongPollingBot {


    private static final Logger log = LoggerFactory.getLogger(TelegramGambleBotClient.class);


    private String token;

    private String userName;

    private GambleHandler gambleHandler;

    public TelegramGambleBotClient(DefaultBotOptions botOptions,String token,String userName, GambleHandler gambleHandler){
        super(botOptions);
        this.token = token;
        this.userName  =userName;
        this.gambleHandler = gambleHandler;
    }



    @Override
    public void onUpdateReceived(Update update) {
        // Handling runs off the polling thread, so updates may be processed concurrently and out
        // of arrival order.
        ThreadPoolUtils.getThreadPoolForBot().submit(() -> {
            gambleHandler.handle(update);
        });
    }

    @Override
    public String getBotUsername() {
        return userName;
    }

    @Override
    public String getBotToken() {
        return token;
    }

}

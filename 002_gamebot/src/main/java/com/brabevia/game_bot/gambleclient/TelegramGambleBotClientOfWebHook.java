/*
 * Webhook variant of the gamble bot. Each incoming update is handed to GambleHandler on the bot
 * thread pool, and the webhook call returns immediately. The token, username and webhook path come
 * from the constructor.
 */
package com.brabevia.game_bot.gambleclient;

import com.brabevia.game_bot.utils.ThreadPoolUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.telegram.telegrambots.bots.DefaultBotOptions;
import org.telegram.telegrambots.bots.TelegramWebhookBot;
import org.telegram.telegrambots.meta.api.methods.BotApiMethod;
import org.telegram.telegrambots.meta.api.objects.Update;

public class TelegramGambleBotClientOfWebHook extends TelegramWebhookBot {


    private static final Logger log = LoggerFactory.getLogger(TelegramGambleBotClientOfWebHook.class);


    private String token;

    private String userName;

    /**
     * Returned by getBotPath as this bot's webhook path.
     */
    private String botPath;

    private GambleHandler gambleHandler;

    public TelegramGambleBotClientOfWebHook(DefaultBotOptions botOptions,String token,String userName,String botPath, GambleHandler gambleHandler){
        super(botOptions);
        this.token = token;
        this.userName  =userName;
        this.botPath = botPath;
        this.gambleHandler = gambleHandler;
    }


    @Override
    public BotApiMethod<?> onWebhookUpdateReceived(Update update) {
        // Processing is asynchronous, so the handler's work has not finished when this method
        // returns.
        ThreadPoolUtils.getThreadPoolForBot().submit(() -> {
            gambleHandler.handle(update);
        });
        // Returning null sends no Bot API method back in the webhook response, so any reply must
        // come from the handler itself.
        return null;
    }

    @Override
    public String getBotUsername() {
        return userName;
    }

    @Override
    public String getBotToken() {
        return token;
    }

    @Override
    public String getBotPath() {
        return botPath;
    }
}

/*
 * Builds the second Telegram client, the gamble bot, from the bot.gamble.* properties and exposes
 * it as the bean named gambleClient. It follows the same flow as the main client config, with a
 * separate token, username and webhook settings and GambleHandler instead of CommonHandler.
 * Because both beans are DefaultAbsSender, code that needs one of them must pick it by bean name.
 */
package com.brabevia.game_bot.configuration;

import com.brabevia.game_bot.gambleclient.GambleHandler;
import com.brabevia.game_bot.gambleclient.TelegramGambleBotClient;
import com.brabevia.game_bot.gambleclient.TelegramGambleBotClientOfWebHook;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.telegram.telegrambots.bots.DefaultAbsSender;
import org.telegram.telegrambots.bots.DefaultBotOptions;
import org.telegram.telegrambots.meta.TelegramBotsApi;
import org.telegram.telegrambots.meta.api.methods.updates.SetWebhook;
import org.telegram.telegrambots.updatesreceivers.DefaultBotSession;

@Configuration
public class TelegramGambleClientConfig {

  @Value("${bot.gamble.token}")
  private String token;

  @Value("${bot.gamble.username}")
  private String username;

  /**
   * Defaults to false, so the gamble bot polls unless bot.gamble.webhook is set. It is independent
   * of the main bot's flag, so the two bots may run in different modes.
   */
  @Value("${bot.gamble.webhook:false}")
  private boolean botWebhook;

  @Value("${bot.gamble.webhook.url}")
  private String botWebhookUrl;

  @Value("${bot.gamble.webhook.botPath}")
  private String botWebhookBotPath;

  @Autowired
  private GambleHandler gambleHandler;

  @Bean("gambleClient")
  public DefaultAbsSender gambleClient() throws Exception {
    DefaultBotOptions defaultBotOptions = new DefaultBotOptions();
    // Uses the same 40-thread cap as the main client; each bean creates its own options object.
    defaultBotOptions.setMaxThreads(40);

    TelegramBotsApi botsApi;
    DefaultAbsSender defaultAbsSender = null;
    botsApi = new TelegramBotsApi(DefaultBotSession.class);
    // In webhook mode the SetWebhook url comes from bot.gamble.webhook.url, and the client is
    // given botPath so that it answers on that path.
    if (!this.botWebhook) {
      TelegramGambleBotClient bot = new TelegramGambleBotClient(defaultBotOptions, token, username, gambleHandler);
      botsApi.registerBot(bot);
      defaultAbsSender = bot;
    } else {
      TelegramGambleBotClientOfWebHook bot = new TelegramGambleBotClientOfWebHook(defaultBotOptions, token, username,
          botWebhookBotPath, gambleHandler);
      SetWebhook setWebhook = SetWebhook.builder().url(botWebhookUrl).build();
      botsApi.registerBot(bot, setWebhook);
      defaultAbsSender = bot;
    }
    return defaultAbsSender;
  }

}

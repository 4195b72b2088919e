/*
 * Builds the main Telegram bot client at startup from the bot.* properties and exposes it as the
 * bean named dhPayClient, which BaseController injects by that name. A single flag chooses between
 * a polling client and a webhook client. Both get the same options and the shared CommonHandler,
 * and whichever one is built is returned typed as DefaultAbsSender.
 */
package com.brabevia.game_bot.configuration;

import com.brabevia.game_bot.client.CommonHandler;
import com.brabevia.game_bot.client.TelegramBotClient;
import com.brabevia.game_bot.client.TelegramBotClientOfWebHook;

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
public class TelegramClientConfig {

  @Value("${bot.token}")
  private String token;

  @Value("${bot.username}")
  private String username;

  /**
   * Defaults to false, so polling is used unless bot.webhook is set. The url and botPath
   * placeholders below have no defaults, so Spring still needs them defined even in polling mode.
   */
  @Value("${bot.webhook:false}")
  private boolean botWebhook;

  @Value("${bot.webhook.url}")
  private String botWebhookUrl;

  @Value("${bot.webhook.botPath}")
  private String botWebhookBotPath;

  @Autowired
  private CommonHandler commonHandler;

  @Bean("dhPayClient")
  public DefaultAbsSender dhPayClient() throws Exception {
    DefaultBotOptions defaultBotOptions = new DefaultBotOptions();
    // Every client built here is capped at 40 worker threads.
    defaultBotOptions.setMaxThreads(40);

    TelegramBotsApi botsApi;
    DefaultAbsSender defaultAbsSender = null;
    botsApi = new TelegramBotsApi(DefaultBotSession.class);
    // Polling mode registers the bot on its own. Webhook mode also passes a SetWebhook built from
    // bot.webhook.url, and the bot gets botPath as its path.
    if (!this.botWebhook) {
      TelegramBotClient bot = new TelegramBotClient(defaultBotOptions, token, username, commonHandler);
      botsApi.registerBot(bot);
      defaultAbsSender = bot;
    } else {
      TelegramBotClientOfWebHook bot = new TelegramBotClientOfWebHook(defaultBotOptions, token, username,
          botWebhookBotPath, commonHandler);
      SetWebhook setWebhook = SetWebhook.builder().url(botWebhookUrl).build();
      botsApi.registerBot(bot, setWebhook);
      defaultAbsSender = bot;
    }
    return defaultAbsSender;
  }

}

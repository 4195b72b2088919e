/*
 * Holds the Spring-injected services and the main Telegram client that the controllers share,
 * together with helpers that wrap results in two response shapes: ResponseModel, and a plain map
 * with a numeric code.
 */
package com.brabevia.game_bot.controller;

import com.google.common.collect.Maps;
import com.brabevia.game_bot.client.MessageSender;
import com.brabevia.game_bot.client.TelegramBotClient;
import com.brabevia.game_bot.client.TelegramBotClientOfWebHook;
import com.brabevia.game_bot.controller.entity.ResponseModel;
import com.brabevia.game_bot.service.AccountService;
import com.brabevia.game_bot.service.AddressService;
import com.brabevia.game_bot.service.GamblePayService;
import com.brabevia.game_bot.service.MoneyTakeService;
import com.brabevia.game_bot.service.OrderService;
import com.brabevia.game_bot.service.SysConfigService;
import com.brabevia.game_bot.service.TransactionService;
import com.brabevia.game_bot.service.TridentService;
import com.brabevia.game_bot.service.UserService;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.telegram.telegrambots.bots.DefaultAbsSender;

public abstract class BaseController {

  /**
   * Bound by name to the dhPayClient bean, because the gamble client is also a DefaultAbsSender
   * and would otherwise compete for injection. It is optional and stays null when no such bean
   * exists.
   */
  @Autowired(required = false)
  @Qualifier("dhPayClient")
  protected DefaultAbsSender defaultAbsSender;

  @Autowired
  protected SysConfigService sysConfigService;

  @Autowired
  protected OrderService orderService;

  @Autowired
  protected TransactionService transactionService;

  @Autowired
  protected AccountService accountService;

  @Autowired
  protected UserService userService;

  @Autowired
  protected AddressService addressService;

  @Autowired
  protected GamblePayService gamblePayService;

  @Autowired
  protected TridentService tridentService;

  @Autowired
  protected MoneyTakeService moneyTakeService;

  /**
   * Optional: the field stays null when no MessageSender bean is present.
   */
  @Autowired(required = false)
  protected MessageSender messageSender;

  protected <T> ResponseModel<T> successRep(T data) {
    return ResponseModel.success(data);
  }

  protected <T> ResponseModel<T> failRep(String message) {
    return ResponseModel.fail(message);
  }

  /**
   * A map-shaped alternative to successRep that puts the payload under "data" with code 200. The
   * fail helper below uses the same keys with code 500.
   */
  protected Map<String, Object> success(Object data) {
    Map<String, Object> ret = Maps.newHashMap();
    ret.put("data", data);
    ret.put("code", 200);
    return ret;
  }

  protected Map<String, Object> fail(Object data) {
    Map<String, Object> ret = Maps.newHashMap();
    ret.put("data", data);
    ret.put("code", 500);
    return ret;
  }

  /**
   * 获取WebHook模式的Client
   */
  public TelegramBotClientOfWebHook getWebHookClient() {
    // Returns null when the injected client is the polling type or was never injected, so callers
    // must check the result. getNonHookClient does the same for the polling type.
    if (defaultAbsSender instanceof TelegramBotClientOfWebHook) {
      return (TelegramBotClientOfWebHook) defaultAbsSender;
    }
    return null;
  }

  public TelegramBotClient getNonHookClient() {
    if (defaultAbsSender instanceof TelegramBotClient) {
      return (TelegramBotClient) defaultAbsSender;
    }
    return null;
  }

}

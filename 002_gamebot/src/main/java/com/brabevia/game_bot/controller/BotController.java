/*
 * Routes Telegram webhook updates for several game bots and handles a few admin and invite-link
 * requests under /callback. Each POST route hands the Update to its sender's webhook client and
 * returns that client's BotApiMethod as the response body. The configuration routes read a
 * SysConfigService entry uncached, change it, upsert it and then drop its cached copy so that
 * cached readers see the new value. The invite routes ask Telegram for a chat's invite link
 * through the same client and wrap the result as {"data": link}.
 */
package com.brabevia.game_bot.controller;

import com.google.common.collect.Maps;
import com.google.common.reflect.TypeToken;
import com.brabevia.game_bot.sender.TelegramArmyChessFlipSender;
import com.brabevia.game_bot.sender.TelegramChessFlipSender;
import com.brabevia.game_bot.sender.TelegramGoSender;
import com.brabevia.game_bot.sender.TelegramGomokuSender;
import com.brabevia.game_bot.sender.TelegramReversiSender;
import com.brabevia.game_bot.sender.TelegramSender;
import com.brabevia.game_bot.service.SysConfigService;
import com.brabevia.game_bot.utils.GsonUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;
import org.telegram.telegrambots.meta.api.methods.BotApiMethod;
import org.telegram.telegrambots.meta.api.methods.groupadministration.ExportChatInviteLink;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.exceptions.TelegramApiException;

@RestController
@RequestMapping("/callback")
public class BotController {

    @Autowired
    private TelegramSender telegramSender;
    @Autowired
    private TelegramGomokuSender telegramGomokuSender;
    @Autowired
    private TelegramGoSender telegramGoSender;
    @Autowired
    private TelegramChessFlipSender telegramChessFlipSender;
    @Autowired
    private TelegramArmyChessFlipSender telegramArmyChessFlipSender;
    @Autowired
    private TelegramReversiSender telegramReversiSender;

    @Autowired
    private SysConfigService sysConfigService;

    /**
     * Main bot token; isBotOwner compares the botToken request header against it.
     */
    @Value("${bot.token}")
    private String botToken;

    /**
     * 更新群组的过期时间
     */
    @GetMapping(value = "/expireDate/{chatId}/{months}")
    public ResponseEntity<?> updateExpireDate(@PathVariable("chatId") String chatId,
                                              @PathVariable(value = "months", required = false) String months) {
        // The map is copied into a new HashMap because the fallback Collections.emptyMap() cannot
        // be changed, and put below writes to it.
        Map<Long, Long> openToChatIdMap = Maps.newHashMap(sysConfigService.getValueNoCache("OPEN_TO_SPECIFIC_CHAT_ID",
                Collections.emptyMap(), new TypeToken<Map<Long, Long>>() {
                }));

        // 默认是1个月
        int monthCount = 1;
        // A blank value keeps the one-month default, and a value that is not a number makes
        // Integer.parseInt throw NumberFormatException.
        if (StringUtils.isNotBlank(months)) {
            monthCount = Integer.parseInt(months);
            // Zero or negative counts fall back to one month, so "0" and "-2" both give 30 days.
            if (monthCount <= 0) {
                monthCount = 1;
            }
        }

        // The expiry is counted from now, not from any earlier expiry stored for the chat, and it
        // replaces that entry. A month is 30 days, and the 1000L literal keeps the product in long
        // arithmetic: months "3" gives 1000*60*60*24*30*3 = 7,776,000,000 ms, which would overflow
        // an int.
        openToChatIdMap.put(Long.parseLong(chatId), System.currentTimeMillis() + 1000L * 60 * 60 * 24 * 30 * monthCount);

        // The whole map is written back as JSON, including the entries of other chats read above.
        boolean success = sysConfigService.upsertConfig("OPEN_TO_SPECIFIC_CHAT_ID", GsonUtils.toJsonString(openToChatIdMap));
        // the licence check reads the map through the config cache: the chat is served from now on
        sysConfigService.invalidCache("OPEN_TO_SPECIFIC_CHAT_ID");

        // The body holds the upsert result as true or false.
        return ResponseEntity.ok().body(success);
    }

    /**
     * Keeps ADMIN_CHARGE_USER_IDS as a comma-separated list of ids; overwrite=true replaces the
     * list with this one id.
     */
    @GetMapping("/setAdmin/{chatId}/{overwrite}")
    public ResponseEntity<?> addAdmin(@RequestHeader(value = "botToken", required = false) String token,
                                      @PathVariable("chatId") String chatId,
                                      @PathVariable("overwrite") Boolean overwrite) {
        if (!isBotOwner(token)) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
        }
        // Read uncached so that the append starts from the stored value rather than a stale cached
        // one.
        String str = sysConfigService.getStrValueNoCache("ADMIN_CHARGE_USER_IDS", "");
        if (BooleanUtils.isTrue(overwrite)) {
            str = chatId;
        } else {
            // An empty list takes the id alone, which avoids a leading comma. Otherwise the id is
            // appended, e.g. "11,22" plus 33 gives "11,22,33"; an id already in the list is
            // appended again.
            if (StringUtils.isBlank(str)) {
                str = chatId;
            } else {
                str += "," + chatId;
            }
        }
        boolean ret = sysConfigService.upsertConfig("ADMIN_CHARGE_USER_IDS", str);
        // Dropped after the write so that the next cached read loads the new list.
        sysConfigService.invalidCache("ADMIN_CHARGE_USER_IDS");
        return ResponseEntity.ok().body(ret);
    }

    /**
     * Overloads addAdmin with a Long chatId. It adds the id to or removes it from the
     * rank-exclusion list held by SysConfigService.
     */
    @GetMapping("/updateExcludeUserRank/{chatId}/{remove}")
    public ResponseEntity<?> addAdmin(@RequestHeader(value = "botToken", required = false) String token,
                                      @PathVariable("chatId") Long chatId,
                                      @PathVariable("remove") Boolean remove) {
        if (!isBotOwner(token)) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
        }
        boolean ret;
        // BooleanUtils.isTrue treats null as false, so anything but true adds the id.
        if (BooleanUtils.isTrue(remove)) {
            ret = sysConfigService.removeExcludeRankUserIds(chatId);
        } else {
            ret = sysConfigService.addExcludeRankUserIds(chatId);
        }
        return ResponseEntity.ok().body(ret);
    }

    /**
     * Fixed "hello" response, useful for checking that the controller is reachable.
     */
    @GetMapping
    public ResponseEntity<?> getController() {
        return ResponseEntity.ok().body("hello");
    }

    @PostMapping("/Partner1_bot")
    public BotApiMethod<?> onUpdateReceivedOfBot(@RequestBody Update update) {
        // When the sender has no webhook client the handler returns null and the update is dropped
        // with an empty response.
        if (telegramSender.getWebHookClient() == null) {
            return null;
        }

        // The returned BotApiMethod, if any, goes back as the webhook reply.
        return telegramSender.getWebHookClient().onWebhookUpdateReceived(update);
    }

    @GetMapping("/Partner1_bot/invite/{chatId}")
    public Map<String, Object> onUpdateReceivedOfBot(@RequestHeader(value = "botToken", required = false) String token,
                                                     @PathVariable("chatId") String chatId) throws TelegramApiException {
        // The return type is a Map, so the 401 is thrown as ResponseStatusException instead of
        // being returned as a ResponseEntity.
        if (!isBotOwner(token)) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED);
        }

        if (telegramSender.getWebHookClient() == null) {
            return null;
        }
        // Long.valueOf throws NumberFormatException for a non-numeric chatId, before any call to
        // Telegram.
        ExportChatInviteLink exportChatInviteLink = new ExportChatInviteLink();
        exportChatInviteLink.setChatId(Long.valueOf(chatId));
        // A blocking call to the Telegram API that returns the chat's primary invite link;
        // Telegram errors surface as TelegramApiException.
        String execute = telegramSender.getWebHookClient().execute(exportChatInviteLink);
        return success(execute);
    }

    /**
     * 测试五子棋项目hook
     */
    @PostMapping("/Gomoku_test_bot")
    public BotApiMethod<?> onUpdateReceivedOfGomoku(@RequestBody Update update) {
        if (telegramGomokuSender.getWebHookClient() == null) {
            return null;
        }

        return telegramGomokuSender.getWebHookClient().onWebhookUpdateReceived(update);
    }

    /**
     * 围棋项目hook
     */
    @PostMapping("/GoGame_acme_bot")
    public BotApiMethod<?> onUpdateReceivedOfGo(@RequestBody Update update) {
        if (telegramGoSender.getWebHookClient() == null) {
            return null;
        }

        return telegramGoSender.getWebHookClient().onWebhookUpdateReceived(update);
    }

    @PostMapping("/ReversiGame_acme42_bot")
    public BotApiMethod<?> onUpdateReceivedOfReversiProd(@RequestBody Update update) {
        if (telegramReversiSender.getWebHookClient() == null) {
            return null;
        }

        return telegramReversiSender.getWebHookClient().onWebhookUpdateReceived(update);
    }

    /**
     * Same invite flow as above, but through the Reversi bot's client and with no botToken header
     * check.
     */
    @GetMapping("/ReversiGame_acme42_bot/invite/{chatId}")
    public Map<String, Object> onUpdateReceivedOfReversiProd(@PathVariable("chatId") String chatId) throws TelegramApiException {
        if (telegramReversiSender.getWebHookClient() == null) {
            return null;
        }

        ExportChatInviteLink exportChatInviteLink = new ExportChatInviteLink();
        exportChatInviteLink.setChatId(Long.valueOf(chatId));
        String execute = telegramReversiSender.getWebHookClient().execute(exportChatInviteLink);

        return success(execute);
    }

    /**
     * Served by the same telegramSender as /Partner1_bot, so both paths feed one webhook client.
     */
    @PostMapping("/Partner2_bot")
    public BotApiMethod<?> onUpdateReceivedOfBotProd(@RequestBody Update update) {
        if (telegramSender.getWebHookClient() == null) {
            return null;
        }

        return telegramSender.getWebHookClient().onWebhookUpdateReceived(update);
    }

    @PostMapping("/Gomoku_acme_bot")
    public BotApiMethod<?> onUpdateReceivedOfGomokuProd(@RequestBody Update update) {
        if (telegramGomokuSender.getWebHookClient() == null) {
            return null;
        }

        return telegramGomokuSender.getWebHookClient().onWebhookUpdateReceived(update);
    }

    /**
     * Invite link through the Gomoku bot's client, with no botToken header check.
     */
    @GetMapping("/Gomoku_acme_bot/invite/{chatId}")
    public Map<String, Object> onUpdateReceivedOfGomokuProd(@PathVariable("chatId") String chatId) throws TelegramApiException {
        if (telegramGomokuSender.getWebHookClient() == null) {
            return null;
        }

        ExportChatInviteLink exportChatInviteLink = new ExportChatInviteLink();
        exportChatInviteLink.setChatId(Long.valueOf(chatId));
        String execute = telegramGomokuSender.getWebHookClient().execute(exportChatInviteLink);

        return success(execute);
    }

    /**
     * Chess_Flip
     */
    @PostMapping("/CN_Chess_Flip_bot")
    public BotApiMethod<?> onUpdateReceivedOfChessFlipProd(@RequestBody Update update) {
        if (telegramChessFlipSender.getWebHookClient() == null) {
            return null;
        }

        return telegramChessFlipSender.getWebHookClient().onWebhookUpdateReceived(update);
    }

    /**
     * Invite link through the Chess_Flip client, with no botToken header check.
     */
    @GetMapping("/CN_Chess_Flip_bot/invite/{chatId}")
    public Map<String, Object> onUpdateReceivedOfChessFlipProd(@PathVariable("chatId") String chatId) throws TelegramApiException {
        if (telegramChessFlipSender.getWebHookClient() == null) {
            return null;
        }

        ExportChatInviteLink exportChatInviteLink = new ExportChatInviteLink();
        exportChatInviteLink.setChatId(Long.valueOf(chatId));
        String execute = telegramChessFlipSender.getWebHookClient().execute(exportChatInviteLink);

        return success(execute);
    }

    /**
     * ArmyChess_Flip
     */
    @PostMapping("/MilitaryChess_bot")
    public BotApiMethod<?> onUpdateReceivedOfArmyChessFlipProd(@RequestBody Update update) {
        if (telegramArmyChessFlipSender.getWebHookClient() == null) {
            return null;
        }

        return telegramArmyChessFlipSender.getWebHookClient().onWebhookUpdateReceived(update);
    }

    /**
     * Invite link through the ArmyChess_Flip client, with no botToken header check.
     */
    @GetMapping("/MilitaryChess_bot/invite/{chatId}")
    public Map<String, Object> onUpdateReceivedOfArmyChessFlipProd(@PathVariable("chatId") String chatId) throws TelegramApiException {
        if (telegramArmyChessFlipSender.getWebHookClient() == null) {
            return null;
        }

        ExportChatInviteLink exportChatInviteLink = new ExportChatInviteLink();
        exportChatInviteLink.setChatId(Long.valueOf(chatId));
        String execute = telegramArmyChessFlipSender.getWebHookClient().execute(exportChatInviteLink);

        return success(execute);
    }

    /**
     * The admin routes and the invite route answer only a caller that sends the main bot's token
     * (bot.token) in the botToken header.
     */
    private boolean isBotOwner(String token) {
        // A missing header short-circuits to false before getBytes. MessageDigest.isEqual compares
        // the full UTF-8 byte arrays, and arrays of different length are unequal.
        return token != null && MessageDigest.isEqual(token.getBytes(StandardCharsets.UTF_8), botToken.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Wraps any result under a single "data" key. HashMap accepts a null value, so a null link
     * still yields {"data": null}.
     */
    private Map<String, Object> success(Object data) {
        Map<String, Object> ret = Maps.newHashMap();
        ret.put("data", data);
        return ret;
    }
}

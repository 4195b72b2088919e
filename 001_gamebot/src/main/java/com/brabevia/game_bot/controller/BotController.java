/*
 * Exposes HTTP routes under /callback that pass Telegram webhook updates to the sender's webhook
 * client, export chat invite links, and edit stored system config entries through
 * SysConfigService. The config entries are a map from chat id to expiry time, a comma-separated
 * admin id string and a rank-exclusion list. The setAdmin, updateExcludeUserRank and invite routes
 * first check the botToken header with isBotOwner and stop before any work when it fails. Edits
 * read the stored value with the no-cache getters, change it, then write it back with
 * upsertConfig.
 */
package com.brabevia.game_bot.controller;

import com.google.common.collect.Maps;
import com.google.common.reflect.TypeToken;
import com.brabevia.game_bot.sender.TelegramSender;
import com.brabevia.game_bot.service.SysConfigService;
import com.brabevia.game_bot.utils.GsonUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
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

    /**
     * Telegram消息发送器,用于处理Telegram机器人的消息收发
     */
    @Autowired
    private TelegramSender telegramSender;

    /**
     * 系统配置服务,用于管理系统级别的配置信息
     */
    @Autowired
    private SysConfigService sysConfigService;

    @Value("${bot.token}")
    private String botToken;

    /**
     * 设置指定群组的开放过期时间,按每月30天计算,月数无效时按1个月处理
     * @param chatId 群组id
     * @param months 月数
     * @return 是否保存成功
     */
    @GetMapping("/expireDate/{chatId}/{months}")
    public ResponseEntity<?> updateExpireDate(@PathVariable("chatId") String chatId,
            @PathVariable(value = "months", required = false) String months) {
        // The map is read uncached, so the new entry is merged into the stored map rather than a
        // possibly stale copy; the whole map is then written back as JSON.
        Map<Long, Long> openToChatIdMap = this.sysConfigService.getValueNoCache("OPEN_TO_SPECIFIC_CHAT_ID", new HashMap<>(), new TypeToken<Map<Long, Long>>() {});
        int num = 1;
        if (StringUtils.isNotBlank(months)) {
            // A non-numeric months value makes parseInt throw, while zero or a negative count is
            // raised to 1.
            num = Integer.parseInt(months);
            num = num <= 0 ? 1 : num;
        }
        // The first product stays in int range (86,400,000) and becomes long only at 30L; 30 days
        // is 2,592,000,000 ms, so months=2 gives now + 5,184,000,000 ms. Putting an existing chat
        // id replaces its expiry instead of adding to it.
        openToChatIdMap.put(Long.parseLong(chatId), System.currentTimeMillis() + 1000 * 60 * 60 * 24 * 30L * num);
        boolean ret = this.sysConfigService.upsertConfig("OPEN_TO_SPECIFIC_CHAT_ID", GsonUtils.toJsonString(openToChatIdMap));
        return ResponseEntity.ok().body(ret);
    }

    @GetMapping("/setAdmin/{chatId}/{overwrite}")
    public ResponseEntity<?> addAdmin(@RequestHeader(value = "botToken", required = false) String token,
                                      @PathVariable("chatId") String chatId,
                                      @PathVariable("overwrite") Boolean overwrite) {
        if (!isBotOwner(token)) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
        }
        String str = sysConfigService.getStrValueNoCache("ADMIN_CHARGE_USER_IDS", "");
        // With overwrite true the stored list becomes just this id; otherwise the id is appended
        // after a comma, with no duplicate check, so "5" plus "7" gives "5,7".
        if (BooleanUtils.isTrue(overwrite)) {
            str = chatId;
        } else {
            if (StringUtils.isBlank(str)) {
                str = chatId;
            } else {
                str += "," + chatId;
            }
        }
        boolean ret = sysConfigService.upsertConfig("ADMIN_CHARGE_USER_IDS", str);
        // Runs after the write, so the cache entry for this key is dropped only once the new value
        // is stored.
        sysConfigService.invalidCache("ADMIN_CHARGE_USER_IDS");
        return ResponseEntity.ok().body(ret);
    }

    @GetMapping("/updateExcludeUserRank/{chatId}/{remove}")
    public ResponseEntity<?> addAdmin(@RequestHeader(value = "botToken", required = false) String token,
                                      @PathVariable("chatId") Long chatId,
                                      @PathVariable("remove") Boolean remove) {
        if (!isBotOwner(token)) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
        }
        boolean ret;
        // A null remove counts as false under BooleanUtils.isTrue, so the id is added.
        if (BooleanUtils.isTrue(remove)) {
            ret = sysConfigService.removeExcludeRankUserIds(chatId);
        } else {
            ret = sysConfigService.addExcludeRankUserIds(chatId);
        }
        return ResponseEntity.ok().body(ret);
    }

    /**
     * 测试接口
     * @return 响应
     */
    @GetMapping
    public ResponseEntity<?> getController() {
        return ResponseEntity.ok().body("hello");
    }

    /**
     * bot接口
     * @param update 传入数据
     * @return 执行结果
     */
    @PostMapping("/sample_game_bot")
    public BotApiMethod<?> onUpdateReceivedOfBot(@RequestBody Update update) {
        // Returns a null body when no webhook client exists, so updates are not handled until one
        // is set.
        if (telegramSender.getWebHookClient() == null) {
            return null;
        }
        return telegramSender.getWebHookClient().onWebhookUpdateReceived(update);
    }

    @GetMapping("/sample_game_bot/invite/{chatId}")
    public Map<String, Object> onUpdateReceivedOfBot(@RequestHeader(value = "botToken", required = false) String token,
                                                     @PathVariable("chatId") String chatId) throws TelegramApiException {
        if (!isBotOwner(token)) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED);
        }
        if (telegramSender.getWebHookClient() == null) {
            return null;
        }
        ExportChatInviteLink exportChatInviteLink = new ExportChatInviteLink();
        // A chatId that is not a number makes Long.valueOf throw before the Telegram call.
        exportChatInviteLink.setChatId(Long.valueOf(chatId));
        String execute = telegramSender.getWebHookClient().execute(exportChatInviteLink);
        // The link is returned as {"data": link}.
        return success(execute);
    }

    /**
     * The admin routes and the invite route answer only a caller that sends the main bot's token
     * (bot.token) in the botToken header.
     */
    private boolean isBotOwner(String token) {
        // A missing header fails at once; otherwise MessageDigest.isEqual compares the UTF-8
        // bytes, and its running time does not depend on where the two byte arrays first differ.
        return token != null && MessageDigest.isEqual(token.getBytes(StandardCharsets.UTF_8), botToken.getBytes(StandardCharsets.UTF_8));
    }

    private Map<String, Object> success(Object data) {
        Map<String, Object> ret = Maps.newHashMap();
        ret.put("data", data);
        return ret;
    }

}

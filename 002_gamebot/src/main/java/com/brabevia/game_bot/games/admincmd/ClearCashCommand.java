/*
 * Handles the admin /clear command: it takes the app offline, runs a chain of cleanup steps with
 * one positive integer argument, then brings the app back. A config entry under `CLEAR_CASH_LOCK`
 * acts as a busy flag. It is checked before and again inside `GameLock.syncCall`, so a second
 * request while one runs gets a fixed reply instead of a second cleanup. The flag is written
 * before the app is closed, and a finally block removes it and reopens the app whether the cleanup
 * succeeds or throws.
 */
package com.brabevia.game_bot.games.admincmd;

import com.google.common.base.Throwables;
import com.google.common.reflect.TypeToken;
import com.brabevia.game_bot.games.lock.GameLock;
import com.brabevia.game_bot.service.TopRankService;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Update;

@Component
public class ClearCashCommand extends AdminBaseCommand {

    private static final Logger log = LoggerFactory.getLogger(ClearCashCommand.class);

    /**
     * Config key whose non-blank value marks a cleanup in progress; the same string is the
     * `GameLock` key.
     */
    private static final String LOCK_KEY = "CLEAR_CASH_LOCK";

    @Autowired
    private ClearAllTakesCommand clearAllTakesCommand;

    @Autowired
    private TopRankService topRankService;

    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        // The reported duration is measured from here, so it includes lock waiting and the fixed
        // 20-second pause.
        long start = System.currentTimeMillis();
        final String text = update.getMessage().getText();
        if (!validateFormat(text)) {
            responseMsg.setText("\u683c\u5f0f\u9519\u8bef\n\u6e05\u5206\u6307\u4ee4\uff1a\n/clear \u51cf\u5206\u957f\u5ea6(\u5927\u4e8e0)");
            sender.send(responseMsg);
            return;
        }

        int len = parseCmd(text);
        // Unlocked check, read without cache, so a request that arrives during a running cleanup
        // is turned away without entering `syncCall`.
        String lock = sysConfigService.getValueNoCache(LOCK_KEY, "", new TypeToken<String>() {
        });
        if (StringUtils.isNotBlank(lock)) {
            responseMsg.setText("\u6b63\u5728\u5bf9\u8d44\u91d1\u8fdb\u884c\u6e05\u7406\u4e2d\uff0c\u8bf7\u52ff\u91cd\u590d\u64cd\u4f5c");
            sender.send(responseMsg);
            return;
        }

        GameLock.syncCall(LOCK_KEY, () -> {
            // 加锁后再次检查，防止并发重复清理
            String innerLock = sysConfigService.getValueNoCache(LOCK_KEY, "", new TypeToken<String>() {
            });
            // Returning here happens before the try block, so the finally below cannot delete a
            // flag owned by the cleanup already running.
            if (StringUtils.isNotBlank(innerLock)) {
                responseMsg.setText("\u6b63\u5728\u5bf9\u8d44\u91d1\u8fdb\u884c\u6e05\u7406\u4e2d\uff0c\u8bf7\u52ff\u91cd\u590d\u64cd\u4f5c");
                sender.send(responseMsg);
                return;
            }
            try {
                // The flag is written before `closeApp`, so a parallel /clear sees it even while
                // this one is still waiting for the app to stop.
                sysConfigService.updateConfig(LOCK_KEY, "LOCK");
                gameService.closeApp();
                // After the first close, retries up to ten more times, one second apart, while
                // `isAppOn` is true. If the app is still on afterwards, the exception goes to the
                // catch and the finally reopens the app.
                for (int i = 0; i < 10 && gameService.isAppOn(); i++) {
                    gameService.closeApp();
                    Thread.sleep(1000);
                }
                if (gameService.isAppOn()) {
                    throw new IllegalStateException("app still on after close retries");
                }

                Thread.sleep(20000);

                // Every step receives the same `len`; an exception in any step skips the ones
                // after it.
                gameService.clearCash(len);

                // 清理红包相关数据
                redPackCache.cleanAll();
                redPackService.clearAutoRedPacks(len);

                // 清理自动提款设置
                clearAllTakesCommand.clear(len);

                //删除排行榜
                topRankService.deleteBefore();

            } catch (Exception e) {
                log.error("\u6e05\u7406\u51fa\u73b0\u5f02\u5e38", e);
                responseMsg.setText(String.format("\u6e05\u7406\u51fa\u73b0\u5f02\u5e38\uff0c\u5f02\u5e38\u4fe1\u606f\uff1a%s", Throwables.getStackTraceAsString(e)));
                sender.send(responseMsg);
                return;
            } finally {
                // Runs on both paths, so the app is reopened and the flag deleted either way; on
                // success this happens before the success reply is sent.
                gameService.openApp();
                sysConfigService.deleteConfig(LOCK_KEY);
            }
            long end = System.currentTimeMillis();
            responseMsg.setText(String.format("\u8d44\u91d1\u6e05\u7406\u6210\u529f, \u8017\u65f6 %s ms", end - start));
            sender.send(responseMsg);
            sysConfigService.setLastClearTime(end);
        });
    }

    /**
     * 指令后是否是 一个大于0的数字
     *
     * @return true:正确
     */
    protected boolean validateFormat(String text) {
        final String trimd = StringUtils.trim(StringUtils.substringAfter(text, command()));
        if (StringUtils.isBlank(trimd)) {
            return false;
        }
        String[] split = trimd.split("\\s+");
        // Exactly one token is accepted: "/clear 3" passes, while "/clear 0" and "/clear 3 4"
        // fail.
        if (split.length != 1) {
            return false;
        }
        String len = split[0];
        if (NumberUtils.isNumber(len)) {
            if (Integer.parseInt(len) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Assumes `validateFormat` already passed and reads the first token as an int, so "/clear 3"
     * gives 3.
     */
    protected Integer parseCmd(String text) {
        final String trimd = StringUtils.trim(StringUtils.substringAfter(text, command()));
        String[] split = trimd.split("\\s+");
        String chatId = split[0];
        return Integer.parseInt(chatId);
    }

    @Override
    public String command() {
        return "/clear";
    }

    @Override
    public String cmdDesc(Locale locale) {
        return "\u6e05\u7406\u8d44\u91d1";
    }
}

package com.brabevia.game_bot.games.admincmd;

import com.google.common.base.Throwables;
import com.google.common.reflect.TypeToken;
import com.brabevia.game_bot.games.lock.GameLock;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Update;

/**
 * The command is /clear <len>, where len must be a positive integer. ClearAllCashCommand overrides
 * only the validation and parsing.
 */
@Component
public class ClearCashCommand extends AdminBaseCommand {
    private static final Logger log = LoggerFactory.getLogger(ClearCashCommand.class);

    private static final String LOCK_KEY = "CLEAR_CASH_LOCK";

    @Autowired
    private ClearAllTakesCommand clearAllTakesCommand;

    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        // Timing starts here, so the reported duration includes the wait for GameLock and the
        // fixed 20 s pause.
        long start = System.currentTimeMillis();

        String text = update.getMessage().getText();
        if (!validateFormat(text)) {
            responseMsg.setText("格式错误\n清分指令：\n/clear 减分长度(大于0)");
            sender.send(responseMsg);
            return;
        }
        int len = parseCmd(text);

        // 检查是否正在清理
        String lock = sysConfigService.getValueNoCache(LOCK_KEY, "", new TypeToken<String>() {});
        // The flag is read without cache so that a run started elsewhere is seen. This first check
        // refuses quickly without entering GameLock.
        if (StringUtils.isNotBlank(lock)) {
            responseMsg.setText("正在对资金进行清理中，请勿重复操作");
            sender.send(responseMsg);
            return;
        }

        GameLock.syncCall(LOCK_KEY, () -> {
            // Re-read under GameLock, because another run may have set the flag between the first
            // check and taking the lock.
            String innerLock = sysConfigService.getValueNoCache(LOCK_KEY, "", new TypeToken<String>() {});
            if (StringUtils.isNotBlank(innerLock)) {
                responseMsg.setText("正在对资金进行清理中，请勿重复操作");
                sender.send(responseMsg);
                return;
            }

            try {
                // The flag is set before the app is closed, so a second /clear is refused for the
                // whole duration of the clear.
                sysConfigService.upsertConfig(LOCK_KEY, "LOCK");

                // 关闭程序
                gameService.closeApp();

                // 检查是否已经关闭程序
                int tryTimes = 10;
                // Up to 10 more close attempts, one second apart. If the app is still on
                // afterwards, the exception stops the run before any balance is touched.
                while (tryTimes >0 && gameService.isAppOn()) {
                    tryTimes--;
                    gameService.closeApp();
                    Thread.sleep(1000L);
                }
                if (gameService.isAppOn()) {
                    throw new IllegalStateException("app still on after close retries");
                }

                // Fixed 20 s wait after the app reports off, before any clearing.
                Thread.sleep(20000L);
                // 清理资金
                gameService.clearCash(len);
                // 清理缓存中的红包信息
                redPackCache.cleanAll();
                // 清理自动派发红包信息
                redPackService.clearAutoRedPacks(len);

                // All four clears use the same len, in this order. An exception in one skips the
                // rest.
                clearAllTakesCommand.clear(len);

            }  catch (Exception e) {
                log.error("清理出现异常", e);
                responseMsg.setText(String.format("清理出现异常，异常信息：%s", Throwables.getStackTraceAsString(e)));
                sender.send(responseMsg);
                return;
            } finally {
                // Runs on success and on error, including after the catch's return, so the app is
                // reopened and the flag removed. It does not run when the inner check refuses.
                gameService.openApp();
                sysConfigService.deleteConfig(LOCK_KEY);
            }
            long end = System.currentTimeMillis();
            responseMsg.setText(String.format("资金清理成功, 耗时 %s ms", end - start));
            sender.send(responseMsg);
        });
    }

    /**
     * 设置
     * @param text
     * /clear 长度
     */
    protected boolean validateFormat(String text) {
        String trimd = StringUtils.trim(StringUtils.substringAfter(text, command()));
        if (StringUtils.isBlank(trimd)) {
            return false;
        }
        String[] split = trimd.split("\\s+");
        if (split.length != 1) {
            return false;
        }
        String len = split[0];
        if (!NumberUtils.isNumber(len)) {
            return false;
        }
        // Only positive lengths pass.
        if (Integer.parseInt(len) <= 0) {
            return false;
        }
        return true;
    }

    protected Integer parseCmd(String text) {
        String trimd = StringUtils.trim(StringUtils.substringAfter(text, command()));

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
        return "清理资金";
    }
}

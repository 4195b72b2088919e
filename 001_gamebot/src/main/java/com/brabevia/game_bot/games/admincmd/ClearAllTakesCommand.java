package com.brabevia.game_bot.games.admincmd;

import com.brabevia.game_bot.utils.MoneyUtils;
import com.brabevia.game_bot.utils.TgHtmlUtil;

import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Update;

/**
 * Reuses the stored take records and the key scheme of PutMoneysCommand.
 */
@Component
public class ClearAllTakesCommand extends PutMoneysCommand {
    private static final Logger log = LoggerFactory.getLogger(ClearAllTakesCommand.class);

    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        try {
            String text = update.getMessage().getText();
            // A missing or non-numeric length lands in the catch, which replies with the usage
            // text.
            int clearLen = Integer.parseInt(parseOne(text));
            clear(clearLen);
            responseMsg.setText("清理完毕");
            sender.send(responseMsg);
        } catch (Exception e) {
            log.error("查询所有提取信息失败：", e);
            responseMsg.setText(TgHtmlUtil.htmlEscape("正确的格式是： " + command() + " <长度：如1,2,3....>"));
            sender.send(responseMsg);
        }
    }

    /**
     * Each stored take record is handled in one of two ways. If the length covers the whole money
     * string, or the shortened amount would fall below the times value, the record is deleted.
     * Otherwise it is shortened and written back, and the update result is not checked.
     */
    public void clear(int clearLen) {
        List<MoneyTakeInfo> moneyTakeInfos = queryMoneyInfos();
        for (MoneyTakeInfo moneyTakeInfo : moneyTakeInfos) {
            String money = moneyTakeInfo.getMoney();
            int times = moneyTakeInfo.getTimes();
            long userId = moneyTakeInfo.getUserId();
            if (clearLen >= money.length() || MoneyUtils.isSmallThan(moneyTakeInfo.mockTruncateFromRight(clearLen), String.valueOf(times))) {
                sysConfigService.deleteConfig(getKey(userId));
            } else {
                clearAndUpdate(userId, moneyTakeInfo, clearLen);
            }
        }
    }

    protected boolean clearAndUpdate(long userId, MoneyTakeInfo moneyTakeInfo, int clearLen) {
        // oldValue is taken before truncateFromRight changes the record, and both JSON forms go to
        // updateConfig.
        String oldValue = moneyTakeInfo.toJson();
        moneyTakeInfo.truncateFromRight(clearLen);
        String newValue = moneyTakeInfo.toJson();
        return sysConfigService.updateConfig(getKey(userId), newValue, oldValue);
    }

    @Override
    public String command() {
        return "/clearAllTakes";
    }

    @Override
    public String cmdDesc(Locale locale) {
        return "清理所有的自提额度";
    }
}

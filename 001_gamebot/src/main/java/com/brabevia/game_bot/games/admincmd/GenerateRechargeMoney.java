/*
 * Handles /generate <factor>: multiplies the cash of the first entry returned by
 * accountService.queryRankAndYourRank by the factor and replies with the product. Every error ends
 * in one catch that replies with the expected format.
 */
package com.brabevia.game_bot.games.admincmd;

import com.brabevia.game_bot.scheduler.model.UserRankModel;
import com.brabevia.game_bot.utils.MoneyUtils;

import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Update;

@Component
public class GenerateRechargeMoney extends AdminBaseCommand {
    private static final Logger log = LoggerFactory.getLogger(GenerateRechargeMoney.class);

    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        try {
            String text = update.getMessage().getText();
            Double percent = parseCmd(text);
            // Zero passes this check; only negative factors are rejected.
            if (percent < 0) {
                throw new RuntimeException("不能为负数");
            }
            Triple<List<UserRankModel>, Integer, Integer> rankResult = accountService.queryRankAndYourRank(-1L, 10);
            List<UserRankModel> tops = rankResult.getLeft();
            // An empty rank list makes get(0) throw, which reaches the catch and sends the format
            // hint.
            String topOneCash = tops.get(0).getCash();
            // Example: '/generate 0.5' with top cash '200' multiplies '200' by '0.5'. An input of
            // 1 reaches MoneyUtils as '1.0' through Double.toString.
            String result = MoneyUtils.multiplyDecimal(topOneCash, percent.toString());
            responseMsg.setText(result);
            sender.send(responseMsg);
        } catch (Exception e) {
            log.error("禁止玩家失败：", e);
            responseMsg.setText("出错了，看下格式对不对，正确的格式是 /generate <整数或小数 且大于 0>");
            sender.send(responseMsg);
        }
    }

    private Double parseCmd(String text) {
        String trimd = StringUtils.trim(StringUtils.substringAfter(text, this.command()));
        // A bare '/generate' leaves an empty string, whose parse throws NumberFormatException and
        // falls into the caller's catch.
        String[] split = trimd.split("\\s+");
        String idText = split[0];
        return Double.parseDouble(idText);
    }

    @Override
    public String command() {
        return "/generate";
    }

    @Override
    public String cmdDesc(Locale locale) {
        return "禁止玩家";
    }
}

/*
 * Handles /sendRedPacks <amount> <count>. It parses the two arguments, checks them, asks
 * SchedulerJob to send the automatic red packs with those values, and then confirms. A parse
 * failure, a failed check, or an exception from the job is logged and answered with the usage
 * text.
 */
package com.brabevia.game_bot.games.admincmd;

import com.google.common.base.Preconditions;
import com.brabevia.game_bot.scheduler.SchedulerJob;

import java.util.Locale;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Update;

/**
 * 群发全量红包
 */
@Component
public class SendAllRedPackToCommand extends AdminBaseCommand{

    private static final Logger log = LoggerFactory.getLogger(SendAllRedPackToCommand.class);
    /**
     * The job performs the actual mass send; this class only validates the input and forwards it.
     */
    @Autowired
    private SchedulerJob schedulerJob;

    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        String text = update.getMessage().getText();
        try {
            Pair<String, String> pair = parseTwo(text);
            String money = pair.getLeft();
            // The amount stays a string and is only checked to be parsable, so "5000" or "12.5"
            // both pass.
            Preconditions.checkArgument(NumberUtils.isParsable(money), "money should be number");
            // Integer.parseInt throws on a non-integer count such as "3.5", and the catch handles
            // that the same way as a failed check.
            int redPackNum = Integer.parseInt(pair.getRight());
            // Both bounds are strict, so counts 1 through 99 pass and 100 throws
            // IllegalArgumentException, which leads to the usage reply.
            Preconditions.checkArgument(redPackNum > 0 && redPackNum < 100, "red pack num should between 1 and 100");

            schedulerJob.autoRedPack(money, redPackNum, true);
            responseMsg.setText("群发红包成功");
            sender.send(responseMsg);
        } catch (Exception e) {
            log.error("群发红包失败：", e);

            responseMsg.setText("群发红包失败，正确格式：" + command() + " [红包额度] [红包数量]");
            sender.send(responseMsg);
        }

    }

    @Override
    public String command() {
        return "/sendRedPacks";
    }

    @Override
    public String cmdDesc(Locale locale) {
        return "群发红包";
    }
}

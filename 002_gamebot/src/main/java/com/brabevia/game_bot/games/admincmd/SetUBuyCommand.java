/*
 * Admin command that stores, for one USDT amount, the game credits it buys and a count, through
 * sysConfigService. The three arguments are parsed and checked before anything is written, so bad
 * input leaves the stored settings unchanged and gets a usage reply.
 */
package com.brabevia.game_bot.games.admincmd;

import com.google.common.base.Preconditions;
import com.brabevia.game_bot.games.nongame.BuyCommand;

import java.util.Locale;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Update;

@Component
public class SetUBuyCommand extends AdminBaseCommand {

    private static final Logger log = LoggerFactory.getLogger(SetUBuyCommand.class);

    @Autowired
    private BuyCommand buyCommand;

    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        try {
            Triple<String, String, String> triple = parseThree(update.getMessage().getText());
            String usdt = triple.getLeft();
            String credits = triple.getMiddle();
            // In the order of the usage text, the arguments are the amount, the credits and the
            // count, as in "/setUsdtBuy 10 500 3". A non-integer count throws here.
            int counts = Integer.parseInt(triple.getRight());

            // The count must be 1 to 999 and the credits must parse as a number. Any failed check
            // throws IllegalArgumentException into the catch.
            Preconditions.checkArgument(counts > 0 && counts < 1000);
            Preconditions.checkArgument(NumberUtils.isParsable(credits));
            Preconditions.checkArgument(buyCommand.isValidUsdt(usdt));

            sysConfigService.setUsdtBuyCreditAndCount(usdt, credits, counts);
            responseMsg.setText("usdt = " + usdt + " 设置成功");
            sender.send(responseMsg);
        } catch (Exception e) {
            log.error("设置UDST购买积分出错：", e);
            responseMsg.setText("出错了，看下格式对不对，正确的格式是 " + command() + " usdt额度 游戏积分 提取次数");
            sender.send(responseMsg);
        }
    }

    @Override
    public String command() {
        return "/setUsdtBuy";
    }

    @Override
    public String cmdDesc(Locale locale) {
        return "设置USDT购买";
    }
}

/*
 * Admin command that stores a ratio for one USDT amount through sysConfigService. The two
 * arguments, the amount and the ratio, are checked before the write. Any exception is logged and
 * answered with the usage text.
 */
package com.brabevia.game_bot.games.admincmd;

import com.google.common.base.Preconditions;
import com.brabevia.game_bot.games.nongame.BuyCommand;

import java.util.Locale;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Update;

@Component
public class SetUBuyFractionCommand extends AdminBaseCommand {

    private static final Logger log = LoggerFactory.getLogger(SetUBuyFractionCommand.class);

    @Autowired
    private BuyCommand buyCommand;

    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        try {
            Pair<String, String> pair = parseTwo(update.getMessage().getText());
            String usdt = pair.getLeft();
            String fraction = pair.getRight();

            // The ratio is stored as the original string. isParsable only confirms that it reads
            // as a number, so "0.5" passes and "half" fails.
            Preconditions.checkArgument(NumberUtils.isParsable(fraction));
            Preconditions.checkArgument(buyCommand.isValidUsdt(usdt));

            // Overwrites only the ratio for this amount; the credits-and-count setting written by
            // /setUsdtBuy is a separate entry.
            sysConfigService.setUsdtBuyFraction(usdt, fraction);
            responseMsg.setText("usdt = " + usdt + " 设置成功");
            sender.send(responseMsg);
        } catch (Exception e) {
            log.error("设置UDST购买积分出错：", e);
            responseMsg.setText("出错了，看下格式对不对，正确的格式是 " + command() + " usdt额度 比率");
            sender.send(responseMsg);
        }
    }

    @Override
    public String command() {
        return "/setUsdtFractionBuy";
    }

    @Override
    public String cmdDesc(Locale locale) {
        return "设置USDT购买比例";
    }
}

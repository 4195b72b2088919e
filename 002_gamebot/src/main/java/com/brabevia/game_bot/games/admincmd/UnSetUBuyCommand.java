/*
 * Admin command that clears both the credits-and-count setting and the ratio setting for every
 * USDT amount listed by BuyCommand.uList(). It reads no arguments from the message.
 */
package com.brabevia.game_bot.games.admincmd;

import com.brabevia.game_bot.games.nongame.BuyCommand;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Update;

@Component
public class UnSetUBuyCommand extends AdminBaseCommand {

    private static final Logger log = LoggerFactory.getLogger(UnSetUBuyCommand.class);

    @Autowired
    private BuyCommand buyCommand;

    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        try {
            // Deletion runs one amount at a time in list order. If a delete throws, the amounts
            // already cleared stay cleared and the reply is the error text.
            for (String usdt : buyCommand.uList()) {
                sysConfigService.deleteUsdtBuyCreditAndCount(usdt);
                sysConfigService.deleteUsdtBuyFraction(usdt);
            }

            responseMsg.setText("清除成功");
            sender.send(responseMsg);
        } catch (Exception e) {
            log.error("清除UDST购买积分出错：", e);
            responseMsg.setText("出错了，看下格式对不对，正确的格式是 " + command());
            sender.send(responseMsg);
        }
    }

    @Override
    public String command() {
        return "/unSetUsdtBuy";
    }

    @Override
    public String cmdDesc(Locale locale) {
        return "清除USDT购买设置";
    }
}

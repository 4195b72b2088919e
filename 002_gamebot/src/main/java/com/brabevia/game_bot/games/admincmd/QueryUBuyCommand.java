/*
 * Handles the admin /queryUsdtBuy command, which lists one line per amount from
 * `BuyCommand.uList`. Each amount is paired with a fraction obtained from the stored
 * `UsdtBuyFraction` config. `BuyCommand`'s default fractions are passed in as a lookup for those
 * amounts. Any exception is logged and answered with the command name.
 */
package com.brabevia.game_bot.games.admincmd;

import com.brabevia.game_bot.games.nongame.BuyCommand;
import com.brabevia.game_bot.models.UsdtBuyFraction;

import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Update;

@Component
public class QueryUBuyCommand extends AdminBaseCommand {

    private static final Logger log = LoggerFactory.getLogger(QueryUBuyCommand.class);

    @Autowired
    private BuyCommand buyCommand;

    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        try {
            // The defaults are built once per request, before the loop.
            final Map<String, String> defaultFactionsMap = buyCommand.buildDefaultFactions();
            final UsdtBuyFraction usdtBuyFraction = sysConfigService.queryUsdtBuyFraction();
            StringBuilder sb = new StringBuilder();
            sb.append("\u5f53\u524d\u8d2d\u4e70\u4ef7\u683c\u6bd4\u4f8b\u4e00\u89c8\u8868\uff1a").append("\n");
            for (String usdt : buyCommand.uList()) {
                // The default map's `get` is handed to `getUsdtFraction` as a function rather than
                // a looked-up value. Each line reads like "100U -> <fraction>".
                String usdtFraction = usdtBuyFraction.getUsdtFraction(usdt, defaultFactionsMap::get);
                sb.append(usdt)
                        .append("U")
                        .append(" -> ")
                        .append(usdtFraction)
                        .append("\n");
            }
            responseMsg.setText(sb.toString());
            sender.send(responseMsg);
        } catch (Exception e) {
            log.error("\u67e5\u8be2UDST\u8d2d\u4e70\u79ef\u5206\u51fa\u9519\uff1a", e);
            responseMsg.setText("\u51fa\u9519\u4e86\uff0c\u770b\u4e0b\u683c\u5f0f\u5bf9\u4e0d\u5bf9\uff0c\u6b63\u786e\u7684\u683c\u5f0f\u662f " + command());
            sender.send(responseMsg);
        }
    }

    @Override
    public String command() {
        return "/queryUsdtBuy";
    }

    @Override
    public String cmdDesc(Locale locale) {
        return "\u67e5\u770bUSDT\u8d2d\u4e70";
    }
}

/*
 * Specializes SqHbCommand for the /hb red-packet command. It supplies the EVEN mode, its own
 * validation message and description, and a split that divides a total evenly over a given number
 * of packets.
 */
package com.brabevia.game_bot.games.nongame;

import com.brabevia.game_bot.games.Game;
import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.models.enums.RedPackMode;
import com.brabevia.game_bot.utils.MoneyUtils;

import java.math.BigInteger;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class HbCommand extends SqHbCommand implements Game {

    private static final Logger log = LoggerFactory.getLogger(HbCommand.class);

    @Override
    protected String getErrorMessage(Locale locale) {
        return I18nUtils.getMessage(LanCode.MONEY_RED_PACKET_ERROR_VALIDATE_TEMPLATE, locale);
    }

    @Override
    protected RedPackMode getMode() {
        return RedPackMode.EVEN;
    }

    @Override
    protected List<BigInteger> splitRedPackages(String[] split) {
        // split[0] is parsed as the total and split[1] as the packet count. For example,
        // ["1000","4"] calls MoneyUtils.evenPartition with 1000 and 4. A non-numeric token throws
        // NumberFormatException at this point.
        return MoneyUtils.evenPartition(new BigInteger(split[0]), Integer.parseInt(split[1]));
    }

    @Override
    public String command() {
        return "/hb";
    }

    @Override
    public String cmdDesc(Locale locale) {
        return I18nUtils.getMessage(LanCode.MONEY_RED_PACKET, locale);
    }
}

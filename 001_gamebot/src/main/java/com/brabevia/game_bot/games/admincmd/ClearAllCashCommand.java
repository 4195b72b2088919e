package com.brabevia.game_bot.games.admincmd;

import com.brabevia.game_bot.games.Game;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Runs the inherited /clear flow, lock and app shutdown included. It uses a fixed length of 1000
 * and skips the argument check. tryMatch still requires a space after "/clearAll".
 */
@Component
public class ClearAllCashCommand extends ClearCashCommand implements Game {
    private static final Logger log = LoggerFactory.getLogger(ClearAllCashCommand.class);

    @Override
    protected boolean validateFormat(String text) {
        return true;
    }

    @Override
    protected Integer parseCmd(String text) {
       return 1000;
    }

    @Override
    public String command() {
        return "/clearAll";
    }

    @Override
    public String cmdDesc(Locale locale) {
        return "清理全部资金";
    }
}

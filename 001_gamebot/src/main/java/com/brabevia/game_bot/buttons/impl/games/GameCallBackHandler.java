/*
 * Base for game button handlers: after Spring injects every Game bean, it indexes them by command
 * so subclasses can route a callback to the Game for a game type. It also decides which callback
 * data a handler accepts.
 */
package com.brabevia.game_bot.buttons.impl.games;

import com.brabevia.game_bot.buttons.BaseCallBackHandler;
import com.brabevia.game_bot.games.Game;
import com.brabevia.game_bot.service.GameService;
import com.brabevia.game_bot.service.UserService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class GameCallBackHandler extends BaseCallBackHandler implements InitializingBean {

    @Autowired
    protected List<Game> games;

    @Autowired
    protected UserService userService;

    @Autowired
    protected GameService gameService;

    protected Map<String, Game> delegateMap = new HashMap<>();

    @Override
    public void afterPropertiesSet() throws Exception {
        // When two games share a command, the Game later in the list replaces the earlier one.
        for (Game game : games) {
            String command = game.command();
            delegateMap.put(command, game);
        }
    }

    @Override
    public boolean tryMatch(String callbackData) {
        // Accepts only non-blank data of at most 100 characters that starts with the subclass's
        // callbackData() id, so trailing parameters after the id still match.
        return StringUtils.isNoneBlank(callbackData)
            && callbackData.length() <= 100
            && StringUtils.startsWith(callbackData, callbackData());
    }
}

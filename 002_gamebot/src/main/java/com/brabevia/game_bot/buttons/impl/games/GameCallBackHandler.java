/*
 * Shared base for the game button handlers. After Spring injects every Game bean, it indexes them
 * by command in delegateMap, and subclasses look up a game type's command there to dispatch.
 * tryMatch selects a handler by the callback-data prefix.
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

    protected String gameNotExists = "当前游戏不存在";
    protected String gameTypeNotSupport = "当前游戏类型不支持";

    @Autowired
    protected List<Game> games;

    @Autowired
    protected UserService userService;

    @Autowired
    protected GameService gameService;

    //delegate gameCmd
    protected Map<String, Game> delegateMap = new HashMap<>();


    /**
     * Runs once after injection, so the map is filled before any execute call. Two Games returning
     * the same command leave only the later one in the list.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        for (Game game : games) {
            String command = game.command();
            delegateMap.put(command, game);
        }
    }


    @Override
    public boolean tryMatch(String callbackData) {
        // Accepts only non-blank data of at most 100 characters that starts with the subclass's
        // callbackData() prefix.
        if (StringUtils.isNoneBlank(callbackData)
                && callbackData.length() <= 100
                && StringUtils.startsWith(callbackData, callbackData())
        ) {
            //符合
            return true;
        }
        return false;
    }
}

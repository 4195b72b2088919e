package com.brabevia.game_bot.doudizhu.service.impl;

import com.brabevia.game_bot.doudizhu.enums.DdzGameStatus;
import com.brabevia.game_bot.doudizhu.model.DdzGameModel;
import com.brabevia.game_bot.doudizhu.service.DdzGameService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Every query here returns null and every update does nothing, so callers must handle a null game.
 */
@Service
public class DdzGameServiceImpl implements DdzGameService {

    private static final Logger log = LoggerFactory.getLogger(DdzGameServiceImpl.class);

    @Override
    public DdzGameModel queryWaitByUserId(Long userId, Long chatId) {
        return null;
    }

    @Override
    public DdzGameModel queryRunningByPlayerUserId(Long userId, Long chatId) {
        return null;
    }

    @Override
    public DdzGameModel createGame(Long userId, Long chatId) {
        return null;
    }

    @Override
    public DdzGameModel queryById(Long gameId) {
        return null;
    }

    @Override
    public void deleteItem(Long callBackUserId, Long gameId) {

    }

    @Override
    public void addItem(Long callBackUserId, Long gameId) {

    }

    @Override
    public void updateStatus(Long gameId, DdzGameStatus status) {

    }

    @Override
    public void updateExtra(Long gameId, String extraInfo) {

    }
}

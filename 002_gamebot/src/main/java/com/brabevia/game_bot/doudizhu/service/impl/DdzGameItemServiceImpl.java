package com.brabevia.game_bot.doudizhu.service.impl;

import com.brabevia.game_bot.doudizhu.enums.DdzCallStatus;
import com.brabevia.game_bot.doudizhu.enums.DdzRole;
import com.brabevia.game_bot.doudizhu.model.Card;
import com.brabevia.game_bot.doudizhu.model.DdzGameItemModel;
import com.brabevia.game_bot.doudizhu.service.DdzGameItemService;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Every method here is a no-op: queries return an empty list and updates change nothing.
 */
@Service
public class DdzGameItemServiceImpl implements DdzGameItemService {

    private static final Logger log = LoggerFactory.getLogger(DdzGameItemServiceImpl.class);

    @Override
    public List<DdzGameItemModel> queryItemsByGameId(Long gameId) {
        // Returns a new empty list on every call, so callers get no items and may modify the
        // result.
        return new ArrayList<>();
    }

    @Override
    public void updateCardInfoById(Long itemId, List<Card> cards, Long time) {

    }

    @Override
    public void updateRoleInfo(Long itemId, DdzRole role, long time) {

    }

    @Override
    public void updateCallInfo(Long itemId, DdzCallStatus status, long time) {

    }

    @Override
    public void updateBetScore(Long itemId, int betScore, long time) {
    }
}

/*
 * Contract for reading a game's seats and for writing each seat's hand, role, call status and bet
 * score; every update takes the seat id and a timestamp to record.
 */
package com.brabevia.game_bot.doudizhu.service;

import com.brabevia.game_bot.doudizhu.enums.DdzCallStatus;
import com.brabevia.game_bot.doudizhu.enums.DdzRole;
import com.brabevia.game_bot.doudizhu.model.Card;
import com.brabevia.game_bot.doudizhu.model.DdzGameItemModel;

import java.util.List;

public interface DdzGameItemService {

    List<DdzGameItemModel> queryItemsByGameId(Long gameId);

    void updateCardInfoById(Long itemId, List<Card> cards, Long time);

    void updateRoleInfo(Long itemId,DdzRole role,long time);

    void updateCallInfo(Long itemId, DdzCallStatus status,long time);

    void updateBetScore(Long itemId,int betScore,long time);
}

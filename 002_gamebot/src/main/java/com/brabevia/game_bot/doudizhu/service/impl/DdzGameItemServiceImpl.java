/*
 * Maps seat rows to models and back through the item mapper. Reads turn each row into a
 * DdzGameItemModel that carries this service and the user service, so the model can save its own
 * changes. Writes turn a hand, role, call status or bet score into the column form the mapper
 * takes, and pass the caller's timestamp through unchanged.
 */
package com.brabevia.game_bot.doudizhu.service.impl;

import com.google.gson.reflect.TypeToken;
import com.brabevia.game_bot.doudizhu.dao.DdzGameItemMapper;
import com.brabevia.game_bot.doudizhu.dao.entity.DdzGameItemDO;
import com.brabevia.game_bot.doudizhu.enums.DdzCallStatus;
import com.brabevia.game_bot.doudizhu.enums.DdzResult;
import com.brabevia.game_bot.doudizhu.enums.DdzRole;
import com.brabevia.game_bot.doudizhu.model.Card;
import com.brabevia.game_bot.doudizhu.model.DdzGameItemModel;
import com.brabevia.game_bot.doudizhu.service.DdzGameItemService;
import com.brabevia.game_bot.service.UserService;
import com.brabevia.game_bot.utils.GsonUtils;

import java.lang.reflect.Type;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The seats of a game; hands are kept as JSON, roles and call states by their names.
 */
@Service
public class DdzGameItemServiceImpl implements DdzGameItemService {

    private static final Logger log = LoggerFactory.getLogger(DdzGameItemServiceImpl.class);

    /**
     * Gson needs the full generic type to rebuild a List<Card>; a raw List class would give maps
     * instead of Card objects.
     */
    private static final Type CARDS_TYPE = new TypeToken<List<Card>>() {}.getType();

    @Autowired
    private DdzGameItemMapper ddzGameItemMapper;
    @Autowired
    private UserService userService;

    @Override
    public List<DdzGameItemModel> queryItemsByGameId(Long gameId) {
        // A new list each call, in seat (id) order; callers sort and change it in place.
        return ddzGameItemMapper.queryByGameId(gameId).stream().map(this::convert).collect(Collectors.toList());
    }

    @Override
    public void updateCardInfoById(Long itemId, List<Card> cards, Long time) {
        // The whole hand is stored as one JSON string, so each call replaces the previous hand
        // rather than adding to it.
        ddzGameItemMapper.updateCards(itemId, GsonUtils.toJsonString(cards), time);
    }

    @Override
    public void updateRoleInfo(Long itemId, DdzRole role, long time) {
        // Stores the constant's name, the form that convert reads back.
        ddzGameItemMapper.updateRole(itemId, role.name(), time);
    }

    @Override
    public void updateCallInfo(Long itemId, DdzCallStatus status, long time) {
        ddzGameItemMapper.updateCallStatus(itemId, status.name(), time);
    }

    @Override
    public void updateBetScore(Long itemId, int betScore, long time) {
        ddzGameItemMapper.updateBetScore(itemId, betScore, time);
    }

    private DdzGameItemModel convert(DdzGameItemDO itemDO) {
        DdzGameItemModel itemModel = new DdzGameItemModel();
        itemModel.setId(itemDO.getId());
        itemModel.setUserId(itemDO.getUserId());
        // EnumUtils.getEnum returns null for a null or unknown name, so a seat with no role, call
        // status or result stored comes back with that field null instead of throwing.
        itemModel.setRole(EnumUtils.getEnum(DdzRole.class, itemDO.getRole()));
        itemModel.setCallStatus(EnumUtils.getEnum(DdzCallStatus.class, itemDO.getCallStatus()));
        itemModel.setBetScore(itemDO.getBetScore());
        itemModel.setResult(EnumUtils.getEnum(DdzResult.class, itemDO.getResult()));
        // A blank cards column leaves the model's cards unset instead of being parsed.
        if (StringUtils.isNotBlank(itemDO.getCards())) {
            itemModel.setCards(GsonUtils.fromJson(CARDS_TYPE, itemDO.getCards()));
        }
        itemModel.setCreateTime(itemDO.getCreateTime());
        itemModel.setModifyTime(itemDO.getModifyTime());
        itemModel.setGameItemService(this);
        itemModel.setUserService(userService);
        return itemModel;
    }
}

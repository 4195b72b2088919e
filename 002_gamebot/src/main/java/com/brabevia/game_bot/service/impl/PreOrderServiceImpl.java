/*
 * Stores and loads pre-orders through PreOrderMapper. create writes a row with the type's enum
 * name and the caller's JSON data, and queryById maps that row back to a PreOrderModel, whose
 * getters parse the data.
 */
package com.brabevia.game_bot.service.impl;

import com.brabevia.game_bot.dao.PreOrderMapper;
import com.brabevia.game_bot.dao.entity.PreOrderDO;
import com.brabevia.game_bot.models.orders.PreOrderModel;
import com.brabevia.game_bot.models.orders.PreOrderType;
import com.brabevia.game_bot.service.PreOrderService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PreOrderServiceImpl implements PreOrderService {

    @Autowired
    private PreOrderMapper preOrderMapper;

    @Override
    public Long create(Long userId, PreOrderType type, String data) {
        // One timestamp serves as both create and modify time, so a new row shows them equal.
        long now = System.currentTimeMillis();
        PreOrderDO preOrder = new PreOrderDO();
        preOrder.setUserId(userId);
        preOrder.setType(type.name());
        preOrder.setData(data);
        preOrder.setCreateTime(now);
        preOrder.setModifyTime(now);
        preOrderMapper.insert(preOrder);
        // The id is read from the DO after the insert, so the mapper must write the generated key
        // back into it, or this returns null.
        return preOrder.getId();
    }

    @Override
    public PreOrderModel queryById(Long id) {
        PreOrderDO preOrder = preOrderMapper.queryById(id);
        if (preOrder == null) {
            return null;
        }
        PreOrderModel model = new PreOrderModel();
        model.setId(preOrder.getId());
        model.setUserId(preOrder.getUserId());
        // The stored type must be a PreOrderType name; valueOf throws on anything else.
        model.setType(PreOrderType.valueOf(preOrder.getType()));
        model.setData(preOrder.getData());
        model.setCreateTime(preOrder.getCreateTime());
        model.setModifyTime(preOrder.getModifyTime());
        return model;
    }
}

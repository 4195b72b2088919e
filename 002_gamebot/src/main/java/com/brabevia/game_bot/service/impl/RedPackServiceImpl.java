/*
 * Stores red packs and the record of who asked for each, passing every call to one of two mappers
 * and turning returned rows into model objects. Inserts are stamped with the current time in
 * milliseconds. Update, insert and count results become booleans that are true only when the
 * mapper returns a number above zero. Single lookups return null when no row comes back, and list
 * lookups return an empty list when the mapper returns null or nothing.
 */
package com.brabevia.game_bot.service.impl;

import com.brabevia.game_bot.dao.RedPackAskMapper;
import com.brabevia.game_bot.dao.RedPackMapper;
import com.brabevia.game_bot.dao.entity.RedPackAskDO;
import com.brabevia.game_bot.dao.entity.RedPackDO;
import com.brabevia.game_bot.models.RedPackAskModel;
import com.brabevia.game_bot.models.RedPackModel;
import com.brabevia.game_bot.service.RedPackService;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RedPackServiceImpl implements RedPackService {

    @Autowired
    private RedPackMapper redPackMapper;

    @Autowired
    private RedPackAskMapper redPackAskMapper;

    @Override
    public void createPack(Long userId, String money, int total, String uuid) {
        // The creation time is taken here in milliseconds, not supplied by the caller.
        redPackMapper.insert(userId, uuid, money, total, System.currentTimeMillis());
    }

    @Override
    public boolean updateRedPack(String uuid, String newPack, String oldPack) {
        // The mapper takes the old pack before the new one, the reverse of this method's parameter
        // order, so the arguments are swapped on purpose; a result of 0 rows gives false.
        return redPackMapper.updateRedPack(uuid, oldPack, newPack) > 0;
    }

    @Override
    public boolean updateRedPackMessageId(String uuid, Long chatId, int messageId) {
        return redPackMapper.updateRedPackMessageId(uuid, chatId, messageId) > 0;
    }

    @Override
    public RedPackModel queryByUUID(String uuid) {
        return convert(redPackMapper.queryByUUID(uuid));
    }

    @Override
    public boolean markForHaveAsked(Long userId, String redPack, String uuid) {
        // A true result means the insert reported at least one row.
        return redPackAskMapper.insert(userId, redPack, uuid, System.currentTimeMillis()) > 0;
    }

    @Override
    public boolean hasAskedRedPack(Long userId, String uuid) {
        // Any count of 1 or more counts as already asked.
        return redPackAskMapper.count(userId, uuid) > 0;
    }

    @Override
    public boolean redPackMessageIdIsNull(String uuid) {
        return redPackMapper.countRedPackMessageIdIsNull(uuid) > 0;
    }

    @Override
    public List<RedPackAskModel> listAllRedPackAsk(String uuid) {
        List<RedPackAskDO> redPackAskDOS = redPackAskMapper.queryByUuid(uuid);
        return convertAskList(redPackAskDOS);
    }

    @Override
    public List<RedPackModel> queryExpiredRedPacks(long timePoint, Integer expiredRedPackQueryLimit) {
        // The cutoff time and limit are passed to the mapper unchanged, and each row is mapped
        // through convert.
        return convertList(redPackMapper.queryExpiredRedPacks(timePoint, expiredRedPackQueryLimit));
    }

    /**
     * Copies nine fields one by one; a null row gives null rather than an empty model.
     */
    private RedPackModel convert(RedPackDO redPackDO) {
        if (redPackDO == null) {
            return null;
        }
        RedPackModel redPackModel = new RedPackModel();
        redPackModel.setRedPack(redPackDO.getRedPack());
        redPackModel.setTotal(redPackDO.getTotal());
        redPackModel.setOriginalRedPack(redPackDO.getOriginalRedPack());
        redPackModel.setCreateTime(redPackDO.getCreateTime());
        redPackModel.setUserId(redPackDO.getUserId());
        redPackModel.setUuid(redPackDO.getUuid());
        redPackModel.setId(redPackDO.getId());
        redPackModel.setChatId(redPackDO.getChatId());
        redPackModel.setMessageId(redPackDO.getMessageId());
        return redPackModel;
    }

    private List<RedPackModel> convertList(List<RedPackDO> redPackAsks) {
        // CollectionUtils.isEmpty treats null and empty the same, so callers always get a list,
        // never null; the empty one is immutable.
        if (CollectionUtils.isEmpty(redPackAsks)) {
            return Collections.emptyList();
        }
        return redPackAsks.stream().map(this::convert).collect(Collectors.toList());
    }

    private List<RedPackAskModel> convertAskList(List<RedPackAskDO> redPackAsks) {
        if (CollectionUtils.isEmpty(redPackAsks)) {
            return Collections.emptyList();
        }
        // this::convert resolves to the RedPackAskDO overload from the element type.
        return redPackAsks.stream().map(this::convert).collect(Collectors.toList());
    }

    /**
     * Unlike the pack conversion, this copies the asker's first and last name.
     */
    private RedPackAskModel convert(RedPackAskDO redPackAskDO) {
        if (redPackAskDO == null) {
            return null;
        }
        RedPackAskModel redPackAskModel = new RedPackAskModel();
        redPackAskModel.setRedPack(redPackAskDO.getRedPack());
        redPackAskModel.setCreateTime(redPackAskDO.getCreateTime());
        redPackAskModel.setUserId(redPackAskDO.getUserId());
        redPackAskModel.setFirstName(redPackAskDO.getFirstName());
        redPackAskModel.setLastName(redPackAskDO.getLastName());
        redPackAskModel.setUuid(redPackAskDO.getUuid());
        redPackAskModel.setId(redPackAskDO.getId());
        return redPackAskModel;
    }
}

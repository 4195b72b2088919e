/*
 * Stores red packs and the records of who asked for each one, converting RedPackMapper and
 * RedPackAskMapper rows to models. Packs are created with the current time and a mode, which is
 * RANDOM by default. When packs are read back, a blank mode becomes RANDOM and a blank language
 * becomes the default locale. Ask records pair a user with a pack uuid so hasAskedRedPack can
 * check for an earlier ask. clearAutoRedPacks shortens the amounts in the auto red-pack settings
 * held by SysConfigService, or removes the settings.
 */
package com.brabevia.game_bot.service.impl;

import com.brabevia.game_bot.dao.RedPackAskMapper;
import com.brabevia.game_bot.dao.RedPackMapper;
import com.brabevia.game_bot.dao.entity.RedPackAskDO;
import com.brabevia.game_bot.dao.entity.RedPackDO;
import com.brabevia.game_bot.models.AutoRedPacks;
import com.brabevia.game_bot.models.RedPackAskModel;
import com.brabevia.game_bot.models.RedPackModel;
import com.brabevia.game_bot.models.enums.RedPackMode;
import com.brabevia.game_bot.service.RedPackService;
import com.brabevia.game_bot.service.SysConfigService;
import com.brabevia.game_bot.utils.LocaleUtil;
import com.brabevia.game_bot.utils.MoneyUtils;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RedPackServiceImpl implements RedPackService {

    @Autowired
    private RedPackMapper redPackMapper;

    @Autowired
    private RedPackAskMapper redPackAskMapper;

    @Autowired
    private SysConfigService sysConfigService;

    @Override
    public void createPack(Long userId, String money, int total, String uuid) {
        // The overload without a mode stores RANDOM, the same mode convert assigns to rows whose
        // mode is blank.
        redPackMapper.insert(userId, uuid, money, total, System.currentTimeMillis(), RedPackMode.RANDOM.name());
    }

    @Override
    public void createPack(Long userId, String money, int total, String uuid, RedPackMode mode) {
        redPackMapper.insert(userId, uuid, money, total, System.currentTimeMillis(), mode.name());
    }

    @Override
    public void createPack(Long userId, String money, int total, String uuid, RedPackMode mode, Locale locale) {
        // Only this overload stores a language, through insertLan, and locale must be non-null.
        redPackMapper.insertLan(userId, uuid, money, total, System.currentTimeMillis(), mode.name(), locale.toString());
    }

    @Override
    public boolean updateRedPack(String uuid, String newPack, String oldPack) {
        // Passes the values to the mapper as uuid, oldPack, newPack, the reverse of this method's
        // parameter order; true means a row changed.
        return redPackMapper.updateRedPack(uuid, oldPack, newPack) > 0;
    }

    @Override
    public boolean updateRedPackMessageId(String uuid, Long chatId, int messageId) {
        // Returns true when a row changed.
        return redPackMapper.updateRedPackMessageId(uuid, chatId, messageId) > 0;
    }

    @Override
    public RedPackModel queryByUUID(String uuid) {
        return convert(redPackMapper.queryByUUID(uuid));
    }

    @Override
    public List<RedPackModel> queryByUUIDs(List<String> uuids) {
        return convertList(redPackMapper.queryByUUIDs(uuids));
    }

    @Override
    public List<RedPackModel> listRedPacksById(long userId, int limit) {
        return convertList(redPackMapper.listRedPacksById(userId, limit));
    }

    @Override
    public void clearAutoRedPacks(int len) {
        AutoRedPacks autoRedPacksInfo = sysConfigService.getAutoRedPacksInfo();
        // Each entry maps a group id string to a pair, with num on the left and money on the
        // right.
        autoRedPacksInfo.getAutoPackSet().forEach((groupId, pair) -> {
            String num = pair.getLeft();
            String money = pair.getRight();
            // Cuts the last len characters off money. E.g. money "5000" with len 2 gives "50",
            // which is kept unless MoneyUtils finds it smaller than num. Money "50" with len 2 is
            // removed, because its length is not above len.
            if (money.length() > len && !MoneyUtils.isSmallThan(money.substring(0, money.length() - len), num)) {
                // len小于money的长度并且减去之后还大于等于num 执行减
                sysConfigService.setAutoRedPackMoney(Long.parseLong(groupId), money.substring(0, money.length() - len), num);
            } else {
                // money一旦执行减之后小于num,就把这个auto红包定义删除了
                sysConfigService.deleteAutoRedPackMoney(Long.parseLong(groupId));
            }

            // money字符串小于len的时候也删掉
        });
    }

    @Override
    public boolean markForHaveAsked(Long userId, String redPack, String uuid) {
        // Returns true when the insert reported a row; hasAskedRedPack reads these rows back by
        // user and uuid.
        return redPackAskMapper.insert(userId, redPack, uuid, System.currentTimeMillis()) > 0;
    }

    @Override
    public boolean hasAskedRedPack(Long userId, String uuid) {
        return redPackAskMapper.count(userId, uuid) > 0;
    }

    @Override
    public boolean redPackMessageIdIsNull(String uuid) {
        // True when the mapper counts at least one row for this uuid without a message id;
        // updateRedPackMessageId is what sets that id.
        return redPackMapper.countRedPackMessageIdIsNull(uuid) > 0;
    }

    @Override
    public List<RedPackAskModel> listAllRedPackAsk(String uuid) {
        List<RedPackAskDO> redPackAskDOS = redPackAskMapper.queryByUuid(uuid);
        return convertAskList(redPackAskDOS);
    }

    @Override
    public List<RedPackModel> queryExpiredRedPacks(long timePoint, Integer expiredRedPackQueryLimit) {
        return convertList(redPackMapper.queryExpiredRedPacks(timePoint, expiredRedPackQueryLimit));
    }

    @Override
    public boolean subtractRedPack(int length) {
        // GameServiceImpl.clearCash calls this inside its transactional call and does not use the
        // result.
        return redPackMapper.subtractRedPack(length) > 0;
    }

    @Override
    public List<RedPackAskModel> listRedPackAsksById(long userId, int limit) {
        List<RedPackAskDO> redPackAskDOS = redPackAskMapper.listRedPackAsksById(userId, limit);
        return convertAskList(redPackAskDOS);
    }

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
        // A blank mode reads as RANDOM, matching the default in createPack. A blank lang reads as
        // the default locale.
        if (StringUtils.isBlank(redPackDO.getMode())) {
            redPackModel.setMode(RedPackMode.RANDOM);
        } else {
            redPackModel.setMode(RedPackMode.fromCode(redPackDO.getMode()));
        }
        if (StringUtils.isBlank(redPackDO.getLang())) {
            redPackModel.setLang(LocaleUtil.getDefault());
        } else {
            redPackModel.setLang(LocaleUtil.fromLan(redPackDO.getLang()));
        }
        return redPackModel;
    }

    private List<RedPackModel> convertList(List<RedPackDO> redPackAsks) {
        // Null or empty input gives an empty list; otherwise the order is kept.
        if (CollectionUtils.isEmpty(redPackAsks)) {
            return Collections.emptyList();
        }
        return redPackAsks.stream().map(this::convert).collect(Collectors.toList());
    }

    private List<RedPackAskModel> convertAskList(List<RedPackAskDO> redPackAsks) {
        if (CollectionUtils.isEmpty(redPackAsks)) {
            return Collections.emptyList();
        }
        // this::convert resolves to the RedPackAskDO overload of convert below.
        return redPackAsks.stream().map(this::convert).collect(Collectors.toList());
    }

    private RedPackAskModel convert(RedPackAskDO redPackAskDO) {
        if (redPackAskDO == null) {
            return null;
        }
        // Copies the asker's first and last names along with the amount, time, user, uuid and id.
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

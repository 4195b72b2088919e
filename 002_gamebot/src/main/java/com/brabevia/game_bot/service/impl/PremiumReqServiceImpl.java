/*
 * Persists premium requests through PremiumReqMapper and stars requests through StarsReqMapper,
 * keyed by request id. The generate methods insert a row and return its generated id. The query
 * methods take the first row for a request id and convert it to a model that holds this service,
 * so the model's updateMessageId writes back through updateMessageId or updateStarsMessageId. Each
 * update stamps the current time as the modify time and reports success only when the mapper
 * changed at least one row.
 */
package com.brabevia.game_bot.service.impl;

import com.brabevia.game_bot.dao.PremiumReqMapper;
import com.brabevia.game_bot.dao.StarsReqMapper;
import com.brabevia.game_bot.dao.entity.PremiumReqDO;
import com.brabevia.game_bot.dao.entity.StarsReqDO;
import com.brabevia.game_bot.enums.ReqStatus;
import com.brabevia.game_bot.models.premium.PremiumReqModel;
import com.brabevia.game_bot.models.premium.StarsReqModel;
import com.brabevia.game_bot.service.PremiumReqService;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Premium and stars requests, one row per request id; a new one waits (WAIT, version 0).
 */
@Service
public class PremiumReqServiceImpl implements PremiumReqService {

    @Autowired
    private PremiumReqMapper premiumReqMapper;

    @Autowired
    private StarsReqMapper starsReqMapper;

    @Override
    public Long generateRequest(String reqId, int month, Long userId, Long actUserId, String levelKey, String reqData, Integer myMessageId) {
        PremiumReqDO req = new PremiumReqDO();
        req.setReqId(reqId);
        req.setMonth(month);
        req.setUserId(userId);
        req.setActUserId(actUserId);
        req.setLevelKey(levelKey);
        req.setReqData(reqData);
        req.setMessageId(myMessageId);
        req.setCreateTime(System.currentTimeMillis());
        // The modify time copies the create time, so both match on a new row.
        req.setModifyTime(req.getCreateTime());
        premiumReqMapper.insert(req);
        // Read after the insert: the mapper must write the generated key back into req for this to
        // be non-null.
        return req.getId();
    }

    @Override
    public Long generateStarRequest(String reqId, int month, Long userId, Long actUserId, String levelKey, String name, Integer myMessageId) {
        StarsReqDO req = new StarsReqDO();
        req.setReqId(reqId);
        req.setMonth(month);
        req.setUserId(userId);
        req.setActUserId(actUserId);
        req.setLevelKey(levelKey);
        req.setName(name);
        req.setMessageId(myMessageId);
        req.setCreateTime(System.currentTimeMillis());
        req.setModifyTime(req.getCreateTime());
        starsReqMapper.insert(req);
        return req.getId();
    }

    @Override
    public StarsReqModel queryStarsReq(String reqId) {
        // queryByReqId returns a list; only its first element is used, and an empty list gives
        // null.
        return starsReqMapper.queryByReqId(reqId).stream().findFirst().map(this::convert).orElse(null);
    }

    @Override
    public List<PremiumReqModel> queryUnconfirmedReqs(int limit) {
        // Passes the limit, the current time, version 0 and the WAIT status name; the mapper's
        // query decides which rows match.
        return premiumReqMapper.queryUnconfirmedReqs(limit, System.currentTimeMillis(), 0, ReqStatus.WAIT.name())
                .stream().map(this::convert).collect(Collectors.toList());
    }

    @Override
    public PremiumReqModel queryReq(String reqId) {
        // Same first-row rule as queryStarsReq: several rows for one reqId yield whichever the
        // mapper lists first.
        return premiumReqMapper.queryByReqId(reqId).stream().findFirst().map(this::convert).orElse(null);
    }

    @Override
    public boolean updateStarsMessageId(String reqId, Integer myMessageId) {
        // Called by StarsReqModel.updateMessageId after it sets its own field, so a false result
        // leaves the model and the row out of step.
        return starsReqMapper.updateMessageId(reqId, myMessageId, System.currentTimeMillis()) > 0;
    }

    @Override
    public boolean updateStatus(String reqId, String status) {
        return premiumReqMapper.updatePremiumReq(reqId, status, System.currentTimeMillis()) > 0;
    }

    /**
     * Called by PremiumReqModel.updateMessageId, with the same out-of-step case when no row
     * matches.
     */
    @Override
    public boolean updateMessageId(String reqId, Integer id) {
        return premiumReqMapper.updateMessageId(reqId, id, System.currentTimeMillis()) > 0;
    }

    @Override
    public boolean updateStarsStatus(String reqId, String name) {
        // Same shape as updateStatus, applied to the stars table through updateStarsReq.
        return starsReqMapper.updateStarsReq(reqId, name, System.currentTimeMillis()) > 0;
    }

    @Override
    public boolean updateVersion(String reqId, int version1, Long userId1) {
        // The row is chosen by reqId alone, and version1 is written as given.
        return premiumReqMapper.updatePremiumReqVersion(reqId, version1, System.currentTimeMillis()) > 0;
    }

    @Override
    public boolean updateStarsVersion(String reqId, int version1, Long userId1) {
        return starsReqMapper.updateStarsReqVersion(reqId, version1, System.currentTimeMillis()) > 0;
    }

    private PremiumReqModel convert(PremiumReqDO req) {
        PremiumReqModel model = new PremiumReqModel();
        // copyProperties matches properties by name and compatible type, so a DO field without a
        // same-named model property is dropped without error. The service is set after the copy so
        // the model can write its message id back.
        BeanUtils.copyProperties(req, model);
        model.setPremiumReqService(this);
        return model;
    }

    private StarsReqModel convert(StarsReqDO req) {
        StarsReqModel model = new StarsReqModel();
        // Same copy and service wiring as the premium convert, for StarsReqModel.
        BeanUtils.copyProperties(req, model);
        model.setPremiumReqService(this);
        return model;
    }
}

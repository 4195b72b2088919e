/*
 * Persists premium and stars purchase requests keyed by a String reqId. Each kind has its own
 * status, message-id and version updates. The default helpers turn outcomes into ReqStatus names,
 * so status is stored as the enum name string.
 */
package com.brabevia.game_bot.service;

import com.brabevia.game_bot.enums.ReqStatus;
import com.brabevia.game_bot.models.premium.PremiumReqModel;
import com.brabevia.game_bot.models.premium.StarsReqModel;

import java.util.List;

public interface PremiumReqService {
    Long generateRequest(String reqId, int month, Long userId, Long actUserId, String levelKey, String reqData, Integer myMessageId);

    /**
     * Reuses userId as actUserId, so the requester and the acting user are the same.
     */
    default Long generateRequest(String reqId, int month, Long userId, String levelKey, String reqData, Integer myMessageId) {
        return generateRequest(reqId, month, userId, userId, levelKey, reqData, myMessageId);
    }

    StarsReqModel queryStarsReq(String reqId);

    List<PremiumReqModel> queryUnconfirmedReqs(int limit);

    Long generateStarRequest(String reqId, int month, Long userId, Long actUserId, String levelKey, String name, Integer myMessageId);

    PremiumReqModel queryReq(String reqId);

    boolean updateStarsMessageId(String reqId, Integer myMessageId);

    boolean updateStatus(String reqId, String status);

    boolean updateMessageId(String reqId, Integer id);
    /**
     * Premium requests go through updateStatus, while the star helpers below go through
     * updateStarsStatus instead.
     */
    default boolean toSuccess(String reqId) {
        return updateStatus(reqId, ReqStatus.SUCCESS.name());
    }

    default boolean toFailed(String reqId) {
        return updateStatus(reqId, ReqStatus.FAILED.name());
    }

    default boolean toStarSuccess(String reqId) {
        return updateStarsStatus(reqId, ReqStatus.SUCCESS.name());
    }

    default boolean toStarFailed(String reqId) {
        return updateStarsStatus(reqId, ReqStatus.FAILED.name());
    }

    boolean updateStarsStatus(String reqId, String name);

    /**
     * Takes a version number and user id for the request; the boolean reports whether the row
     * changed.
     */
    boolean updateVersion(String reqId, int version1, Long userId1);

    boolean updateStarsVersion(String reqId, int version1, Long userId1);
}

/*
 * MyBatis mapper for premium request rows keyed by a string reqId. A PremiumReqDO is inserted
 * whole. A batch can be fetched by limit, modify time, version and status. Status, message id or
 * version can then be updated by reqId, and each update writes a new modify time.
 */
package com.brabevia.game_bot.dao;

import com.brabevia.game_bot.dao.entity.PremiumReqDO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface PremiumReqMapper {

  void insert(PremiumReqDO premiumReq);

  List<PremiumReqDO> queryUnconfirmedReqs(
      @Param("limit") int limit,
      @Param("modifyTime") Long modifyTime,
      @Param("version") int version,
      @Param("status") String status);

  /**
   * Returns a list, so the caller must handle zero or several rows for one reqId.
   */
  List<PremiumReqDO> queryByReqId(@Param("reqId") String reqId);

  int updatePremiumReq(
      @Param("reqId") String reqId,
      @Param("status") String status,
      @Param("modifyTime") Long modifyTime);

  int updateMessageId(
      @Param("reqId") String reqId,
      @Param("messageId") Integer messageId,
      @Param("modifyTime") Long modifyTime);

  int updatePremiumReqVersion(
      @Param("reqId") String reqId,
      @Param("version") int version,
      @Param("modifyTime") Long modifyTime);
}

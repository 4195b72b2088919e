/*
 * MyBatis mapper for stars request rows keyed by a string reqId, with the same shape as
 * PremiumReqMapper: insert a StarsReqDO whole, fetch a batch by limit, modify time, version and
 * status, and update status, message id or version with a new modify time.
 */
package com.brabevia.game_bot.dao;

import com.brabevia.game_bot.dao.entity.StarsReqDO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface StarsReqMapper {

  void insert(StarsReqDO starsReq);

  List<StarsReqDO> queryUnconfirmedReqs(
      @Param("limit") int limit,
      @Param("modifyTime") Long modifyTime,
      @Param("version") int version,
      @Param("status") String status);

  /**
   * Returns a list, so the caller must handle zero or several rows for one reqId.
   */
  List<StarsReqDO> queryByReqId(@Param("reqId") String reqId);

  int updateStarsReq(
      @Param("reqId") String reqId,
      @Param("status") String status,
      @Param("modifyTime") Long modifyTime);

  int updateMessageId(
      @Param("reqId") String reqId,
      @Param("messageId") Integer messageId,
      @Param("modifyTime") Long modifyTime);

  int updateStarsReqVersion(
      @Param("reqId") String reqId,
      @Param("version") int version,
      @Param("modifyTime") Long modifyTime);
}

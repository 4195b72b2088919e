/*
 * MyBatis mapper for money transfer records keyed by transaction id. A record is inserted with a
 * numeric tx code, amount and both addresses. The records returned by
 * listUnrecognizedMoneyTakeOrder can later get a new code through updateTxCode, and each user's
 * records are paged with a total count.
 */
package com.brabevia.game_bot.dao;

import com.brabevia.game_bot.dao.entity.MoneyTakeDO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface MoneyTakeMapper {

  void insert(
      @Param("txId") String txId,
      @Param("txCode") int txCode,
      @Param("userId") Long userId,
      @Param("money") String money,
      @Param("fromAddress") String fromAddress,
      @Param("toAddress") String toAddress,
      @Param("now") Long now);

  List<MoneyTakeDO> listUnrecognizedMoneyTakeOrder();

  int updateTxCode(
      @Param("txId") String txId,
      @Param("txCode") int txCode,
      @Param("now") Long now);

  /**
   * Unlike the dice history queries, userId here is a Long and the page length is named pageSize.
   */
  List<MoneyTakeDO> queryHistory(
      @Param("userId") Long userId,
      @Param("offset") int offset,
      @Param("pageSize") int pageSize);

  int totalHistoryCount(@Param("userId") Long userId);
}

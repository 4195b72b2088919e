/*
 * MyBatis mapper for a user's saved addresses. It inserts and lists rows by user id, and updates
 * or deletes them by row id. Moving the default flag takes two calls: unsetDefault, which is keyed
 * by user id, and setDefault, which is keyed by row id.
 */
package com.brabevia.game_bot.dao;

import com.brabevia.game_bot.dao.entity.AddressDO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface AddressMapper {

  void insert(
      @Param("userId") Long userId,
      @Param("address") String address,
      @Param("defaultAddress") Integer defaultAddress,
      @Param("now") Long now);

  List<AddressDO> listAddress(@Param("userId") Long userId);

  void updateAddress(
      @Param("id") Long id,
      @Param("address") String address,
      @Param("now") Long now);

  void unsetDefault(@Param("userId") Long userId, @Param("now") Long now);

  void setDefault(@Param("id") Long id, @Param("now") Long now);

  void deleteAddress(@Param("id") Long id);
}

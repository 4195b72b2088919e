/*
 * Exposes REST endpoints under /address for listing a user's withdrawal addresses, reading and
 * setting the default one, and creating, updating and deleting addresses. Every request carries
 * the userId in the path next to any record id, and each method delegates to the inherited
 * addressService. The four writes catch any exception, log it and return its message as a fail
 * response, so service errors reach the caller as ResponseModel failures rather than HTTP errors.
 */
package com.brabevia.game_bot.controller;

import com.brabevia.game_bot.controller.entity.ResponseModel;
import com.brabevia.game_bot.service.entity.AddressEntity;
import com.brabevia.game_bot.utils.TronAddressValidator;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 地址的管理
 */
@Tag(name = "地址管理接口", description = "地址管理接口")
@RestController
@RequestMapping("/address")
public class AddressController extends BaseController {

  private static final Logger log = LoggerFactory.getLogger(AddressController.class);

  // 列出地址
  @Operation(summary = "查看用户的地址列表", description = "查看用户的地址列表")
  @GetMapping("/list/{userId}")
  public ResponseModel<List<AddressEntity>> listAddress(@PathVariable("userId") Long userId) {
    List<AddressEntity> addressEntities = addressService.listAddress(userId);
    return successRep(addressEntities);
  }

  // 获取默认地址
  @Operation(summary = "获取默认地址", description = "获取默认地址")
  @GetMapping("/default/address/{userId}")
  public ResponseModel<AddressEntity> defaultAddress(@PathVariable("userId") Long userId) {
    // A user with no default still gets a success response; the data is passed on exactly as the
    // service returned it.
    return successRep(addressService.getDefaultAddress(userId));
  }

  // 设置默认地址
  @Operation(summary = "设置默认地址", description = "设置默认地址")
  @PostMapping("/set/default/{id}/{userId}")
  public ResponseModel<Boolean> setDefaultAddress(@PathVariable("id") Long id, @PathVariable("userId") Long userId) {
    try {
      addressService.setDefaultAddress(id, userId);
      return successRep(true);
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      return failRep(e.getMessage());
    }
  }

  // 创建地址
  @Operation(summary = "创建地址", description = "创建地址")
  @PostMapping("/create/{userId}/{address}")
  public ResponseModel<Boolean> createAddress(@PathVariable("userId") Long userId,
      @PathVariable("address") String address) {
    // Blank input is refused before validation. The Tron address check runs inside the try, so
    // anything it throws also becomes a fail response.
    if (StringUtils.isBlank(address)) return failRep("地址不能为空");
    try {
      if (!TronAddressValidator.isValidTronAddress(address)) {
        return failRep("钱包地址不合法");
      }
      // Only addresses that pass the Tron check are stored, because AccountController.takeUsdt
      // later sends funds to the default one.
      addressService.createAddress(userId, address);
      return successRep(true);
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      return failRep(e.getMessage());
    }
  }

  // 更新地址
  @Operation(summary = "更新地址", description = "更新地址")
  @PostMapping("/update/{id}/{userId}/{address}")
  public ResponseModel<Boolean> updateAddress(@PathVariable("id") Long id, @PathVariable("userId") Long userId,
      @PathVariable("address") String address) {
    if (StringUtils.isBlank(address)) return failRep("地址不能为空");
    try {
      // Updates face the same Tron check as creation, since an updated address may be the default
      // that withdrawals are sent to.
      if (!TronAddressValidator.isValidTronAddress(address)) {
        return failRep("钱包地址不合法");
      }
      addressService.updateAddress(id, userId, address);
      return successRep(true);
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      return failRep(e.getMessage());
    }
  }

  // 删除地址
  @Operation(summary = "删除地址", description = "删除地址")
  @DeleteMapping("/delete/{id}/{userId}")
  public ResponseModel<Boolean> deleteAddress(@PathVariable("id") Long id, @PathVariable("userId") Long userId) {
    try {
      // Both the record id and the userId go to the service. Any rejection it signals by throwing
      // is returned as a fail response with the exception message.
      addressService.deleteAddress(id, userId);
      return successRep(true);
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      return failRep(e.getMessage());
    }
  }

}

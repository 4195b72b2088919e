/*
 * Manages a user's saved addresses. Only listAddress and the mutators need implementing, because
 * the two default methods derive their answers from listAddress.
 */
package com.brabevia.game_bot.service;

import com.brabevia.game_bot.service.entity.AddressEntity;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public interface AddressService {
    List<AddressEntity> listAddress(Long userId);

    default boolean hasDefaultAddress(Long userId) {
        List<AddressEntity> addressEntities = listAddress(userId);
        // CollectionUtils.isEmpty treats a null list like an empty one, so a user with no
        // addresses yields false rather than an exception.
        if (CollectionUtils.isEmpty(addressEntities)) {
            return false;
        }
        return addressEntities.stream().anyMatch(AddressEntity::isDefault);
    }

    default AddressEntity getDefaultAddress(Long userId) {
        List<AddressEntity> addressEntities = listAddress(userId);
        if (CollectionUtils.isEmpty(addressEntities)) {
            return null;
        }
        // If several addresses are flagged default, the first in list order wins. Null means none
        // is flagged, and each call lists addresses afresh.
        return addressEntities.stream().filter(AddressEntity::isDefault).findFirst().orElse(null);
    }

    void createAddress(Long userId, String address);

    void updateAddress(Long userId, Long addressId, String address);

    void setDefaultAddress(Long userId, Long addressId);

    void deleteAddress(Long userId, Long addressId);
    }

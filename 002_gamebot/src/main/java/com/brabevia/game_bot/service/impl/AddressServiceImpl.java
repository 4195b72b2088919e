/*
 * Manages a user's saved addresses, at most one of which is flagged as default. createAddress
 * trims the input and refuses a blank, duplicate or over-limit address, and makes the first
 * address the default. Update, set-default and delete first check that the id is in the user's own
 * list and do nothing otherwise. setDefault and deleteAddress are transactional, so their two
 * database steps commit or roll back together.
 */
package com.brabevia.game_bot.service.impl;

import com.brabevia.game_bot.dao.AddressMapper;
import com.brabevia.game_bot.dao.entity.AddressDO;
import com.brabevia.game_bot.service.AddressService;
import com.brabevia.game_bot.service.entity.AddressEntity;
import com.brabevia.game_bot.utils.ListUtils;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AddressServiceImpl implements AddressService {
    private static final Logger log = LoggerFactory.getLogger(AddressServiceImpl.class);
    @Autowired
    private AddressMapper addressMapper;
    /**
     * The check is size >= maxLimit before inserting, so a user with 20 addresses gets an
     * exception on the 21st.
     */
    private int maxLimit = 20;

    @Override
    public List<AddressEntity> listAddress(Long userId) {
        return ListUtils.convert(addressMapper.listAddress(userId), this::convert);
    }

    @Override
    public void createAddress(Long userId, String address) {
        String trim = StringUtils.trim(address);
        if (StringUtils.isBlank(trim)) {
            log.error("address is empty");
            throw new RuntimeException("address is empty");
        }
        List<AddressEntity> addressEntities = listAddress(userId);
        // Compared exactly against the trimmed input, so addresses differing only in letter case
        // count as different.
        if (addressEntities.stream().anyMatch(addressEntity -> addressEntity.getAddress().equals(trim))) {
            log.error("address already exist");
            throw new RuntimeException("address already exist");
        }
        if (addressEntities.size() >= maxLimit) {
            log.error("address exceed max limit = " + maxLimit);
            throw new RuntimeException("address exceed max limit = " + maxLimit);
        }
        // Only the user's first address gets the flag 1; later ones are inserted with 0.
        int defaultAddress = CollectionUtils.isEmpty(addressEntities) ? 1 : 0;
        addressMapper.insert(userId, trim, defaultAddress, System.currentTimeMillis());
    }

    @Override
    public void updateAddress(Long id, Long userId, String address) {
        List<AddressEntity> addressEntities = listAddress(userId);
        if (addressEntities.stream().noneMatch(addressEntity -> addressEntity.getUserId().equals(userId) && addressEntity.getId().equals(id))) {
            return;
        }
        // The new text is stored exactly as passed, without the trimming and duplicate check that
        // createAddress applies.
        addressMapper.updateAddress(id, address, System.currentTimeMillis());
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void setDefaultAddress(Long id, Long userId) {
        List<AddressEntity> addressEntities = listAddress(userId);
        if (addressEntities.stream().noneMatch(addressEntity -> addressEntity.getUserId().equals(userId) && addressEntity.getId().equals(id))) {
            return;
        }
        Long now = System.currentTimeMillis();
        // Clearing every default for the user before setting the chosen one leaves exactly one
        // flagged address.
        addressMapper.unsetDefault(userId, now);
        addressMapper.setDefault(id, now);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteAddress(Long id, Long userId) {
        List<AddressEntity> addressEntities = listAddress(userId);
        if (addressEntities.stream().noneMatch(addressEntity -> addressEntity.getUserId().equals(userId) && addressEntity.getId().equals(id))) {
            return;
        }
        addressMapper.deleteAddress(id);
        // If the deleted address was the default, the first remaining one in listing order is
        // promoted; for example deleting the default of three leaves two, and the first of those
        // becomes default, while deleting the last address promotes nothing.
        addressEntities.removeIf(addressEntity -> addressEntity.getId().equals(id));
        AddressEntity defaultAddress = addressEntities.stream().filter(AddressEntity::isDefault).findFirst().orElse(null);
        if (defaultAddress == null) {
            AddressEntity nextDefautAddress = addressEntities.stream().findFirst().orElse(null);
            if (nextDefautAddress != null) {
                addressMapper.setDefault(nextDefautAddress.getId(), System.currentTimeMillis());
            }
        }
    }

    private AddressEntity convert(AddressDO addressDO) {
        if (addressDO == null) {
            return null;
        }
        AddressEntity addressEntity = new AddressEntity();
        addressEntity.setId(addressDO.getId());
        addressEntity.setUserId(addressDO.getUserId());
        addressEntity.setAddress(addressDO.getAddress());
        // Any stored value above zero counts as default.
        addressEntity.setDefaultAddress(addressDO.getDefaultAddress() > 0);
        addressEntity.setCreateTime(addressDO.getCreateTime());
        addressEntity.setModifyTime(addressDO.getModifyTime());
        return addressEntity;
    }
}

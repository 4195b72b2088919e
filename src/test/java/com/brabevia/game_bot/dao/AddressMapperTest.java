package com.brabevia.game_bot.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.brabevia.game_bot.BotIntegrationTest;
import com.brabevia.game_bot.dao.entity.AddressDO;

class AddressMapperTest extends BotIntegrationTest {

    @Autowired
    private AddressMapper mapper;

    @Test
    void oneDefaultAddressPerUserAndEditsByRow() {
        long user = 4599201 + System.nanoTime() % 200;
        String tag = "addr-" + System.nanoTime();
        mapper.insert(user, tag + "a", 1, 1L);
        mapper.insert(user, tag + "b", 0, 2L);
        mapper.insert(user + 200, tag + "other", 1, 2L);
        List<AddressDO> own = own(user, tag);
        assertEquals(List.of(tag + "a", tag + "b"), own.stream().map(AddressDO::getAddress).toList());
        mapper.unsetDefault(user, 3L);
        mapper.setDefault(own.get(1).getId(), 3L);
        assertEquals(List.of(0, 1), own(user, tag).stream().map(AddressDO::getDefaultAddress).toList());
        assertEquals(1, own(user + 200, tag).get(0).getDefaultAddress());
        mapper.updateAddress(own.get(0).getId(), tag + "c", 4L);
        mapper.deleteAddress(own.get(1).getId());
        assertEquals(List.of(tag + "c"), own(user, tag).stream().map(AddressDO::getAddress).toList());
    }

    private List<AddressDO> own(long user, String tag) {
        return mapper.listAddress(user).stream().filter(row -> row.getAddress().startsWith(tag)).toList();
    }
}

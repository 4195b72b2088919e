package com.brabevia.game_bot.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.brabevia.game_bot.BotIntegrationTest;
import com.brabevia.game_bot.dao.entity.AccountDO;
import com.brabevia.game_bot.dao.entity.RankAccountDO;

class AccountMapperTest extends BotIntegrationTest {

    @Autowired
    private AccountMapper accountMapper;

    @Autowired
    private UserMapper userMapper;

    @Test
    void balancesChangeOnlyFromTheValueTheCallerRead() {
        long userId = 4000000 + System.nanoTime() % 90000;
        userMapper.insert(userId, "acc", "Acc", "Owner", System.currentTimeMillis());
        accountMapper.insert(userId);
        AccountDO account = accountMapper.queryAccount(userId);
        assertEquals("0", account.getCash());
        assertEquals("0", account.getDeposit());

        assertEquals(0, accountMapper.updateCash(userId, "100", "5"));
        assertEquals(1, accountMapper.updateCash(userId, "100", "0"));
        assertEquals(1, accountMapper.updateCashAndFreeze(userId, "60", "100", "40"));
        assertEquals(0, accountMapper.updateDeposit(userId, "10", "1"));
        assertEquals(1, accountMapper.updateDeposit(userId, "10", "0"));
        assertEquals(0, accountMapper.updateAccountAndDeposit(userId, "0", "60", "70", "0"));
        assertEquals(1, accountMapper.updateAccountAndDeposit(userId, "0", "60", "70", "10"));

        account = accountMapper.queryAccounts(List.of(userId, -1L)).get(0);
        assertEquals("0", account.getCash());
        assertEquals("70", account.getDeposit());
        assertEquals("40", account.getFrozen());
        assertEquals(List.of(), accountMapper.queryAccounts(List.of()));

        // keyset paging: the page after the row before ours starts with ours, names joined
        List<RankAccountDO> page = accountMapper.queryAccountsInlimit(1, account.getId() - 1);
        assertEquals(userId, page.get(0).getUserId());
        assertEquals("Acc", page.get(0).getFirstName());
        assertEquals("70", page.get(0).getDeposit());
    }
}

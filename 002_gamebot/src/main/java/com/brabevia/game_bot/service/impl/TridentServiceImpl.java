package com.brabevia.game_bot.service.impl;

import com.brabevia.game_bot.service.MoneyTakeService;
import com.brabevia.game_bot.service.TridentService;
import com.brabevia.game_bot.utils.UuidUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.tron.trident.core.ApiWrapper;
import org.tron.trident.proto.Response;

/**
 * STAND-IN for the Tron node, which is not rebuilt here: a USDT transfer gets a transaction id and is
 * recorded as a withdrawal from the configured wallet, not yet recognized; no node is reached, so no
 * transaction is ever confirmed (queryTrx knows none) and there is no client.
 */
@Service
public class TridentServiceImpl implements TridentService {

    @Value("${usdt.wallet.address}")
    private String walletAddress;

    @Autowired
    private MoneyTakeService moneyTakeService;

    @Override
    public String transferToken(Long userId, String toAddress, String amount) throws Exception {
        // The id is made here, so no network transaction carries it.
        String txId = UuidUtils.generateUUID();
        // The order is stored under this id, so the returned id is what finds it again; the
        // sending wallet is the configured one.
        moneyTakeService.createMoneyTakeOrder(txId, userId, amount, toAddress, walletAddress);
        return txId;
    }

    @Override
    public Response.TransactionInfo.code queryTrx(String transactionId) throws Exception {
        // Null for every id, never a result code.
        return null;
    }

    @Override
    public ApiWrapper client() {
        // Always null.
        return null;
    }
}

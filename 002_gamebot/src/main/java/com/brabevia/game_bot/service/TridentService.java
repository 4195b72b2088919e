/*
 * Wraps the Tron Trident client: sends tokens for a user and reads a transaction's result code.
 */
package com.brabevia.game_bot.service;

import org.tron.trident.core.ApiWrapper;
import org.tron.trident.proto.Response;

public interface TridentService {
    String transferToken(Long userId, String toAddress, String amount) throws Exception;

    Response.TransactionInfo.code queryTrx(String transactionId) throws Exception;

    ApiWrapper client();
    }

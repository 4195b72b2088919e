/*
 * Sends a transfer given an address, a payload and a string amount.
 */
package com.brabevia.game_bot.service;

import com.brabevia.game_bot.models.premium.TonTransModel;

public interface TonService {
    /**
     * Unpacks the model and forwards address, payload and amount in that order.
     */
    default void transferTon(TonTransModel model) {
        String amount = model.getAmount();
        String payLoad = model.getPayLoad();
        String address = model.getAddress();
        transferTon(address, payLoad, amount);
    }

    void transferTon(String address, String payLoad, String amount);
    }

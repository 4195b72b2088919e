package com.brabevia.game_bot.service.impl;

import com.brabevia.game_bot.service.TonService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * STAND-IN for TON transfers (a wallet on the TON network, not rebuilt): a transfer is only logged;
 * no coin moves.
 */
@Service
public class TonServiceImpl implements TonService {

    private static final Logger log = LoggerFactory.getLogger(TonServiceImpl.class);

    @Override
    public void transferTon(String address, String payLoad, String amount) {
        // Logged at warn, so every attempted transfer shows in the log; nothing is sent and no
        // error is raised.
        log.warn("[TON stand-in] transfer of {} to {} with payload {} not made", amount, address, payLoad);
    }
}

/*
 * Runs a caller's Supplier or Runnable inside a Spring @Transactional method, so its database work
 * commits together or rolls back on an unchecked exception.
 */
package com.brabevia.game_bot.service.impl;

import com.brabevia.game_bot.service.TransactionService;

import java.util.function.Supplier;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TransactionServiceImpl implements TransactionService {

    @Override
    @Transactional
    public <T> T transactionalCall(Supplier<T> supplier) {
        return supplier.get();
    }

    @Override
    @Transactional
    public void transactionalCall(Runnable runnable) {
        runnable.run();
    }
}

/*
 * Runs a Supplier or a Runnable in one transactional call, returning the Supplier's value.
 */
package com.brabevia.game_bot.service;

import java.util.function.Supplier;

/**
 * @description 事务相关
 */
public interface TransactionService {

    <T> T transactionalCall(Supplier<T> action);

    void transactionalCall(Runnable runnable);
}

/*
 * Declares no methods, so it adds nothing beyond the type itself.
 */
package com.brabevia.game_bot.service;

public interface TronTokenService {
    }

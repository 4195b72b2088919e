/*
 * Declares lookups of ad text and game rule links by type and language.
 */
package com.brabevia.game_bot.service;

public interface AdService {
    String queryAdStringByType(String type);

    String queryAdStringOfGomokuByType(String type);

    String queryGameRuleLinkByType(String type, String language);
}

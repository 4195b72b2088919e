package com.brabevia.game_bot.doudizhu.dao;

/**
 * Empty mapper interface; it declares no queries for games.
 */
public interface DdzGameMapper {
}

/*
 * Enumerates three game states, WAIT, RUNNING and FINISHED, with no attached data.
 */
package com.brabevia.game_bot.enums;

public enum GameStatus {
	WAIT,
	RUNNING,
	FINISHED,	
}

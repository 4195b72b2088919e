package com.brabevia.game_bot.reversi.enums;

/**
 * 游戏状态
 */
public enum ReversiGameStatus {

	/**
	 * 等待开始
	 */
	WAIT,

	/**
	 * 进行中
	 */
	RUNNING,

	/**
	 * 游戏结束
	 */
	FINISHED,
}

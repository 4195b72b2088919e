/*
 * Holds per-game state: the play mode, the remaining draw pile and a host user id, with Lombok
 * generating the accessors. init fills the pool from PokerGenerator.generate52Pokers(1), and
 * retrievePoker then deals cards off the front of that list.
 */
package com.brabevia.game_bot.games.entity.qznn;

import com.brabevia.game_bot.games.entity.JsonFy;
import com.brabevia.game_bot.utils.PokerGenerator;
import lombok.Data;

import java.util.List;

@Data
public class QznnGameExtraInfo extends JsonFy {
	/**
	 * 模式
	 */
	private ModeEnum mode;

	/**
	 * 牌池
	 */
	private List<String> pokerPool;

	private Long hostUserId;

	public String retrievePoker() {
		// Removing index 0 deals each card once and shrinks the pool, and the List contract makes
		// this throw IndexOutOfBoundsException once the pool is empty.
		return pokerPool.remove(0);
	}

	/**
	 * 初始化
	 */
	public static QznnGameExtraInfo init() {
		QznnGameExtraInfo extra = new QznnGameExtraInfo();
		List<String> allPokers = PokerGenerator.generate52Pokers(1);
		extra.setPokerPool(allPokers);
		return extra;
	}

	public void toSingleMode() {
		this.mode = ModeEnum.SINGLE;
	}

	public void toMultiMode() {
		this.mode = ModeEnum.MULTI;
	}

	/**
	 * mode stays null until toSingleMode or toMultiMode runs, so both checks return false before
	 * then.
	 */
	public boolean isSingleMode() {
		return this.mode == ModeEnum.SINGLE;
	}

	public boolean isMultiMode() {
		return this.mode == ModeEnum.MULTI;
	}
}

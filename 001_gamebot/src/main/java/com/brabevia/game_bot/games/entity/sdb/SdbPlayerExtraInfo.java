/*
 * Tracks one player's hand: the cards held and whether the hand has stopped drawing or gone bust.
 * wantPoker, withDrawDeck and forceWithDrawDeck each re-check the hand with SdbUtils after adding
 * cards. When isHigherThanTenHalf holds, the hand becomes both stopped and bust, and when
 * isFiveSmall holds it becomes stopped only. compareTo ranks hands through SdbUtils.compare, and
 * the display methods render the hand as bold HTML with localized score and status text.
 */
package com.brabevia.game_bot.games.entity.sdb;

import com.google.common.collect.Lists;
import com.brabevia.game_bot.games.entity.JsonFy;
import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.utils.GsonUtils;
import com.brabevia.game_bot.utils.PokerGenerator;
import com.brabevia.game_bot.utils.SdbUtils;
import lombok.Data;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

@Data
public class SdbPlayerExtraInfo extends JsonFy implements Comparable<SdbPlayerExtraInfo> {
	private List<String> pokers;
	private boolean isBlowUp;
	private boolean isStop;

	/**
	 * Starts the hand with the single given card in a mutable list, so later additions can append
	 * to it.
	 */
	public static SdbPlayerExtraInfo init(String poker) {
		SdbPlayerExtraInfo sdbPlayerExtraInfo = new SdbPlayerExtraInfo();
		sdbPlayerExtraInfo.setPokers(Lists.newArrayList(poker));
		return sdbPlayerExtraInfo;
	}

	public String toChooseValue() {
		return GsonUtils.toJsonString(this.pokers);
	}

	@Override
	public int compareTo(SdbPlayerExtraInfo other) {
		// Delegates ordering of the two card lists entirely to SdbUtils.compare.
		return SdbUtils.compare(this.pokers, other.getPokers());
	}

	public boolean isStop() {
		return this.isStop;
	}

	public void stop() {
		this.isStop = true;
	}

	/**
	 * Refuses a new card once the hand is bust or stopped, checking bust first, so a bust hand
	 * reports the bust message even though it is also stopped.
	 */
	public void wantPoker(String poker) {
		if (this.isBlowUp) {
			throw new RuntimeException("已经爆牌，无法再要新牌");
		} else if (this.isStop) {
			throw new RuntimeException("已停牌，无法再要新牌");
		} else {
			this.pokers.add(poker);
			// The bust check runs before the five-small check, so a hand matching both ends up
			// bust as well as stopped.
			if (SdbUtils.isHigherThanTenHalf(this.pokers)) {
				this.isStop = true;
				this.isBlowUp = true;
			} else if (SdbUtils.isFiveSmall(this.pokers)) {
				this.isStop = true;
			}
		}
	}

	public String newCardDisplay() {
		// Shows only the most recently added card. Every construction path through init holds at
		// least one card, so the index is never negative.
		return PokerGenerator.toDisplayHidePoker() + this.pokers.get(this.pokers.size() - 1);
	}

	/**
	 * Unlike wantPoker, this does not refuse a stopped or bust hand, and it re-evaluates
	 * this.pokers after SdbUtils.withdrawDeck with the same bust and five-small order.
	 */
	public void withDrawDeck(List<String> pokerPool) {
		SdbUtils.withdrawDeck(this.pokers, pokerPool);
		if (SdbUtils.isHigherThanTenHalf(this.pokers)) {
			this.isStop = true;
			this.isBlowUp = true;
		} else if (SdbUtils.isFiveSmall(this.pokers)) {
			this.isStop = true;
		}

	}

	public List<String> mockWithDrawDeck(List<String> mockPokerPool) {
		// Passes a copy so that this.pokers and both flags stay unchanged, and the caller gets
		// SdbUtils' result for the simulated pool.
		List<String> mockPokers = Lists.newArrayList(this.pokers);
		return SdbUtils.withdrawDeck(mockPokers, mockPokerPool);
	}

	/**
	 * Appends the given cards with no bust or stop guard, then applies the usual
	 * bust-then-five-small evaluation.
	 */
	public void forceWithDrawDeck(String... cards) {
		this.pokers.addAll(Arrays.asList(cards));
		if (SdbUtils.isHigherThanTenHalf(this.pokers)) {
			this.isStop = true;
			this.isBlowUp = true;
		} else if (SdbUtils.isFiveSmall(this.pokers)) {
			this.isStop = true;
		}

	}

	/**
	 * Before the end only the cards are shown. At the end a five-small label replaces the points
	 * total, and a bust label is added after either.
	 */
	public String toHostDisplay(boolean end, Locale locale) {

		String collect;
		if (!end) {
			collect = this.pokers.stream().map(x -> {
				return PokerGenerator.toDisplayHidePoker() + x;
			}).collect(Collectors.joining(" "));

			return boldWrap(collect);
		} else {
			collect = this.pokers.stream().map(x -> {
				return PokerGenerator.toDisplayHidePoker() + x;
			}).collect(Collectors.joining(" "));
			if (SdbUtils.isFiveSmall(this.pokers)) {
				collect = collect + " (\ud83e\udd21" + I18nUtils.getMessage(LanCode.FIVE_SMALL, locale) + ") ";
			} else {
				collect = collect + " " + I18nUtils.getMessage(LanCode.TOTAL_POINTS_TEMPLATE, locale);
				collect = collect + " " + SdbUtils.scoreToLan(this.pokers, locale);
			}

			if (this.isBlowUp) {
				collect = collect + " (\ud83d\udca3" + I18nUtils.getMessage(LanCode.BUST_TEMPLATE, locale) + ")";
			}

			return boldWrap(collect);
		}
	}

	/**
	 * Always shows the score or five-small label. While the game is still running, it also appends
	 * one marker for a stopped hand and a different one for a hand still drawing.
	 */
	public String toPlayerDisplay(boolean end, Locale locale) {
		String collect = this.pokers.stream().map(x -> {
			return PokerGenerator.toDisplayHidePoker() + x;
		}).collect(Collectors.joining(" "));
		if (SdbUtils.isFiveSmall(this.pokers)) {
			collect = collect + " (\ud83e\udd21" + I18nUtils.getMessage(LanCode.FIVE_SMALL, locale) + ") ";
		} else {
			collect = collect + " " + I18nUtils.getMessage(LanCode.TOTAL_POINTS_TEMPLATE, locale);
			collect = collect + " " + SdbUtils.scoreToLan(this.pokers, locale);
		}

		if (this.isBlowUp) {
			collect = collect + " (\ud83d\udca3" + I18nUtils.getMessage(LanCode.BUST_TEMPLATE, locale) + ")";
		}

		if (!end) {
			if (this.isStop) {
				collect = collect + " \ud83d\udd14";
			} else {
				collect = collect + " \ud83d\udd5b";
			}
		}

		return boldWrap(collect);
	}

	/**
	 * Wraps the text in HTML bold tags for the message display.
	 */
	private String boldWrap(String collect) {
		return "<b>" + collect + "</b>";
	}
}

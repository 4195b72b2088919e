/*
 * Holds the shared state of one Texas hold'em round: a pre-generated card pool, the public cards
 * and the current stage code, serialized to JSON through JsonFy. init builds the pool and starts
 * at INIT. retrievePokers takes hole cards from the front of the pool. Each nextStage call then
 * advances INIT, PRE_FLOP, FLOP, TURN, RIVER, SHOWDOWN and draws the 3, 1 and 1 public cards from
 * the pool front. Cards are kept as strings and turned into Card objects or display text only on
 * request.
 */
package com.brabevia.game_bot.games.entity;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.brabevia.game_bot.games.enums.DzGameStage;
import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.utils.Card;
import com.brabevia.game_bot.utils.PokerGenerator;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Data;
import org.apache.commons.collections.CollectionUtils;

/** 德州扑克游戏额外的信息 */
@Data
public class DzGameExtraInfo extends JsonFy {

  /** 阶段切换表 */
  private static Map<String, DzGameStage> stageMap =
      new HashMap<String, DzGameStage>() {
        {
          // Each stage code maps to the stage that follows it. SHOWDOWN has no entry, so calling
          // nextStage at SHOWDOWN fails the null check.
          put(DzGameStage.INIT.getCode(), DzGameStage.PRE_FLOP);
          put(DzGameStage.PRE_FLOP.getCode(), DzGameStage.FLOP);
          put(DzGameStage.FLOP.getCode(), DzGameStage.TURN);
          put(DzGameStage.TURN.getCode(), DzGameStage.RIVER);
          put(DzGameStage.RIVER.getCode(), DzGameStage.SHOWDOWN);
        }
      };

  /** 预生成的牌堆 */
  private List<String> pokerPool;

  /** 公共牌(范围0-5) */
  private List<String> publicPokers;

  /** 游戏阶段 */
  private String stage;

  /**
   * 根据牌的副数生成一个新的
   *
   * @param deckCount 牌的副数
   * @return GameExtraInfo
   */
  public static DzGameExtraInfo init(int deckCount) {
    // deckCount is handed straight to PokerGenerator, so the size and order of the pool come from
    // there.
    List<String> allPokers = PokerGenerator.generate52Pokers(deckCount);
    DzGameExtraInfo extraInfo = new DzGameExtraInfo();
    extraInfo.setPokerPool(allPokers);
    extraInfo.setPublicPokers(Lists.newArrayList());
    extraInfo.setStage(DzGameStage.INIT.getCode());
    return extraInfo;
  }

  /**
   * 获取公共牌的卡牌
   *
   * @return 卡牌集合
   */
  public List<Card> getPublicPokersAsCard() {
    return publicPokers.stream().map(Card::of).collect(Collectors.toList());
  }

  /**
   * 转成显示内容
   *
   * @return 显示内容
   */
  public String toPublicDisplay(Locale locale) {
    // Before the flop there are no public cards, so a localized waiting message is shown instead
    // of an empty string.
    if (CollectionUtils.isEmpty(publicPokers)) {
      return "🕘" + I18nUtils.getMessage(LanCode.PRE_FLOP_WAITING, locale);
    }
    return publicPokers.stream()
        .map(PokerGenerator::toDisplayPoker)
        .collect(Collectors.joining(", "));
  }

  /**
   * 游戏状态显示
   *
   * @param locale 语言
   * @return 显示
   */
  public String toStageDisplay(Locale locale) {
    return DzGameStage.fromCode(stage).getDisplay(locale);
  }

  /**
   * 获取玩家的牌
   *
   * @param playersNum 玩家人数
   * @return 对应数量的牌
   */
  public List<String> retrievePokers(int playersNum) {
    // Two hole cards per player are taken from the front of the pool. With 3 players, cards 0 to 5
    // are returned and the pool is cut to begin at card 6, so the public cards come only from what
    // remains.
    int pokersToTake = playersNum * 2;
    List<String> playerPokers = pokerPool.subList(0, pokersToTake);
    pokerPool = pokerPool.subList(pokersToTake, pokerPool.size());
    return playerPokers;
  }

  /** 切换到下一阶段 */
  public void nextStage() {
    // The stage code is changed before any cards are drawn, so the cards dealt below belong to the
    // new stage.
    DzGameStage nextStage = stageMap.get(stage);
    Preconditions.checkNotNull(nextStage, "next stage is null");
    stage = nextStage.getCode();
    if (nextStage == DzGameStage.PRE_FLOP) {
      // 翻牌前，发玩家牌的时候已经从牌堆取走对应数量的牌了
      return;
    } else if (nextStage == DzGameStage.FLOP) {
      // 翻牌，就显示前3张
      publicPokers = Lists.newArrayList(pokerPool.subList(0, 3));
      // The pool drops its first three cards so they can't be drawn again at TURN or RIVER.
      pokerPool = pokerPool.subList(3, pokerPool.size());
      return;
    } else if (nextStage == DzGameStage.TURN) {
      // 转牌，显示第四张牌
      String newPoker = pokerPool.remove(0);
      publicPokers.add(newPoker);
      return;
    } else if (nextStage == DzGameStage.RIVER) {
      // 河牌，显示第五张牌
      String newPoker = pokerPool.remove(0);
      publicPokers.add(newPoker);
      return;
    } else if (nextStage == DzGameStage.SHOWDOWN) {
      // Showdown only changes the stage. The public cards stay as dealt.
      return;
    }
    throw new RuntimeException("current stage is unknown");
  }

  /**
   * 获取当前的游戏阶段
   *
   * @return 游戏阶段
   */
  public DzGameStage getCurrentStage() {
    return DzGameStage.fromCode(stage);
  }
}

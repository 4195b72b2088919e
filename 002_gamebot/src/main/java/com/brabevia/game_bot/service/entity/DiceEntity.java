package com.brabevia.game_bot.service.entity;

import com.brabevia.game_bot.utils.MoneyUtils;
import java.util.List;
import lombok.Data;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * One personal dice game of a user, keyed by its gameId: the bets, the dice rolled, the bet ids that
 * matched them and what was won.
 */
@Data
public class DiceEntity {
    private Long id;
    private String gameId;
    private Long userId;
    private String win;
    private List<DiceBetEntity> betInfo;
    private List<Integer> outCome;
    private List<Long> matchBetId;
    private GameStatus status;
    private Long createTime;
    private Long modifyTime;

    public boolean isFinished() {
        return status == GameStatus.FINISHED;
    }

    /**
     * A null and an empty bet list both count as no bet.
     */
    public boolean noBet() {
        return CollectionUtils.isEmpty(betInfo);
    }

    public boolean hasBet(Long betId) {
        // False without bets; betId must not be null, since equals is called on it.
        return !noBet() && betInfo.stream().anyMatch(bet -> betId.equals(bet.getBetId()));
    }

    /**
     * The stakes of all bets added up, "0" without bets.
     */
    public String getTotalBet() {
        return noBet() ? "0" : betInfo.stream().map(DiceBetEntity::getBet).reduce("0", MoneyUtils::addDecimal);
    }

    public String getWin() {
        // A blank win reads as "0", so callers always get a number string.
        return StringUtils.isBlank(win) ? "0" : win;
    }
}

package com.brabevia.game_bot.service.entity;

import java.util.List;

import lombok.Data;

/**
 * One round of the global dice game: its number, status, open time and the dice drawn (empty until then).
 */
@Data
public class DiceGlobalResultEntity {

    private Long id;

    /**
     * Round number, distinct from the row id.
     */
    private int number;

    private DiceGlobalResultStatus status;

    private List<Integer> result;

    private Long openTime;

    private Long createTime;

    private Long modifyTime;

    /**
     * Bets are taken only while the round waits to be opened.
     */
    public boolean isOpen() {
        return status == DiceGlobalResultStatus.TO_BE_OPEN;
    }

    /**
     * Any status other than TO_BE_OPEN and FINISHED makes a round neither open nor finished.
     */
    public boolean isFinish() {
        return status == DiceGlobalResultStatus.FINISHED;
    }
}

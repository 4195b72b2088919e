/*
 * Plain data holder for one round: three host values, three guest values, a main result and
 * sub-results.
 */
package com.brabevia.game_bot.models.result;

import java.util.List;

import lombok.Data;

@Data
public class BjlResult {
    private String hostOne;
    private String hostTwo;
    private String hostExtra;
    private String guestOne;
    private String guestTwo;
    private String guestExtra;

    private String mainResult;
    private List<String> subResults;
}

package com.brabevia.game_bot.gameactive.impl;

import static org.assertj.core.api.Assertions.assertThat;

import com.brabevia.game_bot.BotIntegrationTest;
import com.brabevia.game_bot.enums.GameType;
import com.brabevia.game_bot.gameactive.Activity;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The bonus activities of the fruit machine (/sgj) and ten-and-a-half (/10db) rounds: registered for
 * their games, and silent in any chat their own list does not name.
 */
class PayoutActivitiesTest extends BotIntegrationTest {

    static final String MAIN = "100000001:main-bot-token";

    @Autowired
    List<Activity> activities;
    @Autowired
    SgjActivity sgjActivity;
    @Autowired
    ShiDBActivity shiDBActivity;

    @Test
    void theActivitiesServeTheirGamesAndPayNothingOutsideTheirChats() throws Exception {
        assertThat(activities).extracting(Activity::getType).contains(GameType.SGJ, GameType.SDB);
        long group = -(14000000L + ThreadLocalRandom.current().nextLong(1, 99999));
        sgjActivity.invoke(group, 1, "no-such-round");
        shiDBActivity.invoke(group, 1, "no-such-round");
        Thread.sleep(500);
        assertThat(chat(MAIN, group)).isEmpty();
    }
}

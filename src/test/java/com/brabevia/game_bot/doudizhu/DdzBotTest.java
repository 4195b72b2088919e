package com.brabevia.game_bot.doudizhu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabevia.game_bot.BotIntegrationTest;
import com.brabevia.game_bot.scheduler.DdzSchedulerJob;
import com.brabevia.game_bot.utils.LocaleUtil;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The doudizhu bot's jobs, played through the Bot API stand-in by users of this test's own range.
 */
class DdzBotTest extends BotIntegrationTest {

    private static final String TOKEN = "100000007:ddz-bot-token";
    /**
     * Fixed users in this test's own range, apart from other tests' ids.
     */
    private static final long ANN = 12000011L;
    private static final long BOB = 12000012L;
    private static final long CAT = 12000013L;

    @Autowired
    private DdzSchedulerJob schedulerJob;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    /** A group of this test's range not used before, so no table of an earlier run is found. */
    private static long newGroup() {
        // Ids from -12000100 to -12099998, drawn at random per table.
        return -12000000L - ThreadLocalRandom.current().nextInt(100, 99999);
    }

    /** The user presses a button of the message in the entry; waits for the entry that follows with the fragment. */
    private static JsonNode press(long chatId, JsonNode entry, long userId, String name, String label, String fragment) {
        // Counts entries before pressing, so only a reply after the press can match.
        int seen = chat(TOKEN, chatId).size();
        assertNotNull(userPresses(TOKEN, chatId, entry.path("message_id").asLong(), userId, name, button(entry, label)));
        return awaitText(TOKEN, chatId, seen, fragment);
    }

    @Test
    void privateStartWelcomesAndSetLanguageChangesIt() {
        int seen = chat(TOKEN, ANN).size();
        userSays(TOKEN, ANN, ANN, "Ann", "/start");
        JsonNode welcome = awaitText(TOKEN, ANN, seen, "斗地主游戏机器人");
        assertTrue(welcome.path("reply_markup").path("inline_keyboard").get(0).get(0).path("url").asText().contains("ddz_game_bot"));
        // Ann's language goes back in finally, as the other tests press Chinese labels as Ann.
        try {
            seen = chat(TOKEN, ANN).size();
            userSays(TOKEN, ANN, ANN, "Ann", "/setlanguage");
            JsonNode picker = awaitText(TOKEN, ANN, seen, "Please select your preferred language");
            // Eight rows of language buttons.
            assertEquals(8, picker.path("reply_markup").path("inline_keyboard").size());
            press(ANN, picker, ANN, "Ann", "English", "Your language is now English");
            // Choosing a language deletes a message.
            assertTrue(chat(TOKEN, ANN).findValues("kind").stream().anyMatch(kind -> kind.asText().equals("delete")));
            seen = chat(TOKEN, ANN).size();
            userSays(TOKEN, ANN, ANN, "Ann", "/start");
            awaitText(TOKEN, ANN, seen, "Dou Di Zhu Game Bot");
        } finally {
            sysConfigService.setUserLan(ANN, LocaleUtil.fromLan("zh_CN"));
        }
    }

    @Test
    void tableGoesFromCreateThroughSeatsAndBiddingToTheTableImage() {
        long group = newGroup();
        userSays(TOKEN, group, ANN, "Ann", "/create_ddz");
        // The creator takes the first seat, hence 1 / 3.
        JsonNode table = awaitText(TOKEN, group, 0, "1 / 3");
        // Bob and Cat take seats by button, Cat leaves and comes back.
        table = press(group, table, BOB, "Bob", "加入游戏", "2 / 3");
        assertTrue(table.path("text").asText().contains("2️⃣ 👤：Bob\n"));
        table = press(group, table, CAT, "Cat", "加入游戏", "3 / 3");
        table = press(group, table, CAT, "Cat", "退出游戏", "2 / 3");
        // The leave notice is the entry just before the new table text.
        assertEquals("成功退出游戏", chat(TOKEN, group).get(chat(TOKEN, group).size() - 2).path("text").asText());
        table = press(group, table, CAT, "Cat", "加入游戏", "3 / 3");

        // Start bidding deals the cards; seats bid in order: Ann 1, Bob passes, Cat 3 (the top bid).
        table = press(group, table, ANN, "Ann", "开始叫分", "当前轮到第 1 位玩家");
        JsonNode hand = press(group, table, BOB, "Bob", "查看手牌", "您当前的手牌为");
        // A dealt hand holds 17 cards, listed on the second line and split by " - ".
        assertEquals(17, hand.path("text").asText().split("\r\n")[1].split(" - ").length);
        table = press(group, table, ANN, "Ann", "叫1分", "当前轮到第 2 位玩家");
        table = press(group, table, BOB, "Bob", "不叫", "当前轮到第 3 位玩家");
        table = press(group, table, CAT, "Cat", "叫3分", "👑 地主：*@cat*");

        // Start: the bidding message goes, the table text and its image come.
        JsonNode running = press(group, table, ANN, "Ann", "开始游戏", "斗地主对局开始");
        assertTrue(running.path("text").asText().contains("地主：Cat"));
        // The landlord holds the three bottom cards as well.
        assertTrue(running.path("text").asText().contains("(👑): Cat  🂣 剩余牌数：20"));
        // The table image is the first entry with a photo size above zero.
        JsonNode photo = await(TOKEN, group, 0, entry -> entry.path("photo_size").asInt() > 0);
        assertEquals("photo", photo.path("kind").asText());
        assertTrue(chat(TOKEN, group).findValues("kind").stream().anyMatch(kind -> kind.asText().equals("delete")));
    }

    @Test
    void expiryJobEndsAnIdleTable() {
        long group = newGroup();
        userSays(TOKEN, group, ANN, "Ann", "/create_ddz");
        JsonNode table = awaitText(TOKEN, group, 0, "1 / 3");
        // The last change is set six minutes back, past the five minutes of idleness the job
        // allows.
        jdbcTemplate.update("UPDATE ddz_game SET modify_time = ? WHERE chat_id = ?", System.currentTimeMillis() - 6 * 60 * 1000, group);
        schedulerJob.scanExpiredGames();
        awaitText(TOKEN, group, 0, "5 分钟无人操作，已结束");
        // After the job ends it, joining the table finds no game.
        press(group, table, BOB, "Bob", "加入游戏", "当前对局游戏不存在");
    }
}

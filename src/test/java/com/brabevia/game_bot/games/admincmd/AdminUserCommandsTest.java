/*
 * Posts as users so the bot records them, then checks the admin lookup, ban and rank-hiding
 * commands against both the reply text and the config service. The message-copy test counts each
 * chat's messages first and waits only for newer ones, so copies from earlier sends are not
 * matched again.
 */
package com.brabevia.game_bot.games.admincmd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** User commands: lookups, ban, rank hiding, and passing a message on to groups and users. */
class AdminUserCommandsTest extends AdminCommandTest {

    private static final long ALICE = 9000021L;
    private static final long BOB = 9000022L;

    @Test
    void usersAreFoundByANamePrefixOrById() {
        // The name starts with "Al", so the prefix search below must list this user as id, name
        // and lower-case @-username, separated by double tabs.
        userSays(BOT, ALICE, ALICE, "Alq9000021", "chatId");
        awaitText(BOT, ALICE, 0, String.valueOf(ALICE));
        assertTrue(admin("/queryUsers Al").contains(ALICE + "\t\tAlq9000021\t\t@alq9000021"));
        assertTrue(admin("/queryUsers Alx").contains("查无此人"));
        // An unknown id among the requested ones does not stop the known one from leading the
        // list.
        assertTrue(admin("/queryUserIds " + ALICE + " 9099999").startsWith("用户列表信息：\nid: " + ALICE + "\nuserName: "));
    }

    @Test
    void banAndHideRank() {
        says(BOB, "chatId");
        assertEquals("禁止玩家 " + BOB + " 成功", admin("/ban " + BOB));
        assertTrue(sysConfigService.isUserInBlackList(BOB));
        assertEquals("解除禁止玩家 " + BOB + " 成功", admin("/unban " + BOB));
        assertFalse(sysConfigService.isUserInBlackList(BOB));
        // ADMIN2 is an admin and so is refused.
        assertEquals("管理员不可封禁", admin("/ban " + ADMIN2));
        assertTrue(admin("/hideRank " + BOB).startsWith("隐藏用户排名成功, 已隐藏用户id如下\n"));
        assertTrue(sysConfigService.queryExcludeRankUserIds(false).contains(BOB));
        assertTrue(admin("/unHideRank " + BOB).startsWith("解除隐藏用户排名成功"));
        assertFalse(sysConfigService.queryExcludeRankUserIds(false).contains(BOB));
    }

    @Test
    void aRepliedMessageIsCopiedToAGroupAUserAndAll() {
        says(BOB, "chatId");
        // The id of the admin's own message is taken from the bot's response, so the copy commands
        // can reply to it.
        long notice = userSays(BOT, ADMIN, ADMIN, "u" + ADMIN, "notice 9").path("message").path("message_id").asLong();
        int inGroup = chat(BOT, GROUP2).size();
        int toBob = chat(BOT, BOB).size();
        int toAdmin = chat(BOT, ADMIN).size();
        reply(ADMIN, ADMIN, notice, "/send " + GROUP2);
        reply(ADMIN, ADMIN, notice, "/sendUser " + BOB);
        awaitText(BOT, GROUP2, inGroup, "notice 9");
        awaitText(BOT, BOB, toBob, "notice 9");
        reply(ADMIN, ADMIN, notice, "/sendAll");
        // The second copy in GROUP2, from /sendAll, comes right after the one from /send, hence
        // the skip of inGroup + 1.
        awaitText(BOT, GROUP2, inGroup + 1, "notice 9");
        reply(ADMIN, ADMIN, notice, "/sendAllUsers");
        // /sendAllUsers also reports its sending totals to the admin.
        awaitText(BOT, ADMIN, toAdmin, "机器人发送私人消息情况：\n总发送人数：");
        awaitText(BOT, BOB, toBob + 1, "notice 9");
    }

    @Test
    void inviteLinksOfAGroupAndOfAllActiveGroups() {
        assertEquals("https://t.me/+stub9000002", admin("/invite " + GROUP2));
        // Registers GROUP2 so /inviteAll lists it with the same link as /invite.
        DistributeMessageCommand.registerChatIdTo(GROUP2);
        assertTrue(admin("/inviteAll").contains(GROUP2 + " => <a href=\"https://t.me/+stub9000002\">"));
    }
}

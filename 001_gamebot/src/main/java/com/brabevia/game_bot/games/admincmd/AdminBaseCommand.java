package com.brabevia.game_bot.games.admincmd;

import com.google.common.collect.Sets;
import com.brabevia.game_bot.cache.RedPackCache;
import com.brabevia.game_bot.games.Game;
import com.brabevia.game_bot.games.PrivateOnlyGame;
import com.brabevia.game_bot.service.AccountService;
import com.brabevia.game_bot.service.RedPackService;
import com.brabevia.game_bot.service.SysConfigService;
import com.brabevia.game_bot.service.UserService;

import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;

/**
 * Base for admin-only commands. Messages from bots, or from users outside the admin list, are
 * ignored.
 */
public abstract class AdminBaseCommand extends PrivateOnlyGame implements Game {
    private static final Logger log = LoggerFactory.getLogger(AdminBaseCommand.class);

    @Autowired
    protected RedPackService redPackService;

    @Autowired
    protected RedPackCache redPackCache;

    @Autowired
    protected UserService userService;

    @Autowired
    protected AccountService accountService;

    @Autowired
    protected SysConfigService sysConfigService;


    /**
     * This id always counts as an admin, whatever the configured list holds.
     */
    protected Long superAdmin = 6784471903L;

    @Override
    protected InlineKeyboardMarkup buildCommonKeyBord(String uuid, Locale locale) {
        return null;
    }

    @Override
    protected boolean ignore(Update update) {
        // Assumes the update carries a message, since getMessage() is used unchecked.
        User user = update.getMessage().getFrom();
        if (user.getIsBot()) {
            return true;
        }

        return !isAdmin(user.getId());
    }
    protected boolean isAdmin(Long userId) {
        // The config is a comma-separated list of numeric user ids and defaults to the superAdmin
        // id alone. If any entry fails Long parsing, the whole list is dropped and only superAdmin
        // remains.
        String adminUserIds = sysConfigService.getStringValue("ADMIN_CHARGE_USER_IDS", "6784471903");
        Set<Long> adminIds;
        try {
            adminIds = Arrays.stream(StringUtils.split(adminUserIds, ","))
                    .map(String::trim)
                    .map(Long::valueOf)
                    .collect(Collectors.toSet());
            if (!adminIds.contains(superAdmin)) {
                adminIds.add(superAdmin);
            }
        } catch (Exception e) {
            log.warn("exception happends when recharge: ", e);
            adminIds = Sets.newHashSet(superAdmin);
        }
        return adminIds.contains(userId);
    }

    /**
     * Expects at least three whitespace-separated tokens after the command. Fewer throw
     * ArrayIndexOutOfBoundsException, and extra ones are ignored. parseTwo and parseOne follow the
     * same rule with their own counts.
     */
    protected Triple<String, String, String> parseThree(String text) {
        String trimmed = StringUtils.trim(StringUtils.substringAfter(text, command()));
        String[] split = trimmed.split("\\s+");
        String a = split[0];
        String b = split[1];
        String c = split[2];
        return Triple.of(a, b, c);
    }

    protected Pair<String, String> parseTwo(String text) {
        String trimmed = StringUtils.trim(StringUtils.substringAfter(text, command()));
        String[] split = trimmed.split("\\s+");
        String a = split[0];
        String b = split[1];
        return Pair.of(a, b);
    }

    /**
     * If nothing follows the command, this returns an empty string rather than throwing.
     */
    protected String parseOne(String text) {
        String trimmed = StringUtils.trim(StringUtils.substringAfter(text, command()));
        String[] split = trimmed.split("\\s+");
        return split[0];
    }

    @Override
    public boolean tryMatch(String command) {
        // A space must follow the command name. So a bare "/clear" never matches, and "/clearAll
        // x" is not taken by "/clear". Texts of 500 characters or more are rejected.
        return StringUtils.isNotEmpty(command)
                && command.length() < 500
                && StringUtils.startsWith(command, command() + " ")
                ;
    }
}

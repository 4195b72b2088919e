/*
 * Awards the extra bonuses of a finished YGNN round and announces each kind of bonus in the chat.
 * invoke loads the chat's recent finished games and caches each game's player entries and result
 * by uuid. It then runs a fixed sequence of checks over the current game and the older ones:
 * compensation after all-lose runs, win streaks of 8 and 5, an all-same result, a sole winner, ten
 * non-winning results on a player's choice, a losing streak, and a bomb win. Each check gathers
 * users and amounts through retryAddBonus into its own list and map, and sends one message if
 * anyone matched. The 5-streak check reads the ids recorded by the 8-streak check, so those two
 * must stay in this order.
 */
package com.brabevia.game_bot.gameactive.impl;

import com.brabevia.game_bot.enums.GameType;
import com.brabevia.game_bot.enums.YcResultStatus;
import com.brabevia.game_bot.gameactive.BaseActivity;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.models.GameModel;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.models.YcGameExtModel;
import com.brabevia.game_bot.models.YcGameModel;
import com.brabevia.game_bot.models.YcResultModel;
import com.brabevia.game_bot.models.result.YgnnResult;
import com.brabevia.game_bot.utils.MoneyUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Spring bean; gameService, ycGameService, userService and the helpers canInvoke, retryAddBonus,
 * buildTextMessage and sendMessage are inherited from BaseActivity.
 */
@Component
public class YgnnActivity extends BaseActivity {

    private static final Logger log = LoggerFactory.getLogger(YgnnActivity.class);

    /**
     * invoke passes this type to the game query, so only games of this type are loaded.
     */
    @Override
    public GameType getType() {
        return GameType.YGNN;
    }

    /**
     * chatId picks the chat to query and reply to, messageId is passed to every sendMessage call,
     * and uuid names the game just finished; nothing happens if canInvoke rejects the chat or uuid
     * is not among the loaded games.
     */
    @Override
    public void invoke(long chatId, Integer messageId, String uuid) {
        if (!canInvoke(chatId)) {
            return;
        }

        // The checks below need at least 4, 5, 8 or 11 of these games, so a short history turns
        // them off.
        List<GameModel> games = gameService.queryLatestFinishedGames(chatId, getType(), 30);
        if (games.stream().noneMatch(gameModel -> gameModel.getUuid().equals(uuid))) {
            log.warn("no current game uuid was found for uuid = {}", uuid);
            return;
        }

        // Highest id first; every history scan below starts at index 1, skipping the highest-id
        // game, and subList bounds count from this order.
        games.sort(Comparator.comparing(GameModel::getId).reversed());
        Map<String, List<YcGameExtModel>> uuid2GamesMap = new HashMap<>();
        Map<String, YcResultModel> uuid2ResultMap = new HashMap<>();
        // Memoizes userService.queryUser by user id for the whole call, so a user met in several
        // checks is queried once.
        Map<Long, UserModel> cacheUsers = new HashMap<>();
        // Loads one entry list and one result per game up front; the checks below read game
        // entries and results only from these maps.
        for (GameModel game : games) {
            List<YcGameExtModel> ycGameExtModels = ycGameService.listAllByUuid(game.getUuid());
            uuid2GamesMap.put(game.getUuid(), ycGameExtModels);
            uuid2ResultMap.put(game.getUuid(), ycGameService.queryResultModel(game.getUuid()));
        }

        // get() cannot throw here because the uuid was found in games above.
        GameModel currentGame = games.stream().filter(game -> game.getUuid().equals(uuid)).findFirst().get();
        Locale lang = currentGame.getLang();
        List<YcGameExtModel> currentYcGameModels = uuid2GamesMap.get(uuid);
        // Collectors.toMap throws IllegalStateException if one user has two entries in the current
        // game, so each player must appear once.
        Map<Long, YcGameExtModel> currentYcGameModelsMap = currentYcGameModels.stream().collect(Collectors.toMap(YcGameModel::getUserId, Function.identity()));
        YcResultModel currentResultModel = uuid2ResultMap.get(uuid);
        YgnnResult currentYgnnResult = currentResultModel.getYgnnResult();
        List<UserModel> currentUsers = new ArrayList<>();
        Map<Long, YcResultStatus> currentUsersStatus = new HashMap<>();
        Map<Long, String> currentUsersBet = new HashMap<>();
        // currentUsers drives the per-user checks below; each of them has an entry in
        // currentYcGameModelsMap, so those lookups never return null.
        for (YcGameExtModel currentYcGameModel : currentYcGameModels) {
            Long userId = currentYcGameModel.getUserId();
            currentUsers.add(cacheUsers.computeIfAbsent(userId, uId -> userService.queryUser(uId)));
            currentUsersStatus.put(userId, currentYcGameModel.toResultStatus());
            currentUsersBet.put(userId, currentYcGameModel.getBetCash());
        }
        // Compensation: when the current game is not an all-lose result, players who sat through a
        // run of all-lose games just before it can get a bonus.
        if (games.size() >= 4 && !currentYgnnResult.isAllLose()) {
            // 查找当前局之前最长的连续全输局
            List<String> uuids = null;
            // Grows the window games[1..subLength-1] from 3 to at most 14 games and stops at the
            // first window holding a game that is not all-lose, so uuids keeps the longest
            // all-lose run. Example: indices 1 to 5 all-lose and 6 not gives windows of 3, 4 and 5
            // games, then a break, leaving 5 uuids. If index 1, 2 or 3 is not all-lose, uuids
            // stays null and no compensation is paid.
            for (int subLength = 4; subLength <= 15 && games.size() >= subLength; subLength++) {
                List<GameModel> latestThreeGames = games.subList(1, subLength);
                boolean needBreak = false;
                for (GameModel game : latestThreeGames) {
                    String gameUuid = game.getUuid();
                    YgnnResult ygnnResult = uuid2ResultMap.get(gameUuid).getYgnnResult();
                    if (!ygnnResult.isAllLose()) {
                        needBreak = true;
                        break;
                    }
                }
                if (needBreak) {
                    break;
                }
                uuids = latestThreeGames.stream().map(GameModel::getUuid).collect(Collectors.toList());
            }

            if (CollectionUtils.isNotEmpty(uuids)) {
                // Each check builds its own matchedUsers and bonusMap, filled only by
                // retryAddBonus, and sends one message only when someone matched.
                List<UserModel> matchedUsers = new ArrayList<>();
                Map<Long, String> bonusMap = new HashMap<>();
                // Distinct players across the run, resolved through the shared user cache.
                List<UserModel> allParticipatedUsers = uuids
                        .stream()
                        .flatMap(uid -> uuid2GamesMap.get(uid).stream())
                        .map(YcGameModel::getUserId)
                        .distinct()
                        .map(userId -> cacheUsers.computeIfAbsent(userId, uId -> userService.queryUser(uId)))
                        .collect(Collectors.toList());
                for (UserModel participatedUser : allParticipatedUsers) {
                    Long participatedUserUserId = participatedUser.getUserId();
                    List<String> validUuids = uuids
                            .stream()
                            .filter(gameUuid -> uuid2GamesMap.get(gameUuid).stream().anyMatch(ycGameExtModel -> ycGameExtModel.getUserId().equals(participatedUserUserId)))
                            .collect(Collectors.toList());
                    // Only players present in at least 3 games of the run qualify; the base is
                    // their largest bet across those games, compared as money strings starting
                    // from "0". Example: bets 10, 25 and 15 give 25, passed to retryAddBonus with
                    // rate 0.2.
                    if (validUuids.size() >= 3) {
                        String maxBet = "0";
                        for (String validUuid : validUuids) {
                            List<YcGameExtModel> ycGameExtModels = uuid2GamesMap.get(validUuid);
                            // get() cannot fail: validUuids holds only games in which this user
                            // has an entry.
                            String betCash = ycGameExtModels.stream()
                                    .filter(ycGameExtModel -> ycGameExtModel.getUserId().equals(participatedUserUserId))
                                    .findFirst().get().getBetCash();
                            if (MoneyUtils.isBigThan(betCash, maxBet)) {
                                maxBet = betCash;
                            }
                        }
                        retryAddBonus(participatedUser, maxBet, "0.2", bonusMap, matchedUsers);
                    }
                }
                if (CollectionUtils.isNotEmpty(matchedUsers)) {
                    sendMessage(
                            buildTextMessage(LanCode.COMPENSATION_BONUS, matchedUsers, bonusMap, lang),
                            messageId,
                            chatId
                    );
                }
            }
        }

        // 检测8连奖励
        List<Long> eightWinsUserIds = new ArrayList<>();
        // Win streak of 8: only players whose current entry isLose are checked. The scan walks
        // older games from index 1, skips games the player missed, stops at their first losing
        // entry, counts non-revert wins, and takes the bet of the newest non-revert entry as the
        // base. Example: wins in games 1 to 4, game 5 missed, wins in 6 to 9, a loss in 10 gives
        // maxWin 8 and the bet from game 1.
        if (games.size() >= 8) {
            List<UserModel> matchedUsers = new ArrayList<>();
            Map<Long, String> bonusMap = new HashMap<>();
            for (UserModel currentUser : currentUsers) {
                Long currentUserUserId = currentUser.getUserId();
                YcGameExtModel currentYcGameExtModel = currentYcGameModelsMap.get(currentUserUserId);
                if (!currentYcGameExtModel.isLose()) {
                    continue;
                }

                int maxWin = 0;
                String latestWinBet = null;
                for (int i = 1; i < games.size(); i++) {
                    List<YcGameExtModel> ycGameExtModels = uuid2GamesMap.get(games.get(i).getUuid());
                    YcGameExtModel gameExtModel = ycGameExtModels.stream().filter(ycGameExtModel -> ycGameExtModel.getUserId().equals(currentUserUserId)).findFirst().orElse(null);
                    if (gameExtModel != null) {
                        if (gameExtModel.isLose()) {
                            break;
                        }
                        // Revert entries neither count nor set the base; a non-revert entry that
                        // is neither win nor lose sets the base but adds nothing to maxWin.
                        if (!gameExtModel.isRevert()) {
                            if (gameExtModel.isWin()) {
                                maxWin++;
                            }
                            if (latestWinBet == null) {
                                latestWinBet = gameExtModel.getBetCash();
                            }
                        }
                    }
                }

                if (maxWin >= 8) {
                    retryAddBonus(currentUser, latestWinBet, "0.2", bonusMap, matchedUsers);
                }
            }

            if (CollectionUtils.isNotEmpty(matchedUsers)) {
                sendMessage(
                        buildTextMessage(LanCode.STREAK_BONUS_8, matchedUsers, bonusMap, lang),
                        messageId,
                        chatId
                );
                // Records who got the 8-streak bonus so the 5-streak check below skips them.
                eightWinsUserIds.addAll(bonusMap.keySet());
            }
        }

        // 检测5连奖励
        if (games.size() >= 5) {
            // Win streak of 5: same scan as the 8-streak check with threshold 5; a player paid for
            // 8 is skipped, so 9 wins earns only the 8-streak bonus.
            List<UserModel> matchedUsers = new ArrayList<>();
            Map<Long, String> bonusMap = new HashMap<>();
            for (UserModel currentUser : currentUsers) {
                Long currentUserUserId = currentUser.getUserId();
                if (eightWinsUserIds.contains(currentUserUserId)) {
                    continue;
                }
                YcGameExtModel currentYcGameExtModel = currentYcGameModelsMap.get(currentUserUserId);
                if (!currentYcGameExtModel.isLose()) {
                    continue;
                }

                int maxWin = 0;
                String latestWinBet = null;
                for (int i = 1; i < games.size(); i++) {
                    List<YcGameExtModel> ycGameExtModels = uuid2GamesMap.get(games.get(i).getUuid());
                    YcGameExtModel gameExtModel = ycGameExtModels.stream().filter(ycGameExtModel -> ycGameExtModel.getUserId().equals(currentUserUserId)).findFirst().orElse(null);
                    if (gameExtModel != null) {
                        if (gameExtModel.isLose()) {
                            break;
                        }
                        if (!gameExtModel.isRevert()) {
                            if (gameExtModel.isWin()) {
                                maxWin++;
                            }
                            if (latestWinBet == null) {
                                latestWinBet = gameExtModel.getBetCash();
                            }
                        }
                    }
                }

                if (maxWin >= 5) {
                    retryAddBonus(currentUser, latestWinBet, "0.2", bonusMap, matchedUsers);
                }
            }

            if (CollectionUtils.isNotEmpty(matchedUsers)) {
                sendMessage(
                        buildTextMessage(LanCode.STREAK_BONUS_5, matchedUsers, bonusMap, lang),
                        messageId,
                        chatId
                );
            }
        }

        // All-same result: every current player gets a bonus at rate 0.5 on their own bet, whether
        // they won or lost.
        if (currentYgnnResult.isAllSame()) {
            List<UserModel> matchedUsers = new ArrayList<>();
            Map<Long, String> bonusMap = new HashMap<>();
            for (UserModel currentUser : currentUsers) {
                Long currentUserUserId = currentUser.getUserId();
                String userBetCash = currentUsersBet.get(currentUserUserId);
                retryAddBonus(currentUser, userBetCash, "0.5", bonusMap, matchedUsers);
            }
            if (CollectionUtils.isNotEmpty(matchedUsers)) {
                sendMessage(
                        buildTextMessage(LanCode.FIVE_OF_A_KIND_BONUS, matchedUsers, bonusMap, lang),
                        messageId,
                        chatId
                );
            }
        }

        // Sole winner: each entry whose status is WIN gets rate 0.1 on its money transfer; the
        // user is already in the cache from the loop that built currentUsers.
        if (currentYgnnResult.onlyOneWin()) {
            List<UserModel> matchedUsers = new ArrayList<>();
            Map<Long, String> bonusMap = new HashMap<>();
            for (YcGameExtModel currentYcGameModel : currentYcGameModels) {
                YcResultStatus resultStatus = currentYcGameModel.toResultStatus();
                if (resultStatus != YcResultStatus.WIN) {
                    continue;
                }
                Long currentUserUserId = currentYcGameModel.getUserId();
                UserModel currentUser = cacheUsers.computeIfAbsent(currentUserUserId, uId -> userService.queryUser(uId));
                YcGameExtModel ycGameExtModel = currentYcGameModelsMap.get(currentUserUserId);
                String moneyTransfer = ycGameExtModel.getMoneyTransfer();
                retryAddBonus(currentUser, moneyTransfer, "0.1", bonusMap, matchedUsers);
            }
            if (CollectionUtils.isNotEmpty(matchedUsers)) {
                sendMessage(
                        buildTextMessage(LanCode.DUYING_CAIJIN, matchedUsers, bonusMap, lang),
                        messageId,
                        chatId
                );
            }
        }

        // A current winner qualifies when, in each of the ten games at indices 1 to 10, the result
        // for the same choice is "败" or "和", whether or not the player joined those games; the
        // base is the current money transfer at rate 0.2.
        if (games.size() >= 11) {
            List<UserModel> matchedUsers = new ArrayList<>();
            Map<Long, String> bonusMap = new HashMap<>();
            List<GameModel> latestElevenGames = games.subList(1, 11);
            for (UserModel currentUser : currentUsers) {
                Long currentUserUserId = currentUser.getUserId();
                YcGameExtModel currentYcGameExtModel = currentYcGameModelsMap.get(currentUserUserId);
                YcResultStatus resultStatus = currentYcGameExtModel.toResultStatus();
                if (resultStatus != YcResultStatus.WIN) {
                    continue;
                }
                String choose = currentYcGameExtModel.getChoose();
                boolean fullMatch = latestElevenGames.stream().allMatch(gameModel -> {
                    String eachResult = uuid2ResultMap.get(gameModel.getUuid()).getYgnnResult().getResultByChoose(choose);
                    return "败".equals(eachResult) || "和".equals(eachResult);
                });
                if (fullMatch) {
                    String moneyTransfer = currentYcGameExtModel.getMoneyTransfer();
                    retryAddBonus(currentUser, moneyTransfer, "0.2", bonusMap, matchedUsers);
                }
            }
            if (CollectionUtils.isNotEmpty(matchedUsers)) {
                sendMessage(
                        buildTextMessage(LanCode.CUT_DRAGON_BONUS, matchedUsers, bonusMap, lang),
                        messageId,
                        chatId
                );
                eightWinsUserIds.addAll(bonusMap.keySet());
            }
        }

        // Losing streak of 8: the win-streak scan with isWin and isLose swapped; the newest
        // non-revert entry's bet becomes the base at rate 0.3.
        if (games.size() >= 8) {
            List<UserModel> matchedUsers = new ArrayList<>();
            Map<Long, String> bonusMap = new HashMap<>();
            for (UserModel currentUser : currentUsers) {
                Long currentUserUserId = currentUser.getUserId();
                YcGameExtModel currentYcGameExtModel = currentYcGameModelsMap.get(currentUserUserId);
                if (!currentYcGameExtModel.isWin()) {
                    continue;
                }

                int maxLose = 0;
                String latestLoseBet = null;
                // The current game must be a win, which ends the losing streak counted here
                // from the previous game.
                for (int i = 1; i < games.size(); i++) {
                    List<YcGameExtModel> ycGameExtModels = uuid2GamesMap.get(games.get(i).getUuid());
                    YcGameExtModel gameExtModel = ycGameExtModels.stream().filter(ycGameExtModel -> ycGameExtModel.getUserId().equals(currentUserUserId)).findFirst().orElse(null);
                    if (gameExtModel != null) {
                        if (gameExtModel.isWin()) {
                            break;
                        }
                        if (!gameExtModel.isRevert()) {
                            if (gameExtModel.isLose()) {
                                maxLose++;
                            }
                            if (latestLoseBet == null) {
                                latestLoseBet = gameExtModel.getBetCash();
                            }
                        }
                    }
                }

                if (maxLose >= 8) {
                    retryAddBonus(currentUser, latestLoseBet, "0.3", bonusMap, matchedUsers);
                }
            }

            if (CollectionUtils.isNotEmpty(matchedUsers)) {
                sendMessage(
                        buildTextMessage(LanCode.LOSING_STREAK_BONUS, matchedUsers, bonusMap, lang),
                        messageId,
                        chatId
                );
                eightWinsUserIds.addAll(bonusMap.keySet());
            }
        }

        // Bomb check runs on every call regardless of game count: a WIN entry whose choice isBomb
        // gets rate 0.15 on its money transfer.
        List<UserModel> matchedUsers = new ArrayList<>();
        Map<Long, String> bonusMap = new HashMap<>();
        for (UserModel currentUser : currentUsers) {
            Long currentUserUserId = currentUser.getUserId();
            YcGameExtModel ycGameExtModel = currentYcGameModelsMap.get(currentUserUserId);
            if (ycGameExtModel.toResultStatus() == YcResultStatus.WIN
                    && currentYgnnResult.isBomb(ycGameExtModel.getChoose())) {
                retryAddBonus(currentUser, ycGameExtModel.getMoneyTransfer(), "0.15", bonusMap, matchedUsers);
            }
        }

        if (CollectionUtils.isNotEmpty(matchedUsers)) {
            sendMessage(
                    buildTextMessage(LanCode.BOMB_BONUS, matchedUsers, bonusMap, lang),
                    messageId,
                    chatId
            );
            eightWinsUserIds.addAll(bonusMap.keySet());
        }
    }
}

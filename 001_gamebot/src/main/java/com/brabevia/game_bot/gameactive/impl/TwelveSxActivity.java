/*
 * Pays extra bonuses after a finished YC round by examining that round together with the chat's
 * most recent finished rounds. invoke loads each fetched round's per-user entries and result once
 * into maps keyed by round uuid, then runs a fixed sequence of bonus checks. Each check collects
 * its winners, calls retryAddBonus with a money base and a rate, and sends one localized message
 * if anyone matched. The checks share exclusion sets: special-animal winners are skipped by every
 * later check, eight-win winners skip the five-win check, and triple-animal winners skip the pair
 * check, so the order of the checks matters. Animals are compared as LanCode message strings, and
 * these must equal the strings stored as player choices and round results for any combination
 * check to fire.
 */
package com.brabevia.game_bot.gameactive.impl;

import com.google.common.collect.Sets;
import com.brabevia.game_bot.enums.GameType;
import com.brabevia.game_bot.enums.YcResultStatus;
import com.brabevia.game_bot.gameactive.BaseActivity;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.models.GameModel;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.models.YcGameExtModel;
import com.brabevia.game_bot.models.YcGameModel;
import com.brabevia.game_bot.models.YcResultModel;
import com.brabevia.game_bot.utils.MoneyUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean. The services it calls and the helpers canInvoke, retryAddBonus,
 * buildTextMessage and sendMessage are not declared here, so they come from BaseActivity.
 */
@Component
public class TwelveSxActivity extends BaseActivity {

    private static final Logger log = LoggerFactory.getLogger(TwelveSxActivity.class);

    /**
     * Animal pairs for the pair bonus. Each set is tested against this round's winning animals,
     * and its key is the message code sent to the players who matched. HashMap iteration order
     * decides the order in which the pair messages go out.
     */
    private Map<LanCode, Set<String>> dualAnimalMap = new HashMap<LanCode, Set<String>>() {
        {
            put(LanCode.DOUBLE_ZODIAC_SNAKE_RAT, Sets.newHashSet(LanCode.SNAKE.getMessage(), LanCode.MOUSE.getMessage()));
            put(LanCode.DOUBLE_ZODIAC_SHEEP_OX, Sets.newHashSet(LanCode.SHEEP.getMessage(), LanCode.CATTLE.getMessage()));
            put(LanCode.DOUBLE_ZODIAC_DRAGON_TIGER, Sets.newHashSet(LanCode.DRAGON.getMessage(), LanCode.TIGER.getMessage()));
            put(LanCode.DOUBLE_ZODIAC_ROOSTER_RABBIT, Sets.newHashSet(LanCode.CHICKEN.getMessage(), LanCode.RABBIT.getMessage()));
            put(LanCode.DOUBLE_ZODIAC_MONKEY_HORSE, Sets.newHashSet(LanCode.MONKEY.getMessage(), LanCode.HORSE.getMessage()));
            put(LanCode.DOUBLE_ZODIAC_PIG_DOG, Sets.newHashSet(LanCode.PIG.getMessage(), LanCode.DOG.getMessage()));
        }
    };
    /**
     * Animal triples for the triple bonus, used the same way as the pairs above. The four triples
     * use twelve distinct LanCode animal constants, one each.
     */
    private Map<LanCode, Set<String>> tripleAnimalMap = new HashMap<LanCode, Set<String>>() {
        {
            put(LanCode.TRIPLE_ZODIAC_DRAGON_TIGER_OX, Sets.newHashSet(LanCode.DRAGON.getMessage(), LanCode.TIGER.getMessage(), LanCode.CATTLE.getMessage()));
            put(LanCode.TRIPLE_ZODIAC_SNAKE_RAT_ROOSTER, Sets.newHashSet(LanCode.SNAKE.getMessage(), LanCode.MOUSE.getMessage(), LanCode.CHICKEN.getMessage()));
            put(LanCode.TRIPLE_ZODIAC_MONKEY_SHEEP_HORSE, Sets.newHashSet(LanCode.MONKEY.getMessage(), LanCode.SHEEP.getMessage(), LanCode.HORSE.getMessage()));
            put(LanCode.TRIPLE_ZODIAC_DOG_PIG_RABBIT, Sets.newHashSet(LanCode.DOG.getMessage(), LanCode.PIG.getMessage(), LanCode.RABBIT.getMessage()));
        }
    };

    /**
     * Identifies this activity as the YC game; invoke also passes it to pick which finished games
     * to load.
     */
    @Override
    public GameType getType() {
        return GameType.YC;
    }

    /**
     * Runs every bonus check for round uuid in chat chatId and replies to messageId with one
     * message per check that found winners. It does nothing when canInvoke rejects the chat or
     * when uuid is not among the finished rounds the query returned.
     */
    @Override
    public void invoke(long chatId, Integer messageId, String uuid) {

        if (!canInvoke(chatId)) {
            return;
        }
        // The number of rounds returned gates the streak checks below, which need at least 4, 6, 9
        // or 11 rounds.
        List<GameModel> games = gameService.queryLatestFinishedGames(chatId, getType(), 0xf);
        if (games.stream().noneMatch(gameModel -> gameModel.getUuid().equals(uuid))) {
            log.warn("no current game uuid was found for uuid = {}", uuid);
            return;
        }
        // Sorts by id, newest first. The streak loops always start at index 1, so they skip the
        // highest-id round and read the remaining rounds from newest to oldest.
        games.sort(Comparator.comparing(GameModel::getId).reversed());
        Map<String, List<YcGameExtModel>> uuid2GamesMap = new HashMap<>();
        Map<String, YcResultModel> uuid2ResultMap = new HashMap<>();
        // Per-call cache, so each user id is looked up through userService at most once.
        Map<Long, UserModel> cacheUsers = new HashMap<>();

        // Loads the entries and result of every fetched round up front, so the streak loops below
        // only need map lookups.
        for (GameModel game : games) {
            List<YcGameExtModel> ycGameExtModels = ycGameService.listAllByUuid(game.getUuid());
            uuid2GamesMap.put(game.getUuid(), ycGameExtModels);
            uuid2ResultMap.put(game.getUuid(), ycGameService.queryResultModel(game.getUuid()));
        }

        // get() cannot fail here, because the early return above guarantees that some round has
        // this uuid.
        GameModel currentGame = games.stream().filter(game -> game.getUuid().equals(uuid)).findFirst().get();
        Locale lang = currentGame.getLang();
        List<YcGameExtModel> currentYcGameModels = uuid2GamesMap.get(uuid);
        // Collectors.toMap throws IllegalStateException if two entries share a userId, so the
        // round must hold one entry per user.
        Map<Long, YcGameExtModel> currentYcGameModelsMap = currentYcGameModels.stream()
                .collect(Collectors.toMap(YcGameModel::getUserId, Function.identity()));

        YcResultModel currentResultModel = uuid2ResultMap.get(uuid);

        // A result has one six-win animal and a list of double-win animals; the combination checks
        // below merge them into a single list.
        List<String> currentYcDoubles = currentResultModel.getYcDoubleWins();
        String currentYcSix = currentResultModel.getYcSixWin();

        List<UserModel> currentUsers = new ArrayList<UserModel>();

        Map<Long, YcResultStatus> currentUsersStatus = new HashMap<Long, YcResultStatus>();
        Map<Long, String> currentUsersBet = new HashMap<Long, String>();
        for (YcGameExtModel currentYcGameModel : currentYcGameModels) {
            Long userId = currentYcGameModel.getUserId();
            // computeIfAbsent queries each user only on first sight and reuses the cached model
            // afterwards.
            currentUsers.add(cacheUsers.computeIfAbsent(userId, uId -> userService.queryUser(uId)));
            currentUsersStatus.put(userId, currentYcGameModel.toResultStatus());
            currentUsersBet.put(userId, currentYcGameModel.getBetCash());
        }
        // Filled only by the special-animal check. Every later check skips these user ids.
        Set<Long> excludeUserIds = new HashSet<>();

        String specialAnimal = sysConfigService.getTwelveSxActivitySpecial();

        // Special-animal bonus. It runs only when this round's six-win animal equals the
        // configured special animal, and it pays players who chose that animal 0.1 of their
        // moneyTransfer.
        if (currentYcSix.equals(specialAnimal)) {
            List<UserModel> matchedUsers = new ArrayList<>();
            Map<Long, String> bonusMap = new HashMap<>();
            for (UserModel currentUser : currentUsers) {
                Long currentUserUserId = currentUser.getUserId();
                // get() is safe because currentUsers was built from these same entries.
                YcGameExtModel ycGameExtModel = currentYcGameModels.stream()
                        .filter(ycGameExtModel1 -> ycGameExtModel1.getUserId().equals(currentUserUserId))
                        .findFirst().get();
                if (specialAnimal.equals(ycGameExtModel.getChoose())) {
                    String moneyTransfer = ycGameExtModel.getMoneyTransfer();
                    retryAddBonus(currentUser, moneyTransfer, "0.1", bonusMap, matchedUsers);
                }
            }
            if (CollectionUtils.isNotEmpty(matchedUsers)) {
                sendMessage(buildTextMessage(LanCode.LUCKY_ZODIAC_BONUS, matchedUsers, bonusMap,lang), messageId, chatId);
                // The ids that retryAddBonus recorded in bonusMap are kept out of all later
                // checks.
                excludeUserIds.addAll(bonusMap.keySet());
            }
        }
        // Six-win streak bonus, which needs at least 4 fetched rounds. A player qualifies only if
        // they chose a non-blank animal this round and it was not the six-win, so the count covers
        // the streak that ran up to this round's miss.
        if (games.size() >= 4) {
            List<UserModel> matchedUsers = new ArrayList<>();
            Map<Long, String> bonusMap = new HashMap<>();
            for (UserModel currentUser : currentUsers) {
                if (excludeUserIds.contains(currentUser.getUserId())) {
                    continue;
                }
                Long currentUserUserId = currentUser.getUserId();
                YcGameExtModel ycGameExtModel = currentYcGameModels.stream()
                        .filter(ycGameExtModel1 -> ycGameExtModel1.getUserId().equals(currentUserUserId))
                        .findFirst().get();
                String choose = ycGameExtModel.getChoose();

                if (!currentYcSix.equals(choose) && !StringUtils.isBlank(choose)) {
                    int maxWinSix = 0;
                    String lastWinUuid = null;
                    // Rounds the player did not join are passed over without ending the streak.
                    // The first joined round whose six-win differs from the player's choice stops
                    // the count; since choose is already non-blank here, that else branch always
                    // breaks.
                    for (int i = 1; i < games.size(); i++) {
                        GameModel gameModel = games.get(i);
                        String gameUuid = gameModel.getUuid();
                        if (uuid2GamesMap.get(gameUuid).stream()
                                .anyMatch(ycGameExtModel1 -> ycGameExtModel1.getUserId().equals(currentUserUserId))) {
                            String chooseValue = uuid2GamesMap.get(gameUuid).stream()
                                    .filter(ycGameExtModel1 -> ycGameExtModel1.getUserId().equals(currentUserUserId))
                                    .findFirst().get().getChoose();
                            String ycSixWin = uuid2ResultMap.get(gameUuid).getYcSixWin();
                            if (ycSixWin.equals(chooseValue)) {
                                maxWinSix++;
                                // Keeps the newest winning round of the streak; its moneyTransfer
                                // is the base for the bonus.
                                if (lastWinUuid == null) {
                                    lastWinUuid = gameUuid;
                                }
                            } else if (StringUtils.isNotBlank(choose)) {
                                break;
                            }
                        }
                    }
                    // For example, if the earlier rounds, newest first, were win, skipped, win,
                    // win, loss, the count reaches 3 and the player is paid 0.2 of the
                    // moneyTransfer from the newest win.
                    if (maxWinSix >= 3) {
                        String moneyTransfer = uuid2GamesMap.get(lastWinUuid).stream()
                                .filter(ycGameExtModel1 -> ycGameExtModel1.getUserId().equals(currentUserUserId))
                                .findFirst().get().getMoneyTransfer();
                        retryAddBonus(currentUser, moneyTransfer, "0.2", bonusMap, matchedUsers);
                    }
                }
            }
            if (CollectionUtils.isNotEmpty(matchedUsers)) {
                sendMessage(buildTextMessage(LanCode.CONSECUTIVE_ZODIAC_BONUS, matchedUsers, bonusMap,lang), messageId, chatId);
            }
        }

        // Double-win streak bonus. It uses the same walk as above, but tests each earlier round's
        // double-win list and this round's double list. With exactly 6 rounds fetched, only
        // indices 1 to 5 are earlier rounds, so the player must have joined and won all five.
        if (games.size() >= 6) {
            List<UserModel> matchedUsers = new ArrayList<>();
            Map<Long, String> bonusMap = new HashMap<>();
            for (UserModel currentUser : currentUsers) {
                if (excludeUserIds.contains(currentUser.getUserId())) {
                    continue;
                }
                Long currentUserUserId = currentUser.getUserId();
                YcGameExtModel ycGameExtModel = currentYcGameModels.stream()
                        .filter(ycGameExtModel1 -> ycGameExtModel1.getUserId().equals(currentUserUserId))
                        .findFirst().get();
                String choose = ycGameExtModel.getChoose();

                if (!currentYcDoubles.contains(choose) && !StringUtils.isBlank(choose)) {
                    int maxWinDouble = 0;
                    String lastWinUuid = null;
                    for (int i = 1; i < games.size(); i++) {
                        GameModel gameModel = games.get(i);
                        String gameUuid = gameModel.getUuid();
                        if (uuid2GamesMap.get(gameUuid).stream()
                                .anyMatch(ycGameExtModel1 -> ycGameExtModel1.getUserId().equals(currentUserUserId))) {
                            String chooseValue = uuid2GamesMap.get(gameUuid).stream()
                                    .filter(ycGameExtModel1 -> ycGameExtModel1.getUserId().equals(currentUserUserId))
                                    .findFirst().get().getChoose();
                            List<String> ycDoubleWins = uuid2ResultMap.get(gameUuid).getYcDoubleWins();
                            if (ycDoubleWins.contains(chooseValue)) {
                                maxWinDouble++;
                                if (lastWinUuid == null) {
                                    lastWinUuid = gameUuid;
                                }
                            } else if (StringUtils.isNotBlank(choose)) {
                                break;
                            }
                        }
                    }
                    if (maxWinDouble >= 5) {
                        String moneyTransfer = uuid2GamesMap.get(lastWinUuid).stream()
                                .filter(ycGameExtModel1 -> ycGameExtModel1.getUserId().equals(currentUserUserId))
                                .findFirst().get().getMoneyTransfer();
                        retryAddBonus(currentUser, moneyTransfer, "0.2", bonusMap, matchedUsers);
                    }
                }
            }
            if (CollectionUtils.isNotEmpty(matchedUsers)) {
                sendMessage(buildTextMessage(LanCode.FIVE_CONSECUTIVE_NORMAL_ZODIAC_BONUS, matchedUsers, bonusMap,lang), messageId, chatId);
            }
        }

        // Collects the eight-win winners so that the five-win check below does not pay them again.
        Set<Long> eightWinUserIds = new HashSet<>();
        // Eight-win bonus. It needs at least 9 rounds and a LOSE status for the player this round.
        // Earlier rounds count while their status is WIN and stop at the first LOSE; any other
        // status neither counts nor stops the walk.
        if (games.size() >= 9) {
            List<UserModel> matchedUsers = new ArrayList<>();
            Map<Long, String> bonusMap = new HashMap<>();
            for (UserModel currentUser : currentUsers) {
                if (excludeUserIds.contains(currentUser.getUserId())) {
                    continue;
                }
                Long currentUserUserId = currentUser.getUserId();
                YcGameExtModel ycGameExtModel = currentYcGameModels.stream()
                        .filter(ycGameExtModel1 -> ycGameExtModel1.getUserId().equals(currentUserUserId))
                        .findFirst().get();
                YcResultStatus resultStatus = ycGameExtModel.toResultStatus();
                if (resultStatus != YcResultStatus.LOSE) {
                    continue;
                }
                int maxWin = 0;
                String lastWinUuid = null;
                for (int i = 1; i < games.size(); i++) {
                    GameModel gameModel = games.get(i);
                    String gameUuid = gameModel.getUuid();
                    if (uuid2GamesMap.get(gameUuid).stream()
                            .anyMatch(ycGameExtModel1 -> ycGameExtModel1.getUserId().equals(currentUserUserId))) {

                        YcResultStatus resultStatus1 = uuid2GamesMap.get(gameUuid).stream()
                                .filter(ycGameExtModel1 -> ycGameExtModel1.getUserId().equals(currentUserUserId))
                                .findFirst().get().toResultStatus();
                        if (resultStatus1 == YcResultStatus.WIN) {
                            maxWin++;
                            if (lastWinUuid == null) {
                                lastWinUuid = gameUuid;
                            }
                        } else if (resultStatus1 == YcResultStatus.LOSE) {
                            break;
                        }
                    }
                }
                // With exactly 9 rounds fetched, all 8 earlier rounds must be joined wins to reach
                // this threshold.
                if (maxWin >= 8) {
                    String moneyTransfer = uuid2GamesMap.get(lastWinUuid).stream()
                            .filter(ycGameExtModel1 -> ycGameExtModel1.getUserId().equals(currentUserUserId))
                            .findFirst().get().getMoneyTransfer();
                    retryAddBonus(currentUser, moneyTransfer, "0.2", bonusMap, matchedUsers);
                }

            }
            if (CollectionUtils.isNotEmpty(matchedUsers)) {
                sendMessage(buildTextMessage(LanCode.EIGHT_CONSECUTIVE_WINS_BONUS, matchedUsers, bonusMap,lang), messageId, chatId);
                eightWinUserIds.addAll(bonusMap.keySet());
            }
        }

        // Five-win bonus. It uses the same walk as the eight-win check with a threshold of 5 and a
        // rate of 0.1. A player with eight or more wins would also pass here, which is why
        // eightWinUserIds is skipped.
        if (games.size() >= 6) {
            List<UserModel> matchedUsers = new ArrayList<>();
            Map<Long, String> bonusMap = new HashMap<>();
            for (UserModel currentUser : currentUsers) {
                if (excludeUserIds.contains(currentUser.getUserId())
                        || eightWinUserIds.contains(currentUser.getUserId())) {
                    continue;
                }
                Long currentUserUserId = currentUser.getUserId();
                YcGameExtModel ycGameExtModel = currentYcGameModels.stream()
                        .filter(ycGameExtModel1 -> ycGameExtModel1.getUserId().equals(currentUserUserId))
                        .findFirst().get();
                YcResultStatus resultStatus = ycGameExtModel.toResultStatus();
                if (resultStatus != YcResultStatus.LOSE) {
                    continue;
                }
                int maxWin = 0;
                String lastWinUuid = null;
                for (int i = 1; i < games.size(); i++) {
                    GameModel gameModel = games.get(i);
                    String gameUuid = gameModel.getUuid();
                    if (uuid2GamesMap.get(gameUuid).stream()
                            .anyMatch(ycGameExtModel1 -> ycGameExtModel1.getUserId().equals(currentUserUserId))) {

                        YcResultStatus resultStatus1 = uuid2GamesMap.get(gameUuid).stream()
                                .filter(ycGameExtModel1 -> ycGameExtModel1.getUserId().equals(currentUserUserId))
                                .findFirst().get().toResultStatus();
                        if (resultStatus1 == YcResultStatus.WIN) {
                            maxWin++;
                            if (lastWinUuid == null) {
                                lastWinUuid = gameUuid;
                            }
                        } else if (resultStatus1 == YcResultStatus.LOSE) {
                            break;
                        }
                    }
                }
                if (maxWin >= 5) {
                    String moneyTransfer = uuid2GamesMap.get(lastWinUuid).stream()
                            .filter(ycGameExtModel1 -> ycGameExtModel1.getUserId().equals(currentUserUserId))
                            .findFirst().get().getMoneyTransfer();
                    retryAddBonus(currentUser, moneyTransfer, "0.1", bonusMap, matchedUsers);
                }
            }
            if (CollectionUtils.isNotEmpty(matchedUsers)) {
                sendMessage(buildTextMessage(LanCode.FIVE_CONSECUTIVE_WINS_BONUS, matchedUsers, bonusMap,lang), messageId, chatId);
            }
        }

        // Collects triple-bonus winners so that the pair check below skips them.
        Set<Long> tripleLuckyUsers = new HashSet<>();
        // Each triple fires only when all three of its animals appear among this round's six-win
        // and double-win animals; frequency >= 1 is just a membership test. Players whose choice
        // is in the triple get 0.1 of their moneyTransfer, and each triple that has winners sends
        // its own message.
        tripleAnimalMap.forEach((lanCode, animalSet) -> {
            List<UserModel> matchedUsers = new ArrayList<>();
            Map<Long, String> bonusMap = new HashMap<>();
            List<String> allAnimals = new ArrayList<>();
            allAnimals.add(currentYcSix);
            allAnimals.addAll(currentYcDoubles);
            if (animalSet.stream().allMatch(animal -> Collections.frequency(allAnimals, animal) >= 1)) {
                for (UserModel currentUser : currentUsers) {
                    if (excludeUserIds.contains(currentUser.getUserId())) {
                        continue;
                    }
                    YcGameExtModel ycGameExtModel = currentYcGameModelsMap.get(currentUser.getUserId());
                    String choose = ycGameExtModel.getChoose();
                    if (animalSet.contains(choose)) {
                        String moneyTransfer = ycGameExtModel.getMoneyTransfer();
                        retryAddBonus(currentUser, moneyTransfer, "0.1", bonusMap, matchedUsers);
                    }
                }
                if (CollectionUtils.isNotEmpty(matchedUsers)) {
                    sendMessage(buildTextMessage(lanCode, matchedUsers, bonusMap,lang), messageId, chatId);
                    tripleLuckyUsers.addAll(bonusMap.keySet());
                }
            }
        });

        // Pair bonus. It uses the same membership test as the triples, pays 0.05 of moneyTransfer,
        // and skips special-animal and triple winners.
        dualAnimalMap.forEach((lanCode, animalSet) -> {
            List<UserModel> matchedUsers = new ArrayList<>();
            Map<Long, String> bonusMap = new HashMap<>();
            List<String> allAnimals = new ArrayList<>();
            allAnimals.add(currentYcSix);
            allAnimals.addAll(currentYcDoubles);
            if (animalSet.stream().allMatch(animal -> Collections.frequency(allAnimals, animal) >= 1)) {
                for (UserModel currentUser : currentUsers) {
                    if (excludeUserIds.contains(currentUser.getUserId())
                            || tripleLuckyUsers.contains(currentUser.getUserId())) {
                        continue;
                    }
                    YcGameExtModel ycGameExtModel = currentYcGameModelsMap.get(currentUser.getUserId());
                    String choose = ycGameExtModel.getChoose();
                    if (animalSet.contains(choose)) {
                        String moneyTransfer = ycGameExtModel.getMoneyTransfer();
                        retryAddBonus(currentUser, moneyTransfer, "0.05", bonusMap, matchedUsers);
                    }
                }
                if (CollectionUtils.isNotEmpty(matchedUsers)) {
                    sendMessage(buildTextMessage(lanCode, matchedUsers, bonusMap,lang), messageId, chatId);
                }
            }
        });

        {
            // Three-dragon combination. When the dragon fills exactly three places in the combined
            // list (six-win first, then doubles), players who chose the first non-dragon animal in
            // that list get 0.2 of moneyTransfer. For example, the list tiger, dragon, dragon,
            // dragon pays players who chose tiger.
            List<UserModel> matchedUsers = new ArrayList<>();
            Map<Long, String> bonusMap = new HashMap<>();
            List<String> allAnimals = new ArrayList<>();
            allAnimals.add(currentYcSix);
            allAnimals.addAll(currentYcDoubles);
            if (Collections.frequency(allAnimals, LanCode.DRAGON.getMessage()) == 3) {
                for (UserModel currentUser : currentUsers) {
                    if (excludeUserIds.contains(currentUser.getUserId())) {
                        continue;
                    }
                    YcGameExtModel ycGameExtModel = currentYcGameModelsMap.get(currentUser.getUserId());
                    String choose = ycGameExtModel.getChoose();
                    // get() relies on the combined list holding at least one animal besides the
                    // dragons.
                    if (allAnimals.stream().filter(animal -> !animal.equals(LanCode.DRAGON.getMessage()))
                            .findFirst().get().equals(choose)) {
                        String moneyTransfer = ycGameExtModel.getMoneyTransfer();
                        retryAddBonus(currentUser, moneyTransfer, "0.2", bonusMap, matchedUsers);
                    }
                }
                if (CollectionUtils.isNotEmpty(matchedUsers)) {
                    sendMessage(buildTextMessage(LanCode.THREE_ZODIAC_COMBINATION_BONUS, matchedUsers, bonusMap,lang), messageId, chatId);
                }
            }
        }
        {
            // Four-dragon combination. Every non-excluded player with a non-blank, non-dragon
            // choice gets 0.5 of betCash instead of moneyTransfer. This check and the combination
            // checks above add nothing to the exclusion sets, so one player can collect several of
            // these bonuses.
            List<UserModel> matchedUsers = new ArrayList<>();
            Map<Long, String> bonusMap = new HashMap<>();
            List<String> allAnimals = new ArrayList<>();
            allAnimals.add(currentYcSix);
            allAnimals.addAll(currentYcDoubles);
            if (Collections.frequency(allAnimals, LanCode.DRAGON.getMessage()) == 4) {
                for (UserModel currentUser : currentUsers) {
                    if (excludeUserIds.contains(currentUser.getUserId())) {
                        continue;
                    }
                    YcGameExtModel ycGameExtModel = currentYcGameModelsMap.get(currentUser.getUserId());
                    String choose = ycGameExtModel.getChoose();
                    if (StringUtils.isNotBlank(choose) && !LanCode.DRAGON.getMessage().equals(choose)) {
                        String betCash = ycGameExtModel.getBetCash();
                        retryAddBonus(currentUser, betCash, "0.5", bonusMap, matchedUsers);
                    }
                }
                if (CollectionUtils.isNotEmpty(matchedUsers)) {
                    sendMessage(buildTextMessage(LanCode.FOUR_ZODIAC_COMBINATION_BONUS, matchedUsers, bonusMap,lang), messageId, chatId);
                }
            }
        }

        // Ten-loss bonus. It needs at least 11 rounds and a WIN status for the player this round.
        // Earlier LOSE rounds are collected until the first WIN, and other statuses are passed
        // over. With exactly 11 rounds fetched, all 10 earlier rounds must be joined losses.
        if (games.size() >= 11) {
            List<UserModel> matchedUsers = new ArrayList<>();
            Map<Long, String> bonusMap = new HashMap<>();
            for (UserModel currentUser : currentUsers) {
                if (excludeUserIds.contains(currentUser.getUserId())) {
                    continue;
                }
                Long currentUserUserId = currentUser.getUserId();
                YcGameExtModel ycGameExtModel = currentYcGameModels.stream()
                        .filter(ycGameExtModel1 -> ycGameExtModel1.getUserId().equals(currentUserUserId))
                        .findFirst().get();
                YcResultStatus resultStatus = ycGameExtModel.toResultStatus();
                if (resultStatus != YcResultStatus.WIN) {
                    continue;
                }
                List<String> lastLoseUuids = new ArrayList<>();
                for (int i = 1; i < games.size(); i++) {
                    GameModel gameModel = games.get(i);
                    String gameUuid = gameModel.getUuid();
                    if (uuid2GamesMap.get(gameUuid).stream()
                            .anyMatch(ycGameExtModel1 -> ycGameExtModel1.getUserId().equals(currentUserUserId))) {

                        YcResultStatus resultStatus1 = uuid2GamesMap.get(gameUuid).stream()
                                .filter(ycGameExtModel1 -> ycGameExtModel1.getUserId().equals(currentUserUserId))
                                .findFirst().get().toResultStatus();
                        if (resultStatus1 == YcResultStatus.LOSE) {
                            lastLoseUuids.add(gameUuid);
                        } else if (resultStatus1 == YcResultStatus.WIN) {
                            break;
                        }
                    }
                }
                if (lastLoseUuids.size() >= 10) {
                    // The base is the largest bet among the counted losing rounds, folded with
                    // MoneyUtils.max starting from "0". For example, losing bets of 5, 20 and 10
                    // give a base of 20, which is paid at a rate of 0.3.
                    String maxBet = "0";
                    for (String lastLoseUuid : lastLoseUuids) {
                        String betCash = uuid2GamesMap.get(lastLoseUuid).stream()
                                .filter(ycGameExtModel1 -> ycGameExtModel1.getUserId().equals(currentUserUserId))
                                .findFirst().get().getBetCash();
                        maxBet = MoneyUtils.max(maxBet, betCash);
                    }
                    retryAddBonus(currentUser, maxBet, "0.3", bonusMap, matchedUsers);
                }
            }
            if (CollectionUtils.isNotEmpty(matchedUsers)) {
                sendMessage(buildTextMessage(LanCode.TEN_CONSECUTIVE_LOSSES_BONUS, matchedUsers, bonusMap,lang), messageId, chatId);
            }
        }

    }
}

/*
 * Runs the bonus round for a finished TWO_EIGHT game in an allowed chat. It loads the latest
 * finished games (30 requested), their bets and results, then pays three kinds of rewards. Winners
 * who picked one of two configured lucky numbers get a dice multiplier on their bet, paid and
 * announced on a pool thread. Every other bettor gets at most one tiered bonus based on the rolled
 * result. Current winners whose earlier played games show 15 or more losses since their last win
 * get a compensation bonus. Each group is credited through retryAddBonus and announced in the
 * current game's locale.
 */
package com.brabevia.game_bot.gameactive.impl;

import com.google.common.util.concurrent.Uninterruptibles;
import com.brabevia.game_bot.enums.GameType;
import com.brabevia.game_bot.enums.YcResultStatus;
import com.brabevia.game_bot.gameactive.BaseActivity;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.models.GameModel;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.models.YcGameExtModel;
import com.brabevia.game_bot.models.YcGameModel;
import com.brabevia.game_bot.models.YcResultModel;
import com.brabevia.game_bot.models.result.TwtyEghtyResult;
import com.brabevia.game_bot.utils.MoneyUtils;
import com.brabevia.game_bot.utils.RecursiveInvoke;
import com.brabevia.game_bot.utils.RetryUtil;
import com.brabevia.game_bot.utils.ThreadPoolUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.assertj.core.util.Lists;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class TwelveEightActivity extends BaseActivity {
    private static final Logger log = LoggerFactory.getLogger(TwelveEightActivity.class);
    private static final String BZ = "豹子";
    private static final String SZ = "顺子";

    @Override
    public void invoke(long chatId, Integer messageId, String uuid) {
        // Chats outside the allow-list in canInvoke get nothing.
        if (!canInvoke(chatId)) {
            return;
        }
        List<GameModel> games = gameService.queryLatestFinishedGames(chatId, getType(), 30);
        // The triggering game must be among the fetched games; this check is also what makes the
        // later findFirst().get() for the current game safe.
        if (games.stream().noneMatch(gameModel -> gameModel.getUuid().equals(uuid))) {
            log.warn("no current game uuid was found for uuid = {}", uuid);
            return;
        }
        // queryLatestFinishedGames返回列表中的0是当前活动生成的游戏
        games.sort(Comparator.comparing(GameModel::getId).reversed());
        Map<String, List<YcGameExtModel>> uuid2GamesMap = new HashMap<>();
        Map<String, YcResultModel> uuid2ResultMap = new HashMap<>();
        Map<Long, UserModel> cacheUsers = new HashMap<>();

        // One listing and one result query per fetched game, kept by uuid for the streak scan.
        for (GameModel game : games) {
            List<YcGameExtModel> ycGameExtModels = ycGameService.listAllByUuid(game.getUuid());
            uuid2GamesMap.put(game.getUuid(), ycGameExtModels);
            uuid2ResultMap.put(game.getUuid(), ycGameService.queryResultModel(game.getUuid()));
        }

        GameModel currentGame = games.stream().filter(game -> game.getUuid().equals(uuid)).findFirst().get();
        // 最终返回的消息使用那个本地化语言
        Locale lang = currentGame.getLang();

        List<YcGameExtModel> currentYcGameModels = uuid2GamesMap.get(uuid);
        // Collectors.toMap throws IllegalStateException if one user has two bets in the same game.
        Map<Long, YcGameExtModel> currentYcGameModelsMap = currentYcGameModels.stream().collect(Collectors.toMap(YcGameModel::getUserId, Function.identity()));
        YcResultModel currentResultModel = uuid2ResultMap.get(uuid);
        List<UserModel> currentUsers = new ArrayList<>();
        Map<Long, YcResultStatus> currentUsersStatus = new HashMap<>();
        Map<Long, String> currentUsersBet = new HashMap<>();
        for (YcGameExtModel currentYcGameModel : currentYcGameModels) {
            Long userId = currentYcGameModel.getUserId();
            // The user cache is reused by the lucky-number task, so users already loaded here are
            // not queried again.
            currentUsers.add(cacheUsers.computeIfAbsent(userId, uId -> userService.queryUser(uId)));
            currentUsersStatus.put(userId, currentYcGameModel.toResultStatus());
            currentUsersBet.put(userId, currentYcGameModel.getBetCash());
        }


        // 检查丢两次骰子活动
        Pair<Integer, Integer> twelveEightActivityNumbers = sysConfigService.getTwelveEightActivityNumbers();
        int luckyNum1 = twelveEightActivityNumbers.getLeft();
        int luckyNum2 = twelveEightActivityNumbers.getRight();
        List<Pair<Long, String>> userBetPairs = new ArrayList<>();
        for (UserModel currentUser : currentUsers) {
            Long currentUserUserId = currentUser.getUserId();
            YcGameExtModel ycGameExtModel = currentYcGameModelsMap.get(currentUserUserId);
            // Only winning bets whose choose equals either lucky number qualify; with a configured
            // pair (5, 9), a winner who chose "9" is added.
            if (ycGameExtModel.isWin()) {
                String choose = ycGameExtModel.getChoose();
                if (choose.equals(String.valueOf(luckyNum1)) || choose.equals(String.valueOf(luckyNum2))) {
                    userBetPairs.add(Pair.of(currentUserUserId, ycGameExtModel.getBetCash()));
                }
            }
        }
        if (CollectionUtils.isNotEmpty(userBetPairs)) {
            // 放子线程执行
            ThreadPoolUtils.getThreadPoolForMessageSender().execute(RecursiveInvoke.of(userBetPairs, pair -> {
                Long userId = pair.getLeft();
                UserModel userModel = cacheUsers.computeIfAbsent(userId, uId -> userService.queryUser(uId));
                String betCash = pair.getRight();
                // The dice result's left value is used as the payout multiplier and its right
                // value as the message to reply to.
                Pair<Integer, Integer> resultPair = RetryUtil.executeWithDefaultRetry(() -> messageSender.sendDices(chatId));
                Integer resultMulti = resultPair.getLeft();
                Integer diceMessageId = resultPair.getRight();
                // 休息5秒钟
                Uninterruptibles.sleepUninterruptibly(5, TimeUnit.SECONDS);
                // The multiplier is passed as the percent, so the credit is betCash times the dice
                // value; the throwaway map and list are fresh because the message is built
                // separately.
                retryAddBonus(userModel, betCash, resultMulti.toString(), new HashMap<>(), new ArrayList<>());
                // The announced amount is recomputed with multiplyInt and the multiplier line is
                // shown, replying to the dice message.
                sendMessage(buildTextMessage(LanCode.LUCKY_NUMBER_BONUS, Lists.newArrayList(userModel), buildMap(userId, MoneyUtils.multiplyInt(betCash, resultMulti.toString())), lang, true, buildMap(userId, resultMulti)), diceMessageId, chatId);
                // 休息1秒钟
                Uninterruptibles.sleepUninterruptibly(1, TimeUnit.SECONDS);
            }, ThreadPoolUtils.getThreadPoolForMessageSender()));
        }
        // Built synchronously from userBetPairs, so the exclusion below does not wait for the
        // asynchronous payout.
        Set<Long> specialNumWinUsers = userBetPairs.stream().map(Pair::getLeft).collect(Collectors.toSet());


        TwtyEghtyResult result = currentResultModel.get28Result();
        List<String> results = result.getResults();
        String sumStr = String.valueOf(result.getSum());

        List<UserModel> matchedUsersForFg = new ArrayList<>();
        Map<Long, String> bonusMapForFg = new HashMap<>();
        List<UserModel> matchedUsersForBz = new ArrayList<>();
        Map<Long, String> bonusMapForBz = new HashMap<>();
        List<UserModel> matchedUsersForSingle = new ArrayList<>();
        Map<Long, String> bonusMapForSingle = new HashMap<>();
        List<UserModel> matchedUsersForSz = new ArrayList<>();
        Map<Long, String> bonusMapForSz = new HashMap<>();
        // The else-if chain gives each user at most one tier, in order: wealth, leopard, straight,
        // single.
        for (UserModel currentUser : currentUsers) {
            Long currentUserUserId = currentUser.getUserId();
            // 中了丢两次骰子的人就不要去算这些了
            if (specialNumWinUsers.contains(currentUserUserId)) {
                continue;
            }
            YcGameExtModel ycGameExtModel = currentYcGameModelsMap.get(currentUserUserId);
            String choose = ycGameExtModel.getChoose();
            // A user with no pick can match no tier.
            if (StringUtils.isBlank(choose)) {
                continue;
            }
            // These tiers pay on moneyTransfer, while the dice and streak bonuses pay on betCash.
            String moneyTransfer = ycGameExtModel.getMoneyTransfer();
            // 财神奖励，每中一次奖励百分之五十
            if (results.contains("0") && choose.equals("0") || results.contains("27") && choose.equals("27")) {
                retryAddBonus(currentUser, moneyTransfer, "0.5", bonusMapForFg, matchedUsersForFg);
            } else if (results.contains(BZ) && (choose.equals(BZ) || choose.equals(sumStr))) {
                // 每中豹子奖 20%
                retryAddBonus(currentUser, moneyTransfer, "0.2", bonusMapForBz, matchedUsersForBz);
            } else if (results.contains(SZ) && choose.equals(sumStr)) {
                // 顺子就奖励下10%
                retryAddBonus(currentUser, moneyTransfer, "0.1", bonusMapForSz, matchedUsersForSz);
            } else if (choose.equals(sumStr)) {
                // 也就是普通结果、就奖励下百分之5吧
                retryAddBonus(currentUser, moneyTransfer, "0.05", bonusMapForSingle, matchedUsersForSingle);
            }
        }
        // Each tier gets its own broadcast, replying to the triggering message.
        if (CollectionUtils.isNotEmpty(matchedUsersForFg)) {
            sendMessage(buildTextMessage(LanCode.WEALTH_BONUS, matchedUsersForFg, bonusMapForFg, lang), messageId, chatId);
        }
        if (CollectionUtils.isNotEmpty(matchedUsersForBz)) {
            sendMessage(buildTextMessage(LanCode.LEOPARD_BONUS, matchedUsersForBz, bonusMapForBz, lang), messageId, chatId);
        }
        if (CollectionUtils.isNotEmpty(matchedUsersForSz)) {
            sendMessage(buildTextMessage(LanCode.STRAIGHT_BONUS, matchedUsersForSz, bonusMapForSz, lang), messageId, chatId);
        }
        if (CollectionUtils.isNotEmpty(matchedUsersForSingle)) {
            sendMessage(buildTextMessage(LanCode.SINGLE_POINT_BONUS, matchedUsersForSingle, bonusMapForSingle, lang), messageId, chatId);
        }

        /*
         连续十几次没有中奖了的用户开始补偿奖励
         */
        if (games.size() >= 16) {
            List<UserModel> matchedUsersForLose = new ArrayList<>();
            Map<Long, String> bonusMapForLose = new HashMap<>();
            for (UserModel currentUser : currentUsers) {
                Long currentUserUserId = currentUser.getUserId();
                YcGameExtModel ycGameExtModel = currentYcGameModelsMap.get(currentUserUserId);
                // Only users who won the current game are checked; users paid the lucky-number
                // bonus are not excluded here.
                if (ycGameExtModel.toResultStatus() == YcResultStatus.WIN) {
                    int consecutiveLose = 0;
                    String firstLoseBet = null;
                    // The scan walks from the newest older game and stops at the first WIN. Games
                    // the user skipped, and statuses other than WIN or LOSE, neither count nor
                    // break the streak.
                    for (int i = 1; i < games.size(); i++) {
                        String gameUuid = games.get(i).getUuid();
                        List<YcGameExtModel> ycGameExtModels = uuid2GamesMap.get(gameUuid);
                        if (ycGameExtModels.stream().anyMatch(ext -> ext.getUserId().equals(currentUserUserId))) {
                            YcGameExtModel userYcGameExtModel = ycGameExtModels.stream().filter(ext -> ext.getUserId().equals(currentUserUserId)).findFirst().get();
                            if (userYcGameExtModel.toResultStatus() == YcResultStatus.WIN) {
                                break;
                            } else if (userYcGameExtModel.toResultStatus() == YcResultStatus.LOSE) {
                                // The first loss met going backwards is the most recent one, so
                                // its bet is the base of the bonus.
                                if (firstLoseBet == null) {
                                    firstLoseBet = userYcGameExtModel.getBetCash();
                                }
                                consecutiveLose++;
                            }
                        }
                    }
                    // With 30 games fetched the count can reach 29; any count of 15 or more pays
                    // 30% of that latest losing bet.
                    if (consecutiveLose >= 15) {
                        // 十五次没中奖的，奖励下注的30%
                        retryAddBonus(currentUser, firstLoseBet, "0.3", bonusMapForLose, matchedUsersForLose);
                    }

                }
            }
            if (CollectionUtils.isNotEmpty(matchedUsersForLose)) {
                sendMessage(buildTextMessage(LanCode.CONSECUTIVE_LOSSES_BONUS, matchedUsersForLose, bonusMapForLose, lang), messageId, chatId);
            }
        }
    }

    @Override
    public GameType getType() {
        return GameType.TWO_EIGHT;
    }
}

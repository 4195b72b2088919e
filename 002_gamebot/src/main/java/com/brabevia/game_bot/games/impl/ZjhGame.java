/*
 * Runs the Zha Jin Hua three-card game as a Telegram group bot. A game row is created with a full
 * 52-card deck stored as JSON in its extra info. `handleCallBackOnStart` either refunds every
 * stake and finishes the game when there are too few players, or deals one card to each bettor and
 * moves the game from WAIT to RUNNING. `handleCallBackOnChoose` handles, for each player, raises,
 * drawing further cards from the front of the stored deck and privately viewing the hand.
 * `endGame` ranks the complete three-card hands under a per-game lock, moves money between
 * accounts and edits the group message with the results. Deck, bet and balance writes pass the old
 * value or version, and the code treats a false result as a failed update.
 */
package com.brabevia.game_bot.games.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.reflect.TypeToken;
import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.enums.GameStatus;
import com.brabevia.game_bot.enums.GameType;
import com.brabevia.game_bot.enums.YcGameStage;
import com.brabevia.game_bot.enums.YcResultStatus;
import com.brabevia.game_bot.games.Game;
import com.brabevia.game_bot.games.context.GameCallBackContext;
import com.brabevia.game_bot.games.lock.GameLock;
import com.brabevia.game_bot.models.AccountModel;
import com.brabevia.game_bot.models.GameModel;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.models.YcGameExtModel;
import com.brabevia.game_bot.models.YcGameModel;
import com.brabevia.game_bot.models.YcResultModel;
import com.brabevia.game_bot.utils.GsonUtils;
import com.brabevia.game_bot.utils.MoneyUtils;
import com.brabevia.game_bot.utils.PokerGenerator;
import com.brabevia.game_bot.utils.SystemTitle;
import com.brabevia.game_bot.utils.UuidUtils;
import com.brabevia.game_bot.utils.ZjhComparator;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.methods.updatingmessages.EditMessageText;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardButton;

/**
 * Spring component. `sender`, `gameService`, `ycGameService`, `accountService`,
 * `transactionService` and the keyboard helpers are not declared here, so they come from
 * `BaseGameOnGroup`.
 */
@Component
public class ZjhGame extends BaseGameOnGroup implements Game {

    private static final Logger log = LoggerFactory.getLogger(ZjhGame.class);

    /**
     * Maps the two-character suit prefix of each stored card string to an icon for display. The
     * single-character 王 entry is never a card prefix; its icon is only used to draw face-down
     * cards in `translateFromChoose`. A prefix missing from the map yields null, which string
     * concatenation prints as "null".
     */
    private Map<String, String> nameToIconMap = new HashMap<String, String>() {{
        put("红桃", "❤️");
        put("梅花", "♣️");
        put("黑桃", "♠️");
        put("方片", "♦️");
        put("王", "\ud83c\udccf");
    }};

    /**
     * The first %s receives the per-player settlement lines built by `buildUserEndListInfo`; the
     * second receives the advertise link.
     */
    private String endTemplate = "<b>『炸金花』</b> 本场结算\n\n玩家列表：\n%s\n[推送] %s";

    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        String uuid = UuidUtils.generateUUID();
        responseMsg.setReplyMarkup(buildCommonKeyBord(uuid));
        User user = update.getMessage().getFrom();
        Long userId = user.getId();

        // The whole deck is stored as the game's extra info. Later steps read it back through
        // `toZjhPokers` and write back only the cards after the ones dealt.
        List<String> allPokers = PokerGenerator.generate52Pokers();
        String extraInfos = GsonUtils.toJsonString(allPokers);

        // The message is sent first because `createGame` records its message id, which every later
        // edit of the board needs.
        Message send = sender.send(responseMsg);
        Long chatId = update.getMessage().getChatId();
        Integer messageId = send.getMessageId();
        gameService.createGame(userId, uuid, gameType().getType(), extraInfos, chatId, messageId);
    }

    @Override
    protected void preStartExtraProcess(SendMessage responseMsg, GameCallBackContext gameCallBackContext) {
        String uuid = gameCallBackContext.getUuid();
        responseMsg.setReplyMarkup(buildCommonKeyBord(uuid));
        long userId = gameCallBackContext.getUserModel().getUserId();

        long chatId = gameCallBackContext.getChatId();
        try {
            transactionService.transactionalCall(() -> {
                List<String> allPokers = PokerGenerator.generate52Pokers();
                String extraInfos = GsonUtils.toJsonString(allPokers);

                Message messageBody = sender.send(responseMsg);

                gameService.createGame(userId, uuid, gameType().getType(), extraInfos, chatId, messageBody.getMessageId());
            });
        } catch (Exception e) {
            log.error("error occurs while prestart game of uuid = " + uuid, e);
            throw new RuntimeException(e);
        }

    }

    @Override
    protected void endGame(String uuid, List<YcGameExtModel> gameExtModels, Update update) {
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        Integer messageId = update.getCallbackQuery().getMessage().getMessageId();

        // Filled only in the winner branch with userId to the refunded excess. It is read again
        // when the settlement message is built, so it stays empty in the all-refund branch.
        Map<Long, String> revertMap = new HashMap<>();
        // Serialises settlement per game uuid, so two presses of the end button do not settle the
        // same bets concurrently.
        GameLock.syncCall(uuid, () -> {
            // Sorting by userId gives the account updates below a fixed order. Because `List.sort`
            // is stable, it also decides ties in the strength sort: of two equal hands, the larger
            // userId ends up last and wins.
            gameExtModels.sort(Comparator.comparing(YcGameModel::getUserId));
            // A bet counts as a valid hand only when its choose JSON is non-blank and lists three
            // cards. Players holding fewer cards stay in `gameExtModels` and are settled as losers
            // in the else branch.
            List<YcGameExtModel> validGames = gameExtModels.stream().filter(model -> StringUtils.isNotBlank(model.getChoose()))
                    .filter(model -> {
                        List<String> list = GsonUtils.fromJson(new TypeToken<List<String>>() {
                        }.getType(), model.getChoose());
                        return list.size() == 3;
                    }).collect(Collectors.toList());
            // Nobody completed a hand: each stake is added back to its owner's balance and the bet
            // is closed with REVERT status.
            if (CollectionUtils.isEmpty(validGames)) {
                transactionService.transactionalCall(() -> {

                    for (YcGameExtModel ycGameExtModel : gameExtModels) {
                        Long betUserId = ycGameExtModel.getUserId();
                        String betCash = ycGameExtModel.getBetCash();
                        YcResultStatus resultStatus = YcResultStatus.REVERT;

                        AccountModel accountModel = accountService.queryAccount(betUserId);

                        String oldCash = accountModel.getCash();
                        String newCash = MoneyUtils.add(oldCash, betCash);

                        // `updateAccount` is given the old balance and returns false when it did
                        // not apply. Throwing makes the whole `transactionalCall` fail instead of
                        // leaving some players settled and others not.
                        if (!accountService.updateAccount(betUserId, newCash, oldCash)) {
                            throw new RuntimeException("更新用户账户失败");
                        }

                        updatePlayCount(betUserId, resultStatus);
                        if (!ycGameService.endGame(betUserId, uuid, resultStatus, betCash)) {
                            throw new RuntimeException("结束yc game bet失败");
                        }
                    }

                    if (!gameService.endGame(uuid)) {
                        throw new RuntimeException("结束yc game失败");
                    }
                    // The board edit is queued only after every bet and the game row are closed.
                    // `revertMap` is still empty here, so no refund lines appear.
                    sender.editAsync(buildEditMessageForEnd(chatId, messageId, uuid, revertMap));
                });
            } else {
                // Sorts ascending by hand strength through `ZjhComparator.compareHands`, so the
                // last element is taken as the winner. Each comparison re-parses both choose JSON
                // strings.
                validGames.sort(new Comparator<YcGameExtModel>() {
                    @Override
                    public int compare(YcGameExtModel o1, YcGameExtModel o2) {
                        String choose1 = o1.getChoose();
                        String choose2 = o2.getChoose();

                        List<String> list1 = GsonUtils.fromJson(new TypeToken<List<String>>() {
                        }.getType(), choose1);
                        List<String> list2 = GsonUtils.fromJson(new TypeToken<List<String>>() {
                        }.getType(), choose2);

                        String pokerInfo1 = list1.get(0);
                        // A card string is split into its first two characters (suit name) and the
                        // rest (rank). For example, "黑桃10" becomes ("黑桃", "10").
                        Pair card1 = Pair.of(pokerInfo1.substring(0, 2), pokerInfo1.substring(2));

                        String pokerInfo2 = list1.get(1);
                        Pair card2 = Pair.of(pokerInfo2.substring(0, 2), pokerInfo2.substring(2));

                        String pokerInfo3 = list1.get(2);
                        Pair card3 = Pair.of(pokerInfo3.substring(0, 2), pokerInfo3.substring(2));

                        String pokerInfo4 = list2.get(0);
                        Pair card4 = Pair.of(pokerInfo4.substring(0, 2), pokerInfo4.substring(2));

                        String pokerInfo5 = list2.get(1);
                        Pair card5 = Pair.of(pokerInfo5.substring(0, 2), pokerInfo5.substring(2));

                        String pokerInfo6 = list2.get(2);
                        Pair card6 = Pair.of(pokerInfo6.substring(0, 2), pokerInfo6.substring(2));

                        return ZjhComparator.compareHands(card1, card2, card3, card4, card5, card6);
                    }
                });

                // Ascending order puts the strongest hand at the end of the list.
                YcGameExtModel winnerItem = validGames.get(validGames.size() - 1);
                Long winUserId = winnerItem.getUserId();
                String winnerBetCash = winnerItem.getBetCash();

                // Each loser contributes at most the winner's stake. Example: winner bet 100, A
                // bet 60, B bet 250. Then sumWin = 60 + 100 = 160 and `revertMap[B]` = 250 - 100 =
                // 150.
                String sumWin = "0";
                for (YcGameExtModel gameExtModel : gameExtModels) {
                    String betCash = gameExtModel.getBetCash();
                    Long betUserId = gameExtModel.getUserId();

                    if (!Objects.equals(betUserId, winUserId)) {
                        if (MoneyUtils.isSmallOrEqual(betCash, winnerBetCash)) {
                            sumWin = MoneyUtils.add(sumWin, betCash);
                        } else {
                            sumWin = MoneyUtils.add(sumWin, winnerBetCash);
                            String revertMoney = MoneyUtils.subtract(betCash, winnerBetCash);
                            revertMap.put(betUserId, revertMoney);
                        }
                    }
                }

                // Effectively-final copy so the lambda below can read the accumulated total.
                String allWin = sumWin;
                transactionService.transactionalCall(() -> {
                    for (YcGameExtModel ycGameExtModel : gameExtModels) {
                        Long betUserId = ycGameExtModel.getUserId();
                        String betCash = ycGameExtModel.getBetCash();

                        AccountModel accountModel = accountService.queryAccount(betUserId);

                        String oldCash = accountModel.getCash();
                        String newCash = oldCash;

                        boolean updateDB = true;
                        YcResultStatus resultStatus;
                        String moneyTransfer;
                        // The winner gets their own stake back plus `sumWin`. In the example, the
                        // balance grows by 100 + 160 = 260, and `moneyTransfer` records 260.
                        if (Objects.equals(betUserId, winUserId)) {
                            resultStatus = YcResultStatus.WIN;
                            moneyTransfer = MoneyUtils.add(betCash, allWin);
                            newCash = MoneyUtils.add(oldCash, moneyTransfer);
                        } else {
                            resultStatus = YcResultStatus.LOSE;
                            // A loser who out-bet the winner gets the excess credited (150 in the
                            // example). Their recorded loss is stake minus excess, 250 - 150 =
                            // 100.
                            if (revertMap.containsKey(betUserId)) {
                                newCash = MoneyUtils.add(oldCash, revertMap.get(betUserId));
                                moneyTransfer = MoneyUtils.subtract(betCash, revertMap.get(betUserId));
                            } else {
                                // Any other loser's balance is not touched here; the recorded loss
                                // is the whole stake.
                                updateDB = false;
                                moneyTransfer = betCash;
                            }
                        }

                        // `updateDB` skips the account write for losers with nothing to credit,
                        // but their bet row is still closed below.
                        if (updateDB && !accountService.updateAccount(betUserId, newCash, oldCash)) {
                            throw new RuntimeException("更新用户账户失败");
                        }

                        // The play count is updated for every player, winner or loser.
                        updatePlayCount(betUserId, resultStatus);

                        if (!ycGameService.endGame(betUserId, uuid, resultStatus, moneyTransfer)) {
                            throw new RuntimeException("结束yc game bet失败");
                        }
                    }

                    if (!gameService.endGame(uuid)) {
                        throw new RuntimeException("结束yc game失败");
                    }
                    sender.editAsync(buildEditMessageForEnd(chatId, messageId, uuid, revertMap));
                });
            }
        });
        // Runs after the lock is released, in both branches.
        sendReplyToEndGame(chatId, messageId, uuid);
    }

    /**
     * Reloads the bets from the store, so the message shows the result status and `moneyTransfer`
     * written during settlement. Rows are sorted by id. An empty list fails the precondition with
     * `IllegalArgumentException`.
     */
    private EditMessageText buildEditMessageForEnd(long chatId, int messageId, String uuidStr, Map<Long, String> revertMap) {
        List<YcGameExtModel> gameModels = ycGameService.listAllByUuid(uuidStr);
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(gameModels), "下注信息为空");
        gameModels.sort(Comparator.comparing(YcGameModel::getId));

        EditMessageText editMessageText = new EditMessageText();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);

        String userEndListInfo = buildUserEndListInfo(gameModels, revertMap);
        String newText = String.format(endTemplate, userEndListInfo, getAdvertiseLink());
        editMessageText.setText(newText);
        editMessageText.setParseMode("HTML");
        editMessageText.setDisableWebPagePreview(disableWebPreview);
        editMessageText.setReplyMarkup(buildEndKeyBord());
        return editMessageText;
    }

    /**
     * Builds one block per player with hand, card type, stake and outcome. Losers' amounts are
     * struck through with `<del>`; losers found in `revertMap` get an extra refund line. Winners
     * and reverted bets show the amount without strikethrough.
     */
    private String buildUserEndListInfo(List<YcGameExtModel> gameModels, Map<Long, String> revertMap) {
        StringBuilder sb = new StringBuilder();
        for (YcGameExtModel gameModel : gameModels) {
            Long betUserId = gameModel.getUserId();
            // Names are HTML-escaped because the message is sent with HTML parse mode.
            // `defaultString` turns null names into empty strings before escaping.
            String firstName = escapeHtml(StringUtils.defaultString(gameModel.getFirstName(), ""));
            String lastName = escapeHtml(StringUtils.defaultString(gameModel.getLastName(), ""));
            String title = gameModel.getTitle();
            // When a bet row carries no stored title, one is derived from the player's current
            // cached balance through `SystemTitle`.
            if (StringUtils.isBlank(title)) {
                AccountModel accountModel = accountService.queryAccountWithCache(betUserId);
                title = SystemTitle.getTitle(accountModel.getCash());
            }
            String betCash = gameModel.getBetCash();

            String choose = gameModel.getChoose();

            // The pair holds the card type on the left and the display string on the right.
            Pair<String, String> pair = fromChoose(choose);
            String displayPokers = pair.getValue();
            String cardType = pair.getKey();
            String moneyTransfer = gameModel.getMoneyTransfer();
            YcResultStatus resultStatus = YcResultStatus.fromCode(gameModel.getResultStatus());

            if (YcResultStatus.LOSE == resultStatus) {
                if (revertMap.containsKey(betUserId)) {
                    String revertMoney = revertMap.get(betUserId);
                    sb.append(String.format("【%s】%s %s：\n牌面：%s [%s]\n底注：$%s\n" +
                                    "<b>%s</b> <del>-$%s</del>\n" +
                                    "<b>回退</b> $%s\n\n",
                            "<a href=\"" + gameLink + "\">" + title + "</a>", firstName, lastName, displayPokers, cardType, MoneyUtils.formatMoney(betCash),
                            resultStatus.getDesc(), MoneyUtils.formatMoney(moneyTransfer), MoneyUtils.formatMoney(revertMoney)));
                } else {
                    sb.append(String.format("【%s】%s %s：\n牌面：%s [%s]\n底注：$%s\n" +
                                    "<b>%s</b> <del>-$%s</del>\n\n",
                            "<a href=\"" + gameLink + "\">" + title + "</a>", firstName, lastName, displayPokers, cardType, MoneyUtils.formatMoney(betCash),
                            resultStatus.getDesc(), MoneyUtils.formatMoney(moneyTransfer)));
                }
            } else {
                sb.append(String.format("【%s】%s %s：\n牌面：%s [%s]\n底注：$%s\n" +
                                "<b>%s</b> $%s\n\n",
                        "<a href=\"" + gameLink + "\">" + title + "</a>", firstName, lastName, displayPokers, cardType, MoneyUtils.formatMoney(betCash),
                        resultStatus.getDesc(), MoneyUtils.formatMoney(moneyTransfer)));
            }
        }

        return sb.toString();
    }

    /**
     * Returns (card type, display string) for a stored hand. A blank hand gives ("无", a not-drawn
     * marker). A hand that is not three cards keeps type "无" but still lists its cards; for
     * example, ["红桃A","梅花K"] gives ("无", "❤️A ♣️K").
     */
    private Pair<String, String> fromChoose(String choose) {
        String cardType = "无";
        if (StringUtils.isBlank(choose)) {
            return Pair.of(cardType, "🕒 未要牌");
        }

        List<String> list = GsonUtils.fromJson(new TypeToken<List<String>>() {
        }.getType(), choose);
        // Card type is only classified for a full three-card hand, since `checkCardType` takes
        // exactly three cards.
        if (list.size() == 3) {
            String pokerInfo1 = list.get(0);
            Pair<String, String> card1 = Pair.of(pokerInfo1.substring(0, 2), pokerInfo1.substring(2));

            String pokerInfo2 = list.get(1);
            Pair<String, String> card2 = Pair.of(pokerInfo2.substring(0, 2), pokerInfo2.substring(2));

            String pokerInfo3 = list.get(2);
            Pair<String, String> card3 = Pair.of(pokerInfo3.substring(0, 2), pokerInfo3.substring(2));

            cardType = ZjhComparator.checkCardType(card1, card2, card3);
        }

        // Every card is shown face up here, unlike the running board, which hides all but the
        // first.
        return Pair.of(cardType, list.stream().map(pokerInfo -> {
            String typeName = pokerInfo.substring(0, 2);
            String poker = pokerInfo.substring(2);
            String firstIcon = nameToIconMap.get(typeName);
            return firstIcon + poker;
        }).collect(Collectors.joining(" ")));
    }

    @Override
    protected void handleCallBackOnStart(Update update, GameCallBackContext gameCallBackContext) {
        GameModel gameModel = gameCallBackContext.getGameModel();
        String callbackDataId = gameCallBackContext.getCallbackDataId();
        Long currentUserId = gameCallBackContext.getUserModel().getUserId();
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        int messageId = update.getCallbackQuery().getMessage().getMessageId();

        String uuid = gameModel.getUuid();
        Integer participants = gameModel.getParticipants();
        List<YcGameExtModel> ycGameExtModels = ycGameService.listAllByUuid(uuid);
        if (CollectionUtils.isEmpty(ycGameExtModels)) {
            sender.answer(buildAnswer("目前没有用户下注，请等待用户下注后开始", callbackDataId));
            return;
        }

        // 最后一个用户下注时间至少在6s前
        long now = System.currentTimeMillis();
        // The list is non-empty at this point, so `get()` always finds the latest-modified bet.
        YcGameExtModel ycGameExtModel = ycGameExtModels.stream().max(Comparator.comparing(YcGameModel::getModifyTime)).get();
        long lastModifyTime = ycGameExtModel.getModifyTime();
        long timeElapsed = now - lastModifyTime;

        // Example: the last bet changed at t. A press at t+4000 ms is refused. With only one
        // bettor, a press at t+12000 ms answers that settlement follows in (30000 - 12000) / 1000
        // = 18 seconds.
        if (timeElapsed <= 6000) {
            sender.answer(buildAnswer("所有用户无操作6s后才能开始游戏", callbackDataId));
            return;
        }

        try {
            // 人数不足下注人数限制的处理逻辑
            if (ycGameExtModels.size() < playersLimitBeforeStart()) {
                if (timeElapsed <= 30000) {
                    sender.answer(buildAnswer(String.format("玩家不足%s人, %s秒后游戏结算", playersLimitBeforeStart(), (30000 - timeElapsed) / 1000), callbackDataId));
                    return;
                } else {
                    // The game goes from WAIT to FINISHED, the stages from BET to CHOOSE_FINISH,
                    // and each stake is added back to its owner in userId order. A failed account
                    // write throws and fails the whole call.
                    transactionService.transactionalCall(() -> {
                        GameStatus oldStatus = GameStatus.WAIT;
                        GameStatus newStatus = GameStatus.FINISHED;
                        if (!gameService.updateStatusAndParticipants(uuid, newStatus, oldStatus, participants, participants)) {
                            throw new RuntimeException("更新yc游戏状态失败：" + uuid);
                        }
                        ycGameService.updateStagesByUuid(uuid, YcGameStage.CHOOSE_FINISH, YcGameStage.BET);
                        ycGameExtModels.sort(Comparator.comparing(YcGameModel::getUserId));

                        for (YcGameExtModel gameExtModel : ycGameExtModels) {
                            String betCash = gameExtModel.getBetCash();
                            Long betUserId = gameExtModel.getUserId();
                            AccountModel accountModel = accountService.queryAccount(betUserId);
                            String oldCash = accountModel.getCash();
                            String newCash = MoneyUtils.add(oldCash, betCash);

                            if (!accountService.updateAccount(betUserId, newCash, oldCash)) {
                                throw new RuntimeException("回退userId = " + betUserId + "押注的钱失败");
                            }
                        }
                    });

                    // Only the user who pressed the button gets a popup, and only if they had a
                    // bet. Everyone else sees the edited group message.
                    Optional<YcGameExtModel> revertedGameItem = ycGameExtModels.stream().filter(x -> x.getUserId().equals(currentUserId))
                            .findFirst();

                    revertedGameItem.ifPresent(item -> sender.answer(buildAnswer(String.format("本场因玩家不足%s人无法开始，现已退回$%s\n欢迎下次参加", playersLimitBeforeStart(), item.getBetCash()), callbackDataId)));

                    String newText = String.format("<b>『%s』</b> <del>玩家人数不足%s人，本局结束</del>\n[推送] %s", chineseName(), playersLimitBeforeStart(), getAdvertiseLink());
                    EditMessageText editMessageText = new EditMessageText();
                    editMessageText.setChatId(chatId);
                    editMessageText.setMessageId(messageId);
                    editMessageText.setText(newText);
                    editMessageText.setParseMode("HTML");
                    editMessageText.setDisableWebPagePreview(disableWebPreview);
                    editMessageText.setReplyMarkup(buildEndKeyBord());
                    sender.editAsync(editMessageText);
                    return;
                }
            }

            // The deck read here is also passed as the old value when saving the trimmed deck, so
            // the save reports failure if the stored deck has already changed.
            String oldExtraInfo = gameModel.getExtraInfo();
            List<String> pokers = gameModel.toZjhPokers();

            int pokersNum = ycGameExtModels.size();
            // Takes the first N cards, one per bettor, in the order `listAllByUuid` returned. With
            // 3 bettors, cards 0 to 2 are dealt and 49 stay in the deck. The remainder is
            // serialised to JSON right away.
            List<String> toBeAssignedPokers = pokers.subList(0, pokersNum);
            List<String> leftPokers = pokers.subList(pokersNum, pokers.size());
            String newExtraInfo = GsonUtils.toJsonString(leftPokers);

            transactionService.transactionalCall(() -> {
                GameStatus oldStatus = GameStatus.WAIT;
                GameStatus newStatus = GameStatus.RUNNING;
                if (!gameService.updateStatusAndParticipants(uuid, newStatus, oldStatus, participants, participants)) {
                    throw new RuntimeException("更新yc游戏状态失败：" + uuid);
                }

                if (!gameService.updateExtraInfo(uuid, newExtraInfo, oldExtraInfo)) {
                    throw new RuntimeException("更新炸金花游戏Poker信息失败：" + uuid);
                }

                int size = ycGameExtModels.size();
                // The returned count must equal both the number of bet rows and the stored
                // participants. A mismatch throws `IllegalArgumentException`, so
                // `transactionalCall` fails.
                int updateCount = ycGameService.updateStagesByUuid(uuid, YcGameStage.BET_FINISH, YcGameStage.BET);
                Preconditions.checkArgument(size == updateCount, "更新yc游戏状态到投注结束失败：" + uuid);
                Preconditions.checkArgument(participants.intValue() == updateCount, "更新yc游戏状态到投注结束失败：" + uuid);

                // Each bet's hand becomes a one-card JSON list. The write passes the bet's current
                // version and version + 1.
                for (int i = 0; i < ycGameExtModels.size(); i++) {
                    YcGameExtModel extModel = ycGameExtModels.get(i);
                    Integer oldVersion = extModel.getVersion();
                    Integer newVersion = oldVersion + 1;
                    Long betUserId = extModel.getUserId();
                    String pokerInfo = toBeAssignedPokers.get(i);

                    if (!ycGameService.updateChooseOnBetFinishedStage(betUserId, uuid, GsonUtils.toJsonString(Lists.newArrayList(pokerInfo)), newVersion, oldVersion)) {
                        throw new RuntimeException("游戏启动的时候初始化每个押注信息中的扑克牌信息失败");
                    }
                }
            });
            // The fresh board shows the full 300-second choose window.
            sender.editAsync(buildEditMessage(chatId, messageId, uuid, chooseTimeLimitInSecond() + ""));
        } catch (Exception e) {
            log.error("yc game start failed: ", e);
            sender.answer(buildAnswer("游戏开始失败，请重试", callbackDataId));
            return;
        }
    }

    @Override
    protected void handleCallBackOnChoose(Update update, GameCallBackContext gameCallBackContext) {
        GameModel gameModel = gameCallBackContext.getGameModel();
        String callbackDataId = gameCallBackContext.getCallbackDataId();
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        int messageId = update.getCallbackQuery().getMessage().getMessageId();

        String chooseValue = gameCallBackContext.getChooseValue();
        UserModel userModel = gameCallBackContext.getUserModel();

        Long userId = userModel.getUserId();
        String uuid = gameModel.getUuid();

        if (StringUtils.equals(gameModel.getStatus(), GameStatus.FINISHED.name())) {
            sender.answer(buildAnswer("游戏已经结束", callbackDataId));
            return;
        }

        if (!StringUtils.equals(gameModel.getStatus(), GameStatus.RUNNING.name())) {
            sender.answer(buildAnswer("游戏未开始", callbackDataId));
            return;
        }

        YcGameModel ycGameModel = ycGameService.queryGameBet(userId, uuid);
        if (ycGameModel == null) {
            sender.answer(buildAnswer("您未参与到该游戏中，请先押注后再操作", callbackDataId));
            return;
        }

        // The window is measured from the game row's modify time, not from the player's own
        // actions.
        Long modifyTime = gameModel.getModifyTime();
        long nowTime = System.currentTimeMillis();
        long timeElapsed = nowTime - modifyTime;

        // Closes after `chooseTimeLimitInSecond`, 300 s. Example: after 125000 ms elapsed,
        // countDown = (300000 - 125000) / 1000 = 175.
        if (timeElapsed >= chooseTimeLimitInSecond() * 1000L) {
            sender.answer(buildAnswer("选择阶段已经结束，请尽快结算本局游戏", callbackDataId));
            return;
        }

        long countDown = (chooseTimeLimitInSecond() * 1000L - timeElapsed) / 1000;

        // The player's first action here moves their own bet from BET_FINISH to CHOOSE. If that
        // update fails, nothing else happens.
        if (StringUtils.equals(ycGameModel.getStage(), YcGameStage.BET_FINISH.name())) {
            if (!ycGameService.updateStagesByUuid(userId, uuid, YcGameStage.CHOOSE, YcGameStage.BET_FINISH)) {
                sender.answer(buildAnswer("选择失败，请重试", callbackDataId));
                return;
            }
        }
        // Version read before any change. The bet writes below pass it as the expected value and
        // version + 1 as the new one.
        Integer oldVersion = ycGameModel.getVersion();

        // One raise option matches the current stake, one doubles it, and show-hand adds the
        // entire balance. Example: stake 50, balance 500. One time needs 50, giving stake 100 and
        // balance 450. Two time needs 100, giving stake 150. Show hand needs 500, giving stake 550
        // and balance 0.
        if (ButtonMsg.ZJH_ONE_TIME.getValue().equals(chooseValue) ||
                ButtonMsg.ZJH_TWO_TIME.getValue().equals(chooseValue) ||
                ButtonMsg.ZJH_SHOW_HAND.getValue().equals(chooseValue)) {
            Map<String, String> extraInfo = fromExtraInfo(ycGameModel.getExtraInfo());

            // The BET_AGAIN key in the bet's extra info marks a raise already made. Once it is
            // set, every further raise by that player in this game is refused.
            if (extraInfo.containsKey("BET_AGAIN")) {
                sender.answer(buildAnswer("加注次数超过2次，不允许再加注", callbackDataId));
                return;
            }

            // 不允许加注超过2次
            extraInfo.put("BET_AGAIN", "1");
            String oldBetCash = ycGameModel.getBetCash();
            AccountModel accountModel = accountService.queryAccount(userId);
            String oldCash = accountModel.getCash();
            String needCash;

            if (ButtonMsg.ZJH_ONE_TIME.getValue().equals(chooseValue)) {
                needCash = oldBetCash;
            } else if (ButtonMsg.ZJH_TWO_TIME.getValue().equals(chooseValue)) {
                needCash = MoneyUtils.multiplyInt(oldBetCash, "2");
            } else {
                needCash = oldCash;
            }

            // Refused when the balance is below the required amount; an equal balance is allowed.
            if (MoneyUtils.isSmallThan(oldCash, needCash)) {
                sender.answer(buildAnswer("加注余额不足", callbackDataId));
                return;
            }

            String newCash = MoneyUtils.subtract(oldCash, needCash);

            String newBetCash = MoneyUtils.add(oldBetCash, needCash);
            // The balance, the stake (compared against the old stake) and the raise marker
            // (compared against the version) are written in one call. Any false result throws.
            transactionService.transactionalCall(() -> {
                if (!accountService.updateAccount(userId, newCash, oldCash)) {
                    throw new RuntimeException("变更账户余额失败");
                }

                if (!ycGameService.updateBetCashOnChooseStage(userId, uuid, newBetCash, oldBetCash)) {
                    throw new RuntimeException("变更游戏押注金额失败");
                }

                if (!ycGameService.updateExtraInfoOnChooseStage(userId, uuid, GsonUtils.toJsonString(extraInfo),
                        oldVersion + 1, oldVersion)) {
                    throw new RuntimeException("变更游戏押注的额外信息失败");
                }
            });
            sender.editAsync(buildEditMessage(chatId, messageId, uuid, String.valueOf(countDown)));
            sender.answer(buildAnswer(String.format("加注成功，当前押注总额为$%s", newBetCash), callbackDataId));
            return;
        }

        String oldChoose = ycGameModel.getChoose();
        List<String> chosenList = fromChooseValue(oldChoose);
        // Shows the full hand, including cards hidden on the board, only in the requesting user's
        // popup.
        if (ButtonMsg.ZJH_WATCH_CARDS.getValue().equals(chooseValue)) {
            String chooseInfoDisplay = chosenList.stream().map(pokerInfo -> nameToIconMap.get(pokerInfo.substring(0, 2)) + pokerInfo.substring(2))
                    .collect(Collectors.joining(" "));
            sender.answer(buildAnswer(String.format("您当前炸金花的底牌为：%s\n押注金额为$%s", chooseInfoDisplay, ycGameModel.getBetCash()),
                    callbackDataId));
            return;
        }

        // Three cards is a complete hand; further draws are refused.
        if (chosenList.size() >= 3) {
            sender.answer(buildAnswer("手牌已满3张", callbackDataId));
        } else {
            // Draws the top card (index 0). The rest of the deck is saved with the old deck string
            // as the expected value, so of two simultaneous draws only one saves and the other
            // answers retry.
            String oldExtraInfo = gameModel.getExtraInfo();
            List<String> allPokers = gameModel.toZjhPokers();
            List<String> leftPokers = allPokers.subList(1, allPokers.size());
            String newPoker = allPokers.get(0);
            chosenList.add(newPoker);
            String newChooseValue = GsonUtils.toJsonString(chosenList);
            try {
                if (!gameService.updateExtraInfo(uuid, GsonUtils.toJsonString(leftPokers), oldExtraInfo)) {
                    throw new RuntimeException("更新炸金花扑克牌库信息失败");
                }

                // The drawn card is appended to the hand using the version read earlier as the
                // expected value.
                if (!ycGameService.updateChooseOnChooseStage(userId, uuid, newChooseValue, oldVersion + 1, oldVersion)) {
                    throw new RuntimeException("选择yc game失败");
                }
            } catch (Exception e) {
                log.error("选择yc game(" + uuid + ")失败：", e);
                sender.answer(buildAnswer("选择失败，请重试", callbackDataId));
                return;
            }
            sender.editAsync(buildEditMessage(chatId, messageId, uuid, String.valueOf(countDown)));
            sender.answer(buildAnswer(String.format("获得手牌: %s", toDisplayPoker(newPoker)), callbackDataId));
        }
    }

    @Override
    protected String buildUserChooseListInfo(List<YcGameExtModel> gameModels) {
        StringBuilder sb = new StringBuilder();
        for (YcGameExtModel gameModel : gameModels) {
            Long userId = gameModel.getUserId();
            String firstName = escapeHtml(StringUtils.defaultString(gameModel.getFirstName(), ""));
            String lastName = escapeHtml(StringUtils.defaultString(gameModel.getLastName(), ""));
            String title = gameModel.getTitle();
            String betCash = gameModel.getBetCash();

            if (StringUtils.isBlank(title)) {
                AccountModel accountModel = accountService.queryAccountWithCache(userId);
                title = SystemTitle.getTitle(accountModel.getCash());
            }

            String choose = gameModel.getChoose();

            List<String> pokerList = fromChooseValue(choose);
            sb.append(String.format("【%s】%s %s：\n牌面: %s\n押注: $%s\n\n", "<a href=\"" + gameLink + "\">" + title + "</a>",
                    firstName, lastName, translateFromChoose(pokerList), MoneyUtils.formatMoney(betCash)));
        }

        return sb.toString();
    }

    /**
     * Shows the first card face up and each further card as the placeholder icon. Example:
     * ["黑桃5","红桃2","梅花9"] gives "♠️5" followed by two placeholder icons.
     */
    private String translateFromChoose(List<String> pokerList) {
        if (CollectionUtils.isEmpty(pokerList)) {
            return "🕒 未选择";
        }

        String firstPokerInfo = pokerList.get(0);
        String typeName = firstPokerInfo.substring(0, 2);
        String poker = firstPokerInfo.substring(2);
        String firstIcon = nameToIconMap.get(typeName);
        String chooseInfo = firstIcon + poker;

        if (pokerList.size() == 1) {
            return chooseInfo;
        }

        return chooseInfo + " " +
                IntStream.range(0, pokerList.size() - 1)
                        .mapToObj(x -> nameToIconMap.get("王"))
                        .collect(Collectors.joining(" "));
    }

    /**
     * A blank extra info yields a new empty mutable map, so the raise branch can put its marker
     * even on a player's first raise.
     */
    private Map<String, String> fromExtraInfo(String extraInfo) {
        if (StringUtils.isBlank(extraInfo)) {
            return new HashMap<>();
        }

        Type mapType = new TypeToken<HashMap<String, Integer>>() {
        }.getType();

        return GsonUtils.fromJson(mapType, extraInfo);
    }

    /**
     * A blank hand yields a new mutable `ArrayList`, so the draw branch can add its first card to
     * it.
     */
    private List<String> fromChooseValue(String chooseValue) {
        if (StringUtils.isBlank(chooseValue)) {
            return new ArrayList<>();
        }

        Type listType = new TypeToken<ArrayList<String>>() {
        }.getType();

        return GsonUtils.fromJson(listType, chooseValue);
    }

    /**
     * Escapes the four characters that would break HTML-mode message text. `replaceEach`
     * substitutes in a single pass, so the inserted entities are not escaped again.
     */
    private static String escapeHtml(String text) {
        return StringUtils.replaceEach(text, new String[]{"&", "<", ">", "\""},
                new String[]{"&amp;", "&lt;", "&gt;", "&quot;"});
    }

    /**
     * Same prefix split as elsewhere: a two-character suit is mapped to its icon, then the rank
     * follows.
     */
    private String toDisplayPoker(String pokerInfo) {
        String pokerType = pokerInfo.substring(0, 2);
        return nameToIconMap.get(pokerType) + pokerInfo.substring(2);
    }

    @Override
    protected EditMessageText buildEditMessage(long chatId, int messageId, String uuidStr, String leftTimeInSeconds) {
        List<YcGameExtModel> gameModels = ycGameService.listAllByUuid(uuidStr);
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(gameModels), "下注信息为空");
        gameModels.sort(Comparator.comparing(YcGameModel::getId));

        EditMessageText editMessageText = new EditMessageText();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);

        String userBetListInfo = buildUserChooseListInfo(gameModels);
        String newText = String.format("<b>『%s』</b> 等待结算(%s)\n\n玩家列表：\n%s\n[推送] %s", chineseName(),
                leftTimeInSeconds, userBetListInfo, getAdvertiseLink());
        editMessageText.setText(newText);
        editMessageText.setParseMode("HTML");
        editMessageText.setDisableWebPagePreview(disableWebPreview);
        editMessageText.setReplyMarkup(buildChooseKeyBord(uuidStr));
        return editMessageText;
    }

    @Override
    protected int chooseTimeLimitInSecond() {
        return 300;
    }

    @Override
    protected int participantsLimit() {
        return 16;
    }

    @Override
    protected String buildHistoryListInfo(List<YcResultModel> ycResultModels) {
        return "";
    }

    @Override
    protected InlineKeyboardMarkup buildChooseKeyBord(String uuid) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup(); // 创建键盘
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>(); // 创建行列表

        // 第一行按钮
        rowsInline.add(createButtonRow(
                ButtonMsg.ZJH_ONE_TIME.generatePairWithUuid(uuid),
                ButtonMsg.ZJH_TWO_TIME.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.ZJH_WANT.generatePairWithUuid(uuid),
                ButtonMsg.ZJH_SHOW_HAND.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.ZJH_WATCH_CARDS.generatePairWithUuid(uuid),
                ButtonMsg.CHECK_BALANCE.generatePair()
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.END_GAME.generatePair(uuid)
        ));

        inlineKeyboardMarkup.setKeyboard(rowsInline); // 设置键盘行
        return inlineKeyboardMarkup; // 返回键盘
    }

    @Override
    protected ButtonMsg chooseButton() {
        return ButtonMsg.ZJH_ONE_TIME;
    }

    @Override
    protected GameType gameType() {
        return GameType.ZJH;
    }

    @Override
    public String command() {
        return "/zjh";
    }

    @Override
    protected String chineseName() {
        return "炸金花";
    }

    /**
     * At least two bets are needed before the start button deals cards; fewer triggers the refund
     * path.
     */
    private int playersLimitBeforeStart() {
        return 2;
    }
}

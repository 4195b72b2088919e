/*
 * Runs the 十点半 card game in a Telegram group, with the bot acting as host against every player who
 * has bet. Starting a game saves a deck to the game record and posts a message. Pressing start
 * deals one card to each bettor and one to the host, then saves what is left of the deck. During
 * the choose phase, players draw or stop, and each draw takes the top card of the saved deck.
 * Ending the game completes the host's hand and compares it with each player's hand. It then pays
 * players and the bot account inside one transaction, and rewrites the game message with the
 * results. Rows are updated only when their version or old deck JSON still matches, so concurrent
 * clicks fail and ask for a retry rather than overwrite each other.
 */
package com.brabevia.game_bot.games.impl;

import com.google.common.base.Preconditions;
import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.enums.GameStatus;
import com.brabevia.game_bot.enums.GameType;
import com.brabevia.game_bot.enums.YcGameStage;
import com.brabevia.game_bot.enums.YcResultStatus;
import com.brabevia.game_bot.games.Game;
import com.brabevia.game_bot.games.context.GameCallBackContext;
import com.brabevia.game_bot.games.entity.sdb.SdbPlayerExtraInfo;
import com.brabevia.game_bot.games.lock.GameLock;
import com.brabevia.game_bot.models.AccountModel;
import com.brabevia.game_bot.models.BotAccountModel;
import com.brabevia.game_bot.models.GameModel;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.models.YcGameExtModel;
import com.brabevia.game_bot.models.YcGameModel;
import com.brabevia.game_bot.models.YcResultModel;
import com.brabevia.game_bot.utils.GsonUtils;
import com.brabevia.game_bot.utils.MoneyUtils;
import com.brabevia.game_bot.utils.PokerGenerator;
import com.brabevia.game_bot.utils.SdbUtils;
import com.brabevia.game_bot.utils.SystemTitle;
import com.brabevia.game_bot.utils.UuidUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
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
 * The Spring component for the /sd command; the shared group flow in BaseGameOnGroup calls the
 * hooks overridden here.
 */
@Component
public class ShiDBGame extends BaseGameOnGroup implements Game {
    private static final Logger log = LoggerFactory.getLogger(ShiDBGame.class);
    // Payout multiplier per special hand type; other winning hands pay 1x
    private static Map<String, String> multipMap = new HashMap<String, String>() {
        {
            // Keys are matched against the hand-type string from SdbUtils.toType in endGame; a
            // winning bet of 100 on this hand is multiplied to 400 before the 0.02 discount is
            // applied.
            put("五小", "4");
        }
    };
    /**
     * Number of decks passed to PokerGenerator; it also drives participantsLimit, so both change
     * together.
     */
    private int deckCount = 1;

    /**
     * Format arguments, in order: host block, player list, count of games shown as history,
     * history text, advertising link.
     */
    private String endTemplate = "<b>『十点半』</b> 本场结算\n\n%s\n\n玩家列表：\n%s\n最近%s场历史：\n%s\n\n[推送] %s";

    /**
     * Called when the command is sent in a chat: it makes sure the bot account exists for this
     * chat and game type, then creates the game record holding the deck as JSON.
     */
    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        Long chatId = update.getMessage().getChatId();
        String type = gameType().getType();
        accountService.initBotAccount(chatId, type);
        String uuid = UuidUtils.generateUUID();
        responseMsg.setReplyMarkup(buildCommonKeyBord(uuid));
        User user = update.getMessage().getFrom();
        Long userId = user.getId();

        // The full deck is stored as the game's extra info; every later deal or draw reads this
        // list and writes back the remainder.
        List<String> allPokers = PokerGenerator.generate54PokersWithNoType(deckCount);
        String extraInfos = GsonUtils.toJsonString(allPokers);
        // The message is sent before createGame because the record needs its message id, which
        // later edits target.
        Message send = sender.send(responseMsg);
        Integer messageId = send.getMessageId();
        gameService.createGame(userId, uuid, gameType().getType(), extraInfos, chatId, messageId);
    }

    /**
     * Same setup as extraProcess but reached from a callback; sending and creating the record run
     * in one transactional call, and any failure is logged and rethrown unchecked.
     */
    @Override
    protected void preStartExtraProcess(SendMessage responseMsg, GameCallBackContext gameCallBackContext) {
        String uuid = gameCallBackContext.getUuid();
        responseMsg.setReplyMarkup(buildCommonKeyBord(uuid));
        long userId = gameCallBackContext.getUserModel().getUserId();

        long chatId = gameCallBackContext.getChatId();
        accountService.initBotAccount(chatId, gameType().getType());
        try {
            transactionService.transactionalCall(() -> {
                List<String> allPokers = PokerGenerator.generate54PokersWithNoType(deckCount);
                String extraInfos = GsonUtils.toJsonString(allPokers);
                Message messageBody = sender.send(responseMsg);
                gameService.createGame(Long.valueOf(userId), uuid, gameType().getType(), extraInfos, Long.valueOf(chatId),
                        messageBody.getMessageId());
            });
        } catch (Exception e) {
            log.error("error occurs while prestart game of uuid = " + uuid, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * With one deck: 1 * 54 / 5 = 10 by integer division, minus 1 gives 9 players. Those 9 hands
     * plus the host's make 10 hands, and 10 × 5 = 50 cards fit within 54.
     */
    @Override
    protected int participantsLimit() {
        return deckCount * 54 / 5 - 1;
    }

    /**
     * Moves a waiting game to running: it checks that there are bets and a quiet period, deals the
     * first cards, and creates the host's row.
     */
    @Override
    protected void handleCallBackOnStart(Update update, GameCallBackContext gameCallBackContext) {
        GameModel gameModel = gameCallBackContext.getGameModel();
        String callbackDataId = gameCallBackContext.getCallbackDataId();
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        int messageId = update.getCallbackQuery().getMessage().getMessageId();

        String uuid = gameModel.getUuid();
        Integer participants = gameModel.getParticipants();
        List<YcGameExtModel> ycGameExtModels = ycGameService.listAllByUuid(uuid);
        // Starting with no bets is refused, and this also keeps the later max().get() from meeting
        // an empty list.
        if (CollectionUtils.isEmpty(ycGameExtModels)) {
            sender.answer(buildAnswer("目前没有用户下注，请等待用户下注后开始", callbackDataId));
            return;
        }
        // The newest modify time among all bets decides the quiet period; any bet change restarts
        // it.
        long now = System.currentTimeMillis();
        YcGameExtModel ycGameExtModel = ycGameExtModels.stream().max(Comparator.comparing((YcGameModel::getModifyTime)))
                .get();
        long lastModifyTime = ycGameExtModel.getModifyTime();

        long timeElapsed = now - lastModifyTime;
        // The length of the quiet period comes from timeSpanOfStart(); a start pressed within it
        // is refused with a message.
        if (timeElapsed <= timeSpanOfStart()) {
            sender.answer(buildAnswer("所有用户无操作6s后才能开始游戏", callbackDataId));
            return;
        }
        try {
            String oldExtraInfo = gameModel.getExtraInfo();
            // Deal by position: with 3 bets, cards 0–2 go to the bets in list order, card 3 to the
            // host, and cards 4 onward stay in the deck. The deck must hold more cards than there
            // are bets, which participantsLimit provides.
            List<String> pokers = gameModel.toSdbPokers();
            int pokersNum = ycGameExtModels.size();
            List<String> toBeAssignedPokers = pokers.subList(0, pokersNum);
            String forResultPoker = pokers.get(pokersNum);
            List<String> leftPokers = pokers.subList(pokersNum + 1, pokers.size());
            String newExtraInfo = GsonUtils.toJsonString(leftPokers);

            transactionService.transactionalCall(() -> {
                // The status moves from WAIT to RUNNING only if the stored status is still WAIT,
                // so a second start press fails here and rolls back.
                GameStatus oldStatus = GameStatus.WAIT;
                GameStatus newStatus = GameStatus.RUNNING;
                if (!gameService.updateStatusAndParticipants(uuid, newStatus, oldStatus, participants, participants)) {
                    throw new RuntimeException("更新yc游戏状态失败：" + uuid);
                }

                // The deck is replaced only if the stored JSON still equals the one read above, so
                // a deck changed in the meantime aborts the start.
                if (!gameService.updateExtraInfo(uuid, newExtraInfo, oldExtraInfo)) {
                    throw new RuntimeException("更新十点半游戏Poker信息失败：" + uuid);
                }

                // Every bet must move from BET to BET_FINISH, and the moved count must also equal
                // the game's participant count; otherwise Preconditions throws and the transaction
                // rolls back.
                int size = ycGameExtModels.size();
                int updateCount = ycGameService.updateStagesByUuid(uuid, YcGameStage.BET_FINISH, YcGameStage.BET);
                Preconditions.checkArgument(size == updateCount, "更新yc游戏状态到投注结束失败：" + uuid);
                Preconditions.checkArgument(participants == updateCount, "更新yc游戏状态到投注结束失败：" + uuid);

                for (int i = 0; i < ycGameExtModels.size(); i++) {
                    YcGameExtModel extModel = ycGameExtModels.get(i);
                    Integer oldVersion = extModel.getVersion();
                    Integer newVersion = oldVersion + 1;
                    Long betUserId = extModel.getUserId();
                    // Bet i gets card i, matching the positions used for toBeAssignedPokers; the
                    // version check makes each row update once only.
                    SdbPlayerExtraInfo init = SdbPlayerExtraInfo.init(toBeAssignedPokers.get(i));
                    if (!ycGameService.updateChooseAndExtraInfoOnBetFinishedStage(betUserId, uuid, init.toChooseValue(),
                            init.toJson(), newVersion, oldVersion)) {
                        throw new RuntimeException("游戏启动的时候初始化每个押注信息中的扑克牌信息失败");
                    }
                }

                // The host's row is created directly in BET_FINISH under the chat id with bet "0",
                // holding its first card.
                SdbPlayerExtraInfo initForBot = SdbPlayerExtraInfo.init(forResultPoker);

                ycGameService.createGameBetFinish(chatId, uuid, initForBot.toChooseValue(), "0", initForBot.toJson());

                // The board is redrawn with the full choose time as the countdown.
                sender.editAsync(buildEditMessage(chatId, messageId, uuid, chooseTimeLimitInSecond() + ""));
            });
        } catch (Exception e) {
            log.error("yc game start failed: ", e);
            sender.answer(buildAnswer("游戏开始失败，请重试", callbackDataId));
        }
    }

    /**
     * Builds the choose-phase board: the host's hand in its hidden form, each player's current
     * hand sorted by row id, the bot's record, and the choose keyboard.
     */
    @Override
    protected EditMessageText buildEditMessage(long chatId, int messageId, String uuidStr, String leftTimeInSeconds) {
        List<YcGameExtModel> gameModels = ycGameService.listAllByUuid(uuidStr);
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(gameModels), "下注信息为空");
        // The bot's row is stored under the chat id, which is negative for Telegram groups, so
        // userId > 0 selects players and userId < 0 selects the host; a missing host row throws.
        List<YcGameExtModel> guests = gameModels.stream().filter(model -> model.getUserId() > 0)
                .collect(Collectors.toList());
        YcGameExtModel host = gameModels.stream().filter(model -> model.getUserId() < 0).findFirst()
                .orElseThrow(RuntimeException::new);
        guests.sort(Comparator.comparing((YcGameModel::getId)));

        EditMessageText editMessageText = new EditMessageText();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);
        String userBetListInfo = buildUserChooseListInfo(guests);
        BotAccountModel botAccountModel = accountService.queryBotAccount(chatId, gameType().getType());
        Preconditions.checkNotNull(botAccountModel, "bot account is null of chatId = " + chatId);
        String displayName = botAccountModel.getDisplayName();
        // toHostDisplay(false) is used while choosing, and toHostDisplay(true) is used on the end
        // board.
        SdbPlayerExtraInfo sdbPlayerExtraInfo = host.getSdbPlayerExtraInfo();
        String hostInfo = displayName + "：\n" + sdbPlayerExtraInfo.toHostDisplay(false);

        Long totalCount = botAccountModel.getTotalCount();
        String resultsString = buildHostHistoryListInfo(botAccountModel);
        String newText = String.format("<b>『%s』</b> 选择中(%s)\n\n%s\n\n玩家列表：\n%s\n最近%s场历史：\n%s\n\n[推送] %s",
                chineseName(), leftTimeInSeconds, hostInfo, userBetListInfo, totalCount, resultsString,
                getAdvertiseLink());
        editMessageText.setText(newText);
        editMessageText.setParseMode("HTML");
        editMessageText.setDisableWebPagePreview(disableWebPreview);
        editMessageText.setReplyMarkup(buildChooseKeyBord(uuidStr));
        return editMessageText;
    }

    /**
     * Renders the bot's win ratio and its running cash for this chat; the sign is read from the
     * first character of the cash string.
     */
    protected String buildHostHistoryListInfo(BotAccountModel botAccountModel) {
        String cash = botAccountModel.getCash();
        boolean win = true;
        // Any cash not starting with "-" counts as a win, so a cash of "0" prints as a win of +$0.
        if (cash.startsWith("-")) {
            win = false;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(botAccountModel.getDisplayName()).append("胜率").append("：")
                .append(botAccountModel.calculateWinRatio()).append("\n");
        sb.append(botAccountModel.getDisplayName()).append("输赢").append("：");

        if (win) {
            // Losses print the absolute amount with a leading "-$" inside <del>, e.g. cash "-250"
            // shows as -$ followed by the formatted 250.
            sb.append("<b>").append("赢").append("</b>").append("+$").append(MoneyUtils.formatMoney(cash));
        } else {
            sb.append("<b>").append("输").append("</b>").append("<del>").append("-$")
                    .append(MoneyUtils.formatMoney(MoneyUtils.toAbsolute(cash))).append("</del>");
        }
        return sb.toString();
    }

    /**
     * Settles the game: it checks the time and stop state, completes the host's hand, pays each
     * player, books the bot's total, closes every row and the game, and then redraws the message.
     */
    @Override
    protected void endGame(String uuid, List<YcGameExtModel> gameExtModels, Update update) {
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        Integer messageId = update.getCallbackQuery().getMessage().getMessageId();
        String callbackDataId = update.getCallbackQuery().getId();
        GameModel gameModel = gameService.queryByUuid(uuid);

        // Players and host are split by the sign of userId, as in buildEditMessage.
        List<YcGameExtModel> guests = gameExtModels.stream().filter(model -> model.getUserId() > 0)
                .collect(Collectors.toList());
        YcGameExtModel host = gameExtModels.stream().filter(model -> model.getUserId() < 0).findFirst()
                .orElseThrow(RuntimeException::new);

        Long modifyTime = gameModel.getModifyTime();
        long now = System.currentTimeMillis();
        long elapsedTime = now - modifyTime;
        // Before the 100-second choose limit has passed, settling is allowed only once every
        // player has stopped; after the limit it proceeds whatever their state.
        if (elapsedTime <= chooseTimeLimitInSecond() * 1000L
                && guests.stream().map(YcGameModel::getSdbPlayerExtraInfo).anyMatch(x -> !x.isStop())) {
            sender.answer(buildAnswer("请等待所有玩家停牌，或游戏结束后进行结算", callbackDataId));
            return;
        }

        String gameExtraInfo = gameModel.getExtraInfo();
        List<String> pokerPool = gameModel.toSdbPokers();

        // The host's hand is completed from the current deck outside the lock. pokerPool is
        // serialized after withDrawDeck, so whatever that call removes from the list stays out of
        // the saved deck.
        SdbPlayerExtraInfo sdbHostExtraInfo = host.getSdbPlayerExtraInfo();
        sdbHostExtraInfo.withDrawDeck(pokerPool);
        String newGameExtraInfo = GsonUtils.toJsonString(pokerPool);

        // A one-element array holds the bot's running total so the lambda below can update it.
        String[] botTotalWin = { "0" };
        Map<Long, Summary> summaryMap = new HashMap<>();

        // GameLock serializes settlement per uuid, and the transaction rolls back every account
        // and row change if any step throws.
        GameLock.syncCall(uuid, () -> transactionService.transactionalCall(() -> {
            // Players are settled in ascending user id order.
            guests.sort(Comparator.comparing(YcGameModel::getUserId));
            for (YcGameExtModel ycGameExtModel : guests) {
                Summary summary = new Summary();
                Long betUserId = ycGameExtModel.getUserId();
                String betCash = ycGameExtModel.getBetCash();
                SdbPlayerExtraInfo sdbPlayerExtraInfo = ycGameExtModel.getSdbPlayerExtraInfo();

                // A result of 0 is a tie, below 0 means the player's hand beats the host's, and
                // above 0 means the host wins.
                int compare = sdbHostExtraInfo.compareTo(sdbPlayerExtraInfo);

                summary.setBet(betCash);
                summary.setWin("0");
                YcResultStatus resultStatus;
                if (compare == 0) {
                    resultStatus = YcResultStatus.REVERT;
                } else if (compare < 0) {
                    resultStatus = YcResultStatus.WIN;
                    String betUserHandType = SdbUtils.toType(sdbPlayerExtraInfo.getPokers());
                    // Example: bet 100 with a 五小 hand gives multiplier 4, so 400 goes to
                    // discountMoney at 0.02, and its left value becomes the win. Any hand type not
                    // in multipMap pays 1x.
                    String multi = multipMap.getOrDefault(betUserHandType, "1");
                    String winMoney = MoneyUtils
                            .discountMoney(MoneyUtils.multiplyDecimal(betCash, String.valueOf(multi)), "0.02").getLeft();

                    summary.setWin(winMoney);
                } else {
                    resultStatus = YcResultStatus.LOSE;
                }
                summary.setResultStatus(resultStatus);
                summaryMap.put(betUserId, summary);

                // Only ties and wins return money: a tie gives back the bet, and a win gives back
                // the bet plus the win. Losses skip the account update, since nothing is credited.
                String backMoney = summary.getUserMoneyBack();

                if (MoneyUtils.isBigThan(backMoney, "0")) {
                    AccountModel accountModel = accountService.queryAccount(betUserId);
                    String oldCash = accountModel.getCash();
                    String newCash = MoneyUtils.add(oldCash, backMoney);
                    // The account update matches on the old cash value, so a balance changed
                    // elsewhere in the meantime makes it fail and roll back the whole settlement.
                    if (!accountService.updateAccount(betUserId, newCash, oldCash)) {
                        throw new RuntimeException("更新用户账户失败");
                    }
                }

                updatePlayCount(betUserId, resultStatus);
                // The amount recorded on the bet row is bet plus win for a win, and the bet for a
                // tie or loss.
                if (!ycGameService.endGame(betUserId, uuid, resultStatus,
                        MoneyUtils.toAbsolute(summary.getUserMoneyTransfer()))) {
                    throw new RuntimeException("结束yc game bet失败");
                }
                // The bot gains the bet on a loss, loses the win on a win, and gets 0 on a tie.
                // For example, one player losing 50 and another winning 98 gives a total of -48.
                botTotalWin[0] = MoneyUtils.add(botTotalWin[0], summary.getBotMoneyTransfer());
            }

            BotAccountModel botAccountModel = accountService.queryBotAccount(chatId, gameType().getType());
            String oldBotCash = botAccountModel.getCash();
            // The bot account is credited with the summed total in one update, again matched on
            // its old cash.
            String newBotCash = MoneyUtils.add(oldBotCash, botTotalWin[0]);
            if (!botAccountModel.updateBotAccount(newBotCash, oldBotCash)) {
                throw new RuntimeException("更新机器人账户信息失败");
            }
            if (!botAccountModel.updateWinCount(botTotalWin[0])) {
                throw new RuntimeException("更新机器游玩记录信息失败");
            }

            // The host's completed hand is written back with an optimistic version check.
            Integer botOldVersion = host.getVersion();

            if (!ycGameService.updateExtraInfo(chatId, uuid, sdbHostExtraInfo.toJson(), botOldVersion + 1,
                    botOldVersion)) {
                throw new RuntimeException("更新庄的游戏条目信息失败");
            }
            // Only a positive total counts as a bot WIN, so a zero total is recorded as LOSE.
            YcResultStatus botResult = (MoneyUtils.isBigThan(botTotalWin[0], "0")) ? YcResultStatus.WIN
                    : YcResultStatus.LOSE;
            if (!ycGameService.endGame(chatId, uuid, botResult, botTotalWin[0])) {
                throw new RuntimeException("更新庄的游戏条目信息失败");
            }

            // The saved deck is replaced only if it still equals the JSON read before settlement;
            // a draw in between makes this fail and rolls everything back.
            if (!gameService.updateExtraInfo(uuid, newGameExtraInfo, gameExtraInfo)) {
                throw new RuntimeException("更新通比牛牛点的牌库信息失败 uuid = " + uuid);
            }

            if (!gameService.endGame(uuid)) {
                throw new RuntimeException("结束yc game失败");
            }

            // The board is redrawn inside the locked transaction from the freshly updated rows and
            // the per-player summaries.
            sender.editAsync(buildEditMessageForEnd(chatId, messageId, uuid, summaryMap, botTotalWin[0]));
        }));

        // Runs after the lock is released, and is reached only when settlement did not throw.
        sendReplyToEndGame(chatId, messageId, uuid);
    }

    /**
     * Builds the final board: the host's revealed hand and net result, each player's hand and
     * payout, the bot's record, and the end keyboard.
     */
    private EditMessageText buildEditMessageForEnd(long chatId, int messageId, String uuidStr,
            Map<Long, Summary> summaryMap, String botSum) {
        List<YcGameExtModel> gameModels = ycGameService.listAllByUuid(uuidStr);
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(gameModels), "下注信息为空");
        List<YcGameExtModel> guests = gameModels.stream().filter(model -> model.getUserId() > 0)
                .collect(Collectors.toList());
        guests.sort(Comparator.comparing((YcGameModel::getId)));
        EditMessageText editMessageText = new EditMessageText();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);
        String userEndListInfo = buildUserEndListInfo(guests, summaryMap);

        YcGameExtModel host = gameModels.stream().filter(model -> model.getUserId() < 0).findFirst()
                .orElseThrow(RuntimeException::new);

        BotAccountModel botAccountModel = accountService.queryBotAccount(chatId, gameType().getType());
        Preconditions.checkNotNull(botAccountModel, "bot account is null of chatId = " + chatId);
        String displayName = botAccountModel.getDisplayName();

        String hostInfo = displayName + "：\n" + host.getSdbPlayerExtraInfo().toHostDisplay(true);
        // The bot's net is shown as a win above 0, a tie only when the string is exactly "0", and
        // a loss otherwise, with the amount shown as an absolute value.
        if (MoneyUtils.isBigThan(botSum, "0")) {
            hostInfo += ("\n<b>赢：</b>+$" + MoneyUtils.formatMoney(botSum));

        } else if (botSum.equals("0")) {
            hostInfo += ("\n<b>平：</b>$0");
        } else {
            hostInfo += ("\n<b>输：</b><del>-$" + MoneyUtils.formatMoney(MoneyUtils.toAbsolute(botSum)) + "</del>");
        }
        Long totalCount = botAccountModel.getTotalCount();
        String resultsString = buildHostHistoryListInfo(botAccountModel);
        String newText = String.format(endTemplate, hostInfo, userEndListInfo, totalCount, resultsString,
                getAdvertiseLink());
        editMessageText.setText(newText);
        editMessageText.setParseMode("HTML");
        editMessageText.setDisableWebPagePreview(disableWebPreview);
        editMessageText.setReplyMarkup(buildEndKeyBord());
        return editMessageText;
    }

    /**
     * The outcome comes from the row's stored status, and the win amount from summaryMap. Each
     * player with a WIN status must therefore have an entry, or summary.getWin() throws.
     */
    private String buildUserEndListInfo(List<YcGameExtModel> gameModels, Map<Long, Summary> summaryMap) {
        StringBuilder sb = new StringBuilder();
        for (YcGameExtModel gameModel : gameModels) {
            Long userId = gameModel.getUserId();
            String title = gameModel.getTitle();
            // When a row has no title, one is derived from the player's cached account cash.
            if (StringUtils.isBlank(title)) {
                AccountModel accountModel = accountService.queryAccountWithCache(userId);
                title = SystemTitle.getTitle(accountModel.getCash());
            }
            String gameLinkDisplay = "<a href=\"" + gameLink + "\">" + title + "</a>";
            sb.append(String.format("【%s】%s %s：\n", gameLinkDisplay, escapeHtml(gameModel.getFirstName()),
                    escapeHtml(gameModel.getLastName())));
            sb.append(gameModel.getSdbPlayerExtraInfo().toPlayerDisplay(true)).append("\n");

            Summary summary = summaryMap.get(userId);

            // Winners show their bet and the discounted win, ties show the refunded bet, and
            // losers show the struck-out bet.
            if (gameModel.isWin()) {
                String win = summary.getWin();
                sb.append("押注：").append("+$").append(MoneyUtils.formatMoney(gameModel.getBetCash()))
                        .append("\n");
                sb.append("赢：").append("+$").append(MoneyUtils.formatMoney(win)).append("\n");
            } else if (gameModel.isRevert()) {
                sb.append("押注[回退]：").append("+$")
                        .append(MoneyUtils.formatMoney(gameModel.getBetCash())).append("\n");
            } else if (gameModel.isLose()) {
                sb.append("输：").append("<del>-$").append(MoneyUtils.formatMoney(gameModel.getBetCash()))
                        .append("</del>")
                        .append("\n");
            }
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Handles the draw and stop buttons during the choose phase, after checking the game state,
     * both rows, the time limit and the player's own hand.
     */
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

        // A finished game and a game not yet running are refused with different messages, so the
        // FINISHED check comes first.
        if (StringUtils.equals(gameModel.getStatus(), GameStatus.FINISHED.name())) {
            sender.answer(buildAnswer("游戏已经结束", callbackDataId));
            return;
        }

        if (!StringUtils.equals(gameModel.getStatus(), GameStatus.RUNNING.name())) {
            sender.answer(buildAnswer("游戏未开始", callbackDataId));
            return;
        }

        // The clicking user must have a bet row for this game.
        YcGameModel ycGameModel = ycGameService.queryGameBet(userId, uuid);
        if (ycGameModel == null) {
            sender.answer(buildAnswer("您未参与到该游戏中，请先押注后再操作", callbackDataId));
            return;
        }

        // The host row created at start, stored under the chat id, must exist before any draw.
        YcGameModel botGameItem = ycGameService.queryGameBet(chatId, uuid);
        if (botGameItem == null) {
            sender.answer(buildAnswer("庄家未参与到该游戏中，请重启游戏后再操作", callbackDataId));
            return;
        }

        // The choose limit counts from the game's modify time, so actions are refused once 100
        // seconds have passed.
        Long modifyTime = gameModel.getModifyTime();
        long nowTime = System.currentTimeMillis();
        long timeElapsed = nowTime - modifyTime;
        if (timeElapsed >= chooseTimeLimitInSecond() * 1000L) {
            sender.answer(buildAnswer("选择阶段已经结束，请尽快结算本局游戏", callbackDataId));
            return;
        }
        // Whole seconds left, rounded down: with 37,500 ms elapsed, (100,000 − 37,500) / 1000 =
        // 62.
        long countDown = (chooseTimeLimitInSecond() * 1000L - timeElapsed) / 1000;

        // The first action moves the row from BET_FINISH to CHOOSE; later actions find it already
        // in CHOOSE and skip this step.
        if (StringUtils.equals(ycGameModel.getStage(), YcGameStage.BET_FINISH.name())) {
            if (!ycGameService.updateStagesByUuid(userId, uuid, YcGameStage.CHOOSE, YcGameStage.BET_FINISH)) {
                sender.answer(buildAnswer("选择失败，请重试", callbackDataId));
                return;
            }
        }

        SdbPlayerExtraInfo sdbPlayerExtraInfo = ycGameModel.getSdbPlayerExtraInfo();
        // A hand that has stopped or gone bust cannot take either action.
        if (sdbPlayerExtraInfo.isStop() || sdbPlayerExtraInfo.isBlowUp()) {
            sender.answer(buildAnswer("您已停牌无法，获取新的手牌", callbackDataId));
            return;
        }

        // Stopping only rewrites the player's row, guarded by its version; the deck is untouched.
        if (ButtonMsg.SDB_STOP.getValue().equals(chooseValue)) {
            sdbPlayerExtraInfo.stop();
            Integer version = ycGameModel.getVersion();
            try {
                if (!ycGameService.updateChooseAndExtraInfoOnChooseStage(userId, uuid,
                        sdbPlayerExtraInfo.toChooseValue(), sdbPlayerExtraInfo.toJson(), version + 1, version)) {
                    throw new RuntimeException("变更游戏押注的额外信息失败");
                }

                sender.answer(buildAnswer("停牌完成，请稍后结算游戏", callbackDataId));
                sender.editAsync(buildEditMessage(chatId, messageId, uuid, String.valueOf(countDown)));
            } catch (Exception e) {
                log.warn("停牌失败", e);
                sender.answer(buildAnswer("停牌失败，请重试", callbackDataId));
            }
            return;
        }

        String oldGameExtra = gameModel.getExtraInfo();
        List<String> wholePokers = gameModel.toSdbPokers();

        // A draw takes the top card and saves the rest, e.g. a deck of 40 becomes 39. An empty
        // deck would throw at get(0).
        String newPoker = wholePokers.get(0);
        List<String> newWholePokers = wholePokers.subList(1, wholePokers.size());
        String newGameExtra = GsonUtils.toJsonString(newWholePokers);

        Integer oldVersion = ycGameModel.getVersion();
        // The hand is changed in memory first; if the transaction below fails, nothing is saved
        // and the user is asked to retry.
        sdbPlayerExtraInfo.wantPoker(newPoker);
        try {
            // The player row (version check) and the deck (old JSON check) are updated together.
            // When two players draw at once, one deck update fails and that draw is rolled back.
            transactionService.transactionalCall(() -> {
                if (!ycGameService.updateChooseAndExtraInfoOnChooseStage(userId, uuid,
                        sdbPlayerExtraInfo.toChooseValue(), sdbPlayerExtraInfo.toJson(), oldVersion + 1, oldVersion)) {
                    throw new RuntimeException("变更游戏押注的额外信息失败");
                }

                if (!gameService.updateExtraInfo(uuid, newGameExtra, oldGameExtra)) {
                    throw new RuntimeException("变更游戏押注的牌库信息失败");
                }

                sender.editAsync(buildEditMessage(chatId, messageId, uuid, String.valueOf(countDown)));
                sender.answer(buildAnswer(String.format("您获得新手牌: %s", sdbPlayerExtraInfo.newCardDisplay()),
                        callbackDataId));
            });
        } catch (Exception e) {
            log.warn("要牌失败", e);
            sender.answer(buildAnswer("要牌失败, 请重试", callbackDataId));
        }
    }

    /**
     * Renders each player's title, name and current hand for the choose-phase board, in the order
     * given.
     */
    @Override
    protected String buildUserChooseListInfo(List<YcGameExtModel> gameModels) {
        StringBuilder sb = new StringBuilder();

        for (YcGameExtModel gameModel : gameModels) {
            Long userId = gameModel.getUserId();
            String title = gameModel.getTitle();
            if (StringUtils.isBlank(title)) {
                AccountModel accountModel = accountService.queryAccountWithCache(userId);
                title = SystemTitle.getTitle(accountModel.getCash());
            }
            String gameLinkDisplay = "<a href=\"" + gameLink + "\">" + title + "</a>";
            sb.append(String.format("【%s】%s %s：\n", gameLinkDisplay, escapeHtml(gameModel.getFirstName()),
                    escapeHtml(gameModel.getLastName())));
            sb.append(gameModel.getSdbPlayerExtraInfo().toPlayerDisplay(false)).append("\n");
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Escapes the three characters that matter in Telegram HTML text; null is returned as is, and
     * String.format then prints it as "null".
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        // The ampersand is replaced first, so the entities added for < and > are not escaped a
        // second time.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Seconds allowed for drawing and stopping; handleCallBackOnChoose and endGame both convert it
     * to milliseconds.
     */
    @Override
    protected int chooseTimeLimitInSecond() {
        return 100;
    }

    /**
     * Returns null; both boards here take their history text from buildHostHistoryListInfo.
     */
    @Override
    protected String buildHistoryListInfo(List<YcResultModel> ycResultModels) {
        return null;
    }

    /**
     * Choose-phase keyboard: draw and stop tied to this game's uuid, then balance and sign-money
     * buttons, then end game.
     */
    @Override
    protected InlineKeyboardMarkup buildChooseKeyBord(String uuid) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();

        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();

        rowsInline.add(createButtonRow(ButtonMsg.SDB_WANT.generatePairWithUuid(uuid),
                ButtonMsg.SDB_STOP.generatePairWithUuid(uuid)));

        rowsInline.add(createButtonRow(ButtonMsg.CHECK_BALANCE.generatePair(), ButtonMsg.SIGN_MONEY.generatePair()));

        rowsInline.add(createButtonRow(ButtonMsg.END_GAME.generatePair(uuid)));
        inlineKeyboardMarkup.setKeyboard(rowsInline);

        return inlineKeyboardMarkup;
    }

    @Override
    protected ButtonMsg chooseButton() {
        return ButtonMsg.SDB_WANT;
    }

    @Override
    protected GameType gameType() {
        return GameType.SDB;
    }

    @Override
    public String command() {
        return "/sd";
    }

    @Override
    protected String chineseName() {
        return "十点半";
    }

    /**
     * Per-player settlement result in endGame: the money amounts are decimal strings handled by
     * MoneyUtils, and resultStatus selects which amounts apply.
     */
    @Data
    @NoArgsConstructor
    private static class Summary {
        private String bet;
        private String win;
        private YcResultStatus resultStatus;

        /**
         * The bet prints as a gain for a win or tie, and struck out for any other status.
         */
        public String getBetDisplay() {
            if (resultStatus == YcResultStatus.WIN || resultStatus == YcResultStatus.REVERT) {
                return "+$" + MoneyUtils.formatMoney(bet);
            } else {
                return "<del>-$" + MoneyUtils.formatMoney(bet) + "</del>";
            }
        }

        /**
         * A positive win prints as a gain; zero or negative prints struck out as an absolute
         * value.
         */
        public String getWinDisplay() {
            String win = getWin();
            if (MoneyUtils.isBigThan(win, "0")) {
                return "<b>赢：</b>+$" + MoneyUtils.formatMoney(win);
            }
            return "<del>-$" + MoneyUtils.formatMoney(MoneyUtils.toAbsolute(win)) + "</del>";
        }

        /**
         * A blank win reads as "0", so amounts that use the getter treat an unset win as nothing
         * won.
         */
        public String getWin() {
            if (StringUtils.isBlank(win)) {
                return "0";
            }
            return win;
        }

        /**
         * The sum credited to the player's account: the bet for a tie, bet plus win for a win, and
         * "0" otherwise. With bet 100 and win 98 on a win, the credit is the sum of the two.
         */
        public String getUserMoneyBack() {
            String moneyBack = "0";
            if (resultStatus == YcResultStatus.REVERT) {
                moneyBack = bet;
            }

            if (resultStatus == YcResultStatus.WIN) {
                moneyBack = MoneyUtils.add(bet, win);
            }

            return moneyBack;
        }

        /**
         * Unsigned amount recorded on the bet row: the same as getUserMoneyBack for a win or tie,
         * and the bet for a loss.
         */
        public String getUserMoneyTransfer() {
            String moneyTransfer = "0";
            if (resultStatus == YcResultStatus.REVERT) {
                moneyTransfer = bet;
            }

            if (resultStatus == YcResultStatus.WIN) {
                moneyTransfer = MoneyUtils.add(bet, win);
            }

            if (resultStatus == YcResultStatus.LOSE) {
                moneyTransfer = bet;
            }

            return moneyTransfer;
        }

        /**
         * The bot's signed share: the negative of the win for a win, the bet for a loss, and "0"
         * for a tie. The sign is added by prefixing "-" to the win string.
         */
        public String getBotMoneyTransfer() {
            String moneyTransfer2Bot = "0";

            if (resultStatus == YcResultStatus.WIN) {
                moneyTransfer2Bot = "-" + win;
            }

            if (resultStatus == YcResultStatus.LOSE) {
                moneyTransfer2Bot = bet;
            }
            return moneyTransfer2Bot;
        }
    }
}

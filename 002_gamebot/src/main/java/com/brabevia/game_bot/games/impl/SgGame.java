/*
 * Runs a betting card round in a group chat, with players playing against a bot banker and drawing
 * from a shared card pool stored as JSON in the game record's extra info. A round is created with
 * a fresh pool and a message keyboard. It is started once bets have been idle long enough, which
 * deals one card to each bettor and one to the bot. Players then ask for more cards until they
 * hold three or the choose window runs out. Ending compares each hand with the bot's, credits
 * winners and ties, and updates the bot's balance and the chat message. State changes use
 * old-value or version checks, and a failed check becomes an exception inside
 * transactionService.transactionalCall.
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
import com.brabevia.game_bot.games.entity.sg.SgPlayerExtraInfo;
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
import com.brabevia.game_bot.utils.SystemTitle;
import com.brabevia.game_bot.utils.UuidUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Data;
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

@Component
public class SgGame extends BaseGameOnGroup implements Game {
    private static final Logger log = LoggerFactory.getLogger(SgGame.class);

    /**
     * Handles the opening command: makes sure this chat has a bot account for this game type, tags
     * the keyboard with a new uuid, sends the message, and only then creates the game, because
     * createGame needs the id of the sent message.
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
        // With deckCount 1 this builds one deck; the JSON list becomes the game's extra info,
        // which later steps read back through toSgPokers.
        List<String> allPokers = PokerGenerator.generate52Pokers(deckCount);
        String extraInfos = GsonUtils.toJsonString(allPokers);
        Message send = sender.send(responseMsg);
        Integer messageId = send.getMessageId();
        gameService.createGame(userId, uuid, gameType().getType(), extraInfos, chatId, messageId);
    }

    /**
     * Callback-driven variant of extraProcess that runs the pool creation, the send and createGame
     * in one transactional call; any failure is logged with the uuid and rethrown wrapped in a
     * RuntimeException.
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
                List<String> allPokers = PokerGenerator.generate52Pokers(deckCount);
                String extraInfos = GsonUtils.toJsonString(allPokers);
                Message messageBody = sender.send(responseMsg);
                gameService.createGame(userId, uuid, gameType().getType(), extraInfos, chatId, messageBody.getMessageId());
            });
        } catch (Exception e) {
            log.error("error occurs while prestart game of uuid = " + uuid, e);
            throw new RuntimeException(e);
        }

    }

    /**
     * With deckCount 1 this gives 52 / 5 = 10 by integer division, minus 1, so 9 participants.
     */
    @Override
    protected int participantsLimit() {
        return (deckCount * 52) / 5 - 1;
    }

    /**
     * Starts the round when the start button is pressed: it needs at least one bet, and no bet
     * changed within timeSpanOfStart(). It then deals cards, moves every bet to BET_FINISH, adds
     * the bot row and switches the message to the choose phase.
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
        if (CollectionUtils.isEmpty(ycGameExtModels)) {
            sender.answer(buildAnswer("目前没有用户下注，请等待用户下注后开始", callbackDataId));
            return;
        }

        long now = System.currentTimeMillis();
        // Picks the most recently modified bet, which measures how long all players have been
        // idle; get() cannot fail because the empty list was rejected above.
        YcGameExtModel ycGameExtModel = ycGameExtModels.stream().max(Comparator.comparing(YcGameModel::getModifyTime)).get();
        long lastModifyTime = ycGameExtModel.getModifyTime();
        long timeElapsed = now - lastModifyTime;
        if (timeElapsed <= timeSpanOfStart()) {
            sender.answer(buildAnswer("所有用户无操作6s后才能开始游戏", callbackDataId));
            return;
        }

        try {
            // 游戏开始逻辑
            String oldExtraInfo = gameModel.getExtraInfo();
            // The pool is split by position. With 3 bets and 52 cards, cards 0 to 2 go to the
            // bettors in list order, card 3 goes to the bot, and cards 4 to 51 (48 cards) stay in
            // the pool.
            List<String> pokers = gameModel.toSgPokers();
            int pokersNum = ycGameExtModels.size();
            List<String> toBeAssignedPokers = pokers.subList(0, pokersNum);
            String forResultPoker = pokers.get(pokersNum);
            List<String> leftPokers = pokers.subList(pokersNum + 1, pokers.size());
            String newExtraInfo = GsonUtils.toJsonString(leftPokers);

            transactionService.transactionalCall(() -> {
                GameStatus oldStatus = GameStatus.WAIT;
                GameStatus newStatus = GameStatus.RUNNING;
                // Conditional switch from WAIT to RUNNING; participants is passed as both old and
                // new value, so only the status changes, and a game already started by another
                // click fails here.
                if (!gameService.updateStatusAndParticipants(uuid, newStatus, oldStatus, participants, participants)) {
                    throw new RuntimeException("更新yc游戏状态失败：" + uuid);
                }

                // Compare-and-set on the pool JSON read before the transaction, so a concurrent
                // pool change aborts the start.
                if (!gameService.updateExtraInfo(uuid, newExtraInfo, oldExtraInfo)) {
                    throw new RuntimeException("更新三公游戏Poker信息失败：" + uuid);
                }

                int size = ycGameExtModels.size();
                // Every bet must move from BET to BET_FINISH: the updated row count has to match
                // both the listed bets and the game's participant count, or checkArgument throws
                // and the transaction is aborted.
                int updateCount = ycGameService.updateStagesByUuid(uuid, YcGameStage.BET_FINISH, YcGameStage.BET);
                Preconditions.checkArgument(size == updateCount, "更新yc游戏状态到投注结束失败：" + uuid);
                Preconditions.checkArgument(participants.intValue() == updateCount, "更新yc游戏状态到投注结束失败：" + uuid);
                // Index i pairs bettor i with toBeAssignedPokers.get(i), so hands follow the order
                // listAllByUuid returned.
                for (int i = 0; i < ycGameExtModels.size(); i++) {
                    YcGameExtModel extModel = ycGameExtModels.get(i);
                    Integer oldVersion = extModel.getVersion();
                    Integer newVersion = oldVersion + 1;
                    Long betUserId = extModel.getUserId();
                    SgPlayerExtraInfo init = SgPlayerExtraInfo.init(toBeAssignedPokers.get(i));
                    // Optimistic version bump: the row is written only if it still has oldVersion,
                    // and it then gets oldVersion + 1.
                    if (!ycGameService.updateChooseAndExtraInfoOnBetFinishedStage(betUserId, uuid, init.toChooseValue(), init.toJson(), newVersion, oldVersion)) {
                        throw new RuntimeException("游戏启动的时候初始化每个押注信息中的扑克牌信息失败");
                    }
                }
                SgPlayerExtraInfo initForBot = SgPlayerExtraInfo.init(forResultPoker);
                // 初始化bot选中信息
                ycGameService.createGameBetFinish(chatId, uuid, initForBot.toChooseValue(), "0", initForBot.toJson());

                // The countdown shown starts at the full choose limit, 100 seconds.
                sender.editAsync(buildEditMessage(chatId, messageId, uuid, chooseTimeLimitInSecond() + ""));
            });
        } catch (Exception e) {
            // Any failure in the start transaction, including the checks above, is logged and the
            // clicker is asked to retry.
            log.error("yc game start failed: ", e);
            sender.answer(buildAnswer("游戏开始失败，请重试", callbackDataId));
        }
    }

    @Override
    protected EditMessageText buildEditMessage(long chatId, int messageId, String uuidStr, String leftTimeInSeconds) {
        List<YcGameExtModel> gameModels = ycGameService.listAllByUuid(uuidStr);
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(gameModels), "下注信息为空");
        List<YcGameExtModel> guests = gameModels.stream().filter(model -> model.getUserId() > 0).collect(Collectors.toList());
        YcGameExtModel host = gameModels.stream().filter(model -> model.getUserId() < 0).findFirst().orElseThrow(RuntimeException::new);
        // Players are listed in ascending row id order.
        guests.sort(Comparator.comparing(YcGameModel::getId));
        EditMessageText editMessageText = new EditMessageText();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);
        String userBetListInfo = buildUserChooseListInfo(guests);
        BotAccountModel botAccountModel = accountService.queryBotAccount(chatId, gameType().getType());
        Preconditions.checkNotNull(botAccountModel, "bot account is null of chatId = " + chatId);
        String displayName = botAccountModel.getDisplayName();
        SgPlayerExtraInfo sgPlayerExtraInfo = host.getSgPlayerExtraInfo();
        String hostInfo = displayName + "：\n" + sgPlayerExtraInfo.toHostDisplay(false);
        Long totalCount = botAccountModel.getTotalCount();
        String resultsString = buildHostHistoryListInfo(botAccountModel);
        // Placeholders in order: game name, seconds left, bot hand, player list, bot total game
        // count, bot win-rate and balance lines, advertise link.
        String newText = String.format("<b>『%s』</b> 选择中(%s)\n\n%s\n\n玩家列表：\n%s\n最近%s场历史：\n%s\n\n[推送] %s", chineseName(), leftTimeInSeconds, hostInfo, userBetListInfo, totalCount, resultsString, getAdvertiseLink());
        editMessageText.setText(newText);
        editMessageText.setParseMode("HTML");
        editMessageText.setDisableWebPagePreview(disableWebPreview);
        editMessageText.setReplyMarkup(buildChooseKeyBord(uuidStr));
        return editMessageText;
    }

    /**
     * Builds two lines, the bot's win ratio and its net balance. The sign is read from the cash
     * string's leading "-", so "0" counts as a win and shows "赢+$0"; a loss shows the absolute
     * value struck through.
     */
    protected String buildHostHistoryListInfo(BotAccountModel botAccountModel) {
        String cash = botAccountModel.getCash();
        boolean win = true;
        if (cash.startsWith("-")) {
            win = false;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(botAccountModel.getDisplayName()).append("胜率").append("：").append(botAccountModel.calculateWinRatio()).append("\n");
        sb.append(botAccountModel.getDisplayName()).append("输赢").append("：");
        if (win) {
            sb.append("<b>").append("赢").append("</b>")
                    .append("+$").append(MoneyUtils.formatMoney(cash));
        } else {
            sb.append("<b>").append("输").append("</b>")
                    .append("<del>").append("-$").append(MoneyUtils.formatMoney(MoneyUtils.toAbsolute(cash))).append("</del>");
        }
        return sb.toString();
    }


    @Override
    protected void endGame(String uuid, List<YcGameExtModel> gameExtModels, Update update) {
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        Integer messageId = update.getCallbackQuery().getMessage().getMessageId();
        String callbackDataId = update.getCallbackQuery().getId();
        GameModel gameModel = gameService.queryByUuid(uuid);
        List<YcGameExtModel> guests = gameExtModels.stream().filter(model -> model.getUserId() > 0).collect(Collectors.toList());
        YcGameExtModel host = gameExtModels.stream().filter(model -> model.getUserId() < 0).findFirst().orElseThrow(RuntimeException::new);
        Long modifyTime = gameModel.getModifyTime();
        long now = System.currentTimeMillis();
        long elapsedTime = now - modifyTime;
        // The window is 100 * 1000 = 100000 ms from the game row's modifyTime; after that,
        // settlement goes ahead even with short hands.
        if (elapsedTime <= chooseTimeLimitInSecond() * 1000 && guests.stream().map(YcGameModel::getSgPlayerExtraInfo).anyMatch(x -> !x.isThee())) {
            sender.answer(buildAnswer("请等待所有玩家拿够三张手牌，或游戏结束后进行结算", callbackDataId));
            return;
        }
        String gameExtraInfo = gameModel.getExtraInfo();
        List<String> pokerPool = gameModel.toSgPokers();
        SgPlayerExtraInfo sgHostExtraInfo = host.getSgPlayerExtraInfo();
        // withDrawDeck gets the live pool list, and that list is serialized right after, so any
        // cards it takes out are reflected in the stored pool.
        sgHostExtraInfo.withDrawDeck(pokerPool);
        String newGameExtraInfo = GsonUtils.toJsonString(pokerPool);

        // A one-element array lets the lambda below add to the bot's running total.
        String[] botTotalWin = new String[]{"0"};
        Map<Long, Summary> summaryMap = new HashMap<>();
        // GameLock.syncCall on the uuid means two settlement clicks for the same game do not run
        // this block at once; the transaction makes a failed check undo the whole settlement.
        GameLock.syncCall(uuid, () ->
            transactionService.transactionalCall(() -> {
                // Players are settled in ascending user id order.
                guests.sort(Comparator.comparing(YcGameModel::getUserId));
                for (YcGameExtModel ycGameExtModel : guests) {
                    Summary summary = new Summary();
                    Long betUserId = ycGameExtModel.getUserId();
                    String betCash = ycGameExtModel.getBetCash();
                    SgPlayerExtraInfo sgPlayerExtraInfo = ycGameExtModel.getSgPlayerExtraInfo();
                    // A result of 0 is a tie and returns the bet (REVERT); a negative result means
                    // the player beat the bot; a positive one is a loss.
                    int compare = sgHostExtraInfo.compareTo(sgPlayerExtraInfo);

                    summary.setBet(betCash);
                    summary.setWin("0");
                    YcResultStatus resultStatus;
                    if (compare == 0) {
                        resultStatus = YcResultStatus.REVERT;
                    } else if (compare < 0) {
                        resultStatus = YcResultStatus.WIN;
                        // The win is the bet times the hand's multiplier, passed through
                        // discountMoney with rate "0.02"; the left value of the returned pair is
                        // kept as the payout.
                        String winMoney = MoneyUtils.discountMoney(MoneyUtils.multiplyDecimal(betCash, sgPlayerExtraInfo.toWinMulti()), "0.02").getLeft();
                        summary.setWin(winMoney);
                    } else {
                        resultStatus = YcResultStatus.LOSE;
                    }
                    summary.setResultStatus(resultStatus);

                    summaryMap.put(betUserId, summary);
                    //更新用户账户信息
                    String backMoney = summary.getUserMoneyBack();
                    if (MoneyUtils.isBigThan(backMoney, "0")) {
                        AccountModel accountModel = accountService.queryAccount(betUserId);
                        String oldCash = accountModel.getCash();
                        String newCash = MoneyUtils.add(oldCash, backMoney);
                        // Compare-and-set on the cash read just above; a concurrent balance change
                        // aborts the settlement.
                        if (!accountService.updateAccount(betUserId, newCash, oldCash)) {
                            throw new RuntimeException("更新用户账户失败");
                        }
                    }

                    updatePlayCount(betUserId, resultStatus);
                    // 更新用户游戏投注结果
                    if (!ycGameService.endGame(betUserId, uuid, resultStatus, MoneyUtils.toAbsolute(summary.getUserMoneyTransfer()))) {
                        throw new RuntimeException("结束yc game bet失败");
                    }
                    // Bot total example: one player loses a 50 bet and another wins 196 on a 100
                    // bet, so 0 + 50 + (-196) = -146.
                    botTotalWin[0] = MoneyUtils.add(botTotalWin[0], summary.getBotMoneyTransfer());
                }

                // 更新bot账户余额
                BotAccountModel botAccountModel = accountService.queryBotAccount(chatId, gameType().getType());
                String oldBotCash = botAccountModel.getCash();
                String newBotCash = MoneyUtils.add(oldBotCash, botTotalWin[0]);
                // The bot balance is updated only if it still equals the value read just above.
                if (!botAccountModel.updateBotAccount(newBotCash, oldBotCash)) {
                    throw new RuntimeException("更新机器人账户信息失败");
                }

                if (!botAccountModel.updateWinCount(botTotalWin[0])) {
                    throw new RuntimeException("更新机器游玩记录信息失败");
                }

                // 更新bot的游戏结果
                Integer botOldVersion = host.getVersion();
                // The bot's row is found by chat id and saved with its final hand, using the same
                // version-bump check as the player rows.
                if (!ycGameService.updateExtraInfo(chatId, uuid, sgHostExtraInfo.toJson(), botOldVersion + 1, botOldVersion)) {
                    throw new RuntimeException("更新庄的游戏条目信息失败");
                }
                // A total of exactly 0 is recorded as a loss for the bot; only a positive total is
                // a win.
                YcResultStatus botResult = MoneyUtils.isBigThan(botTotalWin[0], "0") ? YcResultStatus.WIN : YcResultStatus.LOSE;
                if (!ycGameService.endGame(chatId, uuid, botResult, botTotalWin[0])) {
                    throw new RuntimeException("更新庄的游戏条目信息失败");
                }

                // 更新三公的游戏牌库
                if (!gameService.updateExtraInfo(uuid, newGameExtraInfo, gameExtraInfo)) {
                    throw new RuntimeException("更新三公的牌库信息失败 uuid = " + uuid);
                }

                if (!gameService.endGame(uuid)) {
                    throw new RuntimeException("结束yc game失败");
                }

                // The result message is built inside the transaction from the freshly stored rows
                // and the in-memory summaries.
                sender.editAsync(buildEditMessageForEnd(chatId, messageId, uuid, summaryMap, botTotalWin[0]));
            }));
        sendReplyToEndGame(chatId, messageId,uuid);
    }



    /**
     * Renders the settlement text. The bot line shows a win for a positive total, a draw only when
     * the total string is exactly "0", and otherwise a struck-through loss of the absolute amount.
     */
    private EditMessageText buildEditMessageForEnd(long chatId, int messageId, String uuidStr, Map<Long, Summary> summaryMap, String botSum) {
        List<YcGameExtModel> gameModels = ycGameService.listAllByUuid(uuidStr);
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(gameModels), "下注信息为空");
        List<YcGameExtModel> guests = gameModels.stream().filter(model -> model.getUserId() > 0).collect(Collectors.toList());
        guests.sort(Comparator.comparing(YcGameModel::getId));
        EditMessageText editMessageText = new EditMessageText();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);
        String userEndListInfo = buildUserEndListInfo(guests, summaryMap);
        YcGameExtModel host = gameModels.stream().filter(model -> model.getUserId() < 0).findFirst().orElseThrow(RuntimeException::new);
        BotAccountModel botAccountModel = accountService.queryBotAccount(chatId, gameType().getType());
        Preconditions.checkNotNull(botAccountModel, "bot account is null of chatId = " + chatId);
        String displayName = botAccountModel.getDisplayName();
        String hostInfo = displayName + "：\n" + host.getSgPlayerExtraInfo().toHostDisplay(true);
        if (MoneyUtils.isBigThan(botSum, "0")) {
            hostInfo = hostInfo + "\n<b>赢：</b>+$" + MoneyUtils.formatMoney(botSum);
        } else if (botSum.equals("0")) {
            hostInfo = hostInfo + "\n<b>平：</b>$0";
        } else {
            hostInfo = hostInfo + "\n<b>输：</b><del>-$" + MoneyUtils.formatMoney(MoneyUtils.toAbsolute(botSum)) + "</del>";
        }
        Long totalCount = botAccountModel.getTotalCount();
        String resultsString = buildHostHistoryListInfo(botAccountModel);
        // endTemplate takes five values: bot block, player block, total game count, bot record
        // lines, advertise link.
        String newText = String.format(endTemplate, hostInfo, userEndListInfo, totalCount, resultsString, getAdvertiseLink());
        editMessageText.setText(newText);
        editMessageText.setParseMode("HTML");
        editMessageText.setDisableWebPagePreview(disableWebPreview);
        editMessageText.setReplyMarkup(buildEndKeyBord());
        return editMessageText;
    }

    /**
     * Lists every player with revealed hand and outcome. The outcome is read from the stored row
     * (isWin/isRevert/isLose), while the win amount comes from summaryMap, keyed by user id during
     * endGame.
     */
    private String buildUserEndListInfo(List<YcGameExtModel> gameModels, Map<Long, Summary> summaryMap) {
        StringBuilder sb = new StringBuilder();
        for (YcGameExtModel gameModel : gameModels) {
            Long userId = gameModel.getUserId();
            String title = gameModel.getTitle();
            // Players without a stored title get one derived from their cached account cash.
            if (StringUtils.isBlank(title)) {
                AccountModel accountModel = accountService.queryAccountWithCache(userId);
                title = SystemTitle.getTitle(accountModel.getCash());
            }
            String gameLinkDisplay = "<a href=\"" + gameLink + "\">" + title + "</a>";
            sb.append(String.format("【%s】%s %s：\n", gameLinkDisplay, escapeHtml(gameModel.getFirstName()), escapeHtml(gameModel.getLastName())));
            sb.append(gameModel.getSgPlayerExtraInfo().toPlayerDisplay(true)).append("\n");
            Summary summary = summaryMap.get(userId);
            if (gameModel.isWin()) {
                String win = summary.getWin();
                sb.append("押注：").append("+$").append(MoneyUtils.formatMoney(gameModel.getBetCash())).append("\n");
                sb.append("赢：").append("+$").append(MoneyUtils.formatMoney(win)).append("\n");
            } else if (gameModel.isRevert()) {
                sb.append("押注[回退]：").append("+$").append(MoneyUtils.formatMoney(gameModel.getBetCash())).append("\n");
            } else if (gameModel.isLose()) {
                sb.append("输：").append("<del>-$").append(MoneyUtils.formatMoney(gameModel.getBetCash())).append("</del>").append("\n");
            }
            sb.append("\n");
        }
        return sb.toString();
    }

    @Override
    protected void handleCallBackOnChoose(Update update, GameCallBackContext gameCallBackContext) {
        GameModel gameModel = gameCallBackContext.getGameModel();
        String callbackDataId = gameCallBackContext.getCallbackDataId();
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        int messageId = update.getCallbackQuery().getMessage().getMessageId();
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

        YcGameModel botGameItem = ycGameService.queryGameBet(chatId, uuid);
        if (botGameItem == null) {
            sender.answer(buildAnswer("庄家未参与到该游戏中，请重启游戏后再操作", callbackDataId));
            return;
        }

        Long modifyTime = gameModel.getModifyTime();
        long nowTime = System.currentTimeMillis();
        long timeElapsed = nowTime - modifyTime;
        if (timeElapsed >= chooseTimeLimitInSecond() * 1000) {
            sender.answer(buildAnswer("选择阶段已经结束，请尽快结算本局游戏", callbackDataId));
            return;
        }
        // Seconds left, rounded down: after 37500 ms elapsed, (100000 - 37500) / 1000 = 62.
        long countDown = (chooseTimeLimitInSecond() * 1000 - timeElapsed) / 1000;
        // Only the first draw moves the player's row from BET_FINISH to CHOOSE; later draws find
        // it already in CHOOSE.
        if (StringUtils.equals(ycGameModel.getStage(), YcGameStage.BET_FINISH.name())) {
            if (!ycGameService.updateStagesByUuid(userId, uuid, YcGameStage.CHOOSE, YcGameStage.BET_FINISH)) {
                sender.answer(buildAnswer("选择失败，请重试", callbackDataId));
                return;
            }
        }

        SgPlayerExtraInfo sgPlayerExtraInfo = ycGameModel.getSgPlayerExtraInfo();
        if (sgPlayerExtraInfo.isThee()) {
            sender.answer(buildAnswer("三张牌已拿完，请等待结算", callbackDataId));
            return;
        }

        String oldGameExtra = gameModel.getExtraInfo();
        List<String> wholePokers = gameModel.toSgPokers();
        // The first card of the pool is dealt; an empty pool makes get(0) throw before any update.
        String newPoker = wholePokers.get(0);
        List<String> newWholePokers = wholePokers.subList(1, wholePokers.size());
        String newGameExtra = GsonUtils.toJsonString(newWholePokers);

        Integer oldVersion = ycGameModel.getVersion();
        // The hand is changed in memory first; the stored copy changes only if both conditional
        // updates below succeed.
        sgPlayerExtraInfo.addPoker(newPoker);
        try {
            transactionService.transactionalCall(() -> {
                // Both the player row version and the whole pool JSON are checked. If two players
                // draw at once, one pool update fails, its transaction throws, and that player is
                // told to retry.
                if (!ycGameService.updateChooseAndExtraInfoOnChooseStage(userId, uuid, sgPlayerExtraInfo.toChooseValue(), sgPlayerExtraInfo.toJson(), oldVersion + 1, oldVersion)) {
                    throw new RuntimeException("变更游戏押注的额外信息失败");
                }
                if (!gameService.updateExtraInfo(uuid, newGameExtra, oldGameExtra)) {
                    throw new RuntimeException("变更游戏押注的牌库信息失败");
                }

                sender.editAsync(buildEditMessage(chatId, messageId, uuid, String.valueOf(countDown)));
                // The new card is shown only to the clicker, in the callback answer, while the
                // group message keeps hands hidden.
                sender.answer(buildAnswer(String.format("您获得新手牌: %s", sgPlayerExtraInfo.newCardDisplay()), callbackDataId));
            });
        } catch (Exception e) {
            log.warn("要牌失败", e);
            sender.answer(buildAnswer("要牌失败, 请重试", callbackDataId));
        }
    }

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
            sb.append(String.format("【%s】%s %s：\n", gameLinkDisplay, escapeHtml(gameModel.getFirstName()), escapeHtml(gameModel.getLastName())));
            sb.append(gameModel.getSgPlayerExtraInfo().toPlayerDisplay(false)).append("\n");
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Escapes "&" first so the entities added by later replacements are not escaped again; null is
     * returned as is, and String.format then prints it as "null".
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    @Override
    protected int chooseTimeLimitInSecond() {
        return 100;
    }

    @Override
    protected String buildHistoryListInfo(List<YcResultModel> ycResultModels) {
        return null;
    }

    @Override
    protected InlineKeyboardMarkup buildChooseKeyBord(String uuid) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        rowsInline.add(createButtonRow(ButtonMsg.SG_WANT.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.CHECK_BALANCE.generatePair(), ButtonMsg.SIGN_MONEY.generatePair()));
        rowsInline.add(createButtonRow(ButtonMsg.END_GAME.generatePair(uuid)));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    @Override
    protected ButtonMsg chooseButton() {
        return ButtonMsg.SG_WANT;
    }

    @Override
    protected GameType gameType() {
        return GameType.SG;
    }

    @Override
    public String command() {
        return "/sg";
    }

    @Override
    protected String chineseName() {
        return "三公";
    }

    /**
     * Settlement amounts for one player, kept as decimal strings and passed to MoneyUtils; the
     * Lombok setters are filled in endGame.
     */
    @Data
    private static class Summary {
        private String bet;
        private String win;

        private YcResultStatus resultStatus;

        /**
         * Wins and ties show the bet as returned with a plus sign; a loss shows it struck through.
         */
        public String getBetDisplay() {
            if (resultStatus == YcResultStatus.WIN || resultStatus == YcResultStatus.REVERT) {
                return "+$" + MoneyUtils.formatMoney(bet);
            }
            return "<del>-$" + MoneyUtils.formatMoney(bet) + "</del>";
        }

        /**
         * Only a positive win gets the bold win label; anything else, including "0", shows as a
         * struck-through negative absolute value.
         */
        public String getWinDisplay() {
            String win = getWin();
            if (MoneyUtils.isBigThan(win, "0")) {
                return "<b>赢：</b>+$" + MoneyUtils.formatMoney(win);
            }
            return "<del>-$" + MoneyUtils.formatMoney(MoneyUtils.toAbsolute(win)) + "</del>";

        }

        /**
         * A blank win reads as "0", so money arithmetic on it always gets a number.
         */
        public String getWin() {
            if (StringUtils.isBlank(win)) {
                return "0";
            }
            return win;
        }

        /**
         * 给用户返回的金额
         */
        public String getUserMoneyBack() {
            // A loss leaves this at "0", so nothing is credited.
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
         * The absolute amount moved for the player in either direction: the bet on a loss or tie,
         * and bet plus win on a win.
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
         * 玩家赢则机器人减去赢额，玩家输则机器人得到押注，平手就是0
         */
        public String getBotMoneyTransfer() {
            // Negation is done by prefixing "-", so a win of "196" gives "-196" and the bot's sum
            // drops by that much.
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

    /**
     * One deck: a 52-card pool, and a participant limit of 9.
     */
    private int deckCount = 1;

    /**
     * Settlement message layout filled by buildEditMessageForEnd; unlike the choose text, it has a
     * fixed game name and no countdown.
     */
    private String endTemplate = "<b>『三公』</b> 本场结算\n\n%s\n\n玩家列表：\n%s\n最近%s场历史：\n%s\n\n[推送] %s";


}

/*
 * Runs a card game in a group chat in which each bettor plays against the bot as banker, with
 * every card coming from one shared pool. Starting a game shuffles the pool and stores it as JSON
 * in the game's extra info. The start callback deals one card to each bettor and one to the bot's
 * own bet row, then moves the game from WAIT to RUNNING. Each draw request takes the pool's first
 * card for one player. Settling draws the bot's cards, compares the bot's hand with each player's
 * hand, moves money, and ends the game. Each change to the pool or to a bet row passes the value
 * or version it read earlier, and a false result aborts the surrounding transactional call.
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
import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;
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
import com.brabevia.game_bot.utils.RetryUtil;
import com.brabevia.game_bot.utils.SystemTitle;
import com.brabevia.game_bot.utils.TgHtmlUtil;
import com.brabevia.game_bot.utils.UuidUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.methods.updatingmessages.EditMessageText;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardButton;

/**
 * 三公玩法
 */
@Component
@Slf4j
public class SgGame extends BaseGameOnGroup implements Game {

    /**
     * Number of decks passed to PokerGenerator, and the factor in the participant limit; with 1
     * the pool starts as one generated deck.
     */
    private int deckCount = 1;

    /**
     * 额外处理逻辑，生成一个poker序列
     */
    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        // Opens a game from a chat message: the bot account is set up for this chat and game type
        // before any bet can reference it.
        Long chatId = update.getMessage().getChatId();
        String type = gameType().getType();
        accountService.initBotAccount(chatId, type);
        String uuid = UuidUtils.generateUUID();
        User user = update.getMessage().getFrom();
        Long userId = user.getId();
        Locale lang = getLang(userId, chatId);
        setHeaderInfo(responseMsg, lang);

        // The pool is built and serialized here, but the game row is created only after the
        // message is sent, because createGame needs the sent message's id.
        List<String> allPokers = PokerGenerator.generate52Pokers(deckCount);
        String extraInfos = GsonUtils.toJsonString(allPokers);
        responseMsg.setReplyMarkup(buildCommonKeyBord(uuid, lang));
        // sender.send returns the posted Message, whose id is stored with the game so later
        // callbacks can edit this same message.
        Message send = sender.send(responseMsg);
        Integer messageId = send.getMessageId();
        gameService.createGame(userId, uuid, gameType().getType(), extraInfos, chatId, messageId, lang);
    }

    /**
     * 预开始的额外流程，生成poker序列并创建游戏
     */
    @Override
    protected void preStartExtraProcess(SendMessage responseMsg, GameCallBackContext gameCallBackContext) {
        // Same setup as extraProcess but driven by a callback context: the uuid comes from the
        // context instead of being generated.
        String uuid = gameCallBackContext.getUuid();
        Locale locale = gameCallBackContext.getLocale();

        responseMsg.setReplyMarkup(buildCommonKeyBord(uuid, locale));
        long userId = gameCallBackContext.getUserModel().getUserId();
        long chatId = gameCallBackContext.getChatId();
        accountService.initBotAccount(chatId, gameType().getType());

        try {
            // Sending the message and creating the game share one transactional call, so a failure
            // in either leaves no game row. The error is logged and rethrown unchecked.
            transactionService.transactionalCall(() -> {
                List<String> allPokers = PokerGenerator.generate52Pokers(deckCount);
                String extraInfos = GsonUtils.toJsonString(allPokers);
                Message messageBody = sender.send(responseMsg);
                gameService.createGame(userId, uuid, gameType().getType(), extraInfos, chatId, messageBody.getMessageId(), getLang(userId, chatId));
            });
        } catch (Exception e) {
            log.error("error occurs while prestart game of uuid = " + uuid, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    protected int participantsLimit() {
        // Integer arithmetic with deckCount 1 gives 54 / 5 = 10, then minus 1, so at most 9
        // participants.
        return 54 * deckCount / 5 - 1;
    }

    @Override
    protected Long timeSpanOfEnd() {
        // Divided by 1000 for the wait hint, so 1000 ms appears to users as 1.
        return 1000L;
    }

    /**
     * deal pokers to players and bot, commit to db and update game status and extra information(corresponding set of poker)
     *
     * @param update              tg update
     * @param gameCallBackContext call back context
     */
    @Override
    protected void handleCallBackOnStart(Update update, GameCallBackContext gameCallBackContext) {
        // Start callback. Refuses to start if there are no bets or the newest bet is too recent.
        // Otherwise it deals from the stored pool and commits every change in one transactional
        // call.
        GameModel gameModel = gameCallBackContext.getGameModel();
        String callbackDataId = gameCallBackContext.getCallbackDataId();
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        int messageId = update.getCallbackQuery().getMessage().getMessageId();
        String uuid = gameModel.getUuid();
        Locale lang = gameModel.getLang();
        // Participant count as stored on the game; later checks require it to equal the number of
        // bet rows moved to BET_FINISH.
        Integer participants = gameModel.getParticipants(); // how many players

        // check anyone bet
        List<YcGameExtModel> ycGameExtModels = ycGameService.listAllByUuid(uuid);
        // With no bet rows the game stays in WAIT and only the clicker gets a hint.
        if (CollectionUtils.isEmpty(ycGameExtModels)) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.HINT_NO_ONE_BETS, lang), callbackDataId));
            return;
        }

        // check last bet time, if it is too recent, wait for everyone to bet
        long now = System.currentTimeMillis();
        // max() is called on a non-empty list, so get() cannot fail here. The newest modifyTime
        // among the bets drives the wait check.
        YcGameExtModel ycGameExtModel = ycGameExtModels.stream().max(Comparator.comparing(YcGameModel::getModifyTime)).get();
        long lastModifyTime = ycGameExtModel.getModifyTime();
        long timeElapsed = now - lastModifyTime;
        // A bet placed at or within timeSpanOfStart() ms ago blocks the start; the hint shows
        // timeSpanOfEnd() in seconds.
        if (timeElapsed <= timeSpanOfStart()) {
            sender.answer(buildAnswer(String.format(I18nUtils.getMessage(LanCode.WAIT_FOR_EVERYONE_TO_START, lang), MoneyUtils.divideToFormat(timeSpanOfEnd(), 1000L)), callbackDataId));
            return;
        }

        try {  // this game actually started
            // generate poker and persist poker info to db, bet finished stage
            String oldExtraInfo = gameModel.getExtraInfo();
            // Dealing reads the pool as a list and needs at least bettor count plus one cards. For
            // example, 3 bettors get cards 0, 1 and 2 in bet-list order, the bot gets card 3, and
            // cards from index 4 on are stored back.
            List<String> pokers = gameModel.toSgPokers();
            int pokersNum = ycGameExtModels.size();
            // subList views are taken before the transaction; only the JSON of the remaining cards
            // is written.
            List<String> toBeAssignedPokers = pokers.subList(0, pokersNum);  // for players
            String forResultPoker = pokers.get(pokersNum);  // for bot
            List<String> leftPokers = pokers.subList(pokersNum + 1, pokers.size());
            String newExtraInfo = GsonUtils.toJsonString(leftPokers);

            transactionService.transactionalCall(() -> {
                // update game status and participants
                GameStatus oldStatus = GameStatus.WAIT;
                GameStatus newStatus = GameStatus.RUNNING;
                // Status moves from WAIT to RUNNING with the participant count left unchanged. A
                // false result means another call already changed the game, and throwing makes the
                // start fail as a whole.
                if (!gameService.updateStatusAndParticipants(uuid, newStatus, oldStatus, participants, participants)) {
                    throw new RuntimeException("更新yc游戏状态失败：" + uuid);
                }

                // update extra info
                if (!gameService.updateExtraInfo(uuid, newExtraInfo, oldExtraInfo)) {
                    throw new RuntimeException("更新三公游戏Poker信息失败：" + uuid);
                }

                // move all bets to bet finished stage and deal a poker to each player
                int size = ycGameExtModels.size();
                // Moves every bet of this game from BET to BET_FINISH. Both checks below throw
                // IllegalArgumentException unless the moved count equals the listed bets and the
                // stored participant count.
                int updateCount = ycGameService.updateStagesByUuid(uuid, YcGameStage.BET_FINISH, YcGameStage.BET);
                Preconditions.checkArgument(size == updateCount, "更新yc游戏状态到投注结束失败：" + uuid);
                Preconditions.checkArgument(participants == updateCount, "更新yc游戏状态到投注结束失败：" + uuid);
                // Index i pairs the i-th bet row with the i-th dealt card. Each row update passes
                // the version read earlier and writes version plus one.
                for (int i = 0; i < ycGameExtModels.size(); i++) {
                    YcGameExtModel extModel = ycGameExtModels.get(i);
                    Integer oldVersion = extModel.getVersion();
                    Integer newVersion = oldVersion + 1;
                    Long betUserId = extModel.getUserId();
                    SgPlayerExtraInfo init = SgPlayerExtraInfo.init(toBeAssignedPokers.get(i));
                    // The player's chosen value and the hand as JSON are written together; a false
                    // result aborts the start.
                    if (!ycGameService.updateChooseAndExtraInfoOnBetFinishedStage(betUserId, uuid, init.toChooseValue(), init.toJson(), newVersion, oldVersion)) {
                        throw new RuntimeException("游戏启动的时候初始化每个押注信息中的扑克牌信息失败");
                    }
                }

                // use negative number as bot id
                SgPlayerExtraInfo initForBot = SgPlayerExtraInfo.init(forResultPoker);
                // The bot's bet row is created directly in BET_FINISH with the chat id as its user
                // id and a bet of "0". buildEditMessage and endGame find it as the row with a
                // negative user id.
                ycGameService.createGameBetFinish(chatId, uuid, initForBot.toChooseValue(), "0", initForBot.toJson());

                // edit tg message
                RetryUtil.executeWithDefaultRetry(() -> sender.editSync(buildEditMessage(chatId, messageId, uuid, chooseTimeLimitInSecond() + "")));
            });
        } catch (Exception e) {
            // Any failure inside the transactional call, including a failed message edit, lands
            // here and is only logged and answered to the clicker.
            log.error("sg game start failed: ", e);
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.HINT_START_FAILED, lang), callbackDataId));
        }
    }

    /**
     * Renders the running game: the host's hand with toHostDisplay(false), then players in bet-row
     * id order, then the bot account's total count and history. The text is sent as HTML with the
     * choose keyboard.
     */
    @Override
    protected EditMessageText buildEditMessage(long chatId, int messageId, String uuidStr, String leftTimeInSeconds) {
        List<YcGameExtModel> gameModels = ycGameService.listAllByUuid(uuidStr);
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(gameModels), "下注信息为空");
        // Players are rows with a positive user id and the host is the one with a negative id. A
        // game without a host row throws a bare RuntimeException.
        List<YcGameExtModel> guests = gameModels.stream().filter(model -> model.getUserId() > 0).collect(Collectors.toList());
        YcGameExtModel host = gameModels.stream().filter(model -> model.getUserId() < 0).findFirst().orElseThrow(RuntimeException::new);
        guests.sort(Comparator.comparing(YcGameModel::getId));
        EditMessageText editMessageText = new EditMessageText();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);
        Locale lang = getLang(uuidStr);
        String userBetListInfo = buildUserChooseListInfo(guests, lang);
        BotAccountModel botAccountModel = accountService.queryBotAccount(chatId, gameType().getType());
        Preconditions.checkNotNull(botAccountModel, "bot account is null of chatId = " + chatId);
        String displayName = botAccountModel.getDisplayName(lang);
        // The host's hand comes from its bet row, which handleCallBackOnStart created.
        SgPlayerExtraInfo sgPlayerExtraInfo = host.getSgPlayerExtraInfo();
        String hostInfo = displayName + "：\n" + sgPlayerExtraInfo.toHostDisplay(false, lang);
        Long totalCount = botAccountModel.getTotalCount();
        String resultsString = buildHostHistoryListInfo(botAccountModel, lang);
        // Argument order must match the PLAY_TEMPLATE_WITH_HOSTS placeholders: name, seconds left,
        // host, players, total count, history, advertise link.
        String newText = String.format(I18nUtils.getMessage(LanCode.PLAY_TEMPLATE_WITH_HOSTS, lang),
                chineseName(lang),
                leftTimeInSeconds,
                hostInfo,
                userBetListInfo,
                totalCount,
                resultsString,
                getAdvertiseLink(lang));
        editMessageText.setText(newText);
        editMessageText.setParseMode("HTML");
        editMessageText.setDisableWebPagePreview(disableWebPreview);
        editMessageText.setReplyMarkup(buildChooseKeyBord(uuidStr, lang));
        return editMessageText;
    }

    /**
     * Settles the game. Before the choose time is over it waits for every player to hold three
     * cards; after that it settles with whatever each player holds. All money and state changes
     * run under a per-uuid lock inside one transactional call.
     */
    @Override
    protected void endGame(String uuid, List<YcGameExtModel> gameExtModels, Update update) {
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        Integer messageId = update.getCallbackQuery().getMessage().getMessageId();
        String callbackDataId = update.getCallbackQuery().getId();

        GameModel gameModel = gameService.queryByUuid(uuid);
        Locale lang = gameModel.getLang();
        List<YcGameExtModel> guests = gameExtModels.stream().filter(model -> model.getUserId() > 0).collect(Collectors.toList());
        YcGameExtModel host = gameExtModels.stream().filter(model -> model.getUserId() < 0).findFirst().orElseThrow(RuntimeException::new);
        Long modifyTime = gameModel.getModifyTime();
        long now = System.currentTimeMillis();
        // Elapsed time is measured from the game's modifyTime. For example, after 30 000 ms with
        // one player still short of three cards, the clicker is told to wait. After 61 000 ms the
        // game settles regardless.
        long elapsedTime = now - modifyTime;
        // within the choose time limit, the game cannot end until every player has three pokers
        if (elapsedTime <= (long) chooseTimeLimitInSecond() * 1000
                && guests.stream().map(YcGameModel::getSgPlayerExtraInfo).anyMatch(x -> !x.isThee())) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.SG_WAIT_EVERY_ONE_TO_STOP, lang), callbackDataId));
            return;
        }

        // withDrawDeck on the next line takes the bot's cards out of this in-memory pool list, so
        // the JSON built from it after the call is the pool without those cards.
        String gameExtraInfo = gameModel.getExtraInfo();
        List<String> pokerPool = gameModel.toSgPokers();
        SgPlayerExtraInfo sgHostExtraInfo = host.getSgPlayerExtraInfo();
        // get poker for host
        sgHostExtraInfo.withDrawDeck(pokerPool);
        String newGameExtraInfo = GsonUtils.toJsonString(pokerPool);

        // A one-element array so the lambdas can accumulate the bot's net result, which starts at
        // "0".
        final String[] botTotalWin = new String[]{"0"};
        // Filled per player inside the lock and read afterwards by buildEditMessageForEnd through
        // buildUserEndListInfo.
        Map<Long, Summary> summaryMap = new HashMap<>();
        // Holding the per-uuid lock and checking isUuidEnd makes a second settle click return
        // without moving money again.
        GameLock.syncCall(uuid, () -> {
            if (isUuidEnd(uuid)) { // game already ended
                return;
            }
            transactionService.transactionalCall(() -> {
                // Players are processed in ascending user id, so account updates happen in a fixed
                // order.
                guests.sort(Comparator.comparing(YcGameModel::getUserId));
                for (YcGameExtModel ycGameExtModel : guests) {
                    Summary summary = new Summary();
                    Long betUserId = ycGameExtModel.getUserId();
                    String betCash = ycGameExtModel.getBetCash();
                    SgPlayerExtraInfo sgPlayerExtraInfo = ycGameExtModel.getSgPlayerExtraInfo();
                    // Host compared with player: 0 is a draw and the bet is returned; negative
                    // means the player wins; positive means the player loses the bet.
                    int compare = sgHostExtraInfo.compareTo(sgPlayerExtraInfo);
                    summary.setBet(betCash);
                    summary.setWin("0");

                    YcResultStatus resultStatus;
                    if (compare == 0) {   // draw
                        resultStatus = YcResultStatus.REVERT;
                    } else if (compare < 0) {  // win
                        resultStatus = YcResultStatus.WIN;
                        // The win is the bet times the hand's multiplier passed through
                        // discountMoney with "0.02"; only the left value of the returned pair is
                        // kept.
                        String winMoney = MoneyUtils.discountMoney(MoneyUtils.multiplyDecimal(betCash, sgPlayerExtraInfo.toWinMulti()), "0.02").getLeft(); // modify bet for user who won
                        summary.setWin(winMoney);
                    } else { // lose bet
                        resultStatus = YcResultStatus.LOSE;
                    }
                    summary.setResultStatus(resultStatus);
                    summaryMap.put(betUserId, summary);

                    // refund user's account
                    String backMoney = summary.getUserMoneyBack();
                    // Only REVERT and WIN credit the user: a revert returns the bet, and a win
                    // returns bet plus win, e.g. bet 100 and win 196 credit 296. A lose credits
                    // nothing.
                    if (MoneyUtils.isBigThan(backMoney, "0")) {
                        AccountModel accountModel = accountService.queryAccount(betUserId);
                        // The account update passes the cash read just before, and a false result
                        // throws so the whole settlement fails.
                        String oldCash = accountModel.getCash();
                        String newCash = MoneyUtils.add(oldCash, backMoney);
                        if (!accountService.updateAccount(betUserId, newCash, oldCash)) {
                            throw new RuntimeException("更新用户账户失败");
                        }
                    }

                    // update play record
                    updatePlayCount(betUserId, resultStatus);

                    // update yc game model
                    if (!ycGameService.endGame(betUserId, uuid, resultStatus, MoneyUtils.toAbsolute(summary.getUserMoneyTransfer()))) {
                        throw new RuntimeException("结束yc game bet失败");
                    }

                    // update bot total win
                    botTotalWin[0] = MoneyUtils.add(botTotalWin[0], summary.getBotMoneyTransfer());

                }

                // update bot account info
                BotAccountModel botAccountModel = accountService.queryBotAccount(chatId, gameType().getType()); // get bot account model
                // The bot's cash changes once by the sum of each player's bot transfer: plus the
                // bet on a lose, minus the win on a win, zero on a draw.
                String oldBotCash = botAccountModel.getCash();
                String newBotCash = MoneyUtils.add(oldBotCash, botTotalWin[0]);
                if (!botAccountModel.updateBotAccount(newBotCash, oldBotCash)) {
                    throw new RuntimeException("更新机器人账户信息失败");
                }

                // update bot win count
                if (!botAccountModel.updateWinCount(botTotalWin[0])) {
                    // Thrown when updateWinCount reports failure for the summed bot result.
                    throw new RuntimeException("更新机器游玩记录信息失败");
                }

                // update host extra info
                Integer botOldVersion = host.getVersion();
                // The host row gets its final hand JSON with the version bumped by one from the
                // value read at the start of endGame.
                if (!ycGameService.updateExtraInfo(chatId, uuid, sgHostExtraInfo.toJson(), botOldVersion + 1, botOldVersion)) {
                    throw new RuntimeException("更新庄的游戏条目信息失败");
                }
                // The bot's row is marked WIN only for a positive net total. A total of zero or
                // less is recorded as LOSE with the signed total.
                YcResultStatus botResult = MoneyUtils.isBigThan(botTotalWin[0], "0") ? YcResultStatus.WIN : YcResultStatus.LOSE;
                if (!ycGameService.endGame(chatId, uuid, botResult, botTotalWin[0])) {
                    throw new RuntimeException("更新庄的游戏条目信息失败");
                }

                // update poker pool
                if (!gameService.updateExtraInfo(uuid, newGameExtraInfo, gameExtraInfo)) {
                    // Thrown when the stored pool no longer matches the JSON read before the bot
                    // drew, or the write fails.
                    throw new RuntimeException("更新三公的牌库信息失败 uuid = " + uuid);
                }

                // end game
                if (!gameService.endGame(uuid)) {
                    throw new RuntimeException("结束yc game失败");
                }

                // edit tg msg
                RetryUtil.executeWithDefaultRetry(() -> sender.editSync(buildEditMessageForEnd(chatId, messageId, uuid, summaryMap, botTotalWin[0])));

                // reply msg
                sendReplyToEndGame(chatId, messageId, uuid);
            });
        });
        // send game activity msg
        sendGameActivity(chatId, messageId, uuid);
    }

    /**
     * Renders the settled game: the host's hand with toHostDisplay(true), the bot's net line, then
     * each player's result from summaryMap, with the end keyboard.
     */
    private EditMessageText buildEditMessageForEnd(long chatId, int messageId, String uuidStr, Map<Long, Summary> summaryMap, String botSum) {
        List<YcGameExtModel> gameModels = ycGameService.listAllByUuid(uuidStr);
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(gameModels), "下注信息为空");
        List<YcGameExtModel> guests = gameModels.stream().filter(model -> model.getUserId() > 0).collect(Collectors.toList());
        guests.sort(Comparator.comparing(YcGameModel::getId));
        EditMessageText editMessageText = new EditMessageText();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);
        Locale lang = getLang(uuidStr);
        String userEndListInfo = buildUserEndListInfo(guests, summaryMap, lang);
        YcGameExtModel host = gameModels.stream().filter(model -> model.getUserId() < 0).findFirst().orElseThrow(RuntimeException::new);
        BotAccountModel botAccountModel = accountService.queryBotAccount(chatId, gameType().getType());
        Preconditions.checkNotNull(botAccountModel, "bot account is null of chatId = " + chatId);
        String displayName = botAccountModel.getDisplayName(lang);
        String hostInfo = displayName + "：\n" + host.getSgPlayerExtraInfo().toHostDisplay(true, lang);

        // bot win or lose?
        if (MoneyUtils.isBigThan(botSum, "0")) {
            // A positive bot sum is shown as the bot's win.
            hostInfo = hostInfo + "\n" + String.format(I18nUtils.getMessage(LanCode.BOLD_WIN_TEMPLATE, lang), MoneyUtils.formatMoney(botSum));
        } else if (botSum.equals("0")) {
            // The draw text is chosen by exact string match with "0". Any other non-positive value
            // takes the next branch and is shown as a loss of its absolute amount.
            hostInfo = hostInfo + "\n" + I18nUtils.getMessage(LanCode.BOLD_DRAW_TEMPLATE, lang);
        } else {
            hostInfo = hostInfo + "\n" + String.format(I18nUtils.getMessage(LanCode.BOLD_LOSE_TEMPLATE, lang), MoneyUtils.formatMoney(MoneyUtils.toAbsolute(botSum)));
        }
        hostInfo = hostInfo + "\n";
        Long totalCount = botAccountModel.getTotalCount();
        String resultsString = buildHostHistoryListInfo(botAccountModel, lang);
        String newText = String.format(I18nUtils.getMessage(LanCode.END_TEMPLATE, lang),
                chineseName(lang),
                hostInfo,
                userEndListInfo,
                totalCount,
                resultsString,
                getAdvertiseLink(lang));
        editMessageText.setText(newText);
        editMessageText.setParseMode("HTML");
        editMessageText.setDisableWebPagePreview(disableWebPreview);
        editMessageText.setReplyMarkup(buildEndKeyBord(lang));
        return editMessageText;

    }

    /**
     * Builds one block per player: title line, hand, and result lines, separated by blank lines. A
     * row without a stored title gets one derived from the account's cash.
     */
    private String buildUserEndListInfo(List<YcGameExtModel> gameModels, Map<Long, Summary> summaryMap, Locale locale) {
        StringBuilder sb = new StringBuilder();
        for (YcGameExtModel gameModel : gameModels) {
            Long userId = gameModel.getUserId();
            String title = gameModel.getTitle();
            // The cached account lookup is used only when the bet row carries no title.
            if (StringUtils.isBlank(title)) {
                AccountModel accountModel = accountService.queryAccountWithCache(userId);
                title = SystemTitle.getTitle(accountModel.getCash());
            }
            sb.append(String.format(I18nUtils.getMessage(LanCode.COMMON_TITLE, locale), gameLink, TgHtmlUtil.htmlEscape(title), TgHtmlUtil.htmlEscape(gameModel.getFirstName()), TgHtmlUtil.htmlEscape(gameModel.getLastName()))).append("\n");
            sb.append(gameModel.getSgPlayerExtraInfo().toPlayerDisplay(true, locale)).append("\n");
            // The summary is looked up by user id, so it is read only in the win branch and must
            // exist for every winning row.
            Summary summary = summaryMap.get(userId);
            // Branch order follows the row's recorded result: a win shows the returned bet and the
            // win, a revert shows the returned bet, and a lose shows the lost bet.
            if (gameModel.isWin()) {
                String win = summary.getWin();
                sb.append(String.format(
                        I18nUtils.getMessage(LanCode.BET_REFUND_TEMPLATE, locale),
                        MoneyUtils.wrapWin(MoneyUtils.formatMoney(gameModel.getBetCash())))).append("\n");
                sb.append(String.format(
                        I18nUtils.getMessage(LanCode.BOLD_WIN_TEMPLATE, locale),
                        MoneyUtils.formatMoney(win))).append("\n");
            } else if (gameModel.isRevert()) {
                sb.append(String.format(
                        I18nUtils.getMessage(LanCode.BET_REVOKE_TEMPLATE, locale),
                        MoneyUtils.wrapWin(MoneyUtils.formatMoney(gameModel.getBetCash())))).append("\n");
            } else if (gameModel.isLose()) {
                sb.append(String.format(
                        I18nUtils.getMessage(LanCode.BOLD_LOSE_TEMPLATE, locale),
                        MoneyUtils.formatMoney(gameModel.getBetCash()))).append("\n");
            }
            sb.append("\n");
        }
        // Drops the final newline of the last block. An empty list leaves the builder empty, and
        // deleteCharAt(-1) then throws StringIndexOutOfBoundsException.
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    @Data
    private static class Summary {
        private String bet;
        private String win;
        private YcResultStatus resultStatus;

        /**
         * A blank win reads as "0", so callers can add it without a null check.
         */
        public String getWin() {
            if (StringUtils.isBlank(win)) {
                return "0";
            } else {
                return win;
            }
        }

        /**
         * Money credited to the user: the bet on REVERT, bet plus win on WIN, "0" otherwise.
         */
        public String getUserMoneyBack() {
            String moneyBack = "0";
            if (this.resultStatus == YcResultStatus.REVERT) {
                moneyBack = this.bet;
            }
            if (this.resultStatus == YcResultStatus.WIN) {
                moneyBack = MoneyUtils.add(this.bet, this.win);
            }
            return moneyBack;
        }

        /**
         * Amount recorded on the bet row, taken as absolute by endGame: bet on REVERT and LOSE,
         * bet plus win on WIN, "0" if no status is set.
         */
        public String getUserMoneyTransfer() {
            String moneyTransfer = "0";
            if (this.resultStatus == YcResultStatus.REVERT) {
                moneyTransfer = this.bet;
            }
            if (this.resultStatus == YcResultStatus.WIN) {
                moneyTransfer = MoneyUtils.add(this.bet, this.win);
            }
            if (this.resultStatus == YcResultStatus.LOSE) {
                moneyTransfer = this.bet;
            }
            return moneyTransfer;
        }

        /**
         * Bot's side of the same result as a signed string: "-" plus the win on WIN, the bet on
         * LOSE, "0" on REVERT. For example, a 196 win yields "-196".
         */
        public String getBotMoneyTransfer() {
            String moneyTransfer2Bot = "0";
            if (this.resultStatus == YcResultStatus.WIN) {
                moneyTransfer2Bot = "-" + this.win;
            }
            if (this.resultStatus == YcResultStatus.LOSE) {
                moneyTransfer2Bot = this.bet;
            }
            return moneyTransfer2Bot;
        }
    }

    /**
     * Draw callback. It checks game state, membership and the time limit, then gives the player
     * the pool's first card, writing the bet row and the pool in one transactional call.
     */
    @Override
    protected void handleCallBackOnChoose(Update update, GameCallBackContext gameCallBackContext) {
        // validation
        GameModel gameModel = gameCallBackContext.getGameModel();
        Locale lang = gameModel.getLang();
        String callbackDataId = gameCallBackContext.getCallbackDataId();
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        int messageId = update.getCallbackQuery().getMessage().getMessageId();
        UserModel userModel = gameCallBackContext.getUserModel();
        Long userId = userModel.getUserId();
        String uuid = gameModel.getUuid();

        // 校验游戏状态是否为完成
        if (StringUtils.equals(gameModel.getStatus(), GameStatus.FINISHED.name())) {
            // A finished game is reported separately; any other non-RUNNING status gets the
            // not-running hint.
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.GAME_FINISHED, lang), callbackDataId));
            return;
        }

        // 校验游戏状态是否为游戏中
        if (!StringUtils.equals(gameModel.getStatus(), GameStatus.RUNNING.name())) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.GAME_NOT_RUN, lang), callbackDataId));
            return;
        }

        // The clicker must have a bet row in this game.
        YcGameModel ycGameModel = ycGameService.queryGameBet(userId, uuid);
        // 校验用户是否在游戏中
        if (ycGameModel == null) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.NOT_IN_GAME, lang), callbackDataId));
            return;
        }

        // The bot's row is looked up with the chat id as user id, matching how
        // handleCallBackOnStart created it.
        YcGameModel botGameItem = ycGameService.queryGameBet(chatId, uuid);
        // 校验机器人是否在游戏中
        if (botGameItem == null) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.BOT_NOT_IN_GAME, lang), callbackDataId));
            return;
        }


        // 校验是否已超过选择时限
        Long modifyTime = gameModel.getModifyTime();
        // The limit is measured from the game's modifyTime; at exactly 60 000 ms or more the draw
        // is refused.
        long nowTime = System.currentTimeMillis();
        long timeElapsed = nowTime - modifyTime;
        if (timeElapsed >= (long) chooseTimeLimitInSecond() * 1000) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.ALREADY_END, lang), callbackDataId));
            return;
        }
        // Whole seconds left, rounded down. For example, 12 500 ms elapsed gives (60000 - 12500) /
        // 1000 = 47.
        long countDown = ((long) chooseTimeLimitInSecond() * 1000 - timeElapsed) / 1000;

        // move user stage from bet finished to choose
        if (StringUtils.equals(ycGameModel.getStage(), YcGameStage.BET_FINISH.name())) {
            // The first draw moves the player's row from BET_FINISH to CHOOSE. Later draws find it
            // already in CHOOSE and skip the move.
            if (!ycGameService.updateStagesByUuid(userId, uuid, YcGameStage.CHOOSE, YcGameStage.BET_FINISH)) {
                sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.CHOOSE_FAILED, lang), callbackDataId));
                return;
            }
        }
        SgPlayerExtraInfo sgPlayerExtraInfo = ycGameModel.getSgPlayerExtraInfo();
        // check if user got three pokers
        if (sgPlayerExtraInfo.isThee()) {
            // A player who already holds three cards is told so and gets no further card.
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.SG_THREE_CARDS_TAKE, lang), callbackDataId));
            return;
        }

        // Takes the first card of the stored pool and keeps the rest as the new pool JSON. An
        // empty pool makes get(0) throw before the try block.
        String oldGameExtra = gameModel.getExtraInfo();
        List<String> wholePokers = gameModel.toSgPokers();
        String newPoker = wholePokers.get(0);
        List<String> newWholePokers = wholePokers.subList(1, wholePokers.size());
        String newGameExtra = GsonUtils.toJsonString(newWholePokers);
        // addPoker below changes only the in-memory hand. If the transactional call fails, nothing
        // is written and the player is told the draw failed.
        Integer oldVersion = ycGameModel.getVersion();

        // update user info
        sgPlayerExtraInfo.addPoker(newPoker);

        try {
            // The bet row write passes the version read earlier, and the pool write passes the old
            // JSON, so two draws racing on the same game cannot both commit.
            transactionService.transactionalCall(() -> {
                if (!ycGameService.updateChooseAndExtraInfoOnChooseStage(userId, uuid,
                        sgPlayerExtraInfo.toChooseValue(), sgPlayerExtraInfo.toJson(), oldVersion + 1, oldVersion)) {
                    throw new RuntimeException("变更游戏押注的额外信息失败");
                }
                if (!gameService.updateExtraInfo(uuid, newGameExtra, oldGameExtra)) {
                    throw new RuntimeException("变更游戏押注的牌库信息失败");
                }
                // The edit is sent asynchronously inside the transactional call, with the
                // countdown computed before it; the answer then shows the new card.
                sender.editAsync(buildEditMessage(chatId, messageId, uuid, String.valueOf(countDown)));
                sender.answer(buildAnswer(String.format(I18nUtils.getMessage(LanCode.GAME_GOT_NEW_CARD_SUCCESS, lang), sgPlayerExtraInfo.newCardDisplay()), callbackDataId));
            });
        } catch (Exception e) {
            log.warn("要牌失败", e);
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.GAME_WANT_FAILED, lang), callbackDataId));
        }

    }

    /**
     * Running-game player list: title line and hand with toPlayerDisplay(false) per player. An
     * empty list throws on the final deleteCharAt, as in buildUserEndListInfo.
     */
    @Override
    protected String buildUserChooseListInfo(List<YcGameExtModel> gameModels, Locale locale) {
        StringBuilder sb = new StringBuilder();
        for (YcGameExtModel gameModel : gameModels) {
            Long userId = gameModel.getUserId();
            String title = gameModel.getTitle();
            if (StringUtils.isBlank(title)) {
                AccountModel accountModel = accountService.queryAccountWithCache(userId);
                title = SystemTitle.getTitle(accountModel.getCash());
            }
            title = TgHtmlUtil.htmlEscape(title);
            sb.append(String.format(I18nUtils.getMessage(LanCode.COMMON_TITLE, locale), gameLink, title, TgHtmlUtil.htmlEscape(gameModel.getFirstName()), TgHtmlUtil.htmlEscape(gameModel.getLastName()))).append("\n");
            sb.append(gameModel.getSgPlayerExtraInfo().toPlayerDisplay(false, locale)).append("\n");
            sb.append("\n");
        }
        // Removes the last of the two trailing newlines.
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * 60 seconds: shown as the countdown when the game starts, the cutoff for draws, and the point
     * after which settling no longer waits for three cards.
     */
    @Override
    protected int chooseTimeLimitInSecond() {
        return 60;
    }

    @Override
    protected String buildHistoryListInfo(List<YcResultModel> ycResultModels, Locale locale) {
        return null;
    }

    /**
     * Three keyboard rows: the draw button carrying the game uuid, a row with balance and sign-in
     * buttons, and the settle button carrying the uuid.
     */
    @Override
    protected InlineKeyboardMarkup buildChooseKeyBord(String uuid, Locale locale) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();

        rowsInline.add(createButtonRow(
                ButtonMsg.SG_WANT.generatePairWithUuid(ButtonMsg.SG_WANT.getName() + I18nUtils.getMessage(LanCode.TWENTY_ONE_WANT, locale), uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.CHECK_BALANCE.generatePairWithName(ButtonMsg.CHECK_BALANCE.getName() + I18nUtils.getMessage(LanCode.CHECK_BALANCE, locale)),
                ButtonMsg.SIGN_MONEY.generatePairWithName(ButtonMsg.SIGN_MONEY.getName() + I18nUtils.getMessage(LanCode.SIGN_MONEY, locale))
        ));
        rowsInline.add(createButtonRow(ButtonMsg.END_GAME.generatePair(ButtonMsg.END_GAME.getName() + I18nUtils.getMessage(LanCode.SETTLE_GAME, locale), uuid)));

        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    /**
     * The button that routes to handleCallBackOnChoose for this game.
     */
    @Override
    protected ButtonMsg chooseButton() {
        return ButtonMsg.SG_WANT;
    }

    @Override
    protected GameType gameType() {
        return GameType.SG;
    }
}

/*
 * Runs a group twenty-one card game on Telegram. extraProcess or preStartExtraProcess posts the
 * game message and records a WAIT game, handleCallBackOnStart deals cards and moves the game to
 * RUNNING, handleCallBackOnChoose applies each player's button press during a 60-second window,
 * and endGame lets the dealer draw and settles the money. The deck lives as JSON in the game's
 * extra info, each player's hand lives in that player's bet row, and the dealer has its own bet
 * row keyed by the chat id, found elsewhere by a negative user id. Most writes are compare-and-set
 * against the old cash, old JSON or row version inside a transaction, so a stale read makes the
 * step throw and roll back.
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
import com.brabevia.game_bot.games.entity.twentyone.TwentyOneGameExtraInfo;
import com.brabevia.game_bot.games.entity.twentyone.TwentyOneHostExtraInfo;
import com.brabevia.game_bot.games.entity.twentyone.TwentyOnePlayerExtraInfo;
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
import com.brabevia.game_bot.utils.MoneyUtils;
import com.brabevia.game_bot.utils.RetryUtil;
import com.brabevia.game_bot.utils.SystemTitle;
import com.brabevia.game_bot.utils.TgHtmlUtil;
import com.brabevia.game_bot.utils.UuidUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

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
 * 炸二十一点游戏
 */
@Component
public class TwentyOneGame extends BaseGameOnGroup implements Game {
    private static final Logger log = LoggerFactory.getLogger(TwentyOneGame.class);
    /**
     * Unicode escape put in front of the drawn card's text in the answer to a successful hit.
     */
    private String pokerIcon = "\uD83C\uDCCF";
    /**
     * Opens a game from a chat command: it ensures the chat's bot account for this game type
     * exists, sends the start message whose buttons carry a fresh uuid, then records the game with
     * a new deck. The game is created after the send because it stores the sent message's id,
     * which later callbacks use to edit that same message.
     */
    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        Long chatId = update.getMessage().getChatId();
        String type = gameType().getType();
        accountService.initBotAccount(chatId, type);
        String uuid = UuidUtils.generateUUID();
        User user = update.getMessage().getFrom();
        Long userId = user.getId();
        final Locale lang = getLang(userId, chatId);
        setHeaderInfo(responseMsg, lang);
        responseMsg.setReplyMarkup(buildCommonKeyBord(uuid, lang));
        Message send = sender.send(responseMsg);
        // A fresh deck serialized as the game's extra info; later steps read it back with
        // to21Extra and save it with the old JSON as the expected value.
        TwentyOneGameExtraInfo init = TwentyOneGameExtraInfo.init();
        Integer messageId = send.getMessageId();
        gameService.createGame(userId, uuid, gameType().getType(), init.toJson(), chatId, messageId, lang);
    }

    /**
     * Same setup as extraProcess but driven by a callback context, with the send and the game
     * record inside one transactional call. Any failure is logged with the uuid and rethrown as a
     * RuntimeException, so the caller sees it.
     */
    @Override
    protected void preStartExtraProcess(SendMessage responseMsg, GameCallBackContext gameCallBackContext) {
        final String uuid = gameCallBackContext.getUuid();
        final Locale locale = gameCallBackContext.getLocale();
        responseMsg.setReplyMarkup(buildCommonKeyBord(uuid, locale));
        final long userId = gameCallBackContext.getUserModel().getUserId();
        final long chatId = gameCallBackContext.getChatId();
        accountService.initBotAccount(chatId, gameType().getType());
        try {
            // The send runs inside the transactional call because createGame needs the returned
            // message id.
            transactionService.transactionalCall(() -> {
                TwentyOneGameExtraInfo init = TwentyOneGameExtraInfo.init();
                Message messageBody = sender.send(responseMsg);
                gameService.createGame(userId, uuid, gameType().getType(), init.toJson(), chatId, messageBody.getMessageId(), locale);
            });
        } catch (Exception e) {
            log.error("error occurs while prestart game of uuid = " + uuid, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Participant cap of 10 handed to the base game.
     */
    @Override
    protected int participantsLimit() {
        return 10;
    }

    /**
     * End time span of 1000 ms; handleCallBackOnStart shows it divided by 1000 in its wait hint.
     */
    @Override
    protected Long timeSpanOfEnd() {
        return 1000L;
    }

    /**
     * Settles the round when the end button is pressed. Rows with a positive user id are players
     * and the first negative one is the dealer; a missing dealer row throws. The dealer draws from
     * the saved deck, then under a per-uuid lock and one transaction each player is judged, paid
     * and closed, the bot account absorbs the net sum, the dealer row and deck are saved, the game
     * is ended and the message is edited to the result view.
     */
    @Override
    protected void endGame(String uuid, List<YcGameExtModel> gameExtModels, Update update) {
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        Integer messageId = update.getCallbackQuery().getMessage().getMessageId();
        String callbackDataId = update.getCallbackQuery().getId();
        GameModel gameModel = gameService.queryByUuid(uuid);
        final Locale lang = gameModel.getLang();
        List<YcGameExtModel> guests = gameExtModels.stream()
                .filter(model -> model.getUserId() > 0)
                .collect(Collectors.toList());
        YcGameExtModel host = gameExtModels.stream()
                .filter(model -> model.getUserId() < 0)
                .findFirst()
                .orElseThrow(RuntimeException::new);
        Long modifyTime = gameModel.getModifyTime();
        long now = System.currentTimeMillis();
        long elapsedTime = now - modifyTime;
        // Ending early is refused while the 60-second choose window, counted from the game's
        // modify time, is still open and some player has not stood on every hand. Example: 30 s in
        // with one player still drawing gives the stand hint; after 60 s settlement goes ahead
        // even if players never stood.
        if (elapsedTime <= (long) chooseTimeLimitInSecond() * 1000
                && guests.stream().map(YcGameModel::get21PlayerExtraInfo).anyMatch(x -> !x.isAllStop())) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.GAME_FOR_EVERYONE_TO_STAND, lang), callbackDataId));
            return;
        }
        String gameExtraInfo = gameModel.getExtraInfo();
        // Deck and dealer hand are loaded before taking the lock; the deck JSON read here is the
        // expected value when the deck is saved, so a deck changed in between makes that save fail
        // and the whole settlement roll back.
        TwentyOneGameExtraInfo twentyOneGameExtraInfo = gameModel.to21Extra();
        Integer botOldVersion = host.getVersion();
        TwentyOneHostExtraInfo hostExtraInfo = host.get21HostExtraInfo();
        // The dealer completes its hand from the in-memory deck; nothing is persisted until the
        // transaction below.
        hostExtraInfo.takeCards(twentyOneGameExtraInfo);
        // Single-element array so the lambdas can accumulate the bot's net money; it starts at
        // "0".
        String[] botTotalWin = new String[]{"0"};
        // The lock serializes concurrent end presses for the same uuid, and the ended check inside
        // it makes a repeated press return without settling twice.
        GameLock.syncCall(uuid, () -> {
            if (isUuidEnd(uuid)) { //幂等返回
                return;
            }
            transactionService.transactionalCall(() -> {
                // Players are settled in ascending user id order.
                guests.sort(Comparator.comparing(YcGameModel::getUserId));
                for (YcGameExtModel ycGameExtModel : guests) {
                    Long betUserId = ycGameExtModel.getUserId();
                    Integer version = ycGameExtModel.getVersion();
                    TwentyOnePlayerExtraInfo playerExtraInfo = ycGameExtModel.get21PlayerExtraInfo();
                    // judge compares the player's hands with the dealer's and fills in the money
                    // to credit back; only a positive amount touches the account, with the old
                    // balance as the expected value.
                    playerExtraInfo.judge(hostExtraInfo);
                    String backMoney = playerExtraInfo.getUserMoneyBack();
                    if (MoneyUtils.isBigThan(backMoney, "0")) {
                        AccountModel accountModel = accountService.queryAccount(betUserId);
                        String oldCash = accountModel.getCash();
                        String newCash = MoneyUtils.add(oldCash, backMoney);
                        if (!accountService.updateAccount(betUserId, newCash, oldCash)) {
                            throw new RuntimeException("更新用户账户失败");
                        }
                    }
                    //胜利状态
                    YcResultStatus resultStatus = playerExtraInfo.calculateTotalResult();
                    updatePlayCount(betUserId, resultStatus);
                    // Versioned write of the judged hand; if the row changed since it was read the
                    // version no longer matches, this throws and every payout above rolls back.
                    if (!ycGameService.updateExtraInfo(betUserId, uuid, playerExtraInfo.toJson(), version + 1, version)) {
                        throw new RuntimeException("更新yc game extra info 失败");
                    }
                    if (!ycGameService.endGame(betUserId, uuid, resultStatus, playerExtraInfo.calculateTotalUserMoneyTransfer())) {
                        throw new RuntimeException("结束yc game bet失败");
                    }
                    // The bot's net is the sum of each player's bot-side transfer. Example:
                    // transfers of "-100" and "50" leave "-50", so the bot account drops by 50 and
                    // the dealer row ends as LOSE.
                    botTotalWin[0] = MoneyUtils.add(botTotalWin[0], playerExtraInfo.calculateTotalBotMoneyTransfer());
                }
                // The bot account for this chat and game type is updated with its old cash as the
                // expected value, then updateWinCount records the net.
                BotAccountModel botAccountModel = accountService.queryBotAccount(chatId, gameType().getType());
                String oldBotCash = botAccountModel.getCash();
                String newBotCash = MoneyUtils.add(oldBotCash, botTotalWin[0]);
                if (!botAccountModel.updateBotAccount(newBotCash, oldBotCash)) {
                    throw new RuntimeException("更新机器人账户信息失败");
                }
                if (!botAccountModel.updateWinCount(botTotalWin[0])) {
                    throw new RuntimeException("更新机器游玩记录信息失败");
                }
                // The dealer row is saved with its final hand, using the version read before the
                // lock.
                if (!ycGameService.updateChooseAndExtraInfoOnBetFinishedStage(chatId, uuid, hostExtraInfo.toChoose(), hostExtraInfo.toJson(), botOldVersion + 1, botOldVersion)) {
                    throw new RuntimeException("更新庄的游戏条目信息失败");
                }
                // Only a positive net is a bot WIN; a zero net is recorded as LOSE here, while the
                // result message shows it as a draw.
                YcResultStatus botResult = MoneyUtils.isBigThan(botTotalWin[0], "0") ? YcResultStatus.WIN : YcResultStatus.LOSE;
                if (!ycGameService.endGame(chatId, uuid, botResult, botTotalWin[0])) {
                    throw new RuntimeException("更新庄的游戏条目信息失败");
                }
                // 更新牌库
                if (!gameService.updateExtraInfo(uuid, twentyOneGameExtraInfo.toJson(), gameExtraInfo)) {
                    throw new RuntimeException("更新21点的牌库信息失败 uuid = " + uuid);
                }
                if (!gameService.endGame(uuid)) {
                    throw new RuntimeException("结束yc game失败");
                }
                // The result edit is retried with the default policy and is issued from inside the
                // transaction, after all rows above are written.
                RetryUtil.executeWithDefaultRetry(() -> {
                    sender.editSync(buildEditMessageForEnd(chatId, messageId, uuid, botTotalWin[0]));
                });
                sendReplyToEndGame(chatId, messageId, uuid);
            });
        });
        // Runs after the lock is released, and is also reached when the ended check returned
        // early.
        sendGameActivity(chatId, messageId, uuid);
    }

    /**
     * Builds the final message: it reloads every row for the uuid, lists players in row id order,
     * shows the dealer's final hand with a win, draw or lose line for the bot's net sum, then the
     * bot's total count and history in END_TEMPLATE. Throws if the uuid has no rows, the dealer
     * row is missing or the chat has no bot account.
     */
    private EditMessageText buildEditMessageForEnd(long chatId, int messageId, String uuidStr, String botSum) {
        List<YcGameExtModel> gameModels = ycGameService.listAllByUuid(uuidStr);
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(gameModels), "下注信息为空");
        List<YcGameExtModel> guests = gameModels.stream()
                .filter(model -> model.getUserId() > 0)
                .collect(Collectors.toList());
        guests.sort(Comparator.comparing(YcGameModel::getId));
        EditMessageText editMessageText = new EditMessageText();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);
        final Locale lang = getLang(uuidStr);
        String userEndListInfo = buildUserEndListInfo(guests, lang);
        YcGameExtModel host = gameModels.stream()
                .filter(model -> model.getUserId() < 0)
                .findFirst()
                .orElseThrow(RuntimeException::new);
        BotAccountModel botAccountModel = accountService.queryBotAccount(chatId, gameType().getType());
        Preconditions.checkNotNull(botAccountModel, "bot account is null of chatId = " + chatId);
        String displayName = botAccountModel.getDisplayName(lang);
        String hostDisplay = host.get21HostExtraInfo().toEndDisplay(lang);
        String hostInfo = displayName + "：" + "\n" + hostDisplay;
        // Example: botSum "30" shows a win of 30, exactly "0" shows a draw, and "-30" shows a loss
        // of 30 through toAbsolute; the draw check is a plain string comparison.
        if (MoneyUtils.isBigThan(botSum, "0")) {
            hostInfo += "\n" + String.format(I18nUtils.getMessage(LanCode.BOLD_WIN_TEMPLATE, lang), MoneyUtils.formatMoney(botSum));
        } else if (botSum.equals("0")) {
            hostInfo += "\n" + I18nUtils.getMessage(LanCode.BOLD_DRAW_TEMPLATE, lang);
        } else {
            hostInfo += "\n" + String.format(I18nUtils.getMessage(LanCode.BOLD_LOSE_TEMPLATE, lang), MoneyUtils.formatMoney(MoneyUtils.toAbsolute(botSum)));
        }
        hostInfo += "\n";
        Long totalCount = botAccountModel.getTotalCount();
        String resultsString = buildHostHistoryListInfo(botAccountModel, lang);
        // Argument order must match the END_TEMPLATE placeholders: game name, dealer block, player
        // list, total count, history, advertise link.
        String newText = String.format(I18nUtils.getMessage(LanCode.END_TEMPLATE, lang), chineseName(lang), hostInfo, userEndListInfo, totalCount, resultsString, getAdvertiseLink(lang));
        editMessageText.setText(newText);
        // HTML parse mode is why player names and titles are escaped before they go into the text.
        editMessageText.setParseMode("HTML");
        editMessageText.setDisableWebPagePreview(disableWebPreview);
        editMessageText.setReplyMarkup(buildEndKeyBord(lang));
        return editMessageText;
    }

    /**
     * Builds one block per player for the result message: a linked title, the escaped first and
     * last name, then the hand's end display. A blank stored title is replaced by one derived from
     * the player's current cash through the cached account lookup.
     */
    private String buildUserEndListInfo(List<YcGameExtModel> gameModels, Locale locale) {
        StringBuilder sb = new StringBuilder();
        for (YcGameExtModel gameModel : gameModels) {
            Long betUserId = gameModel.getUserId();
            String firstName = gameModel.getFirstName();
            String lastName = gameModel.getLastName();
            String title = gameModel.getTitle();
            if (StringUtils.isBlank(title)) {
                AccountModel accountModel = accountService.queryAccountWithCache(betUserId);
                title = SystemTitle.getTitle(accountModel.getCash());
            }
            firstName = TgHtmlUtil.htmlEscape(firstName);
            lastName = TgHtmlUtil.htmlEscape(lastName);
            title = TgHtmlUtil.htmlEscape(title);
            sb.append(String.format("【%s】%s %s：\n",
                    "<a href=\"" + gameLink + "\">" + title + "</a>", firstName, lastName));
            TwentyOnePlayerExtraInfo playerExtraInfo = gameModel.get21PlayerExtraInfo();
            sb.append(playerExtraInfo.toEndDisplay(locale));
        }
        return sb.toString();
    }

    /**
     * Starts the round on the start button. It refuses when no one has bet, or when the newest bet
     * row changed within the last 6 seconds. Otherwise, in one transaction, it moves every row
     * from BET to BET_FINISH, deals each player from the shared deck, creates the dealer row under
     * the chat id with bet "0", moves the game from WAIT to RUNNING and saves the deck. Failures
     * are only logged, and no callback answer is sent then.
     */
    @Override
    protected void handleCallBackOnStart(Update update, GameCallBackContext gameCallBackContext) {
        GameModel gameModel = gameCallBackContext.getGameModel();
        String callbackDataId = gameCallBackContext.getCallbackDataId();
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        int messageId = update.getCallbackQuery().getMessage().getMessageId();
        String uuid = gameModel.getUuid();
        final Locale lang = gameModel.getLang();
        Integer participants = gameModel.getParticipants();
        List<YcGameExtModel> ycGameExtModels = ycGameService.listAllByUuid(uuid);
        if (CollectionUtils.isEmpty(ycGameExtModels)) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.HINT_NO_ONE_BETS, lang), callbackDataId));
            return;
        }
        long now = System.currentTimeMillis();
        YcGameExtModel ycGameExtModel = ycGameExtModels.stream()
                .max(Comparator.comparing(YcGameModel::getModifyTime))
                .get();
        long lastModifyTime = ycGameExtModel.getModifyTime();
        long timeElapsed = now - lastModifyTime;
        // Example: a newest bet 4,000 ms ago gives the wait hint; 7,000 ms ago lets the start
        // proceed.
        if (timeElapsed <= 6 * 1000) {
            sender.answer(buildAnswer(String.format(I18nUtils.getMessage(LanCode.WAIT_FOR_EVERYONE_TO_START, lang),
                    MoneyUtils.divideToFormat(timeSpanOfEnd(), 1000L)), callbackDataId));
            return;
        }
        try {
            String oldExtraInfo = gameModel.getExtraInfo();
            TwentyOneGameExtraInfo twentyOneGameExtraInfo = gameModel.to21Extra();
            transactionService.transactionalCall(() -> {
                int size = ycGameExtModels.size();
                int updateCount = ycGameService.updateStagesByUuid(uuid, YcGameStage.BET_FINISH, YcGameStage.BET);
                // Both checks throw IllegalArgumentException and roll back the stage change when a
                // row was not in BET or the stored participant count differs from the rows
                // updated. Example: 3 rows and participants 3, but only 2 rows in BET, give
                // updateCount 2 and a rollback.
                Preconditions.checkArgument(size == updateCount, "更新yc游戏状态到投注结束失败：" + uuid);
                Preconditions.checkArgument(participants == updateCount, "更新yc游戏状态到投注结束失败：" + uuid);
                for (int i = 0; i < ycGameExtModels.size(); i++) {
                    YcGameExtModel extModel = ycGameExtModels.get(i);
                    Integer oldVersion = extModel.getVersion();
                    Integer newVersion = oldVersion + 1;
                    Long betUserId = extModel.getUserId();
                    String betCash = extModel.getBetCash();
                    // Each init draws from the same in-memory deck, so players receive cards in
                    // list order and the deck is written once at the end with the pre-start JSON
                    // as the expected value.
                    TwentyOnePlayerExtraInfo initPlayer = TwentyOnePlayerExtraInfo.init(twentyOneGameExtraInfo, betCash);
                    if (!ycGameService.updateChooseAndExtraInfoOnBetFinishedStage(betUserId, uuid, initPlayer.toChoose(), initPlayer.toJson(), newVersion, oldVersion)) {
                        throw new RuntimeException("游戏启动的时候初始化每个押注信息中的扑克牌信息失败");
                    }
                }
                TwentyOneHostExtraInfo initHost = TwentyOneHostExtraInfo.init(twentyOneGameExtraInfo);
                // The dealer row's user id is the chat id; other methods find it by a negative
                // user id or by querying with the chat id.
                ycGameService.createGameBetFinish(chatId, uuid, initHost.toChoose(), "0", initHost.toJson());
                GameStatus oldStatus = GameStatus.WAIT;
                GameStatus newStatus = GameStatus.RUNNING;
                // Participants are passed as both the new and the old value; only the status moves
                // from WAIT to RUNNING.
                if (!gameService.updateStatusAndParticipants(uuid, newStatus, oldStatus, participants, participants)) {
                    throw new RuntimeException("更新yc游戏状态失败：" + uuid);
                }
                if (!gameService.updateExtraInfo(uuid, twentyOneGameExtraInfo.toJson(), oldExtraInfo)) {
                    throw new RuntimeException("更新炸二十一点游戏Poker信息失败：" + uuid);
                }
                RetryUtil.executeWithDefaultRetry(() -> {
                    // The first in-game view shows the full 60-second window.
                    sender.editSync(buildEditMessage(chatId, messageId, uuid, chooseTimeLimitInSecond() + ""));
                });
            });
        } catch (Exception e) {
            log.error("21 game start failed: ", e);
        }
    }

    /**
     * Length of the choose window in seconds, 60. It bounds button presses in
     * handleCallBackOnChoose, the countdown they show, the first in-game view and endGame's
     * early-end guard.
     */
    @Override
    protected int chooseTimeLimitInSecond() {
        return 60;
    }

    /**
     * Builds the in-game view: players in row id order with their current hands, the dealer with
     * its choose-stage display, the seconds left, the bot's total count and history, and the
     * choose keyboard. Throws if the uuid has no rows, the dealer row is missing or the chat has
     * no bot account.
     */
    @Override
    protected EditMessageText buildEditMessage(long chatId, int messageId, String uuidStr, String leftTimeInSeconds) {
        List<YcGameExtModel> gameModels = ycGameService.listAllByUuid(uuidStr);
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(gameModels), "下注信息为空");
        List<YcGameExtModel> guests = gameModels.stream()
                .filter(model -> model.getUserId() > 0)
                .collect(Collectors.toList());
        YcGameExtModel host = gameModels.stream()
                .filter(model -> model.getUserId() < 0)
                .findFirst()
                .orElseThrow(RuntimeException::new);
        guests.sort(Comparator.comparing(YcGameModel::getId));
        EditMessageText editMessageText = new EditMessageText();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);
        final Locale lang = getLang(uuidStr);
        String userBetListInfo = buildUserChooseListInfo(guests, lang);
        BotAccountModel botAccountModel = accountService.queryBotAccount(chatId, gameType().getType());
        Preconditions.checkNotNull(botAccountModel, "bot account is null of chatId = " + chatId);
        String displayName = botAccountModel.getDisplayName(lang);
        TwentyOneHostExtraInfo hostExtraInfo = host.get21HostExtraInfo();
        String hostInfo = displayName + "：" + "\n" + hostExtraInfo.toChooseDisplay(lang);
        Long totalCount = botAccountModel.getTotalCount();
        String resultsString = buildHostHistoryListInfo(botAccountModel, lang);
        // Arguments follow PLAY_TEMPLATE_WITH_HOSTS: game name, seconds left, dealer block, player
        // list, total count, history, advertise link.
        String newText = String.format(I18nUtils.getMessage(LanCode.PLAY_TEMPLATE_WITH_HOSTS, lang), chineseName(lang), leftTimeInSeconds, hostInfo, userBetListInfo, totalCount, resultsString, getAdvertiseLink(lang));
        editMessageText.setText(newText);
        editMessageText.setParseMode("HTML");
        editMessageText.setDisableWebPagePreview(disableWebPreview);
        editMessageText.setReplyMarkup(buildChooseKeyBord(uuidStr, lang));
        return editMessageText;
    }

    /**
     * Player list for the in-game view: the same title fallback and HTML escaping as the result
     * list, but it uses the COMMON_TITLE template and each hand's choose display.
     */
    @Override
    protected String buildUserChooseListInfo(List<YcGameExtModel> gameModels, Locale locale) {
        StringBuilder sb = new StringBuilder();
        for (YcGameExtModel gameModel : gameModels) {
            Long userId = gameModel.getUserId();
            String firstName = gameModel.getFirstName();
            String lastName = gameModel.getLastName();
            String title = gameModel.getTitle();
            if (StringUtils.isBlank(title)) {
                AccountModel accountModel = accountService.queryAccountWithCache(userId);
                title = SystemTitle.getTitle(accountModel.getCash());
            }
            firstName = TgHtmlUtil.htmlEscape(firstName);
            lastName = TgHtmlUtil.htmlEscape(lastName);
            title = TgHtmlUtil.htmlEscape(title);
            sb.append(String.format(I18nUtils.getMessage(LanCode.COMMON_TITLE, locale), gameLink, title, firstName, lastName)).append("\n");
            TwentyOnePlayerExtraInfo playerExtraInfo = gameModel.get21PlayerExtraInfo();
            sb.append(playerExtraInfo.toChooseDisplay(locale));
        }
        return sb.toString();
    }

    /**
     * This game adds no per-result history text; the views use buildHostHistoryListInfo for the
     * bot's record.
     */
    @Override
    protected String buildHistoryListInfo(List<YcResultModel> ycResultModels, Locale locale) {
        return "";
    }

    /**
     * Handles one player's button during the round. Guards run in order: game finished, game not
     * running, player has no bet row, dealer row missing, dealer not holding exactly one card, or
     * 60 s passed since the game's modify time; each answers a hint and returns. The first valid
     * press moves the player's row from BET_FINISH to CHOOSE. The button value then picks stand,
     * protect, double or super double, or split, and any other value is a hit; money and deck
     * changes are compare-and-set writes in one transaction per action.
     */
    @Override
    protected void handleCallBackOnChoose(Update update, GameCallBackContext gameCallBackContext) {
        GameModel gameModel = gameCallBackContext.getGameModel();
        final Locale lang = gameModel.getLang();
        String callbackDataId = gameCallBackContext.getCallbackDataId();
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        int messageId = update.getCallbackQuery().getMessage().getMessageId();
        String chooseValue = gameCallBackContext.getChooseValue();
        UserModel userModel = gameCallBackContext.getUserModel();
        Long userId = userModel.getUserId();
        String uuid = gameModel.getUuid();
        if (StringUtils.equals(gameModel.getStatus(), GameStatus.FINISHED.name())) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.GAME_FINISHED, lang), callbackDataId));
            return;
        }
        if (!StringUtils.equals(gameModel.getStatus(), GameStatus.RUNNING.name())) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.GAME_NOT_RUN, lang), callbackDataId));
            return;
        }
        YcGameModel ycGameModel = ycGameService.queryGameBet(userId, uuid);
        if (ycGameModel == null) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.NOT_IN_GAME, lang), callbackDataId));
            return;
        }
        YcGameModel botGameItem = ycGameService.queryGameBet(chatId, uuid);
        if (botGameItem == null) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.BOT_NOT_IN_GAME, lang), callbackDataId));
            return;
        }
        TwentyOneHostExtraInfo hostExtraInfo = botGameItem.get21HostExtraInfo();
        List<String> botPokers = hostExtraInfo.getPokersOne();
        // The dealer must hold exactly one card during the choose stage; endGame draws the rest.
        if (CollectionUtils.isEmpty(botPokers) || botPokers.size() != 1) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.BOT_CHOOSE_WRONG, lang), callbackDataId));
            return;
        }
        Long modifyTime = gameModel.getModifyTime();
        long nowTime = System.currentTimeMillis();
        long timeElapsed = nowTime - modifyTime;
        if (timeElapsed >= (long) chooseTimeLimitInSecond() * 1000) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.ALREADY_END, lang), callbackDataId));
            return;
        }
        // Remaining seconds, rounded down. Example: 12,345 ms elapsed gives (60,000 - 12,345) /
        // 1000 = 47.
        long countDown = ((long) chooseTimeLimitInSecond() * 1000 - timeElapsed) / 1000; //将毫秒转换为秒
        if (StringUtils.equals(ycGameModel.getStage(), YcGameStage.BET_FINISH.name())) {
            // If another press already moved the row to CHOOSE, this compare-and-set fails and the
            // press is answered as failed.
            if (!ycGameService.updateStagesByUuid(userId, uuid, YcGameStage.CHOOSE, YcGameStage.BET_FINISH)) {
                sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.CHOOSE_FAILED, lang), callbackDataId));
                return;
            }
        }
        Integer oldVersion = ycGameModel.getVersion();
        TwentyOnePlayerExtraInfo playerExtraInfo = ycGameModel.get21PlayerExtraInfo();
        // 停牌
        if (ButtonMsg.TWENTY_ONE_STOP.getValue().equals(chooseValue)) {
            // stopCard reports whether anything changed; the row is written only when it did, and
            // a failed write both answers and throws out of the handler.
            boolean stopped = playerExtraInfo.stopCard();
            if (stopped && !ycGameService.updateExtraInfo(userId, uuid, playerExtraInfo.toJson(), oldVersion + 1, oldVersion)) {
                sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.GAME_STOP_FAILED, lang), callbackDataId));
                throw new RuntimeException("变更游戏押注的额外信息失败");
            }
            // The view is refreshed and success is answered even when the player had already
            // stood.
            sender.editAsync(buildEditMessage(chatId, messageId, uuid, String.valueOf(countDown)));
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.HAVE_STOP_CARD_SUCCESS, lang), callbackDataId));
            return;
        }
        // The balance comes from the user model in the callback context and is the expected old
        // value in every cash update below.
        String oldCash = userModel.getAccount().getCash();
        String oldGameExtra = gameModel.getExtraInfo();
        TwentyOneGameExtraInfo twentyOneGameExtraInfo = gameModel.to21Extra();
        String betCash = ycGameModel.getBetCash();
        // 保牌
        if (ButtonMsg.TWENTY_ONE_PROTECT.getValue().equals(chooseValue)) {
            // Protect needs a dealer card that may be an ace and a hand not yet acted on.
            if (!hostExtraInfo.isPotentialAcePoker()) {
                sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.TWENTY_ONE_CANT_PROTECT, lang), callbackDataId));
                return;
            }
            if (!playerExtraInfo.isInitialState()) {
                sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.HAVE_STOP_CARD_CANT_PROTECT, lang), callbackDataId));
                return;
            }
            // Costs half the bet, floored. Example: bet "101" costs "50"; bet "1" costs "0", which
            // is refused like an insufficient balance.
            String halfBetCash = MoneyUtils.floorDivideInt(betCash, "2");
            if (MoneyUtils.isSmallOrEqual(halfBetCash, "0") || MoneyUtils.isSmall(oldCash, halfBetCash)) {
                sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.TWENTY_ONE_PROTECT_MONEY_NOT_ENOUGH, lang), callbackDataId));
                return;
            }
            String newCash = MoneyUtils.subtract(oldCash, halfBetCash);
            // The hand is marked protected in memory first; if the transaction fails the change is
            // never saved, since only the JSON written inside it persists.
            playerExtraInfo.protectPlayer(halfBetCash);
            try {
                transactionService.transactionalCall(() -> {
                    if (!accountService.updateAccount(userId, newCash, oldCash)) {
                        throw new RuntimeException("更新账户余额失败");
                    }
                    if (!ycGameService.updateExtraInfoOnChooseStage(userId, uuid, playerExtraInfo.toJson(), oldVersion + 1, oldVersion)) {
                        throw new RuntimeException("变更游戏押注的额外信息失败");
                    }
                });
            } catch (Exception e) {
                log.error("21点保牌失败", e);
                sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.TWENTY_ONE_PROTECT_FAILED, lang), callbackDataId));
                return;
            }
            // After a protect the view is not re-edited; only the callback is answered.
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.TWENTY_ONE_PROTECT_SUCCESS, lang), callbackDataId));
            return;
        }
        // 倍投
        if (ButtonMsg.TWENTY_ONE_DOUBLE.getValue().equals(chooseValue) || ButtonMsg.TWENTY_ONE_SUPER_DOUBLE.getValue().equals(chooseValue)) {
            // 停牌的不能加倍投注
            if (playerExtraInfo.isAllStop()) {
                // A stood hand is answered with the stand-success text rather than an error.
                sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.HAVE_STOP_CARD_SUCCESS, lang), callbackDataId));
                return;
            }
            // 当前不是两张牌不能加倍
            if (!playerExtraInfo.isCurrentTwoCard()) {
                sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.TWENTY_ONE_DOUBLE_RULE, lang), callbackDataId));
                return;
            }
            // The extra stake is the current hand's bet for double and three times it for super
            // double. Example: a hand bet of 20 adds 20 or 60, and the row's total bet grows by
            // the same amount.
            String eachPokerBetCash = playerExtraInfo.getCurrentPokerBetCash();
            String newAddBetCash = "0";
            if (ButtonMsg.TWENTY_ONE_DOUBLE.getValue().equals(chooseValue)) {
                newAddBetCash = eachPokerBetCash;
            } else if (ButtonMsg.TWENTY_ONE_SUPER_DOUBLE.getValue().equals(chooseValue)) {
                newAddBetCash = MoneyUtils.multiplyDecimal(eachPokerBetCash, "3");
            }
            if (MoneyUtils.isSmall(oldCash, newAddBetCash)) {
                sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.DOUBLE_MONEY_NOT_ENOUGH, lang), callbackDataId));
                return;
            }
            String newAddBetCash2Use = newAddBetCash;
            try {
                String newCash = MoneyUtils.subtract(oldCash, newAddBetCash);
                String newBetCash = MoneyUtils.add(betCash, newAddBetCash);
                // Order inside the transaction: balance, then total bet with the old bet as
                // expected value, then the card is drawn and the hand saved by version, then the
                // deck saved against its old JSON; a failure at any step rolls back all of them.
                transactionService.transactionalCall(() -> {
                    if (!accountService.updateAccount(userId, newCash, oldCash)) {
                        throw new RuntimeException("变更账户余额失败");
                    }
                    if (!ycGameService.updateBetCashOnChooseStage(userId, uuid, newBetCash, betCash)) {
                        throw new RuntimeException("变更游戏押注金额失败");
                    }
                    playerExtraInfo.doubleBetAddPoker(twentyOneGameExtraInfo, newAddBetCash2Use);
                    if (!ycGameService.updateChooseAndExtraInfoOnChooseStage(userId, uuid, playerExtraInfo.toChoose(), playerExtraInfo.toJson(), oldVersion + 1, oldVersion)) {
                        throw new RuntimeException("变更游戏押注的额外信息失败");
                    }
                    if (!gameService.updateExtraInfo(uuid, twentyOneGameExtraInfo.toJson(), oldGameExtra)) {
                        throw new RuntimeException("变更游戏押注的牌库信息失败");
                    }
                    sender.editAsync(buildEditMessage(chatId, messageId, uuid, String.valueOf(countDown)));
                });
            } catch (Exception e) {
                // Failures here are only logged; the callback gets no answer.
                log.warn("双倍或超级加倍押注失败", e);
                return;
            }
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.GAME_DOUBLE_SUCCESS, lang), callbackDataId));
            return;
        }
        // 切牌
        if (ButtonMsg.TWENTY_ONE_SPLIT.getValue().equals(chooseValue)) {
            // 停牌的不能切牌
            if (playerExtraInfo.isAllStop()) {
                sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.TWENTY_ONE_STOP_CANT_SPLIT, lang), callbackDataId));
                return;
            }
            // 只有初始状态且两张牌相同才能切牌
            if (!playerExtraInfo.isInitialState() || !playerExtraInfo.isPokerOneTwoCardSame()) {
                sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.TWENTY_ONE_CURRENT_CANT_SPLIT, lang), callbackDataId));
                return;
            }
            // split changes the hand and deck in memory and returns the added stake before the
            // balance check; when the balance is short nothing is saved, so the split is
            // discarded.
            String newAddBetCash = playerExtraInfo.split(twentyOneGameExtraInfo);
            if (MoneyUtils.isSmall(oldCash, newAddBetCash)) {
                sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.TWENTY_ONE_SPLIT_MONEY_NOT_ENOUGH, lang), callbackDataId));
                return;
            }
            try {
                transactionService.transactionalCall(() -> {
                    String newCash = MoneyUtils.subtract(oldCash, newAddBetCash);
                    if (!accountService.updateAccount(userId, newCash, oldCash)) {
                        throw new RuntimeException("更新账户余额失败");
                    }
                    if (!ycGameService.updateChooseAndExtraInfoOnChooseStage(userId, uuid, playerExtraInfo.toChoose(), playerExtraInfo.toJson(), oldVersion + 1, oldVersion)) {
                        throw new RuntimeException("变更游戏押注的额外信息失败");
                    }
                    // The row's total bet becomes both hands' bets, with the first hand's bet as
                    // the expected old value. Example: a bet of 50 split into two hands of 50
                    // moves the row from 50 to 100.
                    if (!ycGameService.updateBetCashOnChooseStage(userId, uuid, MoneyUtils.add(playerExtraInfo.getBetCashOne(), playerExtraInfo.getBetCashTwo()), playerExtraInfo.getBetCashOne())) {
                        throw new RuntimeException("变更游戏押注的值失败");
                    }
                    if (!gameService.updateExtraInfo(uuid, twentyOneGameExtraInfo.toJson(), oldGameExtra)) {
                        throw new RuntimeException("变更游戏押注的牌库信息失败");
                    }
                    sender.editAsync(buildEditMessage(chatId, messageId, uuid, String.valueOf(countDown)));
                });
            } catch (Exception e) {
                log.warn("切牌失败", e);
                return;
            }
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.TWENTY_ONE_SPLIT_SUCCESS, lang), callbackDataId));
            return;
        }
        // 已停牌不能要牌
        if (playerExtraInfo.isAllStop()) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.HAVE_STOP_CARD_SUCCESS, lang), callbackDataId));
            return;
        }
        // 要牌
        String[] pokerCollect = new String[1];
        // Any button value not matched above reaches this hit path. The card is drawn inside the
        // transaction so a failed write discards it, and the array above carries the drawn card
        // out of the lambda for the answer.
        try {
            transactionService.transactionalCall(() -> {
                String newPoker = playerExtraInfo.getNewPoker(twentyOneGameExtraInfo);
                pokerCollect[0] = newPoker;
                if (!ycGameService.updateChooseAndExtraInfoOnChooseStage(userId, uuid, playerExtraInfo.toChoose(), playerExtraInfo.toJson(), oldVersion + 1, oldVersion)) {
                    throw new RuntimeException("变更游戏押注的额外信息失败");
                }
                if (!gameService.updateExtraInfo(uuid, twentyOneGameExtraInfo.toJson(), oldGameExtra)) {
                    throw new RuntimeException("变更游戏押注的牌库信息失败");
                }
                sender.editAsync(buildEditMessage(chatId, messageId, uuid, String.valueOf(countDown)));
            });
        } catch (Exception e) {
            log.warn("要牌失败", e);
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.GAME_WANT_FAILED, lang), callbackDataId));
            return;
        }
        sender.answer(buildAnswer(String.format(I18nUtils.getMessage(LanCode.GAME_GOT_NEW_CARD_SUCCESS, lang), pokerIcon + pokerCollect[0]), callbackDataId));
    }

    /**
     * Result limit of 200 handed to the base game.
     */
    @Override
    protected int getResultLimit() {
        return 200;
    }

    /**
     * Keyboard for the round: hit and stand, double and protect, super double and split, each
     * carrying the uuid; then balance and sign-in buttons built from the name only, and the settle
     * button with the uuid. Each label is the ButtonMsg name followed by localized text.
     */
    @Override
    protected InlineKeyboardMarkup buildChooseKeyBord(String uuid, Locale locale) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        rowsInline.add(createButtonRow(
                ButtonMsg.TWENTY_ONE_WANT.generatePairWithUuid(ButtonMsg.TWENTY_ONE_WANT.getName() + " " + I18nUtils.getMessage(LanCode.TWENTY_ONE_WANT, locale), uuid),
                ButtonMsg.TWENTY_ONE_STOP.generatePairWithUuid(ButtonMsg.TWENTY_ONE_STOP.getName() + " " + I18nUtils.getMessage(LanCode.TWENTY_ONE_STOP, locale), uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.TWENTY_ONE_DOUBLE.generatePairWithUuid(ButtonMsg.TWENTY_ONE_DOUBLE.getName() + " " + I18nUtils.getMessage(LanCode.TWENTY_ONE_DOUBLE, locale), uuid),
                ButtonMsg.TWENTY_ONE_PROTECT.generatePairWithUuid(ButtonMsg.TWENTY_ONE_PROTECT.getName() + " " + I18nUtils.getMessage(LanCode.TWENTY_ONE_PROTECT, locale), uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.TWENTY_ONE_SUPER_DOUBLE.generatePairWithUuid(ButtonMsg.TWENTY_ONE_SUPER_DOUBLE.getName() + " " + I18nUtils.getMessage(LanCode.TWENTY_ONE_SUPER_DOUBLE, locale), uuid),
                ButtonMsg.TWENTY_ONE_SPLIT.generatePairWithUuid(ButtonMsg.TWENTY_ONE_SPLIT.getName() + " " + I18nUtils.getMessage(LanCode.TWENTY_ONE_SPLIT, locale), uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.CHECK_BALANCE.generatePairWithName(ButtonMsg.CHECK_BALANCE.getName() + I18nUtils.getMessage(LanCode.CHECK_BALANCE, locale)),
                ButtonMsg.SIGN_MONEY.generatePairWithName(ButtonMsg.SIGN_MONEY.getName() + I18nUtils.getMessage(LanCode.SIGN_MONEY, locale))
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.END_GAME.generatePair(ButtonMsg.END_GAME.getName() + I18nUtils.getMessage(LanCode.SETTLE_GAME, locale), uuid)
        ));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    /**
     * Choose button this game reports to the base game.
     */
    @Override
    protected ButtonMsg chooseButton() {
        return ButtonMsg.TWENTY_ONE_PROTECT;
    }

    /**
     * Game type used for the bot account lookups and the created game record.
     */
    @Override
    protected GameType gameType() {
        return GameType.TWENTY_ONE;
    }
}

/*
 * Runs one group-chat card game round on top of BaseGameOnGroup, from the opening message through
 * dealing, player choices and settlement. extraProcess posts the lobby message and stores a game
 * row keyed by a new uuid. handleCallBackOnStart picks the player with the highest bet as banker,
 * deals every bet row, and adds a bot guest when only one person joined. handleCallBackOnChoose
 * handles card, view and double requests while the game is RUNNING. endGame judges each guest
 * against the banker, moves money and redraws the message. Every write is guarded by a version or
 * old-value comparison, so a concurrent change makes the update fail and the step throw.
 */
package com.brabevia.game_bot.games.impl;

import com.google.common.base.Preconditions;
import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.enums.GameStatus;
import com.brabevia.game_bot.enums.GameType;
import com.brabevia.game_bot.enums.YcGameStage;
import com.brabevia.game_bot.games.Game;
import com.brabevia.game_bot.games.context.GameCallBackContext;
import com.brabevia.game_bot.games.entity.qznn.ModeEnum;
import com.brabevia.game_bot.games.entity.qznn.QznnGameExtraInfo;
import com.brabevia.game_bot.games.entity.qznn.QznnPlayerExtraInfo;
import com.brabevia.game_bot.games.lock.GameLock;
import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.models.AccountModel;
import com.brabevia.game_bot.models.BotAccountModel;
import com.brabevia.game_bot.models.GameModel;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.models.YcGameExtModel;
import com.brabevia.game_bot.models.YcGameModel;
import com.brabevia.game_bot.utils.GsonUtils;
import com.brabevia.game_bot.utils.MoneyUtils;
import com.brabevia.game_bot.utils.PokerGenerator;
import com.brabevia.game_bot.utils.RetryUtil;
import com.brabevia.game_bot.utils.SystemTitle;
import com.brabevia.game_bot.utils.TgHtmlUtil;
import com.brabevia.game_bot.utils.UuidUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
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
 * Spring bean; the services, sender and helper fields it uses (accountService, gameService,
 * ycGameService, sender, gameLink and so on) are inherited from BaseGameOnGroup.
 */
@Component
public class QznnGame extends BaseGameOnGroup implements Game {
    private static final Logger log = LoggerFactory.getLogger(QznnGame.class);

    /**
     * Opens a new round: it sends the lobby message first, because the game row must record that
     * message's id so later callbacks can edit the same message.
     */
    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        Long chatId = update.getMessage().getChatId();
        String type = gameType().getType();
        // Prepares the per-chat bot account for this game type before any round can need it; a
        // single-player round later seats a bot under this chat id.
        accountService.initBotAccount(chatId, type);

        String uuid = UuidUtils.generateUUID();
        User user = update.getMessage().getFrom();
        Long userId = user.getId();
        Locale lang = getLang(userId, chatId);

        setHeaderInfo(responseMsg, lang);

        // The lobby shows the common keyboard; the choose keyboard only appears once
        // handleCallBackOnStart edits the message.
        responseMsg.setReplyMarkup(buildCommonKeyBord(uuid, lang));
        Message send = sender.send(responseMsg);
        Integer messageId = send.getMessageId();

        // The game row starts with a fresh QznnGameExtraInfo as JSON; this JSON is later compared
        // as the old value in updateExtraInfo calls, so it acts as the optimistic-lock token for
        // the shared deck.
        gameService.createGame(userId, uuid, gameType().getType(),
                GsonUtils.toJsonString(QznnGameExtraInfo.init()),
                chatId, messageId, lang);
    }

    /**
     * Milliseconds; handleCallBackOnStart divides it by 1000 to show seconds in the wait hint, so
     * 1000 shows as one second.
     */
    @Override
    protected Long timeSpanOfEnd() {
        return 1000L;
    }

    @Override
    protected ButtonMsg chooseButton() {
        return ButtonMsg.QZNN_DOUBLE;
    }

    /**
     * At most 9 bet rows can join one round.
     */
    @Override
    protected int participantsLimit() {
        return 9;
    }

    /**
     * Lobby list shown before dealing: it marks the player who would become banker with the same
     * rule handleCallBackOnStart uses, so the preview matches the real deal.
     */
    @Override
    protected String buildUserBetListInfo(List<YcGameExtModel> gameModels, Locale locale) {
        StringBuilder sb = new StringBuilder();
        sb.append("\n");
        sb.append(I18nUtils.getMessage(LanCode.PLAYERS, locale));
        sb.append("\n");
        // Starting at "-1" lets any bet of zero or more win the first comparison. The comparison
        // is strict, so on a tie the earliest row in list order keeps the banker spot; bets 10,
        // 30, 30 make the first 30 the banker.
        String maxBet = "-1";
        Long maxBetUserId = null;
        for (YcGameExtModel gameModel : gameModels) {
            String betCash = gameModel.getBetCash();
            if (MoneyUtils.compareTo(betCash, maxBet) > 0) {
                maxBet = betCash;
                maxBetUserId = gameModel.getUserId();
            }
        }
        for (YcGameExtModel gameModel : gameModels) {
            Long userId = gameModel.getUserId();
            String firstName = gameModel.getFirstName();
            String lastName = gameModel.getLastName();
            String title = gameModel.getTitle();
            // Rows without a stored title fall back to a title derived from the user's current
            // cash via the cached account lookup.
            if (StringUtils.isBlank(title)) {
                AccountModel accountModel = accountService.queryAccountWithCache(userId);
                title = SystemTitle.getTitle(accountModel.getCash());
            }
            // All user-supplied text is escaped because the message is sent with HTML parse mode.
            title = TgHtmlUtil.htmlEscape(title);
            firstName = TgHtmlUtil.htmlEscape(firstName);
            lastName = TgHtmlUtil.htmlEscape(lastName);
            if (Objects.equals(userId, maxBetUserId)) {
                sb.append(TgHtmlUtil.wrapWithBold(I18nUtils.getMessage(LanCode.BANKER, locale) + " \uD83D\uDC7F"));

            } else {
                sb.append(TgHtmlUtil.wrapWithBold(I18nUtils.getMessage(LanCode.PLAYER, locale) + " \uD83E\uDD21"));
            }
            sb.append(String.format(I18nUtils.getMessage(LanCode.COMMON_TITLE, locale), gameLink, title,
                            firstName,
                            lastName))
                    .append(MoneyUtils.wrapWin(MoneyUtils.formatMoney(gameModel.getBetCash()))).append("\n");
        }
        return sb.toString();
    }

    /**
     * Start button handler. It refuses to start with no bets, or while bets are still changing,
     * then in one transactional call locks the bet rows, deals cards, seats a bot if needed and
     * flips the game to RUNNING.
     */
    @Override
    protected void handleCallBackOnStart(Update update, GameCallBackContext gameCallBackContext) {
        GameModel gameModel = gameCallBackContext.getGameModel();
        String callbackDataId = gameCallBackContext.getCallbackDataId();
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        int messageId = update.getCallbackQuery().getMessage().getMessageId();
        String uuid = gameModel.getUuid();
        Locale lang = gameModel.getLang();
        Integer participants = gameModel.getParticipants();
        List<YcGameExtModel> ycGameExtModels = ycGameService.listAllByUuid(uuid);
        if (CollectionUtils.isEmpty(ycGameExtModels)) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.HINT_NO_ONE_BETS, lang), callbackDataId));
            return;
        }
        long now = System.currentTimeMillis();
        // Finds the most recently modified bet row; the list is non-empty here, so get() cannot
        // fail.
        YcGameExtModel ycGameExtModel = ycGameExtModels.stream().max(Comparator.comparing(YcGameModel::getModifyTime)).get();
        long lastModifyTime = ycGameExtModel.getModifyTime();
        long timeElapsed = now - lastModifyTime;
        // Start is refused if any bet changed within the last 6000 ms. For example, a last bet at
        // t and a press at t+4000 is rejected, while a press at t+7000 goes ahead.
        if (timeElapsed <= 6000L) {
            sender.answer(buildAnswer(
                    String.format(I18nUtils.getMessage(LanCode.WAIT_FOR_EVERYONE_TO_START, lang),
                            MoneyUtils.divideToFormat(timeSpanOfEnd(), 1000L)),
                    callbackDataId));
            return;
        }
        // Any failure inside the transactional call, including the precondition checks, is only
        // logged here; the user gets no callback answer on failure.
        try {
            String oldExtraInfo = gameModel.getExtraInfo();
            QznnGameExtraInfo qznnGameExtraInfo = gameModel.toQznnExtra();
            // Steps inside this lambda run in order, and a thrown exception stops all later steps,
            // including the message edit.
            transactionService.transactionalCall(() -> {
                int size = ycGameExtModels.size();
                // Moves every row of this uuid from BET to BET_FINISH. The count must match both
                // the fetched list and the game's participant count, so a bet added or removed
                // since the list was read aborts the start.
                int updateCount = ycGameService.updateStagesByUuid(uuid, YcGameStage.BET_FINISH, YcGameStage.BET);
                Preconditions.checkArgument(size == updateCount, "更新yc游戏状态到投注结束失败：" + uuid);
                Preconditions.checkArgument(participants.intValue() == updateCount, "更新yc游戏状态到投注结束失败：" + uuid);
                String maxBet = "-1";
                Long maxBetUserId = null;
                // Same banker rule as buildUserBetListInfo: highest bet, first row wins ties.
                for (YcGameExtModel gameExtModel : ycGameExtModels) {
                    String betCash = gameExtModel.getBetCash();
                    if (MoneyUtils.compareTo(betCash, maxBet) > 0) {
                        maxBetUserId = gameExtModel.getUserId();
                        maxBet = betCash;
                    }
                }
                // Each row gets its dealt hand and role. The version is bumped from the value read
                // earlier, so a row changed since then fails the update and aborts the start.
                for (int i = 0; i < ycGameExtModels.size(); i++) {
                    YcGameExtModel extModel = ycGameExtModels.get(i);
                    Integer oldVersion = extModel.getVersion();
                    Integer newVersion = oldVersion + 1;
                    Long betUserId = extModel.getUserId();
                    String betCash = extModel.getBetCash();
                    QznnPlayerExtraInfo init;
                    if (Objects.equals(maxBetUserId, betUserId)) {
                        // initHost and init both take the shared game info, which presumably draws
                        // cards from its deck; the deck state is written back by updateExtraInfo
                        // further down.
                        init = QznnPlayerExtraInfo.initHost(qznnGameExtraInfo, betUserId, betCash);
                    } else {
                        init = QznnPlayerExtraInfo.init(qznnGameExtraInfo, betUserId, betCash);
                    }
                    if (!ycGameService.updateChooseAndExtraInfoOnBetFinishedStage(
                            betUserId, uuid, init.toChoose(), init.toJson(),
                            newVersion, oldVersion)) {
                        throw new RuntimeException("游戏启动的时候初始化每个押注信息中的扑克牌信息失败");
                    }
                }

                //如果是单个玩家, 加入一个玩家
                if (ycGameExtModels.size() == 1) {
                    qznnGameExtraInfo.toSingleMode();
                    QznnPlayerExtraInfo botInit = QznnPlayerExtraInfo.init(qznnGameExtraInfo, chatId, maxBet);
                    // The bot draws three cards directly from the deck, in addition to whatever
                    // init sets up.
                    botInit.addNewPoker(qznnGameExtraInfo.retrievePoker());
                    botInit.addNewPoker(qznnGameExtraInfo.retrievePoker());
                    botInit.addNewPoker(qznnGameExtraInfo.retrievePoker());
                    ycGameService.createGameBetFinish(chatId, uuid, botInit.toChoose(), maxBet, botInit.toJson());
                } else {
                    qznnGameExtraInfo.toMultiMode();
                }
                GameStatus oldStatus = GameStatus.WAIT;
                GameStatus newStatus = GameStatus.RUNNING;
                // Only a game still in WAIT may move to RUNNING; the participant count is passed
                // as both old and new value, so it must be unchanged.
                if (!gameService.updateStatusAndParticipants(uuid, newStatus, oldStatus, participants,
                        participants)) {
                    throw new RuntimeException("更新yc游戏状态失败：" + uuid);
                }
                // The deck, after all draws and the mode switch, is saved only if the stored JSON
                // still equals the snapshot taken before the lambda, so a concurrent deck change
                // aborts the start.
                if (!gameService.updateExtraInfo(uuid, qznnGameExtraInfo.toJson(), oldExtraInfo)) {
                    throw new RuntimeException("更新炸金花游戏Poker信息失败：" + uuid);
                }
                // The edit is synchronous and retried, so a failed edit, after retries, throws
                // inside the lambda like the other steps do.
                RetryUtil.executeWithDefaultRetry(() -> {
                    sender.editSync(buildEditMessage(chatId, messageId, uuid, chooseTimeLimitInSecond() + ""));
                });
            });
        } catch (Exception e) {
            log.error("qznn game start failed: ", e);
        }
    }

    /**
     * Redraws the running-game message: guests and the banker are rendered separately, with the
     * remaining seconds and the choose keyboard.
     */
    @Override
    protected EditMessageText buildEditMessage(long chatId, int messageId, String uuidStr, String leftTimeInSeconds) {
        List<YcGameExtModel> gameModels = ycGameService.listAllByUuid(uuidStr);
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(gameModels), "下注信息为空");
        // Sorting by row id keeps the guest order stable between edits.
        gameModels.sort(Comparator.comparing(YcGameModel::getId));
        EditMessageText editMessageText = new EditMessageText();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);
        Locale lang = getLang(uuidStr);

        List<YcGameExtModel> guests = gameModels.stream()
                .filter(model -> !model.getQznnPlayerExtraInfo().isHost())
                .collect(Collectors.toList());

        String userBetListInfo = buildUserChooseListInfo(guests, lang);
        // Exactly one row is expected to be the banker; with none, a bare RuntimeException is
        // thrown.
        YcGameExtModel host = gameModels.stream()
                .filter(model -> model.getQznnPlayerExtraInfo().isHost())
                .findFirst().orElseThrow(RuntimeException::new);
        GameModel gameModel = gameService.queryByUuid(uuidStr);
        // The mode (single or multi) comes from the game row's extra info set at start.
        ModeEnum mode = gameModel.toQznnExtra().getMode();
        String newText = String.format(I18nUtils.getMessage(LanCode.PLAY_TEMPLATE_WITH_HOSTS_OF_PLAYER, lang),
                chineseName(lang), mode.getName(lang),
                leftTimeInSeconds, getHostInfo(host, false, lang), userBetListInfo,
                getAdvertiseLink(lang));
        editMessageText.setText(newText);
        editMessageText.setParseMode("HTML");
        editMessageText.setDisableWebPagePreview(disableWebPreview);
        editMessageText.setReplyMarkup(buildChooseKeyBord(uuidStr, lang));
        return editMessageText;
    }

    /**
     * Builds the banker block. When isEnd is false it shows the bet, and when it is true it shows
     * the hand type and the banker summary.
     */
    private String getHostInfo(YcGameExtModel host, boolean isEnd, Locale locale) {
        String firstName = host.getFirstName();
        String lastName = host.getLastName();
        String title = host.getTitle();
        Long userId = host.getUserId();
        if (StringUtils.isBlank(title)) {
            AccountModel accountModel = accountService.queryAccountWithCache(userId);
            title = SystemTitle.getTitle(accountModel.getCash());
        }
        title = TgHtmlUtil.htmlEscape(title);
        firstName = TgHtmlUtil.htmlEscape(firstName);
        lastName = TgHtmlUtil.htmlEscape(lastName);
        QznnPlayerExtraInfo qznnPlayerExtraInfo = host.getQznnPlayerExtraInfo();

        StringBuilder sb = new StringBuilder();
        sb.append("\uD83D\uDE08").append(I18nUtils.getMessage(LanCode.BANKER_2, locale)).append("\n");
        sb.append(String.format(I18nUtils.getMessage(LanCode.COMMON_TITLE, locale), gameLink,
                title, firstName, lastName));
        sb.append(String.format(I18nUtils.getMessage(LanCode.PLAYER_HAND_FACE_TEMPLATE, locale),
                qznnPlayerExtraInfo.toChooseDisplay(isEnd, locale))).append("\n");
        if (isEnd) {
            sb.append(String.format(I18nUtils.getMessage(LanCode.PLAYER_HAND_TYPE_TEMPLATE, locale), qznnPlayerExtraInfo.toPokerType(locale))).append("\n");
        }
        if (!isEnd) {
            sb.append(String.format(I18nUtils.getMessage(LanCode.BET_TEMPLATE, locale),
                            MoneyUtils.wrapWin(MoneyUtils.formatMoney(qznnPlayerExtraInfo.getBet()))))
                    .append("\n");
        } else {
            sb.append(qznnPlayerExtraInfo.toHostSummaryDisplay(locale));
        }
        // Drops the last character, which in the running view is the newline after the bet line;
        // in the end view it drops whatever toHostSummaryDisplay ended with.
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * Running-view variant: isEnd is false, so bets are shown instead of results.
     */
    @Override
    protected String buildUserChooseListInfo(List<YcGameExtModel> gameModels, Locale locale) {
        return buildUserChooseListInfo(gameModels, false, locale);
    }

    /**
     * Renders each guest as a title line with any double marker, a hand line, then either the bet
     * (running) or the hand type and guest summary (ended), with an extra newline between guests.
     */
    @Override
    protected String buildUserChooseListInfo(List<YcGameExtModel> gameModels, boolean isEnd, Locale locale) {
        StringBuilder sb = new StringBuilder();
        for (YcGameExtModel ycGameModel : gameModels) {
            Long userId = ycGameModel.getUserId();
            String firstName;
            String lastName;
            String title;
            // A negative user id is read as the bot row, which handleCallBackOnStart stores under
            // the chat id; Telegram group chat ids are negative, so real users take the else
            // branch.
            if (userId < 0) {
                BotAccountModel botAccountModel = accountService.queryBotAccount(userId, gameType().getType());
                firstName = botAccountModel.getDisplayNameIcon();
                lastName = "";
                title = botAccountModel.getDisplayNameTitle(locale);
            } else {
                firstName = ycGameModel.getFirstName();
                lastName = ycGameModel.getLastName();
                title = ycGameModel.getTitle();
                if (StringUtils.isBlank(title)) {
                    AccountModel accountModel = accountService.queryAccountWithCache(userId);
                    title = SystemTitle.getTitle(accountModel.getCash());
                }
            }
            title = TgHtmlUtil.htmlEscape(title);
            firstName = TgHtmlUtil.htmlEscape(firstName);
            lastName = TgHtmlUtil.htmlEscape(lastName);
            QznnPlayerExtraInfo qznnPlayerExtraInfo = ycGameModel.getQznnPlayerExtraInfo();
            sb.append(String.format(I18nUtils.getMessage(LanCode.COMMON_TITLE, locale), gameLink,
                    title, firstName, lastName));
            // Only one marker is shown; a row flagged as doubled never also shows the super-double
            // marker.
            if (qznnPlayerExtraInfo.isDoubled()) {
                sb.append(" ").append(I18nUtils.getMessage(LanCode.DOUBLE_UP_TEMPLATE, locale));
            } else if (qznnPlayerExtraInfo.isSuperDoubled()) {
                sb.append(" ").append(I18nUtils.getMessage(LanCode.SUPER_DOUBLE_UP_TEMPLATE, locale));
            }
            sb.append("\n");
            sb.append(String.format(I18nUtils.getMessage(LanCode.PLAYER_HAND_FACE_TEMPLATE, locale),
                            qznnPlayerExtraInfo.toChooseDisplay(isEnd, locale)))
                    .append("\n");
            if (isEnd) {
                sb.append(String.format(I18nUtils.getMessage(LanCode.PLAYER_HAND_TYPE_TEMPLATE, locale), qznnPlayerExtraInfo.toPokerType(locale))).append("\n");
            }
            if (!isEnd) {
                sb.append(String.format(I18nUtils.getMessage(LanCode.BET_TEMPLATE, locale),
                                MoneyUtils.wrapWin(MoneyUtils.formatMoney(qznnPlayerExtraInfo.getBet()))))
                        .append("\n");
            } else {
                sb.append(qznnPlayerExtraInfo.toGuestSummaryDisplay(locale));
            }
            sb.append("\n");
        }
        // Removes the final separator newline. With an empty guest list the builder is empty, and
        // deleteCharAt(-1) throws StringIndexOutOfBoundsException.
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * Four rows: draw and view hand; double and super double; balance and sign-in; end game. Game
     * buttons carry the uuid so callbacks can find the round.
     */
    @Override
    protected InlineKeyboardMarkup buildChooseKeyBord(String uuid, Locale locale) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        rowsInline.add(createButtonRow(
                ButtonMsg.QZNN_WANT.generatePairWithUuid(ButtonMsg.QZNN_WANT.getName() + I18nUtils.getMessage(LanCode.TWENTY_ONE_WANT, locale), uuid),
                ButtonMsg.QZNN_CHECK.generatePairWithUuid(ButtonMsg.QZNN_CHECK.getName() + I18nUtils.getMessage(LanCode.VIEW_HAND, locale), uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.QZNN_DOUBLE.generatePairWithUuid(ButtonMsg.QZNN_DOUBLE.getName() + I18nUtils.getMessage(LanCode.TWENTY_ONE_DOUBLE, locale), uuid),
                ButtonMsg.QZNN_SUPER_DOUBLE.generatePairWithUuid(ButtonMsg.QZNN_SUPER_DOUBLE.getName() + I18nUtils.getMessage(LanCode.TWENTY_ONE_SUPER_DOUBLE, locale), uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.CHECK_BALANCE.generatePairWithName(ButtonMsg.CHECK_BALANCE.getName() + I18nUtils.getMessage(LanCode.CHECK_BALANCE, locale)),
                ButtonMsg.SIGN_MONEY.generatePairWithName(ButtonMsg.SIGN_MONEY.getName() + I18nUtils.getMessage(LanCode.SIGN_MONEY, locale))
        ));
        rowsInline.add(createButtonRow(ButtonMsg.END_GAME.generatePair(ButtonMsg.END_GAME.getName() + I18nUtils.getMessage(LanCode.SETTLE_GAME, locale), uuid)
        ));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    /**
     * Settlement. It is refused while the choose window is still open and someone has not stopped.
     * Otherwise, under a per-uuid lock, it judges guests, moves money, ends the game and redraws
     * the message.
     */
    @Override
    protected void endGame(String uuid, List<YcGameExtModel> gameExtModels, Update update) {
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        Integer messageId = update.getCallbackQuery().getMessage().getMessageId();
        String callbackDataId = update.getCallbackQuery().getId();
        GameModel gameModel = gameService.queryByUuid(uuid);
        Locale lang = gameModel.getLang();
        Long modifyTime = gameModel.getModifyTime();
        long now = System.currentTimeMillis();
        long elapsedTime = now - modifyTime;
        // Both conditions must hold to refuse: once the window has passed, or once every row is
        // stopped, settlement proceeds. The window is measured from the game row's modify time.
        if (elapsedTime <= chooseTimeLimitInSecond() * 1000L &&
                gameExtModels.stream().map(YcGameModel::getQznnPlayerExtraInfo).anyMatch(x -> !x.isStop())
        ) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.GAME_WAIT_EVERY_ONE_TO_STOP, lang), callbackDataId));
            return;
        }
        // The lock and the isUuidEnd check together keep a second end press from settling the same
        // round twice.
        GameLock.syncCall(uuid, () -> {
            if (isUuidEnd(uuid)) {
                return;
            }
            transactionService.transactionalCall(() -> {
                List<YcGameExtModel> guests = gameExtModels.stream()
                        .filter(model -> !model.getQznnPlayerExtraInfo().isHost())
                        .collect(Collectors.toList());
                YcGameExtModel host = gameExtModels.stream()
                        .filter(model -> model.getQznnPlayerExtraInfo().isHost())
                        .findFirst().orElseThrow(RuntimeException::new);
                QznnPlayerExtraInfo hostExtraInfo = host.getQznnPlayerExtraInfo();
                List<QznnPlayerExtraInfo> allGuestPlayInfos = new ArrayList<>();
                // Guests are judged in ascending user id order.
                guests.sort(Comparator.comparing(YcGameModel::getUserId));
                // Maps guests by user id to recover each row's version after judging;
                // Collectors.toMap throws IllegalStateException if two guest rows share a user id.
                Map<Long, YcGameExtModel> ycGameExtModelMap = guests.stream().collect(Collectors.toMap(YcGameModel::getUserId, Function.identity()));
                for (YcGameExtModel ycGameExtModel : guests) {
                    QznnPlayerExtraInfo qznnPlayerExtraInfo = ycGameExtModel.getQznnPlayerExtraInfo();
                    // Each guest is judged against the banker before the banker is recalculated,
                    // because recalculateWithGuests uses the judged guest results together with
                    // the banker's account.
                    qznnPlayerExtraInfo.judge(hostExtraInfo);
                    allGuestPlayInfos.add(qznnPlayerExtraInfo);
                }
                AccountModel hostAccountModel = accountService.queryAccount(host.getUserId());
                hostExtraInfo.recalculateWithGuests(allGuestPlayInfos, hostAccountModel);
                for (QznnPlayerExtraInfo allGuestPlayInfo : allGuestPlayInfos) {
                    YcGameExtModel ycGameExtModel = ycGameExtModelMap.get(allGuestPlayInfo.getUserId());
                    // Guest rows are written with the version read before settlement, so any
                    // concurrent change makes the update fail and the whole settlement throw.
                    updateUserAllBetInfo(allGuestPlayInfo, chatId, uuid, ycGameExtModel.getVersion());
                }
                updateHostBetInfo(hostExtraInfo, uuid, host.getVersion());
                // 更新游戏状态
                if (!gameService.endGame(uuid)) {
                    throw new RuntimeException("结束yc game失败");
                }
                RetryUtil.executeWithDefaultRetry(() -> {
                    sender.editSync(buildEditMessageForEnd(chatId, messageId, uuid));
                });
                // The final edit and the reply happen inside the transactional call, so a failure
                // there also surfaces as an exception from it.
                sendReplyToEndGame(chatId, messageId, uuid);
            });
        });
        // Runs outside the lock, even when the lock body returned early because the round had
        // already ended.
        sendGameActivity(chatId, messageId, uuid);
    }

    /**
     * Settles one guest. Only a positive transfer is credited to the balance; zero or negative
     * transfers leave the balance unchanged. Then the row's extra info and result are stored.
     */
    private void updateUserAllBetInfo(QznnPlayerExtraInfo qznnPlayerExtraInfo
            , Long chatId, String uuid, int version) {
        String moneyTransfer = qznnPlayerExtraInfo.getMoneyTransferToSelf();
        // The bot guest is settled against the per-chat bot account, keyed by chat id, rather than
        // a user account.
        if (qznnPlayerExtraInfo.isBot()) {
            BotAccountModel botAccountModel = accountService.queryBotAccount(chatId, gameType().getType());
            if (MoneyUtils.isBigThan(moneyTransfer, "0")) {
                String oldBotCash = botAccountModel.getCash();
                String newBotCash = MoneyUtils.add(oldBotCash, moneyTransfer);
                // Compare-and-set on the bot's cash: it only writes if the cash is still
                // oldBotCash.
                if (!botAccountModel.updateBotAccount(newBotCash, oldBotCash)) {
                    throw new RuntimeException("更新机器人账户信息失败");
                }
            }
            if (!botAccountModel.updateWinCount(qznnPlayerExtraInfo.getPureWin())) {
                throw new RuntimeException("更新机器游玩记录信息失败");
            }
            // Bot rows are updated through the BET_FINISH-stage method, since bots never press
            // choose buttons; user rows may be in CHOOSE, so they use the plain updateExtraInfo
            // below.
            if (!ycGameService.updateChooseAndExtraInfoOnBetFinishedStage(
                    chatId, uuid, qznnPlayerExtraInfo.toChoose(), qznnPlayerExtraInfo.toJson(),
                    version + 1, version)) {
                throw new RuntimeException("更新机器人闲的游戏条目信息失败");
            }
            if (!ycGameService.endGame(chatId, uuid, qznnPlayerExtraInfo.getResult(),
                    qznnPlayerExtraInfo.getPureWin())) {
                throw new RuntimeException("更新机器人闲的游戏条目信息失败");
            }
        } else {
            Long betUserId = qznnPlayerExtraInfo.getUserId();
            if (MoneyUtils.isBigThan(moneyTransfer, "0")) {
                AccountModel accountModel = accountService.queryAccount(betUserId);
                String oldCash = accountModel.getCash();
                String newCash = MoneyUtils.add(oldCash, moneyTransfer);
                // Compare-and-set on the user's cash; a balance changed since the read fails the
                // update and aborts settlement.
                if (!accountService.updateAccount(betUserId, newCash, oldCash)) {
                    throw new RuntimeException("更新用户账户失败");
                }
            }
            updatePlayCount(betUserId, qznnPlayerExtraInfo.getResult());
            if (!ycGameService.updateExtraInfo(betUserId, uuid, qznnPlayerExtraInfo.toJson(), version + 1, version)) {
                throw new RuntimeException("更新yc game extra info 失败");
            }
            if (!ycGameService.endGame(betUserId, uuid, qznnPlayerExtraInfo.getResult(),
                    qznnPlayerExtraInfo.getPureWin())) {
                throw new RuntimeException("结束yc game bet失败");
            }
        }

    }

    /**
     * Settles the banker in both directions. A positive host transfer is added, and a negative one
     * is subtracted by its absolute value; for example, -25 on a balance of 100 leaves 75. Zero
     * changes nothing.
     */
    private void updateHostBetInfo(QznnPlayerExtraInfo qznnPlayerExtraInfo, String uuid, int version) {
        String moneyTransfer = qznnPlayerExtraInfo.getHostMoneyTransfer();
        Long betUserId = qznnPlayerExtraInfo.getUserId();
        if (MoneyUtils.isBigThan(moneyTransfer, "0")) {
            AccountModel accountModel = accountService.queryAccount(betUserId);
            String oldCash = accountModel.getCash();
            String newCash = MoneyUtils.add(oldCash, moneyTransfer);
            if (!accountService.updateAccount(betUserId, newCash, oldCash)) {
                throw new RuntimeException("更新用户账户失败");
            }
        } else if (MoneyUtils.isSmallThan(moneyTransfer, "0")) {
            AccountModel accountModel = accountService.queryAccount(betUserId);
            String oldCash = accountModel.getCash();
            String newCash = MoneyUtils.subtract(oldCash, MoneyUtils.toAbsolute(moneyTransfer));
            if (!accountService.updateAccount(betUserId, newCash, oldCash)) {
                throw new RuntimeException("更新用户账户失败");
            }
        }
        updatePlayCount(betUserId, qznnPlayerExtraInfo.getResult());
        if (!ycGameService.updateExtraInfo(betUserId, uuid, qznnPlayerExtraInfo.toJson(), version + 1, version)) {
            throw new RuntimeException("更新yc game extra info 失败");
        }
        // The banker's recorded win uses getHostPureWin, not getPureWin as guests do.
        if (!ycGameService.endGame(betUserId, uuid, qznnPlayerExtraInfo.getResult(),
                qznnPlayerExtraInfo.getHostPureWin())) {
            throw new RuntimeException("结束yc game bet失败");
        }
    }

    /**
     * 结束的时候显示
     */
    private EditMessageText buildEditMessageForEnd(long chatId, int messageId, String uuidStr) {
        // End view differs from buildEditMessage: guests come from the settled rows with isEnd
        // true, the text uses the end template and the end keyboard replaces the choose keyboard.
        List<YcGameExtModel> gameModels = ycGameService.listAllByUuid(uuidStr);
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(gameModels), "下注信息为空");
        List<YcGameExtModel> guests = gameModels.stream()
                .filter(model -> !model.getQznnPlayerExtraInfo().isHost())
                .collect(Collectors.toList());
        guests.sort(Comparator.comparing(YcGameModel::getId));
        EditMessageText editMessageText = new EditMessageText();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);
        GameModel gameModel = gameService.queryByUuid(uuidStr);
        Locale lang = gameModel.getLang();
        String modeName = gameModel.toQznnExtra().getMode().getName(lang);

        String userEndListInfo = buildUserChooseListInfo(guests, true, lang);
        YcGameExtModel host = gameModels.stream()
                .filter(model -> model.getQznnPlayerExtraInfo().isHost())
                .findFirst().orElseThrow(RuntimeException::new);
        String newText = String.format(I18nUtils.getMessage(LanCode.END_TEMPLATE_FOR_QZ, lang),
                chineseName(getLang(uuidStr)), modeName, getHostInfo(host, true, lang),
                userEndListInfo, getAdvertiseLink(lang));
        editMessageText.setText(newText);
        editMessageText.setParseMode("HTML");
        editMessageText.setDisableWebPagePreview(disableWebPreview);
        editMessageText.setReplyMarkup(buildEndKeyBord(lang));
        return editMessageText;
    }

    /**
     * Choice handler for a running game. It checks status, membership and the time window, moves
     * the row from BET_FINISH to CHOOSE on the first choice, then handles view hand, double or
     * super double, or drawing a card.
     */
    @Override
    protected void handleCallBackOnChoose(Update update, GameCallBackContext gameCallBackContext) {
        GameModel gameModel = gameCallBackContext.getGameModel();
        Locale lang = gameModel.getLang();
        String callbackDataId = gameCallBackContext.getCallbackDataId();
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        int messageId = update.getCallbackQuery().getMessage().getMessageId();
        String chooseValue = gameCallBackContext.getChooseValue();
        UserModel userModel = gameCallBackContext.getUserModel();
        Long userId = userModel.getUserId();
        String uuid = gameModel.getUuid();
        //校验
        if (StringUtils.equals(gameModel.getStatus(), GameStatus.FINISHED.name())) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.GAME_FINISHED, lang), callbackDataId));
            return;
        } else if (!StringUtils.equals(gameModel.getStatus(), GameStatus.RUNNING.name())) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.GAME_NOT_RUN, lang), callbackDataId));
            return;
        }

        YcGameModel ycGameModel = ycGameService.queryGameBet(userId, uuid);
        if (ycGameModel == null) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.NOT_IN_GAME, lang), callbackDataId));
            return;
        }
        Long modifyTime = gameModel.getModifyTime();

        long nowTime = System.currentTimeMillis();
        long timeElapsed = nowTime - modifyTime;
        // Choices stop once chooseTimeLimitInSecond has passed since the game row was last
        // modified.
        if (timeElapsed >= chooseTimeLimitInSecond() * 1000L) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.ALREADY_END, lang), callbackDataId));
            return;
        }
        // Whole seconds left, rounded down; with a 30-second limit and 12500 ms elapsed, (30000 -
        // 12500) / 1000 = 17.
        long countDown = (chooseTimeLimitInSecond() * 1000L - timeElapsed) / 1000L;
        if (StringUtils.equals(ycGameModel.getStage(), YcGameStage.BET_FINISH.name())) {
            // Only the first choice moves the row's stage; if another request already moved it,
            // the conditional update fails and this one is rejected.
            if (!ycGameService.updateStagesByUuid(userId, uuid, YcGameStage.CHOOSE, YcGameStage.BET_FINISH)) {
                sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.CHOOSE_FAILED, lang), callbackDataId));
                return;
            }
        }
        // Balance and version come from the context and the row read above, and they serve as the
        // compare values for the updates below.
        String oldCash = userModel.getAccount().getCash();
        Integer oldVersion = ycGameModel.getVersion();
        QznnPlayerExtraInfo qznnPlayerExtraInfo = ycGameModel.getQznnPlayerExtraInfo();
        if (ButtonMsg.QZNN_CHECK.getValue().equals(chooseValue)) {
            // 查看手牌
            String yourCardsDisplayInfo = qznnPlayerExtraInfo.toCheckDisplay();
            String pokerType = qznnPlayerExtraInfo.toPokerType(lang);
            sender.answer(buildAnswer(String.format(I18nUtils.getMessage(LanCode.HAND_CARD_TEMPLATE, lang), yourCardsDisplayInfo, pokerType),
                    callbackDataId));
            return;
        } else if (ButtonMsg.QZNN_DOUBLE.getValue().equals(chooseValue) || ButtonMsg.QZNN_SUPER_DOUBLE.getValue().equals(chooseValue)) {
            // 双倍或超级加倍
            if (qznnPlayerExtraInfo.isHost()) {
                sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.HOST_PLAYER_CAN_NOT_DOUBLE, lang), callbackDataId));
                return;
            }
            // 校验能否双倍
            if (!qznnPlayerExtraInfo.isCurrentTwoCard()) {
                sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.TWENTY_ONE_DOUBLE_RULE, lang), callbackDataId));
                return;
            }
            // 如果已经停牌
            if (qznnPlayerExtraInfo.isStop()) {
                sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.HAVE_STOP_CARD_SUCCESS, lang), callbackDataId));
                return;
            }

            if (qznnPlayerExtraInfo.isDoubled() || qznnPlayerExtraInfo.isSuperDoubled()) {
                sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.HAVE_DOUBLED_BET_SUCCESS, lang), callbackDataId));
                return;
            }
            // 拿出押注金额
            String betCash = qznnPlayerExtraInfo.getBet();
            String newAddBetCash = "0";
            // Double adds the bet once (bet 10 gives added 10, total 20, factor 2); super double
            // adds three times the bet (added 30, total 40, factor 4).
            if (ButtonMsg.QZNN_DOUBLE.getValue().equals(chooseValue)) {
                newAddBetCash = betCash;
                qznnPlayerExtraInfo.doubleBet(newAddBetCash, 2);
            } else if (ButtonMsg.QZNN_SUPER_DOUBLE.getValue().equals(chooseValue)) {
                newAddBetCash = MoneyUtils.multiplyDecimal(betCash, "3");
                qznnPlayerExtraInfo.doubleBet(newAddBetCash, 4);
            }
            // The added stake must fit in the current balance, and the answer is sent before
            // anything is saved.
            if (MoneyUtils.isSmall(oldCash, newAddBetCash)) {
                sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.DOUBLE_MONEY_NOT_ENOUGH, lang), callbackDataId));
                return;
            }
            try {
                String newCash = MoneyUtils.subtract(oldCash, newAddBetCash);
                String newBetCash = MoneyUtils.add(betCash, newAddBetCash);
                // Balance, bet cash and extra info must all update with their compare values; a
                // failure in any one throws and the user gets no success answer.
                transactionService.transactionalCall(() -> {
                    if (!accountService.updateAccount(userId, newCash, oldCash)) {
                        throw new RuntimeException("变更账户余额失败");
                    }
                    if (!ycGameService.updateBetCashOnChooseStage(userId, uuid, newBetCash, betCash)) {
                        throw new RuntimeException("变更游戏押注金额失败");
                    }
                    if (!ycGameService.updateExtraInfoOnChooseStage(userId, uuid, qznnPlayerExtraInfo.toJson(), oldVersion + 1, oldVersion)) {
                        throw new RuntimeException("变更游戏押注的额外信息失败");
                    }
                    // The edit is asynchronous here, unlike the synchronous retried edit used at
                    // start and end.
                    sender.editAsync(buildEditMessage(chatId, messageId, uuid, String.valueOf(countDown)));
                });
            } catch (Exception e) {
                log.warn("双倍或超级加倍押注失败", e);
                return;
            }
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.GAME_DOUBLE_SUCCESS, lang), callbackDataId));
            return;
        }
        // Drawing a card: the deck snapshot is taken so the deck write below only succeeds if no
        // other draw changed it in the meantime.
        String oldExtraInfo = gameModel.getExtraInfo();
        QznnGameExtraInfo qznnGameExtraInfo = gameModel.toQznnExtra();
        String newPoker = qznnGameExtraInfo.retrievePoker();
        if (qznnPlayerExtraInfo.isStop()) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.HAVE_FORMED_CARD_SUCCESS, lang), callbackDataId));
            return;
        }
        // A null card means the deck is empty.
        if (newPoker != null) {
            qznnPlayerExtraInfo.addNewPoker(newPoker);
            try {
                transactionService.transactionalCall(() -> {
                    // The deck is saved before the player's row, so both changes are made in the
                    // same transactional call.
                    if (!gameService.updateExtraInfo(uuid, qznnGameExtraInfo.toJson(), oldExtraInfo)) {
                        throw new RuntimeException("更新抢庄牛牛扑克牌库信息失败");
                    }
                    if (!ycGameService.updateChooseAndExtraInfoOnChooseStage(userId, uuid,
                            qznnPlayerExtraInfo.toChoose(),
                            qznnPlayerExtraInfo.toJson(), oldVersion + 1, oldVersion)) {
                        throw new RuntimeException("选择yc game失败");
                    }
                    sender.editAsync(buildEditMessage(chatId, messageId, uuid, String.valueOf(countDown)));
                });
            } catch (Exception e) {
                log.error("选择yc game(" + uuid + ")失败：", e);
                return;
            }
            // The drawn card is shown only to the requesting player in the callback answer.
            sender.answer(buildAnswer(
                    String.format(I18nUtils.getMessage(LanCode.GAME_GOT_NEW_CARD_SUCCESS, lang), PokerGenerator.toDisplayPoker(newPoker)), callbackDataId));
        } else {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.GAME_HAS_NO_MORE_NEW_CARD, lang), callbackDataId));
        }
    }


    @Override
    protected GameType gameType() {
        return GameType.QZNN;
    }
}

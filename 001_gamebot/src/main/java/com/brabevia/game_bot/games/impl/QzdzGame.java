/*
 * Runs rounds of a group card game through Telegram inline buttons, keeping all state in the
 * database. A game command posts the game message and creates the game record. After bets, a start
 * click makes the highest bettor the banker, deals every hand and moves the game to RUNNING.
 * Choose clicks let guests draw a card or raise their stake, and an end click judges each guest
 * against the banker and moves money. The game record's extra info JSON holds the shared deck and
 * mode, and each bet row holds that player's hand JSON plus a version. Writes pass the old value
 * or version as a guard and throw when the guarded update fails, so the remaining steps of that
 * transactional callback do not run.
 */
package com.brabevia.game_bot.games.impl;

import com.google.common.base.Preconditions;
import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.enums.GameStatus;
import com.brabevia.game_bot.enums.GameType;
import com.brabevia.game_bot.enums.YcGameStage;
import com.brabevia.game_bot.games.Game;
import com.brabevia.game_bot.games.context.GameCallBackContext;
import com.brabevia.game_bot.games.entity.qzdz.ModeEnum;
import com.brabevia.game_bot.games.entity.qzdz.QzdzGameExtraInfo;
import com.brabevia.game_bot.games.entity.qzdz.QzdzPlayerExtraInfo;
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
 * 抢庄模式的二十一点游戏
 */
@Component
@Slf4j
public class QzdzGame extends BaseGameOnGroup implements Game {

    /**
     * Sends the game message before creating the record because the record stores the returned
     * Telegram message id, which every later edit targets. The fresh uuid is put into the keyboard
     * so button callbacks can find this game. The bot account is set up per chat and game type
     * because a single-player start later adds a bot row keyed by the chat id.
     */
    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        // 扩展的参数信息的处理
        Long chatId = update.getMessage().getChatId();
        String type = gameType().getType();
        accountService.initBotAccount(chatId, type);
        // 生成游戏唯一标识
        String uuid = UuidUtils.generateUUID();
        // 设置响应消息的文本内容和回复键盘
        User user = update.getMessage().getFrom();
        Long userId = user.getId();
        Locale lang = getLang(userId, chatId);
        setHeaderInfo(responseMsg, lang);
        responseMsg.setReplyMarkup(buildCommonKeyBord(uuid, lang));
        // 发送消息
        Message send = sender.send(responseMsg);
        Integer messageId = send.getMessageId();
        // 在数据库中创建游戏记录
        gameService.createGame(userId, uuid, gameType().getType(), GsonUtils.toJsonString(QzdzGameExtraInfo.init()), chatId, messageId, lang);
    }

    /**
     * Value is in milliseconds; handleCallBackOnStart divides it by 1000 to fill the seconds in
     * its wait hint, so 1000 shows as one second.
     */
    @Override
    protected Long timeSpanOfEnd() {
        return 1000L;
    }

    /**
     * Builds the pre-start player list and marks one player as banker using the same rule as
     * handleCallBackOnStart, so the preview matches the later deal. An empty list yields only the
     * header lines.
     */
    @Override
    protected String buildUserBetListInfo(List<YcGameExtModel> gameModels, Locale locale) {
        StringBuilder sb = new StringBuilder();
        sb.append("\n");
        sb.append(I18nUtils.getMessage(LanCode.PLAYERS, locale));
        sb.append("\n");

        // The "-1" start value lets any bet of zero or more win the first comparison.
        String maxBet = "-1";
        Long maxBetUserId = null;
        for (YcGameExtModel gameModel : gameModels) {
            String betCash = gameModel.getBetCash();
            // The strict greater-than keeps the earliest row on ties: with bets 10, 50, 50, the
            // first 50 bettor is marked banker.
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

            // A blank stored title falls back to one derived from the player's current cash.
            if (StringUtils.isBlank(title)) {
                AccountModel accountModel = accountService.queryAccountWithCache(userId);
                title = SystemTitle.getTitle(accountModel.getCash());
            }

            // Escaping is needed because the text is sent with HTML parse mode, and names or
            // titles containing markup characters would otherwise break it.
            title = TgHtmlUtil.htmlEscape(title);
            firstName = TgHtmlUtil.htmlEscape(firstName);
            lastName = TgHtmlUtil.htmlEscape(lastName);

            // Only one user id can match, so exactly one line gets the banker label when the list
            // is non-empty.
            if (Objects.equals(userId, maxBetUserId)) {
                sb.append(
                        TgHtmlUtil.wrapWithBold(
                                I18nUtils.getMessage(LanCode.BANKER, locale) + " \uD83D\uDC7F")
                );

            } else {
                sb.append(
                        TgHtmlUtil.wrapWithBold(
                                I18nUtils.getMessage(LanCode.PLAYER, locale) + " \uD83E\uDD21")
                );
            }
            sb.append(String.format(I18nUtils.getMessage(LanCode.COMMON_TITLE, locale), gameLink, title, firstName, lastName))
                    .append(MoneyUtils.wrapWin(MoneyUtils.formatMoney(gameModel.getBetCash())))
                    .append("\n");
        }

        return sb.toString();
    }

    /**
     * Start flow: refuse when nobody bet, refuse while the latest bet is under 6000 ms old, then
     * lock the bets, deal hands, pick the mode and switch the game to RUNNING, and finally redraw
     * the message with the choose keyboard.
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

        // 最后一次下注后需等待一段时间才能开始
        long now = System.currentTimeMillis();
        // The get() cannot fail here because the empty case already returned.
        YcGameExtModel ycGameExtModel = ycGameExtModels.stream()
                .max(Comparator.comparing(YcGameModel::getModifyTime)).get();
        long lastModifyTime = ycGameExtModel.getModifyTime();
        long timeElapsed = now - lastModifyTime;
        // Example: if the newest bet row changed at time t, a click at t+5000 is refused and a
        // click at t+6001 goes on to start the game.
        if (timeElapsed <= 6000) {
            sender.answer(buildAnswer(String.format(
                            I18nUtils.getMessage(LanCode.WAIT_FOR_EVERYONE_TO_START, lang),
                            MoneyUtils.divideToFormat(timeSpanOfEnd(), 1000L)
                    ),
                    callbackDataId));
            return;
        }

        // Any failure inside, including the Preconditions checks, is only logged; no callback
        // answer is sent on that path.
        try {
            // 初始化数据
            String oldExtraInfo = gameModel.getExtraInfo();
            // The old JSON is kept as the guard for updateExtraInfo below, while the parsed object
            // is mutated as cards are drawn from it.
            QzdzGameExtraInfo qzdzGameExtraInfo = gameModel.toQzdzExtra();
            transactionService.transactionalCall(() -> {
                int size = ycGameExtModels.size();
                // 更新yc游戏的状态
                int updateCount = ycGameService.updateStagesByUuid(uuid, YcGameStage.BET_FINISH, YcGameStage.BET);
                // Both checks compare with the number of rows moved from BET to BET_FINISH, so a
                // bet added or changed after the list was read, or a participant count out of step
                // with the rows, stops the start.
                Preconditions.checkArgument(size == updateCount, "更新yc游戏状态到投注结束失败：" + uuid);
                Preconditions.checkArgument(participants == updateCount, "更新yc游戏状态到投注结束失败：" + uuid);

                // Same banker rule as buildUserBetListInfo: the first row holding the strictly
                // largest bet becomes host.
                String maxBet = "-1";
                Long maxBetUserId = null;
                for (YcGameExtModel gameExtModel : ycGameExtModels) {
                    String betCash = gameExtModel.getBetCash();
                    if (MoneyUtils.compareTo(betCash, maxBet) > 0) {
                        maxBetUserId = gameExtModel.getUserId();
                        maxBet = betCash;
                    }
                }

                // 用户自己的信息初始化
                for (int i = 0; i < ycGameExtModels.size(); i++) {
                    YcGameExtModel extModel = ycGameExtModels.get(i);
                    Integer oldVersion = extModel.getVersion();
                    Integer newVersion = oldVersion + 1;
                    Long betUserId = extModel.getUserId();
                    String betCash = extModel.getBetCash();

                    QzdzPlayerExtraInfo init;
                    if (Objects.equals(maxBetUserId, betUserId)) {
                        init = QzdzPlayerExtraInfo.initHost(qzdzGameExtraInfo, betUserId, betCash);
                    } else {
                        init = QzdzPlayerExtraInfo.init(qzdzGameExtraInfo, betUserId, betCash);
                    }
                    if (!ycGameService.updateChooseAndExtraInfoOnBetFinishedStage(
                            betUserId, uuid, init.toChoose(), init.toJson(), newVersion, oldVersion
                    )) {
                        throw new RuntimeException("游戏启动的时候初始化每个押注信息中的扑克牌信息失败");
                    }
                }

                // With one bettor, that player is the host and a bot guest is added under the chat
                // id with the same stake and three more cards. Telegram group chat ids are
                // negative, which is how buildUserChooseListInfo tells this row apart.
                if (ycGameExtModels.size() == 1) {
                    // 单人模式
                    qzdzGameExtraInfo.toSingleMode();
                    QzdzPlayerExtraInfo botInit = QzdzPlayerExtraInfo.init(qzdzGameExtraInfo, chatId, maxBet);
                    botInit.addNewPoker(qzdzGameExtraInfo.retrievePoker());
                    botInit.addNewPoker(qzdzGameExtraInfo.retrievePoker());
                    botInit.addNewPoker(qzdzGameExtraInfo.retrievePoker());
                    ycGameService.createGameBetFinish(chatId, uuid, botInit.toChoose(), maxBet, botInit.toJson());
                } else {
                    // 多人模式
                    qzdzGameExtraInfo.toMultiMode();
                }

                // RUNNING is the status handleCallBackOnChoose requires before it accepts any
                // choice.
                GameStatus oldStatus = GameStatus.WAIT;
                GameStatus newStatus = GameStatus.RUNNING;
                if (!gameService.updateStatusAndParticipants(uuid, newStatus, oldStatus, participants, participants)) {
                    throw new RuntimeException("更新yc游戏状态失败：" + uuid);
                }

                // The deck is saved once, after every hand has drawn from it, guarded by the JSON
                // read at the start.
                if (!gameService.updateExtraInfo(uuid, qzdzGameExtraInfo.toJson(), oldExtraInfo)) {
                    throw new RuntimeException("更新炸金花游戏Poker信息失败：" + uuid);
                }
                // The first redraw shows the full choose time as the countdown and is retried with
                // the default retry policy.
                RetryUtil.executeWithDefaultRetry(() -> sender.editSync(buildEditMessage(chatId, messageId, uuid, chooseTimeLimitInSecond() + "")));
            });
        } catch (Exception e) {
            log.error("qzdz game start failed: ", e);
        }
    }

    /**
     * Redraws the running game: host block first, then guests in row id order, with the remaining
     * seconds supplied by the caller. It throws if there are no rows or no row flagged as host, so
     * it is only usable after start has written host info.
     */
    @Override
    protected EditMessageText buildEditMessage(long chatId, int messageId, String uuidStr, String leftTimeInSeconds) {
        List<YcGameExtModel> gameModels = ycGameService.listAllByUuid(uuidStr);
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(gameModels), "下注信息为空");

        gameModels.sort(Comparator.comparing(YcGameModel::getId));

        EditMessageText editMessageText = new EditMessageText();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);

        // Looks up the language by uuid here rather than taking it from the game model queried
        // below.
        Locale lang = getLang(uuidStr);
        // Each row's player JSON is parsed to split host from guests; in single mode the bot row
        // is the only guest.
        List<YcGameExtModel> guests = gameModels.stream().filter(model -> !model.getQzdzPlayerExtraInfo().isHost()).collect(Collectors.toList());
        String userBetListInfo = buildUserChooseListInfo(guests, lang);

        YcGameExtModel host = gameModels.stream().filter(model -> model.getQzdzPlayerExtraInfo().isHost())
                .findFirst().orElseThrow(RuntimeException::new);
        GameModel gameModel = gameService.queryByUuid(uuidStr);
        ModeEnum mode = gameModel.toQzdzExtra().getMode();

        // Argument order must follow the placeholders of the template for this language key.
        String newText = String.format(
                I18nUtils.getMessage(LanCode.PLAY_TEMPLATE_WITH_HOSTS_OF_PLAYER, lang),
                chineseName(lang),
                mode.getName(lang),
                leftTimeInSeconds,
                getHostInfo(host, false, lang),
                userBetListInfo,
                getAdvertiseLink(lang)
        );

        editMessageText.setText(newText);
        editMessageText.setParseMode("HTML");
        editMessageText.setDisableWebPagePreview(disableWebPreview);
        editMessageText.setReplyMarkup(buildChooseKeyBord(uuidStr, lang));

        return editMessageText;
    }

    /**
     * Formats the banker block. Before the end it shows the hidden-state hand and the stake; at
     * the end it shows the revealed hand, its hand type and the host summary.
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

        QzdzPlayerExtraInfo qzdzPlayerExtraInfo = host.getQzdzPlayerExtraInfo();

        StringBuilder sb = new StringBuilder();
        sb.append("\uD83D\uDE08").append(I18nUtils.getMessage(LanCode.BANKER_2, locale)).append("\n");
        sb.append(String.format(I18nUtils.getMessage(LanCode.COMMON_TITLE, locale), gameLink, title, firstName, lastName));
        // The isEnd flag is passed to toChooseDisplay, which chooses how much of the hand is
        // shown.
        sb.append(String.format(I18nUtils.getMessage(LanCode.PLAYER_HAND_FACE_TEMPLATE, locale), qzdzPlayerExtraInfo.toChooseDisplay(isEnd, locale)))
                .append("\n");
        if (isEnd) {
            sb.append(String.format(I18nUtils.getMessage(LanCode.PLAYER_HAND_TYPE_TEMPLATE, locale), qzdzPlayerExtraInfo.toPokerType(locale)))
                    .append("\n");
        }
        if (!isEnd) {
            sb.append(String.format(I18nUtils.getMessage(LanCode.BET_TEMPLATE, locale), MoneyUtils.wrapWin(MoneyUtils.formatMoney(qzdzPlayerExtraInfo.getBet()))))
                    .append("\n");
        } else {
            sb.append(qzdzPlayerExtraInfo.toHostSummaryDisplay(locale));
        }
        // Removes the final character; on the not-ended branch that is the newline added after the
        // stake line.
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    @Override
    protected String buildUserChooseListInfo(List<YcGameExtModel> gameModels, Locale locale) {
        return buildUserChooseListInfo(gameModels, false, locale);
    }

    /**
     * Each entry is title, optional raise label, hand line, then either stake or result summary,
     * followed by a blank separator line. The closing deleteCharAt strips the last separator; with
     * an empty list the builder is empty and deleteCharAt(-1) throws
     * StringIndexOutOfBoundsException.
     */
    @Override
    protected String buildUserChooseListInfo(List<YcGameExtModel> gameModels, boolean isEnd, Locale locale) {
        StringBuilder sb = new StringBuilder();

        for (YcGameExtModel ycGameModel : gameModels) {
            Long userId = ycGameModel.getUserId();
            String firstName;
            String lastName;
            String title;
            // A negative user id marks the bot row created under the group chat id, whose display
            // name and title come from the bot account for this game type.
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

            QzdzPlayerExtraInfo qzdzPlayerExtraInfo = ycGameModel.getQzdzPlayerExtraInfo();

            sb.append(String.format(I18nUtils.getMessage(LanCode.COMMON_TITLE, locale), gameLink, title, firstName, lastName));
            // Doubled is checked first, so if both flags were set only the double label would
            // appear.
            if (qzdzPlayerExtraInfo.isDoubled()) {
                sb.append(" ").append(I18nUtils.getMessage(LanCode.DOUBLE_UP_TEMPLATE, locale));
            } else if (qzdzPlayerExtraInfo.isSuperDoubled()) {
                sb.append(" ").append(I18nUtils.getMessage(LanCode.SUPER_DOUBLE_UP_TEMPLATE, locale));
            }
            sb.append("\n").append(
                    String.format(I18nUtils.getMessage(LanCode.PLAYER_HAND_FACE_TEMPLATE, locale), qzdzPlayerExtraInfo.toChooseDisplay(isEnd, locale))

            ).append("\n");
            if (isEnd) {
                sb.append(String.format(I18nUtils.getMessage(LanCode.PLAYER_HAND_TYPE_TEMPLATE, locale), qzdzPlayerExtraInfo.toPokerType(locale)))
                        .append("\n");
            }
            if (!isEnd) {
                sb.append(String.format(I18nUtils.getMessage(LanCode.BET_TEMPLATE, locale), MoneyUtils.wrapWin(MoneyUtils.formatMoney(qzdzPlayerExtraInfo.getBet()))))
                        .append("\n");
            } else {
                sb.append(qzdzPlayerExtraInfo.toGuestSummaryDisplay(locale));
            }

            sb.append("\n");
        }

        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * Four rows: draw and view-hand, double and super double, balance and sign-in, then settle.
     * Game buttons carry the uuid so callbacks reach this game; the balance and sign-in buttons
     * carry only their names.
     */
    @Override
    protected InlineKeyboardMarkup buildChooseKeyBord(String uuid, Locale locale) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        rowsInline.add(createButtonRow(
                ButtonMsg.QZDZ_WANT.generatePairWithUuid(ButtonMsg.QZDZ_WANT.getName() + I18nUtils.getMessage(LanCode.TWENTY_ONE_WANT, locale), uuid),
                ButtonMsg.QZDZ_CHECK.generatePairWithUuid(ButtonMsg.QZDZ_CHECK.getName() + I18nUtils.getMessage(LanCode.VIEW_HAND, locale), uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.QZDZ_DOUBLE.generatePairWithUuid(ButtonMsg.QZDZ_DOUBLE.getName() + I18nUtils.getMessage(LanCode.TWENTY_ONE_DOUBLE, locale), uuid),
                ButtonMsg.QZDZ_SUPER_DOUBLE.generatePairWithUuid(ButtonMsg.QZDZ_SUPER_DOUBLE.getName() + I18nUtils.getMessage(LanCode.TWENTY_ONE_SUPER_DOUBLE, locale), uuid)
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
     * Settles the game. It refuses while the choose window is still open and some player has not
     * stopped; after the window closes anyone can settle, even with players still drawing.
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
        // Example: with a 30 second limit, a click 20 s after the game's last modify time while
        // one guest still draws is refused; at 31 s it proceeds.
        if (elapsedTime <= (chooseTimeLimitInSecond() * 1000L) &&
                gameExtModels.stream().map(YcGameModel::getQzdzPlayerExtraInfo)
                        .anyMatch(x -> !x.isStop())) {
            //本局暂未结束，请等待每位参与玩家均停止再结束本局
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.GAME_WAIT_EVERY_ONE_TO_STOP, lang), callbackDataId));
            return;
        }

        // The per-uuid lock plus the isUuidEnd re-check make two near-simultaneous clicks settle
        // the game only once; the second returns without writing.
        GameLock.syncCall(uuid, () -> {
            if (isUuidEnd(uuid)) {
                return;
            }

            transactionService.transactionalCall(() -> {
                // Works on the rows passed in by the caller, so their versions are those read
                // before the lock was taken.
                List<YcGameExtModel> guests = gameExtModels.stream().filter(model -> !model.getQzdzPlayerExtraInfo().isHost()).collect(Collectors.toList());

                YcGameExtModel host = gameExtModels.stream().filter(model -> model.getQzdzPlayerExtraInfo().isHost())
                        .findFirst().orElseThrow(RuntimeException::new);
                QzdzPlayerExtraInfo hostExtraInfo = host.getQzdzPlayerExtraInfo();

                List<QzdzPlayerExtraInfo> allGuestPlayInfos = new ArrayList<>();
                // Guests are judged in user id order. toMap throws IllegalStateException on a
                // duplicate user id, so each user must have one row per game.
                guests.sort(Comparator.comparing(YcGameModel::getUserId));
                Map<Long, YcGameExtModel> ycGameExtModelMap = guests.stream()
                        .collect(Collectors.toMap(YcGameModel::getUserId, Function.identity()));
                // judge mutates each guest's info against the host hand; those mutated objects are
                // then used both for the host recalculation and for the guest writes.
                for (YcGameExtModel ycGameExtModel : guests) {
                    QzdzPlayerExtraInfo qzdzPlayerExtraInfo = ycGameExtModel.getQzdzPlayerExtraInfo();
                    qzdzPlayerExtraInfo.judge(hostExtraInfo);
                    allGuestPlayInfos.add(qzdzPlayerExtraInfo);
                }
                // The host's current account is passed to the recalculation along with every
                // judged guest.
                AccountModel hostAccountModel = accountService.queryAccount(host.getUserId());
                hostExtraInfo.recalculateWithGuests(allGuestPlayInfos, hostAccountModel);
                // Each guest write is guarded by the version read earlier; a row changed meanwhile
                // makes it throw.
                for (QzdzPlayerExtraInfo allGuestPlayInfo : allGuestPlayInfos) {
                    YcGameExtModel ycGameExtModel = ycGameExtModelMap.get(allGuestPlayInfo.getUserId());
                    updateUserAllBetInfo(allGuestPlayInfo, chatId, uuid, ycGameExtModel.getVersion());
                }

                // 给庄增加投注记录
                updateHostBetInfo(hostExtraInfo, uuid, host.getVersion());


                // 最后结束掉这个游戏
                if (!gameService.endGame(uuid)) {
                    // The game-level end happens only after every row is settled, and the final
                    // message is rendered from rows re-read after those writes.
                    throw new RuntimeException("结束yc game失败");
                }
                RetryUtil.executeWithDefaultRetry(() -> sender.editSync(buildEditMessageForEnd(chatId, messageId, uuid)));

                sendReplyToEndGame(chatId, messageId, uuid);
            });
        });

        // Runs outside the lock, so it is also called when the lock body returned early because
        // the game had already ended.
        sendGameActivity(chatId, messageId, uuid);
    }

    /**
     * Applies one judged guest's outcome. Only a positive transfer is credited; zero or negative
     * leaves the balance unchanged. The bot branch pays into the bot account keyed by chat id and
     * game type, and the human branch into the user's account.
     */
    private void updateUserAllBetInfo(QzdzPlayerExtraInfo qzdzPlayerExtraInfo, Long chatId, String uuid, int version) {
        String moneyTransfer = qzdzPlayerExtraInfo.getMoneyTransferToSelf();
        // The bot row never leaves BET_FINISH because only a user's own click moves a row to
        // CHOOSE, so it is updated with the bet-finished variant.
        if (qzdzPlayerExtraInfo.isBot()) {
            BotAccountModel botAccountModel = accountService.queryBotAccount(chatId, gameType().getType());
            if (MoneyUtils.isBigThan(moneyTransfer, "0")) {
                String oldBotCash = botAccountModel.getCash();
                String newBotCash = MoneyUtils.add(oldBotCash, moneyTransfer);
                // Guarded by the old balance, so a balance changed by another write makes this
                // fail and throw.
                if (!botAccountModel.updateBotAccount(newBotCash, oldBotCash)) {
                    throw new RuntimeException("更新机器人账户信息失败");
                }
            }

            if (!botAccountModel.updateWinCount(qzdzPlayerExtraInfo.getPureWin())) {
                throw new RuntimeException("更新机器游玩记录信息失败");
            }

            if (!ycGameService.updateChooseAndExtraInfoOnBetFinishedStage(
                    chatId, uuid, qzdzPlayerExtraInfo.toChoose(), qzdzPlayerExtraInfo.toJson(), version + 1, version
            )) {
                throw new RuntimeException("更新机器人闲的游戏条目信息失败");
            }

            if (!ycGameService.endGame(chatId, uuid, qzdzPlayerExtraInfo.getResult(), qzdzPlayerExtraInfo.getPureWin())) {
                throw new RuntimeException("更新机器人闲的游戏条目信息失败");
            }

        } else {
            Long betUserId = qzdzPlayerExtraInfo.getUserId();
            // Stakes are not refunded separately here; whatever the judge put in the money-to-self
            // value is the whole credit.
            if (MoneyUtils.isBigThan(moneyTransfer, "0")) {
                AccountModel accountModel = accountService.queryAccount(betUserId);
                String oldCash = accountModel.getCash();
                String newCash = MoneyUtils.add(oldCash, moneyTransfer);
                if (!accountService.updateAccount(betUserId, newCash, oldCash)) {
                    throw new RuntimeException("更新用户账户失败");
                }
            }

            updatePlayCount(betUserId, qzdzPlayerExtraInfo.getResult());


            if (!ycGameService.updateExtraInfo(betUserId, uuid, qzdzPlayerExtraInfo.toJson(), version + 1, version)) {
                throw new RuntimeException("更新yc game extra info 失败");
            }

            if (!ycGameService.endGame(betUserId, uuid, qzdzPlayerExtraInfo.getResult(), qzdzPlayerExtraInfo.getPureWin())) {
                throw new RuntimeException("结束yc game bet失败");
            }
        }
    }

    /**
     * Applies the banker's net result, which unlike a guest's can be negative. Example: transfer
     * "-30" on cash "100" subtracts the absolute value and stores "70"; "0" leaves the account
     * untouched. The row is closed with the host pure win instead of the guest one.
     */
    private void updateHostBetInfo(QzdzPlayerExtraInfo qzdzPlayerExtraInfo, String uuid, int version) {
        String moneyTransfer = qzdzPlayerExtraInfo.getHostMoneyTransfer();
        Long betUserId = qzdzPlayerExtraInfo.getUserId();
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

        updatePlayCount(betUserId, qzdzPlayerExtraInfo.getResult());

        if (!ycGameService.updateExtraInfo(betUserId, uuid, qzdzPlayerExtraInfo.toJson(), version + 1, version)) {
            throw new RuntimeException("更新yc game extra info 失败");
        }

        if (!ycGameService.endGame(betUserId, uuid, qzdzPlayerExtraInfo.getResult(), qzdzPlayerExtraInfo.getHostPureWin())) {
            throw new RuntimeException("结束yc game bet失败");
        }
    }

    /**
     * Builds the final message from rows re-read after settlement, with guests in row id order,
     * the revealed host block and the end keyboard.
     */
    private EditMessageText buildEditMessageForEnd(long chatId, int messageId, String uuidStr) {
        List<YcGameExtModel> gameModels = ycGameService.listAllByUuid(uuidStr);
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(gameModels), "下注信息为空");

        List<YcGameExtModel> guests = gameModels.stream().filter(model -> !model.getQzdzPlayerExtraInfo().isHost())
                .collect(Collectors.toList());

        guests.sort(Comparator.comparing(YcGameModel::getId));

        EditMessageText editMessageText = new EditMessageText();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);

        GameModel gameModel = gameService.queryByUuid(uuidStr);
        Locale lang = gameModel.getLang();
        String modeName = gameModel.toQzdzExtra().getMode().getName(lang);
        String userEndListInfo = buildUserChooseListInfo(guests, true, lang);

        YcGameExtModel host = gameModels.stream().filter(model -> model.getQzdzPlayerExtraInfo().isHost())
                .findFirst().orElseThrow(RuntimeException::new);
        String newText = String.format(
                I18nUtils.getMessage(LanCode.END_TEMPLATE_FOR_QZ, lang),
                chineseName(lang),
                modeName,
                getHostInfo(host, true, lang),
                userEndListInfo,
                getAdvertiseLink(lang)
        );
        editMessageText.setText(newText);
        editMessageText.setParseMode("HTML");
        editMessageText.setDisableWebPagePreview(disableWebPreview);
        editMessageText.setReplyMarkup(buildEndKeyBord(lang));

        return editMessageText;
    }

    /**
     * Choose flow: status checks, membership check, time check, first-choice stage change, then
     * either view hand, raise the stake, or draw a card. Each refusal answers the callback with a
     * localized hint and writes nothing further.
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

        Long modifyTime = gameModel.getModifyTime();
        long nowTime = System.currentTimeMillis();
        long timeElapsed = nowTime - modifyTime;
        // Once elapsed time since the game's last modify reaches the limit, every choice is
        // refused.
        if (timeElapsed >= chooseTimeLimitInSecond() * 1000L) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.ALREADY_END, lang), callbackDataId));
            return;
        }
        // Integer division floors: with a 60 second limit and 12,500 ms elapsed, (60000 - 12500) /
        // 1000 gives 47.
        long countDown = (chooseTimeLimitInSecond() * 1000L - timeElapsed) / 1000L;

        // The first action of a player moves their row from BET_FINISH to CHOOSE; later writes use
        // the choose-stage update methods, so this must succeed first.
        if (StringUtils.equals(ycGameModel.getStage(), YcGameStage.BET_FINISH.name())) {
            // 初次选择
            if (!ycGameService.updateStagesByUuid(userId, uuid, YcGameStage.CHOOSE, YcGameStage.BET_FINISH)) {
                sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.CHOOSE_FAILED, lang), callbackDataId));
                return;
            }
        }

        // Balance and version come from data read with this callback and serve as guards, so a
        // concurrent change makes the later update fail.
        String oldCash = userModel.getAccount().getCash();
        Integer oldVersion = ycGameModel.getVersion();
        QzdzPlayerExtraInfo qzdzPlayerExtraInfo = ycGameModel.getQzdzPlayerExtraInfo();

        // Viewing the hand only answers the clicker privately; it still counts as a first choice
        // because the stage change above has already run.
        if (ButtonMsg.QZDZ_CHECK.getValue().equals(chooseValue)) {
            String yourCardsDisplayInfo = qzdzPlayerExtraInfo.toCheckDisplay();
            String pokerType = qzdzPlayerExtraInfo.toPokerType(lang);
            sender.answer(buildAnswer(String.format(I18nUtils.getMessage(LanCode.HAND_CARD_TEMPLATE, lang), yourCardsDisplayInfo, pokerType), callbackDataId));
            return;
        }

        // A raise is allowed once, only on a guest's first two cards and only before the guest
        // stops.
        if (ButtonMsg.QZDZ_DOUBLE.getValue().equals(chooseValue) || ButtonMsg.QZDZ_SUPER_DOUBLE.getValue().equals(chooseValue)) {
            // 庄家不能加倍或超级加倍
            if (qzdzPlayerExtraInfo.isHost()) {
                sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.HOST_PLAYER_CAN_NOT_DOUBLE, lang), callbackDataId));
                return;
            }
            if (!qzdzPlayerExtraInfo.isCurrentTwoCard()) {
                sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.TWENTY_ONE_DOUBLE_RULE, lang), callbackDataId));
                return;
            }
            if (qzdzPlayerExtraInfo.isStop()) {
                sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.HAVE_STOP_CARD_SUCCESS, lang), callbackDataId));
                return;
            }
            if (qzdzPlayerExtraInfo.isDoubled() || qzdzPlayerExtraInfo.isSuperDoubled()) {
                sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.HAVE_DOUBLED_BET_SUCCESS, lang), callbackDataId));
                return;
            }

            // Double adds the stake once (factor 2), super double adds three times it (factor 4).
            // Example: stake 10 gives 10 more, total 20, or 30 more, total 40.
            String betCash = qzdzPlayerExtraInfo.getBet();
            String newAddBetCash = "0";
            if (ButtonMsg.QZDZ_DOUBLE.getValue().equals(chooseValue)) {
                newAddBetCash = betCash;
                qzdzPlayerExtraInfo.doubleBet(newAddBetCash, 2);
            } else if (ButtonMsg.QZDZ_SUPER_DOUBLE.getValue().equals(chooseValue)) {
                newAddBetCash = MoneyUtils.multiplyDecimal(betCash, "3");
                qzdzPlayerExtraInfo.doubleBet(newAddBetCash, 4);
            }
            // doubleBet has already changed the in-memory info, but returning here leaves it
            // unsaved, so a refused raise leaves no trace.
            if (MoneyUtils.isSmall(oldCash, newAddBetCash)) {
                sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.DOUBLE_MONEY_NOT_ENOUGH, lang), callbackDataId));
                return;
            }

            try {
                String newCash = MoneyUtils.subtract(oldCash, newAddBetCash);
                String newBetCash = MoneyUtils.add(betCash, newAddBetCash);
                // Balance, stake and player JSON are each written with the old value as guard; any
                // mismatch throws and the raise is abandoned.
                transactionService.transactionalCall(() -> {
                    if (!accountService.updateAccount(userId, newCash, oldCash)) {
                        throw new RuntimeException("变更账户余额失败");
                    }
                    if (!ycGameService.updateBetCashOnChooseStage(userId, uuid, newBetCash, betCash)) {
                        throw new RuntimeException("变更游戏押注金额失败");
                    }
                    if (!ycGameService.updateExtraInfoOnChooseStage(userId, uuid, qzdzPlayerExtraInfo.toJson(), oldVersion + 1, oldVersion)) {
                        throw new RuntimeException("变更游戏押注的额外信息失败");
                    }
                    sender.editAsync(buildEditMessage(chatId, messageId, uuid, String.valueOf(countDown)));
                });
            } catch (Exception e) {
                log.warn("双倍或超级加倍押注失败", e);
                return;
            }
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.GAME_DOUBLE_SUCCESS, lang), callbackDataId));
        } else {
            // 要一张新牌
            String oldExtraInfo = gameModel.getExtraInfo();
            QzdzGameExtraInfo qzdzGameExtraInfo = gameModel.toQzdzExtra();

            // The card is taken before the stop and empty checks; when either returns, the changed
            // deck stays in memory and is not saved.
            String newPoker = qzdzGameExtraInfo.retrievePoker();
            if (qzdzPlayerExtraInfo.isStop()) {
                sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.HAVE_FORMED_CARD_SUCCESS, lang), callbackDataId));
                return;
            }

            // A null card means the deck is exhausted.
            if (newPoker == null) {
                sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.GAME_HAS_NO_MORE_NEW_CARD, lang), callbackDataId));
                return;
            }

            qzdzPlayerExtraInfo.addNewPoker(newPoker);
            try {
                transactionService.transactionalCall(() -> {
                    // The deck write is guarded by the JSON read for this click, so two players
                    // drawing at once cannot both save, and the same card is never given twice.
                    if (!gameService.updateExtraInfo(uuid, qzdzGameExtraInfo.toJson(), oldExtraInfo)) {
                        throw new RuntimeException("更新抢庄牛牛扑克牌库信息失败");
                    }
                    if (!ycGameService.updateChooseAndExtraInfoOnChooseStage(userId, uuid, qzdzPlayerExtraInfo.toChoose(), qzdzPlayerExtraInfo.toJson(), oldVersion + 1, oldVersion)) {
                        throw new RuntimeException("选择yc game失败");
                    }
                    sender.editAsync(buildEditMessage(chatId, messageId, uuid, String.valueOf(countDown)));
                });
            } catch (Exception e) {
                log.error("选择yc game(" + uuid + ")失败：", e);
                return;
            }
            // The answer shows the drawn card to the clicker only; the group message shows the
            // hand through buildEditMessage.
            sender.answer(buildAnswer(String.format(
                    I18nUtils.getMessage(LanCode.GAME_GOT_NEW_CARD_SUCCESS, lang),
                    PokerGenerator.toDisplayPoker(newPoker)),
                    callbackDataId));
        }
    }

    @Override
    protected int participantsLimit() {
        // 最多只能9
        return 9;
    }

    @Override
    protected GameType gameType() {
        return GameType.QZDZ;
    }

    /**
     * Returns the double button's ButtonMsg for the base class.
     */
    @Override
    protected ButtonMsg chooseButton() {
        return ButtonMsg.QZDZ_DOUBLE;
    }
}

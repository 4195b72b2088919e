/*
 * Runs a group-chat card game in which the highest bettor becomes the banker and every other
 * bettor draws cards against the banker's hand. A round moves through four phases: posting the
 * lobby message, locking bets and dealing opening hands, handling stop, double and draw clicks
 * inside a timed choose window, and settling all guests against the banker before rewriting the
 * message with results. State is kept in two kinds of stored JSON: the game's extra info holds the
 * deck and mode, and each bet entry's extra info holds one hand. Many writes pass the previously
 * read value or version, so a concurrent change makes them fail rather than overwrite. The
 * services and sender used throughout are inherited members.
 */
package com.brabevia.game_bot.games.impl;

import com.google.common.base.Preconditions;
import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.enums.GameStatus;
import com.brabevia.game_bot.enums.GameType;
import com.brabevia.game_bot.enums.YcGameStage;
import com.brabevia.game_bot.games.Game;
import com.brabevia.game_bot.games.context.GameCallBackContext;
import com.brabevia.game_bot.games.entity.qzsdb.ModeEnum;
import com.brabevia.game_bot.games.entity.qzsdb.QzsdbGameExtraInfo;
import com.brabevia.game_bot.games.entity.qzsdb.QzsdbPlayerExtraInfo;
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
 * Spring component for GameType.QZSDB. Its only instance state is the fixed deck count, so every
 * callback reads game progress from the services and writes it back.
 */
@Component
public class QzsdbGame extends BaseGameOnGroup implements Game {
    private static final Logger log = LoggerFactory.getLogger(QzsdbGame.class);
    /**
     * 牌的副数
     */
    private int decks = 2;

    /**
     * Creates a new lobby for the chat. It first makes sure the chat's bot account exists for this
     * game type, because bot guests read that account later. It then sends the header and common
     * keyboard, and stores the game only after that, because the stored record needs the sent
     * message's id for every later edit. The game extra info starts from
     * QzsdbGameExtraInfo.init(decks), so the deck count set here is the deck that later draws pull
     * from.
     */
    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        Long chatId = update.getMessage().getChatId();
        //尝试初始化机器人
        String type = gameType().getType();
        accountService.initBotAccount(chatId, type);

        // The same uuid is passed to buildCommonKeyBord and used as the key of the stored game, so
        // the buttons and the game record refer to the same round.
        String uuid = UuidUtils.generateUUID();
        User user = update.getMessage().getFrom();
        Long userId = user.getId();
        Locale lang = getLang(userId, chatId);
        // 标题
        setHeaderInfo(responseMsg, lang);
        // 键盘
        responseMsg.setReplyMarkup(buildCommonKeyBord(uuid, lang));
        // 调用Telegram API发送消息，并获取已发送的消息对象
        Message send = sender.send(responseMsg);
        // Sending comes before createGame; if send throws, no game row is stored for a message
        // that was never posted.
        Integer messageId = send.getMessageId();
        gameService.createGame(userId, uuid, this.gameType().getType(),
                GsonUtils.toJsonString(QzsdbGameExtraInfo.init(decks)), chatId, messageId, lang);
    }

    /**
     * Returns 1000 ms; handleCallBackOnStart divides it by 1000, so the wait hint shows 1.
     */
    @Override
    protected Long timeSpanOfEnd() {
        return 1000L;
    }

    /**
     * Lists players during betting and gives the banker label to one highest bettor. It uses the
     * same rule as handleCallBackOnStart: start at "-1" and take a bet only when it is strictly
     * greater, so the earlier entry wins a tie. With bets 10, 20, 20 the second entry is marked
     * banker and the third is a player.
     */
    @Override
    protected String buildUserBetListInfo(List<YcGameExtModel> ycGameExtModels, Locale locale) {
        StringBuilder sb = new StringBuilder();
        sb.append("\n");
        sb.append(I18nUtils.getMessage(LanCode.PLAYERS, locale));
        sb.append("\n");
        // Starting below zero lets the first entry with a bet of 0 or more become the current
        // maximum.
        String maxBet = "-1";
        Long maxBetUserId = null;
        for (YcGameExtModel gameModel : ycGameExtModels) {
            String betCash = gameModel.getBetCash();
            if (MoneyUtils.compareTo(betCash, maxBet) > 0) {
                maxBet = betCash;
                maxBetUserId = gameModel.getUserId();
            }
        }
        for (YcGameExtModel gameModel : ycGameExtModels) {
            Long userId = gameModel.getUserId();
            String firstName = gameModel.getFirstName();
            String lastName = gameModel.getLastName();
            String title = gameModel.getTitle();
            // A blank stored title falls back to one derived from the player's cash, read through
            // the cached account query.
            if (StringUtils.isBlank(title)) {
                AccountModel accountModel = accountService.queryAccountWithCache(userId);
                title = SystemTitle.getTitle(accountModel.getCash());
            }
            // Names and titles come from users and are inserted into HTML-formatted text, so each
            // is escaped first.
            title = TgHtmlUtil.htmlEscape(title);
            firstName = TgHtmlUtil.htmlEscape(firstName);
            lastName = TgHtmlUtil.htmlEscape(lastName);
            // Only the entry whose user id equals maxBetUserId gets the banker label. With an
            // empty list, nothing is appended after the header.
            if (Objects.equals(userId, maxBetUserId)) {
                sb.append(TgHtmlUtil.wrapWithBold(I18nUtils.getMessage(LanCode.BANKER, locale) + " \uD83D\uDC7F"));
            } else {
                sb.append(TgHtmlUtil.wrapWithBold(I18nUtils.getMessage(LanCode.PLAYER, locale) + " \uD83E\uDD21"));
            }
            // COMMON_TITLE takes gameLink, title, first name and last name in that order; the
            // formatted bet follows.
            sb.append(String.format(I18nUtils.getMessage(LanCode.COMMON_TITLE, locale), gameLink, title, firstName, lastName)).append(MoneyUtils.wrapWin(MoneyUtils.formatMoney(gameModel.getBetCash()))).append("\n");
        }
        return sb.toString();
    }

    /**
     * Starts the round when someone presses start. It refuses with a hint if no one has bet, or if
     * the newest bet changed 6000 ms ago or less: a bet changed 4 s ago blocks the start, one
     * changed 7 s ago does not. Otherwise a single transactional call locks all entries at
     * BET_FINISH, picks the banker, deals every hand, adds a bot guest for a lone player, sets the
     * mode, switches the game from WAIT to RUNNING, saves the deck and edits the message. Any
     * failure is only logged, and the presser gets no answer.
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
        // The newest modifyTime across all entries decides the wait. get() cannot fail here
        // because the list was checked non-empty above.
        YcGameExtModel ycGameExtModel = ycGameExtModels.stream().max(Comparator.comparing(YcGameModel::getModifyTime)).get();
        long lastModifyTime = ycGameExtModel.getModifyTime();
        long timeElapsed = now - lastModifyTime;
        if (timeElapsed <= 6000L) {
            sender.answer(buildAnswer(String.format(I18nUtils.getMessage(LanCode.WAIT_FOR_EVERYONE_TO_START, lang), MoneyUtils.divideToFormat(timeSpanOfEnd(), 1000L)), callbackDataId));
            return;
        }
        //一定有可以开始游戏的人
        try {
            // The raw extra info string is kept so the later updateExtraInfo succeeds only if the
            // stored value is unchanged. qzsdbGameExtraInfo is the object hands are dealt from,
            // and it is the object written back.
            String oldExtraInfo = gameModel.getExtraInfo();
            QzsdbGameExtraInfo qzsdbGameExtraInfo = gameModel.toQzsdbExtra();
            transactionService.transactionalCall(() -> {
                int size = ycGameExtModels.size();
                // The BET to BET_FINISH stage change must touch exactly as many rows as there are
                // listed entries and as the game's participant count. A mismatch, for example a
                // bet added after the list was read, makes checkArgument throw and stops the
                // start.
                int updateCount = ycGameService.updateStagesByUuid(uuid, YcGameStage.BET_FINISH, YcGameStage.BET);
                Preconditions.checkArgument(size == updateCount, "更新yc游戏状态到投注结束失败：" + uuid);
                Preconditions.checkArgument(participants == updateCount, "更新yc游戏状态到投注结束失败：" + uuid);
                // 找到庄家
                String maxBet = "-1";
                Long maxBetUserId = null;
                for (YcGameExtModel gameExtModel : ycGameExtModels) {
                    String betCash = gameExtModel.getBetCash();
                    if (MoneyUtils.compareTo(betCash, maxBet) > 0) {
                        //maxBet的值永远是目前最大的value
                        maxBetUserId = gameExtModel.getUserId();
                        maxBet = betCash;
                    }
                }
                // 对每个人的条目更新
                for (int i = 0; i < ycGameExtModels.size(); ++i) {
                    YcGameExtModel extModel = ycGameExtModels.get(i);
                    Integer oldVersion = extModel.getVersion();
                    Integer newVersion = oldVersion + 1;
                    Long betUserId = extModel.getUserId();
                    String betCash = extModel.getBetCash();

                    // 创建用户拥有的扑克信息
                    QzsdbPlayerExtraInfo init;
                    // 庄家需要特殊处理一下
                    if (Objects.equals(maxBetUserId, betUserId)) {
                        init = QzsdbPlayerExtraInfo.initHost(qzsdbGameExtraInfo, betUserId, betCash);
                    } else {
                        init = QzsdbPlayerExtraInfo.init(qzsdbGameExtraInfo, betUserId, betCash);
                    }
                    if (!ycGameService.updateChooseAndExtraInfoOnBetFinishedStage(betUserId, uuid, init.toChoose(), init.toJson(), newVersion, oldVersion)) {
                        throw new RuntimeException("游戏启动的时候初始化每个押注信息中的扑克牌信息失败");
                    }
                }

                //如果只有一个人，由机器人作闲家
                if (ycGameExtModels.size() == 1) {
                    qzsdbGameExtraInfo.toSingleMode();
                    QzsdbPlayerExtraInfo botInit = QzsdbPlayerExtraInfo.init(qzsdbGameExtraInfo, chatId, maxBet);
                    ycGameService.createGameBetFinish(chatId, uuid, botInit.toChoose(), maxBet, botInit.toJson());
                } else {
                    qzsdbGameExtraInfo.toMultiMode();
                }
                // 更新游戏状态
                GameStatus oldStatus = GameStatus.WAIT;
                GameStatus newStatus = GameStatus.RUNNING;
                if (!gameService.updateStatusAndParticipants(uuid, newStatus, oldStatus, participants, participants)) {
                    throw new RuntimeException("更新yc游戏状态失败：" + uuid);
                }
                // 更新游戏额外信息
                boolean ret = gameService.updateExtraInfo(uuid, qzsdbGameExtraInfo.toJson(), oldExtraInfo);
                if (!ret) {
                    throw new RuntimeException("更新炸金花游戏Poker信息失败：" + uuid);
                }
                // The message edit is retried and runs inside the transactional call. The first
                // countdown shown is the full choose time limit.
                RetryUtil.executeWithDefaultRetry(() -> {
                    sender.editSync(buildEditMessage(chatId, messageId, uuid, chooseTimeLimitInSecond() + ""));
                });
            });
        } catch (Exception e) {
            log.error("qzsdb game start failed: ", e);
        }
    }

    /**
     * Renders the running view from entries sorted by id. Guests are listed through
     * buildUserChooseListInfo, the banker is shown separately, and the mode name and the seconds
     * passed in are added. The entry list must be non-empty and must contain a host entry;
     * otherwise checkArgument or orElseThrow throws.
     */
    @Override
    protected EditMessageText buildEditMessage(long chatId, int messageId, String uuidStr, String leftTimeInSeconds) {
        List<YcGameExtModel> gameModels = ycGameService.listAllByUuid(uuidStr);
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(gameModels), "下注信息为空");
        //根据id排序
        gameModels.sort(Comparator.comparing(YcGameModel::getId));
        EditMessageText editMessageText = new EditMessageText();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);
        Locale lang = getLang(uuidStr);
        List<YcGameExtModel> guests = gameModels.stream().filter(model -> !model.getQzsdbPlayerExtraInfo().isHost()).collect(Collectors.toList());
        String userBetListInfo = buildUserChooseListInfo(guests, lang);

        YcGameExtModel host = gameModels.stream().filter(model -> model.getQzsdbPlayerExtraInfo().isHost()).findFirst().orElseThrow(RuntimeException::new);
        //游戏信息
        GameModel gameModel = gameService.queryByUuid(uuidStr);
        ModeEnum mode = gameModel.toQzsdbExtra().getMode();
        // Template arguments in order: game name, mode name, seconds left, banker block, guest
        // list, advertising link. Any change to the template must keep this order.
        String newText = String.format(I18nUtils.getMessage(LanCode.PLAY_TEMPLATE_WITH_HOSTS_OF_PLAYER, lang), chineseName(lang), mode.getName(lang), leftTimeInSeconds, getHostInfo(host, false, lang), userBetListInfo, getAdvertiseLink(lang));
        editMessageText.setText(newText);
        editMessageText.setParseMode("HTML");
        editMessageText.setDisableWebPagePreview(disableWebPreview);
        editMessageText.setReplyMarkup(buildChooseKeyBord(uuidStr, lang));
        return editMessageText;
    }

    /**
     * Builds the banker block: label, name line, hand, then the current stake while running or the
     * host summary once the game has ended. isEnd is also passed to toChooseDisplay, so the hand
     * can render differently at the end.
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
        QzsdbPlayerExtraInfo qzsdbPlayerExtraInfo = host.getQzsdbPlayerExtraInfo();
        StringBuilder sb = new StringBuilder();
        sb.append("\uD83D\uDE08").append(I18nUtils.getMessage(LanCode.BANKER_2, locale)).append("\n");
        sb.append(String.format(I18nUtils.getMessage(LanCode.COMMON_TITLE, locale), gameLink, title, firstName, lastName));

        sb.append(String.format(I18nUtils.getMessage(LanCode.PLAYER_HAND_FACE_TEMPLATE, locale), qzsdbPlayerExtraInfo.toChooseDisplay(isEnd, locale))).append("\n");
        if (!isEnd) {
            //3.拼接押注信息
            sb.append(String.format(I18nUtils.getMessage(LanCode.BET_TEMPLATE, locale), MoneyUtils.wrapWin(MoneyUtils.formatMoney(qzsdbPlayerExtraInfo.getBet())))).append("\n");
        } else {
            //4.拼接结束信息
            sb.append(qzsdbPlayerExtraInfo.toHostSummaryDisplay(locale));
        }
        // Drops the final character. In the running view that character is the newline after the
        // stake line, so the block ends without a trailing line break.
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * Running-view variant; it forwards with isEnd false.
     */
    @Override
    protected String buildUserChooseListInfo(List<YcGameExtModel> ycGameModels, Locale locale) {
        return buildUserChooseListInfo(ycGameModels, false, locale);
    }


    /**
     * Renders one block per guest: a name line with a double or super double tag, the hand, then
     * the stake while running or the guest summary at the end, and a separating newline. Negative
     * user ids are bot entries. The list needs at least one entry; with none, the builder is empty
     * and deleteCharAt(-1) throws.
     */
    @Override
    protected String buildUserChooseListInfo(List<YcGameExtModel> ycGameModels, boolean isEnd, Locale locale) {
        StringBuilder sb = new StringBuilder();
        for (YcGameExtModel ycGameModel : ycGameModels) {
            Long userId = ycGameModel.getUserId();
            String firstName;
            String lastName;
            String title;
            // Bot entries take an icon as first name, an empty last name and a localized title
            // from the chat's bot account instead of the stored fields.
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
            QzsdbPlayerExtraInfo qzsdbPlayerExtraInfo = ycGameModel.getQzsdbPlayerExtraInfo();
            sb.append(String.format(I18nUtils.getMessage(LanCode.COMMON_TITLE, locale), gameLink, title, firstName, lastName));
            // isDoubled is checked first, so only one tag is ever shown. handleCallBackOnChoose
            // refuses a second double of either kind.
            if (qzsdbPlayerExtraInfo.isDoubled()) {
                sb.append(" ").append(I18nUtils.getMessage(LanCode.DOUBLE_UP_TEMPLATE, locale));
            } else if (qzsdbPlayerExtraInfo.isSuperDoubled()) {
                sb.append(" ").append(I18nUtils.getMessage(LanCode.SUPER_DOUBLE_UP_TEMPLATE, locale));
            }
            sb.append("\n");
            sb.append(String.format(I18nUtils.getMessage(LanCode.PLAYER_HAND_FACE_TEMPLATE, locale), qzsdbPlayerExtraInfo.toChooseDisplay(isEnd, locale))).append("\n");
            if (!isEnd) {
                //3.拼接押注信息
                sb.append(String.format(I18nUtils.getMessage(LanCode.BET_TEMPLATE, locale), MoneyUtils.wrapWin(MoneyUtils.formatMoney(qzsdbPlayerExtraInfo.getBet())))).append("\n");
            } else {
                //4.拼接结束信息
                sb.append(qzsdbPlayerExtraInfo.toGuestSummaryDisplay(locale));
            }
            // Each block ends with an extra newline to separate players; the last one is removed
            // after the loop.
            sb.append("\n");
        }
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * Builds the running-round keyboard in four rows: draw and stop, double and super double,
     * balance and SIGN_MONEY, and settle. The game buttons are built with the round uuid, while
     * the balance and SIGN_MONEY buttons are built by name only.
     */
    @Override
    protected InlineKeyboardMarkup buildChooseKeyBord(String uuid, Locale locale) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();

        rowsInline.add(createButtonRow(ButtonMsg.QZSDB_WANT.generatePairWithUuid(ButtonMsg.QZSDB_WANT.getName() + I18nUtils.getMessage(LanCode.TWENTY_ONE_WANT, locale), uuid),
                ButtonMsg.QZSDB_STOP.generatePairWithUuid(ButtonMsg.QZSDB_STOP.getName() + I18nUtils.getMessage(LanCode.TWENTY_ONE_STOP, locale), uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.QZSDB_DOUBLE.generatePairWithUuid(ButtonMsg.QZSDB_DOUBLE.getName() + I18nUtils.getMessage(LanCode.TWENTY_ONE_DOUBLE, locale), uuid),
                ButtonMsg.QZSDB_SUPER_DOUBLE.generatePairWithUuid(ButtonMsg.QZSDB_SUPER_DOUBLE.getName() + I18nUtils.getMessage(LanCode.TWENTY_ONE_SUPER_DOUBLE, locale), uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.CHECK_BALANCE.generatePairWithName(ButtonMsg.CHECK_BALANCE.getName() + I18nUtils.getMessage(LanCode.CHECK_BALANCE, locale))
                , ButtonMsg.SIGN_MONEY.generatePairWithName(ButtonMsg.SIGN_MONEY.getName() + I18nUtils.getMessage(LanCode.SIGN_MONEY, locale))));
        rowsInline.add(createButtonRow(ButtonMsg.END_GAME.generatePair(ButtonMsg.END_GAME.getName() + I18nUtils.getMessage(LanCode.SETTLE_GAME, locale), uuid)));

        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    /**
     * Settles the round. Before the choose time limit has passed, it refuses while any entry has
     * not stopped. After settlement starts, it runs under a per-uuid lock and in one transactional
     * call: it judges each guest against the banker, passes all judged guests and the banker's
     * account to recalculateWithGuests, writes every balance and entry, marks the game ended,
     * edits the message and sends the end reply.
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
        // Example with a 30 s limit: at 20 s after the game's last change, with one hand not
        // stopped, the press is refused; at 31 s it proceeds even with unstopped hands. The
        // banker's entry counts in this check too.
        if (elapsedTime <= chooseTimeLimitInSecond() * 1000L &&
                gameExtModels.stream().map(YcGameModel::getQzsdbPlayerExtraInfo).anyMatch(x -> !x.isStop())) {
            //如果还有人没有停牌，则不允许结束游戏

            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.GAME_FOR_EVERYONE_TO_STAND, lang), callbackDataId));
            return;
        }
        GameLock.syncCall(uuid, () -> {
            //防止重复结束
            if (isUuidEnd(uuid)) {
                return;
            }
            transactionService.transactionalCall(() -> {
                //结束游戏
                List<YcGameExtModel> guests = gameExtModels.stream().filter(model -> !model.getQzsdbPlayerExtraInfo().isHost()).collect(Collectors.toList());
                YcGameExtModel host = gameExtModels.stream().filter(model -> model.getQzsdbPlayerExtraInfo().isHost()).findFirst().orElseThrow(RuntimeException::new);
                QzsdbPlayerExtraInfo hostExtraInfo = host.getQzsdbPlayerExtraInfo();
                List<QzsdbPlayerExtraInfo> allGuestPlayInfos = new ArrayList<>();

                // Guests are settled in ascending user id order. The map lets the later write loop
                // find each guest's version. toMap throws if two guests share a user id.
                guests.sort(Comparator.comparing(YcGameModel::getUserId));
                Map<Long, YcGameExtModel> ycGameExtModelMap = guests.stream().collect(Collectors.toMap(YcGameModel::getUserId, Function.identity()));
                for (YcGameExtModel ycGameExtModel : guests) {
                    QzsdbPlayerExtraInfo qzsdbPlayerExtraInfo = ycGameExtModel.getQzsdbPlayerExtraInfo();
                    // A bot guest's hand is filled only at settlement, by
                    // retrieveCardsAccordingHosts with the game's deck and the banker's hand. The
                    // changed deck is then saved, conditional on the stored extra info string.
                    if (qzsdbPlayerExtraInfo.isBot()) {
                        //机器人需要找牌
                        QzsdbGameExtraInfo qzsdbGameExtraInfo = gameModel.toQzsdbExtra();
                        qzsdbPlayerExtraInfo.retrieveCardsAccordingHosts(qzsdbGameExtraInfo, hostExtraInfo);
                        if (!gameService.updateExtraInfo(uuid, qzsdbGameExtraInfo.toJson(), gameModel.getExtraInfo())) {
                            throw new RuntimeException("更新game extra info 失败");
                        }
                    }
                    // 判断自己与庄家结算
                    qzsdbPlayerExtraInfo.judge(hostExtraInfo);
                    allGuestPlayInfos.add(qzsdbPlayerExtraInfo);
                }
                // The banker's account is read with queryAccount, not the cached variant, before
                // it is handed to recalculateWithGuests.
                AccountModel hostAccountModel = accountService.queryAccount(host.getUserId());
                hostExtraInfo.recalculateWithGuests(allGuestPlayInfos, hostAccountModel);
                // Guest writes come before the banker's, each using the version read when endGame
                // was called. A guest entry changed since then fails its versioned update and
                // throws.
                for (QzsdbPlayerExtraInfo allGuestPlayInfo : allGuestPlayInfos) {
                    YcGameExtModel ycGameExtModel = ycGameExtModelMap.get(allGuestPlayInfo.getUserId());
                    updateUserAllBetInfo(allGuestPlayInfo, chatId, uuid, ycGameExtModel.getVersion());
                }
                updateHostBetInfo(hostExtraInfo, uuid, host.getVersion());
                //更新游戏信息变为结束
                boolean ret = gameService.endGame(uuid);
                if (!ret) {
                    throw new RuntimeException("结束yc game失败");
                }
                //替换最后的消息
                RetryUtil.executeWithDefaultRetry(() -> {
                    sender.editSync(buildEditMessageForEnd(chatId, messageId, uuid));
                });
                //回复胜利结束的消息
                sendReplyToEndGame(chatId, messageId, uuid);
            });
        });
        // Runs after the lock has been released, both when this call settled the game and when
        // isUuidEnd made it return early.
        sendGameActivity(chatId, messageId, uuid);
    }

    /**
     * Pays out one guest. Only a positive moneyTransferToSelf changes a balance here; zero or a
     * negative amount leaves it as is, and only the entry is closed. For the bot, the chat's bot
     * account cash and win count are updated, and its entry, keyed by the chat id, gets the final
     * hand and result. For a person, the account, play count, entry extra info and end state are
     * updated. Every checked write throws on a false result.
     */
    private void updateUserAllBetInfo(QzsdbPlayerExtraInfo qzsdbPlayerExtraInfo, Long chatId, String uuid, int version) {
        String moneyTransfer = qzsdbPlayerExtraInfo.getMoneyTransferToSelf();
        if (qzsdbPlayerExtraInfo.isBot()) {
            //更新机器人账户
            BotAccountModel botAccountModel = accountService.queryBotAccount(chatId, gameType().getType());
            // Example: bot cash "500" and a transfer of "40" give "540". The update also passes
            // "500" as the old value, so a concurrent change makes it fail and throw.
            if (MoneyUtils.isBigThan(moneyTransfer, "0")) {
                String oldBotCash = botAccountModel.getCash();
                String newBotCash = MoneyUtils.add(oldBotCash, moneyTransfer);
                if (!botAccountModel.updateBotAccount(newBotCash, oldBotCash)) {
                    throw new RuntimeException("更新机器人账户信息失败");
                }
            }
            if (!botAccountModel.updateWinCount(qzsdbPlayerExtraInfo.getPureWin())) {
                throw new RuntimeException("更新机器游玩记录信息失败");
            }
            // The bot entry was created by createGameBetFinish at the start, so its hand is
            // written through the BET_FINISH-stage update.
            if (!ycGameService.updateChooseAndExtraInfoOnBetFinishedStage(chatId, uuid, qzsdbPlayerExtraInfo.toChoose(), qzsdbPlayerExtraInfo.toJson(), version + 1, version)) {
                throw new RuntimeException("更新机器人闲的游戏条目信息失败");
            }
            if (!ycGameService.endGame(chatId, uuid, qzsdbPlayerExtraInfo.getResult(), qzsdbPlayerExtraInfo.getPureWin())) {
                throw new RuntimeException("更新机器人闲的游戏条目信息失败");
            }
        } else {
            //更新用户的账户
            Long betUserId = qzsdbPlayerExtraInfo.getUserId();
            if (MoneyUtils.isBigThan(moneyTransfer, "0")) {
                AccountModel accountModel = accountService.queryAccount(betUserId);
                String oldCash = accountModel.getCash();
                String newCash = MoneyUtils.add(oldCash, moneyTransfer);

                if (!accountService.updateAccount(betUserId, newCash, oldCash)) {
                    throw new RuntimeException("更新用户账户失败");
                }
            }
            // The play count is recorded whether or not money moved.
            updatePlayCount(betUserId, qzsdbPlayerExtraInfo.getResult());
            //更新游戏条目信息为结束
            if (!ycGameService.updateExtraInfo(betUserId, uuid, qzsdbPlayerExtraInfo.toJson(), version + 1, version)) {
                throw new RuntimeException("更新yc game extra info 失败");
            }
            if (!ycGameService.endGame(betUserId, uuid, qzsdbPlayerExtraInfo.getResult(), qzsdbPlayerExtraInfo.getPureWin())) {
                throw new RuntimeException("结束yc game bet失败");
            }
        }
    }

    /**
     * Applies the banker's net transfer, which can go either way: a positive amount is added, a
     * negative one is subtracted as its absolute value, and zero changes nothing. Example: cash
     * "100" with a transfer of "-30" becomes "70". The play count, entry extra info and end state
     * follow; the end state uses getHostPureWin instead of the guest figure.
     */
    private void updateHostBetInfo(QzsdbPlayerExtraInfo qzsdbPlayerExtraInfo, String uuid, int version) {
        String moneyTransfer = qzsdbPlayerExtraInfo.getHostMoneyTransfer();
        Long betUserId = qzsdbPlayerExtraInfo.getUserId();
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
        updatePlayCount(betUserId, qzsdbPlayerExtraInfo.getResult());
        //更新游戏条目信息为结束
        if (!ycGameService.updateExtraInfo(betUserId, uuid, qzsdbPlayerExtraInfo.toJson(), version + 1, version)) {
            throw new RuntimeException("更新yc game extra info 失败");
        }
        if (!ycGameService.endGame(betUserId, uuid, qzsdbPlayerExtraInfo.getResult(), qzsdbPlayerExtraInfo.getHostPureWin())) {
            throw new RuntimeException("结束yc game bet失败");
        }
    }

    /**
     * Renders the final view with END_TEMPLATE_FOR_QZ: guests sorted by id with their summaries,
     * the banker with the host summary, and the end keyboard in place of the choose buttons.
     * Entries are read fresh from the service, so this must run after the settlement writes to
     * show final results.
     */
    private EditMessageText buildEditMessageForEnd(long chatId, int messageId, String uuidStr) {
        List<YcGameExtModel> gameModels = ycGameService.listAllByUuid(uuidStr);
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(gameModels), "下注信息为空");
        List<YcGameExtModel> guests = gameModels.stream().filter(model -> !model.getQzsdbPlayerExtraInfo().isHost()).collect(Collectors.toList());
        //根据id排序
        guests.sort(Comparator.comparing(YcGameModel::getId));
        EditMessageText editMessageText = new EditMessageText();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);
        Locale lang = getLang(uuidStr);
        GameModel gameModel = gameService.queryByUuid(uuidStr);
        String modeName = gameModel.toQzsdbExtra().getMode().getName(lang);

        String userEndListInfo = buildUserChooseListInfo(guests, true, lang);


        YcGameExtModel host = gameModels.stream().filter(model -> model.getQzsdbPlayerExtraInfo().isHost()).findFirst().orElseThrow(RuntimeException::new);
        String newText = String.format(I18nUtils.getMessage(LanCode.END_TEMPLATE_FOR_QZ, lang), chineseName(lang), modeName, getHostInfo(host, true, lang), userEndListInfo, getAdvertiseLink(lang));
        editMessageText.setText(newText);
        editMessageText.setParseMode("HTML");
        editMessageText.setDisableWebPagePreview(disableWebPreview);
        editMessageText.setReplyMarkup(buildEndKeyBord(lang));
        return editMessageText;
    }

    /**
     * Handles a player's button press during the choose window. Checks run in this order: game
     * finished, game not running, presser not in the game, time limit passed. The entry then moves
     * from BET_FINISH to CHOOSE on its first click. The choose value selects stop, double or super
     * double; any other value is treated as a draw. Most paths answer the callback with a
     * localized hint, and successful ones edit the shared message.
     */
    @Override
    protected void handleCallBackOnChoose(Update update, GameCallBackContext gameCallBackContext) {
        GameModel gameModel = gameCallBackContext.getGameModel();
        Locale lang = gameModel.getLang();
        String callbackDataId = gameCallBackContext.getCallbackDataId();
        //====================
        //1.游戏状态判断
        //====================
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        int messageId = update.getCallbackQuery().getMessage().getMessageId();
        String chooseValue = gameCallBackContext.getChooseValue();
        UserModel userModel = gameCallBackContext.getUserModel();
        Long userId = userModel.getUserId();
        String uuid = gameModel.getUuid();
        // FINISHED is checked before the general RUNNING check, so a finished game gets its own
        // hint instead of the not-running one.
        if (StringUtils.equals(gameModel.getStatus(), GameStatus.FINISHED.name())) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.GAME_FINISHED, lang), callbackDataId));
            return;
        }
        if (!StringUtils.equals(gameModel.getStatus(), GameStatus.RUNNING.name())) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.GAME_NOT_RUN, lang), callbackDataId));
            return;
        }
        //====================
        //2.玩家是否在游戏里
        //====================
        YcGameModel ycGameModel = ycGameService.queryGameBet(userId, uuid);
        if (ycGameModel == null) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.NOT_IN_GAME, lang), callbackDataId));
            return;
        }
        //====================
        //3.游戏是否已经结束/是否重复点击
        //====================
        Long modifyTime = gameModel.getModifyTime();
        long nowTime = System.currentTimeMillis();
        long timeElapsed = nowTime - modifyTime;
        // The window is measured from the game's modifyTime. With a 30 s limit, a click 30,000 ms
        // or more after it is refused.
        if (timeElapsed >= chooseTimeLimitInSecond() * 1000L) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.ALREADY_END, lang), callbackDataId));
            return;
        }
        // Whole seconds left, truncated: with a 30 s limit and 12,500 ms elapsed this is 17,500 /
        // 1000 = 17.
        long countDown = (chooseTimeLimitInSecond() * 1000L - timeElapsed) / 1000L;
        //====================
        //4.游戏是否是选择状态，如果是在投注结束第一次点击，变更为选择状态
        //====================
        if (StringUtils.equals(ycGameModel.getStage(), YcGameStage.BET_FINISH.name()) && !ycGameService.updateStagesByUuid(userId, uuid, YcGameStage.CHOOSE, YcGameStage.BET_FINISH)) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.CHOOSE_FAILED, lang), callbackDataId));
            return;
        }
        // The cash is read from the user model in the callback context and later passed as the
        // expected old balance, so a balance changed since then fails the account update.
        String oldCash = userModel.getAccount().getCash();
        Integer oldVersion = ycGameModel.getVersion();
        QzsdbPlayerExtraInfo qzsdbPlayerExtraInfo = ycGameModel.getQzsdbPlayerExtraInfo();
        // Stop marks the hand stopped and saves it with the next version, then re-renders the
        // message so the others see the change. A failure is logged and answered with a failure
        // hint.
        if (ButtonMsg.SDB_STOP.getValue().equals(chooseValue)) {
            //====================
            //5.停牌，变更游戏状态
            //====================
            qzsdbPlayerExtraInfo.stop();
            Integer version = ycGameModel.getVersion();
            try {
                if (!ycGameService.updateChooseAndExtraInfoOnChooseStage(userId, uuid, qzsdbPlayerExtraInfo.toChoose(), qzsdbPlayerExtraInfo.toJson(), version + 1, version)) {
                    throw new RuntimeException("变更游戏押注的额外信息失败");
                }
                sender.editAsync(buildEditMessage(chatId, messageId, uuid, String.valueOf(countDown)));
                sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.SDB_STOP_SUCCESS, lang), callbackDataId));
            } catch (Exception e) {
                log.warn("停牌失败", e);
                sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.GAME_STOP_FAILED, lang), callbackDataId));
            }
            return;
        } else if (ButtonMsg.QZSDB_DOUBLE.getValue().equals(chooseValue) || ButtonMsg.QZSDB_SUPER_DOUBLE.getValue().equals(chooseValue)) {
            // The banker cannot double. A guest can double only with a one-card hand that is not
            // stopped and not already doubled in either way.
            if (qzsdbPlayerExtraInfo.isHost()) {
                //庄家不允许加倍
                sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.HOST_PLAYER_CAN_NOT_DOUBLE, lang), callbackDataId));
                return;
            }
            //====================
            //6.双倍加倍，变更游戏状态
            //====================
            //加倍需要当前只有一张牌
            if (!qzsdbPlayerExtraInfo.isCurrentOneCard()) {
                sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.QZSDB_DOUBLE_RULE, lang), callbackDataId));
                return;
            }
            // 已经停牌
            if (qzsdbPlayerExtraInfo.isStop()) {
                sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.HAVE_STOP_CARD_SUCCESS, lang), callbackDataId));
                return;
            }
            if (qzsdbPlayerExtraInfo.isDoubled() || qzsdbPlayerExtraInfo.isSuperDoubled()) {
                sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.HAVE_DOUBLED_BET_SUCCESS, lang), callbackDataId));
                return;
            }
            // A double adds the current stake once, giving twice the bet; a super double adds
            // three times the stake, giving four times. With a stake of 10, a double adds 10 to
            // reach 20 and a super double adds 30 to reach 40. doubleBet also receives the
            // multiplier, 2 or 4.
            String betCash = qzsdbPlayerExtraInfo.getBet();
            String newAddBetCash = "0";
            if (ButtonMsg.QZSDB_DOUBLE.getValue().equals(chooseValue)) {
                newAddBetCash = betCash;
                qzsdbPlayerExtraInfo.doubleBet(newAddBetCash, 2);
            } else if (ButtonMsg.QZSDB_SUPER_DOUBLE.getValue().equals(chooseValue)) {
                newAddBetCash = MoneyUtils.multiplyDecimal(betCash, "3");
                qzsdbPlayerExtraInfo.doubleBet(newAddBetCash, 4);
            }
            // Only the extra amount is compared with the cash read earlier. A player with 25 and a
            // stake of 10 can double (needs 10) but not super double (needs 30).
            if (MoneyUtils.isSmall(oldCash, newAddBetCash)) {
                sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.DOUBLE_MONEY_NOT_ENOUGH, lang), callbackDataId));
                return;
            }
            // Balance, bet cash and entry extra info are updated in one transactional call, each
            // conditional on the values read earlier. A failure is logged, and the player gets no
            // answer.
            try {
                String newCash = MoneyUtils.subtract(oldCash, newAddBetCash);
                String newBetCash = MoneyUtils.add(betCash, newAddBetCash);
                transactionService.transactionalCall(() -> {
                    if (!accountService.updateAccount(userId, newCash, oldCash)) {
                        throw new RuntimeException("变更账户余额失败");
                    }
                    if (!ycGameService.updateBetCashOnChooseStage(userId, uuid, newBetCash, betCash)) {
                        throw new RuntimeException("变更游戏押注金额失败");
                    }

                    if (!ycGameService.updateExtraInfoOnChooseStage(userId, uuid, qzsdbPlayerExtraInfo.toJson(), oldVersion + 1, oldVersion)) {
                        throw new RuntimeException("变更游戏押注的额外信息失败");
                    }
                    sender.editAsync(buildEditMessage(chatId, messageId, uuid, String.valueOf(countDown)));
                });
            } catch (Exception e) {
                log.warn("双倍或超级加倍押注失败", e);
                return;
            }
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.GAME_DOUBLE_SUCCESS, lang), callbackDataId));
            return;
        }
        //如果是继续选择
        if (qzsdbPlayerExtraInfo.isStop() || qzsdbPlayerExtraInfo.isBlowUp()) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.HAVE_STOP_CARD_SUCCESS, lang), callbackDataId));
            return;
        }
        //====================
        //6.抽牌，变更游戏状态
        //====================
        String oldExtraInfo = gameModel.getExtraInfo();
        QzsdbGameExtraInfo qzsdbGameExtraInfo = gameModel.toQzsdbExtra();
        String newPoker = qzsdbGameExtraInfo.retrievePoker();
        // A null card means the deck returned nothing. The player gets the no-more-cards hint, and
        // nothing is written.
        if (newPoker != null) {
            qzsdbPlayerExtraInfo.addNewPoker(newPoker);
            try {
                transactionService.transactionalCall(() -> {
                    //更新总牌库信息
                    if (!gameService.updateExtraInfo(uuid, qzsdbGameExtraInfo.toJson(), oldExtraInfo)) {
                        throw new RuntimeException("更新抢庄十点半牌库信息失败");
                    }
                    if (!ycGameService.updateChooseAndExtraInfoOnChooseStage(userId, uuid, qzsdbPlayerExtraInfo.toChoose(), qzsdbPlayerExtraInfo.toJson(), oldVersion + 1, oldVersion)) {
                        throw new RuntimeException("选择yc game失败");
                    }
                    sender.editAsync(buildEditMessage(chatId, messageId, uuid, String.valueOf(countDown)));
                });
            } catch (Exception e) {
                log.error("选择yc game(" + uuid + ")失败：", e);
                return;
            }
            // The answer shows the hidden-card display followed by the newly drawn card.
            sender.answer(buildAnswer(String.format(I18nUtils.getMessage(LanCode.GAME_GOT_NEW_CARD_SUCCESS, lang), PokerGenerator.toDisplayHidePoker() + newPoker), callbackDataId));
        } else {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.GAME_HAS_NO_MORE_NEW_CARD, lang), callbackDataId));
        }
    }

    /**
     * With decks = 2 this is 2 * 54 / 5 - 1 = 108 / 5 - 1 = 21 - 1 = 20, using integer division.
     */
    @Override
    protected int participantsLimit() {
        return decks * 54 / 5 - 1;
    }

    /**
     * This type's string also selects the bot account in extraProcess, buildUserChooseListInfo and
     * updateUserAllBetInfo.
     */
    @Override
    protected GameType gameType() {
        return GameType.QZSDB;
    }

    /**
     * QZSDB_WANT, the draw button in the first keyboard row, is returned as the choose button.
     */
    @Override
    protected ButtonMsg chooseButton() {
        return ButtonMsg.QZSDB_WANT;
    }
}

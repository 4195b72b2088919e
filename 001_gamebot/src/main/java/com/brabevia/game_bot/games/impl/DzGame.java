/*
 * Runs a multi-player poker round in a Telegram group, where one board message carries the table
 * state and inline buttons and every button press arrives as a callback that this class handles
 * according to the game stage. Players join while the game waits. The start callback deals two
 * hole cards to each player, charges everyone the same opening bet and gives the first joiner the
 * turn. Choose callbacks then raise, call, check or fold; each writes the balance, bet total and
 * per-player JSON inside transactionalCall, passing an expected old value with each new value.
 * After each action handleAfterUserBetOver picks the next player or queues a STAGE_OVER event, and
 * handleEvent works through STAGE_OVER, DELETE_MESSAGE and PLAYER_TIME_OUT events to advance
 * stages, remove reminder messages and fold idle players. endGame is allowed only at SHOWDOWN; it
 * ranks the hands still in play and splits the pot in layers set by each winner's total bet,
 * refunding whatever losers put in beyond those layers.
 */
package com.brabevia.game_bot.games.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.enums.GameStatus;
import com.brabevia.game_bot.enums.GameType;
import com.brabevia.game_bot.enums.YcGameStage;
import com.brabevia.game_bot.enums.YcResultStatus;
import com.brabevia.game_bot.games.Game;
import com.brabevia.game_bot.games.context.GameCallBackContext;
import com.brabevia.game_bot.games.entity.DzDeleteMsg;
import com.brabevia.game_bot.games.entity.DzGameExtraInfo;
import com.brabevia.game_bot.games.entity.DzPlayerExtraInfo;
import com.brabevia.game_bot.games.entity.DzPlayerTimeout;
import com.brabevia.game_bot.games.enums.DzGameStage;
import com.brabevia.game_bot.games.enums.DzPlayerStatus;
import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.models.AccountModel;
import com.brabevia.game_bot.models.EventModel;
import com.brabevia.game_bot.models.GameModel;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.models.YcGameExtModel;
import com.brabevia.game_bot.models.YcGameModel;
import com.brabevia.game_bot.models.YcResultModel;
import com.brabevia.game_bot.service.EventHandler;
import com.brabevia.game_bot.service.EventService;
import com.brabevia.game_bot.utils.Card;
import com.brabevia.game_bot.utils.DzPokerComparator;
import com.brabevia.game_bot.utils.GsonUtils;
import com.brabevia.game_bot.utils.MoneyUtils;
import com.brabevia.game_bot.utils.RetryUtil;
import com.brabevia.game_bot.utils.SystemTitle;
import com.brabevia.game_bot.utils.TgHtmlUtil;
import com.brabevia.game_bot.utils.UuidUtils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.methods.updatingmessages.EditMessageReplyMarkup;
import org.telegram.telegrambots.meta.api.methods.updatingmessages.EditMessageText;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardButton;

@Component
public class DzGame extends BaseGameOnGroup implements Game, EventHandler {

    private static final Logger log = LoggerFactory.getLogger(DzGame.class);

    /**
     * Markers stored in an event's extra info. STAGE_OVER is the whole payload on its own.
     * DELETE_MESSAGE and PLAYER_TIME_OUT are prefixes followed by '^' and a JSON body, and
     * handleEvent uses them to pick the branch that handles the event.
     */
    private static final String STAGE_OVER = "STAGE_OVER";
    private static final String DELETE_MESSAGE = "DELETE_MESSAGE";

    private static final String PLAYER_TIME_OUT = "PLAYER_TIME_OUT";

    @Autowired
    private EventService eventService;


    /**
     * Deck count passed to DzGameExtraInfo.init by both game-creation paths, extraProcess and
     * preStartExtraProcess.
     */
    private int deckCount = 1;

    /**
     * How long a player may hold the turn before the PLAYER_TIME_OUT event folds them: 60,000 ms,
     * counted from the modify time of the player's bet row read in notifyUserToBet.
     */
    private long timeOutOfEachPlay = 60 * 1000L;

    /**
     * Callback values of the proportional raise buttons. handleCallBackOnChoose passes the pressed
     * value straight to MoneyUtils.multiplyDecimal together with the player's balance. The all-in
     * value is in this set, so it enters the raise branch and is the one value exempt from the
     * balance check there.
     */
    private Set<String> percentValueSet = Sets.newHashSet(ButtonMsg.DZ_ONE_PERCENT.getValue(),
            ButtonMsg.DZ_TWO_PERCENT.getValue(), ButtonMsg.DZ_THREE_PERCENT.getValue(),
            ButtonMsg.DZ_FOUR_PERCENT.getValue(), ButtonMsg.DZ_FIVE_PERCENT.getValue(),
            ButtonMsg.DZ_SIX_PERCENT.getValue(), ButtonMsg.DZ_SEVEN_PERCENT.getValue(),
            ButtonMsg.DZ_EIGHT_PERCENT.getValue(), ButtonMsg.DZ_NINE_PERCENT.getValue(),
            ButtonMsg.DZ_TEN_PERCENT.getValue(), ButtonMsg.DZ_FIFTEEN_PERCENT.getValue(),
            ButtonMsg.DZ_TWENTY_PERCENT.getValue(), ButtonMsg.DZ_TWENTY_FIVE_PERCENT.getValue(),
            ButtonMsg.DZ_THIRTY_PERCENT.getValue(), ButtonMsg.DZ_THIRTY_FIVE_PERCENT.getValue(),
            ButtonMsg.DZ_FORTY_PERCENT.getValue(), ButtonMsg.DZ_FORTY_FIVE_PERCENT.getValue(),
            ButtonMsg.DZ_FIFTY_PERCENT.getValue(), ButtonMsg.DZ_FIFTY_FIVE_PERCENT.getValue(),
            ButtonMsg.DZ_SIXTY_PERCENT.getValue(), ButtonMsg.DZ_SIXTY_FIVE_PERCENT.getValue(),
            ButtonMsg.DZ_SEVENTY_PERCENT.getValue(), ButtonMsg.DZ_SEVENTY_FIVE_PERCENT.getValue(),
            ButtonMsg.DZ_EIGHTY_PERCENT.getValue(), ButtonMsg.DZ_EIGHTY_FIVE_PERCENT.getValue(),
            ButtonMsg.DZ_NINETY_PERCENT.getValue(), ButtonMsg.DZ_NINETY_FIVE_PERCENT.getValue(),
            ButtonMsg.DZ_SHOW_HAND.getValue()
    );

    /**
     * Callback values of the fixed-amount raise buttons. In handleCallBackOnChoose the pressed
     * value itself is used as the raise amount, with no scaling.
     */
    private Set<String> cashValueSet = Sets.newHashSet(
            ButtonMsg.DZ_ONE_W.getValue(), ButtonMsg.DZ_FIVE_W.getValue(), ButtonMsg.DZ_TEN_W.getValue(),
            ButtonMsg.DZ_FIFTY_W.getValue(), ButtonMsg.DZ_TWO_HUNDRED_W.getValue(), ButtonMsg.DZ_FIVE_HUNDRED_W.getValue(),
            ButtonMsg.DZ_TWO_K_W.getValue(), ButtonMsg.DZ_FIVE_K_W.getValue(),
            ButtonMsg.DZ_TWO_E.getValue(), ButtonMsg.DZ_FIVE_E.getValue(), ButtonMsg.DZ_TWENTY_E.getValue(),
            ButtonMsg.DZ_FIFTY_E.getValue(), ButtonMsg.DZ_TWO_HUNDRED_E.getValue(), ButtonMsg.DZ_FIVE_HUNDRED_E.getValue(),
            ButtonMsg.DZ_TWO_K_E.getValue(), ButtonMsg.DZ_FIVE_K_E.getValue(),
            ButtonMsg.DZ_TWO_W_E.getValue(), ButtonMsg.DZ_FIVE_W_E.getValue(), ButtonMsg.DZ_TWENTY_W_E.getValue(),
            ButtonMsg.DZ_FIFTY_W_E.getValue(), ButtonMsg.DZ_TWO_HUNDRED_W_E.getValue(), ButtonMsg.DZ_FIVE_HUNDRED_W_E.getValue(),
            ButtonMsg.DZ_TWO_K_W_E.getValue(), ButtonMsg.DZ_FIVE_K_W_E.getValue(),
            ButtonMsg.DZ_TWO_E_E.getValue(), ButtonMsg.DZ_FIVE_E_E.getValue(),
            ButtonMsg.DZ_TEM_E_E.getValue(), ButtonMsg.DZ_THIRTY_E_E.getValue(),
            ButtonMsg.DZ_FIFTY_E_E.getValue(), ButtonMsg.DZ_NINETY_NINE_E.getValue()
    );

    /**
     * Handles the command that opens a lobby. It posts the join/start board and only then creates
     * the game record, because createGame needs the message id that the send returns; later
     * callbacks and edits find the board through that stored id.
     */
    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        Long chatId = update.getMessage().getChatId();
        String uuid = UuidUtils.generateUUID();
        User user = update.getMessage().getFrom();
        Long userId = user.getId();
        // The language is resolved from user and chat and stored with the game; later handlers
        // read it back through GameModel.getLang().
        Locale lang = getLang(userId, chatId);
        setHeaderInfo(responseMsg, lang);
        String extraInfos = DzGameExtraInfo.init(deckCount).toJson();
        responseMsg.setReplyMarkup(buildCommonKeyBord(uuid, lang));
        Message send = sender.send(responseMsg);
        Integer messageId = send.getMessageId();
        // The uuid stored here is the same one embedded in the keyboard buttons, which is how
        // callbacks find this game record.
        gameService.createGame(userId, uuid, gameType().getType(), extraInfos, chatId, messageId, lang);
    }


    /**
     * Callback-driven version of extraProcess that posts the same board and creates the same
     * record. Here the send and createGame run together inside one transactionalCall, and any
     * failure is logged and rethrown as a RuntimeException to the caller.
     */
    @Override
    protected void preStartExtraProcess(SendMessage responseMsg, GameCallBackContext gameCallBackContext) {
        String uuid = gameCallBackContext.getUuid();
        Locale locale = gameCallBackContext.getLocale();
        responseMsg.setReplyMarkup(buildCommonKeyBord(uuid, locale));
        long userId = gameCallBackContext.getUserModel().getUserId();
        long chatId = gameCallBackContext.getChatId();
        try {
            transactionService.transactionalCall(() -> {
                // create game
                String extraInfos = DzGameExtraInfo.init(deckCount).toJson();
                Message messageBody = sender.send(responseMsg);
                // The stored message id is the one returned by this send, so later edits target
                // this new board.
                gameService.createGame(userId, uuid, gameType().getType(), extraInfos, chatId, messageBody.getMessageId(), getLang(userId, chatId));
            });
        } catch (Exception e) {
            log.error("error occurs while prestart game of uuid = " + uuid, e);
            throw new RuntimeException(e);
        }
    }



    /**
     * Adds the pressing user to a waiting game. It refuses a duplicate join, detected as an
     * existing bet row for this user and uuid, and a full table, where participants is at or above
     * participantsLimit (20). Only after both checks pass are the bet row and the participant
     * counter written together. Any exception is logged and answered with a generic join failure.
     */
    @Override
    protected void handleCallBackOnJoin(Update update, GameCallBackContext gameCallBackContext) {
        UserModel userModel = gameCallBackContext.getUserModel();
        GameModel gameModel = gameCallBackContext.getGameModel();
        String realBetValue = gameCallBackContext.getRealBetValue();
        String callbackDataId = gameCallBackContext.getCallbackDataId();
        Long userId = userModel.getUserId();
        String uuid = gameModel.getUuid();
        Locale lang = gameModel.getLang();
        try {
            // 判断是否重复加入
            YcGameModel ycGameModel = ycGameService.queryGameBet(userId, uuid);
            if (ycGameModel != null) {
                sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.DUPLICATE_JOIN, lang), callbackDataId));
                return;
            }
            if (gameModel.getParticipants() >= participantsLimit()) {
                sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.TOO_MANY_PEOPLE_JOIN, lang), callbackDataId));
                return;
            }
            transactionService.transactionalCall(() -> {
                int oldPart = gameModel.getParticipants();
                ycGameService.createGameBet(userId, uuid, realBetValue);
                // Both status and count are conditional: new WAIT with expected WAIT, and new
                // count oldPart + 1 with expected oldPart. For example, with 3 joined it writes 4
                // only if the stored count is still 3. A false result throws, so the new bet row
                // fails together with the counter update.
                if (!gameService.updateStatusAndParticipants(uuid, GameStatus.WAIT, GameStatus.WAIT, oldPart + 1, oldPart)) {
                    throw new RuntimeException("当前yc游戏状态不为wait状态或达到人数上限：" + uuid);
                }
            });
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.JOIN_SUCCESS, lang), callbackDataId));
            // After a successful join the board is redrawn asynchronously with the keyboard
            // already attached to the callback's message.
            InlineKeyboardMarkup replyMarkup = update.getCallbackQuery().getMessage().getReplyMarkup();
            Long chatId = update.getCallbackQuery().getMessage().getChatId();
            int messageId = update.getCallbackQuery().getMessage().getMessageId();
            sender.editAsync(buildEditMessageOnBet(chatId, messageId, uuid, replyMarkup, getLang(userId, chatId)));
        } catch (Exception e) {
            log.error("error occurs while join for dz game bet: ", e);
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.JOIN_FAILED, lang), callbackDataId));
        }
    }

    /**
     * Starts the round. The checks run in this order: no joiners, then a join within the last 6 s,
     * then fewer joiners than playersLimitBeforeStart. In the last case it waits until 30 s have
     * passed since the newest join and then aborts the game. Otherwise it deals the cards, charges
     * every player the opening bet, moves the game to RUNNING and prompts the first joiner.
     * Failures are logged and answered with a start-failed hint.
     */
    @Override
    protected void handleCallBackOnStart(Update update, GameCallBackContext gameCallBackContext) {
        GameModel gameModel = gameCallBackContext.getGameModel();
        Locale lang = gameModel.getLang();
        String callbackDataId = gameCallBackContext.getCallbackDataId();
        Long currentUserId = gameCallBackContext.getUserModel().getUserId();
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        int messageId = update.getCallbackQuery().getMessage().getMessageId();
        String uuid = gameModel.getUuid();
        Integer participants = gameModel.getParticipants();
        List<YcGameExtModel> ycGameExtModels = ycGameService.listAllByUuid(uuid);
        if (CollectionUtils.isEmpty(ycGameExtModels)) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.HINT_NO_ONE_JOINS, lang), callbackDataId));
            return;
        }
        long now = System.currentTimeMillis();
        // The first row returned by listAllByUuid is taken as the first joiner; that player gets
        // BETTING status and the first prompt below.
        long firstJoinUserId = ycGameExtModels.get(0).getUserId();
        // The newest modify time among all bet rows gives the quiet time since the last join. For
        // example, a last change 4,000 ms ago gives 4000 ≤ 6000, so the start is refused with the
        // wait hint.
        YcGameExtModel ycGameExtModel = ycGameExtModels.stream().max(Comparator.comparing(YcGameModel::getModifyTime)).get();
        long lastModifyTime = ycGameExtModel.getModifyTime();
        long timeElapsed = now - lastModifyTime;
        if (timeElapsed <= 6000L) {
            // The number shown in this hint is timeSpanOfEnd() divided by 1000; it does not depend
            // on timeElapsed.
            sender.answer(buildAnswer(String.format(I18nUtils.getMessage(LanCode.WAIT_FOR_EVERYONE_TO_START, lang),
                    MoneyUtils.divideToFormat(timeSpanOfEnd(), 1000L)), callbackDataId));
            return;
        }
        try {
            if (ycGameExtModels.size() < playersLimitBeforeStart()) {
                if (timeElapsed <= 30000L) {
                    // The seconds left in the 30 s window are computed with integer division; for
                    // example, timeElapsed 12,500 gives (30000 − 12500) / 1000 = 17.
                    sender.answer(buildAnswer(String.format(I18nUtils.getMessage(LanCode.GAME_NOE_ENOUGH_PEOPLE_PARTICIPATE, lang), playersLimitBeforeStart(), (30000L - timeElapsed) / 1000L), callbackDataId));
                    return;
                }
                // 人数不足，结束游戏
                transactionService.transactionalCall(() -> {
                    GameStatus oldStatus = GameStatus.WAIT;
                    GameStatus newStatus = GameStatus.FINISHED;
                    // Abort path. The game goes from WAIT to FINISHED with its participant count
                    // unchanged, and the bet rows move from BET to CHOOSE_FINISH. The status write
                    // depends on the game still being WAIT, so a game that another press has
                    // already started or aborted makes it throw.
                    if (!gameService.updateStatusAndParticipants(uuid, newStatus, oldStatus, participants, participants)) {
                        throw new RuntimeException("更新yc游戏状态失败：" + uuid);
                    }
                    ycGameService.updateStagesByUuid(uuid, YcGameStage.CHOOSE_FINISH, YcGameStage.BET);
                });
                // Only a presser who is also a joiner gets the not-enough-players answer; a
                // presser who never joined gets no callback answer on this path.
                Optional<YcGameExtModel> revertedGameItem = ycGameExtModels.stream().filter(x -> x.getUserId().equals(currentUserId)).findFirst();
                revertedGameItem.ifPresent(i -> {
                    sender.answer(buildAnswer(String.format(I18nUtils.getMessage(LanCode.GAME_NOE_ENOUGH_PEOPLE, lang), playersLimitBeforeStart()), callbackDataId));
                });
                // The board text is replaced with the abort template and its buttons with the end
                // keyboard, so the join and start buttons disappear.
                String newText = String.format(I18nUtils.getMessage(LanCode.GAME_ABORT_TEMPLATE, lang), chineseName(lang), playersLimitBeforeStart(), getAdvertiseLink(lang));
                // 换掉原始文本和按钮
                EditMessageText editMessageText = new EditMessageText();
                editMessageText.setChatId(chatId);
                editMessageText.setMessageId(messageId);
                editMessageText.setText(newText);
                editMessageText.setParseMode("HTML");
                editMessageText.setDisableWebPagePreview(disableWebPreview);
                editMessageText.setReplyMarkup(buildEndKeyBord(lang));
                sender.editAsync(editMessageText);
                return;
            }
            // 满足开始条件
            // 给每个人发牌
            String oldExtraInfo = gameModel.getExtraInfo();
            DzGameExtraInfo dzGameExtra = gameModel.toDzExtra();
            // The dealing loop reads index i and i + size, so this list must hold at least two
            // cards per player. With 3 players, seat 0 gets cards 0 and 3, seat 1 gets 1 and 4,
            // and seat 2 gets 2 and 5.
            List<String> toBeAssignedPokers = dzGameExtra.retrievePokers(ycGameExtModels.size());
            // Moving off the stored stage matters later: handleEvent asserts that a running game's
            // stage is neither INIT nor SHOWDOWN before it advances.
            dzGameExtra.nextStage(); // 至此 game extra info 更新完毕
            String newExtraInfo = dzGameExtra.toJson();
            List<Long> allUserIds = ycGameExtModels.stream().map(YcGameModel::getUserId).collect(Collectors.toList());
            List<AccountModel> accountModels = accountService.queryAccounts(allUserIds);
            // The opening bet is 1% of the smallest balance among the players, so it does not
            // exceed any non-negative balance. For example, a minimum of 5,000 gives 50. Balances
            // are parsed with new BigInteger, so they must be whole-number strings.
            AccountModel minAccountModel = accountModels.stream().min(Comparator.comparing(x -> new BigInteger(x.getCash()))).get();
            String minAccountCash = minAccountModel.getCash();
            String smallBlindBet = MoneyUtils.multiplyDecimal(minAccountCash, "0.01");
            // Keyed by user id so the dealing loop can debit each player from the balance read
            // before the block, which also serves as the expected old value.
            Map<Long, AccountModel> accountMap = accountModels.stream().collect(Collectors.toMap(AccountModel::getUserId, Function.identity()));
            transactionService.transactionalCall(() -> {
                GameStatus oldStatus = GameStatus.WAIT;
                GameStatus newStatus = GameStatus.RUNNING;
                // Every write in this block is conditional: game status WAIT to RUNNING, game JSON
                // old to new, and every bet row BET to BET_FINISH. Any mismatch throws, and
                // transactionalCall receives the failure.
                if (!gameService.updateStatusAndParticipants(uuid, newStatus, oldStatus, participants, participants)) {
                    throw new RuntimeException("更新yc游戏状态失败：" + uuid);
                }
                if (!gameService.updateExtraInfo(uuid, newExtraInfo, oldExtraInfo)) {
                    throw new RuntimeException("更新德州扑克游戏Poker extra信息失败：" + uuid);
                }
                int size = ycGameExtModels.size();
                int updateCount = ycGameService.updateStagesByUuid(uuid, YcGameStage.BET_FINISH, YcGameStage.BET);
                // The stage update must touch exactly as many rows as were listed and as the
                // game's participant counter holds, so a join recorded after listAllByUuid makes
                // the start fail.
                Preconditions.checkArgument(size == updateCount, "更新yc游戏状态到投注结束失败：" + uuid);
                Preconditions.checkArgument(participants == updateCount, "更新yc游戏状态到投注结束失败：" + uuid);
                // Sorting by user id fixes the deal: position i in this sorted list takes cards i
                // and i + size from the retrieved list.
                ycGameExtModels.sort(Comparator.comparing(YcGameModel::getUserId));
                for (int i = 0; i < ycGameExtModels.size(); i++) {
                    YcGameExtModel ycGameExtModel1 = ycGameExtModels.get(i);
                    Integer oldVersion = ycGameExtModel1.getVersion();
                    Integer newVersion = oldVersion + 1;
                    Long betUserId = ycGameExtModel1.getUserId();
                    String pokerInfo1 = toBeAssignedPokers.get(i);
                    String pokerInfo2 = toBeAssignedPokers.get(i + size);
                    String extraInfo;
                    // 初始化玩家
                    if (betUserId.equals(firstJoinUserId)) {
                        extraInfo = DzPlayerExtraInfo.init(DzPlayerStatus.BETTING, smallBlindBet).toJson();
                    } else {
                        extraInfo = DzPlayerExtraInfo.init(DzPlayerStatus.WAITING_BET, smallBlindBet).toJson();
                    }
                    // The two hole cards are stored as a JSON array of card strings in the same
                    // versioned write that sets the player JSON (expected version old, new version
                    // old + 1).
                    if (!ycGameService.updateChooseAndExtraInfoOnBetFinishedStage(betUserId, uuid, GsonUtils.toJsonString(Lists.newArrayList(pokerInfo1, pokerInfo2)),
                            extraInfo, newVersion, oldVersion)) {
                        throw new RuntimeException("游戏启动的时候初始化每个押注信息中的扑克牌信息失败");
                    }
                    // Bet cash goes from "0" to the opening bet, and the account is debited by the
                    // same amount just below, so each player's balance plus bet total stays the
                    // same.
                    if (!ycGameService.updateBetCashOnBetFinishStage(betUserId, uuid, smallBlindBet, "0")) {
                        throw new RuntimeException("游戏启动的时候更新押注信息失败");
                    }
                    // 更新用户钱
                    AccountModel accountModel = accountMap.get(betUserId);
                    String oldCash = accountModel.getCash();
                    // For example, a balance of 12,000 with an opening bet of 50 gives a new
                    // balance of 11,950, written only if the stored balance is still 12,000.
                    String newCash = MoneyUtils.subtract(oldCash, smallBlindBet);
                    if (!accountService.updateAccount(betUserId, newCash, oldCash)) {
                        throw new RuntimeException("更新账户信息失败 of userId = " + betUserId);
                    }
                }
                // update ui
                RetryUtil.executeWithDefaultRetry(() -> sender.editSync(buildEditMessage(chatId, messageId, uuid, chooseTimeLimitInSecond() + "")));
                // 发送消息
                notifyUserToBet(firstJoinUserId, gameModel);
            });
        } catch (Exception e) {
            log.error("dz game start failed: ", e);
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.HINT_START_FAILED, lang), callbackDataId));
        }
    }

    /**
     * Builds an edit that replaces only the inline keyboard of the board and leaves its text
     * alone; handleCallBackOnChoose uses it to switch between the main keyboard and the raise
     * keyboard.
     */
    private EditMessageReplyMarkup buildReplayMarkUp(long chatId, int messageId, InlineKeyboardMarkup markup) {
        EditMessageReplyMarkup editMessageText = new EditMessageReplyMarkup();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);
        editMessageText.setReplyMarkup(markup);
        return editMessageText;
    }

    /**
     * Renders the running board: stage, community cards, pot, the largest bet of the current stage
     * and one block per player. Rows are sorted by id so the players keep the same order across
     * edits. The precondition throws when the game has no bet rows.
     */
    @Override
    protected EditMessageText buildEditMessage(long chatId, int messageId, String uuidStr, String leftTimeInSeconds) {
        List<YcGameExtModel> gameModels = ycGameService.listAllByUuid(uuidStr);
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(gameModels), "下注信息为空");
        gameModels.sort(Comparator.comparing(YcGameModel::getId));
        EditMessageText editMessageText = new EditMessageText();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);
        GameModel gameModel = gameService.queryByUuid(uuidStr);
        Locale lang = gameModel.getLang();
        DzGameExtraInfo dzExtraInfo = gameModel.toDzExtra();
        String stageDisplay = dzExtraInfo.toStageDisplay(lang);
        String publicPokerDisplay = dzExtraInfo.toPublicDisplay(lang);
        String moneyPool = "0";
        // The pot is the sum of every row's total bet cash, folded players included; for example,
        // bets 50, 150 and 0 give 200.
        for (YcGameExtModel model : gameModels) {
            String betCash = model.getBetCash();
            moneyPool = MoneyUtils.add(moneyPool, betCash);
        }
        String currentStageMaxBet = getCurrentStageMaxBet(gameModels, gameModel);
        String userBetListInfo = buildUserChooseListInfoV2(gameModels, gameModel);
        String newText = String.format(I18nUtils.getMessage(LanCode.DZ_PLAY_TEMPLATE, lang), chineseName(lang),
                leftTimeInSeconds, stageDisplay, publicPokerDisplay, MoneyUtils.formatMoney(moneyPool),
                MoneyUtils.formatMoney(currentStageMaxBet), userBetListInfo);
        editMessageText.setText(newText);
        editMessageText.setParseMode("HTML");
        editMessageText.setDisableWebPagePreview(disableWebPreview);
        editMessageText.setReplyMarkup(buildChooseKeyBord(uuidStr, lang));
        return editMessageText;
    }

    /**
     * Posts a reply under the board that mentions the auto-folded player, then queues a
     * DELETE_MESSAGE event so handleEvent removes the notice once 10,000 ms have passed since it
     * was sent.
     */
    private void notifyUserAutoGiveUp(Long userToNotify, GameModel gameModel) {
        Locale lang = gameModel.getLang();
        long expireTimeMillis = 10000L;
        Integer messageId = gameModel.getMessageId();
        Long chatId = gameModel.getChatId();
        String uuid = gameModel.getUuid();
        String text = String.format(I18nUtils.getMessage(LanCode.DZ_AUTO_GIVE_UP, lang), expireTimeMillis / 1000L);
        UserModel userModel = userService.queryUser(userToNotify);
        SendMessage message = new SendMessage();
        message.setChatId(chatId);
        // The username is HTML-escaped because the message uses HTML parse mode, and replying to
        // the board message places the notice under it.
        message.setText("@" + TgHtmlUtil.htmlEscape(userModel.getUserName()) + "\n" + text);
        message.setParseMode("HTML");
        message.setDisableWebPagePreview(disableWebPreview);
        message.setReplyToMessageId(messageId);
        Message sendMsg = sender.send(message);
        Integer messageIdOfNotify = sendMsg.getMessageId();
        long nowTime = System.currentTimeMillis();
        // The notice's own message id goes into the deletion payload together with its creation
        // time and the 10 s expiry.
        eventService.createEvent(uuid, gameType().getType(),
                DELETE_MESSAGE + "^" + DzDeleteMsg.of(nowTime, messageIdOfNotify, expireTimeMillis).toJson());
    }

    /**
     * Prompts the player whose turn it is with the same self-deleting reply used by the other
     * notices, and queues a PLAYER_TIME_OUT event. The event is stamped with the modify time the
     * player's bet row has at this moment.
     */
    private void notifyUserToBet(Long userToNotify, GameModel gameModel) {
        Locale lang = gameModel.getLang();
        long expireTimeMillis = 10000L;
        Integer messageId = gameModel.getMessageId();
        Long chatId = gameModel.getChatId();
        String uuid = gameModel.getUuid();
        // The number in the prompt comes from expireTimeMillis / 1000, so it shows the 10 s
        // deletion delay, not timeOutOfEachPlay.
        String text = String.format(I18nUtils.getMessage(LanCode.DZ_PLEASE_BET, lang), expireTimeMillis / 1000L);
        UserModel userModel = userService.queryUser(userToNotify);
        SendMessage message = new SendMessage();
        message.setChatId(chatId);
        message.setText("@" + TgHtmlUtil.htmlEscape(userModel.getUserName()) + "\n" + text);
        message.setParseMode("HTML");
        message.setDisableWebPagePreview(disableWebPreview);
        message.setReplyToMessageId(messageId);
        Message sendMsg = sender.send(message);
        Integer messageIdOfNotify = sendMsg.getMessageId();
        long nowTime = System.currentTimeMillis();
        eventService.createEvent(uuid, gameType().getType(),
                DELETE_MESSAGE + "^" + DzDeleteMsg.of(nowTime, messageIdOfNotify, expireTimeMillis).toJson());
        // 触发玩家超时淘汰
        YcGameModel ycGameModel = ycGameService.queryGameBet(userToNotify, uuid);
        Long modifyTime = ycGameModel.getModifyTime();
        eventService.createEvent(uuid, gameType().getType(),
                PLAYER_TIME_OUT + "^" + DzPlayerTimeout.of(modifyTime, userToNotify, timeOutOfEachPlay).toJson());
    }

    /**
     * Announces showdown in one reply that mentions every player, separated by spaces, and queues
     * a 10 s deletion event for that reply like the single-player notices.
     */
    private void notifyUsersToEnd(List<Long> allUsers, GameModel gameModel) {
        Locale lang = gameModel.getLang();
        long expireTimeMillis = 10000L;
        Integer messageId = gameModel.getMessageId();
        Long chatId = gameModel.getChatId();
        String uuid = gameModel.getUuid();
        String text = String.format(I18nUtils.getMessage(LanCode.DZ_PLEASE_END, lang), expireTimeMillis / 1000L);
        List<UserModel> userModels = userService.queryUsers(allUsers);
        String hintAll = userModels.stream().map(x -> "@" + TgHtmlUtil.htmlEscape(x.getUserName())).collect(Collectors.joining(" "));
        SendMessage message = new SendMessage();
        message.setText(hintAll + "\n" + text);
        message.setChatId(chatId);
        message.setParseMode("HTML");
        message.setDisableWebPagePreview(disableWebPreview);
        message.setReplyToMessageId(messageId);
        Message sendMsg = sender.send(message);
        Integer messageIdOfNotify = sendMsg.getMessageId();
        long nowTime = System.currentTimeMillis();
        eventService.createEvent(uuid, gameType().getType(),
                DELETE_MESSAGE + "^" + DzDeleteMsg.of(nowTime, messageIdOfNotify, expireTimeMillis).toJson());
    }


    /**
     * Left empty: this game takes money through the choose callbacks (raise, call, all-in), not
     * through bet callbacks.
     */
    @Override
    protected void handleCallBackOnBet(Update update, GameCallBackContext gameCallBackContext) {
        // do nothing
    }

    /**
     * Running-board form of buildUserListInfo, with end-of-game details off.
     */
    protected String buildUserChooseListInfoV2(List<YcGameExtModel> ycGameModels, GameModel gameModel) {
        return buildUserListInfo(ycGameModels, gameModel, false);
    }

    /**
     * Builds one HTML block per bet row, in the order given, each starting with a title line and
     * the player's status. In end mode it adds the revealed hand, and for players who did not fold
     * the best five cards and the hand type, followed by the win, refund or loss amounts. While
     * running it shows the cards, hidden until SHOWDOWN, then the total bet and the bet for this
     * stage.
     */
    protected String buildUserListInfo(List<YcGameExtModel> ycGameModels, GameModel gameModel, boolean isEnd) {
        Locale lang = gameModel.getLang();
        StringBuilder sb = new StringBuilder();
        for (YcGameExtModel ycGameExtModel : ycGameModels) {
            Long userId = ycGameExtModel.getUserId();
            String firstName = ycGameExtModel.getFirstName();
            String lastName = ycGameExtModel.getLastName();
            String title = ycGameExtModel.getTitle();
            // A blank stored title is replaced with one derived from the player's cached balance.
            if (StringUtils.isBlank(title)) {
                AccountModel accountModel = accountService.queryAccountWithCache(userId);
                title = SystemTitle.getTitle(accountModel.getCash());
            }
            // Names and titles are escaped because the board text uses HTML parse mode.
            firstName = TgHtmlUtil.htmlEscape(firstName);
            lastName = TgHtmlUtil.htmlEscape(lastName);
            title = TgHtmlUtil.htmlEscape(title);
            // The game JSON is parsed again for each row; the result is the same for every row in
            // one call.
            DzGameExtraInfo extraInfo = gameModel.toDzExtra();
            DzGameStage currentStage = extraInfo.getCurrentStage();
            String betCash = ycGameExtModel.getBetCash();
            DzPlayerExtraInfo dzPlayerExtraInfo = ycGameExtModel.getDzPlayerExtraInfo();
            String currentStatusDisplay = dzPlayerExtraInfo.getCurrentStatusDisplay(lang);
            String currentStageBet = dzPlayerExtraInfo.getCurrentStageBet(extraInfo);
            sb.append(String.format(I18nUtils.getMessage(LanCode.COMMON_TITLE, lang), gameLink, title, firstName, lastName)).append(currentStatusDisplay).append("\n");
            if (isEnd) {
                YcResultStatus resultStatusEnum = ycGameExtModel.toResultStatus();
                String choosePokerDisplay = ycGameExtModel.toDzChoosePokerDisplay();
                sb.append(String.format(I18nUtils.getMessage(LanCode.PLAYER_HAND_TEMPLATE, lang), TgHtmlUtil.wrapWithBold(choosePokerDisplay))).append("\n");
                // Only players that endGame evaluated, the ones not folded, have best cards and a
                // hand type, so these two lines are skipped for folded players.
                if (!dzPlayerExtraInfo.isGiveUp() && !dzPlayerExtraInfo.isDoneGiveUp()) {
                    String perfectCardsDisplay = dzPlayerExtraInfo.toPerfectCardsDisplay();
                    sb.append(String.format(I18nUtils.getMessage(LanCode.BEST_HAND, lang), perfectCardsDisplay)).append("\n");
                    sb.append(String.format(I18nUtils.getMessage(LanCode.PLAYER_HAND_TYPE_TEMPLATE, lang), TgHtmlUtil.wrapWithBold(dzPlayerExtraInfo.getCardType()))).append("\n");
                }
                // WIN shows the bet in the winning style plus the amount won; REVERT shows the bet
                // as returned. Any other status is shown as a loss, followed by a refund line when
                // endGame recorded a leftover amount for that loser.
                if (resultStatusEnum == YcResultStatus.WIN) {
                    sb.append(String.format(I18nUtils.getMessage(LanCode.BET_TEMPLATE, lang), MoneyUtils.wrapWin(MoneyUtils.formatMoney(ycGameExtModel.getBetCash())))).append("\n");
                    sb.append(String.format(I18nUtils.getMessage(LanCode.BOLD_WIN_TEMPLATE, lang), MoneyUtils.formatMoney(dzPlayerExtraInfo.getWinMoney()))).append("\n");
                } else if (resultStatusEnum == YcResultStatus.REVERT) {
                    sb.append(String.format(I18nUtils.getMessage(LanCode.BET_REVOKE_TEMPLATE, lang), MoneyUtils.wrapWin(MoneyUtils.formatMoney(ycGameExtModel.getBetCash())))).append("\n");
                } else {
                    sb.append(String.format(I18nUtils.getMessage(LanCode.BET_TEMPLATE, lang), MoneyUtils.wrapLose(MoneyUtils.formatMoney(ycGameExtModel.getBetCash())))).append("\n");
                    if (StringUtils.isNotBlank(dzPlayerExtraInfo.getRevertMoney())) {
                        sb.append(I18nUtils.getMessage(LanCode.REVERT2, lang)).append(MoneyUtils.wrapWin(MoneyUtils.formatMoney(dzPlayerExtraInfo.getRevertMoney()))).append("\n");
                    }
                }
            } else {
                String choosePokerDisplay;
                // Cards are shown to the whole chat only at SHOWDOWN; before that the hidden form
                // is shown, and a player sees their own hand through the view-cards button.
                if (currentStage == DzGameStage.SHOWDOWN) {
                    choosePokerDisplay = ycGameExtModel.toDzChoosePokerDisplay();
                } else {
                    choosePokerDisplay = ycGameExtModel.toDzChoosePokerHideDisplay();
                }
                sb.append(String.format(I18nUtils.getMessage(LanCode.PLAYER_HAND_TEMPLATE, lang), TgHtmlUtil.wrapWithBold(choosePokerDisplay))).append("\n");
                sb.append(String.format(I18nUtils.getMessage(LanCode.TOTAL_BET_AMOUNT, lang), MoneyUtils.formatMoney(betCash))).append("\n");
                sb.append(String.format(I18nUtils.getMessage(LanCode.ROUND_BET_AMOUNT, lang), MoneyUtils.formatMoney(currentStageBet))).append("\n");
            }
            sb.append("\n");
        }
        return sb.toString();
    }

    @Override
    protected String buildUserChooseListInfo(List<YcGameExtModel> gameModels, Locale locale) {
        // Returns null; this game builds its running player list with buildUserChooseListInfoV2
        // instead.
        return null;
    }

    @Override
    protected String buildHistoryListInfo(List<YcResultModel> ycResultModels, Locale locale) {
        return null; // 闲置
    }

    /**
     * Largest amount any player has put in during the current stage, starting from "0", with
     * folded and all-in players included. For example, stage bets 0, 200 and 100 give 200. Check,
     * call, raise and the turn logic all depend on this value.
     */
    private String getCurrentStageMaxBet(List<YcGameExtModel> ycGameExtModels, GameModel gameModel) {
        String currentStageMaxBet = "0";
        DzGameExtraInfo dzExtraInfo = gameModel.toDzExtra();
        for (YcGameExtModel model : ycGameExtModels) {
            DzPlayerExtraInfo dzPlayerExtraInfo = model.getDzPlayerExtraInfo();
            String currentStageBet = dzPlayerExtraInfo.getCurrentStageBet(dzExtraInfo);
            currentStageMaxBet = MoneyUtils.max(currentStageBet, currentStageMaxBet);
        }
        return currentStageMaxBet;
    }

    /**
     * Handles every in-game button. First it requires a game that is not finished and is RUNNING,
     * a bet row for the presser, and less than 600 s since the game's modify time. View-cards and
     * refresh then work for any player. The remaining actions also require a stage other than
     * SHOWDOWN and that it is the presser's turn. The buttons left after that are the
     * raise-keyboard toggles, raise (percent, fixed amount or all-in), check, fold, and call as
     * the default.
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
        Locale lang = gameModel.getLang();
        // A finished game gets its own message before the general check that the game is RUNNING.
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
        // Once the 600 s action window has passed, every button is refused, view-cards and refresh
        // included.
        if (timeElapsed >= chooseTimeLimitInSecond() * 1000L) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.ALREADY_END, lang), callbackDataId));
            return;
        }
        // Seconds left, shown on redrawn boards; for example, 125,400 ms elapsed gives (600000 −
        // 125400) / 1000 = 474.
        long countDown = (chooseTimeLimitInSecond() * 1000L - timeElapsed) / 1000L;
        // A player's first press after the start moves their row from BET_FINISH to CHOOSE; if
        // that conditional update reports failure, the press is refused.
        if (StringUtils.equals(ycGameModel.getStage(), YcGameStage.BET_FINISH.name()) &&
                !ycGameService.updateStagesByUuid(userId, uuid, YcGameStage.CHOOSE, YcGameStage.BET_FINISH)) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.CHOOSE_FAILED, lang), callbackDataId));
            return;
        }
        // Writes below pass this version as the expected value and version + 1 as the new one, so
        // they depend on the row being unchanged since queryGameBet.
        Integer oldVersion = ycGameModel.getVersion();
        if (ButtonMsg.DZ_CHECK.getValue().equals(chooseValue)) {
            // The hand goes back as the callback answer, which Telegram shows only to the user who
            // pressed, so it stays private while the board hides it.
            String yourCardsInfo = ycGameModel.toDzChoosePokerDisplay();
            sender.answer(buildAnswer(String.format(I18nUtils.getMessage(LanCode.DZ_CHECK_CARDS, lang), yourCardsInfo), callbackDataId));
            return;
        }
        if (ButtonMsg.DZ_REFRESH.getValue().equals(chooseValue)) {
            sender.editAsync(buildEditMessage(chatId, messageId, uuid, String.valueOf(countDown)));
            return;
        }
        DzPlayerExtraInfo dzPlayerExtraInfo = ycGameModel.getDzPlayerExtraInfo();
        DzGameExtraInfo extraInfo = gameModel.toDzExtra();
        // At SHOWDOWN the game waits for endGame, so all action buttons are refused.
        if (extraInfo.getCurrentStage() == DzGameStage.SHOWDOWN) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.DZ_IN_SHOWDOWN_STAGE_CANT_CHOOSE, lang), callbackDataId));
            return;
        }
        // Only a player whose status is BETTING passes this check; everyone else is told it is not
        // their turn.
        if (dzPlayerExtraInfo.isNotBetting()) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.DZ_NOT_YOUR_TURN, lang), callbackDataId));
            return;
        }
        // Raise and back only swap the keyboard. Because they come after the turn check, only the
        // current player can open or close the raise keyboard.
        if (ButtonMsg.DZ_ADD.getValue().equals(chooseValue)) {
            // 改变按钮
            sender.editKeyBoard(buildReplayMarkUp(chatId, messageId, buildKeyBordOfAdd(uuid, lang)));
            return;
        }
        if (ButtonMsg.DZ_BACK.getValue().equals(chooseValue)) {
            // 改变按钮
            sender.editKeyBoard(buildReplayMarkUp(chatId, messageId, buildChooseKeyBord(uuid, lang)));
            return;
        }
        // 判断其他玩家的金钱投注情况，达不到就不能跟注 但是可以allIn
        if (percentValueSet.contains(chooseValue) || cashValueSet.contains(chooseValue)) {
            String currentStageBet = dzPlayerExtraInfo.getCurrentStageBet(extraInfo);
            String oldBetCash = ycGameModel.getBetCash();
            AccountModel accountModel = accountService.queryAccount(userId);
            String oldCash = accountModel.getCash();
            String needCash = chooseValue;
            if (percentValueSet.contains(chooseValue)) {
                // Percent values scale the presser's own current balance, not the pot or the stage
                // maximum.
                needCash = MoneyUtils.multiplyDecimal(oldCash, chooseValue);
            }
            List<YcGameExtModel> ycGameExtModels = ycGameService.listAllByUuid(uuid);
            String currentStageMaxBet = getCurrentStageMaxBet(ycGameExtModels, gameModel);
            String extraMoneyToBet = MoneyUtils.subtract(MoneyUtils.add(currentStageMaxBet, needCash), currentStageBet);
            // A balance below the required amount refuses the raise and shows the amount needed;
            // all-in is the exception and instead stakes the whole balance.
            if (MoneyUtils.isSmallThan(oldCash, extraMoneyToBet) && !ButtonMsg.DZ_SHOW_HAND.getValue().equals(chooseValue)) {
                sender.answer(buildAnswer(String.format(I18nUtils.getMessage(LanCode.DZ_CASH_NOT_ENOUGH, lang), MoneyUtils.formatMoney(extraMoneyToBet)), callbackDataId));
                return;
            }
            String extraMoneyToBet2Use;
            if (ButtonMsg.DZ_SHOW_HAND.getValue().equals(chooseValue)) {
                // All-in ignores the computed amount and takes the whole balance, which leaves the
                // new balance at zero and so sets the all-in status below.
                extraMoneyToBet = oldCash;// 全下
            }
            String newCash = MoneyUtils.subtract(oldCash, extraMoneyToBet);
            // addBet records the amount against the current stage, which feeds getCurrentStageBet
            // and totalBetMoney.
            dzPlayerExtraInfo.addBet(extraInfo, extraMoneyToBet);
            // A balance at or below zero after the bet marks the player all-in; otherwise the
            // player goes back to waiting until someone bets more.
            if (MoneyUtils.isSmallOrEqual(newCash, "0")) {
                dzPlayerExtraInfo.toAllIn();
            } else {
                dzPlayerExtraInfo.toWaiting();
            }
            String newCurrentStageBet = dzPlayerExtraInfo.getCurrentStageBet(extraInfo);
            String newBetCash = MoneyUtils.add(oldBetCash, extraMoneyToBet);
            // Consistency check: the total in the player JSON must equal the row's bet cash plus
            // this bet. A mismatch throws before anything is written.
            Preconditions.checkArgument(StringUtils.equals(dzPlayerExtraInfo.totalBetMoney(), newBetCash), "bet money not equals with extra info");
            // 开始更新ui 和 db
            extraMoneyToBet2Use = extraMoneyToBet;
            // Three conditional writes follow, each with its expected old value: balance, bet
            // cash, and player JSON by version. Any false result throws before the board is edited
            // or the turn passes.
            transactionService.transactionalCall(() -> {
                // 调整余额
                if (!accountService.updateAccount(userId, newCash, oldCash)) {
                    throw new RuntimeException("变更账户余额失败");
                }
                // 调整投注余额
                if (!ycGameService.updateBetCashOnChooseStage(userId, uuid, newBetCash, oldBetCash)) {
                    throw new RuntimeException("变更游戏押注金额失败");
                }
                // 更新玩家押注状态
                if (!ycGameService.updateExtraInfoOnChooseStage(userId, uuid, dzPlayerExtraInfo.toJson(), oldVersion + 1, oldVersion)) {
                    throw new RuntimeException("变更游戏押注金额失败");
                }
                // 更新ui
                sender.editAsync(buildEditMessage(chatId, messageId, uuid, String.valueOf(countDown)));
                sender.answer(buildAnswer(String.format(I18nUtils.getMessage(LanCode.DZ_CASH_RE_BET_SUCCESS, lang),
                        MoneyUtils.formatMoney(newBetCash), MoneyUtils.formatMoney(extraMoneyToBet2Use),
                        MoneyUtils.formatMoney(newCurrentStageBet)), callbackDataId));
                // 操作完给下一人提示下注
                handleAfterUserBetOver(uuid, userId);
            });
            return;
        }
        // Check is allowed only when nobody has put money in during this stage, with the maximum
        // taken over every player's stage bet.
        if (ButtonMsg.DZ_PASS.getValue().equals(chooseValue)) {
            // check 要判断押注金额，必须为0才可以pass
            List<YcGameExtModel> ycGameExtModels = ycGameService.listAllByUuid(uuid);
            String currentStageMaxBet = getCurrentStageMaxBet(ycGameExtModels, gameModel);
            // 大于0就不可以pass
            if (MoneyUtils.isBigThan(currentStageMaxBet, "0")) {
                sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.DZ_UNABLE_TO_PASS, lang), callbackDataId));
                return;
            }
            // 可以pass
            dzPlayerExtraInfo.toPass();
            transactionService.transactionalCall(() -> {
                if (!ycGameService.updateExtraInfoOnChooseStage(userId, uuid, dzPlayerExtraInfo.toJson(), oldVersion + 1, oldVersion)) {
                    throw new RuntimeException("变更游戏押注金额失败");
                }
                // 更新ui
                sender.editAsync(buildEditMessage(chatId, messageId, uuid, String.valueOf(countDown)));
                // 操作完给下一人提示下注 通知检查
                handleAfterUserBetOver(uuid, userId);
            });
            return;
        }
        if (ButtonMsg.DZ_QUIT.getValue().equals(chooseValue)) {
            // Fold goes through handlePlayerGiveUp, the same path the timeout uses.
            handlePlayerGiveUp(userId, uuid, dzPlayerExtraInfo, oldVersion);
            return;
        }
        // 跟注
        List<YcGameExtModel> ycGameExtModels = ycGameService.listAllByUuid(uuid);
        // 1. 查看最大下注金额 如果为0 就让他自己gg
        String currentStageMaxBet = getCurrentStageMaxBet(ycGameExtModels, gameModel);
        String oldBetCash = ycGameModel.getBetCash();
        AccountModel accountModel = accountService.queryAccount(userId);
        String oldCash = accountModel.getCash();
        if (MoneyUtils.isSmallOrEqual(currentStageMaxBet, "0")) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.DZ_NO_ONE_BET_NOW_THIS_TURN, lang), callbackDataId));
            return;
        }
        // 2. 有人下注，需要跟上
        String currentStageBet = dzPlayerExtraInfo.getCurrentStageBet(extraInfo);
        // The amount needed to call is the stage maximum minus the player's own stage bet; for
        // example, max 300 and own 100 give 200.
        String extraMoneyToBet = MoneyUtils.subtract(currentStageMaxBet, currentStageBet);
        String newCash;
        // If the balance is at or below the call amount, the player goes all-in with the whole
        // balance; for example, balance 150 against 200 stakes 150 and leaves 0. A balance exactly
        // equal to the amount also counts as all-in.
        if (MoneyUtils.isSmallOrEqual(oldCash, extraMoneyToBet)) {
            // 如果不够下注，那么就全下
            extraMoneyToBet = oldCash;
            newCash = "0";
            dzPlayerExtraInfo.addBet(extraInfo, extraMoneyToBet);
            dzPlayerExtraInfo.toAllIn();
        } else {
            dzPlayerExtraInfo.addBet(extraInfo, extraMoneyToBet);
            dzPlayerExtraInfo.toWaiting();
            newCash = MoneyUtils.subtract(oldCash, extraMoneyToBet);
        }
        String newBetCash = MoneyUtils.add(oldBetCash, extraMoneyToBet);
        String extraMoneyToBet2Use = extraMoneyToBet;
        String newCurrentStageBet = dzPlayerExtraInfo.getCurrentStageBet(extraInfo);
        // Same consistency check as the raise branch: the JSON total must match the row's new bet
        // cash before anything is written.
        Preconditions.checkArgument(StringUtils.equals(dzPlayerExtraInfo.totalBetMoney(), newBetCash), "bet money not equals with extra info");
        // The same three conditional writes as the raise, followed by the board edit, the callback
        // answer and the hand-off to the next player.
        transactionService.transactionalCall(() -> {
            // 调整余额
            if (!accountService.updateAccount(userId, newCash, oldCash)) {
                throw new RuntimeException("变更账户余额失败");
            }
            // 调整投注余额
            if (!ycGameService.updateBetCashOnChooseStage(userId, uuid, newBetCash, oldBetCash)) {
                throw new RuntimeException("变更游戏押注金额失败");
            }
            // 更新玩家押注状态
            if (!ycGameService.updateExtraInfoOnChooseStage(userId, uuid, dzPlayerExtraInfo.toJson(), oldVersion + 1, oldVersion)) {
                throw new RuntimeException("变更游戏押注金额失败");
            }
            // 更新ui
            sender.editAsync(buildEditMessage(chatId, messageId, uuid, String.valueOf(countDown)));
            sender.answer(buildAnswer(String.format(I18nUtils.getMessage(LanCode.DZ_CASH_FOLLOW_BET_SUCCESS, lang),
                    MoneyUtils.formatMoney(newBetCash), MoneyUtils.formatMoney(extraMoneyToBet2Use),
                    MoneyUtils.formatMoney(newCurrentStageBet)), callbackDataId));
            // 操作完给下一人提示下注 通知检查
            handleAfterUserBetOver(uuid, userId);
        });
    }

    /**
     * Folds a player: marks the JSON as given up with a versioned write, redraws the board and
     * passes the turn. The fold button and the timeout branch of handleEvent both call it, and it
     * reads the game itself for chat and message id. No money moves; in endGame a folded player's
     * bet goes to the winners apart from any leftover refund.
     */
    private void handlePlayerGiveUp(Long userId, String uuid, DzPlayerExtraInfo dzPlayerExtraInfo, int oldVersion) {
        GameModel gameModel = gameService.queryByUuid(uuid);
        Long chatId = gameModel.getChatId();
        Integer messageId = gameModel.getMessageId();
        // 可以quite
        dzPlayerExtraInfo.toGiveUp();
        transactionService.transactionalCall(() -> {
            if (!ycGameService.updateExtraInfo(userId, uuid, dzPlayerExtraInfo.toJson(), oldVersion + 1, oldVersion)) {
                throw new RuntimeException("变更游戏押注金额失败");
            }
            // 更新ui
            sender.editAsync(buildEditMessage(chatId, messageId, uuid, String.valueOf(calculateCommonCountDown(gameModel))));
            // 操作完给下一人提示下注 通知检查
            handleAfterUserBetOver(uuid, userId);
        });
    }


    /**
     * Decides what follows a player's action, checking three cases in order. If nobody has bet
     * this stage and every non-skippable player checked, those players go back to waiting and
     * STAGE_OVER is queued. If at most one player has not folded, the survivors are marked as
     * waiting for the end and STAGE_OVER is queued. Otherwise it walks the seats after the actor
     * and gives the turn to the first eligible player; if the walk comes back to the actor, the
     * stage ends.
     */
    private void handleAfterUserBetOver(String uuid, Long currentUserId) {
        GameModel gameModel = gameService.queryByUuid(uuid);
        List<YcGameExtModel> ycGameExtModels = ycGameService.listAllByUuid(uuid);
        // Seats follow the list order of listAllByUuid; currentIndex is the actor's position, and
        // the null check below throws if the actor has no row.
        int currentIndex = -1;
        DzPlayerExtraInfo currentDzPlayerExtraInfo = null;
        for (int i = 0; i < ycGameExtModels.size(); i++) {
            YcGameExtModel ycGameExtModel = ycGameExtModels.get(i);
            if (ycGameExtModel.getUserId().equals(currentUserId)) {
                currentIndex = i;
                currentDzPlayerExtraInfo = ycGameExtModel.getDzPlayerExtraInfo();
                break;
            }
        }
        Preconditions.checkNotNull(currentDzPlayerExtraInfo, "current extra info is null");
        // 若本轮无人下注且都已过牌，则进入下一阶段
        String currentStageMaxBet = getCurrentStageMaxBet(ycGameExtModels,  gameModel);
        // For example, with three players who all checked in a stage where the maximum is 0, every
        // non-skippable player passes isPass and the stage closes. If one had not yet acted,
        // allMatch fails and the checks below run.
        if (MoneyUtils.isSmallOrEqual(currentStageMaxBet, "0") &&
                ycGameExtModels.stream().map(YcGameModel::getDzPlayerExtraInfo)
                        .filter(x -> !x.canSkip()).allMatch(DzPlayerExtraInfo::isPass)) {
            // Reset to waiting so that the next stage in handleEvent meets its precondition that
            // every non-skippable player is WAITING_BET.
            ycGameExtModels.forEach(ycGameExtModel1 -> {
                DzPlayerExtraInfo dzPlayerExtraInfo = ycGameExtModel1.getDzPlayerExtraInfo();
                if (dzPlayerExtraInfo.canSkip()) {
                    // Returning from the lambda skips this player, like continue in a loop.
                    return;
                }
                Integer version1 = ycGameExtModel1.getVersion();
                dzPlayerExtraInfo.toWaiting();
                if (!ycGameService.updateExtraInfo(ycGameExtModel1.getUserId(), uuid, dzPlayerExtraInfo.toJson(), version1 + 1, version1)) {
                    throw new IllegalStateException("更新非弃牌用户的押注信息失败");
                }
            });
            // 更新ui
            Long chatId = gameModel.getChatId();
            Integer messageId = gameModel.getMessageId();
            sender.editAsync(buildEditMessage(chatId, messageId, uuid, String.valueOf(calculateCommonCountDown(gameModel))));
            eventService.createEvent(uuid, gameType().getType(), STAGE_OVER);
            // 单独启动一个线程去处理
            new Thread(() -> {
                try {
                    handleEvent(uuid);
                } catch (Exception e) {
                    log.error("error occurs while handle event uuid = " + uuid, e);
                }
            }).start();
            return;
        }
        // Counts players who have not folded, all-in players included; a count of 1 means everyone
        // else folded.
        long noneGiveUpNum = ycGameExtModels.stream().map(YcGameModel::getDzPlayerExtraInfo)
                .filter(x -> !x.isGiveUp()).count();
        // 若只剩一个玩家，直接开牌结算
        if (noneGiveUpNum <= 1L) {
            ycGameExtModels.forEach(ycGameExtModel1 -> {
                DzPlayerExtraInfo dzPlayerExtraInfo = ycGameExtModel1.getDzPlayerExtraInfo();
                // Survivors that are neither waiting for the end nor all-in are marked as waiting
                // for the end; the queued STAGE_OVER then takes the game onward.
                if (!dzPlayerExtraInfo.isGiveUp() && !dzPlayerExtraInfo.isWaitEnd() && !dzPlayerExtraInfo.isAllIn()) {
                    Long noneGiveUpUserId = ycGameExtModel1.getUserId();
                    Integer version1 = ycGameExtModel1.getVersion();
                    dzPlayerExtraInfo.toWaitEnd();
                    if (!ycGameService.updateExtraInfo(noneGiveUpUserId, uuid, dzPlayerExtraInfo.toJson(), version1 + 1, version1)) {
                        throw new IllegalStateException("更新非弃牌用户的押注信息失败");
                    }
                }
            });
            // 开牌结算
            // 更新ui
            Long chatId = gameModel.getChatId();
            Integer messageId = gameModel.getMessageId();
            sender.editAsync(buildEditMessage(chatId, messageId, uuid, String.valueOf(calculateCommonCountDown(gameModel))));
            eventService.createEvent(uuid, gameType().getType(), STAGE_OVER);
            // 单独启动一个线程去处理
            new Thread(() -> {
                try {
                    handleEvent(uuid);
                } catch (Exception e) {
                    log.error("error occurs while handle event uuid = " + uuid, e);
                }
            }).start();
            return;
        }
        // 从这里开始找下一个人，一个一个遍历，找到则通知
        DzGameExtraInfo extraInfo = gameModel.toDzExtra();
        for (int i = 0; i < ycGameExtModels.size(); i++) {
            int nextUserIndex = (currentIndex + 1 + i) % ycGameExtModels.size();
            YcGameExtModel nextYcGameExtModel = ycGameExtModels.get(nextUserIndex);
            Long nextUserId = nextYcGameExtModel.getUserId();
            // 1. 到自己了，则改变阶段
            if (nextUserId.equals(currentUserId)) {
                // 此时一定需要下一个阶段了
                eventService.createEvent(uuid, gameType().getType(), STAGE_OVER);
                new Thread(() -> {
                    try {
                        handleEvent(uuid);
                    } catch (Exception e) {
                        log.error("error occurs while handle event uuid = " + uuid, e);
                    }
                }).start();
                break;
            }
            DzPlayerExtraInfo otherDzPlayerExtraInfo = nextYcGameExtModel.getDzPlayerExtraInfo();
            // 2. 跳过弃牌的，放弃并跳过全下的
            if (otherDzPlayerExtraInfo.canSkip()) {
                continue;
            }
            // 3. 押注金额不够的
            String otherStageBet = otherDzPlayerExtraInfo.getCurrentStageBet(extraInfo);
            // A seat gets the turn if its stage bet is below the maximum, meaning it owes a call,
            // or if nobody has bet this stage, meaning it may still check or bet. For example,
            // with max 300, C at 300 is passed over and D at 100 gets the turn.
            if (MoneyUtils.isBigThan(currentStageMaxBet, otherStageBet)
                    || MoneyUtils.isSmallOrEqual(currentStageMaxBet, "0")) {
                Integer version = nextYcGameExtModel.getVersion();
                otherDzPlayerExtraInfo.toBetting();
                // 更新下一个玩家的信息
                if (!ycGameService.updateExtraInfo(nextUserId, uuid, otherDzPlayerExtraInfo.toJson(), version + 1, version)) {
                    throw new IllegalStateException("更新下一位用户的押注信息失败");
                }
                // 更新ui
                Long chatId = gameModel.getChatId();
                Integer messageId = gameModel.getMessageId();
                sender.editAsync(buildEditMessage(chatId, messageId, uuid, String.valueOf(calculateCommonCountDown(gameModel))));
                // 通知用户下注 删除旧消息
                notifyUserToBet(nextUserId, gameModel);
                break;
            }
        }
    }

    /**
     * Seconds left in the 600 s window since the game's modify time, or 0 once it has expired. For
     * example, 599,500 ms elapsed gives 0 through integer division, and 700,000 ms also gives 0.
     */
    private long calculateCommonCountDown(GameModel gameModel) {
        Long modifyTime = gameModel.getModifyTime();
        long nowTime = System.currentTimeMillis();
        long timeElapsed = nowTime - modifyTime;
        long countDown = 0L;
        if (timeElapsed < chooseTimeLimitInSecond() * 1000L) {
            countDown = (chooseTimeLimitInSecond() * 1000L - timeElapsed) / 1000L;
        }
        return countDown;
    }

    /**
     * Processes the events queued for one game. It grabs them, discards unrecognised payloads, and
     * handles each one in its own transactionalCall after claiming it with updateStatusToRunning,
     * so a handler that loses the claim skips that event. An event that is not yet due is deleted
     * and created again, which puts it back for a later grab.
     */
    @Override
    public void handleEvent(String uuid) throws Exception {
        List<EventModel> eventModels = eventService.grabEvent(uuid);
        // 未取到事件时重试
        for (int i = 0; i < 5 && CollectionUtils.isEmpty(eventModels); i++) {
            Thread.sleep(1000);
            eventModels = eventService.grabEvent(uuid);
        }
        if (CollectionUtils.isEmpty(eventModels)) {
            log.error("event still cant find, skip");
            return;
        }
        for (EventModel eventModel : eventModels) {
            String extraInfo = eventModel.getExtraInfo();
            Long evenId = eventModel.getId();
            // Unrecognised payloads are deleted so they are not grabbed again.
            if (!STAGE_OVER.equals(extraInfo)
                    && !StringUtils.startsWith(extraInfo, DELETE_MESSAGE)
                    && !StringUtils.startsWith(extraInfo, PLAYER_TIME_OUT)) {
                log.warn("extra info unrecognized, {}, skip", extraInfo);
                eventService.deleteEvent(evenId);
                continue;
            }
            // A one-element array is used because the lambda cannot assign a captured local. It
            // records that the stage closed with nobody to prompt, so a follow-up run is started
            // after the transactional block.
            boolean[] flag = {false};
            transactionService.transactionalCall(() -> {
                // A false result from the claim means the event is no longer available to this
                // handler, so it is left alone.
                if (!eventService.updateStatusToRunning(evenId)) {
                    log.warn("others is handling this event, skip");
                    return;
                }
                GameModel gameModel = gameService.queryByUuid(uuid);
                Long chatId = gameModel.getChatId();
                if (StringUtils.startsWith(extraInfo, DELETE_MESSAGE)) {
                    String deleteMessageInfo = StringUtils.substringAfter(extraInfo, DELETE_MESSAGE + "^");
                    DzDeleteMsg deleteMsg = GsonUtils.fromJson(DzDeleteMsg.class, deleteMessageInfo);
                    Long createTime = deleteMsg.getCreateTime();
                    Long expireTime = deleteMsg.getExpireTime();
                    long nowTime = System.currentTimeMillis();
                    Integer messageId = deleteMsg.getMessageId();
                    // The message is deleted only once createTime + expireTime has passed; for
                    // example, one created at t with a 10,000 ms expiry is deleted on the first
                    // pass after t + 10,000. A failed delete is logged and the event is still
                    // removed.
                    if (nowTime > createTime + expireTime) {
                        try {
                            sender.deleteMessage(chatId, messageId);
                        } catch (Exception e) {
                            log.warn("delete dz messsage failed", e);
                        } finally {
                            eventService.deleteEvent(evenId);
                        }
                    } else {
                        // Not yet due: the event is replaced by a new one with the same payload,
                        // so the expiry is still measured from the original createTime.
                        eventService.deleteEvent(evenId);
                        eventService.createEvent(uuid, gameType().getType(), extraInfo);
                    }
                    return;
                }
                if (StringUtils.startsWith(extraInfo, PLAYER_TIME_OUT)) {
                    String timeoutMessageInfo = StringUtils.substringAfter(extraInfo, PLAYER_TIME_OUT + "^");
                    DzPlayerTimeout dzPlayerTimeout = GsonUtils.fromJson(DzPlayerTimeout.class, timeoutMessageInfo);
                    Long userId = dzPlayerTimeout.getUserId();
                    Long timeout = dzPlayerTimeout.getTimeout();
                    Long modifyTime = dzPlayerTimeout.getModifyTime();
                    YcGameModel ycGameModel = ycGameService.queryGameBet(userId, uuid);
                    // A missing bet row makes the timeout meaningless, so the event is simply
                    // dropped.
                    if (ycGameModel == null) {
                        log.warn("unexpected timeout check, the user id = {} and uuid = {} game itme not exists", userId, uuid);
                        eventService.deleteEvent(evenId);
                        return;
                    }
                    Long currentGameItemModifyTime = ycGameModel.getModifyTime();
                    // A row modified after the stamp means the row changed after the prompt was
                    // sent, so this timeout is dropped.
                    if (currentGameItemModifyTime > modifyTime) {
                        log.info("user has operated, remove this enent");
                        eventService.deleteEvent(evenId);
                        return;
                    }
                    long nowTime = System.currentTimeMillis();
                    // For example, with stamp t and a 60,000 ms timeout, the player is folded only
                    // when now > t + 60,000; earlier passes queue the event again.
                    if (nowTime > modifyTime + timeout) {
                        // 超时，自动弃牌，并告知
                        DzPlayerExtraInfo dzPlayerExtraInfo = ycGameModel.getDzPlayerExtraInfo();
                        Integer oldVersion = ycGameModel.getVersion();
                        // The auto-fold reuses the fold path, which also passes the turn on; the
                        // folded player is then told in the chat.
                        handlePlayerGiveUp(userId, uuid, dzPlayerExtraInfo, oldVersion);
                        notifyUserAutoGiveUp(userId, gameModel);
                        eventService.deleteEvent(evenId);
                    } else {
                        eventService.deleteEvent(evenId);
                        eventService.createEvent(uuid, gameType().getType(), extraInfo);
                    }
                    return;
                }
                Integer messageId = gameModel.getMessageId();
                String oldExtraInfoStr = gameModel.getExtraInfo();
                DzGameExtraInfo gameExtraInfo = gameModel.toDzExtra();
                DzGameStage currentGameStage = gameExtraInfo.getCurrentStage();
                // STAGE_OVER path: the stored stage must be neither INIT nor SHOWDOWN, and a
                // violation throws before anything is written.
                Preconditions.checkArgument(!DzGameStage.INIT.equals(currentGameStage), "impossible stage OF INIT");
                Preconditions.checkArgument(!DzGameStage.SHOWDOWN.equals(currentGameStage), "impossible stage OF SHOW DOW");
                gameExtraInfo.nextStage();// 进入下一阶段
                DzGameStage nextStage = gameExtraInfo.getCurrentStage();
                // The stage advances by one step, and the write depends on the stored JSON still
                // matching what was read, so two handlers cannot both advance from the same read.
                if (!gameService.updateExtraInfo(uuid, gameExtraInfo.toJson(), oldExtraInfoStr)) {
                    throw new RuntimeException("更新game的extra info失败");
                }
                List<YcGameExtModel> ycGameExtModels = ycGameService.listAllByUuid(uuid);
                // Sorting by id makes the first non-skippable player by id the one who opens the
                // new stage below.
                ycGameExtModels.sort(Comparator.comparing(YcGameModel::getId));
                // Reaching SHOWDOWN marks every non-skippable player as waiting for the end,
                // mentions everyone, redraws the board and stops; settling is left to endGame.
                if (DzGameStage.SHOWDOWN.equals(nextStage)) {
                    // 所有玩家状态重制
                    for (YcGameExtModel ycGameExtModel : ycGameExtModels) {
                        DzPlayerExtraInfo dzPlayerExtraInfo = ycGameExtModel.getDzPlayerExtraInfo();
                        if (dzPlayerExtraInfo.canSkip()) {
                            continue;
                        }
                        Long betUserId = ycGameExtModel.getUserId();
                        Integer version = ycGameExtModel.getVersion();
                        dzPlayerExtraInfo.toWaitEnd();
                        if (!ycGameService.updateExtraInfo(betUserId, uuid, dzPlayerExtraInfo.toJson(), version + 1, version)) {
                            throw new RuntimeException("更新用户的押注状态信息失败");
                        }
                    }
                    // 告知开牌
                    List<Long> allUsers = ycGameExtModels.stream().map(YcGameModel::getUserId).collect(Collectors.toList());
                    notifyUsersToEnd(allUsers, gameModel);

                    sender.editAsync(buildEditMessage(chatId, messageId, uuid, String.valueOf(calculateCommonCountDown(gameModel))));
                    eventService.deleteEvent(evenId);
                    return;
                }
                // 在此重置更新第一个玩家的状态
                for (YcGameExtModel ycGameExtModel : ycGameExtModels) {
                    DzPlayerExtraInfo dzPlayerExtraInfo = ycGameExtModel.getDzPlayerExtraInfo();
                    if (dzPlayerExtraInfo.canSkip()) {
                        continue;
                    }
                    // Every non-skippable player must be WAITING_BET at the start of a stage,
                    // which handleAfterUserBetOver sets up before it queues STAGE_OVER.
                    Preconditions.checkArgument(dzPlayerExtraInfo.getCurrentStatus() == DzPlayerStatus.WAITING_BET);
                    Long betUserId = ycGameExtModel.getUserId();
                    Integer version = ycGameExtModel.getVersion();
                    long count = ycGameExtModels.stream().filter(x -> !x.getDzPlayerExtraInfo().canSkip())
                            .filter(x -> x.getDzPlayerExtraInfo().getCurrentStatus() == DzPlayerStatus.WAITING_BET).count();
                    if (count > 1L) {
                        dzPlayerExtraInfo.toBetting();
                        if (!ycGameService.updateExtraInfo(betUserId, uuid, dzPlayerExtraInfo.toJson(), version + 1, version)) {
                            throw new RuntimeException("更新用户的押注状态信息失败");
                        }
                        sender.editAsync(buildEditMessage(chatId, messageId, uuid, String.valueOf(calculateCommonCountDown(gameModel))));
                        eventService.deleteEvent(evenId);
                        notifyUserToBet(betUserId, gameModel);
                        return;
                    }
                    break;
                }
                // Nobody to prompt: the board is redrawn, this event is replaced by a new
                // STAGE_OVER, and after the block handleEvent runs again. Stages therefore advance
                // one at a time until SHOWDOWN.
                flag[0] = true;
                sender.editAsync(buildEditMessage(chatId, messageId, uuid, String.valueOf(calculateCommonCountDown(gameModel))));
                eventService.deleteEvent(evenId);
                eventService.createEvent(uuid, gameType().getType(), STAGE_OVER);
            });
            if (flag[0]) {
                // The 2 s pause blocks the current thread before the follow-up run starts on a new
                // thread.
                Thread.sleep(2000L);
                new Thread(() -> {
                    try {
                        handleEvent(uuid);
                    } catch (Exception e) {
                        log.error("error occurs while handle event uuid = " + uuid, e);
                    }
                }).start();
            }
        }
    }




    /**
     * Main in-game keyboard: view cards, refresh, check/call, raise/fold, balance and sign-money,
     * and settle. Game buttons embed the uuid so their callbacks find this game; balance and
     * sign-money are built with generatePairWithName and carry no uuid.
     */
    @Override
    protected InlineKeyboardMarkup buildChooseKeyBord(String uuid, Locale locale) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        rowsInline.add(createButtonRow(ButtonMsg.DZ_CHECK.generatePairWithUuid(ButtonMsg.DZ_CHECK.getName() + I18nUtils.getMessage(LanCode.VIEW_HAND, locale), uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.DZ_REFRESH.generatePairWithUuid(ButtonMsg.DZ_REFRESH.getName() + I18nUtils.getMessage(LanCode.REFRESH_UI, locale), uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.DZ_PASS.generatePairWithUuid(ButtonMsg.DZ_PASS.getName() + I18nUtils.getMessage(LanCode.CHECK, locale), uuid),
                ButtonMsg.DZ_FOLLOW.generatePairWithUuid(ButtonMsg.DZ_FOLLOW.getName() + I18nUtils.getMessage(LanCode.CALL, locale), uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.DZ_ADD.generatePairWithUuid(ButtonMsg.DZ_ADD.getName() + I18nUtils.getMessage(LanCode.RAISE, locale), uuid),
                ButtonMsg.DZ_QUIT.generatePairWithUuid(ButtonMsg.DZ_QUIT.getName() + I18nUtils.getMessage(LanCode.FOLD, locale), uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.CHECK_BALANCE.generatePairWithName(ButtonMsg.CHECK_BALANCE.getName() + I18nUtils.getMessage(LanCode.CHECK_BALANCE, locale)),
                ButtonMsg.SIGN_MONEY.generatePairWithName(ButtonMsg.SIGN_MONEY.getName() + I18nUtils.getMessage(LanCode.SIGN_MONEY, locale))));
        rowsInline.add(createButtonRow(ButtonMsg.END_GAME.generatePair(ButtonMsg.END_GAME.getName() + I18nUtils.getMessage(LanCode.SETTLE_GAME, locale), uuid)));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    /**
     * Raise keyboard: seven rows of six value buttons. The first two rows take values from
     * percentValueSet, ending with all-in, and the other five cover every value in cashValueSet.
     * Back, view cards, refresh and settle come after them. Only some of the percent values appear
     * here, but handleCallBackOnChoose accepts any value in percentValueSet.
     */
    protected InlineKeyboardMarkup buildKeyBordOfAdd(String uuid, Locale locale) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        rowsInline.add(createButtonRow(ButtonMsg.DZ_FIVE_PERCENT.generatePairWithUuid(uuid), ButtonMsg.DZ_TEN_PERCENT.generatePairWithUuid(uuid),
                ButtonMsg.DZ_TWENTY_PERCENT.generatePairWithUuid(uuid), ButtonMsg.DZ_THIRTY_PERCENT.generatePairWithUuid(uuid),
                ButtonMsg.DZ_FORTY_PERCENT.generatePairWithUuid(uuid), ButtonMsg.DZ_FIFTY_PERCENT.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.DZ_SIXTY_PERCENT.generatePairWithUuid(uuid), ButtonMsg.DZ_SEVENTY_PERCENT.generatePairWithUuid(uuid),
                ButtonMsg.DZ_EIGHTY_PERCENT.generatePairWithUuid(uuid), ButtonMsg.DZ_NINETY_PERCENT.generatePairWithUuid(uuid),
                ButtonMsg.DZ_NINETY_FIVE_PERCENT.generatePairWithUuid(uuid),ButtonMsg.DZ_SHOW_HAND.generatePairWithUuid(ButtonMsg.DZ_SHOW_HAND.getName() + I18nUtils.getMessage(LanCode.ALL_IN, locale), uuid)
        ));
        rowsInline.add(createButtonRow(ButtonMsg.DZ_ONE_W.generatePairWithUuid(uuid), ButtonMsg.DZ_FIVE_W.generatePairWithUuid(uuid),
                ButtonMsg.DZ_TEN_W.generatePairWithUuid(uuid), ButtonMsg.DZ_FIFTY_W.generatePairWithUuid(uuid),
                ButtonMsg.DZ_TWO_HUNDRED_W.generatePairWithUuid(uuid), ButtonMsg.DZ_FIVE_HUNDRED_W.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.DZ_TWO_K_W.generatePairWithUuid(uuid), ButtonMsg.DZ_FIVE_K_W.generatePairWithUuid(uuid),
                ButtonMsg.DZ_TWO_E.generatePairWithUuid(uuid), ButtonMsg.DZ_FIVE_E.generatePairWithUuid(uuid),
                ButtonMsg.DZ_TWENTY_E.generatePairWithUuid(uuid), ButtonMsg.DZ_FIFTY_E.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.DZ_TWO_HUNDRED_E.generatePairWithUuid(uuid), ButtonMsg.DZ_FIVE_HUNDRED_E.generatePairWithUuid(uuid),
                ButtonMsg.DZ_TWO_K_E.generatePairWithUuid(uuid),ButtonMsg.DZ_FIVE_K_E.generatePairWithUuid(uuid),
                ButtonMsg.DZ_TWO_W_E.generatePairWithUuid(uuid),ButtonMsg.DZ_FIVE_W_E.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.DZ_TWENTY_W_E.generatePairWithUuid(uuid), ButtonMsg.DZ_FIFTY_W_E.generatePairWithUuid(uuid),
                ButtonMsg.DZ_TWO_HUNDRED_W_E.generatePairWithUuid(uuid),ButtonMsg.DZ_FIVE_HUNDRED_W_E.generatePairWithUuid(uuid),
                ButtonMsg.DZ_TWO_K_W_E.generatePairWithUuid(uuid),ButtonMsg.DZ_FIVE_K_W_E.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.DZ_TWO_E_E.generatePairWithUuid(uuid), ButtonMsg.DZ_FIVE_E_E.generatePairWithUuid(uuid),
                ButtonMsg.DZ_TEM_E_E.generatePairWithUuid(uuid),ButtonMsg.DZ_THIRTY_E_E.generatePairWithUuid(uuid),
                ButtonMsg.DZ_FIFTY_E_E.generatePairWithUuid(uuid),ButtonMsg.DZ_NINETY_NINE_E.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.DZ_BACK.generatePairWithUuid(ButtonMsg.DZ_BACK.getName() + I18nUtils.getMessage(LanCode.BACK, locale), uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.DZ_CHECK.generatePairWithUuid(ButtonMsg.DZ_CHECK.getName() + I18nUtils.getMessage(LanCode.VIEW_HAND, locale), uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.DZ_REFRESH.generatePairWithUuid(ButtonMsg.DZ_REFRESH.getName() + I18nUtils.getMessage(LanCode.REFRESH_UI, locale), uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.END_GAME.generatePair(ButtonMsg.END_GAME.getName() + I18nUtils.getMessage(LanCode.SETTLE_GAME, locale), uuid)));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    /**
     * Settles the game, but only at SHOWDOWN. For each player who did not fold it finds the best
     * five cards from the two hole cards and the community cards, plus a hand-type label, and
     * stores both in the player JSON. If everyone folded, all bets are refunded as REVERT.
     * Otherwise the strongest hand and every hand tied with it win, and the pot is split in layers
     * ordered by the winners' total bets.
     */
    @Override
    protected void endGame(String uuid, List<YcGameExtModel> gameExtModels, Update update) {
        String callbackDataId = update.getCallbackQuery().getId();
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        Integer messageId = update.getCallbackQuery().getMessage().getMessageId();
        GameModel gameModel = gameService.queryByUuid(uuid);
        Locale lang = gameModel.getLang();
        DzGameExtraInfo extraInfo = gameModel.toDzExtra();
        DzGameStage currentStage = extraInfo.getCurrentStage();
        if (currentStage != DzGameStage.SHOWDOWN) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.DZ_NOT_SHOW_DOWN_STAGE, lang), callbackDataId));
            return;
        }
        List<Card> publicPokersAsCard = extraInfo.getPublicPokersAsCard();
        List<Pair<Long, DzPlayerExtraInfo>> strongCardsPairList = new ArrayList<>();
        Map<Long, YcGameExtModel> ycGameMap = new HashMap<>();
        List<Long> allUserIds = new ArrayList<>();
        Map<Long, DzPlayerExtraInfo> extraInfoMap = new HashMap<>();
        Map<Long, String> usersBetMoneyMap = new HashMap<>();
        for (YcGameExtModel gameExtModel : gameExtModels) {
            DzPlayerExtraInfo dzPlayerExtraInfo = gameExtModel.getDzPlayerExtraInfo();
            Long betUserId = gameExtModel.getUserId();
            extraInfoMap.put(betUserId, dzPlayerExtraInfo);
            // Folded players keep their JSON in extraInfoMap but get no best hand, and they end up
            // among the losers.
            if (!dzPlayerExtraInfo.isGiveUp()) {
                strongCardsPairList.add(Pair.of(betUserId, dzPlayerExtraInfo));
                List<Card> userPokers = gameExtModel.toDzChoosePokersAsCard();
                List<Card> strongestCards = DzPokerComparator.getStrongestPokers(userPokers.get(0), userPokers.get(1), publicPokersAsCard);
                dzPlayerExtraInfo.setPerfectCards(strongestCards.stream().map(Card::display).collect(Collectors.toList()));
                // The hand-type label is produced in the game's language and shown later by
                // buildUserListInfo.
                dzPlayerExtraInfo.setCardType(DzPokerComparator.evaluateHand(strongestCards, lang));
            }
            ycGameMap.put(betUserId, gameExtModel);
            allUserIds.add(betUserId);
            usersBetMoneyMap.put(betUserId, gameExtModel.getBetCash());
        }
        Map<Long, AccountModel> accountMap = accountService.queryAccounts(allUserIds)
                .stream().collect(Collectors.toMap(AccountModel::getUserId, Function.identity()));
        // Everyone folded: every player gets their bet cash back and is recorded as REVERT,
        // processed in user-id order.
        if (CollectionUtils.isEmpty(strongCardsPairList)) {
            transactionService.transactionalCall(() -> {
                gameExtModels.sort(Comparator.comparing(YcGameModel::getUserId));
                for (YcGameExtModel gameExtModel : gameExtModels) {
                    Long betUserId = gameExtModel.getUserId();
                    Integer version = gameExtModel.getVersion();
                    String betCash = gameExtModel.getBetCash();
                    DzPlayerExtraInfo dzPlayerExtraInfo = gameExtModel.getDzPlayerExtraInfo();
                    dzPlayerExtraInfo.toEnd();
                    dzPlayerExtraInfo.setRevertMoney(betCash);
                    AccountModel accountModel = accountMap.get(betUserId);
                    String oldCash = accountModel.getCash();
                    String newCash = MoneyUtils.add(betCash, oldCash);
                    if (!accountService.updateAccount(betUserId, newCash, oldCash)) {
                        throw new RuntimeException("更新用户账户信息失败");
                    }
                    if (!ycGameService.updateExtraInfo(betUserId, uuid, dzPlayerExtraInfo.toJson(), version + 1, version)) {
                        throw new RuntimeException("更新yc游戏条目extrainfo失败");
                    }
                    ycGameService.endGame(betUserId, uuid, YcResultStatus.REVERT, betCash);
                }
                gameService.endGame(uuid);
                sender.editAsync(buildEditMessageForEnd(chatId, messageId, uuid));
            });
            return;
        }
        // 多人一起开牌
        strongCardsPairList.sort((pair1, pair2) -> {
            DzPlayerExtraInfo extraOne = pair1.getRight();
            DzPlayerExtraInfo extraTwo = pair2.getRight();
            return DzPokerComparator.compareHands(toCards(extraOne.getPerfectCards()), toCards(extraTwo.getPerfectCards()));
        });
        Pair<Long, DzPlayerExtraInfo> winner = strongCardsPairList.get(strongCardsPairList.size() - 1);
        DzPlayerExtraInfo winnerExtraInfo = winner.getValue();
        Long winnerUserId = winner.getKey();
        List<String> winnerHandCards = winnerExtraInfo.getPerfectCards();
        List<Long> otherWinners = new ArrayList<>();
        // Walks down from the second strongest while hands compare equal to the winner's; the
        // first difference ends the list of tied winners.
        for (int i = strongCardsPairList.size() - 2; i >= 0; i--) {
            Pair<Long, DzPlayerExtraInfo> otherPair = strongCardsPairList.get(i);
            Long otherUserId = otherPair.getKey();
            DzPlayerExtraInfo otherExtraInfo = otherPair.getValue();
            int compare = DzPokerComparator.compareHands(toCards(winnerHandCards), toCards(otherExtraInfo.getPerfectCards()));
            if (compare != 0) {
                break;
            }
            otherWinners.add(otherUserId);
        }
        otherWinners.add(winnerUserId);
        // Winners are sorted by ascending total bet so that each layer limits what a winner with a
        // smaller bet can claim.
        otherWinners.sort((u1, u2) -> {
            String money1 = usersBetMoneyMap.get(u1);
            String money2 = usersBetMoneyMap.get(u2);
            return new BigInteger(money1).compareTo(new BigInteger(money2));
        });
        // Losers are every player who is not a winner, folded players included.
        List<Long> loserUserIds = allUserIds.stream().filter(u -> !otherWinners.contains(u)).collect(Collectors.toList());
        Map<Long, String> winnerMoneyCollect = new HashMap<>();
        Map<Long, String> loserMoneyRevert = new HashMap<>();
        // Layered split. Winner i's layer is their bet minus the previous winner's bet
        // (waterMark); each loser pays the smaller of the layer and what they have left, and the
        // layer's sum is floor-divided among winners i through the last. For example, W1 bets 100,
        // W2 bets 300 and loser L bets 500. Layer 1 takes 100 from L, 50 each. Layer 2 takes 200
        // from L, all to W2. L keeps 200 as a refund.
        String waterMark = "0";
        for (int i = 0; i < otherWinners.size(); i++) {
            Long winnerId = otherWinners.get(i);
            String betMoney = usersBetMoneyMap.get(winnerId);
            String absoluteMoney = MoneyUtils.subtract(betMoney, waterMark);
            String sumMoney = "0";
            for (Long loserUserId : loserUserIds) {
                String loserBetMoney = usersBetMoneyMap.get(loserUserId);
                if (MoneyUtils.isBigThanAndEqual(absoluteMoney, loserBetMoney)) {
                    usersBetMoneyMap.put(loserUserId, "0");
                    sumMoney = MoneyUtils.add(loserBetMoney, sumMoney);
                } else {
                    usersBetMoneyMap.put(loserUserId, MoneyUtils.subtract(loserBetMoney, absoluteMoney));
                    sumMoney = MoneyUtils.add(absoluteMoney, sumMoney);
                }
            }
            int divideNum = otherWinners.size() - i;
            // floorDivideInt splits the layer evenly among the winners still eligible; for
            // example, 100 among 2 gives 50 each.
            String eachMoney = MoneyUtils.floorDivideInt(sumMoney, String.valueOf(divideNum));
            for (int x = i; x < otherWinners.size(); x ++) {
                Long winnerToDivide = otherWinners.get(x);
                winnerMoneyCollect.put(winnerToDivide, MoneyUtils.add(winnerMoneyCollect.getOrDefault(winnerToDivide, "0"), eachMoney));
            }
            waterMark = betMoney;
        }
        // Whatever each loser has left after all layers is refunded; a loser left at "0" gets no
        // refund entry.
        for (Long loserUserId : loserUserIds) {
            String revertMoney = usersBetMoneyMap.get(loserUserId);
            if (MoneyUtils.isBigThan(revertMoney, "0")) {
                loserMoneyRevert.put(loserUserId, revertMoney);
            }
        }
        // With no losers, meaning every player is a winner, winners are recorded as REVERT and get
        // a refund amount instead of a win amount.
        YcResultStatus finalWinStatus = loserUserIds.size() == 0 ? YcResultStatus.REVERT : YcResultStatus.WIN;
        transactionService.transactionalCall(() -> {
            // Accounts and rows are written in ascending user-id order.
            allUserIds.sort(Comparator.comparing(Function.identity()));
            allUserIds.forEach(betUserId -> {
                YcGameExtModel ycGameExtModel = ycGameMap.get(betUserId);
                Integer version = ycGameExtModel.getVersion();
                String betCash = ycGameExtModel.getBetCash();
                DzPlayerExtraInfo dzPlayerExtraInfo = extraInfoMap.get(betUserId);
                AccountModel accountModel = accountMap.get(betUserId);
                String moneyTransfer;
                YcResultStatus resultStatus;
                // Winners are credited their own bet plus their layered winnings; moneyTransfer is
                // the amount passed to ycGameService.endGame, the credited amount for winners.
                if (otherWinners.contains(betUserId)) {
                    String winMoney = winnerMoneyCollect.getOrDefault(betUserId, "0");
                    moneyTransfer = MoneyUtils.add(betCash, winMoney);
                    resultStatus = finalWinStatus;
                    if (resultStatus == YcResultStatus.WIN) {
                        dzPlayerExtraInfo.setWinMoney(winMoney);
                    } else {
                        dzPlayerExtraInfo.setRevertMoney(betCash);
                    }
                    String oldCash = accountModel.getCash();
                    String newCash = MoneyUtils.add(moneyTransfer, oldCash);
                    if (!accountService.updateAccount(betUserId, newCash, oldCash)) {
                        throw new RuntimeException("更新用户账户信息失败");
                    }
                } else {
                    String revertMoney = "0";
                    if (loserMoneyRevert.containsKey(betUserId)) {
                        String oldCash = accountModel.getCash();
                        revertMoney = loserMoneyRevert.get(betUserId);
                        String newCash = MoneyUtils.add(revertMoney, oldCash);
                        if (!accountService.updateAccount(betUserId, newCash, oldCash)) {
                            throw new RuntimeException("更新用户账户信息失败");
                        }
                        dzPlayerExtraInfo.setRevertMoney(revertMoney);
                    }
                    // For a loser the recorded amount is the bet minus any refund; for example,
                    // bet 500 and refund 200 record 300 as LOSE.
                    moneyTransfer = MoneyUtils.subtract(betCash, revertMoney);
                    resultStatus = YcResultStatus.LOSE;
                }
                // Each player's JSON is set to the end status with a versioned write, and a stale
                // version throws out of the settlement block.
                dzPlayerExtraInfo.toEnd();
                if (!ycGameService.updateExtraInfo(betUserId, uuid, dzPlayerExtraInfo.toJson(), version + 1, version)) {
                    throw new RuntimeException("更新yc游戏条目extrainfo失败");
                }
                ycGameService.endGame(betUserId, uuid, resultStatus, moneyTransfer);
            });
            gameService.endGame(uuid);
            sender.editAsync(buildEditMessageForEnd(chatId, messageId, uuid));
        });
        // The closing reply is sent after the settlement block has run.
        sendReplyToEndGame(chatId, messageId, uuid);
    }

    /**
     * Final board: the same stage, community cards and pot header as the running board, player
     * blocks in end mode, the advertising link and the end keyboard. The language comes from
     * getLang(uuidStr) instead of the game model.
     */
    private EditMessageText buildEditMessageForEnd(long chatId, int messageId, String uuidStr) {
        List<YcGameExtModel> gameModels = ycGameService.listAllByUuid(uuidStr);
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(gameModels), "下注信息为空");
        gameModels.sort(Comparator.comparing(YcGameModel::getId));
        EditMessageText editMessageText = new EditMessageText();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);
        GameModel gameModel = gameService.queryByUuid(uuidStr);
        Locale lang = getLang(uuidStr);
        DzGameExtraInfo dzExtraInfo = gameModel.toDzExtra();
        String stageDisplay = dzExtraInfo.toStageDisplay(lang);
        String publicPokerDisplay = dzExtraInfo.toPublicDisplay(lang);
        String moneyPool = "0";
        for (YcGameExtModel model : gameModels) {
            String betCash = model.getBetCash();
            moneyPool = MoneyUtils.add(moneyPool, betCash);
        }
        String userBetListInfo = buildUserListInfo(gameModels, gameModel, true);
        String newText = String.format(I18nUtils.getMessage(LanCode.DZ_PLAY_END_TEMPLATE, lang), chineseName(lang),
                stageDisplay, publicPokerDisplay, MoneyUtils.formatMoney(moneyPool), userBetListInfo,
                getAdvertiseLink(lang));
        editMessageText.setText(newText);
        editMessageText.setParseMode("HTML");
        editMessageText.setDisableWebPagePreview(disableWebPreview);
        editMessageText.setReplyMarkup(buildEndKeyBord(lang));
        return editMessageText;
    }

    /**
     * Turns stored card strings back into Card objects so DzPokerComparator can compare the saved
     * best hands.
     */
    private List<Card> toCards(List<String> pokers) {
        return pokers.stream().map(Card::of).collect(Collectors.toList());
    }

    @Override
    public GameType gameType() {
        return GameType.DZ;
    }

    @Override
    protected ButtonMsg chooseButton() {
        return ButtonMsg.DZ_ONE_PERCENT;
    }

    /**
     * 600 s action window, measured from the game's modify time; used by the choose checks and by
     * every countdown shown on the board.
     */
    @Override
    protected int chooseTimeLimitInSecond() {
        return 600;
    }

    /**
     * Join cap checked in handleCallBackOnJoin before a bet row is created.
     */
    @Override
    protected int participantsLimit() {
        return 20;
    }

    /**
     * Minimum number of joiners for a start; with 1, a single joiner can start the game alone.
     */
    private int playersLimitBeforeStart() {
        return 1;
    }

    @Override
    protected String generateGameBeginHeadInfo(String innerContent, Locale locale) {
        return String.format(I18nUtils.getMessage(LanCode.GAME_BEGIN_TEMPLATE_V2, locale), chineseName(locale), innerContent, getAdvertiseLink(locale));
    }

    /**
     * Lobby player list: a header, then one escaped title and name line per joiner marked as
     * added. Null names become empty strings before escaping, and a blank title falls back to one
     * derived from the balance.
     */
    @Override
    protected String buildUserBetListInfo(List<YcGameExtModel> gameModels, Locale locale) {
        StringBuilder sb = new StringBuilder();
        sb.append("\n");
        sb.append(I18nUtils.getMessage(LanCode.PLAYERS, locale));
        sb.append("\n");
        for (YcGameExtModel gameModel : gameModels) {
            Long userId = gameModel.getUserId();
            String firstName = StringUtils.defaultString(gameModel.getFirstName(), "");
            String lastName = StringUtils.defaultString(gameModel.getLastName(), "");
            String title = gameModel.getTitle();
            if (StringUtils.isBlank(title)) {
                AccountModel accountModel = accountService.queryAccountWithCache(userId);
                title = SystemTitle.getTitle(accountModel.getCash());
            }
            title = TgHtmlUtil.htmlEscape(title);
            firstName = TgHtmlUtil.htmlEscape(firstName);
            lastName = TgHtmlUtil.htmlEscape(lastName);
            sb.append(String.format(I18nUtils.getMessage(LanCode.COMMON_TITLE, locale), gameLink, title, firstName, lastName)).append(I18nUtils.getMessage(LanCode.ADDED, locale)).append("\n");
        }
        return sb.toString();
    }

    /**
     * Lobby keyboard: join and start embed the uuid so their callbacks find this game; balance and
     * sign-money are built without it.
     */
    @Override
    protected InlineKeyboardMarkup buildCommonKeyBord(String uuid, Locale locale) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        rowsInline.add(createButtonRow(ButtonMsg.JOIN_GAME.generatePair(ButtonMsg.JOIN_GAME.getName() + I18nUtils.getMessage(LanCode.JOIN_GAME, locale), uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.START_GAME.generatePair(ButtonMsg.START_GAME.getName() + I18nUtils.getMessage(LanCode.START_GAME, locale), uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.CHECK_BALANCE.generatePairWithName(ButtonMsg.CHECK_BALANCE.getName() + I18nUtils.getMessage(LanCode.CHECK_BALANCE, locale)),
                ButtonMsg.SIGN_MONEY.generatePairWithName(ButtonMsg.SIGN_MONEY.getName() + I18nUtils.getMessage(LanCode.SIGN_MONEY, locale))));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }
}

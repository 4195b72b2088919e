/*
 * Runs the shared flow of a betting game played in a group chat. A game is identified by a uuid
 * and tied to one posted message, created by extraProcess or by start through
 * preStartExtraProcess. After that, handleCallBack routes button clicks by the stored GameStatus:
 * WAIT takes bets and starts the game, RUNNING takes choices and ends it, and FINISHED refreshes
 * the end page. All game state lives in rows read and written through gameService and
 * ycGameService, mostly as compare-and-set updates that pass the expected old value. After each
 * change the message is edited to show bets, choices and history. Subclasses supply the game type,
 * the choose button and keyboard, and fill the empty hooks endGame, refreshEndPage and the list
 * builders.
 */
package com.brabevia.game_bot.games.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.enums.GameStatus;
import com.brabevia.game_bot.enums.GameType;
import com.brabevia.game_bot.enums.YcGameStage;
import com.brabevia.game_bot.enums.YcResultStatus;
import com.brabevia.game_bot.games.GroupPlayOnlyGame;
import com.brabevia.game_bot.games.context.GameCallBackContext;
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
import com.brabevia.game_bot.utils.ThreadPoolUtils;
import com.brabevia.game_bot.utils.UuidUtils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.methods.updatingmessages.EditMessageText;
import org.telegram.telegrambots.meta.api.objects.Chat;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardButton;

/**
 * Abstract base for one group game type. A subclass must provide gameType, chooseButton and
 * buildChooseKeyBord. The command, its description and the display name are all derived from
 * gameType.
 */
public abstract class BaseGameOnGroup extends GroupPlayOnlyGame {

    private static final Logger log = LoggerFactory.getLogger(BaseGameOnGroup.class);

    /**
     * 每个游戏的uuid只能被一个线程操作
     */
    protected static final ConcurrentHashMap<String, Boolean> lockMap = new ConcurrentHashMap<>();

    /**
     * putIfAbsent returns null only to the caller that inserts the key, so exactly one caller per
     * uuid gets true. Later calls with the same uuid get false until unlock removes it. The map is
     * static, so it is shared by every game instance in the JVM. A thread that calls this twice
     * for the same uuid also gets false the second time.
     */
    protected static boolean tryLock(String uuid) {
        return lockMap.putIfAbsent(uuid, Boolean.TRUE) == null;
    }

    /**
     * Removes the key without checking who set it, so any caller can release it. A holder that
     * never calls this leaves that uuid locked for the life of the process.
     */
    protected static void unlock(String uuid) {
        lockMap.remove(uuid);
    }

    /**
     * SecureRandom is thread-safe, so this single static instance can serve concurrent callbacks.
     */
    protected static final Random random = new SecureRandom();

    /**
     * Thirteen card ranks in order from A to K. randomGetPoker indexes into this list.
     */
    protected static List<String> pokers = Lists.newArrayList("A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K");

    @Override
    protected boolean isGameOnPlaying(Long chatId) {
        // The cutoff is 150000 ms (2.5 minutes) before now. Whatever the service counts for this
        // chat after that time, any count above zero means a game is still playing.
        long lastTime = System.currentTimeMillis() - 150000L;
        int count = gameService.countPlayingGames(lastTime, chatId);
        return count > 0;
    }

    protected static String randomGetPoker() {
        // nextInt(13) yields 0 to 12 with equal chance, so index 0 gives "A" and index 12 gives
        // "K".
        return pokers.get(random.nextInt(pokers.size()));
    }

    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        // The uuid is made before sending because the keyboard buttons embed it. The game row is
        // created only after send returns, because it stores the returned message id. If send
        // throws, no row is written.
        String uuid = UuidUtils.generateUUID();
        User user = update.getMessage().getFrom();
        Long userId = user.getId();
        Long chatId = update.getMessage().getChatId();
        Locale lang = getLang(userId, chatId);
        setHeaderInfo(responseMsg, lang);
        responseMsg.setReplyMarkup(buildCommonKeyBord(uuid, lang));

        Message sendMessage = sender.send(responseMsg);
        Integer messageId = sendMessage.getMessageId();
        gameService.createGame(userId, uuid, gameType().getType(), chatId, messageId, lang);
    }

    protected Locale getLang(Long userId, Long chatId) {
       // Resolves the language from the user's and the chat's settings, not from an existing game.
       return sysConfigService.getLang(userId, chatId);
    }

    protected Locale getLang(String uuid) {
        // Uses the locale saved when the game was created, so later edits keep the game's
        // language.
        return gameService.queryByUuid(uuid).getLang();
    }

    protected void preStartExtraProcess(SendMessage responseMsg, GameCallBackContext gameCallBackContext) {
        String uuid = gameCallBackContext.getUuid();
        Locale locale = gameCallBackContext.getLocale();
        // start has already set this same keyboard. Setting it here means other callers can pass a
        // message that has none.
        responseMsg.setReplyMarkup(buildCommonKeyBord(uuid, locale));
        long userId = gameCallBackContext.getUserModel().getUserId();
        long chatId = gameCallBackContext.getChatId();
        try {
            // createGame needs the message id returned by send, so the order inside the
            // transactional call is fixed. Any failure is logged and rethrown as a
            // RuntimeException, which start's catch hands to exceptionHandle.
            transactionService.transactionalCall(() -> {
                Message messageBody = sender.send(responseMsg);
                gameService.createGame(userId, uuid, gameType().getType(), chatId, messageBody.getMessageId(), locale);
            });
        } catch (Exception e) {
            log.error("error occurs while prestart game of uuid = " + uuid, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void start(Update update, GameCallBackContext gameCallBackContext) {
        try {
            Message message = update.getCallbackQuery().getMessage();
            Integer messageId = message.getMessageId();
            Chat chat = message.getChat();
            Long chatId = chat.getId();
            String uuid = gameCallBackContext.getUuid();
            UserModel userModel = gameCallBackContext.getUserModel();
            Long userId = userModel.getUserId();
            SendMessage responseMsg = new SendMessage();
            responseMsg.setChatId(chatId);

            // Replies inside start use this looked-up language. The new game itself is stored with
            // the context's locale in preStartExtraProcess.
            Locale lang = sysConfigService.getLang(userId, chatId);
            // When the game is switched off, a blank localized name selects the generic updating
            // hint. Otherwise the template receives the name.
            if (!gameService.isGameOn(command())) {
                String name = chineseName(lang);
                if (StringUtils.isBlank(name)) {
                    responseMsg.setText(I18nUtils.getMessage(LanCode.HINT_UPDATING_NOW, lang));
                } else {
                    responseMsg.setText(String.format(I18nUtils.getMessage(LanCode.IS_UPDATING, lang), name));
                }
                sender.send(responseMsg);
                return;
            }
            if (!gameService.isGameOpenToSpecificChatId(command(), chatId)) {
                String name = chineseName(lang);
                // Falls back to the given default link when the MAIN_GROUP_LINK setting is absent.
                String main_group_link = sysConfigService.getStringValue("MAIN_GROUP_LINK", "https://t.me/example_main_group");
                if (StringUtils.isBlank(name)) {
                    responseMsg.setText(String.format(I18nUtils.getMessage(LanCode.COMMAND_SPECIFIC_CHAT_ID_VALID, lang), main_group_link));
                } else {
                    responseMsg.setText(String.format(I18nUtils.getMessage(LanCode.SPECIFIC_CHAT_ID_VALID, lang), name, main_group_link));
                }
                responseMsg.setParseMode("html");
                responseMsg.setDisableWebPagePreview(disableWebPreview);
                sender.send(responseMsg);
                return;
            }
            // 删除原消息
            if (!sender.deleteMessage(chatId, messageId)) {
                log.warn("delete message occurs error, chatId = {}, messageId = {}", chatId, messageId);
                return;
            }

            // A false result means no pre-start record exists for this uuid. A repeated click on
            // the same pre-start message therefore ends here instead of creating a second game.
            if (!gameService.deletePreStart(uuid)) {
                log.warn("delete pre start info failed, because no info exists with uuid = {}, chatId = {}, messageId = {}", uuid, chatId, messageId);
                return;
            }

            responseMsg.setText(generateGameBeginHeadInfo(lang));
            responseMsg.setParseMode("html");
            responseMsg.setDisableWebPagePreview(disableWebPreview);
            responseMsg.setReplyMarkup(buildCommonKeyBord(uuid, lang));
            preStartExtraProcess(responseMsg, gameCallBackContext);

        } catch (Exception e) {
            // Every exception in this flow, including one rethrown by preStartExtraProcess, ends
            // up in exceptionHandle.
            log.error("unexpected error occurs: ", e);
            exceptionHandle(update);
        }
    }

    @Override
    public void handleCallBack(Update update, GameCallBackContext gameCallBackContext) {
        GameModel gameModel = gameCallBackContext.getGameModel();
        Locale lang = gameModel.getLang();
        String callbackDataId = gameCallBackContext.getCallbackDataId();
        String callbackCmd = gameCallBackContext.getCallbackCmd();
        // valueOf throws IllegalArgumentException if the stored status name is not a GameStatus
        // constant.
        GameStatus gameStatus = GameStatus.valueOf(gameModel.getStatus());

        // Routing per status. WAIT accepts bet, start and join; RUNNING accepts start, choose and
        // end; FINISHED accepts choose and end. Any other status only gets a GAME_FINISHED answer.
        // A command that does not match its status branch gets no answer at all.
        if (gameStatus == GameStatus.WAIT) {
            if (ButtonMsg.TWO_E.getId().equals(callbackCmd)) {
                handleCallBackOnBet(update, gameCallBackContext);
            } else if (ButtonMsg.START_GAME.getId().equals(callbackCmd)) {
                handleCallBackOnStart(update, gameCallBackContext);
            } else if (ButtonMsg.JOIN_GAME.getId().equals(callbackCmd)){
                handleCallBackOnJoin(update, gameCallBackContext);
            }
        } else if (gameStatus == GameStatus.RUNNING) {
            if (ButtonMsg.START_GAME.getId().equals(callbackCmd)) {
                handleCallBackOnStart(update, gameCallBackContext);
            } else if (chooseButton().getId().equals(callbackCmd)) {
                handleCallBackOnChoose(update, gameCallBackContext);
            } else if (ButtonMsg.END_GAME.getId().equals(callbackCmd)) {
                handleCallBackOnEnd(update, gameCallBackContext);
            }
        } else if (gameStatus == GameStatus.FINISHED) {
            // In FINISHED, the choose handler replies GAME_FINISHED, and the end handler may
            // refresh the end page.
            if (chooseButton().getId().equals(callbackCmd)) {
                handleCallBackOnChoose(update, gameCallBackContext);
            } else if (ButtonMsg.END_GAME.getId().equals(callbackCmd)) {
                handleCallBackOnEnd(update, gameCallBackContext);
            }
        } else {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.GAME_FINISHED, lang), callbackDataId));
        }
    }



    protected void handleCallBackOnBet(Update update, GameCallBackContext gameCallBackContext) {
        UserModel userModel = gameCallBackContext.getUserModel();
        GameModel gameModel = gameCallBackContext.getGameModel();
        String realBetValue = gameCallBackContext.getRealBetValue();
        String callbackDataId = gameCallBackContext.getCallbackDataId();

        Long userId = userModel.getUserId();
        String uuid = gameModel.getUuid();
        Locale lang = gameModel.getLang();

        try {
            // A lambda cannot reassign a local variable, so this one-element array carries the bet
            // total out of the transaction. A first bet of 5 reports 5; a later bet of 5 on top of
            // an existing 10 reports 15.
            String[] totalBet = {realBetValue};

            transactionService.transactionalCall(() -> {
                // oldCash comes from the context's UserModel and is passed as the expected current
                // value. If the stored balance has changed since then, updateAccount returns false
                // and the bet fails.
                String oldCash = userModel.getAccount().getCash();
                String newCash = MoneyUtils.subtract(oldCash, realBetValue);
                if (!accountService.updateAccount(userId, newCash, oldCash)) {
                    throw new RuntimeException("玩yc游戏更新账户余额失败，uuid = " + uuid + " userId = " + userId);
                }

                YcGameModel ycGameModel = ycGameService.queryGameBet(userId, uuid);
                if (ycGameModel == null) {
                    // The cash deduction above runs before this limit check. Throwing aborts the
                    // whole transactional call, and the outer catch then also answers BET_FAILED.
                    if (gameModel.getParticipants() >= participantsLimit()) {
                        sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.BET_LIMIT, lang), callbackDataId));
                        throw new RuntimeException("押注人数已经达到上限");
                    }
                    int oldPart = gameModel.getParticipants();
                    int newPart = oldPart + 1;
                    ycGameService.createGameBet(userId, uuid, realBetValue);
                    // Passing WAIT as both the old and new status, and oldPart as the expected
                    // count, makes the update fail if the game has started or another player
                    // joined first.
                    if (!gameService.updateStatusAndParticipants(uuid, GameStatus.WAIT, GameStatus.WAIT, newPart, oldPart)) {
                        throw new RuntimeException("当前yc游戏状态不为wait状态或达到人数上限：" + uuid);
                    }
                } else {
                    String oldBetCash = ycGameModel.getBetCash();
                    String newBetCash = MoneyUtils.add(oldBetCash, realBetValue);
                    // The expected old bet amount guards against two top-ups of the same player
                    // racing each other.
                    if (!ycGameService.updateBetCashOnBetStage(userId, uuid, newBetCash, oldBetCash)) {
                        throw new RuntimeException("玩yc游戏追加更新赌注失败，uuid = " + uuid + " userId = " + userId);
                    }
                    totalBet[0] = newBetCash;
                }
            });

            // The answer is sent only after the transactional call returns without an exception.
            sender.answer(buildAnswer(String.format(I18nUtils.getMessage(LanCode.BET_SUCCESS, lang), MoneyUtils.formatMoney(totalBet[0])), callbackDataId));

            // The message keeps the keyboard it already has. Only the text changes, and editAsync
            // does not wait for Telegram.
            InlineKeyboardMarkup replyMarkup = update.getCallbackQuery().getMessage().getReplyMarkup();
            Long chatId = update.getCallbackQuery().getMessage().getChatId();
            int messageId = update.getCallbackQuery().getMessage().getMessageId();
            sender.editAsync(buildEditMessageOnBet(chatId, messageId, uuid, replyMarkup, lang));


        } catch (Exception e) {
            log.error("error occurs while handle callback for yc game bet: ", e);
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.BET_FAILED, lang), callbackDataId));
        }
    }

    protected EditMessageText buildEditMessageOnBet(long chatId, int messageId, String uuidStr, InlineKeyboardMarkup replyMarkup, Locale locale) {
        List<YcGameExtModel> gameModels = ycGameService.listAllByUuid(uuidStr);
        // Preconditions throws IllegalArgumentException when no bets exist. Sorting by id lists
        // players in the order their bet rows were created.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(gameModels), "下注信息为空");
        gameModels.sort(Comparator.comparing(YcGameModel::getId));

        EditMessageText editMessageText = new EditMessageText();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);
        // Update the message text with new information and changed items
        editMessageText.setText(generateGameBeginHeadInfo(buildUserBetListInfo(gameModels, locale), locale));
        editMessageText.setParseMode("HTML");
        editMessageText.setDisableWebPagePreview(disableWebPreview);
        editMessageText.setReplyMarkup(replyMarkup);
        return editMessageText;
    }

    /**
     * Builds one HTML line per bet: a linked title, the first and last name, and +$ followed by
     * the formatted bet. A missing last name becomes "". All three text parts are escaped because
     * the message uses HTML parse mode.
     */
    protected String buildUserBetListInfo(List<YcGameExtModel> gameModels, Locale locale) {
        StringBuilder sb = new StringBuilder();
        sb.append("\n");
        sb.append(I18nUtils.getMessage(LanCode.PLAYERS, locale)).append("\n");

        for (YcGameExtModel gameModel : gameModels) {
            Long userId = gameModel.getUserId();
            String firstName = gameModel.getFirstName();
            String lastName = StringUtils.defaultString(gameModel.getLastName(), "");
            String title = gameModel.getTitle();
            // Without a stored title, the title is derived from the player's current cash balance.
            if (StringUtils.isBlank(title)) {
                AccountModel accountModel = accountService.queryAccountWithCache(userId);
                title = SystemTitle.getTitle(accountModel.getCash());
            }

            title = TgHtmlUtil.htmlEscape(title);
            firstName = TgHtmlUtil.htmlEscape(firstName);
            lastName = TgHtmlUtil.htmlEscape(lastName);
            sb.append(String.format("【%s】%s %s：+$%s\n", "<a href=\"" + gameLink + "\">" + title + "</a>",
                    firstName, lastName, MoneyUtils.formatMoney(gameModel.getBetCash())));
        }

        return sb.toString();
    }

    /**
     * Minimum quiet time, in milliseconds, since the latest bet change before the game may start.
     */
    protected Long timeSpanOfStart() {
        return 6000L; // 6 seconds
    }

    /**
     * Empty hook: a join click in WAIT does nothing and gets no answer unless a subclass overrides
     * this.
     */
    protected void handleCallBackOnJoin(Update update, GameCallBackContext gameCallBackContext){

    };

    protected void handleCallBackOnStart(Update update, GameCallBackContext gameCallBackContext) {
        GameModel gameModel = gameCallBackContext.getGameModel();
        String callbackDataId = gameCallBackContext.getCallbackDataId();
        String uuid = gameModel.getUuid();
        Locale lang = gameModel.getLang();
        Integer participants = gameModel.getParticipants();

        List<YcGameExtModel> ycGameExtModels = ycGameService.listAllByUuid(uuid);
        // Starting needs at least one bet row.
        if (CollectionUtils.isEmpty(ycGameExtModels)) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.HINT_NO_ONE_BETS, lang), callbackDataId));
            return;
        }
        long now = System.currentTimeMillis();
        // The list is non-empty here, so max always has a value. If the last bet changed at time
        // t, a click at t+5000 is refused (5000 <= 6000), while a click at t+6001 proceeds.
        long lastModifyTime = ycGameExtModels.stream().max(Comparator.comparing(YcGameModel::getModifyTime)).get().getModifyTime();
        long timeElapsed = now - lastModifyTime;
        if (timeElapsed <= timeSpanOfStart()) {
            sender.answer(buildAnswer(String.format(I18nUtils.getMessage(LanCode.WAIT_FOR_EVERYONE_TO_START, lang), MoneyUtils.divideToFormat(timeSpanOfEnd(), 1000L)), callbackDataId));
            return;
        }

        try {
            transactionService.transactionalCall(() -> {
                GameStatus oldStatus = GameStatus.WAIT;
                GameStatus newStatus = GameStatus.RUNNING;
                // Moves the status from WAIT to RUNNING and leaves the participant count
                // unchanged. The call fails if the game is no longer in WAIT.
                if (!gameService.updateStatusAndParticipants(uuid, newStatus, oldStatus, participants, participants)) {
                    throw new RuntimeException("更新yc游戏状态失败：" + uuid);
                }

                int size = ycGameExtModels.size();
                // Moves every bet row of the game from BET to BET_FINISH. The number of rows
                // changed must equal both the fetched list size and the stored participant count.
                // Otherwise IllegalArgumentException aborts the transactional call.
                int updateCount = ycGameService.updateStagesByUuid(uuid, YcGameStage.BET_FINISH, YcGameStage.BET);
                Preconditions.checkArgument(size == updateCount, "更新yc游戏状态到投注结束失败：" + uuid);
                Preconditions.checkArgument(participants == updateCount, "更新yc游戏状态到投注结束失败：" + uuid);

                Long chatId = update.getCallbackQuery().getMessage().getChatId();
                int messageId = update.getCallbackQuery().getMessage().getMessageId();
                // The edit runs inside the transactional call with retries. If it still fails, the
                // whole start fails and the player gets HINT_START_FAILED. The countdown shown
                // starts at the full chooseTimeLimitInSecond.
                RetryUtil.executeWithDefaultRetry(() -> sender.editSync(buildEditMessage(chatId, messageId, uuid, chooseTimeLimitInSecond() + "")));
            });

        } catch (Exception e) {
            log.error("yc game start failed: ", e);
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.HINT_START_FAILED, lang), callbackDataId));
        }
    }

    /**
     * Builds the running-game text: choices in id order, the recent results, and the choose
     * keyboard. The language is read from the stored game row.
     */
    protected EditMessageText buildEditMessage(long chatId, int messageId, String uuidStr, String leftTimeInSeconds) {
        List<YcGameExtModel> gameModels = ycGameService.listAllByUuid(uuidStr);
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(gameModels), "下注信息为空");
        gameModels.sort(Comparator.comparing(YcGameModel::getId));

        EditMessageText editMessageText = new EditMessageText();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);
        // Update the message text with new information and changed items
        Locale lang = gameService.queryByUuid(uuidStr).getLang();
        String userBetListInfo = buildUserChooseListInfo(gameModels, lang);

        List<YcResultModel> ycResultModels;
        // History comes either from all chats for this game type or only from this chat. In both
        // cases it is capped at getResultLimit.
        if (sysConfigService.useGlobalHistory()) {
            ycResultModels = ycGameService.chooseLatestBetResult(gameType().getType(), getResultLimit());
        } else {
            ycResultModels = ycGameService.chooseLatestBetResult(gameType().getType(), chatId, getResultLimit());
        }

        // The count inserted into the template is 0 when the result list is null or empty.
        int size = CollectionUtils.isEmpty(ycResultModels)? 0: ycResultModels.size();
        String resultsString = buildHistoryListInfo(ycResultModels, lang);

        // Template arguments in order: game name, seconds left, choice list, history count,
        // history text, advertise link.
        String newText = String.format(I18nUtils.getMessage(LanCode.GAME_PLAY_TEMPLATE, lang), chineseName(lang), leftTimeInSeconds,  userBetListInfo, size, resultsString, getAdvertiseLink(lang));
        editMessageText.setText(newText);
        editMessageText.setParseMode("HTML");
        editMessageText.setDisableWebPagePreview(disableWebPreview);
        editMessageText.setReplyMarkup(buildChooseKeyBord(uuidStr, lang));
        return editMessageText;
    }

    protected String buildHostHistoryListInfo(BotAccountModel botAccountModel, Locale locale) {
        String cash = botAccountModel.getCash();
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(I18nUtils.getMessage(LanCode.WIN_RATE, locale), botAccountModel.getDisplayName(locale), botAccountModel.calculateWinRatio())).append("\n");
        // A cash string starting with "-" picks the lose template and shows the absolute amount.
        // For example, "-120" is shown as a loss of 120, and "80" as a win of 80.
        sb.append(String.format(I18nUtils.getMessage(LanCode.WIN_LOSS, locale), botAccountModel.getDisplayName(locale), String.format(I18nUtils.getMessage(cash.startsWith("-") ? LanCode.BOLD_LOSE_TEMPLATE : LanCode.BOLD_WIN_TEMPLATE, locale), MoneyUtils.formatMoney(MoneyUtils.toAbsolute(cash)))));
        return sb.toString();
    }

    protected int getResultLimit() {
        // Number of past results shown in the running-game message.
        return 15;
    }

    protected String buildUserChooseListInfo(List<YcGameExtModel> gameModels, Locale locale) {
        // Default is an empty choice list; subclasses override it to render players' choices.
        return "";
    }

    protected String buildUserChooseListInfo(List<YcGameExtModel> gameModels, boolean isEnd, Locale locale) {
        // The isEnd flag is ignored by default, and the call goes to the two-argument version.
        return buildUserChooseListInfo(gameModels, locale);
    }

    protected String buildHistoryListInfo(List<YcResultModel> ycResultModels, Locale locale) {
        // Default history text is empty, while buildEditMessage still inserts the result count.
        return "";
    }

    protected abstract InlineKeyboardMarkup buildChooseKeyBord(String uuid, Locale lang);


    protected int chooseTimeLimitInSecond() {
        // Length of the choice window in seconds, measured from the game row's modifyTime.
        return 60;
    }

    protected void handleCallBackOnChoose(Update update, GameCallBackContext gameCallBackContext) {
        GameModel gameModel = gameCallBackContext.getGameModel();
        Locale lang = gameModel.getLang();

        String callbackDataId = gameCallBackContext.getCallbackDataId();
        String chooseValue = gameCallBackContext.getChooseValue();
        UserModel userModel = gameCallBackContext.getUserModel();
        Long userId = userModel.getUserId();
        String uuid = gameModel.getUuid();

        // 游戏状态必须为running
        if (StringUtils.equals(gameModel.getStatus(), GameStatus.FINISHED.name())) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.GAME_FINISHED, lang), callbackDataId));
            return;
        }

        // Any status other than FINISHED or RUNNING is refused here.
        if (!StringUtils.equals(gameModel.getStatus(), GameStatus.RUNNING.name())) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.GAME_NOT_RUN, lang), callbackDataId));
            return;
        }

        // 检查用户是否在游戏中
        YcGameModel ycGameModel = ycGameService.queryGameBet(userId, uuid);
        if (ycGameModel == null) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.NOT_IN_GAME, lang), callbackDataId));
            return;
        }

        // 检查时间是否结束
        Long modifyTime = gameModel.getModifyTime();
        long nowTime = System.currentTimeMillis();
        long timeElapsed = nowTime - modifyTime;
        // The window closes once the elapsed time reaches chooseTimeLimitInSecond times 1000 ms.
        // Exactly 60000 ms elapsed is already closed.
        if (timeElapsed >= chooseTimeLimitInSecond() * 1000L) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.ALREADY_END, lang), callbackDataId));
            return;
        }

        // Integer division rounds down. With 12345 ms elapsed, (60000 - 12345) / 1000 = 47 seconds
        // are shown.
        long countDown = ((chooseTimeLimitInSecond() * 1000L) - timeElapsed) / 1000L;

        // 更新选择
        Integer oldVersion = ycGameModel.getVersion();
        String oldChoose = ycGameModel.getChoose();
        // Picking the same value again, compared case-insensitively, returns with no answer and no
        // version bump.
        if (StringUtils.equalsIgnoreCase(chooseValue, oldChoose)) {
            return;
        }

        // Each successful change raises the version by one. Once the stored version reaches 3,
        // further changes are refused and the answer quotes the literal limit 3.
        if (oldVersion >= 3) {
            sender.answer(buildAnswer(String.format(I18nUtils.getMessage(LanCode.ONLY_CHOOSE_LIMIT, lang), 3), callbackDataId));
            return;
        }

        if (StringUtils.equals(ycGameModel.getStage(), YcGameStage.BET_FINISH.name())) {
            // The first choice moves only this player's row from BET_FINISH to CHOOSE. If that
            // compare-and-set fails, the choice is rejected.
            if (!ycGameService.updateStagesByUuid(userId, uuid, YcGameStage.CHOOSE, YcGameStage.BET_FINISH)) {
                sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.CHOOSE_FAILED, lang), callbackDataId));
                return;
            }
        }

        try {
            Integer newVersion = oldVersion + 1;
            // oldVersion is the expected version. A concurrent second click that already bumped it
            // makes this update return false.
            if (!ycGameService.updateChooseOnChooseStage(userId, uuid, chooseValue, newVersion, oldVersion)) {
                throw new RuntimeException("选择yc game失败");
            }

        } catch (Exception e) {
            log.error("选择yc game(" + uuid + ")失败：", e);
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.CHOOSE_FAILED, lang), callbackDataId));
            return;
        }


        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        int messageId = update.getCallbackQuery().getMessage().getMessageId();
        // The edit shows the countdown computed above and is not awaited.
        sender.editAsync(buildEditMessage(chatId, messageId, uuid, String.valueOf(countDown)));
    }


    protected Long timeSpanOfEnd() {
        // Quiet time, in milliseconds, required since the latest bet-row change before the game
        // can be ended.
        return 6000L; // 6 seconds
    }

    protected void handleCallBackOnEnd(Update update, GameCallBackContext gameCallBackContext) {
        GameModel gameModel = gameCallBackContext.getGameModel();
        Locale lang = gameModel.getLang();
        String callbackDataId = gameCallBackContext.getCallbackDataId();
        UserModel userModel = gameCallBackContext.getUserModel();
        Long userId = userModel.getUserId();
        String uuid = gameModel.getUuid();

        // 游戏状态必须为running
        if (StringUtils.equals(gameModel.getStatus(), GameStatus.FINISHED.name())) {
            // A finished game refreshes its end page only while the flag is unset. After that,
            // clicks just get GAME_FINISHED.
            if (gameModel.isEndPageRefresh()) {
                sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.GAME_FINISHED, lang), callbackDataId));
            } else {
               refreshEndPage(uuid, update);
            }
            return;
        }

        if (!StringUtils.equals(gameModel.getStatus(), GameStatus.RUNNING.name())) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.GAME_NOT_RUN, lang), callbackDataId));
            return;
        }

        // 检查用户是否在游戏中
        YcGameModel ycGameModel = ycGameService.queryGameBet(userId, uuid);
        if (ycGameModel == null) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.NOT_IN_GAME, lang), callbackDataId));
            return;
        }

        // 检查时间是否结束
        Long modifyTime = gameModel.getModifyTime();
        long now = System.currentTimeMillis();
        long elapsedTime = now - modifyTime;
        List<YcGameExtModel> ycGameExtModels = ycGameService.listAllByUuid(uuid);
        long lastModifyTime = ycGameExtModels.stream().max(Comparator.comparing(YcGameModel::getModifyTime)).get().getModifyTime();
        // Any bet row changed within timeSpanOfEnd blocks ending. A choice made at t keeps the
        // game open until after t+6000.
        if ((now - lastModifyTime) <= timeSpanOfEnd()) {
            sender.answer(buildAnswer(String.format(I18nUtils.getMessage(LanCode.WAIT_FOR_EVERYONE_TO_END, lang), MoneyUtils.divideToFormat(timeSpanOfEnd(), 1000L)), callbackDataId));
            return;
        }

        try {
            // Inside the choice window, one blank choice blocks ending. After the window, ending
            // goes ahead even with blanks. For example, at 30 s with one player undecided the end
            // is refused; at 61 s it proceeds.
            if (elapsedTime <= chooseTimeLimitInSecond() * 1000L && ycGameExtModels.stream().map(YcGameModel::getChoose).anyMatch(StringUtils::isBlank)) {
                sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.WAIT_FOR_EVERY_TO_END, lang), callbackDataId));
                return;
            }

            // Settling the game is left to the endGame hook. Any exception from it is answered
            // with END_FAILED.
            endGame(uuid, ycGameExtModels, update);

        } catch (Exception e) {
            log.error("error occurs while ending yc game " + uuid + ": ", e);
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.END_FAILED, lang), callbackDataId));
        }
    }

    /**
     * A single keyboard row with two buttons, check balance and sign money. Each label is the
     * button's name followed by the localized text.
     */
    protected InlineKeyboardMarkup buildEndKeyBord(Locale locale) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        rowsInline.add(createButtonRow(ButtonMsg.CHECK_BALANCE.generatePairWithName(ButtonMsg.CHECK_BALANCE.getName() + I18nUtils.getMessage(LanCode.CHECK_BALANCE, locale)), ButtonMsg.SIGN_MONEY.generatePairWithName(ButtonMsg.SIGN_MONEY.getName() + I18nUtils.getMessage(LanCode.SIGN_MONEY, locale))));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    protected void updatePlayCount(Long betUserId, YcResultStatus resultStatus) {
        // Only WIN uses the win counter. Every other status, including null, goes to updateCount.
        if (resultStatus == YcResultStatus.WIN) {
            userService.updateCountOnWin(betUserId);
        } else {
            userService.updateCount(betUserId);
        }
    }

    protected void sendGameActivity(Long chatId, Integer messageId, String uuid) {
        // The activity runs on the message-sender pool, so the caller does not wait. If no
        // activity is registered for the type, nothing runs. Exceptions are logged and not passed
        // on.
        if (sysConfigService.isActivityOpen(gameType())) {
            ThreadPoolUtils.getThreadPoolForMessageSender().execute(() -> Optional.ofNullable(activityMap.get(gameType())).ifPresent(activity -> {
                try {
                    activity.invoke(chatId, messageId, uuid);
                } catch (Exception e) {
                    log.error("error occurs while send activity: ", e);
                }
            }));
        }
    }

    /**
     * Empty hook: by default an end click that passes every check changes nothing and gets no
     * answer.
     */
    protected void endGame(String uuid, List<YcGameExtModel> gameExtModels, Update update) {

    }

    protected boolean isUuidEnd(String uuid) {
        // Reads the end flag from the stored game row.
        return gameService.queryByUuid(uuid).isEnd();
    }

    /**
     * Empty hook called for FINISHED games whose end page has not been refreshed yet.
     */
    protected void refreshEndPage(String uuid, Update update) {

    }


    /**
     * The type supplies the command, the names, the type stored by createGame, the history queries
     * and the activity lookup.
     */
    protected abstract GameType gameType();

    /**
     * Its id is compared with the callback command in handleCallBack to route choose clicks.
     */
    protected abstract ButtonMsg chooseButton();

    @Override
    public String command() {
        // start uses this command to check whether the game is switched on and open to the chat.
        return gameType().getCmd();
    }

    @Override
    public String cmdDesc(Locale locale) {
        return gameType().getName(locale);
    }

    @Override
    protected String chineseName(Locale locale) {
        // Returns the game type's name for the locale. start checks it for blank to choose between
        // the generic and the named messages.
        return gameType().getName(locale);
    }
}

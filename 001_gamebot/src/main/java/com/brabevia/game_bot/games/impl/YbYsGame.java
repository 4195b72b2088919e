/*
 * Runs a group-chat betting game through Telegram inline keyboards, keeping one game row plus one
 * bet row per player. extraProcess posts the opening message and records the game in WAIT state.
 * handleCallBackOnStart moves it to RUNNING once bets exist and betting has been quiet long
 * enough, and gives every bet fresh per-player pick state. handleCallBackOnChoose saves each
 * player's picks of beasts and treasures under version checks and redraws the message with a
 * countdown. endGame settles all bets under a per-uuid lock inside one transactional call, then
 * redraws the message with results and recent history.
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
import com.brabevia.game_bot.games.entity.ybys.YbYsGameExtra;
import com.brabevia.game_bot.games.entity.ybys.YbYsPlayerExtra;
import com.brabevia.game_bot.games.lock.GameLock;
import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.models.AccountModel;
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
 * Spring component that fills in the BaseGameOnGroup hooks for the GameType.YBYS game; it keeps no
 * state of its own beyond the inherited services and settings.
 */
@Component
public class YbYsGame extends BaseGameOnGroup implements Game {

    private static final Logger log = LoggerFactory.getLogger(YbYsGame.class);

    /**
     * The message is sent before the game row is created because the Telegram message id goes into
     * that row, so later callbacks can edit this same message; if the send throws, no game row is
     * written.
     */
    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        Long chatId = update.getMessage().getChatId();
        // The same uuid goes into the button callback data and becomes the game key, so the
        // buttons and the stored game always refer to one game.
        String uuid = UuidUtils.generateUUID();
        User user = update.getMessage().getFrom();
        Long userId = user.getId();

        Locale lang = getLang(userId, chatId);
        setHeaderInfo(responseMsg, lang);

        // 初始化游戏附加信息
        String extraInfos = YbYsGameExtra.init().toJson();
        // 设置响应消息按钮
        responseMsg.setReplyMarkup(buildCommonKeyBord(uuid, lang));

        Message send = sender.send(responseMsg);
        Integer messageId = send.getMessageId();
        gameService.createGame(userId, uuid, gameType().getType(), extraInfos, chatId, messageId, lang);
    }

    /**
     * Starts the game only when at least one bet exists and the newest bet is older than
     * timeSpanOfStart(); otherwise it only answers the callback with a hint.
     */
    @Override
    protected void handleCallBackOnStart(Update update, GameCallBackContext gameCallBackContext) {
        GameModel gameModel = gameCallBackContext.getGameModel();
        String callbackDataId = gameCallBackContext.getCallbackDataId();
        String uuid = gameModel.getUuid();
        Locale lang = gameModel.getLang();
        Integer participants = gameModel.getParticipants(); // 期望参与人数
        List<YcGameExtModel> ycGameExtModels = ycGameService.listAllByUuid(uuid);
        if (CollectionUtils.isEmpty(ycGameExtModels)) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.HINT_NO_ONE_BETS, lang), callbackDataId));
            return;
        }
        long now = System.currentTimeMillis();
        // The list was checked non-empty just above, so max always finds an element and get()
        // cannot fail here.
        YcGameExtModel ycGameExtModel = ycGameExtModels
                .stream()
                .max(Comparator.comparing(YcGameModel::getModifyTime))
                .get();
        long lastModifyTime = ycGameExtModel.getModifyTime();
        long timeElapsed = now - lastModifyTime;
        // Times are in milliseconds; e.g. with timeSpanOfStart() at 5000 and the last bet changed
        // 3000 ms ago, 3000 <= 5000 and the start is refused.
        if (timeElapsed <= timeSpanOfStart()) {
            // 距最后一次下注时间过短，无法开始游戏
            sender.answer(buildAnswer(String.format(I18nUtils.getMessage(LanCode.WAIT_FOR_EVERYONE_TO_START, lang), MoneyUtils.divideToFormat(timeSpanOfEnd(), 1000L)), callbackDataId));
            return;
        }
        try {
            // Every step below runs inside one transactionalCall; any exception thrown here ends
            // up in the catch block, which logs it and answers the start-failed hint.
            transactionService.transactionalCall(() -> {
                // 1.更新游戏状态
                GameStatus oldStatus = GameStatus.WAIT;
                GameStatus newStatus = GameStatus.RUNNING;
                // The update names WAIT as the expected old status; when it returns false the
                // start is treated as failed, and nothing after it runs.
                if (!gameService.updateStatusAndParticipants(uuid, newStatus, oldStatus, participants, participants)) {
                    throw new RuntimeException("更新yc游戏状态失败：" + uuid);
                }
                // 2.更新玩家下注时的状态
                int size = ycGameExtModels.size();
                int updateCount = ycGameService.updateStagesByUuid(uuid, YcGameStage.BET_FINISH, YcGameStage.BET);
                // Both the listed bet count and the expected participants must equal the rows
                // moved from BET to BET_FINISH, so a mismatch aborts the start; participants is
                // unboxed for the comparison, so a null value throws.
                Preconditions.checkArgument(size == updateCount, "更新yc游戏状态到投注结束失败：" + uuid);
                Preconditions.checkArgument(participants == updateCount, "更新yc游戏状态到投注结束失败：" + uuid);

                // 3.初始化每个玩家的押注信息
                for (YcGameExtModel gameExtModel : ycGameExtModels) {
                    Long betUserId = gameExtModel.getUserId();
                    Integer oldVersion = gameExtModel.getVersion();
                    YbYsPlayerExtra init = YbYsPlayerExtra.init(gameExtModel.getBetCash());
                    if (!ycGameService.updateChooseAndExtraInfoOnBetFinishedStage(betUserId, uuid, init.toChoose(), init.toJson(), oldVersion + 1, oldVersion)) {
                        throw new RuntimeException("游戏启动的时候初始化每个押注信息中的扑克牌信息失败");
                    }
                }

                // 4. 更新响应消息
                Long chatId = update.getCallbackQuery().getMessage().getChatId();
                // The callback's message is the game message holding the pressed button, so the
                // edit redraws it in place.
                int messageId = update.getCallbackQuery().getMessage().getMessageId();

                // The first redraw shows the full choose time limit in seconds as the countdown;
                // it runs inside the transactional call, so an edit that still fails after retries
                // also fails the start.
                RetryUtil.executeWithDefaultRetry(() -> {
                    sender.editSync(buildEditMessage(chatId, messageId, uuid, chooseTimeLimitInSecond() + ""));
                });
            });
        } catch (Exception e) {
            log.error("ybys game start failed: ", e);
            // 启动失败
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.HINT_START_FAILED, lang), callbackDataId));
        }
    }

    /**
     * Sorts the given list in place by id, ascending, and joins each result's getYbYsWin text with
     * newlines; a null or empty list gives an empty string.
     */
    @Override
    protected String buildHistoryListInfo(List<YcResultModel> ycResultModels, Locale locale) {
        String resultsString = "";
        if (CollectionUtils.isNotEmpty(ycResultModels)) {
            ycResultModels.sort(Comparator.comparing(YcResultModel::getId));
            resultsString = ycResultModels.stream().map(YcResultModel::getYbYsWin).collect(Collectors.joining("\n"));
        }
        return resultsString;
    }

    /**
     * The game extra is read before taking the lock; inside GameLock.syncCall, isUuidEnd makes a
     * second settlement of the same uuid return early. That return only leaves the lambda, so
     * sendGameActivity still runs on every call.
     */
    @Override
    protected void endGame(String uuid, List<YcGameExtModel> ycGameExtModels, Update update) {
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        Integer messageId = update.getCallbackQuery().getMessage().getMessageId();
        GameModel gameModel = gameService.queryByUuid(uuid);
        YbYsGameExtra ybYsGameExtra = gameModel.toYbYsGameExtra();

        GameLock.syncCall(uuid, () -> {
            if (isUuidEnd(uuid)) {
                return;
            }
            transactionService.transactionalCall(() -> {
                // 0. 创建游戏结果
                ycGameService.createGameResult(uuid, ybYsGameExtra.toJson());

                // Sorting by user id makes each settlement update player rows and accounts in the
                // same order.
                ycGameExtModels.sort(Comparator.comparing(YcGameModel::getUserId));
                for (YcGameExtModel ycGameExtModel : ycGameExtModels) {
                    Integer version = ycGameExtModel.getVersion();
                    Long betUserId = ycGameExtModel.getUserId();
                    YbYsPlayerExtra ybYsPlayerExtraInfo = ycGameExtModel.getYbYsPlayerExtraInfo();
                    // calculate works out this player's result status and money transfer against
                    // the game's shared extra data.
                    ybYsPlayerExtraInfo.calculate(ybYsGameExtra);
                    YcResultStatus resultStatus = ybYsPlayerExtraInfo.getResultStatus();
                    String moneyTransfer = ybYsPlayerExtraInfo.getMoneyTransfer();
                    // Only REVERT and WIN credit the account, adding moneyTransfer to the current
                    // cash (e.g. 100 plus 250 gives 350); other statuses leave the account as it
                    // is.
                    if (resultStatus == YcResultStatus.REVERT || resultStatus == YcResultStatus.WIN) {
                        // 更新用户账户
                        AccountModel accountModel = accountService.queryAccount(betUserId);
                        String oldCash = accountModel.getCash();
                        String newCash = MoneyUtils.add(oldCash, moneyTransfer);
                        // The update names the cash just read as the expected old value; a false
                        // result throws and aborts the whole settlement, not just this player.
                        if (!accountService.updateAccount(betUserId, newCash, oldCash)) {
                            throw new RuntimeException("更新用户账户失败");
                        }
                    }
                    // 更新用户游戏次数：
                    updatePlayCount(betUserId, resultStatus);
                    // 更新用户的选择及附加信息
                    if (!ycGameService.updateChooseAndExtraInfo(betUserId, uuid, ybYsPlayerExtraInfo.toChoose(), ybYsPlayerExtraInfo.toJson(), version + 1, version)) {
                        throw new RuntimeException("更新机器人闲的游戏条目信息失败");
                    }
                    // 更新用户游戏投注结果
                    if (!ycGameService.endGame(betUserId, uuid, resultStatus, moneyTransfer)) {
                        throw new RuntimeException("结束yc game bet失败");
                    }
                }
                // The game row is ended only after every bet row has been settled in the loop
                // above.
                if (!gameService.endGame(uuid)) {
                    throw new RuntimeException("结束yc game失败");
                }

                // buildEditMessageForEnd reads the bet rows again, so it sees the results written
                // earlier in this same transactional call.
                RetryUtil.executeWithDefaultRetry(() -> {
                    sender.editSync(buildEditMessageForEnd(chatId, messageId, uuid, ybYsGameExtra));
                });
                // 发送游戏结束的回复
                sendReplyToEndGame(chatId, messageId, uuid);
            });
        });
        // Runs outside the lock and the transactional call.
        sendGameActivity(chatId, messageId, uuid);
    }

    /**
     * Caps the history shown under the final results at ten entries.
     */
    @Override
    protected int getResultLimit() {
        return 10;
    }

    /**
     * Builds the final message text: players sorted by bet id with their results, the game head, a
     * count of history entries, the history lines, and an ad link. An empty bet list fails the
     * precondition with IllegalArgumentException.
     */
    private EditMessageText buildEditMessageForEnd(long chatId, int messageId, String uuidStr, YbYsGameExtra ybYsGameExtra) {
        List<YcGameExtModel> gameModels = ycGameService.listAllByUuid(uuidStr);

        Preconditions.checkArgument(CollectionUtils.isNotEmpty(gameModels), "下注信息为空");

        gameModels.sort(Comparator.comparing(YcGameModel::getId));

        EditMessageText editMessageText = new EditMessageText();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);
        Locale lang = getLang(uuidStr);

        // 选择结束的时候需要加上结果。
        String userEndListInfo = buildUserChooseListInfo(gameModels, true, lang);

        List<YcResultModel> ycResultModels;

        // The history comes from all chats when global history is on; otherwise it comes from this
        // chat only.
        if (sysConfigService.useGlobalHistory()) {
            ycResultModels = ycGameService.chooseLatestBetResult(gameType().getType(), getResultLimit());
        } else {
            ycResultModels = ycGameService.chooseLatestBetResult(gameType().getType(), chatId, getResultLimit());
        }
        // The count shown is zero when the query returns null or an empty list.
        int size = CollectionUtils.isEmpty(ycResultModels) ? 0 : ycResultModels.size();
        String resultsString = buildHistoryListInfo(ycResultModels, lang);

        // Template arguments, in order: display name, game head, player list, history count,
        // history text, ad link.
        String newText = String.format(I18nUtils.getMessage(LanCode.END_TEMPLATE, lang), chineseName(lang), ybYsGameExtra.buildHead(), userEndListInfo, size, resultsString, getAdvertiseLink(lang));

        // 设置新的消息内容
        editMessageText.setText(newText);
        // HTML mode is needed because the player list contains link, bold and strikethrough tags,
        // with user text escaped beforehand.
        editMessageText.setParseMode("HTML");
        editMessageText.setDisableWebPagePreview(disableWebPreview);

        editMessageText.setReplyMarkup(buildEndKeyBord(lang));
        return editMessageText;
    }

    /**
     * Checks run in this order: separator press, finished game, game not running, player has no
     * bet, choose time over, same pick as last, more than three picks. Next comes the first-pick
     * stage change, then the version-checked save, then an async redraw.
     */
    @Override
    protected void handleCallBackOnChoose(Update update, GameCallBackContext gameCallBackContext) {
        GameModel gameModel = gameCallBackContext.getGameModel();
        Locale lang = gameModel.getLang();
        String callbackDataId = gameCallBackContext.getCallbackDataId();
        String chooseValue = gameCallBackContext.getChooseValue();

        // The separator row is a real button, so pressing it only answers with a hint.
        if (ButtonMsg.SEPARATOR.getValue().equals(chooseValue)) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.YBYS_SEPARATOR_HINT, lang), callbackDataId));
            return;
        }

        UserModel userModel = gameCallBackContext.getUserModel();
        Long userId = userModel.getUserId();
        String uuid = gameModel.getUuid();
        // FINISHED is checked before the general RUNNING check so that a finished game gets its
        // own message.
        if (StringUtils.equals(gameModel.getStatus(), GameStatus.FINISHED.name())) {
            // 游戏已结束
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.GAME_FINISHED, lang), callbackDataId));
            return;
        }

        if (!StringUtils.equals(gameModel.getStatus(), GameStatus.RUNNING.name())) {
            // 游戏未运行
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.GAME_NOT_RUN, lang), callbackDataId));
            return;
        }

        YcGameModel ycGameModel = ycGameService.queryGameBet(userId, uuid);
        if (ycGameModel == null) {
            // 你不在游戏中
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.NOT_IN_GAME, lang), callbackDataId));
            return;
        }
        // The choose window is measured from the game's modify time. E.g. with a 30 s limit and
        // 12400 ms elapsed, the pick is allowed, and the countdown is (30000 - 12400) / 1000 = 17,
        // since integer division truncates.
        Long modifyTime = gameModel.getModifyTime();
        long nowTime = System.currentTimeMillis();
        long timeElapsed = nowTime - modifyTime;
        if (timeElapsed >= chooseTimeLimitInSecond() * 1000L) {
            // 比赛已经结束，不能选择
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.ALREADY_END, lang), callbackDataId));
            return;
        }
        long countDown = (chooseTimeLimitInSecond() * 1000L - timeElapsed) / 1000L;
        Integer oldVersion = ycGameModel.getVersion();
        YbYsPlayerExtra ybYsPlayerExtraInfo = ycGameModel.getYbYsPlayerExtraInfo();

        // Returns without answering the callback at all.
        if (ybYsPlayerExtraInfo.isSameWithLast(chooseValue)) {
            // 与上一次选择相同，不做处理
            return;
        }

        if (ybYsPlayerExtraInfo.isChooseOverThree(chooseValue)) {
            // 超过三个元素
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.TYPE_ONLY_CHOOSE_THREE, lang), callbackDataId));
            return;
        }

        // The stage change applies only to this player's row.
        if (StringUtils.equals(ycGameModel.getStage(), YcGameStage.BET_FINISH.name())) {// 首次选择时需要更新阶段
            if (!ycGameService.updateStagesByUuid(userId, uuid, YcGameStage.CHOOSE, YcGameStage.BET_FINISH)) { // 可能已结束，无法选择
                sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.CHOOSE_FAILED, lang), callbackDataId));
                return;
            }
        }

        try {
            // chooseValue changes the in-memory pick state; the same JSON is then stored as both
            // the choose value and the extra info.
            ybYsPlayerExtraInfo.chooseValue(chooseValue);
            Integer newVersion = oldVersion + 1;
            // Guarded by the version read above, so when two clicks race, the one that saves
            // second fails and gets the choose-failed hint.
            if (!ycGameService.updateChooseAndExtraInfoOnChooseStage(userId, uuid,
                    ybYsPlayerExtraInfo.toJson(), ybYsPlayerExtraInfo.toJson(),
                    newVersion, oldVersion)) {
                throw new RuntimeException("选择yc game失败");
            }
        } catch (Exception e) {
            log.error("选择yc game(" + uuid + ")失败：", e);
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.CHOOSE_FAILED, lang), callbackDataId));
            return;
        }

        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        int messageId = update.getCallbackQuery().getMessage().getMessageId();

        // The redraw is sent asynchronously and without retry; its result is not checked.
        sender.editAsync(buildEditMessage(chatId, messageId, uuid, String.valueOf(countDown)));
    }

    /**
     * The in-play view, with no result lines.
     */
    @Override
    protected String buildUserChooseListInfo(List<YcGameExtModel> gameModels, Locale locale) {
        return buildUserChooseListInfo(gameModels, false, locale);
    }

    /**
     * Builds one block per player: a linked title, the name, beast picks and treasure picks. In
     * end mode it adds the revert, win or lose lines; otherwise it adds the bet on each chosen
     * group. The list must not be empty, since deleting the last character of an empty builder
     * throws.
     */
    @Override
    protected String buildUserChooseListInfo(List<YcGameExtModel> gameModels, boolean isEnd, Locale locale) {
        StringBuilder sb = new StringBuilder();
        for (YcGameExtModel gameModel : gameModels) {
            Long userId = gameModel.getUserId();
            String firstName = StringUtils.defaultString(gameModel.getFirstName(), "");
            String lastName = StringUtils.defaultString(gameModel.getLastName(), "");
            String title = gameModel.getTitle();
            // With no stored title, one is taken from the player's cash in the cached account.
            if (StringUtils.isBlank(title)) {
                AccountModel accountModel = accountService.queryAccountWithCache(userId);
                title = SystemTitle.getTitle(accountModel.getCash());
            }
            // Names and title are escaped because they are placed in HTML-mode text.
            firstName = TgHtmlUtil.htmlEscape(firstName);
            lastName = TgHtmlUtil.htmlEscape(lastName);
            title = TgHtmlUtil.htmlEscape(title);

            YbYsPlayerExtra ybYsPlayerExtraInfo = gameModel.getYbYsPlayerExtraInfo();
            sb
                    .append(String.format("【%s】%s %s：\n", "<a href=\"" + gameLink + "\">" + title + "</a>", firstName, lastName))
                    .append("珍奇异兽：").append(ybYsPlayerExtraInfo.toAnimalChooseDisplay(isEnd, locale)).append("\n")
                    .append("奇珍异宝：").append(ybYsPlayerExtraInfo.toStuffChooseDisplay(isEnd, locale)).append("\n");
            // The result lines use the stored result status on the row, not a freshly calculated
            // one.
            if (isEnd) {
                if (gameModel.toResultStatus() == YcResultStatus.REVERT) {
                    sb
                            .append("押注(<b>回退</b>)：").append("+$").append(MoneyUtils.formatMoney(ybYsPlayerExtraInfo.getBet())).append("\n");
                } else if (gameModel.toResultStatus() == YcResultStatus.WIN) {
                    // A multiplier line appears only when that group's multiplier is above zero.
                    if (ybYsPlayerExtraInfo.getMultiForAnimal() > 0) {
                        sb
                                .append("异兽倍率：").append(ybYsPlayerExtraInfo.getMultiForAnimal()).append("倍").append("\n");
                    }
                    if (ybYsPlayerExtraInfo.getMultiForStuff() > 0) {
                        sb
                                .append("异宝倍率：").append(ybYsPlayerExtraInfo.getMultiForStuff()).append("倍").append("\n");
                    }

                    sb
                            .append("赢：").append("+$").append(MoneyUtils.formatMoney(ybYsPlayerExtraInfo.getMoneyTransfer())).append("\n");
                } else if (gameModel.toResultStatus() == YcResultStatus.LOSE) {
                    sb
                            .append("<b>输</b>：").append("<del>-$").append(MoneyUtils.formatMoney(ybYsPlayerExtraInfo.getBet())).append("</del>\n");
                }
            } else {
                if (!ybYsPlayerExtraInfo.isNotChoose()) {
                    if (ybYsPlayerExtraInfo.isChooseAnimal()) {
                        sb
                                .append("异兽押注：").append("+$").append(MoneyUtils.formatMoney(ybYsPlayerExtraInfo.getBetOnAnimal())).append("\n");
                    }
                    if (ybYsPlayerExtraInfo.isChooseStuff()) {
                        sb
                                .append("异宝押注：").append("+$").append(MoneyUtils.formatMoney(ybYsPlayerExtraInfo.getBetOnStuff())).append("\n");
                    }
                }
            }
            // Each block ends with a blank line; the deleteCharAt below removes only the final
            // newline.
            sb.append("\n");
        }
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * Six rows of four beast buttons, one separator row, three rows of four treasure buttons, and
     * a settle button; each button's callback data carries the game uuid.
     */
    @Override
    protected InlineKeyboardMarkup buildChooseKeyBord(String uuid, Locale locale) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();

        rowsInline.add(createButtonRow(
                ButtonMsg.KIRIN.generatePairWithUuid(uuid),
                ButtonMsg.MINGSHE.generatePairWithUuid(uuid),
                ButtonMsg.LUWU.generatePairWithUuid(uuid),
                ButtonMsg.ZHUOLONG.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.DANGHU.generatePairWithUuid(uuid),
                ButtonMsg.TAOTIE.generatePairWithUuid(uuid),
                ButtonMsg.JIUWEIHU.generatePairWithUuid(uuid),
                ButtonMsg.DIJIANG.generatePairWithUuid(uuid)
        ));

        rowsInline.add(createButtonRow(
                ButtonMsg.BIYAN.generatePairWithUuid(uuid),
                ButtonMsg.BIXI.generatePairWithUuid(uuid),
                ButtonMsg.QIONGQI.generatePairWithUuid(uuid),
                ButtonMsg.YINGYU.generatePairWithUuid(uuid)
        ));

        rowsInline.add(createButtonRow(
                ButtonMsg.TIANGOU.generatePairWithUuid(uuid),
                ButtonMsg.TUOSHU.generatePairWithUuid(uuid),
                ButtonMsg.FENGHUANG.generatePairWithUuid(uuid),
                ButtonMsg.GUDIAO.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.HUNDUN.generatePairWithUuid(uuid),
                ButtonMsg.BAIZE.generatePairWithUuid(uuid),
                ButtonMsg.BIFANG.generatePairWithUuid(uuid),
                ButtonMsg.YINGZHAO.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.CHICHUAN.generatePairWithUuid(uuid),
                ButtonMsg.MIETONG_NIAO.generatePairWithUuid(uuid),
                ButtonMsg.BIXIE.generatePairWithUuid(uuid),
                ButtonMsg.XINGTIAN.generatePairWithUuid(uuid)
        ));
        // Divides the beast buttons from the treasure buttons; presses on it are answered by the
        // separator branch in handleCallBackOnChoose.
        rowsInline.add(createButtonRow(ButtonMsg.SEPARATOR.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(
                ButtonMsg.DONGHUANGZHONG.generatePairWithUuid(uuid),
                ButtonMsg.XUANYUANJIAN.generatePairWithUuid(uuid),
                ButtonMsg.PANGUAX.generatePairWithUuid(uuid),
                ButtonMsg.LIANYAOLU.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.HAOTIAN_TA.generatePairWithUuid(uuid),
                ButtonMsg.FUXIQIN.generatePairWithUuid(uuid),
                ButtonMsg.SHENNONGDING.generatePairWithUuid(uuid),
                ButtonMsg.KONGTONGYIN.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.KUNLUNJING.generatePairWithUuid(uuid),
                ButtonMsg.NUWASTONE.generatePairWithUuid(uuid),
                ButtonMsg.DUANSHUIQIANG.generatePairWithUuid(uuid),
                ButtonMsg.HUNTIANYI.generatePairWithUuid(uuid)
        ));
        // The settle button's label joins its own name with the localized settle text.
        rowsInline.add(createButtonRow(
                ButtonMsg.END_GAME.generatePair(ButtonMsg.END_GAME.getName() + I18nUtils.getMessage(LanCode.SETTLE_GAME, locale), uuid)
        ));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    @Override
    protected GameType gameType() {
        return GameType.YBYS;
    }

    @Override
    protected ButtonMsg chooseButton() {
        return ButtonMsg.HUNTIANYI;
    }

    /**
     * The display name used first in the end template: the localized game type name followed by a
     * ✠ mark.
     */
    @Override
    protected String chineseName(Locale locale) {
        return gameType().getName(locale) + "✠";
    }
}

/*
 * Runs one card game in a Telegram group with the bot acting as host. A message with a keyboard
 * opens the game and stores a game row holding a shared deck. Players then bet, and the start
 * callback deals each bettor and the host a hand from that deck and moves the game from WAIT to
 * RUNNING. During the choose stage a player may draw a card or raise the bet by double or super
 * double, and each change is guarded by checks on the old JSON, version or cash. Settlement judges
 * every guest against the host, moves money between user accounts and this chat's bot account,
 * closes all rows and redraws the group message with results.
 */
package com.brabevia.game_bot.games.impl;

import com.google.common.base.Preconditions;
import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.enums.GameStatus;
import com.brabevia.game_bot.enums.GameType;
import com.brabevia.game_bot.enums.YcGameStage;
import com.brabevia.game_bot.enums.YcResultStatus;
import com.brabevia.game_bot.games.Game;
import com.brabevia.game_bot.games.autowinrate.JsdzWinRateCalculatorV2;
import com.brabevia.game_bot.games.context.GameCallBackContext;
import com.brabevia.game_bot.games.entity.jsdz.JsdzGameExtraInfo;
import com.brabevia.game_bot.games.entity.jsdz.JsdzHostExtraInfo;
import com.brabevia.game_bot.games.entity.jsdz.JsdzPlayerExtraInfo;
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
import com.brabevia.game_bot.utils.PokerGenerator;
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
 * The services used below (accountService, gameService, ycGameService, transactionService, sender)
 * are not declared in this class. It supplies only this game's dealing, choice handling,
 * settlement and message layouts to the BaseGameOnGroup hooks it overrides.
 */
@Component
public class JsdzGame extends BaseGameOnGroup implements Game {
    private final static Logger log = LoggerFactory.getLogger(JsdzGame.class);

    /**
     * Opens a game from a group message. A new uuid keys the game, the bot account for this chat
     * and game type is ensured, and the keyboard is built with that uuid so its buttons route back
     * here. The message is sent before the game row is created because the row stores its message
     * id, which every later edit targets.
     */
    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        String uuid = UuidUtils.generateUUID();
        User user = update.getMessage().getFrom();
        Long userId = user.getId();
        Long chatId = update.getMessage().getChatId();
        Locale lang = getLang(userId, chatId);
        setHeaderInfo(responseMsg, lang);
        accountService.initBotAccount(chatId, gameType().getType());
        responseMsg.setReplyMarkup(buildCommonKeyBord(uuid, lang));
        Message send = sender.send(responseMsg);
        Integer messageId = send.getMessageId();
        // The game row starts with a fresh deck from JsdzGameExtraInfo.init(). Unlike
        // preStartExtraProcess, the send and the insert here are not wrapped in a transaction.
        gameService.createGame(userId, uuid, gameType().getType(), JsdzGameExtraInfo.init().toJson(), chatId, messageId, lang);
    }

    /**
     * Does the same setup as extraProcess, but takes uuid, locale, user and chat from the callback
     * context. Sending and creating the row share one transaction, and any failure is logged with
     * the uuid and rethrown unchecked.
     */
    @Override
    protected void preStartExtraProcess(SendMessage responseMsg, GameCallBackContext gameCallBackContext) {
        String uuid = gameCallBackContext.getUuid();
        Locale locale = gameCallBackContext.getLocale();
        responseMsg.setReplyMarkup(buildCommonKeyBord(uuid, locale));
        long userId = gameCallBackContext.getUserModel().getUserId();
        long chatId = gameCallBackContext.getChatId();
        accountService.initBotAccount(chatId, gameType().getType());
        try {
            transactionService.transactionalCall(() -> {
                JsdzGameExtraInfo init = JsdzGameExtraInfo.init();
                Message messageBody = sender.send(responseMsg);
                gameService.createGame(userId, uuid, gameType().getType(), init.toJson(), chatId,
                        messageBody.getMessageId(), getLang(userId, chatId));
            });
        } catch (Exception e) {
            log.error("error occurs while prestart game of uuid = " + uuid, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Milliseconds shown in the start hint of handleCallBackOnStart: 1000 divided by 1000 prints
     * as 1.
     */
    @Override
    protected Long timeSpanOfEnd() {
        return 1000L;
    }

    /**
     * Settles the round when the end button is pressed. gameExtModels holds every row of the
     * round: guests have positive user ids and the host row a negative one. All money and row
     * changes happen in one transaction under a per-uuid lock. The group message is redrawn before
     * the lock is released.
     */
    @Override
    protected void endGame(String uuid, List<YcGameExtModel> gameExtModels, Update update) {
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        Integer messageId = update.getCallbackQuery().getMessage().getMessageId();
        String callbackDataId = update.getCallbackQuery().getId();

        GameModel gameModel = gameService.queryByUuid(uuid);
        Locale lang = gameModel.getLang();
        // Guests are the rows with a user id above zero. The host row, created under the chat id,
        // is the one below zero.
        List<YcGameExtModel> guests = gameExtModels.stream().filter(model -> model.getUserId() > 0).collect(Collectors.toList());
        Long modifyTime = gameModel.getModifyTime();
        long now = System.currentTimeMillis();
        // Settling early is refused while the 60-second choose window, counted from the game's
        // modify time, is open and some guest has not stopped. After the window the game settles
        // even if players are still drawing. Example: modified 20 s ago with one guest still
        // drawing gives the wait answer.
        long elapsedTime = now - modifyTime;
        if (elapsedTime <= chooseTimeLimitInSecond() * 1000 && guests.stream().map(YcGameModel::getJsDzPlayerExtraInfo)
                .anyMatch(x -> !x.isStop())) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.GAME_WAIT_EVERY_ONE_TO_STOP, lang), callbackDataId));
            return;
        }


        // The lock plus the isUuidEnd check turn a second concurrent end press into a no-op once
        // the first press has ended the game.
        GameLock.syncCall(uuid, () -> {
            if (isUuidEnd(uuid)) {
                return;
            }

            transactionService.transactionalCall(() -> {
                // Throws, rolling back, if the list holds no row with a negative user id.
                YcGameExtModel host = gameExtModels.stream().filter(model -> model.getUserId() < 0).findFirst().orElseThrow(RuntimeException::new);
                // 1. 机器人统计胜利数额
                String botTotalWin = "0";

                // 3. 在走一次游戏的统计确认
                JsdzWinRateCalculatorV2 jsdzWinRateCalculator = new JsdzWinRateCalculatorV2(sysConfigService, gameService, ycGameService);
                // The calculator sees the game and all rows before judging. The host row is then
                // read again by id, so its host info and the version used in the later
                // compare-and-set come from the database.
                jsdzWinRateCalculator.calculate(gameModel, gameExtModels);
                host = ycGameService.queryExtById(host.getId());
                Integer botOldVersion = host.getVersion();
                JsdzHostExtraInfo hostExtraInfo = host.getJsDzHostExtraInfo();

                // 1. 结算闲家
                guests.sort(Comparator.comparing(YcGameModel::getUserId));
                // Guests are settled in ascending user id order. Any failed write throws and rolls
                // back every guest and the bot together.
                for (YcGameExtModel ycGameExtModel : guests) {
                    Long betUserId = ycGameExtModel.getUserId();
                    Integer version = ycGameExtModel.getVersion();
                    JsdzPlayerExtraInfo jsDzPlayerExtraInfo = ycGameExtModel.getJsDzPlayerExtraInfo();

                    jsDzPlayerExtraInfo.judge(hostExtraInfo);
                    // 1.1 返回用户的可用余额
                    String backMoney = jsDzPlayerExtraInfo.getUserMoneyBack();
                    // Only a positive money-back amount touches the account. The write is a
                    // compare-and-set on the cash just read. Example: cash 50 and back 30 writes
                    // 80 only if the stored cash is still 50.
                    if (MoneyUtils.isBigThan(backMoney, "0")) {
                        AccountModel accountModel = accountService.queryAccount(betUserId);
                        String oldCash = accountModel.getCash();
                        String newCash = MoneyUtils.add(oldCash, backMoney);
                        if (!accountService.updateAccount(betUserId, newCash, oldCash)) {
                            throw new RuntimeException("更新用户账户失败");
                        }
                    }

                    // 1.2 更新主播的开奖结果(用户视角)到游戏参与者信息
                    YcResultStatus resultStatus = jsDzPlayerExtraInfo.getResult();
                    updatePlayCount(betUserId, resultStatus);

                    // Writes the judged info as version+1, expecting the version of the row as
                    // passed into endGame.
                    if (!ycGameService.updateExtraInfo(betUserId, uuid, jsDzPlayerExtraInfo.toJson(), version + 1,
                            version)) {
                        throw new RuntimeException("更新yc game extra info 失败");
                    }

                    // 1.3 结束用户的本轮游戏
                    if (!ycGameService.endGame(betUserId, uuid, resultStatus, jsDzPlayerExtraInfo.getUserMoneyTransfer())) {
                        throw new RuntimeException("结束yc game bet失败");
                    }

                    // 1.4 累算机器人的资金
                    botTotalWin = MoneyUtils.add(botTotalWin, jsDzPlayerExtraInfo.getBotMoneyTransfer());
                }

                // 2. 结算机器人
                // 2.1 变更机器人的资金账户
                BotAccountModel botAccountModel = accountService.queryBotAccount(chatId, gameType().getType());

                // botTotalWin is the sum of every guest's bot transfer, positive when the bot
                // gained. Example: transfers 20 and -50 give -30, so bot cash drops by 30, guarded
                // by the cash read here.
                String oldBotCash = botAccountModel.getCash();
                String newBotCash = MoneyUtils.add(oldBotCash, botTotalWin);
                if (!botAccountModel.updateBotAccount(newBotCash, oldBotCash)) {
                    throw new RuntimeException("更新机器人账户信息失败");
                }
                // Passes the round's net amount to the bot account's win-count update. A failure
                // rolls back the round.
                if (!botAccountModel.updateWinCount(botTotalWin)) {
                    throw new RuntimeException("更新机器游玩记录信息失败");
                }

                // 2.2 更新机器人的开奖结果到游戏参与者信息
                if (!ycGameService.updateChooseAndExtraInfoOnBetFinishedStage(chatId, uuid,
                        hostExtraInfo.toChoose(), hostExtraInfo.toJson(), botOldVersion + 1, botOldVersion)) {
                    throw new RuntimeException("更新庄的游戏条目信息失败");
                }

                // 2.3 结束机器人的游戏参与者信息
                YcResultStatus botResult = MoneyUtils.isBigThan(botTotalWin, "0") ? YcResultStatus.WIN :
                        YcResultStatus.LOSE;
                // The host row is closed as WIN only for a strictly positive total, so a zero
                // total is stored as LOSE while the end message shows a total of exactly "0" as a
                // draw.
                if (!ycGameService.endGame(chatId, uuid,
                        botResult,
                        botTotalWin)) {
                    throw new RuntimeException("更新庄的游戏条目信息失败");
                }

                // 3. 更新游戏状态
                if (!gameService.endGame(uuid)) {
                    // Closing the game row is the last database step. A failure here undoes every
                    // account and row change above.
                    throw new RuntimeException("结束yc game失败");
                }

                // botTotalWin is reassigned in the loop, so the lambda needs this effectively
                // final copy.
                String totalWinForBot = botTotalWin;
                // The final edit is synchronous and retried inside the transaction, so an
                // exception escaping the retry rolls back the settlement.
                RetryUtil.executeWithDefaultRetry(() -> {
                    sender.editSync(buildEditMessageForEnd(chatId, messageId, uuid, totalWinForBot));
                });
                sendReplyToEndGame(chatId, messageId, uuid);
            });
        });
        // Runs after the lock is left on every path past the wait check, including when another
        // press already ended the game.
        sendGameActivity(chatId, messageId, uuid);
    }

    /**
     * Builds the final group message from rows reloaded from the database, so it shows the hands
     * and results just written. botSum is the bot's net total as a money string: a positive value
     * prints a win, exactly "0" prints a draw, and anything else prints a loss of its absolute
     * value.
     */
    private EditMessageText buildEditMessageForEnd(long chatId, int messageId, String uuidStr, String botSum) {
        // 数据库获取下注信息
        List<YcGameExtModel> gameModels = ycGameService.listAllByUuid(uuidStr);
        // Preconditions throws IllegalArgumentException when no row exists for the uuid.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(gameModels), "下注信息为空");
        // 过滤出用户 （不包括机器人）
        List<YcGameExtModel> guests = gameModels.stream().filter(model -> model.getUserId() > 0)
                .collect(Collectors.toList());
        // The listing orders guests by row id, while settlement processed them by user id.
        guests.sort(Comparator.comparing(YcGameModel::getId));
        // 消息内容
        EditMessageText editMessageText = new EditMessageText();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);
        // The language is taken from the stored game by uuid, not from whoever pressed the button.
        Locale lang = getLang(uuidStr);

        String userEndListInfo = buildUserEndListInfo(guests, lang);
        YcGameExtModel host = gameModels.stream().filter(model -> model.getUserId() < 0).findFirst()
                .orElseThrow(RuntimeException::new);
        BotAccountModel botAccountModel = accountService.queryBotAccount(chatId, gameType().getType());
        Preconditions.checkNotNull(botAccountModel, "bot account is null of chatId = " + chatId);
        String displayName = botAccountModel.getDisplayName(lang);

        // 本人的信息
        String hostDisplay = host.getJsDzHostExtraInfo().toDisplayEnd(lang);
        String hostInfo = displayName + "：\n" + hostDisplay;
        // 输赢的信息
        if (MoneyUtils.isBigThan(botSum, "0")) {
            hostInfo += "\n" + String.format(I18nUtils.getMessage(LanCode.BOLD_WIN_TEMPLATE, lang),
                    MoneyUtils.formatMoney(botSum));
        } else if (botSum.equals("0")) {
            hostInfo += "\n" + I18nUtils.getMessage(LanCode.BOLD_DRAW_TEMPLATE, lang);
        } else {
            // Example: botSum "-30" prints a loss of 30 via toAbsolute.
            hostInfo += "\n" + String.format(I18nUtils.getMessage(LanCode.BOLD_LOSE_TEMPLATE, lang),
                    MoneyUtils.formatMoney(MoneyUtils.toAbsolute(botSum)));
        }
        // 换行
        hostInfo += "\n";
        Long totalCount = botAccountModel.getTotalCount();
        String resultsString = buildHostHistoryListInfo(botAccountModel, lang);

        // END_TEMPLATE takes, in order: game name, host block, guest block, total round count,
        // host history and advert link.
        String newText = String.format(I18nUtils.getMessage(LanCode.END_TEMPLATE, lang), chineseName(lang), hostInfo, userEndListInfo, totalCount, resultsString, getAdvertiseLink(lang));
        editMessageText.setText(newText);
        editMessageText.setParseMode("HTML");
        editMessageText.setDisableWebPagePreview(disableWebPreview);
        editMessageText.setReplyMarkup(buildEndKeyBord(lang));
        return editMessageText;
    }

    /**
     * Renders each settled guest as a block: escaped title and names, a double marker, the final
     * hand, the hand type if stopped, then the result lines. Every block ends in a blank line and
     * the last newline is removed, so an empty list makes deleteCharAt(-1) throw.
     */
    private String buildUserEndListInfo(List<YcGameExtModel> gameModels, Locale locale) {
        StringBuilder sb = new StringBuilder();
        for (YcGameExtModel ycGameModel : gameModels) {
            Long userId = ycGameModel.getUserId();
            String firstName = ycGameModel.getFirstName();
            String lastName = ycGameModel.getLastName();
            String title = ycGameModel.getTitle();
            // Without a stored title, one is derived from the player's current cash through the
            // cached account lookup.
            if (StringUtils.isBlank(title)) {
                AccountModel accountModel = accountService.queryAccountWithCache(userId);
                title = SystemTitle.getTitle(accountModel.getCash());
            }
            // The message uses HTML parse mode, so titles and names are escaped before they go
            // into the template.
            title = TgHtmlUtil.htmlEscape(title);
            firstName = TgHtmlUtil.htmlEscape(firstName);
            lastName = TgHtmlUtil.htmlEscape(lastName);

            JsdzPlayerExtraInfo jsDzPlayerExtraInfo = ycGameModel.getJsDzPlayerExtraInfo();
            sb.append(String.format(I18nUtils.getMessage(LanCode.COMMON_TITLE, locale), gameLink, title, firstName, lastName));
            // doubled is tested first, so a row with both flags shows only the double marker.
            if (jsDzPlayerExtraInfo.isDoubled()) {
                sb.append(" ").append(I18nUtils.getMessage(LanCode.DOUBLE_UP_TEMPLATE, locale));
            } else if (jsDzPlayerExtraInfo.isSuperDoubled()) {
                sb.append(" ").append(I18nUtils.getMessage(LanCode.SUPER_DOUBLE_UP_TEMPLATE, locale));
            }
            sb.append("\n");
            sb.append(String.format(I18nUtils.getMessage(LanCode.PLAYER_HAND_FACE_TEMPLATE, locale), jsDzPlayerExtraInfo.toEndDisplay(locale))).append("\n");
            if (jsDzPlayerExtraInfo.isStop()) {
                sb.append(
                        String.format(I18nUtils.getMessage(LanCode.PLAYER_HAND_TYPE_TEMPLATE, locale), jsDzPlayerExtraInfo.toPokerType(locale)))
                        .append("\n");
            }
            YcResultStatus result = jsDzPlayerExtraInfo.getResult();
            // REVERT shows the stake as returned and LOSE shows it as lost. Every other result
            // shows the stake refunded, then the multiplier and the win amount.
            if (result == YcResultStatus.REVERT) {
                sb.append(String.format(I18nUtils.getMessage(LanCode.BET_REVOKE_TEMPLATE, locale),
                        MoneyUtils.wrapWin(MoneyUtils.formatMoney(jsDzPlayerExtraInfo.getBet())))).append("\n");
            } else if (result == YcResultStatus.LOSE) {
                sb.append(String.format(I18nUtils.getMessage(LanCode.BET_LOSE_TEMPLATE, locale), MoneyUtils.wrapLose(MoneyUtils.formatMoney(jsDzPlayerExtraInfo.getBet())))).append("\n");
            } else {
                sb.append(String.format(I18nUtils.getMessage(LanCode.BET_REFUND_TEMPLATE, locale), MoneyUtils.wrapWin(MoneyUtils.formatMoney(jsDzPlayerExtraInfo.getBet())))).append("\n");
                sb.append(
                        String.format(I18nUtils.getMessage(LanCode.MULTIPLIER_TEMPLATE, locale), jsDzPlayerExtraInfo.getMultiRate()))
                        .append("\n");
                sb.append(String.format(I18nUtils.getMessage(LanCode.BOLD_WIN_TEMPLATE, locale),
                        MoneyUtils.formatMoney(jsDzPlayerExtraInfo.getWin()))).append("\n");
            }
            sb.append("\n");
        }
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * Handles the start button. Once no bet has changed for 6 seconds, all bet rows move from BET
     * to BET_FINISH, each bettor is dealt from the shared deck, the host row is created and the
     * game goes from WAIT to RUNNING. Every step shares one transaction. Any failure, including a
     * count mismatch, is logged and swallowed, so the presser gets no answer.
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
        // With no bet rows there is nothing to deal, so the presser gets a hint and the game is
        // left unchanged.
        if (CollectionUtils.isEmpty(ycGameExtModels)) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.HINT_NO_ONE_BETS, lang), callbackDataId));
            return;
        }
        long now = System.currentTimeMillis();
        YcGameExtModel ycGameExtModel =
                ycGameExtModels.stream().max(Comparator.comparing(YcGameModel::getModifyTime)).get();
        // The newest modify time among the bet rows drives the wait. Example: a last bet change 4
        // s ago gives 4000 ≤ 6000 and the start is refused; at 7 s it proceeds.
        long lastModifyTime = ycGameExtModel.getModifyTime();
        long timeElapsed = now - lastModifyTime;
        if (timeElapsed <= 6 * 1000) {
            sender.answer(buildAnswer(String.format(I18nUtils.getMessage(LanCode.WAIT_FOR_EVERYONE_TO_START, lang),
                    MoneyUtils.divideToFormat(timeSpanOfEnd(), 1000L)), callbackDataId));
            return;
        }

        // 状态流转
        try {
            // The raw JSON is kept as the expected value for the deck write, because the dealing
            // below changes the deck in memory.
            String oldExtraInfo = gameModel.getExtraInfo();
            JsdzGameExtraInfo jsdzGameExtraInfo = gameModel.toJsDzExtra();

            transactionService.transactionalCall(() -> {
                int size = ycGameExtModels.size();
                // The moved count must equal both the rows loaded and the game's participant
                // count. A row that was added, removed or already moved makes Preconditions throw,
                // and the transaction rolls back.
                int updateCount = ycGameService.updateStagesByUuid(uuid, YcGameStage.BET_FINISH,
                        YcGameStage.BET);
                Preconditions.checkArgument(size == updateCount, "更新yc游戏状态到投注结束失败：" + uuid);
                Preconditions.checkArgument(participants == updateCount, "更新yc游戏状态到投注结束失败：" + uuid);

                // Every init draws from the same jsdzGameExtraInfo, so players receive cards in
                // list order. Each write fails if its row's version changed since the list was
                // read.
                for (int i = 0; i < ycGameExtModels.size(); i++) {
                    YcGameExtModel extModel = ycGameExtModels.get(i);
                    Integer oldVersion = extModel.getVersion();
                    Integer newVersion = oldVersion + 1;
                    /////////////////////////////////// 用户状态更换 【CHOOSE】/////////////////////////////////
                    Long betUserId = extModel.getUserId();
                    String betCash = extModel.getBetCash();
                    JsdzPlayerExtraInfo init = JsdzPlayerExtraInfo.init(jsdzGameExtraInfo, betCash);

                    if (!ycGameService.updateChooseAndExtraInfoOnBetFinishedStage(betUserId, uuid, init.toChoose(), init.toJson(),
                            newVersion, oldVersion)) {
                        throw new RuntimeException("游戏启动的时候初始化每个押注信息中的扑克牌信息失败");
                    }
                }
                JsdzHostExtraInfo initHost = JsdzHostExtraInfo.init(jsdzGameExtraInfo);
                // The host row uses chatId as its user id, with a bet of "0". Other methods find
                // it by a negative user id, which relies on Telegram group chat ids being
                // negative.
                ycGameService.createGameBetFinish(chatId, uuid, initHost.toChoose(), "0", initHost.toJson());
                GameStatus oldStatus = GameStatus.WAIT;
                GameStatus newStatus = GameStatus.RUNNING;
                // Participants are passed as both the new and the expected value, so only the
                // status changes, and only from WAIT.
                if (!gameService.updateStatusAndParticipants(uuid, newStatus, oldStatus, participants, participants)) {
                    throw new RuntimeException("更新yc游戏状态失败：" + uuid);
                }
                // Stores the deck left after all hands are dealt, guarded by the JSON read before
                // dealing.
                if (!gameService.updateExtraInfo(uuid, jsdzGameExtraInfo.toJson(), oldExtraInfo)) {
                    throw new RuntimeException("更新炸金花游戏Poker信息失败：" + uuid);
                }

                // The countdown starts at the full choose window. The edit is synchronous and
                // retried inside the transaction.
                RetryUtil.executeWithDefaultRetry(() -> {
                    sender.editSync(buildEditMessage(chatId, messageId, uuid, chooseTimeLimitInSecond() + ""));
                });
            });
        } catch (Exception e) {
            log.error("yc game start failed: ", e);
        }
    }


    /**
     * Handles the choose buttons of a running game. The want button draws one card for the
     * presser. Double and super double raise the bet only while the player holds exactly two cards
     * and has neither stopped nor raised. Each accepted action is written in one guarded
     * transaction and redraws the message with the seconds left.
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

        // Only players who have a bet row in this game may choose.
        YcGameModel ycGameModel = ycGameService.queryGameBet(userId, uuid);
        if (ycGameModel == null) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.NOT_IN_GAME, lang), callbackDataId));
            return;
        }

        Long modifyTime = gameModel.getModifyTime();
        long nowTime = System.currentTimeMillis();
        long timeElapsed = nowTime - modifyTime;

        // Presses at or after 60 seconds from the game's modify time are refused.
        if (timeElapsed >= chooseTimeLimitInSecond() * 1000) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.ALREADY_END, lang), callbackDataId));
            return;
        }
        // Whole seconds left, rounded down. Example: 12500 ms elapsed gives (60000 - 12500) / 1000
        // = 47.
        long countDown = (chooseTimeLimitInSecond() * 1000 - timeElapsed) / 1000;
        // A row still in BET_FINISH moves to CHOOSE on its first action, and a failed guarded move
        // refuses the press. Rows already in CHOOSE skip this step.
        if (StringUtils.equals(ycGameModel.getStage(), YcGameStage.BET_FINISH.name()) &&
                !ycGameService.updateStagesByUuid(userId, uuid, YcGameStage.CHOOSE,
                        YcGameStage.BET_FINISH)) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.CHOOSE_FAILED, lang), callbackDataId));
            return;
        }

        // Common info
        String oldCash = userModel.getAccount().getCash();
        // The version, like the cash above, is read before any change, so the writes below can
        // check that nothing moved in between.
        Integer oldVersion = ycGameModel.getVersion();
        JsdzPlayerExtraInfo jsDzPlayerExtraInfo = ycGameModel.getJsDzPlayerExtraInfo();


        // double / super double / extra card
        if (!ButtonMsg.JSDZ_DOUBLE.getValue().equals(chooseValue) && !ButtonMsg.JSDZ_SUPER_DOUBLE.getValue().equals(chooseValue)) {
            // Any choose value other than the two double buttons is handled as drawing a card.
            String oldExtraInfo = gameModel.getExtraInfo();
            JsdzGameExtraInfo jsdzGameExtraInfo = gameModel.toJsDzExtra();
            // The card is taken from the in-memory deck before the stop check. The deck is stored
            // only inside the transaction below, so a stopped player's press leaves the stored
            // deck unchanged.
            String newPoker = jsdzGameExtraInfo.retrieveCard();
            if (jsDzPlayerExtraInfo.isStop()) {
                sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.HAVE_FORMED_CARD_SUCCESS, lang),
                        callbackDataId));
                return;
            }
            // A null card means the deck has no cards left.
            if (newPoker != null) {
                jsDzPlayerExtraInfo.addNewPoker(newPoker);
                try {
                    transactionService.transactionalCall(() -> {

                        // The deck write compares against the old JSON, so of two simultaneous
                        // draws only one can commit. The other throws, is logged, and gets no
                        // answer.
                        if (!gameService.updateExtraInfo(uuid, jsdzGameExtraInfo.toJson(), oldExtraInfo)) {
                            throw new RuntimeException("更新炸金花扑克牌库信息失败");
                        }
                        if (!ycGameService.updateChooseAndExtraInfoOnChooseStage(userId, uuid,
                                jsDzPlayerExtraInfo.toChoose(), jsDzPlayerExtraInfo.toJson(), oldVersion + 1, oldVersion)) {
                            throw new RuntimeException("选择yc game失败");
                        }

                        // This edit is asynchronous, unlike the start and end edits, and is issued
                        // before the transaction commits.
                        sender.editAsync(buildEditMessage(chatId, messageId, uuid, String.valueOf(countDown)));
                    });
                } catch (Exception e) {
                    log.error("选择yc game(" + uuid + ")失败：", e);
                    return;
                }
                // The answer names the drawn card only after the transaction has succeeded.
                sender.answer(buildAnswer(String.format(I18nUtils.getMessage(LanCode.GAME_GOT_NEW_CARD_SUCCESS, lang),
                        PokerGenerator.toDisplayPoker(newPoker)), callbackDataId));
                return;
            } else {
                sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.GAME_HAS_NO_MORE_NEW_CARD, lang),
                        callbackDataId));
                return;
            }
        }

        // double / super double
        if (!jsDzPlayerExtraInfo.isCurrentTwoCard()) {
            // A raise is accepted only while the hand still has its first two cards.
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.TWENTY_ONE_DOUBLE_RULE, lang),
                    callbackDataId));
            return;
        }

        if (jsDzPlayerExtraInfo.isStop()) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.HAVE_STOP_CARD_SUCCESS, lang), callbackDataId));
            return;
        }

        // One raise per round: either kind blocks both.
        if (jsDzPlayerExtraInfo.isDoubled() || jsDzPlayerExtraInfo.isSuperDoubled()) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.HAVE_DOUBLED_BET_SUCCESS, lang), callbackDataId));
            return;
        }

        String betCash = jsDzPlayerExtraInfo.getBet();
        String newAddBetCash = "0";

        // Double adds one more stake and super double adds three, and the number passed to
        // doubleBet is the resulting bet multiple. Example: a bet of 10 adds 10 for a new bet of
        // 20 with double, or adds 30 for a new bet of 40 with super double.
        if (ButtonMsg.JSDZ_DOUBLE.getValue().equals(chooseValue)) {
            // 加注一倍
            newAddBetCash = betCash;
            jsDzPlayerExtraInfo.doubleBet(newAddBetCash, 2);
        } else if (ButtonMsg.JSDZ_SUPER_DOUBLE.getValue().equals(chooseValue)) {
            // 加注3R
            newAddBetCash = MoneyUtils.multiplyDecimal(betCash, "3");
            jsDzPlayerExtraInfo.doubleBet(newAddBetCash, 4);
        }

        // doubleBet has already changed the in-memory info at this point. If the balance is too
        // low, nothing is written, so the stored row is unaffected.
        if (MoneyUtils.isSmall(oldCash, newAddBetCash)) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.DOUBLE_MONEY_NOT_ENOUGH, lang), callbackDataId));
            return;
        }

        try {
            // Example: cash 100, bet 10, super double gives new cash 70 and bet cash 40.
            String newCash = MoneyUtils.subtract(oldCash, newAddBetCash);
            String newBetCash = MoneyUtils.add(betCash, newAddBetCash);

            transactionService.transactionalCall(() -> {
                // Three guarded writes: account cash against oldCash, bet cash against the old
                // bet, and extra info against oldVersion. Any mismatch throws and undoes the
                // others.
                if (!accountService.updateAccount(userId, newCash, oldCash)) {
                    throw new RuntimeException("变更账户余额失败");
                }
                if (!ycGameService.updateBetCashOnChooseStage(userId, uuid, newBetCash, betCash)) {
                    throw new RuntimeException("变更游戏押注金额失败");
                }
                if (!ycGameService.updateExtraInfoOnChooseStage(userId, uuid, jsDzPlayerExtraInfo.toJson(),
                        oldVersion + 1, oldVersion)) {
                    throw new RuntimeException("变更游戏押注的额外信息失败");
                }
                sender.editAsync(buildEditMessage(chatId, messageId, uuid, String.valueOf(countDown)));
            });
        } catch (Exception e) {
            // On failure the presser receives no success answer.
            log.warn("双倍或超级加倍押注失败", e);
            return;
        }
        sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.GAME_DOUBLE_SUCCESS, lang), callbackDataId));
    }

    /**
     * Renders guests during the choose stage in the same way as buildUserEndListInfo, but uses the
     * hand from toChooseDisplay and shows the current bet instead of results. An empty list
     * likewise makes the final deleteCharAt(-1) throw.
     */
    @Override
    protected String buildUserChooseListInfo(List<YcGameExtModel> gameModels, Locale locale) {
        StringBuilder sb = new StringBuilder();
        for (YcGameExtModel ycGameModel : gameModels) {
            Long userId = ycGameModel.getUserId();
            String firstName = ycGameModel.getFirstName();
            String lastName = ycGameModel.getLastName();
            String title = ycGameModel.getTitle();
            if (StringUtils.isBlank(title)) {
                AccountModel accountModel = accountService.queryAccountWithCache(userId);
                title = SystemTitle.getTitle(accountModel.getCash());
            }

            JsdzPlayerExtraInfo jsDzPlayerExtraInfo = ycGameModel.getJsDzPlayerExtraInfo();
            title = TgHtmlUtil.htmlEscape(title);
            firstName = TgHtmlUtil.htmlEscape(firstName);
            lastName = TgHtmlUtil.htmlEscape(lastName);

            sb.append(String.format(I18nUtils.getMessage(LanCode.COMMON_TITLE, locale), gameLink, title, firstName,
                    lastName));
            if (jsDzPlayerExtraInfo.isDoubled()) {
                sb.append(" ").append(I18nUtils.getMessage(LanCode.DOUBLE_UP_TEMPLATE, locale));
            } else if (jsDzPlayerExtraInfo.isSuperDoubled()) {
                sb.append(" ").append(I18nUtils.getMessage(LanCode.SUPER_DOUBLE_UP_TEMPLATE, locale));
            }
            sb.append("\n");
            sb.append(String.format(I18nUtils.getMessage(LanCode.PLAYER_HAND_FACE_TEMPLATE, locale), jsDzPlayerExtraInfo.toChooseDisplay(locale))).append("\n");
            if (jsDzPlayerExtraInfo.isStop()) {
                sb.append(
                                String.format(I18nUtils.getMessage(LanCode.PLAYER_HAND_TYPE_TEMPLATE, locale),
                                        jsDzPlayerExtraInfo.toPokerType(locale)))
                        .append("\n");
            }
            // The bet is prefixed with "+$" directly rather than wrapped as a win or a loss.
            sb.append(String.format(I18nUtils.getMessage(LanCode.BET_TEMPLATE, locale), "+$" +
                    MoneyUtils.formatMoney(jsDzPlayerExtraInfo.getBet()))).append("\n");

            sb.append("\n");
        }
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * Redraws the running game message from all rows of the uuid: guests in row id order, the
     * host's hand from its extra info, the bot account's stats and the choose keyboard.
     * leftTimeInSeconds is inserted as text, so callers pass seconds already computed.
     */
    @Override
    protected EditMessageText buildEditMessage(long chatId, int messageId, String uuidStr, String leftTimeInSeconds) {
        // 数据库获取下注信息
        List<YcGameExtModel> gameModels = ycGameService.listAllByUuid(uuidStr);
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(gameModels), "下注信息为空");
        gameModels.sort(Comparator.comparing(YcGameModel::getId));
        // 消息内容
        EditMessageText editMessageText = new EditMessageText();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);
        // 过滤出用户 （不包括机器人）
        List<YcGameExtModel> guests = gameModels.stream().filter(model -> model.getUserId() > 0).collect(Collectors.toList());
        // Throws if no row with a negative user id exists yet.
        YcGameExtModel host = gameModels.stream().filter(model -> model.getUserId() < 0).findFirst().orElseThrow(RuntimeException::new);
        Locale lang = getLang(uuidStr);

        String userBetListInfo = buildUserChooseListInfo(guests, lang);
        BotAccountModel botAccountModel = accountService.queryBotAccount(chatId, gameType().getType());
        Preconditions.checkNotNull(botAccountModel, "bot account is null of chatId = " + chatId);
        String displayName = botAccountModel.getDisplayName(lang);
        JsdzHostExtraInfo jsdzHostExtraInfo = host.getJsDzHostExtraInfo();
        String hostInfo = displayName + "：\n" + jsdzHostExtraInfo.toChooseDisplay(lang);
        Long totalCount = botAccountModel.getTotalCount();
        String resultsString = buildHostHistoryListInfo(botAccountModel, lang);

        // PLAY_TEMPLATE_WITH_HOSTS takes, in order: game name, seconds left, host block, guest
        // block, total round count, host history and advert link.
        String newText = String.format(I18nUtils.getMessage(LanCode.PLAY_TEMPLATE_WITH_HOSTS, lang), chineseName(lang), leftTimeInSeconds, hostInfo, userBetListInfo, totalCount, resultsString, getAdvertiseLink(lang));
        editMessageText.setText(newText);
        editMessageText.setParseMode("HTML");
        editMessageText.setDisableWebPagePreview(disableWebPreview);
        editMessageText.setReplyMarkup(buildChooseKeyBord(uuidStr, lang));
        return editMessageText;
    }

    /**
     * Length of the choose window in seconds. endGame and handleCallBackOnChoose use it, and it is
     * the starting countdown.
     */
    @Override
    protected int chooseTimeLimitInSecond() {
        return 60;
    }

    /**
     * Cap of 9 participants, returned to the base class.
     */
    @Override
    protected int participantsLimit() {
        return 9;
    }

    /**
     * Returns an empty string; the end and play messages show the bot account's history through
     * buildHostHistoryListInfo instead.
     */
    @Override
    protected String buildHistoryListInfo(List<YcResultModel> ycResultModels, Locale locale) {
        return "";
    }

    /**
     * Four rows: want; double and super double; balance and sign money, which carry no uuid; and
     * end game.
     */
    @Override
    protected InlineKeyboardMarkup buildChooseKeyBord(String uuid, Locale locale) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        rowsInline.add(createButtonRow(ButtonMsg.JSDZ_WANT.generatePairWithUuid(ButtonMsg.JSDZ_WANT.getName() + I18nUtils.getMessage(LanCode.TWENTY_ONE_WANT, locale), uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.JSDZ_DOUBLE.generatePairWithUuid(ButtonMsg.JSDZ_DOUBLE.getName() + I18nUtils.getMessage(LanCode.TWENTY_ONE_DOUBLE, locale), uuid),
                ButtonMsg.JSDZ_SUPER_DOUBLE.generatePairWithUuid(ButtonMsg.JSDZ_SUPER_DOUBLE.getName() + I18nUtils.getMessage(LanCode.TWENTY_ONE_SUPER_DOUBLE, locale), uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.CHECK_BALANCE.generatePairWithName(ButtonMsg.CHECK_BALANCE.getName() + I18nUtils.getMessage(LanCode.CHECK_BALANCE, locale)),
                ButtonMsg.SIGN_MONEY.generatePairWithName(ButtonMsg.SIGN_MONEY.getName() + I18nUtils.getMessage(LanCode.SIGN_MONEY, locale))));
        rowsInline.add(createButtonRow(ButtonMsg.END_GAME.generatePair(ButtonMsg.END_GAME.getName() +
                I18nUtils.getMessage(LanCode.SETTLE_GAME, locale), uuid)));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    @Override
    protected ButtonMsg chooseButton() {
        return ButtonMsg.JSDZ_DOUBLE;
    }

    @Override
    protected GameType gameType() {
        return GameType.JSDZ;
    }
}

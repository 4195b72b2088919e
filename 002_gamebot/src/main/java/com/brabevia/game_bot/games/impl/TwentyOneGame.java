/*
 * Runs a group-chat twenty-one card game against a bot dealer, from creating the round through
 * dealing, player actions and settlement. A command or pre-start callback posts the game message
 * and stores a game row whose extra info holds the shared deck. The start callback moves every bet
 * row to BET_FINISH, deals each bettor two hands' worth of state from that deck and adds a dealer
 * row keyed by the chat id. Choose callbacks then draw, stand, double, insure or split, each
 * saving the player row and the deck with version or old-value checks. The end callback draws the
 * dealer's cards, judges every player, moves money and closes all rows.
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
import com.brabevia.game_bot.models.AccountModel;
import com.brabevia.game_bot.models.BotAccountModel;
import com.brabevia.game_bot.models.GameModel;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.models.YcGameExtModel;
import com.brabevia.game_bot.models.YcGameModel;
import com.brabevia.game_bot.models.YcResultModel;
import com.brabevia.game_bot.utils.MoneyUtils;
import com.brabevia.game_bot.utils.SystemTitle;
import com.brabevia.game_bot.utils.TwentyOneUtils;
import com.brabevia.game_bot.utils.UuidUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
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
 * Within one game uuid, dealer and player rows share the same table: the dealer row is stored
 * under the chat id and every method here finds it as the single row with a negative user id,
 * while rows with a positive user id are players.
 */
@Component
public class TwentyOneGame extends BaseGameOnGroup implements Game {

    private static final Logger log = LoggerFactory.getLogger(TwentyOneGame.class);

    /**
     * Prefix shown before the card text in the answer popup after a successful draw.
     */
    private String pokerIcon = "🃏";

    /**
     * Five placeholders, filled in order by dealer block, player list, total game count, dealer
     * history and advertise link.
     */
    private String endTemplate = "<b>『二十一点』</b> 本场结算\n\n%s\n\n玩家列表：\n%s\n最近%s场历史：\n%s\n\n[推送] %s";

    /**
     * Handles the text-command entry: ensures the chat's bot account exists for this game type,
     * then posts the message with the common keyboard built around a fresh uuid.
     */
    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        Long chatId = update.getMessage().getChatId();
        String type = gameType().getType();
        accountService.initBotAccount(chatId, type);
        // 1. 创建游戏
        // 1. 1设置按钮
        String uuid = UuidUtils.generateUUID();
        responseMsg.setReplyMarkup(this.buildCommonKeyBord(uuid));
        // 2. 初始化并创建
        User user = update.getMessage().getFrom();
        Long userId = user.getId();
        TwentyOneGameExtraInfo init = TwentyOneGameExtraInfo.init();
        // The message is sent before the game row is created because the row needs the Telegram
        // message id that later callbacks edit.
        Message send = sender.send(responseMsg);
        Integer messageId = send.getMessageId();
        gameService.createGame(userId, uuid, gameType().getType(), init.toJson(), chatId, messageId);
    }

    /**
     * Callback-driven variant of game creation; it reuses the uuid carried in the callback context
     * instead of generating one, so the buttons and the stored row agree.
     */
    @Override
    protected void preStartExtraProcess(SendMessage responseMsg, GameCallBackContext gameCallBackContext) {
        String uuid = gameCallBackContext.getUuid();
        responseMsg.setReplyMarkup(this.buildCommonKeyBord(uuid));
        long userId = gameCallBackContext.getUserModel().getUserId();
        long chatId = gameCallBackContext.getChatId();
        accountService.initBotAccount(chatId, gameType().getType());
        // 1. 创建游戏
        try {
            // Sending and row creation run in one transactional call; any failure is logged with
            // the uuid and rethrown unchecked to the caller.
            transactionService.transactionalCall(() -> {
                TwentyOneGameExtraInfo init = TwentyOneGameExtraInfo.init();
                Message messageBody = sender.send(responseMsg);
                gameService.createGame(userId, uuid, gameType().getType(),
                        init.toJson(), chatId, messageBody.getMessageId());
            });
        } catch (Exception e) {
            log.error("error occurs while prestart game of uuid = " + uuid, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * At most 19 players per round; together with the dealer row that makes 20 rows per uuid.
     */
    @Override
    protected int participantsLimit() {
        return 19;
    }

    /**
     * Dealer rule of drawing below 17, taking cards from the front of the given deck until the
     * hand's point total reaches at least 17; for example 10 and 5 make 15, a drawn 4 gives 19 and
     * the loop stops.
     */
    private void botTakeCard(List<String> botPokers, List<String> deck) {
        // 庄家要牌逻辑：点数小于17时必须要牌
        while (TwentyOneUtils.calculatePoints(botPokers) < 17) {
            // Removes from index 0, so the deck list is mutated in place; an empty list makes
            // remove throw IndexOutOfBoundsException.
            String nextCard = deck.remove(0);
            botPokers.add(nextCard);
        }
    }

    /**
     * Settles the round when someone presses the end button, but only after the choose window has
     * passed or every player has stood; all money and row changes happen under the game lock in
     * one transactional call, and the reply is sent afterwards.
     */
    @Override
    protected void endGame(String uuid, List<YcGameExtModel> gameExtModels, Update update) {
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        // 原信息的id
        Integer messageId = update.getCallbackQuery().getMessage().getMessageId();
        // answer信息
        String callbackDataId = update.getCallbackQuery().getId();
        // 1. 校验

        GameModel gameModel = gameService.queryByUuid(uuid);
        // Splits the rows by sign of user id; orElseThrow fails the whole call if the dealer row
        // is missing, which happens when the round never started.
        List<YcGameExtModel> guests = gameExtModels.stream()
                .filter(model -> model.getUserId() > 0).collect(Collectors.toList());
        YcGameExtModel host = gameExtModels.stream()
                .filter(model -> model.getUserId() < 0).findFirst().orElseThrow(RuntimeException::new);

        // 1. 2 大于截止时间
        Long modifyTime = gameModel.getModifyTime();
        long now = System.currentTimeMillis();
        long elapsedTime = now - modifyTime;
        // Ending is refused only while both conditions hold: at most 100 s since the game row was
        // last modified and at least one player still able to act; e.g. 40 s in with one player
        // not stood is refused, 120 s in always proceeds.
        if (elapsedTime <= chooseTimeLimitInSecond() * 1000L &&
                guests.stream().map(YcGameModel::get21PlayerExtraInfo)
                        .anyMatch(x -> !x.isAllStop())) {
            // 还未到截止时间，需要等待选择完成，否则无法结束该局
            sender.answer(buildAnswer("游戏结束前，需等待所有玩家停牌",
                    callbackDataId));
            return;
        }

        // The untouched extra-info text is kept as the expected old value for the
        // compare-and-update of the deck at the end.
        String gameExtraInfo = gameModel.getExtraInfo();
        TwentyOneGameExtraInfo twentyOneGameExtraInfo = gameModel.to21Extra();

        // 2. 结算
        // 2. 结算-1 结算其他闲家
        Integer botOldVersion = host.getVersion();
        TwentyOneHostExtraInfo hostExtraInfo = host.get21HostExtraInfo();
        // Draws the dealer's remaining cards out of the in-memory deck object before the lock is
        // taken; the deck change is only persisted by the updateExtraInfo call inside the
        // transaction.
        hostExtraInfo.takeCards(twentyOneGameExtraInfo);
        // A one-element array holds the running dealer total because the lambda below can only
        // capture effectively final locals; it starts at "0" and accumulates each player's
        // dealer-side transfer.
        String[] botTotalWin = new String[]{"0"};
        // The uuid lock keeps another settlement of the same game from interleaving with this one,
        // and the transactional call wraps every write below; any thrown exception aborts the
        // remaining writes.
        GameLock.syncCall(uuid, () -> transactionService.transactionalCall(() -> {
            // 2. 排序
            guests.sort(Comparator.comparing(YcGameModel::getUserId));
            // 2. 动账、结算各自的游戏状态
            for (YcGameExtModel ycGameExtModel : guests) {
                Long betUserId = ycGameExtModel.getUserId();
                Integer version = ycGameExtModel.getVersion();
                TwentyOnePlayerExtraInfo playerExtraInfo = ycGameExtModel.get21PlayerExtraInfo();
                // Compares this player's hands with the dealer hand and records the result and
                // payout inside the player info, which the following getters read.
                playerExtraInfo.judge(hostExtraInfo);
                String backMoney = playerExtraInfo.getUserMoneyBack();
                // Only a strictly positive payout touches the account; the cash read here is
                // passed back as the expected old value, and a false result aborts settlement.
                if (MoneyUtils.isBigThan(backMoney, "0")) {
                    AccountModel accountModel = accountService.queryAccount(betUserId);
                    String oldCash = accountModel.getCash();
                    String newCash = MoneyUtils.add(oldCash, backMoney);
                    if (!accountService.updateAccount(betUserId, newCash, oldCash)) {
                        throw new RuntimeException("更新用户账户失败");
                    }
                }

                // 2. 变更当前的总结果
                YcResultStatus resultStatus = playerExtraInfo.calculateTotalResult();
                // 2. 加用户游戏次数
                updatePlayCount(betUserId, resultStatus);
                // Optimistic versioning: the row is written only if its version still equals the
                // one read earlier, and the new version is one higher.
                if (!ycGameService.updateExtraInfo(betUserId, uuid,
                        playerExtraInfo.toJson(), version + 1,
                        version)) {
                    throw new RuntimeException("更新yc game extra info 失败");
                }

                // 2. 变更游戏状态
                if (!ycGameService.endGame(betUserId, uuid,
                        resultStatus,
                        playerExtraInfo.calculateTotalUserMoneyTransfer())) {
                    throw new RuntimeException("结束yc game bet失败");
                }
                // The dealer total is the sum of each player's dealer-side transfer, e.g. +50 from
                // one player and -30 from another gives "20".
                botTotalWin[0] = MoneyUtils.add(botTotalWin[0], playerExtraInfo.calculateTotalBotMoneyTransfer());
            }
            // 3  机器人账户处理
            // 3.1.1 处理机器人余额
            BotAccountModel botAccountModel = accountService.queryBotAccount(chatId, gameType().getType());
            String oldBotCash = botAccountModel.getCash();
            String newBotCash = MoneyUtils.add(oldBotCash, botTotalWin[0]);
            // The bot balance update uses the same expected-old-value pattern as player accounts,
            // then the win count is updated from the same total.
            if (!botAccountModel.updateBotAccount(newBotCash, oldBotCash)) {
                throw new RuntimeException("更新机器人账户信息失败");
            }
            // 3.1.2 更新机器人游戏记录
            if (!botAccountModel.updateWinCount(botTotalWin[0])) {
                throw new RuntimeException("更新机器游玩记录信息失败");
            }
            // 更新host的info

            if (!ycGameService.updateChooseAndExtraInfoOnBetFinishedStage(
                    chatId, uuid, hostExtraInfo.toChoose(),
                    hostExtraInfo.toJson(), botOldVersion + 1, botOldVersion)) {
                throw new RuntimeException("更新庄的游戏条目信息失败");
            }
            // 更新host记录
            YcResultStatus botResult = MoneyUtils.isBigThan(botTotalWin[0], "0") ?
                    YcResultStatus.WIN : YcResultStatus.LOSE;
            if (!ycGameService.endGame(chatId, uuid, botResult, botTotalWin[0])) {
                throw new RuntimeException("更新庄的游戏条目信息失败");
            }
            // The deck is written back with the text read before settlement as the expected old
            // value, so a concurrent change to the game's extra info makes settlement fail.
            if (!gameService.updateExtraInfo(uuid, twentyOneGameExtraInfo.toJson(), gameExtraInfo)) {
                throw new RuntimeException("更新21点的牌库信息失败 uuid = " + uuid);
            }
            if (!gameService.endGame(uuid)) {
                throw new RuntimeException("结束yc game失败");
            }
            // The final message is built inside the transactional call, after all rows are
            // updated, so it reads the settled player and dealer info.
            sender.editAsync(buildEditMessageForEnd(chatId, messageId, uuid, botTotalWin[0]));
        }));
        // Runs only after the locked transactional call has returned.
        sendReplyToEndGame(chatId, messageId, uuid);
    }

    /**
     * Builds the settlement message from freshly reloaded rows, so it shows the judged results
     * rather than the in-memory objects used during settlement.
     */
    private EditMessageText buildEditMessageForEnd(long chatId, int messageId, String uuidStr, String botSum) {
        List<YcGameExtModel> gameModels = ycGameService.listAllByUuid(uuidStr);
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(gameModels), "下注信息为空");
        // Players are displayed in row-id order here, whereas settlement processes them in user-id
        // order.
        List<YcGameExtModel> guests = gameModels.stream()
                .filter(model -> model.getUserId() > 0).collect(Collectors.toList());
        // 2. 排序
        guests.sort(Comparator.comparing(YcGameModel::getId));
        // 3. 生成编辑信息
        EditMessageText editMessageText = new EditMessageText();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);
        String userEndListInfo = buildUserEndListInfo(guests);

        YcGameExtModel host = gameModels.stream()
                .filter(model -> model.getUserId() < 0).findFirst().orElseThrow(RuntimeException::new);
        BotAccountModel botAccountModel = accountService.queryBotAccount(chatId, gameType().getType());
        Preconditions.checkNotNull(botAccountModel, "bot account is null of chatId = " + chatId);
        String displayName = botAccountModel.getDisplayName();
        String hostDisplay = host.get21HostExtraInfo().toEndDisplay();
        String hostInfo = displayName + "：\n" + hostDisplay;
        // Three display cases: a positive total is a win, only the exact string "0" is a draw, and
        // anything else takes the loss branch with the absolute amount struck through.
        if (MoneyUtils.isBigThan(botSum, "0")) {
            hostInfo += "\n<b>赢：</b>+$" + MoneyUtils.formatMoney(botSum);
        } else if (botSum.equals("0")) {
            hostInfo += "\n<b>平：</b>$0";
        } else {
            hostInfo += "\n<b>输：</b><del>-$" + MoneyUtils.formatMoney(MoneyUtils.toAbsolute(botSum)) + "</del>";
        }


        // The bot's total game count fills the "last N games" heading and the history text comes
        // from the bot account, not from per-game result rows.
        Long totalCount = botAccountModel.getTotalCount();
        String resultsString = buildHostHistoryListInfo(botAccountModel);
        // 格式化新消息
        String newText = String.format(endTemplate,
                hostInfo, userEndListInfo, totalCount,
                resultsString, getAdvertiseLink());
        // 编辑消息内容
        editMessageText.setText(newText);
        // 设置解析模式
        editMessageText.setParseMode("HTML");
        // 是否展开预览
        editMessageText.setDisableWebPagePreview(disableWebPreview);

        // 编辑信息中的按钮
        editMessageText.setReplyMarkup(this.buildEndKeyBord());
        return editMessageText;
    }

    /**
     * For each player row, appends a linked title line with the escaped first and last name,
     * followed by that player's end-of-game hand display.
     */
    private String buildUserEndListInfo(List<YcGameExtModel> gameModels) {
        StringBuilder sb = new StringBuilder();
        for (YcGameExtModel gameModel : gameModels) {
            Long betUserId = gameModel.getUserId();
            String firstName = gameModel.getFirstName();
            String lastName = gameModel.getLastName();
            String title = gameModel.getTitle();
            // A stored title takes priority; when blank, the title is derived from the player's
            // current cash via a cached account lookup.
            if (StringUtils.isBlank(title)) {
                AccountModel accountModel = accountService.queryAccountWithCache(betUserId);
                title = SystemTitle.getTitle(accountModel.getCash());
            }

            sb.append(String.format("【%s】%s %s：\n",
                    "<a href=\"" + gameLink + "\">" + title + "</a>", escapeHtmlText(firstName),
                    escapeHtmlText(lastName)));
            TwentyOnePlayerExtraInfo playerExtraInfo = gameModel.get21PlayerExtraInfo();
            sb.append(playerExtraInfo.toEndDisplay());
        }
        return sb.toString();
    }

    /**
     * 开始二十一点游戏
     *
     * @param update
     * @param gameCallBackContext
     */
    @Override
    protected void handleCallBackOnStart(Update update, GameCallBackContext gameCallBackContext) {

        // Start flow: refuse with a popup if there are no bets or the last bet change was too
        // recent, otherwise deal and switch the game to RUNNING in one transactional call.
        GameModel gameModel = gameCallBackContext.getGameModel();
        String callbackDataId = gameCallBackContext.getCallbackDataId();
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        int messageId = update.getCallbackQuery().getMessage().getMessageId();

        String uuid = gameModel.getUuid();
        Integer participants = gameModel.getParticipants();
        List<YcGameExtModel> ycGameExtModels = ycGameService.listAllByUuid(uuid);
        // 校验是否有用户下注
        if (CollectionUtils.isEmpty(ycGameExtModels)) {
            // Nothing is written when no bet rows exist; only the callback popup is answered.
            sender.answer(buildAnswer("目前没有用户下注，请等待用户下注后开始", callbackDataId));
            return;
        }
        long now = System.currentTimeMillis();
        // Picks the most recently modified bet row; get() cannot fail here because the list was
        // just checked non-empty.
        YcGameExtModel ycGameExtModel = ycGameExtModels.stream()
                .max(Comparator.comparing(YcGameModel::getModifyTime)).get();
        long lastModifyTime = ycGameExtModel.getModifyTime();
        // Starting needs more than 6 s of quiet since the latest bet change; with a bet at 5,000
        // ms ago the popup is shown, at 6,001 ms the game starts.
        long timeElapsed = now - lastModifyTime;
        // 点击发车：0~6s 不能开始
        if (timeElapsed <= 6000) {
            sender.answer(buildAnswer("所有用户无操作6s后才能开始游戏", callbackDataId));
            return;
        }

        try {
            String oldExtraInfo = gameModel.getExtraInfo();
            TwentyOneGameExtraInfo twentyOneGameExtraInfo = gameModel.to21Extra();
            transactionService.transactionalCall(() -> {
                // 校验押注人数与所下注游戏用户端信息条目数量是否一致
                int size = ycGameExtModels.size();
                // Moves all rows of the uuid from BET to BET_FINISH and returns how many changed.
                int updateCount = ycGameService.updateStagesByUuid(uuid, YcGameStage.BET_FINISH,
                        YcGameStage.BET);
                Preconditions.checkArgument(size == updateCount, "更新yc游戏状态到投注结束失败：" + uuid);
                // Both the loaded row count and the stored participant count must equal the number
                // of rows moved; a mismatch throws inside the transactional call, so dealing does
                // not happen.
                Preconditions.checkArgument(participants == updateCount, "更新yc游戏状态到投注结束失败：" + uuid);
                // 4. 为每个用户的押注初始化手牌
                for (int i = 0; i < ycGameExtModels.size(); i++) {
                    YcGameExtModel extModel = ycGameExtModels.get(i);
                    Integer oldVersion = extModel.getVersion();
                    Integer newVersion = oldVersion + 1;
                    Long betUserId = extModel.getUserId();
                    String betCash = extModel.getBetCash();
                    // Each player's initial hand is drawn from the shared in-memory deck object,
                    // so dealing order follows list order and every player gets different cards.
                    TwentyOnePlayerExtraInfo initPlayer = TwentyOnePlayerExtraInfo.init(twentyOneGameExtraInfo,
                            betCash);
                    if (!ycGameService.updateChooseAndExtraInfoOnBetFinishedStage(betUserId, uuid,
                            initPlayer.toChoose(), initPlayer.toJson(),
                            newVersion, oldVersion)) {
                        throw new RuntimeException("游戏启动的时候初始化每个押注信息中的扑克牌信息失败");
                    }
                }
                // 5. 创建host的游戏状态
                TwentyOneHostExtraInfo initHost = TwentyOneHostExtraInfo.init(twentyOneGameExtraInfo);
                // The dealer row is created with the chat id as its user id and a bet of "0".
                ycGameService.createGameBetFinish(chatId, uuid, initHost.toChoose(), "0",
                        initHost.toJson());
                // 6. 更新游戏状态
                GameStatus oldStatus = GameStatus.WAIT;
                GameStatus newStatus = GameStatus.RUNNING;
                // The status change is conditional on the game still being WAIT with the same
                // participant count, which prevents two start clicks from both succeeding.
                if (!gameService.updateStatusAndParticipants(uuid,
                        newStatus, oldStatus, participants, participants)) {
                    throw new RuntimeException("更新yc游戏状态失败：" + uuid);
                }
                // Persists the deck after all players and the dealer have drawn from it, compared
                // against the extra info read before dealing.
                if (!gameService.updateExtraInfo(uuid, twentyOneGameExtraInfo.toJson(), oldExtraInfo)) {
                    throw new RuntimeException("更新炸二十一点游戏Poker信息失败：" + uuid);
                }
                sender.editAsync(buildEditMessage(chatId, messageId, uuid, chooseTimeLimitInSecond() + ""));
            });
        } catch (Exception e) {
            // A start failure is only logged; no popup answer is sent back to the presser.
            log.error("yc game start failed: ", e);
        }
    }

    /**
     * Choose window length in seconds, used by the choose timeout, the end-game wait and the
     * countdown shown in the message.
     */
    @Override
    protected int chooseTimeLimitInSecond() {
        return 100;
    }

    /**
     * Rebuilds the in-progress message from the stored rows: dealer's visible hand, each player's
     * current hands in row-id order, bot history and the remaining seconds passed in by the
     * caller.
     */
    @Override
    protected EditMessageText buildEditMessage(long chatId, int messageId,
                                               String uuidStr, String leftTimeInSeconds) {
        List<YcGameExtModel> gameModels = ycGameService.listAllByUuid(uuidStr);
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(gameModels), "下注信息为空");
        List<YcGameExtModel> guests = gameModels.stream()
                .filter(model -> model.getUserId() > 0).collect(Collectors.toList());
        YcGameExtModel host = gameModels.stream()
                .filter(model -> model.getUserId() < 0).findFirst().orElseThrow(RuntimeException::new);
        // 2. 排序
        guests.sort(Comparator.comparing(YcGameModel::getId));
        // 3. 生成编辑信息
        EditMessageText editMessageText = new EditMessageText();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);
        String userBetListInfo = buildUserChooseListInfo(guests);
        BotAccountModel botAccountModel = accountService.queryBotAccount(chatId, gameType().getType());
        Preconditions.checkNotNull(botAccountModel, "bot account is null of chatId = " + chatId);
        String displayName = botAccountModel.getDisplayName();
        TwentyOneHostExtraInfo hostExtraInfo = host.get21HostExtraInfo();
        // During choosing the dealer part uses the choose display, which differs from the end
        // display used after settlement.
        String hostInfo = displayName + "：\n" + hostExtraInfo.toChooseDisplay();
        Long totalCount = botAccountModel.getTotalCount();
        String resultsString = buildHostHistoryListInfo(botAccountModel);
        // 格式化新消息
        String newText = String.format("<b>『%s』</b> 选择中(%s)\n\n%s\n\n玩家列表：\n%s\n最近%s场历史：\n%s\n\n[推送] %s",
                chineseName(), leftTimeInSeconds,
                hostInfo, userBetListInfo, totalCount,
                resultsString, getAdvertiseLink());
        // 编辑消息内容
        editMessageText.setText(newText);
        // 设置解析模式
        editMessageText.setParseMode("HTML");
        // 是否展开预览
        editMessageText.setDisableWebPagePreview(disableWebPreview);

        // 编辑信息中的按钮
        editMessageText.setReplyMarkup(this.buildChooseKeyBord(uuidStr));
        return editMessageText;
    }

    /**
     * Same layout as the end list but uses each player's in-progress display.
     */
    @Override
    protected String buildUserChooseListInfo(List<YcGameExtModel> gameModels) {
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
            sb.append(String.format("【%s】%s %s：\n",
                    "<a href=\"" + gameLink + "\">" + title + "</a>", escapeHtmlText(firstName),
                    escapeHtmlText(lastName)));
            TwentyOnePlayerExtraInfo playerExtraInfo = gameModel.get21PlayerExtraInfo();
            sb.append(playerExtraInfo.toChooseDisplay());
        }
        return sb.toString();
    }

    /**
     * Null passes through unchanged, so a missing name is formatted as the text "null" by
     * String.format.
     */
    private static String escapeHtmlText(String text) {
        if (text == null) {
            return null;
        }
        // The ampersand is replaced first; otherwise the entities produced by the later
        // replacements would be escaped again, e.g. "a<b" would become "a&amp;lt;b" instead of
        // "a&lt;b".
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    /**
     * Returns empty text; this game builds its history from the bot account in
     * buildHostHistoryListInfo.
     */
    @Override
    protected String buildHistoryListInfo(List<YcResultModel> ycResultModels) {
        return "";
    }

    /**
     * Formats the bot's win ratio and overall result; the result is treated as a loss only when
     * the cash text starts with a minus sign, so zero shows in the win branch.
     */
    protected String buildHostHistoryListInfo(BotAccountModel botAccountModel) {
        String cash = botAccountModel.getCash();
        boolean win = true;
        if (cash.startsWith("-")) {
            win = false;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(botAccountModel.getDisplayName()).append("胜率").append("：").append(
                botAccountModel.calculateWinRatio()).append("\n");
        sb.append(botAccountModel.getDisplayName()).append("输赢").append("：");
        if (win) {
            sb.append("<b>").append("赢").append("</b>").append("+$").append(MoneyUtils.formatMoney(cash));
        } else {
            sb.append("<b>").append("输").append("</b>").append("<del>").append("-$").
                    append(MoneyUtils.formatMoney(cash)).append("</del>");
        }

        return sb.toString();
    }

    /**
     * Handles every in-game action button for one player; checks run in order (game status, player
     * row, dealer row, dealer hand, time window) and the first failing check answers a popup and
     * stops.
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
        // FINISHED is checked before RUNNING only to give a more specific message; any status
        // other than RUNNING is rejected.
        if (StringUtils.equals(gameModel.getStatus(), GameStatus.FINISHED.name())) {
            // 安全检查，游戏已经结算完成，不应该再进行该操作
            sender.answer(buildAnswer("游戏已经结束", callbackDataId));
            return;
        }
        if (!StringUtils.equals(gameModel.getStatus(), GameStatus.RUNNING.name())) {
            // 安全检查，游戏未在运行中
            sender.answer(buildAnswer("游戏未开始", callbackDataId));
            return;
        }
        // 校验用户已经下注
        YcGameModel ycGameModel = ycGameService.queryGameBet(userId, uuid);
        // Players without a bet row for this uuid cannot act.
        if (ycGameModel == null) {
            sender.answer(buildAnswer("您未参与到该游戏中，请先押注后再操作", callbackDataId));
            return;
        }
        // The dealer row is looked up with the chat id as its user id, matching how it was created
        // at start.
        YcGameModel botGameItem = ycGameService.queryGameBet(chatId, uuid);
        if (botGameItem == null) {
            sender.answer(buildAnswer("庄家未参与到该游戏中，请重启游戏后再操作", callbackDataId));
            return;
        }

        // 校验庄家只有一张牌
        TwentyOneHostExtraInfo hostExtraInfo = botGameItem.get21HostExtraInfo();
        List<String> botPokers = hostExtraInfo.getPokersOne();
        // During choosing the dealer must hold exactly one card; zero or two or more cards are
        // reported as an abnormal dealer hand.
        if (CollectionUtils.isEmpty(botPokers) || botPokers.size() != 1) {
            sender.answer(buildAnswer("庄家手牌异常，请联系管理员", callbackDataId));
            return;
        }

        // 选择阶段超时校验
        Long modifyTime = gameModel.getModifyTime();
        long nowTime = System.currentTimeMillis();
        long timeElapsed = nowTime - modifyTime;
        // Actions are refused from 100 s after the game row's last modification; otherwise the
        // countdown is the remaining time floored to seconds, e.g. 37,500 ms elapsed gives
        // (100,000 - 37,500) / 1000 = 62.
        if (timeElapsed >= chooseTimeLimitInSecond() * 1000L) {
            sender.answer(buildAnswer("选择阶段已经结束，请尽快结算本局游戏", callbackDataId));
            return;
        }
        // 选择阶段剩余秒数
        long countDown = (chooseTimeLimitInSecond() * 1000L - timeElapsed) / 1000;
        // 修改游戏条目状态
        if (StringUtils.equals(ycGameModel.getStage(), YcGameStage.BET_FINISH.name()) &&
                !ycGameService.updateStagesByUuid(userId, uuid, YcGameStage.CHOOSE, YcGameStage.BET_FINISH)) {
            sender.answer(buildAnswer("选择失败，请重试", callbackDataId));
            return;
        }
        // On the player's first action the row was moved from BET_FINISH to CHOOSE above; a failed
        // move answers a retry popup, while later actions skip that step because the stage is
        // already CHOOSE.
        Integer oldVersion = ycGameModel.getVersion();
        TwentyOnePlayerExtraInfo playerExtraInfo = ycGameModel.get21PlayerExtraInfo();
        if (ButtonMsg.TWENTY_ONE_STOP.getValue().equals(chooseValue)) {
            // Stand is persisted only when stopCard reports a change; the message is re-edited and
            // the popup answered either way.
            boolean stopped = playerExtraInfo.stopCard();
            // 变更游戏状态
            if (stopped && !ycGameService.updateExtraInfo(userId, uuid,
                    playerExtraInfo.toJson(), oldVersion + 1, oldVersion)) {
                sender.answer(buildAnswer("停牌失败，请重试", callbackDataId));
                throw new RuntimeException("变更游戏押注的额外信息失败");
            }
            // 重新编辑信息
            sender.editAsync(buildEditMessage(chatId, messageId, uuid, String.valueOf(countDown)));
            sender.answer(buildAnswer("您已停牌，当前手牌无法再次获得新的手牌", callbackDataId));
            return;
        }

        // Cash, deck text and parsed deck are read once here; the cash and deck text are passed as
        // expected old values in the branches below so a concurrent change makes the update fail.
        String oldCash = userModel.getAccount().getCash();
        String oldGameExtra = gameModel.getExtraInfo();
        TwentyOneGameExtraInfo twentyOneGameExtraInfo = gameModel.to21Extra();

        // From here the choose value selects insurance, double or super double, split, and finally
        // any other value is handled as a draw.
        String betCash = ycGameModel.getBetCash();
        if (ButtonMsg.TWENTY_ONE_PROTECT.getValue().equals(chooseValue)) {
            // 判断是否为A
            if (!hostExtraInfo.isPotentialAcePoker()) {
                sender.answer(buildAnswer("庄家手牌非A，无法保牌", callbackDataId));
                return;
            }
            if (!playerExtraInfo.isInitialState()) {
                sender.answer(buildAnswer("无法执行保险操作", callbackDataId));
                return;
            }

            // Insurance costs half the bet; a bet so small that halving yields zero or less is
            // refused, as is a balance below that half, e.g. a bet of 100 costs 50 and needs at
            // least 50 cash.
            String halfBetCash = MoneyUtils.floorDivideInt(betCash, "2");
            if (MoneyUtils.isSmallOrEqual(halfBetCash, "0")
                    || MoneyUtils.isSmall(oldCash, halfBetCash)) {
                sender.answer(buildAnswer("余额不足，无法保牌", callbackDataId));
                return;
            }
            String newCash = MoneyUtils.subtract(oldCash, halfBetCash);
            // Insurance is recorded in the in-memory player info first; the account debit and the
            // row update are then written together.
            playerExtraInfo.protectPlayer(halfBetCash);
            try {
                transactionService.transactionalCall(() -> {
                    if (!accountService.updateAccount(userId, newCash, oldCash)) {
                        throw new RuntimeException("更新账户余额失败");
                    }
                    if (!ycGameService.updateExtraInfoOnChooseStage(
                            userId, uuid, playerExtraInfo.toJson(),
                            oldVersion + 1, oldVersion)) {
                        throw new RuntimeException("变更游戏押注的额外信息失败");
                    }
                });
            } catch (Exception e) {
                log.error("21点保牌失败", e);
                sender.answer(buildAnswer("保牌失败", callbackDataId));
                return;
            }
            sender.answer(buildAnswer("保牌成功", callbackDataId));
            return;
        } else if (ButtonMsg.TWENTY_ONE_DOUBLE.getValue().equals(chooseValue)
                || ButtonMsg.TWENTY_ONE_SUPER_DOUBLE.getValue().equals(chooseValue)) {
            // Double and super double need a hand still in play holding exactly two cards.
            if (playerExtraInfo.isAllStop()) {
                sender.answer(buildAnswer("您已停牌，当前手牌无法再次获得新的手牌", callbackDataId));
                return;
            }
            if (!playerExtraInfo.isCurrentTwoCard()) {
                sender.answer(buildAnswer("当前手中只有2张牌时才可加倍", callbackDataId));
                return;
            }
            // The extra stake is based on the current hand's bet, not the whole bet: with 20 on
            // the hand, double adds 20 and super double adds 60.
            String eachPokerBetCash = playerExtraInfo.getCurrentPokerBetCash();
            String newAddBetCash = "0";
            if (ButtonMsg.TWENTY_ONE_DOUBLE.getValue().equals(chooseValue)) {
                newAddBetCash = eachPokerBetCash;
            } else {
                // 超级加倍：追加三倍押注
                newAddBetCash = MoneyUtils.multiplyDecimal(eachPokerBetCash, "3");
            }
            // Balance must cover the full extra stake; equal cash and stake is allowed.
            if (MoneyUtils.isSmall(oldCash, newAddBetCash)) {
                sender.answer(buildAnswer("余额不足，无法加倍", callbackDataId));
                return;
            }
            // Copy made because newAddBetCash is reassigned and so cannot be captured by the
            // lambda below.
            String newAddBetCash2Use = newAddBetCash;
            try {
                String newCash = MoneyUtils.subtract(oldCash, newAddBetCash);
                String newBetCash = MoneyUtils.add(betCash, newAddBetCash);
                transactionService.transactionalCall(() -> {
                    if (!accountService.updateAccount(userId, newCash, oldCash)) {
                        throw new RuntimeException("变更账户余额失败");
                    }
                    if (!ycGameService.updateBetCashOnChooseStage(
                            userId, uuid, newBetCash, betCash)) {
                        throw new RuntimeException("变更游戏押注金额失败");
                    }
                    // The extra card is drawn only after the account and bet-cash updates succeed,
                    // so a failure there leaves the deck object untouched for this call.
                    playerExtraInfo.doubleBetAddPoker(twentyOneGameExtraInfo, newAddBetCash2Use);

                    if (!ycGameService.updateChooseAndExtraInfoOnChooseStage(
                            userId, uuid,
                            playerExtraInfo.toChoose(),
                            playerExtraInfo.toJson(),
                            oldVersion + 1, oldVersion)) {
                        throw new RuntimeException("变更游戏押注的额外信息失败");
                    }
                    // 更新牌库信息
                    if (!gameService.updateExtraInfo(uuid, twentyOneGameExtraInfo.toJson(), oldGameExtra)) {
                        throw new RuntimeException("变更游戏押注的牌库信息失败");
                    }
                    // 重新编辑信息
                    sender.editAsync(buildEditMessage(chatId, messageId, uuid, String.valueOf(countDown)));
                });
            } catch (Exception e) {
                // On failure only a warning is logged and no popup answer is sent.
                log.warn("双倍或超级加倍押注失败", e);
                return;
            }
            sender.answer(buildAnswer("加倍成功", callbackDataId));
            return;
        } else if (ButtonMsg.TWENTY_ONE_SPLIT.getValue().equals(chooseValue)) {
            // 判断用户停牌情况
            if (playerExtraInfo.isAllStop()) {
                sender.answer(buildAnswer("玩家已经停牌，无法切牌", callbackDataId));
                return;
            }
            // 判断用户当前牌型
            if (!playerExtraInfo.isInitialState()
                    || !playerExtraInfo.isPokerOneTwoCardSame()) {
                sender.answer(buildAnswer("玩家当前手牌无法进行切牌操作", callbackDataId));
                return;
            }

            // 切牌，得到新增的押注金额
            String newAddBetCash = playerExtraInfo.split(twentyOneGameExtraInfo);
            // Split runs before the balance check and changes the player info and deck only in
            // memory; returning on low balance discards those changes because nothing has been
            // saved yet.
            if (MoneyUtils.isSmall(oldCash, newAddBetCash)) {
                sender.answer(buildAnswer("余额不足，无法切牌", callbackDataId));
                return;
            }

            // 变更游戏状态
            try {
                transactionService.transactionalCall(() -> {

                    String newCash = MoneyUtils.subtract(oldCash, newAddBetCash);
                    if (!accountService.updateAccount(userId, newCash, oldCash)) {
                        throw new RuntimeException("更新账户余额失败");
                    }

                    if (!ycGameService.updateChooseAndExtraInfoOnChooseStage(
                            userId, uuid, playerExtraInfo.toChoose(),
                            playerExtraInfo.toJson(),
                            oldVersion + 1, oldVersion)) {
                        throw new RuntimeException("变更游戏押注的额外信息失败");
                    }
                    // After a split the stored bet becomes the sum of both hand bets, compared
                    // against the first hand's bet as the old value, e.g. 30 and 30 replace 30
                    // with 60.
                    if (!ycGameService.updateBetCashOnChooseStage(
                            userId, uuid,
                            MoneyUtils.add(
                                    playerExtraInfo.getBetCashOne(),
                                    playerExtraInfo.getBetCashTwo()),
                            playerExtraInfo.getBetCashOne())) {
                        throw new RuntimeException("变更游戏押注的值失败");
                    }
                    // 更新牌库信息
                    if (!gameService.updateExtraInfo(uuid, twentyOneGameExtraInfo.toJson(), oldGameExtra)) {
                        throw new RuntimeException("变更游戏押注的牌库信息失败");
                    }
                    // 重新编辑信息
                    sender.editAsync(buildEditMessage(chatId, messageId, uuid, String.valueOf(countDown)));
                });
            } catch (Exception e) {
                log.warn("切牌失败", e);
                return;
            }
            // The split success popup is sent only after the transactional call returns without an
            // exception.
            sender.answer(buildAnswer("切牌成功", callbackDataId));
        } else {
            // 普通玩家要牌操作

            if (playerExtraInfo.isAllStop()) {
                // Draw is refused once every hand has stood.
                sender.answer(buildAnswer("您已停牌，当前手牌无法再次获得新的手牌", callbackDataId));
                return;
            }

            // A hand is capped at five cards; the check is whether all hands already hold five.
            if (playerExtraInfo.isAllFiveCards()) {
                sender.answer(buildAnswer("最多只能有5张牌", callbackDataId));
                return;
            }

            // One-element array so the card drawn inside the lambda can be shown in the popup
            // after the transactional call returns.
            String[] pokerCollect = new String[1];
            try {
                transactionService.transactionalCall(() -> {
                    // Drawing mutates both the player info and the deck object, which are then
                    // saved with the player's version check and the deck's old-value check.
                    String newPoker = playerExtraInfo.getNewPoker(twentyOneGameExtraInfo);
                    pokerCollect[0] = newPoker;
                    if (!ycGameService.updateChooseAndExtraInfoOnChooseStage(
                            userId, uuid,
                            playerExtraInfo.toChoose(),
                            playerExtraInfo.toJson(),
                            oldVersion + 1, oldVersion)) {
                        throw new RuntimeException("变更游戏押注的额外信息失败");
                    }
                    // 更新牌库信息
                    if (!gameService.updateExtraInfo(uuid, twentyOneGameExtraInfo.toJson(), oldGameExtra)) {
                        throw new RuntimeException("变更游戏押注的牌库信息失败");
                    }
                    // 重新编辑信息
                    sender.editAsync(buildEditMessage(chatId, messageId, uuid, String.valueOf(countDown)));
                });
            } catch (Exception e) {
                log.warn("要牌失败", e);
                sender.answer(buildAnswer("要牌失败", callbackDataId));
                return;
            }
            // The popup shows the icon followed by the card text drawn inside the transaction.
            sender.answer(buildAnswer(String.format("获得手牌: %s",
                            pokerIcon + pokerCollect[0]),
                    callbackDataId));
        }
    }

    /**
     * Returns 200 for the base class's result limit.
     */
    @Override
    protected int getResultLimit() {
        return 200;
    }

    /**
     * Five rows: draw and stand, double and insurance, super double and split, which carry the
     * uuid so the callback can find the game, then balance and sign-in without it, then the end
     * button with the uuid.
     */
    @Override
    protected InlineKeyboardMarkup buildChooseKeyBord(String uuid) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();

        // 要牌 | 停牌
        rowsInline.add(this.createButtonRow(
                ButtonMsg.TWENTY_ONE_WANT.generatePairWithUuid(uuid),
                ButtonMsg.TWENTY_ONE_STOP.generatePairWithUuid(uuid)));
        // 双倍 | 保险
        rowsInline.add(this.createButtonRow(
                ButtonMsg.TWENTY_ONE_DOUBLE.generatePairWithUuid(uuid),
                ButtonMsg.TWENTY_ONE_PROTECT.generatePairWithUuid(uuid)));
        // 超级加倍 | 分牌
        rowsInline.add(this.createButtonRow(
                ButtonMsg.TWENTY_ONE_SUPER_DOUBLE.generatePairWithUuid(uuid),
                ButtonMsg.TWENTY_ONE_SPLIT.generatePairWithUuid(uuid)));
        rowsInline.add(this.createButtonRow(
                ButtonMsg.CHECK_BALANCE.generatePair(),
                ButtonMsg.SIGN_MONEY.generatePair()));
        rowsInline.add(this.createButtonRow(
                ButtonMsg.END_GAME.generatePair(uuid)
        ));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    /**
     * Reports the insurance button to the base class as this game's choose button.
     */
    @Override
    protected ButtonMsg chooseButton() {
        return ButtonMsg.TWENTY_ONE_PROTECT;
    }

    @Override
    protected GameType gameType() {
        return GameType.TWENTY_ONE;
    }

    /**
     * Command text that triggers this game in a chat.
     */
    @Override
    public String command() {
        return "/21";
    }

    @Override
    protected String chineseName() {
        return "二十一点";
    }
}

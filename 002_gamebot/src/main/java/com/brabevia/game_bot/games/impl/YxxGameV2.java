/*
 * Runs a multi-player group-chat game over the Telegram bot API in which players bet and then pick
 * up to three of six animal symbols. Starting a game sends a message with a keyboard and stores a
 * game record tied to that message. Bet callbacks debit the player's account and create or top up
 * a per-player bet row, while game status stays WAIT. Choose callbacks add or retract picks only
 * while the game is RUNNING and inside the choose time window. Ending the game judges every bet
 * against the stored draw, credits accounts, closes the rows and edits the message into a results
 * summary. Most row writes are conditional on an old value or version, and a failed write throws
 * so the surrounding transaction rolls back.
 */
package com.brabevia.game_bot.games.impl;

import com.google.common.base.Preconditions;
import com.google.common.reflect.TypeToken;
import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.enums.GameStatus;
import com.brabevia.game_bot.enums.GameType;
import com.brabevia.game_bot.enums.YcGameStage;
import com.brabevia.game_bot.enums.YcResultStatus;
import com.brabevia.game_bot.games.Game;
import com.brabevia.game_bot.games.context.GameCallBackContext;
import com.brabevia.game_bot.games.entity.mlyxx.MlyxxGameExtraInfo;
import com.brabevia.game_bot.games.entity.mlyxx.MlyxxPlayerExtraInfo;
import com.brabevia.game_bot.games.lock.GameLock;
import com.brabevia.game_bot.models.AccountModel;
import com.brabevia.game_bot.models.GameModel;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.models.YcGameExtModel;
import com.brabevia.game_bot.models.YcGameModel;
import com.brabevia.game_bot.models.YcResultModel;
import com.brabevia.game_bot.utils.GsonUtils;
import com.brabevia.game_bot.utils.MoneyUtils;
import com.brabevia.game_bot.utils.SystemTitle;
import com.brabevia.game_bot.utils.UuidUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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

@Component
@Slf4j
public class YxxGameV2 extends BaseGameOnGroup implements Game  {

    /**
     * Maps each of the six symbol names used in stored draw results to the emoji shown in the
     * history block; lookups use the exact stored string as key.
     */
    private static Map<String, String> iconMap = new HashMap<String, String>() {
        {
            put("鱼", "🐠");
            put("虾", "🦐");
            put("蟹", "🦀");
            put("鸭", "🐥");
            put("鼠", "🐭");
            put("鸡", "🐔");
        }
    };


    /**
     * Takes five values in order: the draw display, the player block, the number of history rows,
     * the three history lines and the advertise link; it is sent with HTML parse mode, so tags
     * here render.
     */
    private String endTemplate = "<b>『马来版鱼虾蟹』</b> 本场结算\n\n" +
            "开奖结果：\n" +
            "%s\n\n" +
            "玩家列表：\n" +
            "%s\n" +
            "最近%s场历史：\n" +
            "%s\n\n" +
            "[推送] %s";


    /**
     * Handles the start command: the message has to be sent first because its id is stored with
     * the new game, so later callbacks can edit that same message.
     */
    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        Long chatId = update.getMessage().getChatId();
        String uuid = UuidUtils.generateUUID();
        responseMsg.setReplyMarkup(buildCommonKeyBord(uuid));
        User user = update.getMessage().getFrom();
        Long userId = user.getId();//发起游戏者
        String extraInfos = MlyxxGameExtraInfo.init().toJson();
        Message send = sender.send(responseMsg);
        Integer messageId = send.getMessageId();
        gameService.createGame(userId, uuid, gameType().getType(), extraInfos, chatId, messageId);
    }

    /**
     * Same start flow as extraProcess, but the send and the game insert run inside one
     * transactional call; any failure is logged with the uuid and rethrown unchecked.
     */
    @Override
    protected void preStartExtraProcess(SendMessage responseMsg, GameCallBackContext gameCallBackContext) {
        String uuid = gameCallBackContext.getUuid();
        responseMsg.setReplyMarkup(buildCommonKeyBord(uuid));
        long userId = gameCallBackContext.getUserModel().getUserId();
        long chatId = gameCallBackContext.getChatId();
        try {
            transactionService.transactionalCall(() -> {
                String extraInfos = MlyxxGameExtraInfo.init().toJson();
                Message messageBody = sender.send(responseMsg);
                gameService.createGame(userId, uuid, gameType().getType(), extraInfos, chatId, messageBody.getMessageId());
            });
        } catch (Exception e) {
            log.error("error occurs while prestart game of uuid = " + uuid, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void endGame(String uuid, List<YcGameExtModel> gameExtModels, Update update) {
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        Integer messageId = update.getCallbackQuery().getMessage().getMessageId();
        String callbackDataId = update.getCallbackQuery().getId();
        GameModel gameModel = gameService.queryByUuid(uuid);
        Long modifyTime = gameModel.getModifyTime();
        long now = System.currentTimeMillis();
        // Ending is refused only while the choose window is still open and at least one player has
        // a blank or empty "[]" choice; for example with a 30 s limit, 20 s elapsed and one empty
        // choice the callback is answered and nothing changes, but at 31 s the game settles even
        // with empty choices.
        long elapsedTime = now - modifyTime;
        //检查当前的游戏是否有存在未选择的阶段
        if (elapsedTime <= chooseTimeLimitInSecond() * 1000L
                && gameExtModels.stream()
                .map(YcGameModel::getChoose)
                .anyMatch(x -> StringUtils.isBlank(x)
                        || GsonUtils.<List<String>>fromJson(new TypeToken<ArrayList<String>>() {
                }.getType(), x).isEmpty() //选择的过程中可能出现: [] 的场景,这里需要过滤
                )

        ) {
            sender.answer(
                    buildAnswer("当前没有用户做出选择，请等待用户选择或者选择阶段结束后结束游戏",
                            callbackDataId));
            return;
        }

        // The draw is read once from the game row and reused for the stored result and for judging
        // every bet.
        MlyxxGameExtraInfo mlyxxExtra = gameModel.toMlyxxExtra();
        // Result insert, account credits, bet updates and the game close all run under GameLock
        // for this uuid inside a single transaction, so a RuntimeException from any step undoes
        // the whole settlement.
        GameLock.syncCall(uuid, () -> transactionService.transactionalCall(() -> {
            //生成开奖结果
            ycGameService.createGameResult(uuid, mlyxxExtra.toResultJson());
            //转钱及其他
            gameExtModels.sort(Comparator.comparing(YcGameModel::getUserId));
            // The list is first sorted by user id, so account rows are updated in a fixed order on
            // every settlement.
            for (YcGameExtModel ycGameExtModel : gameExtModels) {
                Long betUserId = ycGameExtModel.getUserId();
                String betCash = ycGameExtModel.getBetCash();
                MlyxxPlayerExtraInfo mlyxxPlayerExtraInfo = ycGameExtModel.getMlyxxPlayerExtraInfo();
                // judge sets the player's result status from the draw; the transfer amount is then
                // derived from the same draw and the bet cash.
                mlyxxPlayerExtraInfo.judge(mlyxxExtra);
                YcResultStatus resultStatus = mlyxxPlayerExtraInfo.getResultStatus();
                String moneyTransfer = mlyxxPlayerExtraInfo.getMoneyTransfer(mlyxxExtra, betCash);

                // Only REVERT and WIN credit the account; LOSE needs no write because the stake
                // was already subtracted when the bet was placed.
                if (resultStatus == YcResultStatus.REVERT || resultStatus == YcResultStatus.WIN) {
                    AccountModel accountModel = accountService.queryAccount(betUserId);
                    String oldCash = accountModel.getCash();
                    String newCash = MoneyUtils.add(oldCash, moneyTransfer);

                    // Conditional update on the old balance: if the balance changed since it was
                    // read, this returns false and the throw rolls back every player settled so
                    // far.
                    if (!accountService.updateAccount(betUserId, newCash, oldCash))
                        throw new RuntimeException("更新用户账户失败");
                }
                //累计场次
                updatePlayCount(betUserId, resultStatus);

                // Version moves up by exactly one and the write succeeds only if the stored
                // version still equals oldVersion.
                Integer oldVersion = ycGameExtModel.getVersion();
                if (!ycGameService.updateExtraInfo(betUserId, uuid, mlyxxPlayerExtraInfo.toJson(), oldVersion + 1, oldVersion))
                    throw new RuntimeException("更新yc game extra info失败");
                //更新yc game bet状态
                if (!ycGameService.endGame(betUserId, uuid, resultStatus, moneyTransfer))
                    throw new RuntimeException("结束yc game bet失败");
            }

            //结束游戏,这里还需要编辑游戏状态的信息
            if (!gameService.endGame(uuid)) {
                // Closing the game row is the last write; failing here also rolls back all player
                // credits above.
                throw new RuntimeException("结束yc game失败");
            }
            //编辑游戏
            sender.editAsync(buildEditMessageForEnd(chatId, messageId, uuid));
        }));
        // Runs after the lock and transaction have finished, so it only happens once settlement
        // committed.
        sendReplyToEndGame(chatId, messageId, uuid);
    }

    /**
     * Rebuilds the whole end message from stored data; checkArgument throws
     * IllegalArgumentException when the game has no bets, and players are listed by bet row id
     * rather than the user-id order used in settlement.
     */
    private EditMessageText buildEditMessageForEnd(long chatId, int messageId, String uuidStr) {
        GameModel gameModel = gameService.queryByUuid(uuidStr);
        List<YcGameExtModel> gameModels = ycGameService.listAllByUuid(uuidStr);
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(gameModels), "下注信息为空");
        gameModels.sort(Comparator.comparing(YcGameModel::getId));

        EditMessageText editMessageText = new EditMessageText();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);

        String userEndListInfo = buildUserEndListInfo(gameModels, gameModel);

        List<YcResultModel> ycResultModels;
        // History is either global for this game type or limited to this chat, depending on system
        // config, and capped at getResultLimit() rows.
        if (sysConfigService.useGlobalHistory()) {
            ycResultModels = ycGameService.chooseLatestBetResult(gameType().getType(), getResultLimit());
        } else {
            ycResultModels = ycGameService.chooseLatestBetResult(gameType().getType(), Long.valueOf(chatId), getResultLimit());
        }
        // The count shown in the history header is the number of rows actually returned, so it can
        // be below 10 for new chats.
        int size = CollectionUtils.isEmpty(ycResultModels) ? 0 : ycResultModels.size();
        String resultsString = buildHistoryListInfo(ycResultModels);
        MlyxxGameExtraInfo mlyxxExtra = gameModel.toMlyxxExtra();
        String headInfo = mlyxxExtra.toDisplay();
        String newText = String.format(endTemplate,
                headInfo,
                userEndListInfo,
                size,
                resultsString,
                getAdvertiseLink()
        );
        editMessageText.setText(newText);
        // HTML parsing is why player names go through escapeHtml before being put in the text.
        editMessageText.setParseMode("HTML");
        editMessageText.setDisableWebPagePreview(disableWebPreview);
        editMessageText.setReplyMarkup(buildEndKeyBord());
        return editMessageText;
    }

    /**
     * Caps the history block at the last 10 results.
     */
    @Override
    protected int getResultLimit() {
        return 10;
    }

    /**
     * Ampersand is replaced first so entities produced by later replacements are not escaped
     * again; for example "a<b&c" becomes "a&lt;b&amp;c". Single quotes are left as they are.
     */
    private static String escapeHtml(String text) {
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    /**
     * Builds one block per player: a linked title and name, their picks or a "no choice" note,
     * then money lines that depend on the judged result status.
     */
    private String buildUserEndListInfo(List<YcGameExtModel> ycGameModels, GameModel gameModel) {
        MlyxxGameExtraInfo mlyxxExtra = gameModel.toMlyxxExtra();

        StringBuilder sb = new StringBuilder();
        for (YcGameExtModel ycGameModel : ycGameModels) {
            Long userId = ycGameModel.getUserId();
            String firstName = escapeHtml(StringUtils.defaultString(ycGameModel.getFirstName(), ""));
            String lastName = escapeHtml(StringUtils.defaultString(ycGameModel.getLastName(), ""));
            String title = ycGameModel.getTitle();
            // A player without a stored title gets one derived from their cached account balance.
            if (StringUtils.isBlank(title)) {
                AccountModel accountModel = accountService.queryAccountWithCache(userId);
                title = SystemTitle.getTitle(accountModel.getCash());
            }

            YcResultStatus resultStatus = ycGameModel.toResultStatus();

            sb.append(String.format("【%s】%s %s\n",
                    "<a href=\"" + gameLink + "\">" + title + "</a>",
                    firstName,
                    lastName
            ));
            MlyxxPlayerExtraInfo mlyxxPlayerExtraInfo = ycGameModel.getMlyxxPlayerExtraInfo();
            // notChooes is negated, so picks are shown only when the player made at least one.
            if (!mlyxxPlayerExtraInfo.notChooes()) {
                sb.append(mlyxxPlayerExtraInfo.toEndDisplay()).append("\n");
            } else {
                sb.append("未做出选择").append("\n");
            }

            String betCash = ycGameModel.getBetCash();
            // LOSE shows the stake struck through as negative, REVERT shows the stake refunded,
            // and every other status takes the win branch with stake returned, multiplier, type
            // and winnings.
            if (YcResultStatus.LOSE == resultStatus) {
                sb.append(String.format("押注(<b>输</b>)： <del>-$%s</del>\n",
                        MoneyUtils.formatMoney(betCash)));
            } else if (YcResultStatus.REVERT == resultStatus) {
                sb.append(String.format("押注(<b>回退</b>)： +$%s\n",
                        MoneyUtils.formatMoney(betCash)));
            } else {
                // The displayed winnings come from getWinMoneyTransfer, computed separately from
                // the getMoneyTransfer amount that was credited during settlement.
                String winMoney = mlyxxPlayerExtraInfo.getWinMoneyTransfer(mlyxxExtra, betCash);
                sb.append(String.format("押注(<b>返还</b>)： +$%s\n", MoneyUtils.formatMoney(betCash)));
                sb.append(String.format("倍率： %s倍\n", mlyxxExtra.getMulti(mlyxxPlayerExtraInfo.getChoose())));
                sb.append(String.format("类型： %s\n", mlyxxExtra.getType(mlyxxPlayerExtraInfo.getChoose())));
                sb.append(String.format("<b>赢</b>： +$%s\n", MoneyUtils.formatMoney(winMoney)));
            }
        }
        return sb.toString();
    }


    /**
     * Builds the in-game player list: same title and name line as the end block, followed by each
     * player's current pick display, with no money lines.
     */
    @Override
    protected String buildUserChooseListInfo(List<YcGameExtModel> ycGameModels) {
        StringBuilder sb = new StringBuilder();
        //拼接下注成员信息
        for (YcGameExtModel ycGameModel : ycGameModels) {
            Long userId = ycGameModel.getUserId();
            String firstName = escapeHtml(StringUtils.defaultString(ycGameModel.getFirstName(), ""));
            String lastName = escapeHtml(StringUtils.defaultString(ycGameModel.getLastName(), ""));
            String title = ycGameModel.getTitle();
            if (StringUtils.isBlank(title)) {
                AccountModel accountModel = accountService.queryAccountWithCache(userId);
                title = SystemTitle.getTitle(accountModel.getCash());
            }

            sb.append(String.format("【%s】%s %s\n",
                    "<a href=\"" + gameLink + "\">" + title + "</a>",
                    firstName,
                    lastName
            ));
            MlyxxPlayerExtraInfo mlyxxPlayerExtraInfo = ycGameModel.getMlyxxPlayerExtraInfo();
            String display = mlyxxPlayerExtraInfo.toDisplay();
            sb.append(display).append("\n");
        }
        return sb.toString();
    }

    /**
     * Produces three lines, where line i holds the i-th drawn symbol of every past result, oldest
     * first because results are sorted by ascending id; for example draws [鱼,虾,蟹] then [鸡,鸭,鼠]
     * give "🐠 🐔", "🦐 🐥" and "🦀 🐭". An empty or null list yields an empty string. The sort reorders
     * the caller's list in place.
     */
    @Override
    protected String buildHistoryListInfo(List<YcResultModel> ycResultModels) {
        String resultsString = "";
        if (CollectionUtils.isNotEmpty(ycResultModels)) {
            ycResultModels.sort(Comparator.comparing(YcResultModel::getId));
            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < 3; i++) {
                // Copied into an effectively final local so the lambda can read the loop index.
                int index = i;
                resultsString = ycResultModels.stream().map(x -> iconMap.get(x.getMlyxxResult().getResults().get(index))
                ).collect(Collectors.joining(" "));
                sb.append(resultsString);
                // Newline only between rows, so the block ends without a trailing newline.
                if (i != 2) {
                    sb.append("\n");
                }
            }
            resultsString = sb.toString();
        }
        return resultsString;
    }

    /**
     * 点击下注
     */
    @Override
    protected void handleCallBackOnBet(Update update, GameCallBackContext gameCallBackContext) {
        // Placing a bet always debits the account first; a player's first bet creates their bet
        // row and raises the participant count, while a later bet adds to the existing stake.
        UserModel userModel = gameCallBackContext.getUserModel();
        GameModel gameModel = gameCallBackContext.getGameModel();
        String realBetValue = gameCallBackContext.getRealBetValue();
        String callbackDataId = gameCallBackContext.getCallbackDataId();
        Long userId = userModel.getUserId();
        String uuid = gameModel.getUuid();

        try {
            // One-element array lets the lambda hand the total back out: it starts as this bet and
            // is replaced by the summed stake on a top-up.
            String[] totalBet = {realBetValue};
            transactionService.transactionalCall(() -> {
                // The balance loaded into the callback context is the compare value, so if it is
                // stale the update fails and the bet is rejected.
                String oldCash = userModel.getAccount().getCash();
                String newCash = MoneyUtils.subtract(oldCash, realBetValue);
                if (!accountService.updateAccount(userId, newCash, oldCash))
                    throw new RuntimeException("玩yc游戏更新账户余额失败，uuid = " + uuid + " userId = " + userId);
                YcGameModel ycGameModel = ycGameService.queryGameBet(userId, uuid);
                if (ycGameModel == null) {
                    // The limit is checked before inserting, and the participant update below is
                    // conditional on oldPart, so two concurrent first bets cannot both take the
                    // last slot.
                    if (gameModel.getParticipants() >= participantsLimit()) {
                        throw new RuntimeException("押注人数已经达到上限制");
                    }
                    //第一次下注
                    int oldPart = gameModel.getParticipants();
                    int newPart = oldPart + 1;

                    MlyxxPlayerExtraInfo init = MlyxxPlayerExtraInfo.init();
                    String chooesValue = init.toChoose();
                    String mlyxxExtraJson = init.toJson();
                    ycGameService.createGameBet(userId, uuid, chooesValue, realBetValue, mlyxxExtraJson);
                    // Requires the game to still be WAIT and the count to still equal oldPart;
                    // otherwise the throw rolls back the debit and the new bet row.
                    if (!gameService.updateStatusAndParticipants(uuid, GameStatus.WAIT, GameStatus.WAIT, newPart, oldPart)) {
                        throw new RuntimeException("当前yc游戏状态不为await状态或达到人数上限：" + uuid);
                    }
                } else {
                    //追加下注
                    String oldBetCash = ycGameModel.getBetCash();
                    String newBetCash = MoneyUtils.add(oldBetCash, realBetValue);
                    // Top-up is conditional on the stored stake still equalling oldBetCash; for
                    // example 100 stored plus a 50 bet writes 150 and the player is told 150.
                    if (!ycGameService.updateBetCashOnBetStage(userId, uuid, newBetCash, oldBetCash))
                        throw new RuntimeException("玩yc游戏追加更新赌注失败，uuid = " + uuid + " userId = " + userId);
                    totalBet[0] = newBetCash;
                }
            }); //end transaction

            // Answered only after the transaction commits; any exception in this method is logged
            // and swallowed, so a failed bet gets no answer and no message edit.
            sender.answer(
                    buildAnswer(String.format("下注成功\n您当前下注总额：\n$%s\n请在无人跟注6s后点击开始游戏！\n",
                                    MoneyUtils.formatMoney(totalBet[0])),
                            callbackDataId));
            //编辑信息
            InlineKeyboardMarkup replyMarkup = update.getCallbackQuery().getMessage().getReplyMarkup();
            Long chatId = update.getCallbackQuery().getMessage().getChatId();
            int messageId = update.getCallbackQuery().getMessage().getMessageId();
            // The current keyboard is passed along so the edited message keeps its buttons.
            sender.editAsync(buildEditMessageOnBet(chatId, messageId, uuid, replyMarkup));
        } catch (Exception e) {
            log.error("error occurs while handle callback for yc game bet: ", e);
        }
    }


    @Override
    protected void handleCallBackOnChoose(Update update, GameCallBackContext gameCallBackContext) {
        // Checks run in a fixed order: finished, not running, not a participant, window closed,
        // change limit, stage; each rejection answers the callback and returns without writing.
        GameModel gameModel = gameCallBackContext.getGameModel();
        String callbackDataId = gameCallBackContext.getCallbackDataId();
        String chooseValue = gameCallBackContext.getChooseValue();
        UserModel userModel = gameCallBackContext.getUserModel();
        Long userId = userModel.getUserId();
        String uuid = gameModel.getUuid();

        if (StringUtils.equals(gameModel.getStatus(), GameStatus.FINISHED.name())) {
            sender.answer(buildAnswer("游戏已经结束", callbackDataId));
            return;
        }
        if (!StringUtils.equals(gameModel.getStatus(), GameStatus.RUNNING.name())) {
            sender.answer(buildAnswer("游戏未开始", callbackDataId));
            return;
        }
        YcGameModel ycGameModel = ycGameService.queryGameBet(userId, uuid);
        if (ycGameModel == null) {
            sender.answer(
                    buildAnswer("您未参与到该游戏中，请先押注后再操作", callbackDataId));
            return;
        }
        Long modifyTime = gameModel.getModifyTime();
        long nowTime = System.currentTimeMillis();
        long timeElapsed = nowTime - modifyTime;
        // Picks are accepted only while elapsed time is below the limit; with a 30 s limit and
        // 12.5 s elapsed, countDown is (30000 - 12500) / 1000 = 17, truncated by integer division.
        if (timeElapsed >= chooseTimeLimitInSecond() * 1000L) {
            sender.answer(
                    buildAnswer("选择阶段已经结束，请尽快结算本局游戏", callbackDataId));
            return;
        }
        long countDown = (chooseTimeLimitInSecond() * 1000L - timeElapsed) / 1000L;

        //选择param最多只能更改30次
        Integer oldVersion = ycGameModel.getVersion();
        // The version goes up by one on each successful pick change, so once it reaches 30 no
        // further changes are accepted for this player.
        if (oldVersion >= 30) {
            sender.answer(
                    buildAnswer(String.format("选择最多只能更改%s次，此次更改失败", 30), callbackDataId));
            return;
        }
        // The first pick moves the bet from BET_FINISH to CHOOSE; if that conditional stage update
        // loses to another write the player is asked to retry, and rows already past BET_FINISH
        // skip it.
        if (StringUtils.equals(ycGameModel.getStage(), YcGameStage.BET_FINISH.name())
                && !ycGameService.updateStagesByUuid(userId, uuid, YcGameStage.CHOOSE, YcGameStage.BET_FINISH)) {
            sender.answer(buildAnswer("选择失败，请重试", callbackDataId));
            return;
        }
        //编辑信息: 追加选择
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        int messageId = update.getCallbackQuery().getMessage().getMessageId();
        MlyxxPlayerExtraInfo mlyxxPlayerExtraInfo = ycGameModel.getMlyxxPlayerExtraInfo();
        // The revert button calls retrieve on the pick list; any other value is added as a pick,
        // but only while fewer than three are held.
        if (ButtonMsg.MLYXX_REVERT.getValue().equals(chooseValue)) {
            mlyxxPlayerExtraInfo.retrieve();
        } else {
            if (mlyxxPlayerExtraInfo.chooseIsFull()) {
                sender.answer(buildAnswer("最多只能选择3个", callbackDataId));
                return;
            }

            mlyxxPlayerExtraInfo.addChoose(chooseValue);
        }

        try {
            String choose = mlyxxPlayerExtraInfo.toChoose();
            Integer newVersion = oldVersion + 1;
            // Picks and extra info are saved together, conditional on the version read above; a
            // lost race is logged and the method returns without answering or editing.
            if (!ycGameService.updateChooseAndExtraInfoOnChooseStage(userId, uuid, choose,
                    mlyxxPlayerExtraInfo.toJson(), newVersion, oldVersion))
                throw new RuntimeException("选择yc game失败");
        } catch (Exception e) {
            log.error("选择yc game(" + uuid + ")失败：", e);
            return;
        }
        // Edits the game message showing the remaining seconds computed before the write.
        sender.editAsync(buildEditMessage(chatId, messageId, uuid, String.valueOf(countDown)));
    }

    /**
     * Layout is two rows of three symbol buttons, one row with the revert button and a last row
     * with the end-game button.
     */
    @Override
    protected InlineKeyboardMarkup buildChooseKeyBord(String uuid) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        rowsInline.add(createButtonRow(
                ButtonMsg.MLYXX_FISH.generatePairWithUuid(uuid),
                ButtonMsg.MLYXX_SHRIMP.generatePairWithUuid(uuid),
                ButtonMsg.MLYXX_CRAB.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.MLYXX_DUCK.generatePairWithUuid(uuid),
                ButtonMsg.MLYXX_MOUSE.generatePairWithUuid(uuid),
                ButtonMsg.MLYXX_CHICKEN.generatePairWithUuid(uuid)
        ));
        rowsInline.add(
                createButtonRow(ButtonMsg.MLYXX_REVERT.generatePairWithUuid(uuid))
        );

        rowsInline.add(createButtonRow(ButtonMsg.END_GAME.generatePair(uuid)));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }



    @Override
    protected ButtonMsg chooseButton() {
        return ButtonMsg.MLYXX_CHICKEN;
    }

    @Override
    protected GameType gameType() {
        return GameType.MLYXX;
    }

    @Override
    public String command() {
        return "/mlyx";
    }

    @Override
    protected String chineseName() {
        return "马来版鱼虾蟹";
    }


    /**
     * Prints the offset plus 12, 36 and 170 times the three counts; with the values set here it
     * prints -816 + 324 + 324 + 170 = 2.0.
     */
    public static void main(String[] args) {
        double offset = -816;
        double countB = 27;
        double countC = 9;
        double countD = 1;
        System.out.println(offset + 12 * countB + 36 * countC + 170 * countD);
    }
}

/*
 * Runs a group-chat betting round on six animal symbols through a Telegram inline keyboard, on top
 * of the shared group-game base class. A round starts in extraProcess or preStartExtraProcess,
 * which send the game message and store a game record keyed by a fresh uuid and that message's id.
 * Bet callbacks take the stake from the player's account and create or top up a bet row. Choose
 * callbacks record the player's picks inside a time window. endGame settles every bet in one
 * transaction under a per-uuid lock, and each step rewrites the same game message.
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
import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.models.AccountModel;
import com.brabevia.game_bot.models.GameModel;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.models.YcGameExtModel;
import com.brabevia.game_bot.models.YcGameModel;
import com.brabevia.game_bot.models.YcResultModel;
import com.brabevia.game_bot.utils.GsonUtils;
import com.brabevia.game_bot.utils.MoneyUtils;
import com.brabevia.game_bot.utils.SystemTitle;
import com.brabevia.game_bot.utils.TgHtmlUtil;
import com.brabevia.game_bot.utils.UuidUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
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

@Component
public class YxxGameV2 extends BaseGameOnGroup implements Game {

    private static final Logger log = LoggerFactory.getLogger(YxxGameV2.class);

    /**
     * Maps each result symbol stored in a round's result list to the emoji shown in the history
     * block; buildHistoryListInfo is its only reader.
     */
    private static Map<String, String> iconMap = new HashMap<String, String>() {{
        put("鱼", "🐠");
        put("虾", "🦐");
        put("蟹", "🦀");
        put("鸭", "🐥");
        put("鼠", "🐭");
        put("鸡", "🐔");
    }};

    /**
     * HTML format string with five slots, filled in order by buildEditMessageForEnd: drawn result
     * display, per-player list, number of history rounds, history rows, and the advertise link.
     */
    private String endTemplate = "<b>『新版鱼虾蟹』</b> 本场结算\n\n开奖结果：\n%s\n\n玩家列表：\n%s\n最近%s场历史：\n%s\n\n『推送』 %s";

    /**
     * Starts a round from a plain chat message: sends the header with the common keyboard, then
     * stores the game record with the id of the message just sent, so later edits and callbacks
     * can find that message through the uuid carried in the button data.
     */
    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        Long chatId = update.getMessage().getChatId();
        // The uuid is generated before the keyboard is built because every button's callback data
        // embeds it and createGame stores the same value.
        String uuid = UuidUtils.generateUUID();
        User user = update.getMessage().getFrom();
        Long userId = user.getId();
        Locale lang = sysConfigService.getLang(userId, chatId);
        setHeaderInfo(responseMsg, lang);
        responseMsg.setReplyMarkup(buildCommonKeyBord(uuid, lang));
        Message send = sender.send(responseMsg);
        String extraInfos = MlyxxGameExtraInfo.init().toJson();
        Integer messageId = send.getMessageId();
        gameService.createGame(userId, uuid, gameType().getType(), extraInfos, chatId, messageId, lang);
    }

    /**
     * Variant used when the round is started from a callback. Sending and record creation run
     * inside one transactional call so a createGame failure rolls back the database side; any
     * failure is logged with the uuid and rethrown as an unchecked exception.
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
                String extraInfos = MlyxxGameExtraInfo.init().toJson();
                Message messageBody = sender.send(responseMsg);
                gameService.createGame(userId, uuid, gameType().getType(), extraInfos, chatId, messageBody.getMessageId(), locale);
            });
        } catch (Exception e) {
            log.error("error occurs while prestart game of uuid = " + uuid, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Settles a round when the end button is pressed. It refuses early settlement while the choose
     * window is still open and some player has no pick, then pays out, marks every bet and the
     * game as ended, and edits the message with the final text.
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
        // Early settlement is blocked only when both hold: elapsed time since the record's last
        // modification is within the choose limit, and some bet's choose value is blank or parses
        // to an empty JSON list. For example, with a 60 s limit, 20 s elapsed and one choose of
        // "[]", the player gets the wait answer; once 60 s have passed, settlement goes ahead
        // regardless of empty picks.
        if (elapsedTime <= chooseTimeLimitInSecond() * 1000L && gameExtModels.stream().map(YcGameModel::getChoose)
                .anyMatch(x -> StringUtils.isBlank(x) || ((List<?>) GsonUtils
                        .fromJson(new TypeToken<ArrayList<String>>() {
                        }.getType(), x)).isEmpty())) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.WAIT_FOR_EVERY_TO_END, lang), callbackDataId));
            return;
        }
        // The drawn result is read from the game record once, before the lock, and the same object
        // is used to judge every bet and to store the result row.
        MlyxxGameExtraInfo mlyxxExtra = gameModel.toMlyxxExtra();

        // The per-uuid lock serialises settlement of this round, and the inner transaction makes
        // the result row, all account credits, bet updates and the game end succeed or roll back
        // together; each false return from an update throws to force that rollback.
        GameLock.syncCall(uuid, () ->
            transactionService.transactionalCall(() -> {
                ycGameService.createGameResult(uuid, mlyxxExtra.toResultJson());
                // Sorting by user id makes every settlement update accounts and bet rows in the
                // same fixed order.
                gameExtModels.sort(Comparator.comparing(YcGameModel::getUserId));
                for (YcGameExtModel ycGameExtModel : gameExtModels) {
                    Long betUserId = ycGameExtModel.getUserId();
                    String betCash = ycGameExtModel.getBetCash();
                    MlyxxPlayerExtraInfo mlyxxPlayerExtraInfo = ycGameExtModel.getMlyxxPlayerExtraInfo();
                    // judge sets the player's result status from the drawn result; the status and
                    // money transfer below depend on this call having run first.
                    mlyxxPlayerExtraInfo.judge(mlyxxExtra);
                    YcResultStatus resultStatus = mlyxxPlayerExtraInfo.getResultStatus();

                    String moneyTransfer = mlyxxPlayerExtraInfo.getMoneyTransfer(mlyxxExtra, betCash);

                    // Only refunded and winning bets credit the account, because the stake was
                    // already taken when the bet was placed; a lost bet needs no account change.
                    // The expected old balance is passed with the new one, and a false return
                    // aborts the whole settlement.
                    if (YcResultStatus.REVERT == resultStatus || YcResultStatus.WIN == resultStatus) {
                        AccountModel accountModel = accountService.queryAccount(betUserId);
                        String oldCash = accountModel.getCash();
                        String newCash = MoneyUtils.add(oldCash, moneyTransfer);
                        if (!accountService.updateAccount(betUserId, newCash, oldCash)) {
                            throw new RuntimeException("更新用户账户失败");
                        }
                    }
                    updatePlayCount(betUserId, resultStatus);

                    // The bet row is written with version old+1 against the expected old version,
                    // so a concurrent choose that changed the row makes this update return false
                    // and roll back the settlement.
                    Integer oldVersion = ycGameExtModel.getVersion();
                    if (!ycGameService.updateExtraInfo(betUserId, uuid, mlyxxPlayerExtraInfo.toJson(), oldVersion + 1, oldVersion)) {
                        throw new RuntimeException("更新yc game extra info失败");
                    }
                    if (!ycGameService.endGame(betUserId, uuid, resultStatus, moneyTransfer)) {
                        throw new RuntimeException("结束yc game bet失败");
                    }
                }
                if (!gameService.endGame(uuid)) {
                    throw new RuntimeException("结束yc game失败");
                }
                // The final message edit is issued inside the transaction, after
                // gameService.endGame has succeeded.
                sender.editAsync(buildEditMessageForEnd(chatId, messageId, uuid));
            }));

        // Runs after the lock is released, also when settlement threw nothing but found nothing to
        // change.
        sendReplyToEndGame(chatId, messageId, uuid);
    }

    /**
     * Builds the final message text from fresh database reads: the game record for the drawn
     * result, all bets of the round sorted by record id, and up to getResultLimit recent results.
     * Throws IllegalArgumentException if the round has no bets.
     */
    private EditMessageText buildEditMessageForEnd(long chatId, int messageId, String uuidStr) {
        GameModel gameModel = gameService.queryByUuid(uuidStr);
        List<YcGameExtModel> gameModels = ycGameService.listAllByUuid(uuidStr);
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(gameModels), "下注信息为空");
        gameModels.sort(Comparator.comparing(YcGameModel::getId));

        EditMessageText editMessageText = new EditMessageText();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);
        Locale lang = getLang(uuidStr);
        String userEndListInfo = buildUserEndListInfo(gameModels, gameModel);
        List<YcResultModel> ycResultModels;
        // History comes either from all chats or only from this chat, depending on a system
        // setting; size is the actual count returned, so fewer than ten rounds show as a smaller
        // number in the template.
        if (sysConfigService.useGlobalHistory()) {
            ycResultModels = ycGameService.chooseLatestBetResult(gameType().getType(), getResultLimit());
        } else {
            ycResultModels = ycGameService.chooseLatestBetResult(gameType().getType(), chatId, getResultLimit());
        }
        int size = CollectionUtils.isEmpty(ycResultModels) ? 0 : ycResultModels.size();
        String resultsString = buildHistoryListInfo(ycResultModels, lang);

        MlyxxGameExtraInfo mlyxxExtra = gameModel.toMlyxxExtra();
        String headInfo = mlyxxExtra.toDisplay();
        String newText = String.format(endTemplate, headInfo, userEndListInfo, size, resultsString, getAdvertiseLink(lang));
        editMessageText.setText(newText);
        editMessageText.setParseMode("HTML");
        editMessageText.setDisableWebPagePreview(disableWebPreview);
        editMessageText.setReplyMarkup(buildEndKeyBord(lang));

        return editMessageText;
    }

    /**
     * Caps the history block at the last ten rounds.
     */
    @Override
    protected int getResultLimit() {
        return 10;
    }

    /**
     * Builds one block per bet: a title link with the escaped player name, the player's picks or a
     * no-choice line, then the money lines for the outcome. A blank stored title falls back to one
     * derived from the player's current cash, read through the cached account lookup.
     */
    private String buildUserEndListInfo(List<YcGameExtModel> ycGameModels, GameModel gameModel) {
        MlyxxGameExtraInfo mlyxxExtra = gameModel.toMlyxxExtra();
        StringBuilder sb = new StringBuilder();
        for (YcGameExtModel ycGameModel : ycGameModels) {
            Long userId = ycGameModel.getUserId();
            String firstName = StringUtils.defaultString(ycGameModel.getFirstName(), "");
            String lastName = StringUtils.defaultString(ycGameModel.getLastName(), "");
            String title = ycGameModel.getTitle();
            if (StringUtils.isBlank(title)) {
                AccountModel accountModel = accountService.queryAccountWithCache(userId);
                title = SystemTitle.getTitle(accountModel.getCash());
            }
            // Names and title are HTML-escaped because the message is sent with HTML parse mode
            // and these strings are inserted between tags.
            firstName = TgHtmlUtil.htmlEscape(firstName);
            lastName = TgHtmlUtil.htmlEscape(lastName);
            title = TgHtmlUtil.htmlEscape(title);

            YcResultStatus resultStatus = ycGameModel.toResultStatus();
            sb.append(String.format("【%s】%s %s\n", "<a href=\"" + gameLink + "\">" + title + "</a>", firstName, lastName));

            MlyxxPlayerExtraInfo mlyxxPlayerExtraInfo = ycGameModel.getMlyxxPlayerExtraInfo();
            if (!mlyxxPlayerExtraInfo.notChooes()) {
                sb.append(mlyxxPlayerExtraInfo.toEndDisplay()).append("\n");
            } else {
                sb.append("未做出选择").append("\n");
            }
            String betCash = ycGameModel.getBetCash();
            // Lost bets show the stake struck through as a minus, refunds show it as a plus, and
            // any other status is rendered as a win with the stake returned plus the multiplier,
            // type and winnings computed for the player's picks against the drawn result.
            if (YcResultStatus.LOSE == resultStatus) {
                sb.append(String.format("押注(<b>输</b>)： <del>-$%s</del>\n", MoneyUtils.formatMoney(betCash)));
            } else if (YcResultStatus.REVERT == resultStatus) {
                sb.append(String.format("押注(<b>回退</b>)： +$%s\n", MoneyUtils.formatMoney(betCash)));
            } else {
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
     * Builds the in-progress player list for bet and choose edits: same title and name line as the
     * end list, followed by the player's current picks display.
     */
    @Override
    protected String buildUserChooseListInfo(List<YcGameExtModel> ycGameModels, Locale locale) {
        StringBuilder sb = new StringBuilder();
        for (YcGameExtModel ycGameModel : ycGameModels) {
            Long userId = ycGameModel.getUserId();
            String firstName = StringUtils.defaultString(ycGameModel.getFirstName(), "");
            String lastName = StringUtils.defaultString(ycGameModel.getLastName(), "");
            String title = ycGameModel.getTitle();
            if (StringUtils.isBlank(title)) {
                AccountModel accountModel = accountService.queryAccountWithCache(userId);
                title = SystemTitle.getTitle(accountModel.getCash());
            }
            firstName = TgHtmlUtil.htmlEscape(firstName);
            lastName = TgHtmlUtil.htmlEscape(lastName);
            title = TgHtmlUtil.htmlEscape(title);

            sb.append(String.format("【%s】%s %s\n", "<a href=\"" + gameLink + "\">" + title + "</a>", firstName, lastName));

            MlyxxPlayerExtraInfo mlyxxPlayerExtraInfo = ycGameModel.getMlyxxPlayerExtraInfo();
            String display = mlyxxPlayerExtraInfo.toDisplay();
            sb.append(display).append("\n");
        }
        return sb.toString();
    }

    /**
     * Renders history as three text rows, one per symbol position, with rounds ordered by result
     * id so the oldest is leftmost. Each round's result list must hold at least three entries. For
     * example, rounds [鱼,虾,蟹] then [鸡,鸡,鼠] give rows "🐠 🐔", "🦐 🐔" and "🦀 🐭". A null or empty list
     * returns "".
     */
    @Override
    protected String buildHistoryListInfo(List<YcResultModel> ycResultModels, Locale locale) {
        String resultsString = "";
        if (CollectionUtils.isNotEmpty(ycResultModels)) {
            ycResultModels.sort(Comparator.comparing(YcResultModel::getId));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 3; i++) {
                // Copied into an effectively final variable so the stream lambda can use the loop
                // position.
                int index = i;
                resultsString = ycResultModels.stream().map(x -> iconMap.get(x.getMlyxxResult().getResults().get(index))).collect(Collectors.joining(" "));
                sb.append(resultsString);
                if (i != 2) {
                    sb.append("\n");
                }
            }
            resultsString = sb.toString();
        }
        return resultsString;
    }

    /**
     * Places or tops up a bet. Inside one transaction the stake is subtracted from the balance the
     * context already loaded, then either a new bet row is created and the participant count
     * raised by one, or the existing row's stake is increased. Any failure is only logged, so the
     * player gets no success answer and the message is not edited.
     */
    @Override
    protected void handleCallBackOnBet(Update update, GameCallBackContext gameCallBackContext) {
        UserModel userModel = gameCallBackContext.getUserModel();
        GameModel gameModel = gameCallBackContext.getGameModel();
        String realBetValue = gameCallBackContext.getRealBetValue();
        String callbackDataId = gameCallBackContext.getCallbackDataId();
        Long userId = userModel.getUserId();
        String uuid = gameModel.getUuid();
        Locale lang = gameModel.getLang();

        try {
            // One-element array so the lambda can report the total stake: the new stake for a
            // first bet, the summed stake for a top-up.
            String[] totalBet = new String[]{realBetValue};
            transactionService.transactionalCall(() -> {
                String oldCash = userModel.getAccount().getCash();
                String newCash = MoneyUtils.subtract(oldCash, realBetValue);
                if (!accountService.updateAccount(userId, newCash, oldCash)) {
                    throw new RuntimeException("玩yc游戏更新账户余额失败，uuid = " + uuid + " userId = " + userId);
                }
                YcGameModel ycGameModel = ycGameService.queryGameBet(userId, uuid);
                if (ycGameModel == null) {
                    // The limit answer is sent before throwing, because the throw rolls back the
                    // balance deduction and is then swallowed by the outer catch.
                    if (gameModel.getParticipants() >= participantsLimit()) {
                        sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.BET_LIMIT, lang), callbackDataId));
                        throw new RuntimeException("押注人数已经达到上限");
                    }
                    int oldPart = gameModel.getParticipants();
                    int newPart = oldPart + 1;
                    MlyxxPlayerExtraInfo init = MlyxxPlayerExtraInfo.init();
                    String chooesValue = init.toChoose();
                    String mlyxxExtraJson = init.toJson();
                    ycGameService.createGameBet(userId, uuid, chooesValue, realBetValue, mlyxxExtraJson);
                    // The participant count is updated against the old count with the status
                    // required to stay WAIT, so a concurrent join or a round that has left WAIT
                    // makes this return false and rolls back both the new bet row and the
                    // deduction.
                    if (!gameService.updateStatusAndParticipants(uuid, GameStatus.WAIT, GameStatus.WAIT, newPart, oldPart)) {
                        throw new RuntimeException("当前yc游戏状态不为await状态或达到人数上限：" + uuid);
                    }
                } else {
                    String oldBetCash = ycGameModel.getBetCash();
                    String newBetCash = MoneyUtils.add(oldBetCash, realBetValue);
                    // The top-up is written against the old stake, so two overlapping top-ups
                    // cannot both apply to the same value.
                    if (!ycGameService.updateBetCashOnBetStage(userId, uuid, newBetCash, oldBetCash)) {
                        throw new RuntimeException("玩yc游戏追加更新赌注失败，uuid = " + uuid + " userId = " + userId);
                    }
                    totalBet[0] = newBetCash;
                }
            });
            sender.answer(buildAnswer(String.format(I18nUtils.getMessage(LanCode.BET_SUCCESS, lang), MoneyUtils.formatMoney(totalBet[0])), callbackDataId));
            InlineKeyboardMarkup replyMarkup = update.getCallbackQuery().getMessage().getReplyMarkup();
            Long chatId = update.getCallbackQuery().getMessage().getChatId();
            int messageId = update.getCallbackQuery().getMessage().getMessageId();
            sender.editAsync(buildEditMessageOnBet(chatId, messageId, uuid, replyMarkup, lang));
        } catch (Exception e) {
            log.error("error occurs while handle callback for yc game bet: ", e);
        }
    }

    /**
     * Records or withdraws a pick. Checks run in order: game finished, game not running, player
     * has no bet, choose window over, change cap reached. Only then is the bet moved into the
     * choose stage, the pick applied and saved, and the message edited with the remaining seconds.
     */
    @Override
    protected void handleCallBackOnChoose(Update update, GameCallBackContext gameCallBackContext) {
        GameModel gameModel = gameCallBackContext.getGameModel();
        Locale lang = gameModel.getLang();
        String callbackDataId = gameCallBackContext.getCallbackDataId();
        String chooseValue = gameCallBackContext.getChooseValue();
        UserModel userModel = gameCallBackContext.getUserModel();
        Long userId = userModel.getUserId();
        String uuid = gameModel.getUuid();

        if (StringUtils.equals(gameModel.getStatus(), GameStatus.FINISHED.name())) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.GAME_FINISHED, lang), callbackDataId));
        } else {
            if (!StringUtils.equals(gameModel.getStatus(), GameStatus.RUNNING.name())) {
                sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.GAME_NOT_RUN, lang), callbackDataId));
            } else {

                YcGameModel ycGameModel = ycGameService.queryGameBet(userId, uuid);
                if (ycGameModel == null) {
                    sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.NOT_IN_GAME, lang), callbackDataId));
                } else {
                    Long modifyTime = gameModel.getModifyTime();
                    long nowTime = System.currentTimeMillis();
                    long timeElapsed = nowTime - modifyTime;
                    if (timeElapsed >= chooseTimeLimitInSecond() * 1000L) {
                        sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.ALREADY_END, lang), callbackDataId));
                    } else {
                        // Whole seconds left, rounded down; for example a 60 s limit with 12,500
                        // ms elapsed gives (60000 − 12500) / 1000 = 47.
                        long countDown = (chooseTimeLimitInSecond() * 1000L - timeElapsed) / 1000L;
                        Integer oldVersion = ycGameModel.getVersion();
                        // Each saved change raises the bet row's version by one, so refusing once
                        // the version reaches 30 caps how many changes a player can make in a
                        // round.
                        if (oldVersion >= 30) {
                            sender.answer(buildAnswer(String.format(I18nUtils.getMessage(LanCode.ONLY_CHOOSE_LIMIT, lang), 30), callbackDataId));
                        } else {
                            // The first pick moves the bet from the finished-betting stage to the
                            // choose stage; if that conditional update fails the player gets a
                            // failure answer and nothing is saved.
                            if (StringUtils.equals(ycGameModel.getStage(), YcGameStage.BET_FINISH.name())) {
                                if (!ycGameService.updateStagesByUuid(userId, uuid, YcGameStage.CHOOSE, YcGameStage.BET_FINISH)) {
                                    sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.CHOOSE_FAILED, lang), callbackDataId));
                                    return;
                                }
                            }
                            Long chatId = update.getCallbackQuery().getMessage().getChatId();
                            int messageId = update.getCallbackQuery().getMessage().getMessageId();
                            MlyxxPlayerExtraInfo mlyxxPlayerExtraInfo = ycGameModel.getMlyxxPlayerExtraInfo();
                            // The revert button calls retrieve on the player's picks; any other
                            // value is added as a new pick unless chooseIsFull already reports the
                            // player's picks as full.
                            if (ButtonMsg.MLYXX_REVERT.getValue().equals(chooseValue)) {
                                mlyxxPlayerExtraInfo.retrieve();
                            } else {
                                if (mlyxxPlayerExtraInfo.chooseIsFull()) {
                                    sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.MLYXX_OVER_CHOOSE, lang), callbackDataId));
                                    return;
                                }
                                mlyxxPlayerExtraInfo.addChoose(chooseValue);
                            }
                            try {
                                String choose = mlyxxPlayerExtraInfo.toChoose();
                                Integer newVersion = oldVersion + 1;
                                // Picks and extra info are saved with version old+1 against the
                                // expected old version; on a concurrent change the update returns
                                // false, the error is logged and the message is left unedited.
                                if (!ycGameService.updateChooseAndExtraInfoOnChooseStage(userId, uuid, choose, mlyxxPlayerExtraInfo.toJson(), newVersion, oldVersion)) {
                                    throw new RuntimeException("选择yc game失败");
                                }
                            } catch (Exception e) {
                                log.error("选择yc game(" + uuid + ")失败：", e);
                                return;
                            }

                            sender.editAsync(buildEditMessage(chatId, messageId, uuid, String.valueOf(countDown)));
                        }
                    }
                }
            }
        }
    }

    /**
     * Choose keyboard: two rows of three symbol buttons, a row with the revert button, and an
     * end-game row whose label adds the localized settle text; every button's data carries the
     * round uuid.
     */
    @Override
    protected InlineKeyboardMarkup buildChooseKeyBord(String uuid, Locale locale) {
        final InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();

        final List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();

        rowsInline.add(createButtonRow(
                ButtonMsg.MLYXX_FISH.generatePairWithUuid(uuid),
                ButtonMsg.MLYXX_SHRIMP.generatePairWithUuid(uuid),
                ButtonMsg.MLYXX_CRAB.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(
                ButtonMsg.MLYXX_DUCK.generatePairWithUuid(uuid),
                ButtonMsg.MLYXX_MOUSE.generatePairWithUuid(uuid),
                ButtonMsg.MLYXX_CHICKEN.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(ButtonMsg.MLYXX_REVERT.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.END_GAME.generatePair(ButtonMsg.END_GAME.getName() + I18nUtils.getMessage(LanCode.SETTLE_GAME, locale), uuid)));
        inlineKeyboardMarkup.setKeyboard(rowsInline);

        return inlineKeyboardMarkup;
    }

    @Override
    protected ButtonMsg chooseButton() {
        return ButtonMsg.MLYXX_CHICKEN;
    }

    /**
     * Game type stored on new game records and used to select this game's rows in the history
     * queries.
     */
    @Override
    protected GameType gameType() {
        return GameType.MLYXX;
    }
}

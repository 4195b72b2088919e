/*
 * Runs a three-dice betting round in a Telegram group chat. It builds the betting keyboard and
 * lists each player's pick while bets are open. When the round is ended, it sends three dice,
 * settles every bet, and edits the game message to show the result, each player's outcome and a
 * history board. A per-uuid lock from tryLock/unlock guards both pick callbacks and ending, and
 * each path rechecks the game's end flag after taking the lock, so a finished round is never
 * changed again. Settlement stores the result first, then credits balances, writes each bet's
 * status, marks the game ended and only then renders the message from those stored rows.
 */
package com.brabevia.game_bot.games.impl;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Uninterruptibles;
import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.enums.GameType;
import com.brabevia.game_bot.enums.YcResultStatus;
import com.brabevia.game_bot.games.Game;
import com.brabevia.game_bot.games.context.GameCallBackContext;
import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.models.AccountModel;
import com.brabevia.game_bot.models.GameModel;
import com.brabevia.game_bot.models.YcGameExtModel;
import com.brabevia.game_bot.models.YcGameModel;
import com.brabevia.game_bot.models.YcResultModel;
import com.brabevia.game_bot.models.result.DiceResult;
import com.brabevia.game_bot.utils.DiceUtils;
import com.brabevia.game_bot.utils.MoneyUtils;
import com.brabevia.game_bot.utils.RetryUtil;
import com.brabevia.game_bot.utils.SystemTitle;
import com.brabevia.game_bot.utils.TgHtmlUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.updatingmessages.EditMessageText;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardButton;

/**
 * A Spring component that takes its services (accountService, gameService, ycGameService, sender
 * and others) from BaseGameOnGroup and supplies the dice-specific keyboard, texts and settlement.
 */
@Component
public class DiceGame extends BaseGameOnGroup implements Game {


    /**
     * Builds one line per bet: the localized COMMON_TITLE template filled with gameLink, title,
     * first and last name, followed by the pick as shown by DiceUtils.toDisplay.
     */
    @Override
    protected String buildUserChooseListInfo(List<YcGameExtModel> gameModels, Locale lang) {
        StringBuilder sb = new StringBuilder();
        for(YcGameExtModel gameModel : gameModels) {
            Long userId = gameModel.getUserId();
            // Null names become "" before escaping, so the format never prints "null".
            String firstName = StringUtils.defaultString(gameModel.getFirstName(), "");
            String lastName = StringUtils.defaultString(gameModel.getLastName(), "");
            String title = gameModel.getTitle();
            // A blank stored title falls back to a title derived from the player's cached cash
            // balance; escaping comes after this, so both kinds of title are HTML-escaped.
            if(StringUtils.isBlank(title)) {
                AccountModel accountModel = accountService.queryAccountWithCache(userId);
                title = SystemTitle.getTitle(accountModel.getCash());
            }
            title = TgHtmlUtil.htmlEscape(title);
            firstName = TgHtmlUtil.htmlEscape(firstName);
            lastName = TgHtmlUtil.htmlEscape(lastName);
            sb.append(String.format(I18nUtils.getMessage(LanCode.COMMON_TITLE, lang), gameLink, title, firstName, lastName))
                    .append(DiceUtils.toDisplay(gameModel.getChoose(), lang))
                    .append("\n");
        }
        return sb.toString();
    }

    /**
     * Returns "" for a null or empty list, so the end message then shows an empty history.
     */
    @Override
    protected String buildHistoryListInfo(List<YcResultModel> ycResultModels, Locale lang) {
        String resultsString = "";
        if(CollectionUtils.isNotEmpty(ycResultModels)) {
            // Sorts the caller's list in place by ascending id, so sums read oldest to newest and
            // the last ten entries are the most recent rounds.
            ycResultModels.sort(Comparator.comparing(YcResultModel::getId));
            resultsString = ycResultModels.stream().map(x -> x.getDiceResult().getSum()).map(String::valueOf)
                    .collect(Collectors.joining(" "));
            List<List<String>> resultsList = ycResultModels.stream().map(x -> x.getDiceResult().getResults())
                    .collect(Collectors.toList());
            // 拆分
            StringBuilder sb = new StringBuilder();
            sb.append(resultsString).append("\n");
            sb.append("-----").append("\n");
            // With 12 results, subList(2, 12) keeps indexes 2 to 11; with 10 or fewer, every
            // result is used.
            List<List<String>> latestTen;
            if(resultsList.size() <= 10) {
                latestTen = resultsList;
            }else {
                latestTen = resultsList.subList(resultsList.size() - 10, resultsList.size());
            }
            // For each non-number choice, writes one row with one mark per recent round: ▪️ when
            // that round's result list contains the choice, ▫️ otherwise.
            DiceUtils.toNoneNumChooseList().forEach(chooseValue -> {
               sb.append(DiceUtils.translateChoose(chooseValue, lang)).append(": ")
                       .append(latestTen.stream().map(list -> list.contains(chooseValue) ? "▪️" : "▫️").collect(Collectors.joining(" ")))
                       .append("\n");
            });
            // Drops the newline after the last row, so the board does not end with a blank line.
            sb.deleteCharAt(sb.length()-1);
            resultsString = sb.toString();
        }
        return resultsString;
    }

    /**
     * Another thread already holding the lock for this uuid makes the click return silently
     * without being processed.
     */
    @Override
    protected void handleCallBackOnChoose(Update update, GameCallBackContext gameCallBackContext) {
        String uuid = gameCallBackContext.getGameModel().getUuid();
        if(!tryLock(uuid)) {return; }
        try {
            // 判断游戏是否结束
            if(gameService.queryByUuid(uuid).isEnd()) {return;}
            super.handleCallBackOnChoose(update, gameCallBackContext);
        }finally {
            unlock(uuid);
        }
    }

    @Override
    protected void endGame(String uuid, List<YcGameExtModel> gameExtModels, Update update) {
        // The chat and message come from the pressed button's message, which is the game message
        // that gets edited at the end.
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        Integer messageId = update.getCallbackQuery().getMessage().getMessageId();
        // When two end presses race, only the one that gets the lock settles; the other returns at
        // once.
        if(!tryLock(uuid)) {return; }
        try {
            // 判断游戏是否结束
            GameModel gameModel = gameService.queryByUuid(uuid);
            // An early return here still releases the lock in the finally block. Because the
            // method returns, the activity message after the finally block is skipped.
            if(gameModel.isEnd()) {return;}
            Locale lang = gameModel.getLang();
            // 发送三个游戏骰子动画，并获取结果
            List<Integer> diceValues = RetryUtil
                    .executeWithDefaultRetry(() -> sender.sendDices(3, chatId));
            // 等5s
            Uninterruptibles.sleepUninterruptibly(5, TimeUnit.SECONDS);
            // Dice sending and the wait run outside this call. Each failed write below throws a
            // RuntimeException out of it, so no later bet and no game end are written for that
            // attempt.
            transactionService.transactionalCall(() -> {
                // The result is stored as JSON before any bet is settled; later history queries
                // read it back through getDiceResult.
                DiceResult diceResult = DiceUtils.generate(diceValues);
                ycGameService.createGameResult(uuid, diceResult.toJson());
                // 玩家id 排序
                gameExtModels.sort(Comparator.comparing(YcGameModel::getUserId));
                for (YcGameExtModel ycGameExtModel : gameExtModels) {
                    Long betUserId = ycGameExtModel.getUserId();
                    String betCash = ycGameExtModel.getBetCash();
                    String choose = ycGameExtModel.getChoose();
                    YcResultStatus resultStatus;
                    String moneyTransfer;
                    // A bet with no pick is reverted and its stake returned unchanged.
                    if(StringUtils.isBlank(choose)) {
                        resultStatus = YcResultStatus.REVERT;
                        moneyTransfer = betCash;
                    }else if(diceResult.contains(choose)) {
                        resultStatus = YcResultStatus.WIN;
                        moneyTransfer = MoneyUtils.discountMoney(
                                MoneyUtils.multiplyDecimal(betCash,  DiceUtils.getMulti(choose)),
                                "0.05"
                        ).getLeft();
                    }else {
                        // A loss records the stake as the amount; no balance change is made for it
                        // here.
                        resultStatus = YcResultStatus.LOSE;
                        moneyTransfer = betCash;
                    }
                    // Only reverted and winning bets add moneyTransfer to the player's balance.
                    if(resultStatus == YcResultStatus.REVERT || resultStatus == YcResultStatus.WIN) {
                        // 账户
                        AccountModel accountModel = accountService.queryAccount(betUserId);
                        // 增加用户余额
                        String oldCash = accountModel.getCash();
                        String newCash = MoneyUtils.add(oldCash, moneyTransfer);
                        // The new balance is written together with the cash value read just
                        // before; a false return aborts settlement with an exception.
                        if(!accountService.updateAccount(betUserId, newCash, oldCash)) {
                            throw new RuntimeException("更新用户账户失败");
                        }
                    }

                    // 增加局数
                    updatePlayCount(betUserId, resultStatus);
                    // 结束yc游戏投注
                    if(!ycGameService.endGame(betUserId, uuid, resultStatus, moneyTransfer)) {
                        throw new RuntimeException("结束yc game bet失败");
                    }
                }
                // Setting the game's end flag is what later isEnd() checks in both callbacks rely
                // on.
                if(!gameService.endGame(uuid)) {
                    throw new RuntimeException("结束yc game失败");
                }
                // Built only after every bet row is written, because buildEditMessageForEnd
                // reloads the bets from ycGameService.
                sender.editSync(buildEditMessageForEnd(chatId, messageId, uuid, diceResult, lang));
            });

            // Sent while still holding the lock, after the settlement call has returned.
            sendReplyToEndGame(chatId, messageId, uuid);
        }finally {
            unlock(uuid);
        }
        // 群游戏活跃
        sendGameActivity(chatId, messageId, uuid);
    }


    /**
     * Reloads all bets for the round, sorted by id so players appear in betting order. An empty
     * list makes Preconditions throw IllegalArgumentException.
     */
    private EditMessageText buildEditMessageForEnd(long chatId, int messageId, String uuidStr, DiceResult result,
                                                   Locale lang) {
        List<YcGameExtModel> gameModels = ycGameService.listAllByUuid(uuidStr);
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(gameModels), "下注信息为空");
        gameModels.sort(Comparator.comparing(YcGameModel::getId));
        EditMessageText editMessageText = new EditMessageText();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);
        String userEndListInfo = buildUserEndListInfo(gameModels, lang);
        List<YcResultModel> ycResultModels;
        // 如果使用全局历史，则使用全局历史，否则使用本群历史
        if(sysConfigService.useGlobalHistory()) {
            ycResultModels = ycGameService.chooseLatestBetResult(gameType().getType(), getResultLimit());
        }else {
            ycResultModels = ycGameService.chooseLatestBetResult(gameType().getType(), chatId, getResultLimit());
        }
        // The count shown in the template is 0 when no history came back, matching the "" board.
        int size = CollectionUtils.isEmpty(ycResultModels) ? 0 : ycResultModels.size();
        String resultsString = buildHistoryListInfo(ycResultModels, lang);
        StringBuilder sb = new StringBuilder();
        sb.append(I18nUtils.getMessage(LanCode.RESULT, lang))
                .append(result.generateHeadInfo(lang))
                .append("\n");
        // END_TEMPLATE is filled in order with the game name, the result header, the player
        // outcomes, the history count, the history board and the advertise link.
        editMessageText.setText(String.format(I18nUtils.getMessage(LanCode.END_TEMPLATE, lang),
                chineseName(lang), sb, userEndListInfo, size,
                resultsString, getAdvertiseLink(lang)));
        // HTML parse mode works because the names and titles placed in the text were escaped
        // beforehand.
        editMessageText.setParseMode("HTML");
        editMessageText.setDisableWebPagePreview(disableWebPreview);
        editMessageText.setReplyMarkup(buildEndKeyBord(lang));
        return editMessageText;
    }


    /**
     * Uses the same header as buildUserChooseListInfo, but shows the pick through translateChoose
     * and adds lines for the outcome stored at settlement.
     */
    private String buildUserEndListInfo(List<YcGameExtModel> gameModels, Locale lang) {
        StringBuilder sb = new StringBuilder();
        for(YcGameExtModel gameModel : gameModels) {
            Long userId = gameModel.getUserId();
            String firstName = StringUtils.defaultString(gameModel.getFirstName(), "");
            String lastName = StringUtils.defaultString(gameModel.getLastName(), "");
            String title = gameModel.getTitle();
            if(StringUtils.isBlank(title)) {
                AccountModel accountModel = accountService.queryAccountWithCache(userId);
                title = SystemTitle.getTitle(accountModel.getCash());
            }
            title = TgHtmlUtil.htmlEscape(title);
            firstName = TgHtmlUtil.htmlEscape(firstName);
            lastName = TgHtmlUtil.htmlEscape(lastName);
            String chooseDisplay =  DiceUtils.translateChoose(gameModel.getChoose(), lang);
            String moneyTransfer = gameModel.getMoneyTransfer();
            // The stored status code is mapped back to a YcResultStatus. A status other than LOSE,
            // WIN or REVERT adds no outcome line.
            YcResultStatus resultStatus = YcResultStatus.fromCode(gameModel.getResultStatus());
            sb.append(String.format(I18nUtils.getMessage(LanCode.COMMON_TITLE, lang), gameLink, title, firstName, lastName))
                    .append(chooseDisplay)
                    .append("\n");
            // A loss shows the stake, a win shows the multiplier and then the credited payout, and
            // a revert shows the returned stake passed through wrapWin.
            if (YcResultStatus.LOSE == resultStatus) {
                sb.append(String.format(I18nUtils.getMessage(LanCode.BOLD_LOSE_TEMPLATE, lang),
                        MoneyUtils.formatMoney(moneyTransfer)))
                        .append("\n");
            }else if(YcResultStatus.WIN == resultStatus) {
                sb.append(String.format(I18nUtils.getMessage(LanCode.MULTIPLIER_TEMPLATE, lang),
                        DiceUtils.getMulti(gameModel.getChoose()))).append("\n");
                sb.append(String.format(I18nUtils.getMessage(LanCode.BOLD_WIN_TEMPLATE, lang),
                        MoneyUtils.formatMoney(moneyTransfer)))
                        .append("\n");
            }else if(YcResultStatus.REVERT == resultStatus) {
                sb.append(String.format(I18nUtils.getMessage(LanCode.BET_REVOKE_TEMPLATE, lang),
                        MoneyUtils.wrapWin(MoneyUtils.formatMoney(moneyTransfer))))
                        .append("\n");
            }
        }
        return sb.toString();
    }


    /**
     * Builds eight rows: totals 3 to 10, totals 11 to 18, the four single big/small/odd/even bets,
     * four combined bets, three special bets, single-face bets for 1 to 3 and 4 to 6, and an
     * end-game button. Total buttons carry no localized label, while the others take their label
     * from I18nUtils for the game's language.
     */
    @Override
    protected InlineKeyboardMarkup buildChooseKeyBord(String uuid, Locale lang) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        // 第一行 点数 3~10
        rowsInline.add(createButtonRow(ButtonMsg.DICE_THREE.generatePairWithUuid(uuid),
                ButtonMsg.DICE_FOUR.generatePairWithUuid(uuid),
                ButtonMsg.DICE_FIVE.generatePairWithUuid(uuid),
                ButtonMsg.DICE_SIX.generatePairWithUuid(uuid),
                ButtonMsg.DICE_SEVEN.generatePairWithUuid(uuid),
                ButtonMsg.DICE_EIGHT.generatePairWithUuid(uuid),
                ButtonMsg.DICE_NINE.generatePairWithUuid(uuid),
                ButtonMsg.DICE_TEN.generatePairWithUuid(uuid)));
        // 第二行 点数 11~18
        rowsInline.add(createButtonRow(ButtonMsg.DICE_ELEVEN.generatePairWithUuid(uuid),
                ButtonMsg.DICE_TWELVE.generatePairWithUuid(uuid),
                ButtonMsg.DICE_THIRTEEN.generatePairWithUuid(uuid),
                ButtonMsg.DICE_FOURTEEN.generatePairWithUuid(uuid),
                ButtonMsg.DICE_FIFTEEN.generatePairWithUuid(uuid),
                ButtonMsg.DICE_SIXTEEN.generatePairWithUuid(uuid),
                ButtonMsg.DICE_SEVENTEEN.generatePairWithUuid(uuid),
                ButtonMsg.DICE_EIGHTEEN.generatePairWithUuid(uuid)));
        // 第三行 大小单双
        rowsInline.add(createButtonRow(
                ButtonMsg.DICE_BIG.generatePairWithUuid(I18nUtils.getMessage(LanCode.LUCKY_BIG, lang), uuid),
                ButtonMsg.DICE_SMALL.generatePairWithUuid(I18nUtils.getMessage(LanCode.LUCKY_SMALL, lang), uuid),
                ButtonMsg.DICE_ODD.generatePairWithUuid(I18nUtils.getMessage(LanCode.LUCKY_ODD, lang), uuid),
                ButtonMsg.DICE_EVEN.generatePairWithUuid(I18nUtils.getMessage(LanCode.LUCKY_EVEN, lang), uuid)));
        // 第四行 多组合
        rowsInline.add(createButtonRow(
                ButtonMsg.DICE_SMALL_ODD.generatePairWithUuid(I18nUtils.getMessage(LanCode.LUCKY_SMALL_ODD, lang), uuid),
                ButtonMsg.DICE_SMALL_EVEN.generatePairWithUuid(I18nUtils.getMessage(LanCode.LUCKY_SMALL_EVEN, lang), uuid),
                ButtonMsg.DICE_BIG_ODD.generatePairWithUuid(I18nUtils.getMessage(LanCode.LUCKY_BIG_ODD, lang), uuid),
                ButtonMsg.DICE_BIG_EVEN.generatePairWithUuid(I18nUtils.getMessage(LanCode.LUCKY_BIG_EVEN, lang), uuid)));
        // 第五行 BZ、SZ、DZ
        rowsInline.add(createButtonRow(
                ButtonMsg.DICE_BZ.generatePairWithUuid(I18nUtils.getMessage(LanCode.LUCKY_BZ, lang), uuid),
                ButtonMsg.DICE_SZ.generatePairWithUuid(I18nUtils.getMessage(LanCode.LUCKY_SZ, lang), uuid),
                ButtonMsg.DICE_DZ.generatePairWithUuid(I18nUtils.getMessage(LanCode.LUCKY_DZ, lang), uuid)));
        // 第六行 单个骰子 -- 1,2,3
        rowsInline.add(createButtonRow(
                ButtonMsg.DICE_HAS_1.generatePairWithUuid(
                        I18nUtils.getMessage(LanCode.DICE_HAS_1, lang), uuid),
                ButtonMsg.DICE_HAS_2.generatePairWithUuid(
                        I18nUtils.getMessage(LanCode.DICE_HAS_2, lang), uuid),
                ButtonMsg.DICE_HAS_3.generatePairWithUuid(
                        I18nUtils.getMessage(LanCode.DICE_HAS_3, lang), uuid)
        ));
        // 第七行 单个骰子 -- 4,5,6
        rowsInline.add(createButtonRow(
                ButtonMsg.DICE_HAS_4.generatePairWithUuid(
                        I18nUtils.getMessage(LanCode.DICE_HAS_4, lang), uuid),
                ButtonMsg.DICE_HAS_5.generatePairWithUuid(
                        I18nUtils.getMessage(LanCode.DICE_HAS_5, lang), uuid),
                ButtonMsg.DICE_HAS_6.generatePairWithUuid(
                        I18nUtils.getMessage(LanCode.DICE_HAS_6, lang), uuid)
        ));
        // 第八行 end game
        rowsInline.add(createButtonRow(ButtonMsg.END_GAME.generatePair(
                ButtonMsg.END_GAME.getName()+I18nUtils.getMessage(LanCode.SETTLE_GAME, lang), uuid
        )));
        // Every button carries the game uuid in its pair, so the callback can find the round it
        // belongs to.
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    @Override
    protected ButtonMsg chooseButton() {
        return ButtonMsg.DICE_SZ;
    }

    /**
     * This type filters the history queries used when the round's end message is built.
     */
    @Override
    protected GameType gameType() {
        return GameType.DICES;
    }

    /**
     * Appends a space and the same surrogate-pair character three times to the base class's
     * localized name; the result is the first argument of END_TEMPLATE.
     */
    @Override
    protected String chineseName(Locale locale) {
        return super.chineseName(locale) + " \uD83C\uDFB2 \uD83C\uDFB2 \uD83C\uDFB2";
    }
}

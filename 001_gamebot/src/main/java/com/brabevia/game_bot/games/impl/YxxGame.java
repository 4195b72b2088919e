/*
 * Runs a Telegram group betting round in which each player picks one of six animals and three
 * animals are then drawn at random. Before settlement, the choice keyboard and the list of player
 * picks are built through base-class hooks. endGame draws the three results and then, under
 * GameLock for the round uuid and one transaction, saves them as JSON, settles every bet, closes
 * the game, edits the group message and sends a reply. iconMap and lanCodeMap share the same six
 * keys, which are also the strings stored as choices and results, and animals is filled from those
 * keys at construction.
 */
package com.brabevia.game_bot.games.impl;

import com.google.common.base.Preconditions;
import com.google.gson.JsonArray;
import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.enums.GameType;
import com.brabevia.game_bot.enums.YcResultStatus;
import com.brabevia.game_bot.games.Game;
import com.brabevia.game_bot.games.lock.GameLock;
import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.models.AccountModel;
import com.brabevia.game_bot.models.YcGameExtModel;
import com.brabevia.game_bot.models.YcGameModel;
import com.brabevia.game_bot.models.YcResultModel;
import com.brabevia.game_bot.utils.MoneyUtils;
import com.brabevia.game_bot.utils.RetryUtil;
import com.brabevia.game_bot.utils.SystemTitle;
import com.brabevia.game_bot.utils.TgHtmlUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.updatingmessages.EditMessageText;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardButton;

@Component
public class YxxGame extends BaseGameOnGroup implements Game {


    /**
     * Each key is the animal string stored as a choice or result; the value is the icon printed
     * after it. A key missing here prints "null".
     */
    private Map<String, String> iconMap = new HashMap<String, String>() {{
        this.put("鱼", "\uD83D\uDC20");
        this.put("虾", "\uD83E\uDD90");
        this.put("蟹", "\uD83E\uDD80");
        this.put("鸭", "\uD83D\uDC25");
        this.put("鼠", "\uD83D\uDC2D");
        this.put("鸡", "\uD83D\uDC14");
    }};

    /**
     * Maps the same keys to their i18n codes; a choice outside these keys would pass a null
     * LanCode to I18nUtils.
     */
    private Map<String, LanCode> lanCodeMap = new HashMap<String, LanCode>() {{
        this.put("鱼", LanCode.FISH);
        this.put("虾", LanCode.SHRIMP);
        this.put("蟹", LanCode.CRAB);
        this.put("鸭", LanCode.DUCK);
        this.put("鼠", LanCode.MOUSE);
        this.put("鸡", LanCode.CHICKEN);
    }};

    /**
     * Filled from iconMap's key order, which HashMap does not fix; the order only matters for
     * indexing, not for the odds of a draw.
     */
    private List<String> animals = new ArrayList<>();

    public YxxGame() {
        animals.addAll(iconMap.keySet());
    }

    /**
     * Three independent draws with replacement, each of the six animals equally likely, so repeats
     * such as two or three identical animals are possible and drive the payout tiers.
     */
    private List<String> getResults() {
        List<String> results = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            results.add(animals.get(random.nextInt(animals.size())));
        }
        return results;
    }

    @Override
    protected void endGame(String uuid, List<YcGameExtModel> gameExtModels, Update update) {
        // Chat and message ids come from the callback message, so endGame must be called with a
        // callback-query update.
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        Integer messageId = update.getCallbackQuery().getMessage().getMessageId();
        // Results are drawn before taking the lock; if the round has already ended, this draw is
        // simply discarded.
        List<String> results = this.getResults();
        GameLock.syncCall(uuid, () -> {
            // Checked inside the lock so two concurrent settle presses cannot pay the same round
            // twice.
            if (isUuidEnd(uuid)) {
                return;
            }
            // Any RuntimeException thrown below rolls back the saved result, account changes and
            // bet rows together.
            transactionService.transactionalCall(() -> {
                String resultJson = jsonResult(results);
                // 创建游戏结果
                ycGameService.createGameResult(uuid, resultJson);

                // 更新玩家金额
                gameExtModels.sort(Comparator.comparing(YcGameModel::getUserId));
                // The list was sorted by user id just before this loop, so accounts are updated in
                // ascending user id order; the sort reorders the caller's list in place.
                for (YcGameExtModel ycGameExtModel : gameExtModels) {
                    Long betUserId = ycGameExtModel.getUserId();
                    String betCash = ycGameExtModel.getBetCash();
                    String choose = ycGameExtModel.getChoose();

                    YcResultStatus resultStatus;
                    String moneyTransfer;
                    // A player who joined but never picked gets the stake back unchanged, as
                    // REVERT.
                    if (StringUtils.isBlank(choose)) {
                        resultStatus = YcResultStatus.REVERT;
                        moneyTransfer = betCash;
                    } else if (results.contains(choose)) {
                        // Multiplier by number of matching dice: one gives 2, two gives 3, three
                        // gives 20. For example, results [A, A, B] with choice A give hitCount 2
                        // and multiply 3, so a bet of 100 becomes 300 before discountMoney applies
                        // the 0.05 rate.
                        int multiply = 0;
                        int hitCount = 0;
                        // 中了几倍
                        for (String result : results) {
                            if (result.equals(choose)) {
                                hitCount++;
                            }
                        }
                        if (hitCount == 1) {
                            multiply = 2;
                        } else if (hitCount == 2) {
                            multiply = 3;
                        } else if (hitCount == 3) {
                            multiply = 20;
                        }
                        resultStatus = YcResultStatus.WIN;
                        // Only the left part of the discountMoney pair is kept as the credited
                        // amount.
                        moneyTransfer = MoneyUtils.discountMoney(MoneyUtils.multiplyInt(betCash, String.valueOf(multiply)), "0.05").getLeft();
                    } else {
                        // For a loss moneyTransfer records the stake for display and the bet row;
                        // the wallet is not touched.
                        resultStatus = YcResultStatus.LOSE;
                        moneyTransfer = betCash;
                    }

                    // updateAccount is given the balance just read, so it returns false when that
                    // balance no longer matches, which aborts the whole settlement.
                    if (resultStatus == YcResultStatus.REVERT || resultStatus == YcResultStatus.WIN) {
                        // 只有退回和赢，用户钱包才会有变化
                        AccountModel accountModel = accountService.queryAccount(betUserId);
                        String oldCash = accountModel.getCash();
                        String newCash = MoneyUtils.add(oldCash, moneyTransfer);
                        boolean updateResult = accountService.updateAccount(betUserId, newCash, oldCash);
                        if (!updateResult) {
                            throw new RuntimeException("更新用户账户失败");
                        }
                    }
                    // 更新游玩次数
                    this.updatePlayCount(betUserId, resultStatus);

                    // 结束yc game bet
                    boolean bet = ycGameService.endGame(betUserId, uuid, resultStatus, moneyTransfer);
                    // A bet row that cannot be ended aborts the round, rolling back every player
                    // settled before it.
                    if (!bet) {
                        throw new RuntimeException("结束yc game bet失败");
                    }
                }

                // 结束yc game
                boolean result = gameService.endGame(uuid);
                // Closing the game row is the last database step; failure here also rolls back all
                // bets.
                if (!result) {
                    throw new RuntimeException("结束yc game失败");
                }

                // The edit runs inside the transaction and lock, after the bet rows were updated,
                // so buildEditMessageForEnd reads the settled status and amounts of this round.
                RetryUtil.executeWithDefaultRetry(() -> {
                    sender.editSync(this.buildEditMessageForEnd(chatId, messageId, uuid, results));
                });
                this.sendReplyToEndGame(chatId, messageId, uuid);
            });
        });
        // Runs outside the lock and also when the round had already ended and settlement was
        // skipped.
        this.sendGameActivity(chatId, messageId, uuid);
    }

    /**
     * Builds the end-of-round message: result header, per-player outcomes, recent history and the
     * end keyboard.
     */
    private EditMessageText buildEditMessageForEnd(long chatId, int messageId, String uuidStr, List<String> results) {
        List<YcGameExtModel> gameModels = ycGameService.listAllByUuid(uuidStr);
        // Throws IllegalArgumentException when the round has no bet rows.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(gameModels), "下注信息为空");
        // Sorted by row id so players are listed in the order their bets were created.
        gameModels.sort(Comparator.comparing(YcGameModel::getId));

        EditMessageText editMessageText = new EditMessageText();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);

        // 构建新的文本内容
        Locale lang = this.getLang(uuidStr);
        String userEndListInfo = this.buildUserEndListInfo(gameModels, lang);

        // 历史开奖结果
        List<YcResultModel> ycResultModels;
        // History is taken across all chats or only this chat depending on system config, limited
        // to getResultLimit rounds.
        if (sysConfigService.useGlobalHistory()) {
            ycResultModels = ycGameService.chooseLatestBetResult(gameType().getType(), getResultLimit());
        } else {
            ycResultModels = ycGameService.chooseLatestBetResult(gameType().getType(), chatId, getResultLimit());
        }

        // size is the number of history rounds shown, 0 when there are none.
        int size = CollectionUtils.isEmpty(ycResultModels) ? 0 : ycResultModels.size();
        String resultsString = "";
        if (CollectionUtils.isNotEmpty(ycResultModels)) {
            ycResultModels.sort(Comparator.comparing(YcResultModel::getId));
            StringBuilder sb = new StringBuilder();
            // History is printed as three lines, line i holding the i-th die of each round, oldest
            // first by id. For rounds [A, B, C] then [D, E, F] the lines are "A D", "B E" and "C
            // F" as icons. Each stored result must hold three entries.
            for (int i = 0; i < 3; i++) {
                int index = i;
                resultsString = ycResultModels.stream()
                        .map(x -> iconMap.get(x.getYxxResult().getResults().get(index)))
                        .collect(Collectors.joining(" "));
                sb.append(resultsString);
                if (i != 2) {
                    sb.append("\n");
                }
            }
            resultsString = sb.toString();
        }

        // Each drawn animal becomes its translated name followed by its icon, joined by ", ", so a
        // repeated animal appears repeatedly.
        String headInfo = results.stream().map(x -> translateChoose(x, lang) + iconMap.get(x)).collect(Collectors.joining(", "));
        headInfo = I18nUtils.getMessage(LanCode.RESULT, lang) + headInfo + "\n";
        // END_TEMPLATE receives, in order: game name, result header, player list, history count,
        // history lines and advertise link.
        String newText = String.format(I18nUtils.getMessage(LanCode.END_TEMPLATE, lang), this.chineseName(lang), headInfo, userEndListInfo, size, resultsString, this.getAdvertiseLink(lang));

        editMessageText.setText(newText);
        editMessageText.setParseMode("HTML");
        editMessageText.setDisableWebPagePreview(disableWebPreview);

        // 创建一个内联键盘
        InlineKeyboardMarkup keyboardMarkup = this.buildEndKeyBord(lang);
        editMessageText.setReplyMarkup(keyboardMarkup);
        return editMessageText;
    }

    /**
     * One line per bet showing title link, name, choice, outcome and amount.
     */
    private String buildUserEndListInfo(List<YcGameExtModel> gameModels, Locale locale) {
        StringBuilder sb = new StringBuilder();
        for (YcGameExtModel gameModel : gameModels) {
            Long userId = gameModel.getUserId();
            String firstName = StringUtils.defaultString(gameModel.getFirstName(), "");
            String lastName = StringUtils.defaultString(gameModel.getLastName(), "");
            String title = gameModel.getTitle();
            // Without a stored title, one is derived from the player's cash via the cached account
            // lookup.
            if (StringUtils.isBlank(title)) {
                AccountModel accountModel = accountService.queryAccountWithCache(userId);
                title = SystemTitle.getTitle(accountModel.getCash());
            }
            // Names and title are escaped because the message is sent in HTML parse mode.
            firstName = TgHtmlUtil.htmlEscape(firstName);
            lastName = TgHtmlUtil.htmlEscape(lastName);
            title = TgHtmlUtil.htmlEscape(title);
            String choose = gameModel.getChoose();
            // A blank choice stays blank, so refunded players show no animal.
            if (StringUtils.isNotBlank(choose)) {
                choose = translateChoose(choose, locale) + iconMap.get(choose);
            }
            String moneyTransfer = gameModel.getMoneyTransfer();
            YcResultStatus resultStatus = YcResultStatus.fromCode(gameModel.getResultStatus());
            // Losses show the amount struck through with a minus sign; wins and refunds show it
            // with a plus sign.
            if (YcResultStatus.LOSE == resultStatus) {
                sb.append(String.format("【%s】%s %s：%s <b>%s</b> <del>-$%s</del>\n", "<a href=\"" + gameLink + "\">" + title + "</a>", firstName, lastName, choose, resultStatus.getDesc(locale), MoneyUtils.formatMoney(moneyTransfer)));
            } else {
                sb.append(String.format("【%s】%s %s：%s <b>%s</b> +$%s\n", "<a href=\"" + gameLink + "\">" + title + "</a>", firstName, lastName, choose, resultStatus.getDesc(locale), MoneyUtils.formatMoney(moneyTransfer)));
            }
        }
        return sb.toString();
    }

    /**
     * Returns an empty string for a blank choice so it can be concatenated safely.
     */
    private String translateChoose(String choose, Locale locale) {
        if (StringUtils.isBlank(choose)) return "";
        return I18nUtils.getMessage(lanCodeMap.get(choose), locale);
    }

    /**
     * Stores the results as a JSON array of the animal strings in draw order; history reads them
     * back by index 0 to 2.
     */
    private String jsonResult(List<String> results) {
        JsonArray jsonArray = new JsonArray();
        for (String result : results) {
            jsonArray.add(result);
        }
        return jsonArray.toString();
    }

    /**
     * Lists each player's current pick while the round is open, followed by one trailing newline.
     */
    @Override
    protected String buildUserChooseListInfo(List<YcGameExtModel> gameModels, Locale locale) {
        StringBuilder sb = new StringBuilder();
        for (YcGameExtModel gameModel : gameModels) {
            Long userId = gameModel.getUserId();
            String firstName = StringUtils.defaultString(gameModel.getFirstName(), "");
            String lastName = StringUtils.defaultString(gameModel.getLastName(), "");
            String title = gameModel.getTitle();
            if (StringUtils.isBlank(title)) {
                AccountModel accountModel = accountService.queryAccountWithCache(userId);
                title = SystemTitle.getTitle(accountModel.getCash());
            }
            firstName = TgHtmlUtil.htmlEscape(firstName);
            lastName = TgHtmlUtil.htmlEscape(lastName);
            title = TgHtmlUtil.htmlEscape(title);
            String choose = gameModel.getChoose();
            // COMMON_TITLE receives the game link, title, first name and last name in that order.
            sb.append(String.format(I18nUtils.getMessage(LanCode.COMMON_TITLE, locale), gameLink, title, firstName, lastName) + this.translateFromChoose(choose, locale));
        }
        sb.append("\n");
        return sb.toString();
    }

    /**
     * Players without a pick show a clock icon and the NOT_SELECTED text; others show a check
     * mark, name and icon.
     */
    private String translateFromChoose(String choose, Locale locale) {
        if (StringUtils.isBlank(choose)) {
            return "\uD83D\uDD52 " + I18nUtils.getMessage(LanCode.NOT_SELECTED, locale);
        }
        return "✅ " + translateChoose(choose, locale) + iconMap.get(choose);
    }

    /**
     * Produces the same three-line history layout as the end message, with rounds ordered by id.
     */
    @Override
    protected String buildHistoryListInfo(List<YcResultModel> ycResultModels, Locale locale) {
        String resultsString = "";
        if (CollectionUtils.isNotEmpty(ycResultModels)) {
            ycResultModels.sort(Comparator.comparing(YcResultModel::getId));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 3; i++) {
                int index = i;
                resultsString = ycResultModels.stream()
                        .map(x -> iconMap.get(x.getYxxResult().getResults().get(index)))
                        .collect(Collectors.joining(" "));
                sb.append(resultsString);
                if (i != 2) {
                    sb.append("\n");
                }
            }
            resultsString = sb.toString();
        }
        return resultsString;
    }

    @Override
    protected int getResultLimit() {
        // At most ten past rounds are shown in history.
        return 10;
    }


    /**
     * Two rows of three animal buttons carrying the round uuid, then a settle row; the settle
     * button is built with generatePair instead of generatePairWithUuid.
     */
    @Override
    protected InlineKeyboardMarkup buildChooseKeyBord(String uuid, Locale locale) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();

        List<InlineKeyboardButton> rowInline1 = this.createButtonRow(
                ButtonMsg.YXX_FISH.generatePairWithUuid(ButtonMsg.YXX_FISH.getName() + I18nUtils.getMessage(LanCode.FISH, locale), uuid),
                ButtonMsg.YXX_SHRIMP.generatePairWithUuid(ButtonMsg.YXX_SHRIMP.getName() + I18nUtils.getMessage(LanCode.SHRIMP, locale), uuid),
                ButtonMsg.YXX_CRAB.generatePairWithUuid(ButtonMsg.YXX_CRAB.getName() + I18nUtils.getMessage(LanCode.CRAB, locale), uuid)
        );
        rowsInline.add(rowInline1);
        List<InlineKeyboardButton> rowInline2 = this.createButtonRow(
                ButtonMsg.YXX_DUCK.generatePairWithUuid(ButtonMsg.YXX_DUCK.getName() + I18nUtils.getMessage(LanCode.DUCK, locale), uuid),
                ButtonMsg.YXX_MOUSE.generatePairWithUuid(ButtonMsg.YXX_MOUSE.getName() + I18nUtils.getMessage(LanCode.MOUSE, locale), uuid),
                ButtonMsg.YXX_CHICKEN.generatePairWithUuid(ButtonMsg.YXX_CHICKEN.getName() + I18nUtils.getMessage(LanCode.CHICKEN, locale), uuid)
        );
        rowsInline.add(rowInline2);
        List<InlineKeyboardButton> rowInline3 = this.createButtonRow(
                ButtonMsg.END_GAME.generatePair(ButtonMsg.END_GAME.getName() + I18nUtils.getMessage(LanCode.SETTLE_GAME, locale), uuid)
        );
        rowsInline.add(rowInline3);

        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    @Override
    protected ButtonMsg chooseButton() {
        return ButtonMsg.YXX_CHICKEN;
    }

    @Override
    protected GameType gameType() {
        return GameType.YXX;
    }
}

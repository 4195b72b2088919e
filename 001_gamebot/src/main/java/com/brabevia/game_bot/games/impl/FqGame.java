/*
 * Runs one group round of a betting game in which players pick among ten named animals, one animal
 * is drawn at random, and each bet is then settled. handleCallBackOnChoose accepts picks only
 * while the round is RUNNING and within 60 seconds of the game's modify time. It appends each new
 * pick to the stored comma-separated choice through a version-checked update, then re-renders the
 * message. endGame draws the result and, under a per-uuid lock and a transactional call, stores
 * it, pays or refunds every bet in user-id order, closes the game and edits the message into the
 * final report. The static maps share one key set of animal names, so picks, icons, translations
 * and the random pool stay aligned.
 */
package com.brabevia.game_bot.games.impl;

import com.google.common.base.Preconditions;
import com.google.gson.JsonObject;
import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.enums.GameStatus;
import com.brabevia.game_bot.enums.GameType;
import com.brabevia.game_bot.enums.YcGameStage;
import com.brabevia.game_bot.enums.YcResultStatus;
import com.brabevia.game_bot.games.Game;
import com.brabevia.game_bot.games.context.GameCallBackContext;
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

import java.util.ArrayList;
import java.util.Arrays;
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
import org.telegram.telegrambots.meta.api.methods.updatingmessages.EditMessageText;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardButton;

@Component
public class FqGame extends BaseGameOnGroup implements Game {

    private static final Logger log = LoggerFactory.getLogger(FqGame.class);

    /**
     * Fixed multiplier that goes into the stored result JSON and the end header; actual payouts
     * use lengthToMultiply, keyed by how many names the player picked.
     */
    private static final int win_times = 10;

    /**
     * Payout multiplier per number of picks, equal to 10 divided by the count: a bet of 100 spread
     * over two names that hits is multiplied by "5" to give 500. Only counts 1 to 5 have an entry.
     */
    private static Map<Integer, String> lengthToMultiply = new HashMap<Integer, String>() {{
        put(1, "10");
        put(2, "5");
        put(3, "3.33");
        put(4, "2.5");
        put(5, "2");
    }};

    /**
     * Display icon per animal name; its key set is also the draw pool and the vocabulary of stored
     * choices, so a name missing here could never be drawn or shown.
     */
    private static Map<String, String> iconMap = new HashMap<String, String>() {{
        put("银鲨", "\uD83D\uDC0B");
        put("老鹰", "\uD83E\uDD85");
        put("狮子", "\uD83E\uDD81");
        put("熊猫", "\uD83D\uDC3C");
        put("孔雀", "\uD83E\uDD9A");
        put("猴子", "\uD83D\uDC35");
        put("鸽子", "\uD83D\uDD4A");
        put("鸡", "\uD83D\uDC13");
        put("兔子", "\uD83D\uDC30");
        put("金鲨", "\uD83E\uDD88");
    }};

    /**
     * Translation key per animal name, looked up when the drawn result is written into the end
     * header.
     */
    private static Map<String, LanCode> lanCodeMap = new HashMap<String, LanCode>() {{
        put("银鲨", LanCode.SILVER_SHARK);
        put("老鹰", LanCode.EAGLE);
        put("狮子", LanCode.LION);
        put("熊猫", LanCode.PANDA);
        put("孔雀", LanCode.PEACOCK);
        put("猴子", LanCode.MONKEY2);
        put("鸽子", LanCode.PIGEON);
        put("鸡", LanCode.CHICKEN);
        put("兔子", LanCode.RABBIT2);
        put("金鲨", LanCode.GOLDEN_SHARK);
    }};

    /**
     * Filled once at class load from iconMap's keys; HashMap order makes the index meaningless,
     * but each of the ten names is equally likely to be drawn.
     */
    private static List<String> names = new ArrayList<>();
    static {
        names.addAll(iconMap.keySet());
    }

    /**
     * Uniform draw using the inherited random source.
     */
    private String getRandomName() {
        return names.get(random.nextInt(names.size()));
    }

    /**
     * Handles one animal button press: validates round state, bet, time window, duplicates and the
     * pick limit, stores the extended choice, then edits the message and answers the callback.
     * Every rejection answers the callback with a localized message and returns without changing
     * stored data.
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
        // 检查游戏
        if (StringUtils.equals(gameModel.getStatus(), GameStatus.FINISHED.name())) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.GAME_FINISHED, lang), callbackDataId));
            return;
        }
        // Covers any status other than FINISHED or RUNNING.
        if (!StringUtils.equals(gameModel.getStatus(), GameStatus.RUNNING.name())) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.GAME_NOT_RUN, lang), callbackDataId));
            return;
        }
        // Picking needs an existing bet row for this user and round; this method never creates
        // one.
        YcGameModel ycGameModel = ycGameService.queryGameBet(userId, uuid);
        if (ycGameModel == null) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.NOT_IN_GAME, lang), callbackDataId));
            return;
        }
        // 开奖前一分钟
        Long modifyTime = gameModel.getModifyTime();
        long nowTime = System.currentTimeMillis();
        long timeElapsed = nowTime - modifyTime;
        // The window is measured from the game's modifyTime; for example, 23,400 ms elapsed leaves
        // (60,000 - 23,400) / 1,000 = 36 seconds, with integer division dropping the fraction, and
        // that becomes the countdown shown.
        if (timeElapsed >= 60 * 1000L) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.ALREADY_END, lang), callbackDataId));
            return;
        }
        // 剩余秒数
        long countDown = (60 * 1000L - timeElapsed) / 1000;

        // The version is both the pick counter checked against 5 below and the optimistic-lock
        // token for the update.
        Integer oldVersion = ycGameModel.getVersion();
        String oldChoose = ycGameModel.getChoose();
        // 先处理多选逻辑
        if (StringUtils.isNotBlank(oldChoose)) {
            // If two names are already stored and the click adds a third, chooseValue becomes all
            // three joined by commas, and that full list is what gets saved.
            List<String> collect = Arrays.stream(StringUtils.split(oldChoose, ",")).collect(Collectors.toList());
            if (collect.contains(chooseValue)) {
                // 重复选择
                sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.FQ_DUPLICATE_CHOOSE, lang), callbackDataId));
                return;
            }
            chooseValue = oldChoose + "," + chooseValue;
        }
        // 超过次数
        if (oldVersion >= 5) {
            // This runs after the duplicate test, so repeating an existing pick is reported as a
            // duplicate even once the limit is reached.
            sender.answer(buildAnswer(String.format(I18nUtils.getMessage(LanCode.ONLY_CHOOSE_LIMIT, lang), 5), callbackDataId));
            return;
        }
        // 兼容开奖那一分钟
        if (StringUtils.equals(ycGameModel.getStage(), YcGameStage.BET_FINISH.name())) {
            // A bet still in BET_FINISH is first moved to CHOOSE; a false return means a
            // concurrent click already changed the stage, so this press stops here.
            if (!ycGameService.updateStagesByUuid(userId, uuid, YcGameStage.CHOOSE, YcGameStage.BET_FINISH)) {
                // 兼容多次点击的情况
                sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.CHOOSE_FAILED, lang), callbackDataId));
                return;
            }
        }

        // 选择并修改stage
        try {
            // Passing both versions makes the update apply only if no other press changed the row
            // in between; a false return or any exception ends in CHOOSE_FAILED with no message
            // edit.
            Integer newVersion = oldVersion + 1;
            if (!ycGameService.updateChooseOnChooseStage(userId, uuid, chooseValue, newVersion, oldVersion)) {
                throw new RuntimeException("选择yc game失败");
            }
        } catch (Exception e) {
            log.error("选择yc game(" + uuid + ")失败：", e);
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.CHOOSE_FAILED, lang), callbackDataId));
            return;
        }

        // The edit is sent asynchronously with the remaining seconds, then the pressing user gets
        // the hint as the callback answer.
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        int messageId = update.getCallbackQuery().getMessage().getMessageId();
        sender.editAsync(buildEditMessage(chatId, messageId, uuid, String.valueOf(countDown)));

        sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.FQ_CHOOSE_HINT, lang), callbackDataId));
    }

    /**
     * Settles the round: each blank choice is refunded as REVERT, each hit pays betCash times the
     * multiplier for its pick count as WIN, and each miss is recorded as LOSE with betCash.
     */
    @Override
    protected void endGame(String uuid, List<YcGameExtModel> gameExtModels, Update update) {
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        Integer messageId = update.getCallbackQuery().getMessage().getMessageId();

        // Drawn before taking the lock; if the round turns out to be already ended, this value is
        // simply discarded.
        String resultName = getRandomName();
        GameLock.syncCall(uuid, () -> {
            // Checked inside the per-uuid lock so repeated end requests settle the round at most
            // once.
            if (isUuidEnd(uuid)) {
                return;
            }

            // ----------------开始处理结算逻辑
            transactionService.transactionalCall(() -> {
                // The result row is written first, in the same transactional call as the bet
                // updates.
                String resultJson = jsonResult(resultName);
                ycGameService.createGameResult(uuid, resultJson);
                // 计算结果
                gameExtModels.sort(Comparator.comparing(YcGameModel::getUserId)); // 顺序锁定账户，防止死锁
                for (YcGameExtModel ycGameExtModel : gameExtModels) {
                    Long betUserId = ycGameExtModel.getUserId();
                    String betCash = ycGameExtModel.getBetCash();
                    String choose = ycGameExtModel.getChoose();
                    YcResultStatus resultStatus;
                    String moneyTransfer;
                    // A bet with no picks is refunded as REVERT for its full betCash.
                    if (!StringUtils.isBlank(choose)) {
                        boolean hit = false;
                        String[] split = StringUtils.split(choose, ",");
                        // The pick count selects the multiplier, so spreading over more names
                        // lowers the payout.
                        int length = split.length;
                        for (String singleOne : split) {
                            if (singleOne.equals(resultName)) {
                                hit = true;
                                break;
                            }
                        }
                        if (hit) {
                            resultStatus = YcResultStatus.WIN;
                            // 倍数按选择个数分摊
                            moneyTransfer = MoneyUtils.discountMoney(MoneyUtils.multiplyDecimal(betCash, lengthToMultiply.get(length)), "0.01").getLeft();
                        } else {
                            resultStatus = YcResultStatus.LOSE;
                            // A loss leaves the account untouched here and records betCash as the
                            // transferred amount.
                            moneyTransfer = betCash;
                        }
                    } else {
                        resultStatus = YcResultStatus.REVERT;
                        moneyTransfer = betCash;
                    }
                    // 处理账户
                    if (resultStatus == YcResultStatus.REVERT || resultStatus == YcResultStatus.WIN) {
                        AccountModel accountModel = accountService.queryAccount(betUserId);
                        String oldCash = accountModel.getCash();
                        String newCash = MoneyUtils.add(oldCash, moneyTransfer);
                        if (!accountService.updateAccount(betUserId, newCash, oldCash)) {
                            throw new RuntimeException("更新用户账户失败");
                        }
                    }
                    updatePlayCount(betUserId, resultStatus);
                    // 处理游戏
                    if (!ycGameService.endGame(betUserId, uuid, resultStatus, moneyTransfer)) {
                        throw new RuntimeException("结束yc game bet失败");
                    }
                }
                // 处理uuid
                if (!gameService.endGame(uuid)) {
                    throw new RuntimeException("结束yc game失败");
                }

                // The edit is retried and runs inside the transactional call, after the loop has
                // written every bet's status and amount that it reads back through listAllByUuid.
                RetryUtil.executeWithDefaultRetry(() -> {
                    sender.editSync(buildEditMessageForEnd(chatId, messageId, uuid, resultName));
                });
                sendReplyToEndGame(chatId, messageId, uuid);
            });
        });

        // 发广播
        sendGameActivity(chatId, messageId, uuid);
    }

    /**
     * Builds the final report: per-player outcomes in bet-id order, the drawn animal with its icon
     * and fixed multiplier, recent result history and the end keyboard.
     */
    private EditMessageText buildEditMessageForEnd(long chatId, int messageId, String uuidStr, String resultName) {
        List<YcGameExtModel> gameModels = ycGameService.listAllByUuid(uuidStr);
        // Preconditions throws IllegalArgumentException when the round has no bets at all.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(gameModels), "下注信息为空");

        // Sorting by id lists players in the order their bet rows were created.
        gameModels.sort(Comparator.comparing(YcGameModel::getId));

        EditMessageText editMessageText = new EditMessageText();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);

        Locale lang = getLang(uuidStr);

        String userEndListInfo = buildUserEndListInfo(gameModels, lang);

        List<YcResultModel> ycResultModels;
        // The config flag chooses history across all chats or only this chat, both capped by
        // getResultLimit().
        if (sysConfigService.useGlobalHistory()) {
            ycResultModels = ycGameService.chooseLatestBetResult(gameType().getType(), getResultLimit());
        } else {
            ycResultModels = ycGameService.chooseLatestBetResult(gameType().getType(), chatId, getResultLimit());
        }

        // Zero when the history lookup returns null or nothing; the count and the icon string are
        // separate format arguments.
        int size = CollectionUtils.isEmpty(ycResultModels) ? 0 : ycResultModels.size();
        String resultsString = "";
        if (CollectionUtils.isNotEmpty(ycResultModels)) {
            ycResultModels.sort(Comparator.comparing(YcResultModel::getId));
            resultsString = ycResultModels.stream().map(x -> x.getFqResult().getName()).map(iconMap::get).collect(Collectors.joining(" "));
        }

        // The header always shows win_times, not the per-player multiplier that depended on pick
        // count.
        String headInfo = I18nUtils.getMessage(lanCodeMap.get(resultName), lang) + iconMap.get(resultName) + " (" + String.format(I18nUtils.getMessage(LanCode.MULTIPLE_TEMPLATE, lang), win_times) + ")";
        headInfo = I18nUtils.getMessage(LanCode.RESULT, lang) + headInfo + "\n";

        // Argument order must match END_TEMPLATE: game name, header, player lines, history count,
        // history icons, advertise link.
        String newText = String.format(I18nUtils.getMessage(LanCode.END_TEMPLATE, lang), chineseName(lang), headInfo, userEndListInfo, size, resultsString, getAdvertiseLink(lang));

        editMessageText.setText(newText);
        editMessageText.setParseMode("HTML");
        editMessageText.setDisableWebPagePreview(disableWebPreview);

        editMessageText.setReplyMarkup(buildEndKeyBord(lang));

        return editMessageText;
    }

    /**
     * One line per bet: LOSE shows a struck-through minus amount, while WIN and REVERT both show a
     * plus amount.
     */
    private String buildUserEndListInfo(List<YcGameExtModel> gameModels, Locale locale) {
        StringBuilder sb = new StringBuilder();
        for (YcGameExtModel gameModel : gameModels) {
            Long userId = gameModel.getUserId();
            String firstName = StringUtils.defaultString(gameModel.getFirstName(), "");
            String lastName = StringUtils.defaultString(gameModel.getLastName(), "");
            String title = gameModel.getTitle();
            if (StringUtils.isBlank(title)) {
                // Without a stored title, one is derived from the player's current cash via the
                // cached account lookup.
                AccountModel accountModel = accountService.queryAccountWithCache(userId);
                title = SystemTitle.getTitle(accountModel.getCash());
            }
            // Escaping is required because the message is sent with HTML parse mode and names can
            // contain markup characters.
            firstName = TgHtmlUtil.htmlEscape(firstName);
            lastName = TgHtmlUtil.htmlEscape(lastName);
            title = TgHtmlUtil.htmlEscape(title);
            String chooseValue = gameModel.getChoose();
            String choose = "";
            if (StringUtils.isNotBlank(chooseValue)) {
                String[] split = StringUtils.split(chooseValue, ",");
                choose = Arrays.stream(split).map(iconMap::get).collect(Collectors.joining(" "));
            }
            String moneyTransfer = gameModel.getMoneyTransfer();
            YcResultStatus resultStatus = YcResultStatus.fromCode(gameModel.getResultStatus());
            if (YcResultStatus.LOSE == resultStatus) {
                sb.append(String.format("【%s】%s %s：%s <b>%s</b> <del>-$%s</del>\n",
                        "<a href=\"" + gameLink + "\">" + title + "</a>", firstName, lastName, choose, resultStatus.getDesc(locale), MoneyUtils.formatMoney(moneyTransfer)));
                continue;
            }
            sb.append(String.format("【%s】%s %s：%s <b>%s</b> +$%s\n",
                    "<a href=\"" + gameLink + "\">" + title + "</a>", firstName, lastName, choose, resultStatus.getDesc(locale), MoneyUtils.formatMoney(moneyTransfer)));
        }
        return sb.toString();
    }

    /**
     * Produces an object with "name" set to the drawn animal and "times" set to win_times, stored
     * by createGameResult.
     */
    private String jsonResult(String resultName) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("name", resultName);
        jsonObject.addProperty("times", win_times);
        return jsonObject.toString();
    }

    /**
     * Lists each player during the choosing stage, with a not-selected marker or their picks as
     * icons.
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
            sb.append(String.format("【%s】%s %s：%s\n",
                    "<a href=\"" + gameLink + "\">" + title + "</a>", firstName, lastName, translateFromChoose(choose, locale)));
        }
        return sb.toString();
    }

    /**
     * Blank choice gives an icon plus the localized NOT_SELECTED text; otherwise each stored name
     * is turned into its icon and the list is prefixed with a check mark.
     */
    private String translateFromChoose(String choose, Locale locale) {
        if (StringUtils.isBlank(choose)) {
            return "\uD83D\uDD52 " + I18nUtils.getMessage(LanCode.NOT_SELECTED, locale);
        }
        String[] split = StringUtils.split(choose, ",");
        String chooseIcons = Arrays.stream(split).map(iconMap::get).collect(Collectors.joining(" "));
        return "✅ " + chooseIcons;
    }

    /**
     * Turns history results into a space-separated icon string in id order; an empty or null list
     * yields an empty string.
     */
    @Override
    protected String buildHistoryListInfo(List<YcResultModel> ycResultModels, Locale locale) {
        String resultsString = "";
        if (CollectionUtils.isNotEmpty(ycResultModels)) {
            ycResultModels.sort(Comparator.comparing(YcResultModel::getId));
            resultsString = ycResultModels.stream().map(x -> x.getFqResult().getName()).map(iconMap::get).collect(Collectors.joining(" "));
        }
        return resultsString;
    }

    /**
     * Builds the animal grid as three rows of three plus a single row, then a settle row; each
     * animal button carries the round uuid so presses reach the right round.
     */
    @Override
    protected InlineKeyboardMarkup buildChooseKeyBord(String uuid, Locale locale) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        rowsInline.add(createButtonRow(
                ButtonMsg.FQ_SILVER_SHARK.generatePairWithUuid(String.format(ButtonMsg.FQ_SILVER_SHARK.getName(), I18nUtils.getMessage(LanCode.SILVER_SHARK, locale)), uuid),
                ButtonMsg.FQ_EAGLE.generatePairWithUuid(String.format(ButtonMsg.FQ_EAGLE.getName(), I18nUtils.getMessage(LanCode.EAGLE, locale)), uuid),
                ButtonMsg.FQ_TIGER.generatePairWithUuid(String.format(ButtonMsg.FQ_TIGER.getName(), I18nUtils.getMessage(LanCode.LION, locale)), uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.FQ_PANDA.generatePairWithUuid(String.format(ButtonMsg.FQ_PANDA.getName(), I18nUtils.getMessage(LanCode.PANDA, locale)), uuid),
                ButtonMsg.FQ_PEACOCK.generatePairWithUuid(String.format(ButtonMsg.FQ_PEACOCK.getName(), I18nUtils.getMessage(LanCode.PEACOCK, locale)), uuid),
                ButtonMsg.FQ_MONKEY.generatePairWithUuid(String.format(ButtonMsg.FQ_MONKEY.getName(), I18nUtils.getMessage(LanCode.MONKEY2, locale)), uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.FQ_PIGEON.generatePairWithUuid(String.format(ButtonMsg.FQ_PIGEON.getName(), I18nUtils.getMessage(LanCode.PIGEON, locale)), uuid),
                ButtonMsg.FQ_CHICKEN.generatePairWithUuid(String.format(ButtonMsg.FQ_CHICKEN.getName(), I18nUtils.getMessage(LanCode.CHICKEN, locale)), uuid),
                ButtonMsg.FQ_RABBIT.generatePairWithUuid(String.format(ButtonMsg.FQ_RABBIT.getName(), I18nUtils.getMessage(LanCode.RABBIT2, locale)), uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.FQ_GOLDEN_SHARK.generatePairWithUuid(String.format(ButtonMsg.FQ_GOLDEN_SHARK.getName(), I18nUtils.getMessage(LanCode.GOLDEN_SHARK, locale)), uuid)
        ));
        // The settle button is built with generatePair, not generatePairWithUuid as the animal
        // buttons are, with the uuid passed the same way.
        rowsInline.add(createButtonRow(
                ButtonMsg.END_GAME.generatePair(ButtonMsg.END_GAME.getName() + I18nUtils.getMessage(LanCode.SETTLE_GAME, locale), uuid)
        ));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    @Override
    protected GameType gameType() {
        return GameType.FQ;
    }

    @Override
    protected ButtonMsg chooseButton() {
        return ButtonMsg.FQ_CHICKEN;
    }
}

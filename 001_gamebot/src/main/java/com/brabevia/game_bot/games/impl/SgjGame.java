/*
 * Runs a fruit-machine betting round in a Telegram group. Players who have already bet tap fruit
 * buttons to spread up to ten picks over the fruits, and each pick is stored as a JSON count map
 * on their bet record. When the round is settled, one weighted random fruit and an icon count of 1
 * or 2 are drawn under a per-uuid lock. Inside one transactional call the result is stored, each
 * bet is refunded, lost or paid by the fruit's multiplier, and the game is marked finished. The
 * group message is then rewritten with the results, each player's outcome and recent history.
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
import com.brabevia.game_bot.games.lock.GameLock;
import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.models.AccountModel;
import com.brabevia.game_bot.models.GameModel;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.models.YcGameExtModel;
import com.brabevia.game_bot.models.YcGameModel;
import com.brabevia.game_bot.models.YcResultModel;
import com.brabevia.game_bot.models.result.SgjResult;
import com.brabevia.game_bot.utils.GsonUtils;
import com.brabevia.game_bot.utils.MoneyUtils;
import com.brabevia.game_bot.utils.RetryUtil;
import com.brabevia.game_bot.utils.SystemTitle;
import com.brabevia.game_bot.utils.TgHtmlUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.updatingmessages.EditMessageText;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardButton;

/**
 * 水果机游戏
 *
 */
@Component
public class SgjGame extends BaseGameOnGroup implements Game {

    private static final Logger log = LoggerFactory.getLogger(SgjGame.class);

    /**
     * Maps each fruit button's value to the first two characters of its display name. Lookups
     * elsewhere use fruit names from the draw and from the pick maps, so they only find an icon
     * when a button value equals that name.
     */
    private Map<String, String> iconMap = new HashMap<String, String>() {
        {
            Collection<ButtonMsg> values = ButtonMsg.sgjMap.values();
            for (ButtonMsg value : values) {
                String icon = value.getName().substring(0, 2);
                String button = value.getValue();
                put(button, icon);
            }
        }
    };

    /**
     * Payout multipliers keyed by fruit name plus icon count (1 or 2), held as strings for
     * MoneyUtils arithmetic. The ranges printed on the choice buttons are the x1 and x2 values for
     * each fruit, e.g. "3-6" for the first fruit.
     */
    private Map<String, String> multiMap = new HashMap<String, String>() {
        {
            put("苹果1", "3");
            put("苹果2", "6");
            put("橙子1", "4");
            put("橙子2", "7");
            put("草莓1", "5");
            put("草莓2", "8");
            put("铃铛1", "6");
            put("铃铛2", "10");
            put("西瓜1", "7");
            put("西瓜2", "12");
            put("星星1", "9");
            put("星星2", "15");
            put("钻石1", "11");
            put("钻石2", "22");
            put("金杯1", "25");
            put("金杯2", "50");
        }
    };

    /**
     * Weighted bag of 175 entries that the draw picks from uniformly. The rarer the fruit, the
     * higher its multiplier.
     */
    private List<String> fruitLists = new ArrayList<>();

    /**
     * Fills the bag once per instance. For example, 44 of the 175 entries are the first fruit, so
     * it comes up about 25% of the time, and the last fruit has 5 entries, about 2.9%.
     */
    public SgjGame() {
        IntStream.range(0, 44).forEach(x -> fruitLists.add("苹果"));
        IntStream.range(0, 33).forEach(x -> fruitLists.add("橙子"));
        IntStream.range(0, 26).forEach(x -> fruitLists.add("草莓"));
        IntStream.range(0, 22).forEach(x -> fruitLists.add("铃铛"));
        IntStream.range(0, 19).forEach(x -> fruitLists.add("西瓜"));
        IntStream.range(0, 14).forEach(x -> fruitLists.add("星星"));
        IntStream.range(0, 12).forEach(x -> fruitLists.add("钻石"));
        IntStream.range(0, 5).forEach(x -> fruitLists.add("金杯"));
    }

    /**
     * The winning fruit is always the first draw. A second, independent draw from the same bag
     * only decides the count: if it matches, the count is 2, otherwise 1. The first fruit
     * therefore lands x2 with chance (44/175)^2, about 6.3%.
     */
    private Pair<String, Integer> getRandomResult() {
        String fruitOne = fruitLists.get(random.nextInt(fruitLists.size()));
        String fruitTwo = fruitLists.get(random.nextInt(fruitLists.size()));
        if (fruitOne.equals(fruitTwo)) {
            return Pair.of(fruitOne, 2);
        }
        return Pair.of(fruitOne, 1);
    }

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
            // 已经结束
            return;
        }

        if (!StringUtils.equals(gameModel.getStatus(), GameStatus.RUNNING.name())) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.GAME_NOT_RUN, lang), callbackDataId));
            // 游戏未开始
            return;
        }

        // 用户是否已经下注
        YcGameModel ycGameModel = ycGameService.queryGameBet(userId, uuid);
        if (ycGameModel == null) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.NOT_IN_GAME, lang), callbackDataId));
            // 用户未下注
            return;
        }

        // 确定时间
        Long modifyTime = gameModel.getModifyTime();
        long nowTime = System.currentTimeMillis();
        long timeElapsed = nowTime - modifyTime;
        // The window is measured from the game's modifyTime, not from the user's own bet. An
        // elapsed time of exactly 100000 ms is already too late.
        if (timeElapsed >= 100000) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.ALREADY_END, lang), callbackDataId));
            // 超过100秒时间
            return;
        }

        // 剩余秒数
        long countDown = (100000 - timeElapsed) / 1000;
        // 上次修改的版本号
        Integer oldVersion = ycGameModel.getVersion();
        // 原有下注
        String oldChoose = ycGameModel.getChoose();
        LinkedHashMap<String, Integer> map;
        if (StringUtils.isNotBlank(oldChoose)) {
            map = this.fromChoose(oldChoose);
        } else {
            map = new LinkedHashMap<>();
        }
        //水果机是按十次
        int sum = map.values().stream().mapToInt(Integer::intValue).sum();
        // Two limits apply: a total of ten picks in the map, and the version counter, which grows
        // by one per successful pick. Either reaching 10 blocks further picks, even if the map sum
        // were somehow lower.
        if (sum >= 10 || oldVersion >= 10) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.SGJ_TEN_TIMES_CHOOSE, lang), callbackDataId));
            return;
        }
        // The same fruit can be picked several times; its count grows. For example, a map of {A:1}
        // becomes {A:2} after a second tap on A, and the map keeps the order of first selection.
        map.put(chooseValue, map.getOrDefault(chooseValue, 0) + 1);
        chooseValue = GsonUtils.toJsonString(map);

        // 结束下注中
        if (StringUtils.equals(ycGameModel.getStage(), YcGameStage.BET_FINISH.name())) {
            // A bet in BET_FINISH is moved back to the CHOOSE stage before the pick is written. If
            // that stage change reports false, the pick is refused and nothing is saved.
            if (!ycGameService.updateStagesByUuid(userId, uuid, YcGameStage.CHOOSE, YcGameStage.BET_FINISH)) {
                // 更新失败
                sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.CHOOSE_FAILED, lang), callbackDataId));
                return;
            }
        }

        try {
            Integer newVersion = oldVersion + 1;
            // The old version is passed next to the new one. A false return is turned into an
            // exception so that it shares the same log-and-refuse path as a thrown failure.
            if (!ycGameService.updateChooseOnChooseStage(userId, uuid, chooseValue, newVersion, oldVersion)) {
                throw new RuntimeException("选择yc game失败");
            }
        } catch (Exception e) {
            log.error("选择yc game(" + uuid + ")失败：", e);
            // 更新失败
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.CHOOSE_FAILED, lang), callbackDataId));
            return;
        }
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        int messageId = update.getCallbackQuery().getMessage().getMessageId();

        // The edit is sent asynchronously with the remaining seconds, and the callback is answered
        // right away.
        sender.editAsync(buildEditMessage(chatId, messageId, uuid, String.valueOf(countDown)));
        sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.SGJ_CHOOSE_HINT, lang), callbackDataId));
    }

    @Override
    protected void endGame(String uuid, List<YcGameExtModel> gameExtModels, Update update) {
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        Integer messageId = update.getCallbackQuery().getMessage().getMessageId();
        // 获取随机结果
        Pair<String, Integer> results = getRandomResult();
        GameLock.syncCall(uuid, () -> {
            if (isUuidEnd(uuid)) {
                return;
            }
            transactionService.transactionalCall(() -> {

                String resultJson = jsonResult(results);

                // 存储结果
                ycGameService.createGameResult(uuid, resultJson);
                // 结算金币
                gameExtModels.sort(Comparator.comparing(YcGameModel::getUserId));
                for (YcGameExtModel ycGameExtModel : gameExtModels) {
                    Long betUserId = ycGameExtModel.getUserId();
                    String betCash = ycGameExtModel.getBetCash();
                    String choose = ycGameExtModel.getChoose();
                    YcResultStatus resultStatus;
                    String moneyTransfer;
                    // A bet with no picks is refunded in full: REVERT with the stake as the
                    // transfer.
                    if (StringUtils.isBlank(choose)) {
                        // 用户没有选择
                        resultStatus = YcResultStatus.REVERT;
                        moneyTransfer = betCash;
                    } else {
                        LinkedHashMap<String, Integer> chooseMap = this.fromChoose(choose);
                        String fruit = results.getLeft();
                        // A miss is LOSE with the stake recorded as the transfer. No account
                        // change is made for it here.
                        if (!chooseMap.containsKey(fruit)) {
                            // 输了
                            resultStatus = YcResultStatus.LOSE;
                            moneyTransfer = betCash;
                        } else {
                            // 分摊的份额
                            int allCount = chooseMap.values().stream().mapToInt(Integer::intValue).sum();
                            // 结果匹配个数
                            int hitCount = chooseMap.get(fruit);
                            // 最终图标个数
                            Integer resultCount = results.getRight();
                            // 找到倍率
                            String multiply = multiMap.get(fruit + resultCount);
                            resultStatus = YcResultStatus.WIN;
                            String allMoney = MoneyUtils.floorDivideInt(
                                    MoneyUtils.multiplyInt(MoneyUtils.multiplyInt(betCash, multiply), hitCount + ""),
                                    allCount + "");
                            // The payout is passed through discountMoney with "0.00", and the left
                            // part is kept as the amount credited and recorded.
                            moneyTransfer = MoneyUtils.discountMoney(allMoney, "0.00").getLeft();
                        }
                    }
                    if (resultStatus == YcResultStatus.REVERT || resultStatus == YcResultStatus.WIN) {
                        // 退还本金或发放奖金
                        AccountModel accountModel = accountService.queryAccount(betUserId);
                        String oldCash = accountModel.getCash();
                        String newCash = MoneyUtils.add(oldCash, moneyTransfer);
                        // The account is updated only if the stored cash still equals oldCash. On
                        // a false return, the exception propagates out of transactionalCall and
                        // stops settlement of the remaining bets.
                        if (!accountService.updateAccount(betUserId, newCash, oldCash)) {
                            throw new RuntimeException("更新用户账户失败");
                        }
                    }
                    // 更新用户游戏数据
                    this.updatePlayCount(betUserId, resultStatus);
                    // 更新yc game bet
                    if (!ycGameService.endGame(betUserId, uuid, resultStatus, moneyTransfer)) {
                        throw new RuntimeException("结束yc game bet失败");
                    }
                }

                // 修改游戏状态为已结束
                if (!gameService.endGame(uuid)) {
                    throw new RuntimeException("结束yc game失败");
                }
                // The final edit is synchronous and retried. It reads the bets back from the
                // service, so it reflects the results just written.
                RetryUtil.executeWithDefaultRetry(() -> {
                    sender.editSync(buildEditMessageForEnd(chatId, messageId, uuid, results));
                });
                sendReplyToEndGame(chatId, messageId, uuid);
            });
        });
        sendGameActivity(chatId, messageId, uuid);
    }

    /**
     * Rebuilds the group message for a finished round. It contains a head line with the drawn
     * icon, count and multiplier, one line per bet in the order the bets were created, and the
     * recent result history, either global or limited to this chat depending on configuration.
     */
    private EditMessageText buildEditMessageForEnd(long chatId, int messageId, String uuidStr,
                                                   Pair<String, Integer> results) {
        // 根据uuid获取所有下注记录
        List<YcGameExtModel> gameModels = ycGameService.listAllByUuid(uuidStr);
        // An empty bet list fails here with an IllegalArgumentException rather than producing a
        // message with no players.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(gameModels), "下注信息为空");
        gameModels.sort(Comparator.comparing(YcGameModel::getId));
        EditMessageText editMessageText = new EditMessageText();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);
        Locale lang = getLang(uuidStr);
        String userEndListInfo = buildUserEndListInfo(gameModels, results, lang);
        List<YcResultModel> ycResultModels;
        if (sysConfigService.useGlobalHistory()) {
            ycResultModels = ycGameService.chooseLatestBetResult(this.gameType().getType(), getResultLimit());
        } else {
            ycResultModels = ycGameService.chooseLatestBetResult(this.gameType().getType(), chatId,
                    getResultLimit());
        }
        int size = CollectionUtils.isEmpty(ycResultModels) ? 0 : ycResultModels.size();
        String resultsString = buildHistoryListInfo(ycResultModels, lang);
        String fruit = results.getLeft();
        Integer count = results.getRight();
        // For example, the first fruit drawn twice renders as its icon, "x2" and the multiplier
        // template filled with "6".
        String headInfo = iconMap.get(fruit) + "x" + count +
                " (" + String.format(I18nUtils.getMessage(LanCode.MULTIPLE_TEMPLATE, lang), multiMap.get(fruit + count)) + ")";
        headInfo = I18nUtils.getMessage(LanCode.RESULT, lang) + headInfo + "\n";
        // The template receives six values in this order: game name, head line, player lines,
        // history count, history icons and advertise link.
        String newText = String.format(
                I18nUtils.getMessage(LanCode.END_TEMPLATE, lang),
                this.chineseName(lang),
                headInfo,
                userEndListInfo,
                size,
                resultsString,
                this.getAdvertiseLink(lang));
        editMessageText.setText(newText);
        // Parsed as HTML, which is why user-supplied names and titles are escaped before they are
        // inserted into the message.
        editMessageText.setParseMode("HTML");
        editMessageText.setDisableWebPagePreview(disableWebPreview);
        editMessageText.setReplyMarkup(buildEndKeyBord(lang));
        return editMessageText;
    }

    /**
     * Writes one line per bet showing the title link, names, a hit icon or a not-hit text, the
     * status and the amount. Losses are shown struck through with a minus sign. Wins and refunds
     * both get a plus sign.
     */
    private String buildUserEndListInfo(List<YcGameExtModel> gameModels, Pair<String, Integer> results, Locale locale) {
        String targetFruit = results.getLeft();
        StringBuilder sb = new StringBuilder();
        for (YcGameExtModel gameModel : gameModels) {
            Long userId = gameModel.getUserId();
            String firstName = StringUtils.defaultString(gameModel.getFirstName(), "");
            String lastName = StringUtils.defaultString(gameModel.getLastName(), "");
            String title = gameModel.getTitle();
            // When no title is stored, one is derived from the user's current cash via the cached
            // account lookup.
            if (StringUtils.isBlank(title)) {
                AccountModel accountModel = accountService.queryAccountWithCache(userId);
                title = SystemTitle.getTitle(accountModel.getCash());
            }
            title = TgHtmlUtil.htmlEscape(title);
            firstName = TgHtmlUtil.htmlEscape(firstName);
            lastName = TgHtmlUtil.htmlEscape(lastName);
            String choose = gameModel.getChoose();
            // A blank pick string is printed unchanged. Any pick map that contains the drawn fruit
            // shows only that fruit's icon, however many picks it had.
            if (StringUtils.isNotBlank(choose)) {
                LinkedHashMap<String, Integer> chooseMap = this.fromChoose(choose);
                if (chooseMap.containsKey(targetFruit)) {
                    // 赢了
                    choose = iconMap.get(targetFruit);
                } else {
                    // 没中
                    choose = I18nUtils.getMessage(LanCode.NOT_HIT, locale);
                }
            }
            String moneyTransfer = gameModel.getMoneyTransfer();
            YcResultStatus resultStatus = YcResultStatus.fromCode(gameModel.getResultStatus());
            if (YcResultStatus.LOSE == resultStatus) {
                sb.append(String.format("【%s】%s %s：%s <b>%s</b> <del>-$%s</del>\n",
                        "<a href=\"" + gameLink + "\">" + title + "</a>",
                        firstName,
                        lastName,
                        choose,
                        resultStatus.getDesc(locale),
                        MoneyUtils.formatMoney(moneyTransfer)));
            } else {
                sb.append(String.format("【%s】%s %s：%s <b>%s</b> +$%s\n",
                        "<a href=\"" + gameLink + "\">" + title + "</a>",
                        firstName,
                        lastName,
                        choose,
                        resultStatus.getDesc(locale),
                        MoneyUtils.formatMoney(moneyTransfer)));
            }
        }
        return sb.toString();
    }

    /**
     * Stores the drawn fruit name and count as JSON. buildHistoryListInfo later reads the name
     * back through getSgjResult().
     */
    private String jsonResult(Pair<String, Integer> results) {
        SgjResult sgjResult = new SgjResult();
        sgjResult.setCount(results.getRight());
        sgjResult.setName(results.getLeft());
        return GsonUtils.toJsonString(sgjResult);
    }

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
                    "<a href=\"" + gameLink + "\">" + title + "</a>",
                    firstName,
                    lastName,
                    translateFromChoose(choose, locale)));
        }
        return sb.toString();
    }

    /**
     * Shows picks in first-selection order. For example, {A:2, B:1} becomes "✅ iconA(x2)
     * iconB(x1)". A blank pick string shows the not-selected text with a clock instead.
     */
    private String translateFromChoose(String choose, Locale locale) {
        if (StringUtils.isBlank(choose)) {
            return "🕒 " + I18nUtils.getMessage(LanCode.NOT_SELECTED, locale);
        }
        LinkedHashMap<String, Integer> map = this.fromChoose(choose);
        String displayInfo =
                map.entrySet().stream().map(entry -> iconMap.get(entry.getKey()) + "(x" + entry.getValue() + ")")
                        .collect(Collectors.joining(" "));
        return "✅ " + displayInfo;
    }

    /**
     * The TypeToken makes Gson build a LinkedHashMap, which keeps the key order of the stored
     * JSON. The counts and the display order both depend on that.
     */
    private LinkedHashMap<String, Integer> fromChoose(String chooseValue) {
        Type mapType = new TypeToken<LinkedHashMap<String, Integer>>() {
        }.getType();
        return GsonUtils.fromJson(mapType, chooseValue);
    }

    @Override
    protected String buildHistoryListInfo(List<YcResultModel> ycResultModels, Locale locale) {
        String resultsString = "";
        if (CollectionUtils.isNotEmpty(ycResultModels)) {
            ycResultModels.sort(Comparator.comparing(YcResultModel::getId));
            resultsString = ycResultModels.stream()
                    .map(x -> x.getSgjResult().getName())
                    .map(iconMap::get)
                    .collect(Collectors.joining(" "));
        }
        return resultsString;
    }

    @Override
    protected InlineKeyboardMarkup buildChooseKeyBord(String uuid, Locale locale) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();

        rowsInline.add(
                createButtonRow(ButtonMsg.SGJ_APPLE.generatePairWithUuid(
                                String.format(ButtonMsg.SGJ_APPLE.getName(),
                                        String.format(I18nUtils.getMessage(LanCode.MULTIPLE_TEMPLATE, locale),
                                                "3-6")),
                                uuid),
                        ButtonMsg.SGJ_ORANGE.generatePairWithUuid(
                                String.format(ButtonMsg.SGJ_ORANGE.getName(),
                                        String.format(I18nUtils.getMessage(LanCode.MULTIPLE_TEMPLATE, locale),
                                                "4-7")),
                                uuid),
                        ButtonMsg.SGJ_STRAWBERRY.generatePairWithUuid(
                                String.format(ButtonMsg.SGJ_STRAWBERRY.getName(),
                                        String.format(I18nUtils.getMessage(LanCode.MULTIPLE_TEMPLATE, locale),
                                                "5-8")),
                                uuid)));

        rowsInline.add(createButtonRow(ButtonMsg.SGJ_LINGDANG.generatePairWithUuid(
                        String.format(ButtonMsg.SGJ_LINGDANG.getName(),
                                String.format(I18nUtils.getMessage(LanCode.MULTIPLE_TEMPLATE, locale),
                                        "6-10")),
                        uuid),
                ButtonMsg.SGJ_WATERMELON.generatePairWithUuid(
                        String.format(ButtonMsg.SGJ_WATERMELON.getName(),
                                String.format(I18nUtils.getMessage(LanCode.MULTIPLE_TEMPLATE, locale),
                                        "7-12")),
                        uuid),
                ButtonMsg.SGJ_STAR.generatePairWithUuid(
                        String.format(ButtonMsg.SGJ_STAR.getName(),
                                String.format(I18nUtils.getMessage(LanCode.MULTIPLE_TEMPLATE, locale),
                                        "9-15")),
                        uuid)));

        rowsInline.add(createButtonRow(ButtonMsg.SGJ_DIAMOND.generatePairWithUuid(
                        String.format(ButtonMsg.SGJ_DIAMOND.getName(),
                                String.format(I18nUtils.getMessage(LanCode.MULTIPLE_TEMPLATE, locale),
                                        "11-22")),
                        uuid),
                ButtonMsg.SGJ_GOLDENCUP.generatePairWithUuid(
                        String.format(ButtonMsg.SGJ_GOLDENCUP.getName(),
                                String.format(I18nUtils.getMessage(LanCode.MULTIPLE_TEMPLATE, locale),
                                        "25-50")),
                        uuid)));

        rowsInline.add(createButtonRow(ButtonMsg.END_GAME.generatePair(
                ButtonMsg.END_GAME.getName() + I18nUtils.getMessage(LanCode.SETTLE_GAME, locale), uuid)));

        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    @Override
    protected ButtonMsg chooseButton() {
        return ButtonMsg.SGJ_APPLE;
    }

    @Override
    protected GameType gameType() {
        return GameType.SGJ;
    }
}

/*
 * Runs a one-die group betting game in a chat: a roll of 1–6 is turned into the set of winning
 * choices (face, odd/even, big/small), and every bet on the game is settled against that set.
 * endGame is the settlement path. It rolls, takes a per-uuid GameLock, and exits if the game is
 * already ended. Otherwise, in one transaction, it stores the result JSON, credits winners and
 * refunds, records each bet's outcome, marks the game ended, edits the game message and sends a
 * reply. The other methods supply the text, history grid and inline keyboard that BaseGameOnGroup
 * and that edit need.
 */
package com.brabevia.game_bot.games.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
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
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.updatingmessages.EditMessageText;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardButton;

/**
 * Spring component that fills in the BaseGameOnGroup hooks for GameType.XYLP; the shared services,
 * sender, random and gameLink come from the base class.
 */
@Component
public class XylpGame extends BaseGameOnGroup implements Game{

//    单-双-大-小 2倍
    // 1 2 3 4 5 6 6倍
    private static Map<String, Integer> multipleMap = new HashMap<String, Integer>() {{
        // Keys are the exact strings determineResult can produce and bets store as choose; a
        // winning choose is looked up here, so a winnable choice with no entry would give a null
        // multiplier.
        put("1", 6);
        put("2", 6);
        put("3", 6);
        put("4", 6);
        put("5", 6);
        put("6", 6);
        put("单", 2);
        put("双", 2);
        put("大", 2);
        put("小", 2);
    }};

    /**
     * Only the four category labels are localized; faces "1"–"6" have no entry and translateChoose
     * shows them unchanged.
     */
    private static Map<String, LanCode> lanCodeMap = new HashMap<String, LanCode>() {{
        put("单", LanCode.LUCKY_ODD);
        put("双", LanCode.LUCKY_EVEN);
        put("大", LanCode.LUCKY_BIG);
        put("小", LanCode.LUCKY_SMALL);
    }};

    private int getRandomItem() {
        // nextInt(6) yields 0–5, so the roll is 1–6 with equal chance.
        return random.nextInt(6) + 1;
    }

    /**
     * Always returns exactly three entries: parity, size and the face as a string, e.g. 4 gives
     * {双, 大, "4"} and 3 gives {单, 小, "3"}; big means 4–6 and small 1–3.
     */
    private static Set<String> determineResult(int item) {
        Set<String> results = new HashSet<>();
        if (item % 2 == 0) {
            results.add("双");
        } else {
            results.add("单");
        }
        if (item >= 4) {
            results.add("大");
        } else {
            results.add("小");
        }
        results.add(item + "");
        return results;
    }

    /**
     * Requires a callback-query update, since the chat and message ids come from the pressed
     * button's message.
     */
    @Override
    protected void endGame(String uuid, List<YcGameExtModel> gameExtModels, Update update) {
        // 先从上下文获取回调对象-> 再获取到chaId
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        Integer messageId = update.getCallbackQuery().getMessage().getMessageId();

        // The roll is made before the lock is taken; if another call has already ended this uuid,
        // the roll is simply dropped.
        int randomResult = getRandomItem();
        Set<String> results = determineResult(randomResult);

        GameLock.syncCall(uuid, () -> {
            // Checked inside the lock so two concurrent end presses cannot both settle the same
            // game; the return only leaves the lambda.
            if (isUuidEnd(uuid)){
                return;
            }
            // Any RuntimeException thrown below rolls back the stored result, the balance changes
            // and the bet rows together.
            transactionService.transactionalCall(()-> {
                // 1、创建game_result
                String resultJson = jsonResult(randomResult, results);
                ycGameService.createGameResult(uuid, resultJson);

                // 2、结算钱
                gameExtModels.sort(Comparator.comparing(YcGameModel::getUserId));
                for (YcGameExtModel ycGameExtModel : gameExtModels) {
                    Long betUserId = ycGameExtModel.getUserId();
                    String betCash = ycGameExtModel.getBetCash();
                    String choose = ycGameExtModel.getChoose();
                    YcResultStatus resultStatus;

                    String moneyTransfer;

                    // A player with a blank choose gets their stake credited back as REVERT.
                    if (StringUtils.isBlank(choose)) {
                        //  啥也没下 返本金
                        resultStatus = YcResultStatus.REVERT;
                        // 转账的是下注额
                        moneyTransfer = betCash;
                    } else if (results.contains(choose)) {
                        // 下注成功
                        Integer multiply = multipleMap.get(choose);
                        // Worked case: a 10 bet on 大 with a roll of 5 gives multiplyInt 10×2 = 20
                        // before discountMoney applies the 0.05 rate; a bet on "5" would start
                        // from 10×6 = 60.
                        resultStatus = YcResultStatus.WIN;
                        // 转账的是按倍数扣5%后的赔付额
                        moneyTransfer = MoneyUtils.discountMoney(
                                MoneyUtils.multiplyInt(betCash, String.valueOf(multiply)),
                                "0.05"
                        ).getLeft();
                    } else {
                        // 下注失败
                        resultStatus = YcResultStatus.LOSE;
                        // 转账的是下注额
                        moneyTransfer = betCash;
                    }

                    // 2.2 输了就不退钱
                    if (resultStatus == YcResultStatus.REVERT || resultStatus == YcResultStatus.WIN) {
                        // Only WIN and REVERT credit the account; for LOSE nothing is added, but
                        // moneyTransfer still holds the stake so the bet row and end text can show
                        // the loss.
                        AccountModel accountModel = accountService.queryAccount(betUserId);
                        String oldCash = accountModel.getCash();
                        String newCash = MoneyUtils.add(oldCash, moneyTransfer);
                        // The balance read here is passed along with the new one; a false result
                        // throws and so rolls back every bet already settled in this game.
                        if (!accountService.updateAccount(betUserId, newCash, oldCash)) {
                            throw new RuntimeException("更新用户账户失败");
                        }
                    }

                    // 更新用户的游戏次数
                    updatePlayCount(betUserId, resultStatus);

                    // Stores the status and amount on the bet row; buildEditMessageForEnd reads
                    // these back to render each player's line.
                    if (!ycGameService.endGame(betUserId, uuid, resultStatus, moneyTransfer)) {
                        throw new RuntimeException("结束yc game bet失败");
                    }
                }

                // 3、更新yc_game状态
                if (!gameService.endGame(uuid)) {
                    throw new RuntimeException("结束yc game失败");
                }

                // Runs inside the transaction after the bet rows are written, so the listAllByUuid
                // call in buildEditMessageForEnd sees the settled statuses and amounts.
                RetryUtil.executeWithDefaultRetry(() -> {
                    sender.editSync(buildEditMessageForEnd(chatId, messageId, uuid, randomResult + "", results));
                });
                sendReplyToEndGame(chatId, messageId, uuid);
            });
        });
        // Outside both the lock and the transaction, so it runs even when the uuid was already
        // ended and nothing was settled.
        sendGameActivity(chatId, messageId, uuid);
    }

    @Override
    protected int getResultLimit() {
        // Number of past results shown in the end message history.
        return 10;
    }

    /**
     * Rebuilds the whole game message for the finished state from stored data, not from the
     * in-memory bet list.
     */
    private EditMessageText buildEditMessageForEnd(long chatId, int messageId, String uuidStr, String randomResult,
                                                   Set<String> results) {
        List<YcGameExtModel> gameModels = ycGameService.listAllByUuid(uuidStr);
        // Throws IllegalArgumentException when the game has no bets, which inside endGame's
        // transaction aborts settlement.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(gameModels), "下注信息为空");

        // Players are listed in ascending bet id order.
        gameModels.sort(Comparator.comparing(YcGameModel::getId));
        EditMessageText editMessageText = new EditMessageText();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);

        Locale lang = getLang(uuidStr);
        String userEndListInfo = buildUserEndListInfo(gameModels, lang);

        // 按配置取全局或本群的历史记录
        List<YcResultModel> ycResultModels;
        // A system setting chooses between the latest results of this game type across all chats
        // or only in this chat.
        if (sysConfigService.useGlobalHistory()) {
               ycResultModels = ycGameService.chooseLatestBetResult(gameType().getType(), getResultLimit());
        } else {
               ycResultModels = ycGameService.chooseLatestBetResult(gameType().getType(), chatId, getResultLimit());
        }
        // A null or empty history counts as 0 and buildHistoryListInfo returns an empty string for
        // it.
        int size = CollectionUtils.isEmpty(ycResultModels) ? 0 : ycResultModels.size();
        String resultsString = buildHistoryListInfo(ycResultModels, lang);

        String headInfo = String.format("%s %s (%s)",
                tossIcon, I18nUtils.getMessage(LanCode.DICE, lang), randomResult);
        StringBuilder sb = new StringBuilder(headInfo);
        // The face string equals randomResult and is skipped, so e.g. a roll of 5 shows "(5)"
        // followed by the odd and big labels in HashSet iteration order, not insertion order.
        for (String result : results) {
            if (!StringUtils.equals(result, randomResult)) {
                sb.append(" [");
                sb.append(translateChoose(result, lang));
                sb.append("]");
            }
        }
        headInfo = I18nUtils.getMessage(LanCode.RESULT, lang) + sb + "\n";
        // Argument order must match the END_TEMPLATE placeholders: game name, result header,
        // player lines, history count, history grid, advert link.
        String newText = String.format(I18nUtils.getMessage(LanCode.END_TEMPLATE, lang),
                chineseName(lang),
                headInfo,
                userEndListInfo,
                size,
                resultsString,
                getAdvertiseLink(lang));

        editMessageText.setText(newText);
        editMessageText.setParseMode("HTML");
        editMessageText.setDisableWebPagePreview(disableWebPreview);
        editMessageText.setReplyMarkup(buildEndKeyBord(lang));
        return editMessageText;
    }

    /**
     * One line per player: losses show the stake struck through with a minus sign, while wins and
     * refunds show the credited amount with a plus sign.
     */
    private String buildUserEndListInfo(List<YcGameExtModel> gameModels, Locale locale) {
        StringBuilder sb = new StringBuilder();
        for (YcGameExtModel gameModel : gameModels) {
            Long userId = gameModel.getUserId();

            // 没有称号时按余额取系统称号
            String firstName = StringUtils.defaultString(gameModel.getFirstName(), "");
            String lastName = StringUtils.defaultString(gameModel.getLastName(), "");
            String title = gameModel.getTitle();
            // A blank stored title falls back to a system title derived from the cached account
            // balance.
            if (StringUtils.isBlank(title)) {
                AccountModel accountModel = accountService.queryAccountWithCache(userId);
                title = SystemTitle.getTitle(accountModel.getCash());
            }
            // Names and title are escaped because the message is sent with HTML parse mode and
            // they are embedded in markup.
            firstName = TgHtmlUtil.htmlEscape(firstName);
            lastName = TgHtmlUtil.htmlEscape(lastName);
            title = TgHtmlUtil.htmlEscape(title);

            String choose = translateChoose(gameModel.getChoose(), locale);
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
     * A roll of 4 gives {"num":4,"results":[...]} holding the three determineResult strings;
     * buildHistoryListInfo later reads num and results back through getLpResult.
     */
    private String jsonResult(int randomResult, Set<String> results) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("num", randomResult);
        JsonArray array = new JsonArray();
        for (String result : results) {
            array.add(result);
        }
        jsonObject.add("results", array);
        return jsonObject.toString();
    }

    @Override
    protected String buildUserChooseListInfo(List<YcGameExtModel> gameModels, Locale locale) {
        StringBuilder sb = new StringBuilder();
        for (YcGameExtModel gameModel : gameModels) {
            Long userId = gameModel.getUserId();

            // 没有称号时按余额取系统称号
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

            sb.append(String.format(I18nUtils.getMessage(LanCode.COMMON_TITLE, locale),
                    gameLink,
                    title,
                    firstName,
                    lastName) + translateFromChoose(choose, locale));
        }
        sb.append("\n");
        return sb.toString();
    }

    /***
     * 下注选项的显示文本，未选择时显示等待
     *
     * @param choose 数字 1-6 或 单/双/大/小
     */
    private String translateFromChoose(String choose, Locale locale) {
        if (StringUtils.isBlank(choose)) {
            return "🕒 " + I18nUtils.getMessage(LanCode.NOT_SELECTED, locale);
        }
        return "✅ " + translateChoose(choose, locale);
    }

    private String translateChoose(String choose, Locale locale) {
        // Faces are returned as-is; an unknown or null choose is also returned unchanged.
        return lanCodeMap.containsKey(choose) ? I18nUtils.getMessage(lanCodeMap.get(choose), locale) : choose;
    }

    @Override
    protected String buildHistoryListInfo(List<YcResultModel> ycResultModels, Locale locale) {
        String resultsString = "";
        if (CollectionUtils.isNotEmpty(ycResultModels)) {
            // Sorts the passed list in place.
            ycResultModels.sort(Comparator.comparing(YcResultModel::getId));
            resultsString = ycResultModels.stream().map(x -> x.getLpResult().getNum()).collect(Collectors.joining(" "));

            List<List<String>> resultsList = ycResultModels.stream().map(x -> x.getLpResult().getResults()).collect(Collectors.toList());
            StringBuilder sb = new StringBuilder();
            sb.append(resultsString).append("\n");
            sb.append("-----").append("\n");
            Lists.newArrayList(LanCode.LUCKY_ODD, LanCode.LUCKY_EVEN, LanCode.LUCKY_BIG, LanCode.LUCKY_SMALL)
                    .forEach(
                            lanCode ->
                                    sb.append(I18nUtils.getMessage(lanCode, locale)).append(": ").append(
                                            resultsList.stream()
                                                    .map(list -> list.contains(lanCode.getMessage()) ? "▪️" : "▫️")
                                                    .collect(Collectors.joining(" ")))
                                            .append("\n")
                    );
            // Drops the newline appended after the small row so the block ends without a blank
            // line.
            sb.deleteCharAt(sb.length() - 1);
            resultsString = sb.toString();
        }
        return resultsString;
    }

    @Override
    protected InlineKeyboardMarkup buildChooseKeyBord(String uuid, Locale locale) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();

        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();

        rowsInline.add(createButtonRow(
                ButtonMsg.LP_ONE.generatePairWithUuid(uuid),
                ButtonMsg.LP_THREE.generatePairWithUuid(uuid),
                ButtonMsg.LP_FIVE.generatePairWithUuid(uuid),
                ButtonMsg.LP_ODD.generatePairWithUuid(I18nUtils.getMessage(LanCode.LUCKY_ODD, locale), uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.LP_TWO.generatePairWithUuid(uuid),
                ButtonMsg.LP_FOUR.generatePairWithUuid(uuid),
                ButtonMsg.LP_SIX.generatePairWithUuid(uuid),
                ButtonMsg.LP_EVEN.generatePairWithUuid(I18nUtils.getMessage(LanCode.LUCKY_EVEN, locale), uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.LP_BIG.generatePairWithUuid(I18nUtils.getMessage(LanCode.LUCKY_BIG, locale), uuid),
                ButtonMsg.LP_SMALL.generatePairWithUuid(I18nUtils.getMessage(LanCode.LUCKY_SMALL, locale), uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.END_GAME.generatePair(ButtonMsg.END_GAME.getName() + I18nUtils.getMessage(LanCode.SETTLE_GAME, locale)
                        , uuid)));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    @Override
    protected ButtonMsg chooseButton() {
        return ButtonMsg.LP_ONE;
    }

    @Override
    protected GameType gameType() {
        return GameType.XYLP;
    }

    /**
     * Dice icon placed before the localized DICE word in the end result header.
     */
    private static final String tossIcon = "🎲";

    @Override
    protected String chineseName(Locale locale) {
        return super.chineseName(locale) + "￥";
    }
}

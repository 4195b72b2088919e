/*
 * Runs a group betting round in which three digits from 0 to 9 are drawn and bets on their sum or
 * on patterns of the digits are settled. While the round is open, buildChooseKeyBord offers one
 * button per bet code and buildUserChooseListInfo lists each player's pick. endGame draws the
 * digits and derives every winning code with determineResult, all before taking the per-uuid lock.
 * Inside the lock and one transactional call, it then stores the result, settles each bet using
 * the multiplies table, closes the game and edits the group message. The edited message combines
 * the round's bets, the drawn digits and a history grid from buildHistoryListInfo.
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
import java.util.Arrays;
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
import org.apache.commons.lang3.tuple.Triple;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.updatingmessages.EditMessageText;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardButton;

/**
 * 三个随机数的幸运游戏
 */
@Component
public class Qihuan28Game extends BaseGameOnGroup implements Game {
    /**
     * Payout multiplier per bet code, kept as decimal strings for MoneyUtils.multiplyDecimal; keys
     * "0" to "27" cover every possible sum of three digits 0–9, so a numeric pick always finds an
     * entry. For example, a bet of 10 on "13" multiplies to 130 before the discount step in
     * endGame.
     */
    public Map<String, String> multiplies = new HashMap<String, String>() {
        {
            put("0", "1000");
            put("1", "333");
            put("2", "166");
            put("3", "100");
            put("4", "66");
            put("5", "48");
            put("6", "36");
            put("7", "28");
            put("8", "22");
            put("9", "18");
            put("10", "16");
            put("11", "15");
            put("12", "14");
            put("13", "13");
            put("14", "13");
            put("15", "14");
            put("16", "15");
            put("17", "16");
            put("18", "18");
            put("19", "22");
            put("20", "28");
            put("21", "36");
            put("22", "47");
            put("23", "66");
            put("24", "100");
            put("25", "166");
            put("26", "333");
            put("27", "1000");

            put("豹子", "100");
            put("对子", "3.5");
            put("顺子", "20");
            put("单", "2");
            put("双", "2");
            put("大", "2");
            put("小", "2");
            put("大双", "4");
            put("小双", "4");
            put("大单", "4");
            put("小单", "4");
        }
    };


    /**
     * Returns every bet code that wins for one draw; callers must pass sum as num1+num2+num3,
     * because it is not recomputed here.
     */
    public static Set<String> determineResult(int num1, int num2, int num3, int sum) {
        Set<String> results = new HashSet<>();
        // Each draw yields exactly one of 单/双, one of 大/小 and one of the four combined codes,
        // since the four branches below cover every parity and size pair.
        if (sum % 2 == 0) {
            results.add("双");
        } else {
            results.add("单");
        }

        // 14 splits the 0–27 range into two halves of 14 sums each, 0–13 small and 14–27 large.
        if (sum >= 14) {
            results.add("大");
        } else {
            results.add("小");
        }

        if (sum % 2 == 0 && sum >= 14) {
            results.add("大双");
        } else if (sum % 2 == 1 && sum >= 14) {
            results.add("大单");
        } else if (sum % 2 == 0 && sum < 14) {
            results.add("小双");
        } else if (sum % 2 == 1 && sum < 14) {
            results.add("小单");
        }

        // 判断是否为豹子
        if (num1 == num2 && num2 == num3) {
            results.add("豹子");
        }

        // 判断是否为顺子
        int[] nums = {num1, num2, num3};
        // Sorting a copy leaves the arguments unchanged and lets 4,6,5 count as a straight; 9,0,1
        // sorts to 0,1,9 and is not one.
        Arrays.sort(nums);
        if (nums[1] == nums[0] + 1 && nums[2] == nums[1] + 1) {
            results.add("顺子");
        }

        // 判断是否为对子
        if (num1 == num2 || num1 == num3 || num2 == num3) {
            results.add("对子");
        }
        // The sum goes in as a string so that an exact-number bet such as "15" matches through
        // results.contains in endGame.
        results.add(sum + "");
        return results;
    }


    /**
     * Builds one line per bet while the round is open, with a linked title, the name and the
     * translated pick.
     */
    @Override
    protected String buildUserChooseListInfo(List<YcGameExtModel> gameModels, Locale locale) {
        StringBuilder sb = new StringBuilder();
        for (YcGameExtModel gameModel : gameModels) {
            Long userId = gameModel.getUserId();
            String firstName = StringUtils.defaultString(gameModel.getFirstName(), "");
            String lastName = StringUtils.defaultString(gameModel.getLastName(), "");
            String title = gameModel.getTitle();
            // A bet with no stored title falls back to a title derived from the player's cached
            // balance.
            if (StringUtils.isBlank(title)) {
                AccountModel accountModel = accountService.queryAccountWithCache(userId);
                title = SystemTitle.getTitle(accountModel.getCash());
            }
            // Title and names are escaped because they are placed inside an HTML anchor and text.
            title = TgHtmlUtil.htmlEscape(title);
            firstName = TgHtmlUtil.htmlEscape(firstName);
            lastName = TgHtmlUtil.htmlEscape(lastName);
            String choose = gameModel.getChoose();

            sb.append(String.format("【%s】%s %s：%s\n",
                    "<a href=\"" + gameLink + "\">" + title + "</a>",
                    firstName,
                    lastName,
                    translateFromChoose(choose, locale)));
        }
        return sb.toString();
    }

    // 翻译下注内容从code到实际名称
    private String translateFromChoose(String choose, Locale locale) {
        // A blank pick shows a clock and the not-selected text; codes missing from lanCodeMap,
        // such as sums like "7", are shown raw.
        return StringUtils.isBlank(choose) ? "🕒 " + I18nUtils.getMessage(LanCode.NOT_SELECTED, locale) :
                "✅ " + (lanCodeMap.containsKey(choose) ? I18nUtils.getMessage(lanCodeMap.get(choose), locale) : choose);
    }


    @Override
    protected ButtonMsg chooseButton() {
        // The button identifying this game's choose action.
        return ButtonMsg.LUCKY_ZERO;
    }

    @Override
    protected GameType gameType() {
        // The type used to store and to query result history, as in buildEditMessageForEnd.
        return GameType.TWO_EIGHT;
    }

    // 下注内容code到多语言文案的映射
    public Map<String, LanCode> lanCodeMap = new HashMap<String, LanCode>() {
        {
            put("豹子", LanCode.LUCKY_BZ);
            put("对子", LanCode.LUCKY_DZ);
            put("顺子", LanCode.LUCKY_SZ);
            put("单", LanCode.LUCKY_ODD);
            put("双", LanCode.LUCKY_EVEN);
            put("大", LanCode.LUCKY_BIG);
            put("小", LanCode.LUCKY_SMALL);
            put("大双", LanCode.LUCKY_BIG_EVEN);
            put("小双", LanCode.LUCKY_SMALL_EVEN);
            put("大单", LanCode.LUCKY_BIG_ODD);
            put("小单", LanCode.LUCKY_SMALL_ODD);
        }
    };

    /**
     * 结束游戏：生成结果，结算所有下注并更新消息
     */
    @Override
    protected void endGame(String uuid, List<YcGameExtModel> gameExtModels, Update update) {
        // Chat and message ids come from the callback query, so update must carry a callback with
        // its message.
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        Integer messageId = update.getCallbackQuery().getMessage().getMessageId();
        // The draw and its winning codes are computed before the lock, so they are fixed even if
        // another caller has already ended this uuid.
        Triple<Integer, Integer, Integer> randoms = generateThreeRandom();
        int num1 = randoms.getLeft();
        int num2 = randoms.getMiddle();
        int num3 = randoms.getRight();
        int sum = num1 + num2 + num3;
        Set<String> results = determineResult(num1, num2, num3, sum);
        GameLock.syncCall(uuid, () -> {
            // If the round was already ended, nothing is stored or paid out here, although
            // sendGameActivity below still runs.
            if (isUuidEnd(uuid)) {
                return;
            }
            transactionService.transactionalCall(() -> {
                // 创建结果
                String resultJson = jsonResult(num1, num2, num3, sum, results);
                ycGameService.createGameResult(uuid, resultJson);
                // Sorting the caller's list in place makes account updates happen in ascending
                // user id order.
                gameExtModels.sort(Comparator.comparing(YcGameModel::getUserId));
                for (YcGameExtModel ycGameExtModel : gameExtModels) {
                    Long betUserId = ycGameExtModel.getUserId();
                    String betCash = ycGameExtModel.getBetCash();
                    String choose = ycGameExtModel.getChoose();

                    YcResultStatus resultStatus;
                    String moneyTransfer;
                    // A bet with no pick is reverted and its stake is credited back in full.
                    if (StringUtils.isBlank(choose)) {
                        // 如果没有选择结果
                        resultStatus = YcResultStatus.REVERT;
                        moneyTransfer = betCash;
                    } else if (results.contains(choose)) {
                        // 命中结果
                        String multiply = multiplies.get(choose);
                        resultStatus = YcResultStatus.WIN;
                        moneyTransfer = MoneyUtils.discountMoney(MoneyUtils.multiplyDecimal(betCash, multiply),
                                "0.05").getLeft();
                    } else {
                        // A losing bet changes no balance; the stake is recorded as its transfer
                        // amount for display.
                        resultStatus = YcResultStatus.LOSE;
                        moneyTransfer = betCash;
                    }

                    if (resultStatus == YcResultStatus.REVERT || resultStatus == YcResultStatus.WIN) {
                        AccountModel accountModel = accountService.queryAccount(betUserId);
                        String oldCash = accountModel.getCash();
                        String newCash = MoneyUtils.add(oldCash, moneyTransfer);
                        // updateAccount takes the old balance as well as the new one; a false
                        // return throws, which stops settling the remaining bets and leaves
                        // transactionalCall with the exception.
                        if (!accountService.updateAccount(betUserId, newCash, oldCash)) {
                            throw new RuntimeException("更新用户账户失败");
                        }
                    }
                    // 用户下注次数增加
                    updatePlayCount(betUserId, resultStatus);
                    if (!ycGameService.endGame(betUserId, uuid, resultStatus, moneyTransfer)) {
                        throw new RuntimeException("结束yc game bet失败");
                    }
                }
                if (!gameService.endGame(uuid)) {
                    throw new RuntimeException("结束yc game失败");
                }
                // The message edit is retried and runs inside the transactional call, after all
                // bets and the game have been marked ended.
                RetryUtil.executeWithDefaultRetry(() -> {
                    // 发送结果
                    sender.editSync(buildEditMessageForEnd(chatId, messageId, uuid, randoms,
                            results, sum + ""));
                });
                sendReplyToEndGame(chatId, messageId, uuid);
            });
        });
        sendGameActivity(chatId, messageId, uuid);
    }

    private EditMessageText buildEditMessageForEnd(long chatId, int messageId, String uuidStr,
                                                   Triple<Integer, Integer, Integer> randoms, Set<String> results, String sum) {
        // Bets are reloaded by uuid so the message shows the stored statuses and transfers from
        // settlement; an empty list throws IllegalArgumentException from the precondition.
        List<YcGameExtModel> gameModels = ycGameService.listAllByUuid(uuidStr);
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(gameModels), "下注信息为空");
        // Ordering by id lists bets in the order they were stored, unlike the user id order used
        // during settlement.
        gameModels.sort(Comparator.comparing(YcGameModel::getId));
        EditMessageText editMessageText = new EditMessageText();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);
        Locale lang = getLang(uuidStr);
        String userEndListInfo = buildUserEndListInfo(gameModels, lang);
        List<YcResultModel> ycResultModels;
        // History comes from all chats or only from this chat, depending on the system
        // configuration.
        if (sysConfigService.useGlobalHistory()) {
            ycResultModels = ycGameService.chooseLatestBetResult(gameType().getType(), getResultLimit());
        } else {
            ycResultModels = ycGameService.chooseLatestBetResult(gameType().getType(), chatId,
                    getResultLimit());
        }
        int size = CollectionUtils.isEmpty(ycResultModels) ? 0 : ycResultModels.size();
        String resultsString = buildHistoryListInfo(ycResultModels, lang);
        // Header such as the result label followed by "4+5+6=15".
        String headInfo = I18nUtils.getMessage(LanCode.RESULT, lang) + randoms.getLeft() + "+" + randoms.getMiddle() + "+" + randoms.getRight() + "=" + sum;
        StringBuilder sb = new StringBuilder(headInfo);
        for (String result : results) {
            // Every code except the plain sum is appended in brackets; HashSet iteration gives no
            // fixed order for these tags.
            if (!StringUtils.equals(result, sum)) {
                sb.append(" [").append(lanCodeMap.containsKey(result) ? I18nUtils.getMessage(lanCodeMap.get(result), lang) : result).append("]");
            }
        }
        sb.append("\n");
        headInfo = sb.toString();
        // The localized end template takes six arguments in order: game name, header, bet lines,
        // history count, history text and advertise link.
        String newText = String.format(I18nUtils.getMessage(LanCode.END_TEMPLATE, lang),
                chineseName(lang), headInfo, userEndListInfo,
                size, resultsString, getAdvertiseLink(lang));
        editMessageText.setText(newText);
        editMessageText.setParseMode("HTML");
        editMessageText.setDisableWebPagePreview(this.disableWebPreview);
        editMessageText.setReplyMarkup(buildEndKeyBord(lang));
        return editMessageText;
    }

    /**
     * Stores the digits, the sum and the winning codes as JSON, the record later read back as the
     * 28 result for the history.
     */
    private String jsonResult(int num1, int num2, int num3, int sum, Set<String> results) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("num1", num1);
        jsonObject.addProperty("num2", num2);
        jsonObject.addProperty("num3", num3);
        jsonObject.addProperty("sum", sum);
        JsonArray array = new JsonArray();
        for (String result : results) {
            array.add(result);
        }
        jsonObject.add("results", array);
        return jsonObject.toString();
    }

    /**
     * Builds the settled bet lines; the displayed pick falls back to the raw code and to an empty
     * string when none was chosen.
     */
    private String buildUserEndListInfo(List<YcGameExtModel> gameModels, Locale locale) {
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
            title = TgHtmlUtil.htmlEscape(title);
            firstName = TgHtmlUtil.htmlEscape(firstName);
            lastName = TgHtmlUtil.htmlEscape(lastName);
            String choose = StringUtils.defaultString(gameModel.getChoose(), "");
            String chooseDisplay = lanCodeMap.containsKey(choose) ? I18nUtils.getMessage(lanCodeMap.get(choose), locale) : choose;
            String moneyTransfer = gameModel.getMoneyTransfer();
            YcResultStatus resultStatus = YcResultStatus.fromCode(gameModel.getResultStatus());
            // Losses show the stake struck through with a minus sign; wins and reverts show the
            // credited amount with a plus sign.
            if (YcResultStatus.LOSE == resultStatus) {
                sb.append(String.format("【%s】%s %s：%s <b>%s</b> <del>-$%s</del>\n",
                        "<a href=\"" + gameLink + "\">" + title + "</a>",
                        firstName,
                        lastName,
                        chooseDisplay,
                        resultStatus.getDesc(locale),
                        MoneyUtils.formatMoney(moneyTransfer)));
            } else {
                sb.append(String.format("【%s】%s %s：%s <b>%s</b> +$%s\n",
                        "<a href=\"" + gameLink + "\">" + title + "</a>",
                        firstName,
                        lastName,
                        chooseDisplay,
                        resultStatus.getDesc(locale),
                        MoneyUtils.formatMoney(moneyTransfer)));
            }
        }
        return sb.toString();
    }


    /**
     * Uses the inherited random; each digit is drawn independently from 0 to 9 inclusive.
     */
    public Triple<Integer, Integer, Integer> generateThreeRandom() {
        int num1 = random.nextInt(10); // 0-9
        int num2 = random.nextInt(10); // 0-9
        int num3 = random.nextInt(10); // 0-9
        return Triple.of(num1, num2, num3);
    }

    /**
     * 非综合游戏构建choose键盘。选择下注内容
     */
    @Override
    protected InlineKeyboardMarkup buildChooseKeyBord(String uuid, Locale locale) {
        // Layout: four rows of seven sum buttons for 0–27, then size and parity, the four
        // combinations, the three digit patterns and a settle button.
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        // Sum buttons get no localized text, unlike the pattern buttons below, which pass a
        // translated label.
        rowsInline.add(createButtonRow(ButtonMsg.LUCKY_ZERO.generatePairWithUuid(uuid),
                ButtonMsg.LUCKY_ONE.generatePairWithUuid(uuid),
                ButtonMsg.LUCKY_TWO.generatePairWithUuid(uuid),
                ButtonMsg.LUCKY_THREE.generatePairWithUuid(uuid),
                ButtonMsg.LUCKY_FOUR.generatePairWithUuid(uuid),
                ButtonMsg.LUCKY_FIVE.generatePairWithUuid(uuid),
                ButtonMsg.LUCKY_SIX.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.LUCKY_SEVEN.generatePairWithUuid(uuid),
                ButtonMsg.LUCKY_EIGHT.generatePairWithUuid(uuid),
                ButtonMsg.LUCKY_NINE.generatePairWithUuid(uuid),
                ButtonMsg.LUCKY_TEN.generatePairWithUuid(uuid),
                ButtonMsg.LUCKY_ELEVEN.generatePairWithUuid(uuid),
                ButtonMsg.LUCKY_TWELVE.generatePairWithUuid(uuid),
                ButtonMsg.LUCKY_THIRTEEN.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.LUCKY_FOURTEEN.generatePairWithUuid(uuid),
                ButtonMsg.LUCKY_FIFTEEN.generatePairWithUuid(uuid),
                ButtonMsg.LUCKY_SIXTEEN.generatePairWithUuid(uuid),
                ButtonMsg.LUCKY_SEVENTEEN.generatePairWithUuid(uuid),
                ButtonMsg.LUCKY_EIGHTEEN.generatePairWithUuid(uuid),
                ButtonMsg.LUCKY_NINETEEN.generatePairWithUuid(uuid),
                ButtonMsg.LUCKY_TWENTY.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.LUCKY_TWENTY_ONE.generatePairWithUuid(uuid),
                ButtonMsg.LUCKY_TWENTY_TWO.generatePairWithUuid(uuid),
                ButtonMsg.LUCKY_TWENTY_THREE.generatePairWithUuid(uuid),
                ButtonMsg.LUCKY_TWENTY_FOUR.generatePairWithUuid(uuid),
                ButtonMsg.LUCKY_TWENTY_FIVE.generatePairWithUuid(uuid),
                ButtonMsg.LUCKY_TWENTY_SIX.generatePairWithUuid(uuid),
                ButtonMsg.LUCKY_TWENTY_SEVEN.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.LUCKY_BIG.generatePairWithUuid(
                        I18nUtils.getMessage(LanCode.LUCKY_BIG, locale), uuid),
                ButtonMsg.LUCKY_SMALL.generatePairWithUuid(
                        I18nUtils.getMessage(LanCode.LUCKY_SMALL, locale), uuid),
                ButtonMsg.LUCKY_ODD.generatePairWithUuid(
                        I18nUtils.getMessage(LanCode.LUCKY_ODD, locale), uuid),
                ButtonMsg.LUCKY_EVEN.generatePairWithUuid(
                        I18nUtils.getMessage(LanCode.LUCKY_EVEN, locale), uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.LUCKY_BIG_ODD.generatePairWithUuid(
                        I18nUtils.getMessage(LanCode.LUCKY_BIG_ODD, locale), uuid),
                ButtonMsg.LUCKY_SMALL_ODD.generatePairWithUuid(
                        I18nUtils.getMessage(LanCode.LUCKY_SMALL_ODD, locale), uuid),
                ButtonMsg.LUCKY_BIG_EVEN.generatePairWithUuid(
                        I18nUtils.getMessage(LanCode.LUCKY_BIG_EVEN, locale), uuid),
                ButtonMsg.LUCKY_SMALL_EVEN.generatePairWithUuid(
                        I18nUtils.getMessage(LanCode.LUCKY_SMALL_EVEN, locale), uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.LUCKY_BZ.generatePairWithUuid(
                        I18nUtils.getMessage(LanCode.LUCKY_BZ, locale), uuid),
                ButtonMsg.LUCKY_SZ.generatePairWithUuid(
                        I18nUtils.getMessage(LanCode.LUCKY_SZ, locale), uuid),
                ButtonMsg.LUCKY_DZ.generatePairWithUuid(
                        I18nUtils.getMessage(LanCode.LUCKY_DZ, locale), uuid)));
        // The settle button's label is the button name followed by the localized settle text.
        rowsInline.add(createButtonRow(ButtonMsg.END_GAME.generatePair(
                ButtonMsg.END_GAME.getName() + I18nUtils.getMessage(LanCode.SETTLE_GAME, locale), uuid)));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    /**
     * 构建游戏结果历史列表
     */
    @Override
    protected String buildHistoryListInfo(List<YcResultModel> ycResultModels, Locale locale) {
        // An empty or null history gives an empty string.
        String resultsString = "";
        if (CollectionUtils.isNotEmpty(ycResultModels)) {
            // Sorting by id in place puts the oldest result first, so the sum line reads left to
            // right in draw order.
            ycResultModels.sort(Comparator.comparing(YcResultModel::getId));
            resultsString = ycResultModels.stream()
                    .map(x -> x.get28Result().getSum())
                    .map(String::valueOf)
                    .collect(Collectors.joining(" "));
            List<List<String>> resultsList = ycResultModels.stream()
                    .map(x -> x.get28Result().getResults())
                    .collect(Collectors.toList());
            StringBuilder sb = new StringBuilder();
            sb.append(resultsString).append("\n");
            sb.append("-----").append("\n");
            final List<List<String>> latestTen;
            if (resultsList.size() <= 10) {
                latestTen = resultsList;
            } else {
                // Only the last ten results feed the grid; subList is a view of resultsList, not a
                // copy.
                latestTen = resultsList.subList(resultsList.size() - 10, resultsList.size());
            }

            // Each of the eleven pattern codes gets one row, with a filled marker where that
            // result's stored codes contain lanCode.getMessage() and a hollow one otherwise.
            Lists.newArrayList(LanCode.LUCKY_BIG, LanCode.LUCKY_SMALL, LanCode.LUCKY_ODD, LanCode.LUCKY_EVEN, LanCode.LUCKY_BIG_ODD,
                            LanCode.LUCKY_SMALL_ODD, LanCode.LUCKY_BIG_EVEN, LanCode.LUCKY_SMALL_EVEN, LanCode.LUCKY_BZ, LanCode.LUCKY_SZ,
                            LanCode.LUCKY_DZ).
                    forEach(lanCode -> sb.append(I18nUtils.getMessage(lanCode, locale)).append(": ")
                            .append(latestTen.stream()
                                    .map(list -> list.contains(lanCode.getMessage()) ? "▪️" : "▫️")
                                    .collect(Collectors.joining(" ")))
                            .append("\n"));
            // Drops the newline left after the last row.
            sb.deleteCharAt(sb.length() - 1);
            resultsString = sb.toString();
        }
        return resultsString;
    }

}

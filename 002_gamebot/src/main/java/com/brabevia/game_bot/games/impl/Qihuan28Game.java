/*
 * Runs a three-digit "28" betting round for a Telegram group on top of BaseGameOnGroup, which
 * supplies the services, sender, random source and round flow this class plugs into. Each player's
 * choice is a label string from the choice keyboard. At the end of the round, endGame draws three
 * digits from 0 to 9 and determineResult turns them into the set of labels that win. Under a
 * per-round lock and a transaction, each bet is settled against the multipliers table, then the
 * group message is edited into a results summary with recent history. The result JSON is stored
 * with the round, and history lines read back only its sum.
 */
package com.brabevia.game_bot.games.impl;

import com.google.common.base.Preconditions;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.enums.GameType;
import com.brabevia.game_bot.enums.YcResultStatus;
import com.brabevia.game_bot.games.Game;
import com.brabevia.game_bot.games.lock.GameLock;
import com.brabevia.game_bot.models.AccountModel;
import com.brabevia.game_bot.models.YcGameExtModel;
import com.brabevia.game_bot.models.YcGameModel;
import com.brabevia.game_bot.models.YcResultModel;
import com.brabevia.game_bot.utils.MoneyUtils;
import com.brabevia.game_bot.utils.SystemTitle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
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

@Component
public class Qihuan28Game extends BaseGameOnGroup implements Game {

    /**
     * Payout multipliers keyed by the exact label strings determineResult emits; endGame looks a
     * winning choice up here. Sum keys run from "0" to "27", the full range of three digits from 0
     * to 9. The table roughly tracks the reciprocal odds main estimates: a sum of 0 comes from
     * only 0+0+0, a 1-in-1000 chance, and pays 1000.
     */
    private Map<String, Integer> multiplies = new HashMap<String, Integer>() {{
        put("0", 1000);
        put("1", 333);
        put("2", 166);
        put("3", 100);
        put("4", 66);
        put("5", 48);
        put("6", 36);
        put("7", 28);
        put("8", 22);
        put("9", 18);
        put("10", 16);
        put("11", 15);
        put("12", 14);
        put("13", 13);
        put("14", 13);
        put("15", 14);
        put("16", 15);
        put("17", 16);
        put("18", 18);
        put("19", 22);
        put("20", 28);
        put("21", 36);
        put("22", 47);
        put("23", 66);
        put("24", 100);
        put("25", 166);
        put("26", 333);
        put("27", 1000);

        put("豹子", 100);
        put("对子", 5);
        put("顺子", 20);

        put("单", 2);
        put("双", 2);
        put("大", 2);
        put("小", 2);

        put("大双", 4);
        put("小双", 4);
        put("大单", 4);
        put("小单", 4);
    }};

    /**
     * Builds the winning label set for one draw: one parity label, one size label (14 to 27 is the
     * big half, 0 to 13 the small), one combined size-and-parity label, optional triple, straight
     * and pair labels, and the sum as text. For example, 2,3,4 (sum 9) gives odd, small,
     * small-odd, straight and "9"; 7,7,7 (sum 21) gives odd, big, big-odd, triple, pair and "21".
     * A triple also counts as a pair, because the pair test only needs any two digits to match.
     */
    private static Set<String> determineResult(int num1, int num2, int num3, int sum) {

        Set<String> results = new HashSet<>();

        if (sum % 2 == 0) {
            results.add("双");
        } else {
            results.add("单");
        }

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

        if (num1 == num2 && num2 == num3) {
            results.add("豹子");
        }

        // The straight test runs on a sorted copy, so any order such as 4,2,3 passes, but 9,0,1
        // does not, because sorting puts 0 first.
        int[] nums = {num1, num2, num3};
        Arrays.sort(nums);
        if (nums[1] == nums[0] + 1 && nums[2] == nums[1] + 1) {
            results.add("顺子");
        }

        if (num1 == num2 || num1 == num3 || num2 == num3) {
            results.add("对子");
        }

        // The sum label lets a bet on a number win by plain set membership, just like the other
        // labels; buildEditMessageForEnd later skips this entry when listing the tags.
        results.add(sum + "");
        return results;
    }

    @Override
    protected String buildUserChooseListInfo(List<YcGameExtModel> gameModels) {
        StringBuilder sb = new StringBuilder();
        for (YcGameExtModel gameModel : gameModels) {
            Long userId = gameModel.getUserId();
            String firstName = escapeHtml(StringUtils.defaultString(gameModel.getFirstName(), ""));
            String lastName = escapeHtml(StringUtils.defaultString(gameModel.getLastName(), ""));
            String title = gameModel.getTitle();
            if (StringUtils.isBlank(title)) {
                AccountModel accountModel = accountService.queryAccountWithCache(userId);
                title = SystemTitle.getTitle(accountModel.getCash());
            }

            String choose = gameModel.getChoose();
            sb.append(String.format("【%s】%s %s：%s\n", "<a href=\"" + this.gameLink + "\">" + title + "</a>", firstName, lastName,
                    translateFromChoose(choose)));
        }
        return sb.toString();
    }

    private String translateFromChoose(String choose) {
        if (StringUtils.isBlank(choose)) {
            return "🕒 未选择";
        }
        return "✅ " + choose;
    }

    /**
     * The ampersand must be replaced first; otherwise the "&" in the entities added for <, > and "
     * would be escaped a second time.
     */
    private static String escapeHtml(String text) {
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    @Override
    protected String buildHistoryListInfo(List<YcResultModel> ycResultModels) {

        String resultsString = "";
        if (CollectionUtils.isNotEmpty(ycResultModels)) {
            ycResultModels.sort(Comparator.comparing(YcResultModel::getId));
            resultsString = ycResultModels.stream()
                    .map(x -> x.get28Result().getSum())
                    .map(String::valueOf)
                    .collect(Collectors.joining(" "));
        }

        return resultsString;
    }

    @Override
    protected void endGame(String uuid, List<YcGameExtModel> gameExtModels, Update update) {
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        Integer messageId = update.getCallbackQuery().getMessage().getMessageId();

        Triple<Integer, Integer, Integer> randoms = generateThreeRandom();
        int num1 = randoms.getLeft();
        int num2 = randoms.getMiddle();
        int num3 = randoms.getRight();
        int sum = num1 + num2 + num3;
        Set<String> results = determineResult(num1, num2, num3, sum);

        GameLock.syncCall(uuid, () -> {
            transactionService.transactionalCall(() -> {

                // The draw and its label set are saved with the round before any bet is settled.
                String resultJson = jsonResult(num1, num2, num3, sum, results);
                ycGameService.createGameResult(uuid, resultJson);

                // Sorting by user id settles bets in a fixed order, whatever order the list
                // arrived in.
                gameExtModels.sort(Comparator.comparing(YcGameModel::getUserId));

                for (YcGameExtModel ycGameExtModel : gameExtModels) {
                    YcResultStatus resultStatus;
                    String moneyTransfer;

                    Long betUserId = ycGameExtModel.getUserId();
                    String betCash = ycGameExtModel.getBetCash();

                    String choose = ycGameExtModel.getChoose();

                    // A bet with no choice is treated as a refund of the full stake. A choice
                    // found in the winning set pays the stake times the label's multiplier, passed
                    // through discountMoney with "0.05"; only the left part of that result is
                    // credited. Any other choice loses the stake.
                    if (StringUtils.isBlank(choose)) {
                        resultStatus = YcResultStatus.REVERT;
                        moneyTransfer = betCash;
                    } else if (results.contains(choose)) {
                        Integer multiply = multiplies.get(choose);
                        resultStatus = YcResultStatus.WIN;
                        moneyTransfer = MoneyUtils.discountMoney(MoneyUtils.multiplyInt(betCash, String.valueOf(multiply)), "0.05").getLeft();
                    } else {
                        resultStatus = YcResultStatus.LOSE;
                        moneyTransfer = betCash;
                    }

                    // Only refunds and wins touch the balance, and losses only record betCash as
                    // the amount moved. updateAccount receives the balance just read as the
                    // expected old value; a false return aborts the whole settlement with an
                    // exception.
                    if (resultStatus == YcResultStatus.REVERT || resultStatus == YcResultStatus.WIN) {
                        AccountModel accountModel = accountService.queryAccount(betUserId);
                        String oldCash = accountModel.getCash();
                        String newCash = MoneyUtils.add(oldCash, moneyTransfer);
                        if (!accountService.updateAccount(betUserId, newCash, oldCash)) {
                            throw new RuntimeException("更新用户账户失败");
                        }
                    }

                    updatePlayCount(betUserId, resultStatus);

                    if (!ycGameService.endGame(betUserId, uuid, resultStatus, moneyTransfer)) {
                        throw new RuntimeException("结束yc game bet失败");
                    }
                }

                // The round is closed only after every bet row has been ended. The results message
                // is queued from inside the lock, so it reflects the rows just written.
                if (!gameService.endGame(uuid)) {
                    throw new RuntimeException("结束yc game失败");
                }

                sender.editAsync(buildEditMessageForEnd(chatId, messageId, uuid, randoms, results, sum + ""));
            });
        });

        sendReplyToEndGame(chatId, messageId, uuid);
    }

    /**
     * Five placeholders, filled in order: the draw line with its tags, the player result list, the
     * history count, the history sums and the advertising link.
     */
    private String endTemplate = "<b>『奇幻二十八』</b> 本场结算\n\n" +
            "结果：%s\n\n" +
            "玩家列表：\n" +
            "%s\n" +
            "最近%s场历史：\n" +
            "%s\n\n" +
            "[推送] %s";

    /**
     * Reloads the bets for this uuid, so the summary shows the status and amount each bet was
     * settled with; an empty list fails the precondition. The history comes either from all chats
     * or only from this chat, depending on the system config.
     */
    private EditMessageText buildEditMessageForEnd(long chatId, int messageId, String uuidStr, Triple<Integer, Integer, Integer> randoms, Set<String> results, String sum) {

        List<YcGameExtModel> gameModels = ycGameService.listAllByUuid(uuidStr);
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(gameModels), "下注信息为空");

        gameModels.sort(Comparator.comparing(YcGameModel::getId));

        EditMessageText editMessageText = new EditMessageText();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);
        String userEndListInfo = buildUserEndListInfo(gameModels);

        List<YcResultModel> ycResultModels;
        if (sysConfigService.useGlobalHistory()) {
            ycResultModels = ycGameService.chooseLatestBetResult(gameType().getType(), getResultLimit());
        } else {
            ycResultModels = ycGameService.chooseLatestBetResult(gameType().getType(), chatId, getResultLimit());
        }

        // The count shown as "last N rounds" is the number of results actually returned, which may
        // be fewer than getResultLimit().
        int size = CollectionUtils.isEmpty(ycResultModels) ? 0 : ycResultModels.size();

        String resultsString = "";
        if (CollectionUtils.isNotEmpty(ycResultModels)) {
            ycResultModels.sort(Comparator.comparing(YcResultModel::getId));
            resultsString = ycResultModels.stream()
                    .map(x -> x.get28Result().getSum())
                    .map(String::valueOf)
                    .collect(Collectors.joining(" "));
        }

        // For a draw of 3,5,6 this starts as "3+5+6=14", followed by " [label]" for each other
        // winning label (even, big, big-even). The sum label is skipped because it already appears
        // after "=". Tag order follows HashSet iteration, so it is not fixed.
        String headInfo = randoms.getLeft() + "+" + randoms.getMiddle() + "+" + randoms.getRight() + "=" + sum;
        StringBuilder sb = new StringBuilder(headInfo);
        for (String result : results) {
            if (!StringUtils.equals(result, sum)) {
                sb.append(" [");
                sb.append(result);
                sb.append("]");
            }
        }
        headInfo = sb.toString();

        String newText = String.format(endTemplate, headInfo, userEndListInfo, size, resultsString, getAdvertiseLink());
        editMessageText.setText(newText);
        editMessageText.setParseMode("HTML");
        editMessageText.setDisableWebPagePreview(disableWebPreview);
        editMessageText.setReplyMarkup(buildEndKeyBord());
        return editMessageText;
    }

    /**
     * Lines for lost bets show the amount struck through with a minus sign; refunds and wins show
     * it as a plain positive amount. A missing choice prints as an empty string.
     */
    private String buildUserEndListInfo(List<YcGameExtModel> gameModels) {
        StringBuilder sb = new StringBuilder();
        for (YcGameExtModel gameModel : gameModels) {

            Long userId = gameModel.getUserId();
            String firstName = escapeHtml(StringUtils.defaultString(gameModel.getFirstName(), ""));
            String lastName = escapeHtml(StringUtils.defaultString(gameModel.getLastName(), ""));
            String title = gameModel.getTitle();
            if (StringUtils.isBlank(title)) {
                AccountModel accountModel = accountService.queryAccountWithCache(userId);
                title = SystemTitle.getTitle(accountModel.getCash());
            }

            String choose = StringUtils.defaultString(gameModel.getChoose(), "");
            String moneyTransfer = gameModel.getMoneyTransfer();
            YcResultStatus resultStatus = YcResultStatus.fromCode(gameModel.getResultStatus());
            if (YcResultStatus.LOSE == resultStatus) {
                sb.append(String.format("【%s】%s %s：%s <b>%s</b> <del>-$%s</del>\n", "<a href=\"" + this.gameLink + "\">" + title + "</a>", firstName, lastName, choose, resultStatus.getDesc(), MoneyUtils.formatMoney(moneyTransfer)));
            } else {
                sb.append(String.format("【%s】%s %s：%s <b>%s</b> $%s\n", "<a href=\"" + this.gameLink + "\">" + title + "</a>", firstName, lastName, choose, resultStatus.getDesc(), MoneyUtils.formatMoney(moneyTransfer)));
            }
        }
        return sb.toString();
    }

    /**
     * Serialises the three digits, their sum and the full label set; the array order follows the
     * set's iteration order.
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
     * Each digit is drawn independently from 0 to 9, which gives the 1000 equally likely draws
     * behind the sum range 0 to 27.
     */
    private Triple<Integer, Integer, Integer> generateThreeRandom() {

        int num1 = random.nextInt(10);
        int num2 = random.nextInt(10);
        int num3 = random.nextInt(10);

        return Triple.of(num1, num2, num3);
    }

    @Override
    protected InlineKeyboardMarkup buildChooseKeyBord(String uuid) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();

        rowsInline.add(createButtonRow(ButtonMsg.LUCKY_ZERO.generatePairWithUuid(uuid),
                ButtonMsg.LUCKY_ONE.generatePairWithUuid(uuid),
                ButtonMsg.LUCKY_TWO.generatePairWithUuid(uuid),
                ButtonMsg.LUCKY_THREE.generatePairWithUuid(uuid),
                ButtonMsg.LUCKY_FOUR.generatePairWithUuid(uuid),
                ButtonMsg.LUCKY_FIVE.generatePairWithUuid(uuid),
                ButtonMsg.LUCKY_SIX.generatePairWithUuid(uuid),
                ButtonMsg.LUCKY_SEVEN.generatePairWithUuid(uuid)));

        rowsInline.add(createButtonRow(ButtonMsg.LUCKY_EIGHT.generatePairWithUuid(uuid),
                ButtonMsg.LUCKY_NINE.generatePairWithUuid(uuid),
                ButtonMsg.LUCKY_BIG.generatePairWithUuid(uuid),
                ButtonMsg.LUCKY_SMALL.generatePairWithUuid(uuid),
                ButtonMsg.LUCKY_ODD.generatePairWithUuid(uuid),
                ButtonMsg.LUCKY_EVEN.generatePairWithUuid(uuid),
                ButtonMsg.LUCKY_TEN.generatePairWithUuid(uuid),
                ButtonMsg.LUCKY_ELEVEN.generatePairWithUuid(uuid)
        ));

        rowsInline.add(createButtonRow(ButtonMsg.LUCKY_TWELVE.generatePairWithUuid(uuid),
                ButtonMsg.LUCKY_THIRTEEN.generatePairWithUuid(uuid),
                ButtonMsg.LUCKY_FOURTEEN.generatePairWithUuid(uuid),
                ButtonMsg.LUCKY_FIFTEEN.generatePairWithUuid(uuid),
                ButtonMsg.LUCKY_SIXTEEN.generatePairWithUuid(uuid),
                ButtonMsg.LUCKY_SEVENTEEN.generatePairWithUuid(uuid)
        ));

        rowsInline.add(createButtonRow(ButtonMsg.LUCKY_EIGHTEEN.generatePairWithUuid(uuid),
                ButtonMsg.LUCKY_BIG_ODD.generatePairWithUuid(uuid),
                ButtonMsg.LUCKY_SMALL_ODD.generatePairWithUuid(uuid),
                ButtonMsg.LUCKY_BIG_EVEN.generatePairWithUuid(uuid),
                ButtonMsg.LUCKY_SMALL_EVEN.generatePairWithUuid(uuid),
                ButtonMsg.LUCKY_NINETEEN.generatePairWithUuid(uuid)
        ));

        rowsInline.add(createButtonRow(ButtonMsg.LUCKY_TWENTY.generatePairWithUuid(uuid),
                ButtonMsg.LUCKY_TWENTY_ONE.generatePairWithUuid(uuid),
                ButtonMsg.LUCKY_TWENTY_TWO.generatePairWithUuid(uuid),
                ButtonMsg.LUCKY_TWENTY_THREE.generatePairWithUuid(uuid),
                ButtonMsg.LUCKY_TWENTY_FOUR.generatePairWithUuid(uuid),
                ButtonMsg.LUCKY_TWENTY_FIVE.generatePairWithUuid(uuid),
                ButtonMsg.LUCKY_TWENTY_SIX.generatePairWithUuid(uuid),
                ButtonMsg.LUCKY_TWENTY_SEVEN.generatePairWithUuid(uuid)
        ));

        rowsInline.add(createButtonRow(ButtonMsg.LUCKY_BZ.generatePairWithUuid(uuid),
                ButtonMsg.LUCKY_SZ.generatePairWithUuid(uuid),
                ButtonMsg.LUCKY_DZ.generatePairWithUuid(uuid)
        ));

        rowsInline.add(createButtonRow(ButtonMsg.END_GAME.generatePair(uuid)));

        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    /**
     * Standalone simulation of 100,000,000 draws. It counts how often each label appears and
     * prints the observed frequency with its reciprocal, the multiplier at which that label would
     * pay back its stake on average; labels never drawn do not appear in the output.
     */
    public static void main(String[] args) {
        Map<String, Integer> map = new HashMap<>();
        int times = 100000000;
        for (int i = 0; i < times; i++) {
            int num1 = random.nextInt(10);
            int num2 = random.nextInt(10);
            int num3 = random.nextInt(10);
            int sum = num1 + num2 + num3;
            Set<String> results = determineResult(num1, num2, num3, sum);

            for (String result : results) {
                map.put(result, map.getOrDefault(result, 0) + 1);
            }
        }

        Set<String> strings = map.keySet();
        for (String string : strings) {
            Integer integer = map.get(string);
            double ratio = 1.0 * integer / times;
            System.out.println(string + " -> " + ratio + " -> " + 1.0 / ratio);
        }
    }

    @Override
    protected ButtonMsg chooseButton() {
        return ButtonMsg.LUCKY_ZERO;
    }

    @Override
    protected GameType gameType() {
        return GameType.TWO_EIGHT;
    }

    @Override
    public String command() {
        return "/28";
    }

    @Override
    protected String chineseName() {
        return "奇幻二十八";
    }
}

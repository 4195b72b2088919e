/*
 * Runs the dragon-tiger card game for a group chat: players pick dragon, tiger or tie from an
 * inline keyboard, and ending the round draws one card for each side. The side with the higher
 * card value wins, and equal values give a tie. Settlement runs under a per-uuid lock inside a
 * transaction. It stores the drawn cards as JSON, pays or refunds each bet through a
 * compare-and-set account update, marks each bet and then the game as ended, and edits the round
 * message to show the result. The player lines and history strings use iconMap to turn the stored
 * outcome words into emoji, and multiMap gives the payout factor for a winning choice.
 */
package com.brabevia.game_bot.games.impl;

import com.google.common.base.Preconditions;
import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.enums.GameType;
import com.brabevia.game_bot.enums.YcResultStatus;
import com.brabevia.game_bot.games.Game;
import com.brabevia.game_bot.games.lock.GameLock;
import com.brabevia.game_bot.models.AccountModel;
import com.brabevia.game_bot.models.YcGameExtModel;
import com.brabevia.game_bot.models.YcGameModel;
import com.brabevia.game_bot.models.YcResultModel;
import com.brabevia.game_bot.models.result.LhdResult;
import com.brabevia.game_bot.utils.GsonUtils;
import com.brabevia.game_bot.utils.MoneyUtils;
import com.brabevia.game_bot.utils.SystemTitle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.updatingmessages.EditMessageText;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardButton;

/*
 * 龙虎斗
 */
@Component
public class LhdGame extends BaseGameOnGroup implements Game {

    /**
     * Keys are the three outcome words that endGame stores as the result and as a player's choice.
     * A lookup of any other word returns null, which the string joins below print as "null".
     */
    private static Map<String, String> iconMap = new HashMap<String, String>() {{
        put("龙", "\uD83D\uDC32");
        put("虎", "\uD83D\uDC2F");
        put("和", "⭕️");
    }};

    /**
     * Payout factors, kept as strings because they are passed to MoneyUtils.multiplyInt: 2 for
     * dragon or tiger, 12.5 for a tie.
     */
    private static Map<String, String> multiMap = new HashMap<String, String>() {{
        put("龙", "2");
        put("虎", "2");
        put("和", "12.5");
    }};

    /**
     * The six placeholders are filled in order: the card line, the result with its icon, the
     * player list, the number of history entries, the history icons, and the advertise link.
     */
    private String endTemplate = "<b>『龙虎斗』</b> 本场结算\n\n牌面：%s\n结果：%s\n\n玩家列表：\n%s\n最近%s场历史：\n%s\n\n[推送] %s";

    @Override
    protected InlineKeyboardMarkup buildChooseKeyBord(String uuid) {
        // The first row holds the three choice buttons, each tied to this round's uuid. The second
        // row holds the end-game button.
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();

        rowsInline.add(
                createButtonRow(
                        ButtonMsg.LHD_DRAGON.generatePairWithUuid(uuid),
                        ButtonMsg.LHD_TIGER.generatePairWithUuid(uuid),
                        ButtonMsg.LHD_EVEN.generatePairWithUuid(uuid)
                )
        );

        rowsInline.add(
                createButtonRow(
                        ButtonMsg.END_GAME.generatePair(uuid)
                )
        );

        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    @Override
    protected ButtonMsg chooseButton() {
        // Always returns the dragon button.
        return ButtonMsg.LHD_DRAGON;
    }

    @Override
    protected GameType gameType() {
        return GameType.LHD;
    }

    @Override
    public String command() {
        // Chat command that starts this game.
        return "/dt";
    }

    @Override
    protected String chineseName() {
        return "龙虎斗";
    }

    /**
     * Maps a card face to its rank, with ace low: "A" gives 1, "7" gives 7 and "K" gives 13. Any
     * other string, including lowercase faces, throws IllegalArgumentException, which would abort
     * endGame before settlement.
     */
    public static int getCardValue(String card) {
        switch (card) {
            case "A":
                return 1;
            case "2":
            case "3":
            case "4":
            case "5":
            case "6":
            case "7":
            case "8":
            case "9":
            case "10":
                return Integer.parseInt(card);
            case "J":
                return 11;
            case "Q":
                return 12;
            case "K":
                return 13;
            default:
                throw new IllegalArgumentException("Invalid card: " + card);
        }
    }


    /**
     * Standalone run that draws ten million dragon and tiger pairs with the same comparison as
     * endGame and counts each outcome.
     */
    public static void main(String[] args) {
        Map<String, Integer> countMap = new HashMap<>();

        int times = 10000000;
        for (int i = 0; i < times; i++) {

            String dragon = randomGetPoker();
            String tiger = randomGetPoker();

            int dragonValue = getCardValue(dragon);
            int tigerValue = getCardValue(tiger);

            String result;
            if (dragonValue > tigerValue) {
                result = "龙";
            } else if (dragonValue < tigerValue) {
                result = "虎";
            } else {
                result = "和";
            }

            countMap.put(result, countMap.getOrDefault(result, 0) + 1);
        }

        // Prints draws divided by the outcome's count, which is the inverse of its observed
        // frequency and on the same scale as the multiMap factors. Outcomes that never occurred
        // are not in the map, so nothing is printed for them.
        countMap.forEach((k, v) -> System.out.println(k + " -> " + (times * 1.0) / v));


    }

    @Override
    protected void endGame(String uuid, List<YcGameExtModel> gameExtModels, Update update) {

        // Cards are drawn before the lock is taken, so the lock only covers the storing and
        // settlement.
        String dragon = randomGetPoker();
        String tiger = randomGetPoker();

        int dragonValue = getCardValue(dragon);
        int tigerValue = getCardValue(tiger);

        String result;
        // Example: dragon "Q" (12) against tiger "9" (9) gives 龙. Dragon "5" against tiger "5"
        // gives 和, even though the two cards are drawn separately.
        if (dragonValue > tigerValue) {
            result = "龙";
        } else if (dragonValue < tigerValue) {
            result = "虎";
        } else {
            result = "和";
        }

        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        Integer messageId = update.getCallbackQuery().getMessage().getMessageId();

        // Filled inside the settlement with winners on a streak and their bonus, then passed to
        // the bonus reply after the lock call returns.
        Map<Long, String> bonusMap = new HashMap<>();

        // Any RuntimeException thrown below stops the bet loop and propagates out of
        // transactionalCall and syncCall. In that case the edit and the two replies after the loop
        // are not reached.
        GameLock.syncCall(uuid, () -> transactionService.transactionalCall(() -> {

            String resultJson = jsonResult(dragon, tiger, result);
            ycGameService.createGameResult(uuid, resultJson);

            // Sorts the caller's list in place, so bets are settled in ascending user id order.
            gameExtModels.sort(Comparator.comparing(YcGameModel::getUserId));
            for (YcGameExtModel ycGameExtModel : gameExtModels) {

                Long betUserId = ycGameExtModel.getUserId();
                String betCash = ycGameExtModel.getBetCash();
                String choose = ycGameExtModel.getChoose();

                YcResultStatus resultStatus;
                String moneyTransfer;
                // A bet with no choice is refunded its stake.
                if (StringUtils.isBlank(choose)) {
                    resultStatus = YcResultStatus.REVERT;
                    moneyTransfer = betCash;
                } else if (result.equals(choose)) {
                    resultStatus = YcResultStatus.WIN;
                    // Winnings are the stake times the choice's multiMap factor, passed to
                    // discountMoney with "0.02", keeping the left value. Example: a stake on 和 is
                    // multiplied by 12.5 before the discount.
                    moneyTransfer = MoneyUtils.discountMoney(MoneyUtils.multiplyInt(betCash, multiMap.get(choose)), "0.02").getLeft();

                    // The streak count is queried before this bet's endGame call. A count of 5 or
                    // more adds a bonus: the same product passed to discountMoney with "0.5",
                    // added to the payout and recorded in bonusMap.
                    int count = ycGameService.queryConsecutiveWinCount(betUserId, gameType().getType(), 5);
                    if (count >= 5) {
                        String bonus = MoneyUtils.discountMoney(MoneyUtils.multiplyInt(betCash, multiMap.get(choose)), "0.5").getLeft();
                        bonusMap.put(betUserId, bonus);
                        moneyTransfer = MoneyUtils.add(moneyTransfer, bonus);
                    }
                } else {
                    // For a loss, the stake is recorded as the amount but no account change is
                    // made.
                    resultStatus = YcResultStatus.LOSE;
                    moneyTransfer = betCash;
                }

                if (resultStatus == YcResultStatus.REVERT || resultStatus == YcResultStatus.WIN) {
                    // Refunds and wins credit the account. Passing oldCash as the expected balance
                    // makes the update fail if the balance changed after it was read, and a failed
                    // update aborts the settlement.
                    AccountModel accountModel = accountService.queryAccount(betUserId);

                    String oldCash = accountModel.getCash();
                    String newCash = MoneyUtils.add(oldCash, moneyTransfer);

                    if (!accountService.updateAccount(betUserId, newCash, oldCash)) {
                        throw new RuntimeException("更新用户账户失败");
                    }
                }

                // Play counts are updated for every outcome, including refunds.
                updatePlayCount(betUserId, resultStatus);

                if (!ycGameService.endGame(betUserId, uuid, resultStatus, moneyTransfer)) {
                    throw new RuntimeException("结束yc game bet失败");
                }
            }

            // The game row is closed only after every bet has been ended. A false return aborts
            // the settlement.
            if (!gameService.endGame(uuid)) {
                throw new RuntimeException("结束yc game失败");
            }

            // Built inside the lock, so it re-reads the bets just updated with their statuses and
            // amounts.
            sender.editAsync(buildEditMessageForEnd(chatId, messageId, uuid, dragon, tiger, result));
        }));

        sendReplyToEndGame(chatId, messageId, uuid);
        sendBounsReplyToEndGame(chatId, messageId, bonusMap);
    }

    private EditMessageText buildEditMessageForEnd(long chatId, int messageId, String uuidStr, String dragon, String tiger, String result) {

        // Throws IllegalArgumentException if the round has no bets. Sorting by id lists players in
        // the order their bets were stored.
        List<YcGameExtModel> gameModels = ycGameService.listAllByUuid(uuidStr);
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(gameModels), "下注信息为空");
        gameModels.sort(Comparator.comparing(YcGameModel::getId));

        EditMessageText editMessageText = new EditMessageText();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);

        String userEndListInfo = buildUserEndListInfo(gameModels);

        List<YcResultModel> ycResultModels;
        // History is taken across all chats or only from this chat, depending on the system
        // config. It is limited by getResultLimit.
        if (sysConfigService.useGlobalHistory()) {
            ycResultModels = ycGameService.chooseLatestBetResult(gameType().getType(), getResultLimit());
        } else {
            ycResultModels = ycGameService.chooseLatestBetResult(gameType().getType(), chatId, getResultLimit());
        }
        // Zero when the history is null or empty, in which case the history line is left empty.
        int size = CollectionUtils.isEmpty(ycResultModels) ? 0 : ycResultModels.size();
        String resultsString = "";
        if (CollectionUtils.isNotEmpty(ycResultModels)) {
            ycResultModels.sort(Comparator.comparing(YcResultModel::getId));
            resultsString = ycResultModels.stream()
                    .map(x -> x.getLhdResult().getResult())
                    .map(iconMap::get)
                    .collect(Collectors.joining(" "));
        }

        String cardInfo = "龙" + iconMap.get("龙") + " (" + dragon + ")     虎" + iconMap.get("虎") + " (" + tiger + ")";
        String cardResult = result + iconMap.get(result);

        String newText = String.format(endTemplate, cardInfo, cardResult, userEndListInfo, size, resultsString, getAdvertiseLink());
        editMessageText.setText(newText);
        editMessageText.setParseMode("HTML");
        editMessageText.setDisableWebPagePreview(disableWebPreview);
        editMessageText.setReplyMarkup(buildEndKeyBord());

        return editMessageText;
    }

    /**
     * Builds one line per bet after settlement: title link, escaped names, choice icons, status
     * description, and amount. Losses show the amount struck through with a minus sign.
     */
    private String buildUserEndListInfo(List<YcGameExtModel> gameModels) {

        StringBuilder sb = new StringBuilder();
        for (YcGameExtModel gameModel : gameModels) {
            Long userId = gameModel.getUserId();
            String firstName = escapeHtml(StringUtils.defaultString(gameModel.getFirstName(), ""));
            String lastName = escapeHtml(StringUtils.defaultString(gameModel.getLastName(), ""));
            String title = gameModel.getTitle();
            // A bet without a stored title gets one derived from the player's cached cash balance.
            if (StringUtils.isBlank(title)) {
                AccountModel accountModel = accountService.queryAccountWithCache(userId);
                title = SystemTitle.getTitle(accountModel.getCash());
            }
            String chooseValue = gameModel.getChoose();
            String choose = "";
            if (StringUtils.isNotBlank(chooseValue)) {
                // Choices are split on commas and each part mapped to its icon. Example: "龙" gives
                // just the dragon emoji.
                String[] split = StringUtils.split(chooseValue, ",");
                choose = Arrays.stream(split)
                        .map(iconMap::get)
                        .collect(Collectors.joining(" "));
            }
            String moneyTransfer = gameModel.getMoneyTransfer();
            // The stored status code is converted back to the enum, and LOSE selects the
            // strikethrough format.
            YcResultStatus resultStatus = YcResultStatus.fromCode(gameModel.getResultStatus());
            if (YcResultStatus.LOSE == resultStatus) {
                sb.append(
                        String.format(
                                "【%s】%s %s：%s <b>%s</b> <del>-$%s</del>\n",
                                "<a href=\"" + gameLink + "\">" + title + "</a>",
                                firstName,
                                lastName,
                                choose,
                                resultStatus.getDesc(),
                                MoneyUtils.formatMoney(moneyTransfer)
                        )
                );
            } else {
                sb.append(
                        String.format(
                                "【%s】%s %s：%s <b>%s</b> $%s\n",
                                "<a href=\"" + gameLink + "\">" + title + "</a>",
                                firstName,
                                lastName,
                                choose,
                                resultStatus.getDesc(),
                                MoneyUtils.formatMoney(moneyTransfer)
                        )
                );
            }
        }

        return sb.toString();
    }

    /**
     * Serialises the two cards and the outcome word. The history builders later read this back
     * through getLhdResult().getResult() to look up icons.
     */
    private String jsonResult(String dragonCard, String tigerCard, String result) {

        LhdResult lhdResult = new LhdResult();
        lhdResult.setDragon(dragonCard);
        lhdResult.setTiger(tigerCard);
        lhdResult.setResult(result);

        return GsonUtils.toJsonString(lhdResult);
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

            sb.append(
                    String.format(
                            "【%s】%s %s：%s\n",
                            "<a href=\"" + gameLink + "\">" + title + "</a>",
                            firstName,
                            lastName,
                            translateFromChoose(choose)
                    )
            );
        }

        return sb.toString();
    }

    private String translateFromChoose(String choose) {
        // A blank choice shows a clock and "未选择". Otherwise the line shows a check mark, the
        // choice word and its icon.
        if (StringUtils.isBlank(choose)) {
            return "\uD83D\uDD52 未选择";
        }
        return "✅ " + choose + iconMap.get(choose);
    }

    /**
     * The ampersand is replaced first. If it were done later, it would turn the "&lt;" and "&gt;"
     * just inserted into "&amp;lt;" and "&amp;gt;".
     */
    private static String escapeHtml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    @Override
    protected String buildHistoryListInfo(List<YcResultModel> ycResultModels) {

        String resultsString = "";
        if (CollectionUtils.isNotEmpty(ycResultModels)) {
            ycResultModels.sort(Comparator.comparing(YcResultModel::getId));
            resultsString = ycResultModels.stream()
                    .map(x -> x.getLhdResult().getResult())
                    .map(iconMap::get)
                    .collect(Collectors.joining(" "));
        }

        return resultsString;
    }
}

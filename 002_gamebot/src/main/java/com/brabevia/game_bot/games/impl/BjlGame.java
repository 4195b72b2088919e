/*
 * Runs a baccarat round for a group chat game. endGame deals four cards, decideExtra applies the
 * third-card rules, and determineResults names the main outcome and any pairs. Then, inside
 * GameLock.syncCall and a transactional call, each bet is settled, refunds and winnings are
 * credited, the round is closed and the chat message is edited into a settlement summary. The
 * static iconMap and multiMap share the five result labels as keys, and settlement compares those
 * labels with each bet's choose value. The remaining overrides render the in-game player list, the
 * history strip and the betting keyboard, and main is a standalone simulation that prints
 * estimated fair multipliers.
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
import com.brabevia.game_bot.models.result.BjlResult;
import com.brabevia.game_bot.utils.GsonUtils;
import com.brabevia.game_bot.utils.MoneyUtils;
import com.brabevia.game_bot.utils.SystemTitle;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.updatingmessages.EditMessageText;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardButton;

@Component
public class BjlGame extends BaseGameOnGroup implements Game {

    /**
     * Maps each of the five result labels produced by determineResults to the emoji shown in
     * player lists, headers and the history strip; a label missing here would render as the text
     * "null".
     */
    private static Map<String, String> iconMap;

    /**
     * Payout multipliers as decimal strings, keyed by the same result labels, fed to
     * MoneyUtils.multiplyDecimal when a choice wins; a bet of 100 on 庄赢 multiplies to 195.
     */
    private static Map<String, String> multiMap;

    static {
        iconMap = new HashMap<String, String>() {{
            put("庄赢", "🔴");
            put("闲赢", "🔵");
            put("庄对子", "🟠");
            put("闲对子", "🟣");
            put("和", "🟢");
        }};

        multiMap = new HashMap<String, String>() {{
            put("庄赢", "1.95");
            put("闲赢", "2");
            put("庄对子", "12.5");
            put("闲对子", "12.5");
            put("和", "10");
        }};
    }

    /**
     * Five %s slots, filled in order: the card header, the player list, the number of history
     * entries, the history icons and the advertise link.
     */
    private String endTemplate = "<b>『百家乐』</b> 本场结算\n\n%s\n\n玩家列表：\n%s\n最近%s场历史：\n%s\n\n[推送] %s";

    /**
     * Works out the main result from the two hands and adds pair labels separately, so one round
     * can match a main label and up to two pair labels at once. extraPair must be non-null; an
     * empty side means no third card. Example: banker 7,8 with no third card scores 5, player 3,3
     * plus A scores 7, giving 闲赢 plus 闲对子.
     */
    public static Pair<String, List<String>> determineResults(String bankerCard1, String bankerCard2, String playerCard1, String playerCard2, Pair<String, String> extraPair) {

        String hostExtra = extraPair.getLeft();
        String guestExtra = extraPair.getRight();

        // 计算庄家和闲家的点数
        int bankerScore = calculateScore(bankerCard1, bankerCard2, hostExtra);
        int playerScore = calculateScore(playerCard1, playerCard2, guestExtra);

        // 判定主结果
        String main;
        // Equal totals fall through to the tie label 和.
        if (bankerScore > playerScore) {
            main = "庄赢";
        } else if (playerScore > bankerScore) {
            main = "闲赢";
        } else {
            main = "和";
        }

        List<String> results = new ArrayList<>();
        // 判定庄对和闲对
        if (bankerCard1.equals(bankerCard2)) {
            results.add("庄对子");
        }

        if (playerCard1.equals(playerCard2)) {
            results.add("闲对子");
        }

        return Pair.of(main, results);
    }

    /**
     * Two-card total with no third card, used for the opening hands in decideExtra and in the
     * simulation.
     */
    public static int calculateScore(String card1, String card2) {
        return calculateScore(card1, card2, null);
    }

    /**
     * Sums the card values and keeps the last digit, so 7+8 scores 5, and 7+8 with a third card of
     * 9 scores 4. A blank extra is treated as no third card, which is how decideExtra reports "no
     * draw".
     */
    public static int calculateScore(String card1, String card2, String extra) {
        if (StringUtils.isNotBlank(extra)) {
            return (getCardValue(card1) + getCardValue(card2) + getCardValue(extra)) % 10;
        } else {
            return (getCardValue(card1) + getCardValue(card2)) % 10;
        }
    }


    /**
     * 计算单张牌的点数
     *
     * @param card 扑克牌的点数字符串
     * @return 扑克牌的点数
     */
    public static int getCardValue(String card) {
        // A null card makes this switch throw NullPointerException; any label outside A, 2 through
        // 10, J, Q and K throws IllegalArgumentException.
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
                return Integer.parseInt(card);
            case "10":
            case "J":
            case "Q":
            case "K":
                return 0;
            default:
                throw new IllegalArgumentException("Invalid card: " + card);
        }
    }

    /**
     * Returns the third card for each side (banker left, player right), with an empty string
     * meaning that side does not draw. The banker's rule is chosen only after the player's third
     * card is known, so the player branch must draw first.
     */
    private static Pair<String, String> decideExtra(String hostOne, String hostTwo, String guestOne, String guestTwo) {
        // 开局
        int hostSum = calculateScore(hostOne, hostTwo);
        int guestSum = calculateScore(guestOne, guestTwo);

        // 庄或闲出现天牌 （8-9点） 不需要补牌
        if (hostSum >= 8 || guestSum >= 8) {
            return Pair.of("", "");
        }

        String hostExtra = "";
        String guestExtra = "";

        // 闲家补牌
        if (guestSum <= 5) {
            guestExtra = randomGetPoker();

            // 庄家
            if (hostSum == 0 ||hostSum == 1 || hostSum == 2) {
                // 都会补牌
                hostExtra = randomGetPoker();
            } else if (hostSum == 3) {
                // 闲家补的不为8 补牌
                if (!guestExtra.equals("8")) {
                    hostExtra = randomGetPoker();
                }
            } else if (hostSum == 4) {
                // Compared by point value here, so a player third card of 10, J, Q or K counts as
                // 0 and blocks the banker's draw.
                int guestExtraValue = getCardValue(guestExtra);
                if (guestExtraValue != 0 && guestExtraValue != 1 && guestExtraValue != 8 && guestExtraValue != 9) {
                    hostExtra = randomGetPoker();
                }
            } else if (hostSum == 5) {
                int guestExtraValue = getCardValue(guestExtra);
                if (guestExtraValue != 0 && guestExtraValue != 1 && guestExtraValue != 2 && guestExtraValue != 3 && guestExtraValue != 8 && guestExtraValue != 9) {
                    hostExtra = randomGetPoker();
                }
            } else if (hostSum == 6) {
                // 闲家补的为6或者7 庄家补牌
                if (guestExtra.equals("6") || guestExtra.equals("7")) {
                    hostExtra = randomGetPoker();
                }
            }

            return Pair.of(hostExtra, guestExtra);
        }

        // 庄家补牌
        if (hostSum <= 5) {
            hostExtra = randomGetPoker();
        }

        return Pair.of(hostExtra, guestExtra);
    }

    /**
     * Plays 100,000,000 simulated rounds with the same dealing and result code and counts how
     * often each label comes up.
     */
    public static void main(String[] args) {

        Map<String ,Integer> countMap = new HashMap<>();

        int times = 100000000;
        for (int i = 0; i < times; i++) {
            String hostOne = randomGetPoker();
            String hostTwo = randomGetPoker();
            String guestOne = randomGetPoker();
            String guestTwo = randomGetPoker();

            Pair<String, String> extraPair = decideExtra(hostOne, hostTwo, guestOne, guestTwo);

            Pair<String, List<String>> pair = determineResults(hostOne, hostTwo, guestOne, guestTwo, extraPair);
            String main = pair.getLeft();
            List<String> subs = pair.getRight();

            countMap.put(main, countMap.getOrDefault(main, 0) + 1);
            for (String sub : subs) {
                countMap.put(sub, countMap.getOrDefault(sub, 0) + 1);
            }
        }

        // Banker and player win odds are printed as non-tie rounds divided by wins, since
        // settlement refunds those bets on a tie; other labels are printed as total rounds divided
        // by hits.
        int evenCount = countMap.get("和");
        countMap.forEach((k, v) -> {
            if ("庄赢".equals(k) || "闲赢".equals(k)) {
                System.out.println(k + " -> " + (times - evenCount) * 1.0 / v);
            } else {
                System.out.println(k + " -> " + times * 1.0 / v);
            }
        });
    }

    /********************************************************** 以下是结束回调 start **********************************************************/


    @Override
    protected void endGame(String uuid, List<YcGameExtModel> gameExtModels, Update update) {
        // The round is settled from the callback query that triggered the end, and its chat and
        // message ids are reused to edit the same message.
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        Integer messageId = update.getCallbackQuery().getMessage().getMessageId();

        // Cards are dealt before taking the lock, so only the bookkeeping below runs inside the
        // lock and the transaction.
        String hostOne = randomGetPoker();
        String hostTwo = randomGetPoker();

        String guestOne = randomGetPoker();
        String guestTwo = randomGetPoker();

        Pair<String, String> extraPair = decideExtra(hostOne, hostTwo, guestOne, guestTwo);

        Pair<String, List<String>> pair = determineResults(hostOne, hostTwo, guestOne, guestTwo, extraPair);
        String main = pair.getLeft();
        List<String> results = pair.getRight();

        // 落结果到该局游戏 状态变为结束
        GameLock.syncCall(uuid, () ->
                transactionService.transactionalCall(() -> {
                    String resultJson = jsonResult(hostOne, hostTwo, guestOne, guestTwo, main, results, extraPair);
                    ycGameService.createGameResult(uuid, resultJson);

                    // Sorts the caller's list in place by user id, giving a fixed per-user order
                    // to the account updates below.
                    gameExtModels.sort(Comparator.comparing(YcGameModel::getUserId));
                    for (YcGameExtModel ycGameExtModel : gameExtModels) {
                        Long betUserId = ycGameExtModel.getUserId();
                        String betCash = ycGameExtModel.getBetCash();
                        String choose = ycGameExtModel.getChoose();

                        YcResultStatus resultStatus;
                        String moneyTransfer;
                        // A bet with no choice gets its stake back in full as REVERT.
                        if (StringUtils.isBlank(choose)) {
                            // 退钱
                            resultStatus = YcResultStatus.REVERT;
                            moneyTransfer = betCash;
                        } else {
                            // 猜中则按赔率开奖
                            if (main.equals(choose) || results.contains(choose)) {
                                // 赢
                                resultStatus = YcResultStatus.WIN;

                                // Winnings are the stake times the choice's multiplier, passed
                                // through MoneyUtils.discountMoney with "0.0", keeping the left
                                // element of the returned pair.
                                moneyTransfer = MoneyUtils.discountMoney(MoneyUtils.multiplyDecimal(betCash, multiMap.get(choose)), "0.0").getLeft();
                            } else {
                                // 押庄赢或闲赢而开和时退钱
                                if (("庄赢".equals(choose) || "闲赢".equals(choose)) && "和".equals(main)) {
                                    resultStatus = YcResultStatus.REVERT;
                                } else {
                                    resultStatus = YcResultStatus.LOSE;
                                }
                                moneyTransfer = betCash;
                            }
                        }

                        // Only refunds and wins touch the account. The old cash is passed along
                        // with the new value, and a false return throws, which ends the callback
                        // for every remaining player.
                        if (resultStatus == YcResultStatus.REVERT || resultStatus == YcResultStatus.WIN) {
                            // 退款或奖金加到用户账户
                            AccountModel accountModel = accountService.queryAccount(betUserId);
                            String oldCash = accountModel.getCash();

                            String newCash = MoneyUtils.add(oldCash, moneyTransfer);

                            if (!accountService.updateAccount(betUserId, newCash, oldCash)) {
                                throw new RuntimeException("更新用户账户失败");
                            }
                        }

                        // 更新玩家局数统计
                        updatePlayCount(betUserId, resultStatus);

                        // 结束该玩家的该局下注
                        if (!ycGameService.endGame(betUserId, uuid, resultStatus, moneyTransfer)) {
                            throw new RuntimeException("结束yc game bet失败");
                        }
                    }
                    // 结束该局
                    if (!gameService.endGame(uuid)) {
                        throw new RuntimeException("结束yc game失败");
                    }

                    // Built only after every bet row is ended, because the list it loads shows
                    // each bet's result status and amount.
                    sender.editAsync(buildEditMessageForEnd(chatId, messageId, uuid, hostOne, hostTwo, guestOne, guestTwo, main, results, extraPair));
                })
        );

        // Runs after the lock and transaction have returned.
        sendReplyToEndGame(chatId, messageId, uuid);
    }



    /**
     * Reloads all bets for the round and fails with IllegalArgumentException if there are none. It
     * then combines the card header, the player results and the recent history into endTemplate,
     * and returns an HTML edit of the original message with the end keyboard attached.
     */
    private EditMessageText buildEditMessageForEnd(long chatId, int messageId, String uuidStr, String hostOne, String hostTwo, String guestOne, String guestTwo, String main, List<String> results, Pair<String, String> extraPair) {
        // 用户查询
        List<YcGameExtModel> gameModels = ycGameService.listAllByUuid(uuidStr);
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(gameModels), "下注信息为空");

        // 按照下注顺序排序
        gameModels.sort(Comparator.comparing(YcGameModel::getId));

        EditMessageText editMessageText = new EditMessageText();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);

        String userEndListInfo = buildUserEndListInfo(gameModels);

        List<YcResultModel> ycResultModels;
        // The history comes either from all chats or from this chat only, capped at getResultLimit
        // entries in both cases.
        if (sysConfigService.useGlobalHistory()) {
            // 采用系统全局
            ycResultModels = ycGameService.chooseLatestBetResult(gameType().getType(), getResultLimit());
        } else {
            // 该群独立
            ycResultModels = ycGameService.chooseLatestBetResult(gameType().getType(), chatId, getResultLimit());
        }

        // This count fills the "最近%s场" slot, so the heading reflects how many results were
        // actually found rather than the limit.
        int size = CollectionUtils.isEmpty(ycResultModels) ? 0 : ycResultModels.size();
        String resultsString = "";
        if (CollectionUtils.isNotEmpty(ycResultModels)) {
            // Sorted by id ascending before mapping each stored main result to its icon.
            ycResultModels.sort(Comparator.comparing(YcResultModel::getId));

            resultsString = ycResultModels.stream()
                    .map(x -> x.getBjlResult().getMainResult())
                    .map(iconMap::get)
                    .collect(Collectors.joining(" "));
        }


        // 结算时的具体信息
        StringBuilder stringBuilder = new StringBuilder();
        // Each side shows its two cards, an optional third-card line and its total recomputed with
        // calculateScore.
        stringBuilder.append("🔴庄").append("(").append(hostOne).append("+").append(hostTwo).append(")");
        if (StringUtils.isNotBlank(extraPair.getLeft())) {
            stringBuilder.append("\n").append("补牌: ").append(extraPair.getLeft());
        }
        stringBuilder.append("\n").append("庄总点数").append("(").append(calculateScore(hostOne, hostTwo, extraPair.getLeft())).append("点").append(")");
        stringBuilder.append("\n");

        stringBuilder.append("\n");

        stringBuilder.append("🔵闲").append("(").append(guestOne).append("+").append(guestTwo).append(")");
        if (StringUtils.isNotBlank(extraPair.getRight())) {
            stringBuilder.append("\n").append("补牌: ").append(extraPair.getRight());
        }
        stringBuilder.append("\n").append("闲总点数").append("(").append(calculateScore(guestOne, guestTwo, extraPair.getRight())).append("点").append(")");
        stringBuilder.append("\n");
        stringBuilder.append("\n");

        stringBuilder.append("<b>牌面:</b>\n");
        stringBuilder.append(iconMap.get(main)).append(main);
        // Pair labels follow the main result on the same line, separated by tabs.
        if (CollectionUtils.isNotEmpty(results)) {
            stringBuilder.append("\t");
            stringBuilder.append(results.stream().map(x -> iconMap.get(x) + x).collect(Collectors.joining("\t")));
        }
        String headInfo = stringBuilder.toString();

        // 组装最终展示 并替换最终文本
        String newText = String.format(endTemplate, headInfo, userEndListInfo, size, resultsString, getAdvertiseLink());

        editMessageText.setText(newText);
        editMessageText.setParseMode("HTML");
        editMessageText.setDisableWebPagePreview(disableWebPreview);
        editMessageText.setReplyMarkup(buildEndKeyBord());

        return editMessageText;
    }

    /**
     * Escapes the characters that would break Telegram's HTML parse mode. replaceEach makes a
     * single pass, so the "&" inside "&lt;" is not escaped again.
     */
    private static String escapeHtml(String text) {
        return StringUtils.replaceEach(text,
                new String[]{"&", "<", ">", "\""},
                new String[]{"&amp;", "&lt;", "&gt;", "&quot;"});
    }

    /**
     * Renders one line per bet. A blank stored title falls back to SystemTitle based on the user's
     * cached cash, and losing amounts are shown struck through with a minus sign.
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

            String chooseValue = gameModel.getChoose();

            String choose = "";

            // A bet with no choice shows nothing before its status.
            if (StringUtils.isNotBlank(chooseValue)) {
                choose = chooseValue + iconMap.get(chooseValue);
            }
            String moneyTransfer = gameModel.getMoneyTransfer();

            YcResultStatus resultStatus = YcResultStatus.fromCode(gameModel.getResultStatus());


            if (YcResultStatus.LOSE == resultStatus) {
                sb.append(String.format("【%s】%s %s：%s <b>%s</b> <del>-$%s</del>\n",
                        "<a href=\"" + gameLink + "\">" + title + "</a>", firstName , lastName, choose, resultStatus.getDesc(), MoneyUtils.formatMoney(moneyTransfer)));
            } else {
                sb.append(String.format("【%s】%s %s：%s <b>%s</b> $%s\n",
                        "<a href=\"" + gameLink + "\">" + title + "</a>", firstName , lastName, choose, resultStatus.getDesc(), MoneyUtils.formatMoney(moneyTransfer)));
            }
        }

        return sb.toString();
    }

    private String jsonResult(String hostOne, String hostTwo, String guestOne, String guestTwo, String main, List<String> subs, Pair<String, String> extraPair) {
        BjlResult result = new BjlResult();
        result.setHostOne(hostOne);
        result.setHostTwo(hostTwo);
        result.setHostExtra(extraPair.getLeft());
        result.setGuestOne(guestOne);
        result.setGuestTwo(guestTwo);
        result.setGuestExtra(extraPair.getRight());
        result.setMainResult(main);
        result.setSubResults(subs);

        return GsonUtils.toJsonString(result);
    }

    /********************************************************** 以上是结束回调 end **********************************************************/



    /********************************************************** 以下是游戏中回调 start **********************************************************/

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
            sb.append(String.format("【%s】%s %s：%s\n",
                    "<a href=\"" + gameLink + "\">" + title + "</a>", firstName , lastName, translateFromChoose(choose)));
        }

        return sb.toString();
    }

    /**
     * A blank choice shows the not-chosen marker; otherwise the choice label is followed by its
     * icon.
     */
    private String translateFromChoose(String choose) {
        if (StringUtils.isBlank(choose)) {
            return "🕒 未选择";
        }

        return "✅ " + choose + iconMap.get(choose);
    }

    @Override
    protected String buildHistoryListInfo(List<YcResultModel> ycResultModels) {
        String resultsString = "";
        if (CollectionUtils.isNotEmpty(ycResultModels)) {
            ycResultModels.sort(Comparator.comparing(YcResultModel::getId));

            resultsString = ycResultModels.stream()
                    .map(x -> x.getBjlResult().getMainResult())
                    .map(iconMap::get)
                    .collect(Collectors.joining(" "));
        }
        return resultsString;
    }

    @Override
    protected InlineKeyboardMarkup buildChooseKeyBord(String uuid) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();

        rowsInline.add(createButtonRow(ButtonMsg.BJL_HOST_WIN.generatePairWithUuid(uuid), ButtonMsg.BJL_GUEST_WIN.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.BJL_HOST_PAIR.generatePairWithUuid(uuid), ButtonMsg.BJL_GUEST_PAIR.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.BJL_EVEN.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.END_GAME.generatePair(uuid)));

        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    /********************************************************** 以上是游戏中回调 end **********************************************************/


    @Override
    protected int getResultLimit() {
        // Caps how many past results are loaded for the history strip.
        return 50;
    }

    @Override
    protected GameType gameType() {
        return GameType.BJL;
    }

    @Override
    public String command() {
        return "/bj";
    }

    @Override
    protected String chineseName() {
        return "百家乐";
    }

    @Override
    protected ButtonMsg chooseButton() {
        // Returns the banker-win button for the base class to use as this game's choice button.
        return ButtonMsg.BJL_HOST_WIN;
    }
}

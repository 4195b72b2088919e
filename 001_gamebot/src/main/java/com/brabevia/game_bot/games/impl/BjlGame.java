/*
 * Plays one banker-versus-player card round for a group game: it deals two cards per side, draws
 * third cards by a fixed points table, picks a main result and any pair results, and settles every
 * recorded bet. Scoring and drawing are static helpers (getCardValue feeds calculateScore, which
 * feeds decideExtra and determineResults). endGame runs settlement under a per-uuid lock and a
 * transaction: it stores the result JSON, pays or refunds each bet, closes the game and edits the
 * group message. The other overrides supply bet lists, history icons and the betting keyboard that
 * the base class renders.
 */
package com.brabevia.game_bot.games.impl;

import com.google.common.base.Preconditions;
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
import com.brabevia.game_bot.models.result.BjlResult;
import com.brabevia.game_bot.utils.GsonUtils;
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
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.updatingmessages.EditMessageText;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardButton;

/**
 * One Spring bean serves every round; per-round data travels as the uuid and the bet list passed
 * in, and the static maps are only read.
 */
@Component
public class BjlGame extends BaseGameOnGroup implements Game {

    /**
     * Icons shown for each outcome key; the same five keys appear in multiMap and lanCodeMap, so
     * any choose or result value outside them maps to null.
     */
    private static Map<String, String> iconMap = new HashMap<String, String>() {
        {
            put("庄赢", "🔴");
            put("闲赢", "🔵");
            put("庄对子", "🟠");
            put("闲对子", "🟣");
            put("和", "🟢");
        }
    };
    /**
     * Payout multipliers kept as decimal strings for MoneyUtils.multiplyDecimal; a winning bet of
     * 100 on "庄赢" becomes 100 × 1.95 = 195 before discountMoney.
     */
    private static Map<String, String> multiMap = new HashMap<String, String>() {
        {
            put("庄赢", "1.95");
            put("闲赢", "2");
            put("庄对子", "12.5");
            put("闲对子", "12.5");
            put("和", "10");
        }
    };
    /**
     * Translation key for each outcome, used wherever a stored Chinese key must be shown in the
     * group's locale.
     */
    private static Map<String, LanCode> lanCodeMap = new HashMap<String, LanCode>() {
        {
            put("庄赢", LanCode.BANKER_WIN);
            put("闲赢", LanCode.PLAYER_WIN);
            put("庄对子", LanCode.BANKER_PAIR);
            put("闲对子", LanCode.PLAYER_PAIR);
            put("和", LanCode.DRAW);
        }
    };

    //返回主结果和子结果
    public static Pair<String, List<String>> determineResults(String bankerCard1, String bankerCard2, String playerCard1, String playerCard2, Pair<String, String> extraPair) {
        // Left of the pair is the banker's third card and right is the player's; an empty string
        // means that side did not draw.
        String hostExtra = extraPair.getLeft();
        String guestExtra = extraPair.getRight();
        int bankerScore = calculateScore(bankerCard1, bankerCard2, hostExtra);
        int playerScore = calculateScore(playerCard1, playerCard2, guestExtra);

        String main;
        if (bankerScore > playerScore) {
            main = "庄赢";
        } else if (playerScore > bankerScore) {
            main = "闲赢";
        } else {
            main = "和";
        }
        // Pair results are checked apart from the main result, so a round can be "庄赢" plus both
        // pair results. A pair needs identical card strings: "10" with "K" scores 0 + 0 but is not
        // a pair.
        List<String> results = new ArrayList<>();
        if (bankerCard1.equals(bankerCard2)) {
            results.add("庄对子");

        }
        if (playerCard1.equals(playerCard2)) {
            results.add("闲对子");
        }
        return Pair.of(main, results);
    }

    /**
     * Two-card total with no third card, as decideExtra uses it before any drawing.
     */
    public static int calculateScore(String card1, String card2) {
        return calculateScore(card1, card2, null);
    }

    /**
     * Only the last digit of the sum counts: "7" + "8" = 15 gives 5, and adding "K" (0) still
     * gives 5. A blank extra is skipped, so the "" from decideExtra is never parsed as a card.
     */
    public static int calculateScore(String card1, String card2, String extra) {
        if (StringUtils.isNotBlank(extra)) {
            return (getCardValue(card1) + getCardValue(card2) + getCardValue(extra)) % 10;
        }
        return (getCardValue(card1) + getCardValue(card2)) % 10;

    }

    // 获取扑克牌的数值
    public static int getCardValue(String card) {
        // Accepts only "A", "2" to "10", "J", "Q" and "K"; any other text, including null inside a
        // switch on a String, throws before a score exists.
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
     * If either two-card total is 8 or 9, neither side draws. Otherwise the player draws on 0 to
     * 5, and the banker's draw depends on its own total and the value of the player's third card.
     */
    private static Pair<String, String> decideExtra(String hostOne, String hostTwo, String guestOne, String guestTwo) {
        int hostSum = calculateScore(hostOne, hostTwo);
        int guestSum = calculateScore(guestOne, guestTwo);
        Pair<String,String> noExtra = Pair.of("", "");
        if (hostSum >= 8 || guestSum >= 8) {
            return noExtra; //不补牌
        } else {
            String hostExtra = "";
            String guestExtra = "";
            // A player total of 6 or 7 skips this branch, and the banker then draws only on 0 to
            // 5.
            if (guestSum <= 5) {
                //闲家
                guestExtra = randomGetPoker();
                //按闲家补牌的点数判断庄家是否补牌
                String guestExtraPoint = String.valueOf(getCardValue(guestExtra));
                // The third card's value is compared as text, so "10", "J", "Q" and "K" all appear
                // here as "0". Example: banker 4 with a player third card of "Q" ("0") does not
                // draw, while banker 4 with "5" draws.
                if(hostSum==0 || hostSum==1 || hostSum==2){
                    hostExtra = randomGetPoker();
                }else if(hostSum==3){
                    // A banker total of 3 draws unless the player's third card is worth 8.
                    if(guestExtraPoint.equals("8")){

                    }else{
                        hostExtra = randomGetPoker();
                    }
                }else if(hostSum==4){
                    // A banker total of 4 draws on a player third card worth 2 to 7.
                    if(guestExtraPoint.equals("0") || guestExtraPoint.equals("1") || guestExtraPoint.equals("8") || guestExtraPoint.equals("9")){

                    }else{
                        hostExtra = randomGetPoker();
                    }
                }else if(hostSum==5){
                    // A banker total of 5 draws on a player third card worth 4 to 7.
                    if(guestExtraPoint.equals("0") || guestExtraPoint.equals("1") ||
                        guestExtraPoint.equals("2") || guestExtraPoint.equals("3") ||
                        guestExtraPoint.equals("8") || guestExtraPoint.equals("9")){

                    }else{
                        hostExtra = randomGetPoker();
                    }
                }else if(hostSum==6){
                    // A banker total of 6 draws only on 6 or 7. A banker total of 7 matches no
                    // branch and stands.
                    if(guestExtraPoint.equals("6") || guestExtraPoint.equals("7")){
                        hostExtra = randomGetPoker();
                    }
                }
            }else{
                //闲家不补牌时，庄家小于等于5，庄家补
                if(hostSum <= 5){
                    hostExtra = randomGetPoker();
                }
            }
            return Pair.of(hostExtra, guestExtra);
        }
    }

    /**
     * Depends on the update carrying a callback query, because chat and message ids come from the
     * message that held the pressed button.
     */
    @Override
    protected void endGame(String uuid, List<YcGameExtModel> gameExtModels, Update update) {
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        Integer messageId = update.getCallbackQuery().getMessage().getMessageId();

        // All cards are dealt and scored before the lock, so the outcome is fixed even if the lock
        // then finds the round already settled and writes nothing.
        String hostOne = randomGetPoker();
        String hostTwo = randomGetPoker();
        String guestOne = randomGetPoker();
        String guestTwo = randomGetPoker();
        //补牌
        Pair<String, String> extraPair = decideExtra(hostOne, hostTwo, guestOne, guestTwo);

        Pair<String, List<String>> pair = determineResults(hostOne, hostTwo, guestOne, guestTwo, extraPair);
        String main = pair.getLeft();
        List<String> results = pair.getRight();
        //这步加锁+校验是否已经开奖完成
        GameLock.syncCall(uuid, () -> {
            // Inside the lock a second end request for the same uuid returns here, so each round
            // is settled at most once.
            if (isUuidEnd(uuid)) return;
            //这步开启事务
            transactionService.transactionalCall(() -> {
                //保存游戏结果
                String resultJson = jsonResult(hostOne, hostTwo, guestOne, guestTwo, main, results, extraPair);
                ycGameService.createGameResult(uuid, resultJson);
                //处理流水
                gameExtModels.sort(Comparator.comparing(YcGameModel::getUserId));
                // Bets were sorted by user id just above, so accounts are always updated in the
                // same order. Any thrown exception stops the loop and leaves the transactional
                // call with nothing caught here.
                for (YcGameExtModel ycGameExtModel : gameExtModels) {
                    Long betUserId = ycGameExtModel.getUserId();
                    String betCash = ycGameExtModel.getBetCash();
                    String choose = ycGameExtModel.getChoose();

                    YcResultStatus resultStatus;
                    String moneyTransfer;
                    // A blank choice means the user joined without picking, so the stake is
                    // refunded as REVERT.
                    if(StringUtils.isBlank(choose)){
                        // 未下注 退款
                        resultStatus = YcResultStatus.REVERT;
                        moneyTransfer = betCash;
                    }else if(main.equals(choose) || results.contains(choose)){
                        //中奖
                        resultStatus = YcResultStatus.WIN;
                        // The win amount is the stake times the multiplier for the chosen key,
                        // passed through discountMoney with rate "0.0" and taken from its left
                        // value; a winning "和" bet of 20 gives 20 × 10 = 200 before that step.
                        moneyTransfer = MoneyUtils.discountMoney(MoneyUtils.multiplyDecimal(betCash, multiMap.get(choose)), "0.0").getLeft();
                    }else{
                        //未中奖，看是否和
                        if(("庄赢".equals(choose) || "闲赢".equals(choose)) && ("和".equals(main))){
                            //押注庄闲输赢，且结果为和，退款
                            resultStatus = YcResultStatus.REVERT;
                        }else{
                            resultStatus = YcResultStatus.LOSE;
                        }
                        // For LOSE the stake is recorded as the amount lost, which the end list
                        // shows as "-$"; for a banker or player bet refunded on a tie it is the
                        // amount returned. Pair bets lose on a tie like any other miss.
                        moneyTransfer = betCash;
                    }
                    //返奖或退款
                    if (resultStatus == YcResultStatus.REVERT || resultStatus == YcResultStatus.WIN) {
                        // Only WIN and REVERT move money here. updateAccount is passed the old
                        // balance it read, and a false result throws, which aborts the whole
                        // settlement rather than leaving it half done.
                        AccountModel accountModel = accountService.queryAccount(betUserId);
                        String oldCash = accountModel.getCash();
                        String newCash = MoneyUtils.add(oldCash, moneyTransfer);
                        boolean updateSucc = accountService.updateAccount(betUserId, newCash, oldCash);
                        if (!updateSucc) {
                            throw new RuntimeException("更新用户账户失败");
                        }
                    }
                    //更新打码量
                    updatePlayCount(betUserId, resultStatus);

                    //结束yc game bet
                    boolean endGame = ycGameService.endGame(betUserId, uuid, resultStatus, moneyTransfer);
                    // Each bet row must be closed with its status and amount, because
                    // buildEditMessageForEnd reloads these rows to print the results.
                    if (!endGame) {
                        throw new RuntimeException("结束yc game bet失败");
                    }
                }
                // The game itself is closed only after every bet succeeded.
                boolean endYcGame = gameService.endGame(uuid);
                if (!endYcGame) {
                    throw new RuntimeException("结束yc game失败");
                }
                //尝试发送群消息
                RetryUtil.executeWithDefaultRetry(() -> {
                    //编辑上一条群消息
                    sender.editSync(buildEditMessageForEnd(chatId, messageId, uuid, hostOne, hostTwo, guestOne, guestTwo, main, results, extraPair));
                });
                // The edit is retried with the default policy and runs inside the transaction,
                // after all rows are written, so it shows the settled state.
                sendReplyToEndGame(chatId, messageId, uuid);
            });
        });
        // Runs after the lock is released and also runs when the round was already settled.
        sendGameActivity(chatId, messageId, uuid);
    }

    /**
     * Builds the final group text from fresh database rows, not from the bet list given to
     * endGame, so statuses and amounts are the ones just saved.
     */
    private EditMessageText buildEditMessageForEnd(long chatId, int messageId, String uuidStr, String hostOne, String hostTwo, String guestOne, String guestTwo,
                                                   String main, List<String> results, Pair<String, String> extraPair) {
        Locale lang = getLang(uuidStr);
        List<YcGameExtModel> gameModels = ycGameService.listAllByUuid(uuidStr);
        // An empty bet list throws here; endGame reaches this only after settling its bets.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(gameModels), "下注信息为空");
        // Sorting by id lists players in the order their bet rows were created.
        gameModels.sort(Comparator.comparing(YcGameModel::getId));

        EditMessageText editMessageText = new EditMessageText();
        editMessageText.setChatId(String.valueOf(chatId));//哪个群之内发送
        editMessageText.setMessageId(messageId);
        String userEndListInfo = buildUserEndListInfo(gameModels, lang);
        List<YcResultModel> ycResultModels;
        // History is either global for this game type or limited to this chat, in both cases
        // capped at getResultLimit() rows.
        if (sysConfigService.useGlobalHistory()) {
            ycResultModels = ycGameService.chooseLatestBetResult(gameType().getType(), getResultLimit());
        } else {
            ycResultModels = ycGameService.chooseLatestBetResult(gameType().getType(), chatId, getResultLimit());
        }

        // size counts the history rows and is passed to the template beside the icon string.
        int size = CollectionUtils.isEmpty(ycResultModels) ? 0 : ycResultModels.size();
        String resultsString = "";
        if (CollectionUtils.isNotEmpty(ycResultModels)) {
            ycResultModels.sort(Comparator.comparing(YcResultModel::getId));
            // Sorted by ascending id, so the icon strip reads oldest to newest; each entry uses
            // only the stored main result, so pairs do not appear in it.
            resultsString = ycResultModels.stream().map(x -> x.getBjlResult().getMainResult()).map(iconMap::get).collect(Collectors.joining(" "));
        }
        StringBuilder stringBuilder = new StringBuilder();
        //庄家
        stringBuilder.append("🔴 ").append(I18nUtils.getMessage(LanCode.BANKER, lang)).append(" ( ").append(hostOne).append(" + ").append(hostTwo).append( " )");
        // The third card line is printed only when that side drew, and the total below uses
        // calculateScore with the same extra, so it matches the score that decided the round.
        if(StringUtils.isNotBlank(extraPair.getLeft())){
            stringBuilder.append("\n").append(I18nUtils.getMessage(LanCode.DRAW_CARD, lang)).append(extraPair.getLeft());
        }
        stringBuilder.append("\n")
                .append(I18nUtils.getMessage(LanCode.BANKER_TOTAL_POINTS, lang))
                .append(" ( ")
                .append(String.format(I18nUtils.getMessage(LanCode.POINT_OF, lang), calculateScore(hostOne, hostTwo, extraPair.getLeft())))
                .append(" )");
        stringBuilder.append("\n");
        stringBuilder.append("\n");
        //闲家
        stringBuilder.append("🔵 ").append(I18nUtils.getMessage(LanCode.PLAYER, lang)).append(" ( ").append(guestOne).append(" + ").append(guestTwo).append( " )");
        if(StringUtils.isNotBlank(extraPair.getRight())){
            stringBuilder.append("\n").append(I18nUtils.getMessage(LanCode.DRAW_CARD, lang)).append(extraPair.getRight());
        }
        stringBuilder.append("\n")
                .append(I18nUtils.getMessage(LanCode.PLAYER_TOTAL_POINTS, lang))
                .append(" ( ")
                .append(String.format(I18nUtils.getMessage(LanCode.POINT_OF, lang), calculateScore(guestOne, guestTwo, extraPair.getRight())))
                .append(" )");
        stringBuilder.append("\n");

        stringBuilder.append("\n");
        //结果
        stringBuilder.append(TgHtmlUtil.wrapWithBold(I18nUtils.getMessage(LanCode.RESULT, lang))).append("\n");
        // The main result is shown translated; pair results after it keep their raw key text with
        // the icon in front.
        stringBuilder.append(iconMap.get(main)).append(" ").append(I18nUtils.getMessage(lanCodeMap.get(main), lang));
        if(CollectionUtils.isNotEmpty(results)){
            stringBuilder.append("\t");
            stringBuilder.append(results.stream().map(x -> iconMap.get(x) + x).collect(Collectors.joining("\t")));
        }
        String headInfo = stringBuilder + "\n";
        // The argument order (game name, card block, player list, history count, icon strip,
        // advertising link) must match the placeholders in the END_TEMPLATE message.
        String newText = String.format(I18nUtils.getMessage(LanCode.END_TEMPLATE, lang),
                chineseName(lang),headInfo,userEndListInfo,size,resultsString,getAdvertiseLink(lang));
        editMessageText.setText(newText);
        editMessageText.setParseMode("HTML");
        editMessageText.setDisableWebPagePreview(disableWebPreview);
        editMessageText.setReplyMarkup(buildEndKeyBord(lang));
        return editMessageText;
    }

    // 构建userlist信息
    private String buildUserEndListInfo(List<YcGameExtModel> gameModels, Locale locale) {
        // Builds one HTML line per bet for the end message. Names and titles are escaped because
        // the message is sent with the HTML parse mode.
        StringBuilder sb = new StringBuilder();
        for (YcGameExtModel gameModel : gameModels) {
            Long userId = gameModel.getUserId();
            String firstName = StringUtils.defaultString(gameModel.getFirstName(), "");
            String lastName = StringUtils.defaultString(gameModel.getLastName(), "");
            String title = gameModel.getTitle();
            // Without a stored title, one is derived from the user's current cash through
            // SystemTitle.
            if (StringUtils.isBlank(title)) {
                //用户可能不存在游戏记录表中
                AccountModel accountModel = accountService.queryAccountWithCache(userId);
                title = SystemTitle.getTitle(accountModel.getCash());
            }
            firstName = TgHtmlUtil.htmlEscape(firstName);
            lastName = TgHtmlUtil.htmlEscape(lastName);
            title = TgHtmlUtil.htmlEscape(title);
            String chooseValue = gameModel.getChoose();
            String choose = "";
            if (StringUtils.isNotBlank(chooseValue)) {
                choose = I18nUtils.getMessage(lanCodeMap.get(chooseValue), locale) + " " + iconMap.get(chooseValue);
            }
            String moneyTransfer = gameModel.getMoneyTransfer();
            YcResultStatus resultStatus = YcResultStatus.fromCode(gameModel.getResultStatus());
            // Lost bets show the amount struck through with a minus sign. WIN and REVERT both show
            // "+$", so a refund looks like a gain of the stake.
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
     * Stores the raw card strings, the two extras ("" when a side did not draw) and the result
     * keys; the history views later read getMainResult back from this data.
     */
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

    /**
     * Builds the list shown while betting is open, one line per bet with the same title fallback
     * and escaping as the end list.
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
                //用户可能不存在游戏记录表中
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

    private String translateFromChoose(String choose, Locale locale) {
        // A blank choice shows a clock and NOT_SELECTED; any other value must be one of the five
        // map keys or the lookups give null.
        if (StringUtils.isBlank(choose)) {
            return "🕒 " + I18nUtils.getMessage(LanCode.NOT_SELECTED, locale);
        }
        return "✅ " + I18nUtils.getMessage(lanCodeMap.get(choose), locale) + iconMap.get(choose);
    }

    /**
     * Same icon strip as the end message (ids sorted ascending, main results only) for the base
     * class's history view.
     */
    @Override
    protected String buildHistoryListInfo(List<YcResultModel> ycResultModels, Locale locale) {
        String resultsString = "";
        if (CollectionUtils.isNotEmpty(ycResultModels)) {
            ycResultModels.sort(Comparator.comparing(YcResultModel::getId));
            resultsString = ycResultModels.stream().map(x -> x.getBjlResult().getMainResult()).map(iconMap::get).collect(Collectors.joining(" "));
        }
        return resultsString;
    }

    /**
     * Four rows in this order: banker win and player win, the two pair bets, tie, then the settle
     * button.
     */
    @Override
    protected InlineKeyboardMarkup buildChooseKeyBord(String uuid, Locale locale) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        rowsInline.add(createButtonRow(
                ButtonMsg.BJL_HOST_WIN.generatePairWithUuid(String.format(ButtonMsg.BJL_HOST_WIN.getName(), I18nUtils.getMessage(LanCode.BANKER_WIN, locale)), uuid),
                ButtonMsg.BJL_GUEST_WIN.generatePairWithUuid(String.format(ButtonMsg.BJL_GUEST_WIN.getName(), I18nUtils.getMessage(LanCode.PLAYER_WIN, locale)), uuid)
        ));

        rowsInline.add(createButtonRow(
                ButtonMsg.BJL_HOST_PAIR.generatePairWithUuid(String.format(ButtonMsg.BJL_HOST_PAIR.getName(), I18nUtils.getMessage(LanCode.BANKER_PAIR, locale)), uuid),
                ButtonMsg.BJL_GUEST_PAIR.generatePairWithUuid(String.format(ButtonMsg.BJL_GUEST_PAIR.getName(), I18nUtils.getMessage(LanCode.PLAYER_PAIR, locale)), uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.BJL_EVEN.generatePairWithUuid(String.format(ButtonMsg.BJL_EVEN.getName(), I18nUtils.getMessage(LanCode.DRAW, locale)), uuid)
        ));
        // The settle button is made with generatePair rather than generatePairWithUuid, and its
        // label is the button name followed by the translated SETTLE_GAME text.
        rowsInline.add(createButtonRow(
                ButtonMsg.END_GAME.generatePair(ButtonMsg.END_GAME.getName() + I18nUtils.getMessage(LanCode.SETTLE_GAME, locale), uuid)
        ));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    /**
     * Caps how many past results are loaded for the history strip and its count.
     */
    @Override
    protected int getResultLimit() {
        return 50;
    }

    @Override
    protected GameType gameType() {
        return GameType.BJL;
    }

    /**
     * Returns the banker-win button as this game's value for the base class's chooseButton hook.
     */
    @Override
    protected ButtonMsg chooseButton() {
        return ButtonMsg.BJL_HOST_WIN;
    }
}

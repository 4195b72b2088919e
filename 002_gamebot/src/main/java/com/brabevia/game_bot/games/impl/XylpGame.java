/*
 * Runs a group dice-betting round for a Telegram bot. A roll of 1 to 6 is turned into the set of
 * labels it satisfies: the number itself, odd or even, and big or small. Every bet is then settled
 * against that set under a per-round game lock inside a transactional call. Winners are credited
 * the stake times the choice's multiplier less a 5% cut, blank choices are refunded, and losers
 * are credited nothing. The class also builds the betting keyboard, the player lists and the final
 * settlement message. Fields such as random, sender, gameLink and the services come from the
 * inherited base class.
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
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.ParseMode;
import org.telegram.telegrambots.meta.api.methods.updatingmessages.EditMessageText;
import org.telegram.telegrambots.meta.api.objects.CallbackQuery;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardButton;

@Component
public class XylpGame extends BaseGameOnGroup implements Game {

    /**
     * Payout multiplier for each choice label: a single number pays 6x, and odd/even/big/small pay
     * 2x. The keys must match the labels produced by determineResult and the choice strings stored
     * on bets, because a win is looked up here by the stored choice.
     */
    private static Map<String, Integer> multipleMap = new HashMap<String, Integer>(){{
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

    private static final String tossIcon = "\uD83C\uDFB2";

    /**
     * The five %s slots are filled in order with the result head line, the player list, the
     * history count, the history numbers and the advertise link.
     */
    private String endTemplate = "<b>『幸运轮盘￥』</b> 本场结算\n" +
            "\n" +
            "结果：%s\n" +
            "\n" +
            "玩家列表：\n" +
            "%s\n" +
            "最近%s场历史：\n" +
            "%s\n" +
            "\n" +
            "[推送] %s";

    /**
     * nextInt(6) yields 0..5, so adding 1 gives a uniform roll in 1..6.
     */
    private int getRandomItem() {
        return random.nextInt(6) + 1;
    }

    /**
     * Always returns exactly three labels: parity, size (4 to 6 is big, 1 to 3 is small) and the
     * number as a string. For example, a roll of 4 gives {双, 大, "4"} and a roll of 3 gives {单, 小,
     * "3"}.
     */
    private static Set<String> determineResult(int item) {
        Set<String> results = new HashSet<>();
        if (item % 2 == 0) { //双数
            results.add("双");
        } else { //单数
            results.add("单");
        }
        if (item >= 4) { //大
            results.add("大");
        } else { //小
            results.add("小");
        }
        results.add(item+"");
        return results;
    }

    @Override
    protected void endGame(String uuid, List<YcGameExtModel> gameExtModels, Update update) {
        CallbackQuery callbackQuery = update.getCallbackQuery();
        Long chatId = callbackQuery.getMessage().getChatId();
        Integer messageId = callbackQuery.getMessage().getMessageId();
        int randomResult = getRandomItem();
        Set<String> results = determineResult(randomResult);
        // Settlement is serialised per round uuid by the lock. Any failed write below throws a
        // RuntimeException out of the transactional call.
        GameLock.syncCall(uuid, () ->
            transactionService.transactionalCall(() -> {
                String resultJson = jsonResult(randomResult, results);
                // The round result is stored as JSON before any bet is settled.
                ycGameService.createGameResult(uuid, resultJson);
                // Sorts the caller's list in place, so bets are settled in user-id order.
                gameExtModels.sort(Comparator.comparing(YcGameModel::getUserId));
                for (YcGameExtModel ycGameExtModel : gameExtModels) {
                    Long betUserId = ycGameExtModel.getUserId();
                    String betCash = ycGameExtModel.getBetCash();
                    String choose = ycGameExtModel.getChoose();
                    YcResultStatus resultStatus;
                    String moneyTransfer;
                    if (StringUtils.isBlank(choose)) { //没选择可以退款
                        resultStatus = YcResultStatus.REVERT;
                        moneyTransfer = betCash;
                    } else if (results.contains(choose)) { //赢
                        // Example win: a stake of 100 on 大 is multiplied by 2 to get 200, and
                        // after the 5% cut taken by discountMoney the left value is 190, which
                        // becomes moneyTransfer.
                        Integer multiply = multipleMap.get(choose);
                        resultStatus = YcResultStatus.WIN;
                        //减去5%抽成
                        moneyTransfer = MoneyUtils.discountMoney(MoneyUtils.multiplyInt(betCash, String.valueOf(multiply)), "0.05").getLeft();
                    } else {
                        resultStatus = YcResultStatus.LOSE;
                        moneyTransfer = betCash;
                    }
                    if (resultStatus == YcResultStatus.REVERT || resultStatus == YcResultStatus.WIN) {
                        // Only refunds and wins touch the balance. The old balance is passed along
                        // with the new one, and a false return aborts the settlement with an
                        // exception.
                        AccountModel accountModel = accountService.queryAccount(betUserId);
                        String oldCash = accountModel.getCash();
                        //退款or赢了
                        String newCash = MoneyUtils.add(oldCash, moneyTransfer);
                        if (!accountService.updateAccount(betUserId, newCash, oldCash)) {
                            throw new RuntimeException("更新用户账户失败");
                        }
                    }
                    // The play count is updated for every outcome, including losses and refunds.
                    updatePlayCount(betUserId, resultStatus); //添加游戏次数
                    // Each bet is marked with its status and transfer amount. The amount is the
                    // stake for a loss, even though no money moves in that case.
                    if (!ycGameService.endGame(betUserId, uuid, resultStatus, moneyTransfer)) {
                        throw new RuntimeException("结束yc game bet失败");
                    }
                }
                // The round itself is closed only after all of its bets have been settled.
                if (!gameService.endGame(uuid)) { // 最后再结束大游戏
                    throw new RuntimeException("结束yc game失败");
                }
                //编辑结算消息
                sender.editAsync(buildEditMessageForEnd(chatId, messageId, uuid, randomResult+"", results));
            })
        );
        sendReplyToEndGame(chatId, messageId, uuid);
    }

    /**
     * Throws IllegalArgumentException when the round has no bets. Bets are listed in id order,
     * unlike settlement, which runs in user-id order. History comes from all chats or from this
     * chat only, depending on the useGlobalHistory config. An empty history yields a count of 0
     * and an empty string.
     */
    private EditMessageText buildEditMessageForEnd(long chatId, int messageId, String uuidStr, String randomResult, Set<String> results) {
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
        int size = CollectionUtils.isEmpty(ycResultModels) ? 0 : ycResultModels.size();
        String resultsString = "";
        if (CollectionUtils.isNotEmpty(ycResultModels)) {
            ycResultModels.sort(Comparator.comparing(YcResultModel::getId));
            resultsString = ycResultModels.stream().map(x -> x.getLpResult().getNum()).collect(Collectors.joining(" "));
        }
        // The head line shows the rolled number, then the other two labels in brackets. For
        // example, a roll of 5 adds [单] and [大]. Their order follows HashSet iteration, so it is
        // not fixed.
        String headInfo = String.format("%s 骰子 (%s)", tossIcon, randomResult);
        StringBuilder sb = new StringBuilder(headInfo);
        for (String result : results) {
            if (!StringUtils.equals(result, randomResult)) {
                sb.append(" [");
                sb.append(result);
                sb.append("]");
            }
        }
        headInfo = sb.toString();
        String newText = String.format(endTemplate, headInfo, userEndListInfo, size, resultsString, getAdvertiseLink());
        editMessageText.setText(newText);
        editMessageText.setParseMode(ParseMode.HTML);
        editMessageText.setDisableWebPagePreview(disableWebPreview);
        editMessageText.setReplyMarkup(buildEndKeyBord());
        return editMessageText;
    }

    /**
     * Writes one line per bet. Names are HTML-escaped because the message is sent in HTML parse
     * mode. A blank title falls back to one derived from the user's cached balance. Losses show
     * the amount struck through with a minus sign, while wins and refunds show it plainly.
     */
    private String buildUserEndListInfo(List<YcGameExtModel> gameModels) {
        StringBuilder sb = new StringBuilder();
        for (YcGameExtModel gameModel : gameModels) {
            Long userId = gameModel.getUserId();
            String firstName = escapeHtml(StringUtils.defaultString(gameModel.getFirstName(), ""));
            String lastName = escapeHtml(StringUtils.defaultString(gameModel.getLastName(), ""));
            String title = gameModel.getTitle();
            if (StringUtils.isBlank(title)) { //title为空时按余额取称号
                AccountModel accountModel = accountService.queryAccountWithCache(userId);
                title = SystemTitle.getTitle(accountModel.getCash());
            }
            String choose = gameModel.getChoose();
            String moneyTransfer = gameModel.getMoneyTransfer();
            YcResultStatus resultStatus = YcResultStatus.fromCode(gameModel.getResultStatus());
            if (YcResultStatus.LOSE == resultStatus) {
                sb.append(String.format("【%s】%s %s：%s <b>%s</b> <del>-$%s</del>\n", "<a href=\"" + gameLink + "\">" + title + "</a>", firstName, lastName, choose, resultStatus.getDesc(), MoneyUtils.formatMoney(moneyTransfer)));
            } else {
                sb.append(String.format("【%s】%s %s：%s <b>%s</b> $%s\n", "<a href=\"" + gameLink + "\">" + title + "</a>", firstName, lastName, choose, resultStatus.getDesc(), MoneyUtils.formatMoney(moneyTransfer)));
            }
        }
        return sb.toString();
    }

    /**
     * Produces an object with "num" holding the roll and "results" holding the three labels. It is
     * saved as the round result.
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
    protected String buildUserChooseListInfo(List<YcGameExtModel> gameModels) {
        StringBuilder sb = new StringBuilder();
        for (YcGameExtModel gameModel : gameModels) {
            Long userId = gameModel.getUserId();
            String firstName = escapeHtml(StringUtils.defaultString(gameModel.getFirstName(), ""));
            String lastName = escapeHtml(StringUtils.defaultString(gameModel.getLastName(), ""));
            String title = gameModel.getTitle();
            if (StringUtils.isBlank(title)) { //title为空时按余额取称号
                AccountModel accountModel = accountService.queryAccountWithCache(userId);
                title = SystemTitle.getTitle(accountModel.getCash());
            }
            String choose = gameModel.getChoose();
            sb.append(String.format("【%s】%s %s：%s\n", "<a href=\"" + gameLink + "\">" + title + "</a>", firstName, lastName, translateFromChoose(choose)));
        }
        return sb.toString();
    }

    private static String escapeHtml(String text) {
        // The ampersand is replaced first so that the entities added by the later replacements are
        // not escaped a second time.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private String translateFromChoose(String choose) {
        // Blank choices show a fixed not-chosen label; any other choice is shown with a prefix
        // before it.
        if (StringUtils.isBlank(choose)) {
            return "\uD83D\uDD52 未选择";
        }
        return "\u2705 " + choose;
    }


    @Override
    protected String buildHistoryListInfo(List<YcResultModel> ycResultModels) {
        String resultsString = "";
        if (CollectionUtils.isNotEmpty(ycResultModels)) {
            ycResultModels.sort(Comparator.comparing(YcResultModel::getId));
            resultsString = ycResultModels.stream().map(x -> x.getLpResult().getNum()).collect(Collectors.joining(" "));
        }
        return resultsString;
    }

    @Override
    protected InlineKeyboardMarkup buildChooseKeyBord(String uuid) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();

        rowsInline.add(createButtonRow(ButtonMsg.LP_ONE.generatePairWithUuid(uuid),
                ButtonMsg.LP_THREE.generatePairWithUuid(uuid),
                ButtonMsg.LP_FIVE.generatePairWithUuid(uuid),
                ButtonMsg.LP_ODD.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.LP_TWO.generatePairWithUuid(uuid),
                ButtonMsg.LP_FOUR.generatePairWithUuid(uuid),
                ButtonMsg.LP_SIX.generatePairWithUuid(uuid),
                ButtonMsg.LP_EVEN.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.LP_BIG.generatePairWithUuid(uuid),
                ButtonMsg.LP_SMALL.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.END_GAME.generatePair(uuid)));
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

    @Override
    public String command() {
        return "/lp";
    }

    @Override
    protected String chineseName() {
        return "幸运轮盘￥";
    }
}

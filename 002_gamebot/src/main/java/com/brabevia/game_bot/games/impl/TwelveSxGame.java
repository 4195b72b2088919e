/*
 * Runs a Telegram group betting game on the twelve zodiac animals, built on the shared group-game
 * base class, where each player picks one animal from an inline keyboard. endGame draws a main
 * animal and three small animals, then scores and pays every bet under a GameLock on the game uuid
 * inside one transactional call. It then records the results and edits the game message into a
 * settlement view that buildEditMessageForEnd assembles from stored bets, recent history and
 * endTemplate. The reply to players is sent only after the locked section returns.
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
import com.brabevia.game_bot.models.AccountModel;
import com.brabevia.game_bot.models.YcGameExtModel;
import com.brabevia.game_bot.models.YcGameModel;
import com.brabevia.game_bot.models.YcResultModel;
import com.brabevia.game_bot.utils.MoneyUtils;
import com.brabevia.game_bot.utils.SystemTitle;
import com.brabevia.game_bot.utils.TgHtmlUtil;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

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
 * 十二生肖转盘
 *
 */
@Component
public class TwelveSxGame extends BaseGameOnGroup implements Game {
    private static final Logger log = LoggerFactory.getLogger(TwelveSxGame.class);

    /**
     * One shared generator for every draw in randomGenerate, so shuffles are not seeded
     * predictably.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Maps each animal name to its earthly branch so the settlement line can show both. The lookup
     * in buildEditMessageForEnd uses the value from ButtonMsg.toAnimalChooseValue, so that value
     * must equal one of these keys or the branch renders as "null".
     */
    private static Map<String, String> animalNameMap = new HashMap<String, String>() {{
        put("鼠", "子");
        put("牛", "丑");
        put("虎", "寅");
        put("兔", "卯");
        put("龙", "辰");
        put("蛇", "巳");
        put("马", "午");
        put("羊", "未");
        put("猴", "申");
        put("鸡", "酉");
        put("狗", "戌");
        put("猪", "亥");
    }};

    // 结算模板
    private String endTemplate =
            "<b>『十二生肖✠』</b> 本场结算\n\n" +
                    "相属： %s (%s)\n小三元：(%s)\n\n" +
                    "玩家列表：\n%s\n" +
                    "最近%s场历史：\n%s\n\n" +
                    "[推送] %s";

    /**
     * Sorts the given list in place by ascending id, so the oldest result comes first, and joins
     * each result's ycSixWin with single spaces. A null or empty list gives "".
     */
    @Override
    protected String buildHistoryListInfo(List<YcResultModel> ycResultModels) {
        String resultsString = "";
        if (CollectionUtils.isNotEmpty(ycResultModels)) {
            ycResultModels.sort(Comparator.comparing(YcResultModel::getId));
            resultsString = ycResultModels.stream().map(YcResultModel::getYcSixWin).collect(Collectors.joining(" "));
        }
        return resultsString;
    }

    /**
     * Draw, scoring, account updates and game closing all happen under one GameLock on uuid and
     * inside one transactional call. A thrown RuntimeException stops the loop and propagates out
     * of both wrappers, so sendReplyToEndGame is not reached.
     */
    @Override
    protected void endGame(String uuid, List<YcGameExtModel> ycGameExtModels, Update update) {
        // 获取chatId
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        Integer messageId = update.getCallbackQuery().getMessage().getMessageId();

        // The main animal and the small-animal list are taken from two separate randomGenerate
        // calls, each a fresh shuffle.
        ButtonMsg sixWin = randomGenerate().getLeft();
        List<ButtonMsg> doubleWin = randomGenerate().getRight();

        // 加锁
        GameLock.syncCall(uuid, () -> transactionService.transactionalCall(() -> {
            // The draw is stored before any bet is scored, as JSON built by jsonResult.
            String resultJson = jsonResult(sixWin, doubleWin);
            ycGameService.createGameResult(uuid, resultJson);

            // Bettors are settled in ascending user id order. The list passed in is sorted in
            // place.
            ycGameExtModels.sort(Comparator.comparing(YcGameModel::getUserId));

            for (YcGameExtModel ycGameExtModel : ycGameExtModels) {
                Long betUserId = ycGameExtModel.getUserId();
                String betCash = ycGameExtModel.getBetCash();
                String choose = ycGameExtModel.getChoose();

                YcResultStatus resultStatus;
                String moneyTransfer;

                // A blank choice means the player joined without picking, so the stake is refunded
                // as REVERT.
                if (StringUtils.isBlank(choose)) {
                    // 玩家没有下注 退回下注金额
                    resultStatus = YcResultStatus.REVERT;
                    moneyTransfer = betCash;
                } else if (ButtonMsg.toAnimalChooseValue(sixWin).equals(choose) && doubleWin.contains(ButtonMsg.animalsChooseMap.get(choose))) {
                    // 大三元
                    resultStatus = YcResultStatus.WIN;
                    moneyTransfer = MoneyUtils.discountMoney(MoneyUtils.multiplyInt(betCash, "8"), "0.05").getLeft();
                } else if (ButtonMsg.toAnimalChooseValue(sixWin).equals(choose)) {
                    // 命中相属
                    resultStatus = YcResultStatus.WIN;
                    moneyTransfer = MoneyUtils.discountMoney(MoneyUtils.multiplyInt(betCash, "6"), "0.05").getLeft();
                } else if (doubleWin.contains(ButtonMsg.animalsChooseMap.get(choose))) {
                    // 小三元
                    resultStatus = YcResultStatus.WIN;
                    moneyTransfer = MoneyUtils.discountMoney(MoneyUtils.multiplyInt(betCash, "2"), "0.05").getLeft();
                } else {
                    // A LOSE still stores betCash as moneyTransfer, which the settlement list
                    // shows struck out. The account is left untouched here.
                    resultStatus = YcResultStatus.LOSE;
                    moneyTransfer = betCash;
                }

                // 更新用户账户
                if (resultStatus == YcResultStatus.REVERT || resultStatus == YcResultStatus.WIN) {
                    AccountModel accountModel = accountService.queryAccount(betUserId);
                    String oldCash = accountModel.getCash();
                    String newCash = MoneyUtils.add(oldCash, moneyTransfer);
                    // updateAccount receives the previous balance alongside the new one. A false
                    // result aborts the whole settlement by throwing.
                    if (!accountService.updateAccount(betUserId, newCash, oldCash)) {
                        throw new RuntimeException("更新用户账户失败");
                    }
                }

                updatePlayCount(betUserId, resultStatus);

                // 结束游戏
                if (!ycGameService.endGame(betUserId, uuid, resultStatus, moneyTransfer)) {
                    throw new RuntimeException("结束yc game bet失败");
                }
            }

            // 结束游戏
            if (!gameService.endGame(uuid)) {
                throw new RuntimeException("结束yc game失败");
            }

            // Built inside the lock, after all bet rows were updated, so the settlement text
            // reflects the statuses just written.
            sender.editAsync(buildEditMessageForEnd(chatId, messageId, uuid, sixWin, doubleWin));
        }));

        // 回复用户对应的游戏结算情况
        sendReplyToEndGame(chatId, messageId, uuid);
    }

    /**
     * Reads the settled bets back from storage rather than using the caller's list. This means it
     * must run after ycGameService.endGame has written each row.
     */
    private EditMessageText buildEditMessageForEnd(long chatId, int messageId, String uuidStr, ButtonMsg sixWin, List<ButtonMsg> doubleWins) {
        List<YcGameExtModel> gameModels = ycGameService.listAllByUuid(uuidStr);

        // No bets for the uuid fails with IllegalArgumentException before any text is built.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(gameModels), "下注信息为空");

        // Players are listed in ascending bet id order.
        gameModels.sort(Comparator.comparing(YcGameModel::getId));

        EditMessageText editMessageText = new EditMessageText();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);

        String userEndListInfo = buildUserEndListInfo(gameModels);

        // 获取最近历史记录
        List<YcResultModel> ycResultModels;
        // History comes either from all chats or from this chat only, depending on a system
        // setting. Both queries are limited to getResultLimit() rows.
        if (sysConfigService.useGlobalHistory()) {
            ycResultModels = ycGameService.chooseLatestBetResult(gameType().getType(), getResultLimit());
        } else {
            ycResultModels = ycGameService.chooseLatestBetResult(gameType().getType(), chatId, getResultLimit());
        }

        // The count shown is how many results came back, which can be fewer than getResultLimit().
        int size = CollectionUtils.isEmpty(ycResultModels) ? 0 : ycResultModels.size();

        String resultsString = "";
        if (CollectionUtils.isNotEmpty(ycResultModels)) {
            ycResultModels.sort(Comparator.comparing(YcResultModel::getId));
            resultsString = ycResultModels.stream().map(YcResultModel::getYcSixWin).collect(Collectors.joining(" "));
        }

        // For the template's first line, the branch from animalNameMap goes first and the animal
        // name follows in parentheses.
        String sixWinLeft = animalNameMap.get(ButtonMsg.toAnimalChooseValue(sixWin));
        String sixWinRight =  ButtonMsg.toAnimalChooseValue(sixWin);
        // The three small animals are shown separated by spaces in their drawn order.
        String doubles = doubleWins.stream().map(ButtonMsg::toAnimalChooseValue).collect(Collectors.joining(" "));

        // The arguments fill endTemplate's seven placeholders in order: branch, animal, small
        // animals, player list, history count, history string and advertise link.
        String newText = String.format(endTemplate, sixWinLeft, sixWinRight, doubles, userEndListInfo, size, resultsString, getAdvertiseLink());

        editMessageText.setText(newText);
        editMessageText.setParseMode("HTML");
        editMessageText.setDisableWebPagePreview(disableWebPreview);
        editMessageText.setReplyMarkup(buildEndKeyBord());
        return editMessageText;
    }

    // 构建用户结束列表
    private String buildUserEndListInfo(List<YcGameExtModel> gameModels) {
        StringBuilder sb = new StringBuilder();

        for (YcGameExtModel gameModel : gameModels) {
            Long userId = gameModel.getUserId();
            String firstName = TgHtmlUtil.htmlEscape(StringUtils.defaultString(gameModel.getFirstName(), ""));
            String lastName = TgHtmlUtil.htmlEscape(StringUtils.defaultString(gameModel.getLastName(), ""));
            String title = gameModel.getTitle();
            // Bets with no stored title fall back to one derived from the player's current cash,
            // read through the account cache.
            if (StringUtils.isBlank(title)) {
                AccountModel accountModel = accountService.queryAccountWithCache(userId);
                title = SystemTitle.getTitle(accountModel.getCash());
            }
            String choose = StringUtils.defaultString(gameModel.getChoose(), "");

            String moneyTransfer = gameModel.getMoneyTransfer();

            // The status code from storage is converted back to the enum so its description can be
            // printed.
            YcResultStatus resultStatus = YcResultStatus.fromCode(gameModel.getResultStatus());

            // Losses print the amount struck through with a minus sign, while wins and refunds
            // print it plainly.
            if (YcResultStatus.LOSE == resultStatus) {
                sb.append(String.format("【%s】%s %s：%s <b>%s</b> <del>-$%s</del>\n",
                        "<a href=\"" + gameLink + "\">" + title + "</a>", firstName, lastName, choose, resultStatus.getDesc(), MoneyUtils.formatMoney(moneyTransfer)));
            } else {
                sb.append(String.format("【%s】%s %s：%s <b>%s</b> $%s\n",
                        "<a href=\"" + gameLink + "\">" + title + "</a>", firstName, lastName, choose, resultStatus.getDesc(), MoneyUtils.formatMoney(moneyTransfer)));
            }
        }

        return sb.toString();
    }

    // 构建结算结果json
    private String jsonResult(ButtonMsg sixWin, List<ButtonMsg> doubleWin) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("six", ButtonMsg.toAnimalChooseValue(sixWin));

        JsonArray array = new JsonArray();
        for (ButtonMsg buttonMsg : doubleWin) {
            array.add(ButtonMsg.toAnimalChooseValue(buttonMsg));
        }
        jsonObject.add("doubles", array);

        return jsonObject.toString();
    }

    /**
     * Copies all values of ButtonMsg.animalsMap, shuffles them and keeps the first four, so the
     * four picked are distinct entries. The first becomes the main animal and the other three the
     * small animals. The map needs at least four values, or subList throws
     * IndexOutOfBoundsException.
     */
    private Pair<ButtonMsg, List<ButtonMsg>> randomGenerate() {
        List<ButtonMsg> list = new ArrayList<>(ButtonMsg.animalsMap.values());
        Collections.shuffle(list, RANDOM);
        List<ButtonMsg> randomSample = list.subList(0, 4);

        return Pair.of(randomSample.get(0), Lists.newArrayList(randomSample.get(1), randomSample.get(2), randomSample.get(3)));
    }

    // 构建用户选择列表
    @Override
    protected String buildUserChooseListInfo(List<YcGameExtModel> gameModels) {
        StringBuilder sb = new StringBuilder();

        for (YcGameExtModel gameModel : gameModels) {

            Long userId = gameModel.getUserId();
            String firstName = TgHtmlUtil.htmlEscape(StringUtils.defaultString(gameModel.getFirstName(), ""));
            String lastName = TgHtmlUtil.htmlEscape(StringUtils.defaultString(gameModel.getLastName(), ""));
            String title = gameModel.getTitle();
            if (StringUtils.isBlank(title)) {
                AccountModel accountModel = accountService.queryAccountWithCache(userId);
                title = SystemTitle.getTitle(accountModel.getCash());
            }

            String choose = gameModel.getChoose();
            sb.append(String.format("【%s】%s %s：%s\n",
                    "<a href=\"" + gameLink + "\">" + title + "</a>",
                    firstName, lastName, translateFromChoose(choose)));
        }

        return sb.toString();
    }

    // 返回用户对应的投注详情
    private String translateFromChoose(String choose) {
        // A null or blank choice means the player has not picked an animal yet.
        if (StringUtils.isBlank(choose)) {
            return "\uD83D\uDD52 未选择";
        }
        return "✅ " + choose;
    }

    // 构建选择生肖下注时的按钮
    @Override
    protected InlineKeyboardMarkup buildChooseKeyBord(String uuid) {
        // 创建键盘
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();

        rowsInline.add(createButtonRow(ButtonMsg.MOUSE.generatePairWithUuid(uuid),
                ButtonMsg.CATTLE.generatePairWithUuid(uuid),
                ButtonMsg.TIGER.generatePairWithUuid(uuid),
                ButtonMsg.RABBIT.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.DRAGON.generatePairWithUuid(uuid),
                ButtonMsg.SNAKE.generatePairWithUuid(uuid),
                ButtonMsg.HORSE.generatePairWithUuid(uuid),
                ButtonMsg.SHEEP.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.MONKEY.generatePairWithUuid(uuid),
                ButtonMsg.CHICKEN.generatePairWithUuid(uuid),
                ButtonMsg.DOG.generatePairWithUuid(uuid),
                ButtonMsg.PIG.generatePairWithUuid(uuid)));

        // The end button is built with generatePair, not generatePairWithUuid like the animal
        // buttons.
        rowsInline.add(createButtonRow(ButtonMsg.END_GAME.generatePair(uuid)));

        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    @Override
    public String command() {
        return "/yc";
    }

    @Override
    protected String chineseName() {
        return "十二生肖✠";
    }

    @Override
    protected GameType gameType() {
        return GameType.YC;
    }

    @Override
    protected ButtonMsg chooseButton() {
        return ButtonMsg.MOUSE;
    }
}

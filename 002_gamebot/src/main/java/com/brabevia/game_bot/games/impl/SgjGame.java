/*
 * Runs a betting fruit-machine round in a Telegram group, on top of the messaging, account and
 * game services that BaseGameOnGroup supplies. A player who has already bet taps fruit buttons
 * during a 100-second choose window, and each tap adds one pick to a JSON fruit-to-count map
 * stored on their bet with a version check. When the round ends, two draws from a weighted pool
 * pick the winning fruit and whether it came up once or twice. Each bet is then settled as a
 * refund, a loss or a scaled win inside a per-game lock and a transaction. Finally the group
 * message is rewritten with results and recent history.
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
import com.brabevia.game_bot.models.AccountModel;
import com.brabevia.game_bot.models.GameModel;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.models.YcGameExtModel;
import com.brabevia.game_bot.models.YcGameModel;
import com.brabevia.game_bot.models.YcResultModel;
import com.brabevia.game_bot.models.result.SgjResult;
import com.brabevia.game_bot.utils.GsonUtils;
import com.brabevia.game_bot.utils.MoneyUtils;
import com.brabevia.game_bot.utils.SystemTitle;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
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

@Component
public class SgjGame extends BaseGameOnGroup implements Game {
    private static final Logger log = LoggerFactory.getLogger(SgjGame.class);
    /**
     * Maps each fruit-machine button's value to the first two UTF-16 chars of its name. Lookups
     * later in this class use fruit names from the draw pool as keys, so they find an icon only
     * when button values equal those fruit strings.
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

    // key: fruit name + number of matching draws, value: payout multiplier
    private Map<String, String> multiMap = new HashMap<String, String>() {
        {
            // The draw only ever yields a count of 1 or 2, and every fruit in the pool has both
            // keys, so the key built from fruit plus count always finds a multiplier; for example,
            // "金杯" drawn twice gives "金杯2", which is 50.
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
     * Filled once by the constructor and only read afterwards. Its size, 175 entries, is the
     * denominator of every draw's odds.
     */
    private List<String> fruitLists = new ArrayList<>();

    public SgjGame() {
        // weighted pool: the number of entries sets each fruit's draw chance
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
     * The first draw alone fixes the winning fruit. The second draw only decides the count: it is
     * 2 when both draws match, so apple doubles with chance (44/175)², while golden cup doubles
     * with chance (5/175)².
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
    protected void handleCallBackOnChoose(Update update, final GameCallBackContext gameCallBackContext) {
        final GameModel gameModel = gameCallBackContext.getGameModel();
        String callbackDataId = gameCallBackContext.getCallbackDataId();
        String chooseValue = gameCallBackContext.getChooseValue();
        UserModel userModel = gameCallBackContext.getUserModel();
        Long userId = userModel.getUserId();
        String uuid = gameModel.getUuid();
        // A finished game is checked first so it gets its own answer, and any other status that is
        // not RUNNING is reported as not yet started.
        if (StringUtils.equals(gameModel.getStatus(), GameStatus.FINISHED.name())) {
            sender.answer(buildAnswer("游戏已经结束", callbackDataId));
            return;
        }
        if (!StringUtils.equals(gameModel.getStatus(), GameStatus.RUNNING.name())) {
            sender.answer(buildAnswer("游戏未开始", callbackDataId));
            return;
        }
        YcGameModel ycGameModel = ycGameService.queryGameBet(userId, uuid);
        if (ycGameModel == null) {
            sender.answer(buildAnswer("您未参与到该游戏中，请先押注后再操作", callbackDataId));
            return;
        }
        Long modifyTime = gameModel.getModifyTime();
        long nowTime = System.currentTimeMillis();
        // modifyTime is taken as the start of the choose window, so any later write to the game
        // model restarts the 100-second count.
        long timeElapsed = nowTime - modifyTime;
        // the choose stage lasts 100 seconds from the game's last modification
        if (timeElapsed >= 100 * 1000L) {
            sender.answer(buildAnswer("选择阶段已经结束，请尽快结算本局游戏", callbackDataId));
            return;
        }
        // Integer division truncates, so with 37,500 ms elapsed the countdown is (100000 − 37500)
        // / 1000 = 62 seconds.
        long countDown = (100 * 1000L - timeElapsed) / 1000;
        Integer oldVersion = ycGameModel.getVersion();
        String oldChoose = ycGameModel.getChoose();
        LinkedHashMap<String, Integer> map;
        if (StringUtils.isNotBlank(oldChoose)) {
            // The saved map keeps its insertion order, so the picks are later displayed in the
            // order the user first tapped each fruit.
            map = fromChoose(oldChoose);
        } else {
            map = new LinkedHashMap<>();
        }
        int sum = map.values().stream().mapToInt(Integer::intValue).sum();
        // Two caps apply: fewer than 10 picks so far, and a version below 10. Each successful tap
        // adds one to both, so the tenth tap is the last one accepted and the eleventh gets the
        // "最多押注10次" answer.
        if (sum < 10 && oldVersion < 10) {
            map.put(chooseValue, map.getOrDefault(chooseValue, 0) + 1);
            chooseValue = GsonUtils.toJsonString(map);
            // The first tap moves the bet from BET_FINISH to CHOOSE before the picks are written.
            // If that stage update reports false, nothing is saved and the user is asked to retry.
            if (StringUtils.equals(ycGameModel.getStage(), YcGameStage.BET_FINISH.name())) {
                if (!ycGameService.updateStagesByUuid(userId, uuid, YcGameStage.CHOOSE, YcGameStage.BET_FINISH)) {
                    sender.answer(buildAnswer("选择失败，请重试", callbackDataId));
                    return;
                }
            }
            try {
                // The old version is passed alongside the new one. A false result here is turned
                // into an exception, so both a failed update and a thrown error end in the same
                // retry answer without editing the message.
                Integer newVersion = oldVersion + 1;
                if (!ycGameService.updateChooseOnChooseStage(userId, uuid, chooseValue, newVersion, oldVersion)) {
                    throw new RuntimeException("选择yc game失败");
                }
            } catch (Exception e) {
                log.error("选择yc game(" + uuid + ")失败：", e);
                sender.answer(buildAnswer("选择失败，请重试", callbackDataId));
                return;
            }
            Long chatId = update.getCallbackQuery().getMessage().getChatId();
            int messageId = update.getCallbackQuery().getMessage().getMessageId();
            sender.editAsync(buildEditMessage(chatId, messageId, uuid, String.valueOf(countDown)));
            sender.answer(buildAnswer("结算时，若压中目标水果，将根据您选择水果的数量按比例结算奖励", callbackDataId));
            return;
        }
        sender.answer(buildAnswer("最多押注10次，此次押注失败", callbackDataId));

    }

    @Override
    protected void endGame(String uuid, List<YcGameExtModel> gameExtModels, Update update) {

        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        Integer messageId = update.getCallbackQuery().getMessage().getMessageId();
        Pair<String, Integer> results = getRandomResult();
        GameLock.syncCall(uuid, () -> {
            transactionService.transactionalCall(() -> {
                String resultJson = jsonResult(results);
                ycGameService.createGameResult(uuid, resultJson);
                // Bets are settled in ascending user-id order, so accounts are always updated in
                // the same sequence whatever order the list arrived in.
                gameExtModels.sort(Comparator.comparing(YcGameModel::getUserId));
                for (YcGameExtModel ycGameExtModel : gameExtModels) {
                    Long betUserId = ycGameExtModel.getUserId();
                    String betCash = ycGameExtModel.getBetCash();
                    String choose = ycGameExtModel.getChoose();
                    YcResultStatus resultStatus;
                    String moneyTransfer;
                    // A bet with no picks becomes REVERT and its bet cash is added back to the
                    // account; a bet whose picks miss the fruit becomes LOSE, records betCash as
                    // the transfer, and gets no account change.
                    if (StringUtils.isBlank(choose)) {
                        resultStatus = YcResultStatus.REVERT;
                        moneyTransfer = betCash;
                    } else {
                        LinkedHashMap<String, Integer> chooseMap = fromChoose(choose);
                        String fruit = results.getLeft();
                        if (!chooseMap.containsKey(fruit)) {
                            resultStatus = YcResultStatus.LOSE;
                            moneyTransfer = betCash;
                        } else {
                            // payout is scaled by the share of picks placed on the winning fruit
                            int allCount = chooseMap.values().stream().mapToInt(Integer::intValue).sum();
                            int hitCount = chooseMap.get(fruit);
                            Integer resultCount = results.getRight();
                            String multiply = multiMap.get(fruit + resultCount);
                            resultStatus = YcResultStatus.WIN;
                            // Computes bet × multiplier × hitCount ÷ allCount with MoneyUtils'
                            // integer helpers. For a bet of 10, an orange drawn twice (×7) and
                            // picks {苹果:2, 橙子:3}, this gives 10·7·3/5 = 42, and the result is then
                            // run through discountMoney with a "0.00" rate before being credited.
                            String allMoney = MoneyUtils.floorDivideInt(MoneyUtils.multiplyInt(MoneyUtils.multiplyInt(betCash, multiply), hitCount + ""), allCount + "");
                            moneyTransfer = MoneyUtils.discountMoney(allMoney, "0.00").getLeft();
                        }
                    }
                    if (resultStatus == YcResultStatus.REVERT || resultStatus == YcResultStatus.WIN) {
                        AccountModel accountModel = accountService.queryAccount(betUserId);
                        String oldCash = accountModel.getCash();
                        String newCash = MoneyUtils.add(oldCash, moneyTransfer);
                        // The account write passes the cash value just read. A false result
                        // throws, so a concurrent balance change stops the whole settlement rather
                        // than overwriting it.
                        if (!accountService.updateAccount(betUserId, newCash, oldCash)) {
                            throw new RuntimeException("更新用户账户失败");
                        }
                    }
                    updatePlayCount(betUserId, resultStatus);
                    if (!ycGameService.endGame(betUserId, uuid, resultStatus, moneyTransfer)) {
                        throw new RuntimeException("结束yc game bet失败");
                    }
                }
                if (!gameService.endGame(uuid)) {
                    throw new RuntimeException("结束yc game失败");
                }
                sender.editAsync(buildEditMessageForEnd(chatId, messageId, uuid, results));
            });
        });
        // Runs after the lock is released, whether or not the message edit inside the transaction
        // has completed.
        sendReplyToEndGame(chatId, messageId, uuid);
    }

    /**
     * The format placeholders take, in order: the result headline, the player rows, the history
     * count, the history icons and the advertise link.
     */
    private String endTemplate = "<b>『水果机』</b> 本场结算\n\n开奖结果：%s\n\n玩家列表：\n%s\n最近%s场历史：\n%s\n\n[推送] %s";

    private EditMessageText buildEditMessageForEnd(long chatId, int messageId, String uuidStr, Pair<String, Integer> results) {
        // Reloads the bets after settlement so each row carries its stored result status and
        // transfer. An empty list fails the precondition with IllegalArgumentException, and the
        // list is shown in id order.
        List<YcGameExtModel> gameModels = ycGameService.listAllByUuid(uuidStr);
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(gameModels), "下注信息为空");
        gameModels.sort(Comparator.comparing(YcGameModel::getId));
        EditMessageText editMessageText = new EditMessageText();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);
        String userEndListInfo = buildUserEndListInfo(gameModels, results);
        List<YcResultModel> ycResultModels;
        // The system config decides whether history covers this game type across all chats or only
        // this chat; size counts the returned results, or 0 when none come back.
        if (sysConfigService.useGlobalHistory()) {
            ycResultModels = ycGameService.chooseLatestBetResult(gameType().getType(), getResultLimit());
        } else {
            ycResultModels = ycGameService.chooseLatestBetResult(gameType().getType(), chatId, getResultLimit());
        }
        int size = CollectionUtils.isEmpty(ycResultModels) ? 0 : ycResultModels.size();
        String resultsString = buildHistoryListInfo(ycResultModels);
        String fruit = results.getLeft();
        Integer count = results.getRight();
        // The headline shows the fruit icon, the draw count and the multiplier, for example
        // watermelon drawn once gives its icon, then "x1 (7倍)".
        String headInfo = iconMap.get(fruit) + "x" + count + " (" + multiMap.get(fruit + count) + "倍)";
        String newText = String.format(endTemplate, headInfo, userEndListInfo, size, resultsString, getAdvertiseLink());
        editMessageText.setText(newText);
        editMessageText.setParseMode("HTML");
        editMessageText.setDisableWebPagePreview(disableWebPreview);
        editMessageText.setReplyMarkup(buildEndKeyBord());
        return editMessageText;
    }

    /**
     * Each player's choice is shown only as the winning fruit's icon, or as "未押中" when they picked
     * something else. A user's title falls back to one derived from their current cash when none
     * is stored.
     */
    private String buildUserEndListInfo(List<YcGameExtModel> gameModels, Pair<String, Integer> results) {
        String targetFruit = results.getLeft();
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
            if (StringUtils.isNotBlank(choose)) {
                LinkedHashMap<String, Integer> chooseMap = fromChoose(choose);
                if (chooseMap.containsKey(targetFruit)) {
                    choose = iconMap.get(targetFruit);
                } else {
                    choose = "未押中";
                }
            }
            String moneyTransfer = gameModel.getMoneyTransfer();
            YcResultStatus resultStatus = YcResultStatus.fromCode(gameModel.getResultStatus());
            // LOSE rows show the amount struck through with a minus sign; REVERT and WIN rows show
            // it plainly.
            if (YcResultStatus.LOSE == resultStatus) {
                sb.append(String.format("【%s】%s %s：%s <b>%s</b> <del>-$%s</del>\n"
                        , "<a href=\"" + gameLink + "\">" + title + "</a>"
                        , firstName
                        , lastName
                        , choose
                        , resultStatus.getDesc()
                        , MoneyUtils.formatMoney(moneyTransfer)));
            } else {
                sb.append(String.format("【%s】%s %s：%s <b>%s</b> $%s\n"
                        , "<a href=\"" + gameLink + "\">" + title + "</a>"
                        , firstName
                        , lastName
                        , choose
                        , resultStatus.getDesc()
                        , MoneyUtils.formatMoney(moneyTransfer)));
            }
        }
        return sb.toString();
    }

    /**
     * Stores the fruit name and the draw count (1 or 2) as JSON. The history display later reads
     * back only the name.
     */
    private String jsonResult(Pair<String, Integer> results) {
        SgjResult sgjResult = new SgjResult();
        sgjResult.setCount(results.getRight());
        sgjResult.setName(results.getLeft());
        return GsonUtils.toJsonString(sgjResult);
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
            sb.append(String.format("【%s】%s %s：%s\n"
                    , "<a href=\"" + gameLink + "\">" + title + "</a>"
                    , firstName
                    , lastName
                    , translateFromChoose(choose)));
        }
        return sb.toString();
    }

    private static String escapeHtml(String text) {
        // Ampersand must be replaced first; otherwise the "&" inside the entities added afterwards
        // would itself be escaped again.
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    private String translateFromChoose(String choose) {
        if (StringUtils.isBlank(choose)) {
            return "\uD83D\uDD52 未选择";
        }
        LinkedHashMap<String, Integer> map = fromChoose(choose);
        // For picks {"苹果":2,"金杯":1} this yields the apple icon followed by "(x2)", a space, and
        // the cup icon followed by "(x1)", prefixed by a check mark.
        String display = map.entrySet().stream().map(entry -> iconMap.get(entry.getKey()) + "(x" + entry.getValue() + ")").collect(Collectors.joining(" "));
        return "\u2705 " + display;

    }

    private LinkedHashMap<String, Integer> fromChoose(String chooseValue) {
        // The anonymous TypeToken subclass keeps the generic arguments at runtime, so Gson builds
        // a LinkedHashMap with Integer values that keeps the JSON key order.
        Type mapType = new TypeToken<LinkedHashMap<String, Integer>>() {
        }.getType();
        return GsonUtils.fromJson(mapType, chooseValue);
    }

    @Override
    protected String buildHistoryListInfo(List<YcResultModel> ycResultModels) {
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
    protected InlineKeyboardMarkup buildChooseKeyBord(String uuid) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        rowsInline.add(createButtonRow(ButtonMsg.SGJ_APPLE.generatePairWithUuid(uuid),
                ButtonMsg.SGJ_ORANGE.generatePairWithUuid(uuid),
                ButtonMsg.SGJ_STRAWBERRY.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.SGJ_LINGDANG.generatePairWithUuid(uuid),
                ButtonMsg.SGJ_WATERMELON.generatePairWithUuid(uuid),
                ButtonMsg.SGJ_STAR.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.SGJ_DIAMOND.generatePairWithUuid(uuid),
                ButtonMsg.SGJ_GOLDENCUP.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.END_GAME.generatePair(uuid)));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    @Override
    protected ButtonMsg chooseButton() {
        // Returns the apple button as the button this game designates through chooseButton.
        return ButtonMsg.SGJ_APPLE;
    }

    @Override
    protected GameType gameType() {
        return GameType.SGJ;
    }

    @Override
    public String command() {
        // Returns "/bg" as this game's command string.
        return "/bg";
    }

    @Override
    protected String chineseName() {
        return "水果机";
    }
}

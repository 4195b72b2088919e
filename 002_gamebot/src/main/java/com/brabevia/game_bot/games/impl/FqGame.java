/*
 * Runs the animal-pick round of a group betting game in a Telegram chat. A player who has already
 * bet taps animal buttons within one minute of the game's last modification. Each tap is appended
 * to their comma-separated choice and saved with a version check. When the game is ended, one of
 * the ten animal names is drawn at random. Inside a per-uuid lock and a transactional call, every
 * bet is then settled as win, lose or refund, the account cash is updated, and the bet and game
 * rows are closed. Finally the group message is rewritten with the result, the player list and the
 * recent result history.
 */
package com.brabevia.game_bot.games.impl;

import com.google.common.base.Preconditions;
import com.google.gson.JsonObject;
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
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.updatingmessages.EditMessageText;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardButton;

import static com.brabevia.game_bot.constants.ButtonMsg.END_GAME;
import static com.brabevia.game_bot.constants.ButtonMsg.FQ_CHICKEN;
import static com.brabevia.game_bot.constants.ButtonMsg.FQ_EAGLE;
import static com.brabevia.game_bot.constants.ButtonMsg.FQ_GOLDEN_SHARK;
import static com.brabevia.game_bot.constants.ButtonMsg.FQ_MONKEY;
import static com.brabevia.game_bot.constants.ButtonMsg.FQ_PANDA;
import static com.brabevia.game_bot.constants.ButtonMsg.FQ_PEACOCK;
import static com.brabevia.game_bot.constants.ButtonMsg.FQ_PIGEON;
import static com.brabevia.game_bot.constants.ButtonMsg.FQ_RABBIT;
import static com.brabevia.game_bot.constants.ButtonMsg.FQ_SILVER_SHARK;
import static com.brabevia.game_bot.constants.ButtonMsg.FQ_TIGER;

@Component
public class FqGame extends BaseGameOnGroup implements Game {

    private static final Logger log = LoggerFactory.getLogger(FqGame.class);

    /**
     * Fixed multiplier that is shown in the result header and stored in the result JSON, whatever
     * the number of animals a player picked.
     */
    private final static int win_times = 10;
    /**
     * Payout factor keyed by the number of picked animals, roughly 10 divided by the count, so
     * picking more animals spreads the same total over more of them. For example, a 3-pick winner
     * is paid 3.33 times the bet before the discount. Counts outside 1 to 5 have no entry.
     */
    private static Map<Integer, String> lengthToMultiply = new HashMap<Integer, String>() {{
        put(1, "10");
        put(2, "5");
        put(3, "3.33");
        put(4, "2.5");
        put(5, "2");
    }};
    /**
     * Maps each animal name, which is the value stored in choices and results, to the emoji shown
     * for it. Its keys are also the pool from which results are drawn.
     */
    private static Map<String, String> iconMap = new HashMap<String, String>() {{
        put("银鲨", "\uD83D\uDC0B");
        put("老鹰", "\uD83E\uDD85");
        put("狮子", "\uD83E\uDD81");
        put("熊猫", "\uD83D\uDC3C");
        put("孔雀", "\uD83E\uDD9A");
        put("猴子", "\uD83D\uDC35");
        put("鸽子", "\uD83D\uDD4A");
        put("鸡", "\uD83D\uDC13");
        put("兔子", "\uD83D\uDC30");
        put("金鲨", "\uD83E\uDD88");
    }};

    /**
     * Filled once from iconMap's keys, so it has a stable index for random picks. HashMap key
     * order is unspecified, but that does not affect a uniform draw.
     */
    private static List<String> names = new ArrayList<>();

    /**
     * The placeholders are, in order: the result header, the per-player settlement lines, the
     * history count, the history icons and the advertise link.
     */
    private String endTemplate = "<b>『飞禽走兽』</b> 本场结算\n\n结果：%s\n\n玩家列表：\n%s\n最近%s场历史：\n%s\n\n[推送] %s";

    static {
        // Static initializers run in textual order, so iconMap is already filled when its keys are
        // copied here.
        names.addAll(iconMap.keySet());
    }

    /**
     * Draws uniformly from the 10 names, giving each animal a 1 in 10 chance per game.
     */
    private String getRandomName() {
        return names.get(random.nextInt(names.size()));
    }

    /**
     * Handles one animal-button tap. The guards run in order: finished game, not-running game, no
     * bet by this user, choice window over, animal already picked, change limit reached. Only
     * after all of them pass does it move the bet from BET_FINISH to CHOOSE, save the extended
     * choice under an optimistic version check, refresh the group message with the remaining
     * seconds, and answer the tap.
     */
    @Override
    protected void handleCallBackOnChoose(Update update, GameCallBackContext gameCallBackContext) {
        GameModel gameModel = gameCallBackContext.getGameModel();
        String callbackDataId = gameCallBackContext.getCallbackDataId();
        String chooseValue = gameCallBackContext.getChooseValue();
        UserModel userModel = gameCallBackContext.getUserModel();

        Long userId = userModel.getUserId();
        String uuid = gameModel.getUuid();

        // FINISHED is checked before RUNNING so that a finished game gets its own reply instead of
        // the generic not-started one.
        if (StringUtils.equals(gameModel.getStatus(), GameStatus.FINISHED.name())) {
            // 游戏已经结束
            sender.answer(buildAnswer("游戏已经结束", callbackDataId));
            return;
        }

        if (!StringUtils.equals(gameModel.getStatus(), GameStatus.RUNNING.name())) {
            // 游戏未开始
            sender.answer(buildAnswer("游戏未开始", callbackDataId));
            return;
        }

        // The choice is stored on the user's bet row, so a user without a bet for this uuid cannot
        // pick.
        YcGameModel ycGameModel = ycGameService.queryGameBet(userId, uuid);

        if (ycGameModel == null) {
            sender.answer(buildAnswer("您未参与到该游戏中，请先押注后再操作", callbackDataId));
            return;
        }

        Long modifyTime = gameModel.getModifyTime();
        long nowTime = System.currentTimeMillis();
        long timeElapsed = (nowTime - modifyTime);
        // The window is measured from the game's modify time, not from the user's bet. Once 60 000
        // ms have passed, every tap is refused.
        if (timeElapsed >= DateUtils.MILLIS_PER_MINUTE) {
            // 选择阶段已经结束
            sender.answer(buildAnswer("选择阶段已经结束，请尽快结算本局游戏", callbackDataId));
            return;
        }

        // Whole seconds left, truncated. For example, 20 500 ms elapsed gives (60000 − 20500) /
        // 1000 = 39.
        long countDown = (DateUtils.MILLIS_PER_MINUTE - timeElapsed) / DateUtils.MILLIS_PER_SECOND;

        Integer oldVersion = ycGameModel.getVersion();
        String oldChoose = ycGameModel.getChoose();
        // Choices only accumulate; a tap never removes an animal. For example, an old choice of
        // "A,B" plus a tap on C stores "A,B,C", while a second tap on B is refused.
        if (StringUtils.isNotBlank(oldChoose)) {
            List<String> collect = Arrays.stream(StringUtils.split(oldChoose, ",")).collect(Collectors.toList());
            if (collect.contains(chooseValue)) {
                // 该动物已经被选择过了
                sender.answer(buildAnswer("该动物已经被选择过了", callbackDataId));
                return;
            }

            chooseValue = oldChoose + "," + chooseValue;
        }

        // The version is raised by one on each successful save, so taps stop once it reaches 5.
        // The duplicate check above runs first, so a repeated animal gets the duplicate reply even
        // at the limit.
        if (oldVersion >= 5) {
            sender.answer(buildAnswer("选择最多只能更改5次，此次更改失败", callbackDataId));
            return;
        }

        // The stage update passes the new stage and the expected current stage. If another request
        // already moved the bet, this returns false and the tap is refused with a retry message.
        if (StringUtils.equals(ycGameModel.getStage(), YcGameStage.BET_FINISH.name())) {
            // 更新阶段
            if (!ycGameService.updateStagesByUuid(userId, uuid, YcGameStage.CHOOSE, YcGameStage.BET_FINISH)) {
                sender.answer(buildAnswer("选择失败，请重试", callbackDataId));
                return;
            }
        }

        try {
            Integer newVersion = oldVersion + 1;
            // Compare-and-set on the version. A concurrent tap that saved first makes this return
            // false, and the resulting exception is turned into a retry reply rather than silently
            // losing either choice.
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

        // The edit is sent before the callback answer. The countdown is the value computed before
        // the save, not the time at sending.
        sender.editAsync(buildEditMessage(chatId, messageId, uuid, String.valueOf(countDown)));
        sender.answer(buildAnswer("结算时，若压中目标动物，将根据您选择动物的数量按比例结算奖励", callbackDataId));
    }

    /**
     * Settles the game. The result is drawn before the lock is taken, and all settlement writes
     * plus the final message edit run inside GameLock.syncCall and
     * transactionService.transactionalCall. Any failed conditional update throws and leaves the
     * callback at that point. The reply sent after the lock does not depend on the transaction's
     * data in this method.
     */
    @Override
    protected void endGame(String uuid, List<YcGameExtModel> gameExtModels, Update update) {

        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        Integer messageId = update.getCallbackQuery().getMessage().getMessageId();

        String resultName = getRandomName();

        GameLock.syncCall(uuid, () -> {
            transactionService.transactionalCall(() -> {

                String resultJson = jsonResult(resultName);
                // The result row is written before any bet is settled. Its JSON holds only the
                // drawn name and the fixed multiplier.
                ycGameService.createGameResult(uuid, resultJson);

                // 先按用户id排序
                gameExtModels.sort(Comparator.comparing(YcGameModel::getUserId));
                // Sorting by user id makes the order of account updates the same for the same set
                // of bets.
                for (YcGameExtModel ycGameExtModel : gameExtModels) {
                    Long betUserId = ycGameExtModel.getUserId();
                    String betCash = ycGameExtModel.getBetCash();
                    // 是否命中
                    String choose = ycGameExtModel.getChoose();

                    YcResultStatus resultStatus;
                    String moneyTransfer;
                    if (!StringUtils.isBlank(choose)) {
                        boolean hit = false;
                        String[] split = StringUtils.split(choose, ",");
                        // The pick count, not the position of the hit, decides the payout factor
                        // taken from lengthToMultiply.
                        int length = split.length;
                        for (String singleOne : split) {
                            if (singleOne.equals(resultName)) {
                                hit = true;
                                break;
                            }
                        }

                        if (hit) {
                            resultStatus = YcResultStatus.WIN;
                            // A win credits the bet times the factor for this pick count, for
                            // example bet 100 with 2 picks becomes 100 × 5. That product goes
                            // through discountMoney with "0.01", and the left element of the
                            // returned pair is credited. The credit is added to the account; the
                            // bet itself is not returned separately here.
                            moneyTransfer = MoneyUtils.discountMoney(MoneyUtils.multiplyInt(betCash, lengthToMultiply.get(length)),
                                    "0.01").getLeft();
                        } else {
                            // A loss records the bet as the transfer amount but skips the account
                            // update below, so nothing is credited.
                            resultStatus = YcResultStatus.LOSE;
                            moneyTransfer = betCash;
                        }

                    } else {
                        // 没有选择，判为退回
                        resultStatus = YcResultStatus.REVERT;
                        moneyTransfer = betCash;
                    }

                    // 玩家赢了或者退回，打款，并修改账户信息
                    if (resultStatus == YcResultStatus.REVERT || resultStatus == YcResultStatus.WIN) {
                        // Cash is updated with an old-value compare. A concurrent change to the
                        // account makes updateAccount return false and aborts the settlement with
                        // an exception.
                        AccountModel accountModel = accountService.queryAccount(betUserId);
                        String oldCash = accountModel.getCash();
                        String newCash = MoneyUtils.add(oldCash, moneyTransfer);
                        if (!accountService.updateAccount(betUserId, newCash, oldCash)) {
                            throw new RuntimeException("更新用户账户失败");
                        }
                    }

                    // 更新计数
                    updatePlayCount(betUserId, resultStatus);

                    // Each bet row is closed with its status and transfer amount. The end-of-game
                    // message reads these values back when it lists the players.
                    if (!ycGameService.endGame(betUserId, uuid, resultStatus, moneyTransfer)) {
                        throw new RuntimeException("结束yc game bet失败");
                    }
                }

                // The game row is closed only after every bet has been settled without an
                // exception.
                if (!gameService.endGame(uuid)) {
                    throw new RuntimeException("结束yc game失败");
                }

                // Built inside the transactional callback, so the bet list it reads back already
                // carries the statuses and amounts written above.
                sender.editAsync(buildEditMessageForEnd(chatId, messageId, uuid, resultName));
            });
        });

        // Runs after the lock is released, using the same chat and message ids as the edit.
        sendReplyToEndGame(chatId, messageId, uuid);
    }

    /**
     * Builds the final group message. It re-reads all bets for the uuid ordered by id, lists each
     * player's outcome, and adds the most recent results from global or per-chat history depending
     * on configuration. The header uses the fixed multiplier, and the end keyboard replaces the
     * choice buttons.
     */
    private EditMessageText buildEditMessageForEnd(long chatId, int messageId, String uuidStr, String resultName) {
        List<YcGameExtModel> gameModels = ycGameService.listAllByUuid(uuidStr);
        // Throws IllegalArgumentException when the game has no bets, which aborts the surrounding
        // settlement.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(gameModels), "下注信息为空");
        gameModels.sort(Comparator.comparing(YcGameModel::getId));
        EditMessageText editMessageText = new EditMessageText();

        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);
        String userEndListInfo = buildUserEndListInfo(gameModels);

        List<YcResultModel> ycResultModels;
        // The configuration switch decides whether history counts results from every chat or only
        // from this chat.
        if (sysConfigService.useGlobalHistory()) {
            ycResultModels = ycGameService.chooseLatestBetResult(gameType().getType(), getResultLimit());
        } else {
            ycResultModels = ycGameService.chooseLatestBetResult(gameType().getType(), chatId, getResultLimit());
        }

        // The count in the text is the number of results actually returned, which may be fewer
        // than the requested limit.
        int size = CollectionUtils.isEmpty(ycResultModels) ? 0 : ycResultModels.size();
        String resultsString = "";
        if (CollectionUtils.isNotEmpty(ycResultModels)) {
            ycResultModels.sort(Comparator.comparing(YcResultModel::getId));
            resultsString = ycResultModels
                    .stream().map(x -> x.getFqResult().getName())
                    .map(iconMap::get).collect(Collectors.joining(" "));
        }

        // Example header: the drawn name, its emoji, then " (10倍)".
        String headInfo = resultName
                + iconMap.get(resultName) + " (" + win_times + "倍)";
        String newText = String.format(endTemplate, headInfo, userEndListInfo, size, resultsString, getAdvertiseLink());

        editMessageText.setText(newText);
        editMessageText.setParseMode("HTML");
        editMessageText.setDisableWebPagePreview(disableWebPreview);

        InlineKeyboardMarkup inlineKeyboardMarkup = buildEndKeyBord();

        editMessageText.setReplyMarkup(inlineKeyboardMarkup);
        return editMessageText;
    }

    /**
     * One HTML line per bet: a title link, the escaped first and last names, the picked emojis,
     * the status description and the formatted amount. A LOSE line shows the amount struck through
     * with a minus sign; win and refund lines show it plain. A missing title falls back to one
     * derived from the player's cached account cash.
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
            if (StringUtils.isNotBlank(chooseValue)) {
                String[] split = StringUtils.split(chooseValue, ",");
                choose = Arrays.stream(split).map(iconMap::get).collect(Collectors.joining(" "));
            }
            String moneyTransfer = gameModel.getMoneyTransfer();
            YcResultStatus resultStatus = YcResultStatus.fromCode(gameModel.getResultStatus());

            if (YcResultStatus.LOSE == resultStatus) {
                sb.append(String.format("【%s】%s %s：%s <b>%s</b> <del>-$%s</del>\n",
                        "<a href=\"" + gameLink + "\">" + title + "</a>", firstName, lastName, choose,
                        resultStatus.getDesc(), MoneyUtils.formatMoney(moneyTransfer)));
            } else {
                sb.append(
                        String.format("【%s】%s %s：%s <b>%s</b> $%s\n",
                                "<a href=\"" + gameLink + "\">" + title + "</a>", firstName, lastName, choose,
                                resultStatus.getDesc(), MoneyUtils.formatMoney(moneyTransfer)));
            }
        }

        return sb.toString();
    }

    /**
     * Replaces & first; if it ran after the other replacements, the & in "&lt;" and "&gt;" would
     * be escaped again.
     */
    private static String escapeHtml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Produces an object with "name" and "times" keys, for example the drawn name with times 10.
     */
    private String jsonResult(String resultName) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("name", resultName);
        jsonObject.addProperty("times", win_times);

        return jsonObject.toString();
    }

    /**
     * Same layout as the settlement list but without status or amount. It shows each player's
     * current picks, or the not-chosen marker, while the round is open.
     */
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
                    "<a href=\"" + gameLink + "\">" + title + "</a>", firstName, lastName, translateFromChoose(choose)));
        }

        return sb.toString();
    }

    /**
     * A blank choice returns a fixed not-chosen marker. Otherwise each stored name is mapped to
     * its emoji and the result is prefixed with a check mark.
     */
    private String translateFromChoose(String choose) {
        if (StringUtils.isBlank(choose)) {
            return "\uD83D\uDD52 未选择";
        }
        String[] split = StringUtils.split(choose, ",");
        String chooseIcons = Arrays.stream(split).map(iconMap::get).collect(Collectors.joining(" "));
        return "✅ " + chooseIcons;
    }

    /**
     * Oldest first by id, joined with spaces. An empty or null list gives an empty string.
     */
    @Override
    protected String buildHistoryListInfo(List<YcResultModel> ycResultModels) {
        String resultsString = "";
        if (CollectionUtils.isNotEmpty(ycResultModels)) {
            ycResultModels.sort(Comparator.comparing(YcResultModel::getId));
            resultsString = ycResultModels
                    .stream().map(x -> x.getFqResult().getName())
                    .map(iconMap::get).collect(Collectors.joining(" "));
        }
        return resultsString;
    }

    /**
     * Lays out nine animal buttons in three rows of three, then a row with the golden shark alone,
     * then a row with the end-game button. Each animal button carries the game uuid in its
     * callback data.
     */
    @Override
    protected InlineKeyboardMarkup buildChooseKeyBord(String uuid) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();

        rowsInline.add(createButtonRow(
                FQ_SILVER_SHARK.generatePairWithUuid(uuid),
                FQ_EAGLE.generatePairWithUuid(uuid),
                FQ_TIGER.generatePairWithUuid(uuid)

        ));
        rowsInline.add(createButtonRow(
                FQ_PANDA.generatePairWithUuid(uuid),
                FQ_PEACOCK.generatePairWithUuid(uuid),
                FQ_MONKEY.generatePairWithUuid(uuid)

        ));
        rowsInline.add(createButtonRow(
                FQ_PIGEON.generatePairWithUuid(uuid),
                FQ_CHICKEN.generatePairWithUuid(uuid),
                FQ_RABBIT.generatePairWithUuid(uuid)

        ));
        rowsInline.add(createButtonRow(FQ_GOLDEN_SHARK.generatePairWithUuid(uuid)));

        rowsInline.add(createButtonRow(END_GAME.generatePair(uuid)));
        inlineKeyboardMarkup.setKeyboard(rowsInline);

        return inlineKeyboardMarkup;
    }

    @Override
    protected GameType gameType() {
        return GameType.FQ;
    }

    @Override
    public String command() {
        return "/fq";
    }

    @Override
    protected String chineseName() {
        return "飞禽走兽";
    }

    /**
     * Returns the button constant that this game's base class uses as its choose button.
     */
    @Override
    protected ButtonMsg chooseButton() {
        return FQ_CHICKEN;
    }
}

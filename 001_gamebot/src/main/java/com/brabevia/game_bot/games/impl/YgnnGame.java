/*
 * Runs a group betting round where a banker hand and four beast hands are each drawn as a
 * bull-card hand type and compared by rank, then bets on the beasts are settled into user
 * accounts. endGame gets a result from dynamicGetYgnnResult, passes it through YgnnActivityJudger,
 * and records it in a per-chat queue of recent results. Under GameLock and a transaction, it then
 * stores the result, pays, refunds or keeps each stake, and closes the game before editing the
 * group message. Static maps tie beast names to icons and i18n codes, and hand names to rank and
 * payout multiplier. The builders render the end board, the current choices and a per-beast
 * history.
 */
package com.brabevia.game_bot.games.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.enums.GameType;
import com.brabevia.game_bot.enums.YcResultStatus;
import com.brabevia.game_bot.games.Game;
import com.brabevia.game_bot.games.activities.YgnnActivityJudger;
import com.brabevia.game_bot.games.autowinrate.YgnnWinRateCalculator;
import com.brabevia.game_bot.games.lock.GameLock;
import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.models.AccountModel;
import com.brabevia.game_bot.models.GameModel;
import com.brabevia.game_bot.models.YcGameExtModel;
import com.brabevia.game_bot.models.YcGameModel;
import com.brabevia.game_bot.models.YcResultModel;
import com.brabevia.game_bot.models.result.YgnnResult;
import com.brabevia.game_bot.utils.FixedSizeQueue;
import com.brabevia.game_bot.utils.GsonUtils;
import com.brabevia.game_bot.utils.MoneyUtils;
import com.brabevia.game_bot.utils.SystemTitle;
import com.brabevia.game_bot.utils.TgHtmlUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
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
public class YgnnGame extends BaseGameOnGroup implements Game {
    /**
     * Banker name; it is only used to fetch the banker icon for the end board header, never as a
     * bet choice.
     */
    public static final String ZSHH = "诸神黄昏";
    /**
     * Beast names are the choose values stored on bets: iconMap, lanCodeMap and
     * YgnnResult.getResultByChoose are all looked up by them.
     */
    public static final String BBQL = "不败青龙";

    public static final String FCBH = "发财白虎";

    public static final String ZQLL = "玲珑朱雀";

    public static final String YHXW = "永恒玄武";

    /**
     * Outcomes are seen from the beast's side; judge returns one of these three, and winloseMap
     * turns each into a history symbol.
     */
    public static final String WIN = "胜";

    public static final String LOSE = "败";

    public static final String DRAW = "和";

    /**
     * Appended to a history row for the beast with the fewest non-losing rounds (SNOW) or the most
     * (FIRE).
     */
    public static final String SNOW = "❄️";

    public static final String FIRE = "🔥";

    public static Map<String, String> winloseMap = new HashMap<String, String>() {{
        put(WIN, "●");
        put(LOSE, "○");
        put(DRAW, "◎");
    }};
    private static Map<String, String> iconMap = new HashMap<String, String>() {{
        put(ZSHH, "🌀");
        put(BBQL, "🐲");
        put(FCBH, "🐯");
        put(ZQLL, "🦚");
        put(YHXW, "🐢");
    }};

    /**
     * Translates a beast name into its i18n code for labels in the choice list and end list.
     */
    private static Map<String, LanCode> lanCodeMap = new HashMap<String, LanCode>() {{
        put(ZSHH, LanCode.RAGNAROK);
        put(BBQL, LanCode.LEGENDARY_BEAST_QINGLONG);
        put(FCBH, LanCode.LEGENDARY_BEAST_BAIHU);
        put(ZQLL, LanCode.LEGENDARY_BEAST_ZHUQUE);
        put(YHXW, LanCode.LEGENDARY_BEAST_XUANWU);
    }};

    /**
     * Translates a hand name, as stored in YgnnResult, into its i18n code for the end board
     * header.
     */
    private static Map<String, LanCode> retLanCodeMap = new HashMap<String, LanCode>() {{
        put("五小牛", LanCode.FIVE_SMALL_BULL);
        put("炸弹", LanCode.BOMB);
        put("五花牛", LanCode.FIVE_FACE_BULL);
        put("四花牛", LanCode.FOUR_FACE_BULL);
        put("牛牛", LanCode.BULL_BULL);
        put("牛九", LanCode.BULL_9);
        put("牛八", LanCode.BULL_8);
        put("牛七", LanCode.BULL_7);
        put("牛六", LanCode.BULL_6);
        put("牛五", LanCode.BULL_5);
        put("牛四", LanCode.BULL_4);
        put("牛三", LanCode.BULL_3);
        put("牛二", LanCode.BULL_2);
        put("牛一", LanCode.BULL_1);
        put("无牛", LanCode.NO_BULL);
    }};
    /**
     * Keys are ascending thresholds over 0..2598959. getRandomNn picks the greatest key not above
     * a random number, so each hand's chance is proportional to the gap up to the next key. For
     * example, 900000 falls to 870984 (牛一), and 五小牛 covers only the 776 values from 2598184 up.
     */
    private static TreeMap<Integer, String> treeMap = new TreeMap<Integer, String>() {{
        put(0, "无牛");
        put(870984, "牛一");
        put(1042272, "牛二");
        put(1210344, "牛三");
        put(1381632, "牛四");
        put(1549704, "牛五");
        put(1727112, "牛六");
        put(1895184, "牛七");
        put(2066472, "牛八");
        put(2234544, "牛九");
        put(2405832, "牛牛");
        put(2564840, "四花牛");
        put(2576808, "五花牛");
        put(2587576, "炸弹");
        put(2598184, "五小牛");
    }};
    // 牌型
    private static Map<String, Integer> scoreMap = new HashMap<String, Integer>() {{
        put("五小牛", 14);
        put("炸弹", 13);
        put("五花牛", 12);
        put("四花牛", 11);
        put("牛牛", 10);
        put("牛九", 9);
        put("牛八", 8);
        put("牛七", 7);
        put("牛六", 6);
        put("牛五", 5);
        put("牛四", 4);
        put("牛三", 3);
        put("牛二", 2);
        put("牛一", 1);
        put("无牛", 0);
    }};

    // 牌型 倍率
    private static Map<String, String> multipMap = new HashMap<String, String>() {{
        put("五小牛", "11");
        put("炸弹", "9");
        put("五花牛", "7");
        put("四花牛", "5");
        put("牛牛", "4");
        put("牛九", "3");
        put("牛八", "2");
        put("牛七", "2");
        put("牛六", "2");
        put("牛五", "2");
        put("牛四", "2");
        put("牛三", "2");
        put("牛二", "2");
        put("牛一", "2");
        put("无牛", "2");
    }};

    /**
     * True only for the bomb hand name, not for any beast name.
     */
    public static boolean isBombChoose(String choose) {
        return StringUtils.equals("炸弹", choose);
    }

    /**
     * Recent results per chat, capped at 15 by FixedSizeQueue. computeIfAbsent on a
     * ConcurrentHashMap creates at most one queue per chat id, even when calls overlap.
     */
    private Map<Long, FixedSizeQueue<YgnnResult>> resultMap = new ConcurrentHashMap<>();


    /**
     * nextInt(2598960) yields 0..2598959, so floorKey always finds at least key 0 and the result
     * is never null.
     */
    public static String getRandomNn() {
        int randomNum = random.nextInt(2598960);
        return treeMap.get(treeMap.floorKey(randomNum));
    }

    /**
     * Counts from the banker's side: each beast LOSE adds to the first value, each beast WIN
     * subtracts from the second, and anything else adds to the third. Example: WIN, LOSE, LOSE,
     * DRAW gives (2, -1, 1).
     */
    public static Triple<Integer, Integer, Integer> getGodWinPoint(YgnnResult ygnnResult) {
        int winCount = 0, minusLoseCount = 0, evenCount = 0;
        for (String s : Lists.newArrayList(ygnnResult.getDragonResult(), ygnnResult.getTigerResult(),
                ygnnResult.getPeacockResult(), ygnnResult.getTurtleResult())) {
            if (s.equals(WIN)) minusLoseCount--;
            else if (s.equals(LOSE)) winCount++;
            else evenCount++;
        }
        return Triple.of(winCount, minusLoseCount, evenCount);
    }

    /**
     * Draws five independent hands, then judges each beast against the banker by score alone.
     * Equal hand types are a DRAW, with no further tie-break.
     */
    public static YgnnResult getYgnnResult() {
        YgnnResult ygnnResult = new YgnnResult();
        ygnnResult.setGodNn(getRandomNn());
        ygnnResult.setDragonNn(getRandomNn());
        ygnnResult.setTigerNn(getRandomNn());
        ygnnResult.setPeacockNn(getRandomNn());
        ygnnResult.setTurtleNn(getRandomNn());
        int godScore = scoreMap.get(ygnnResult.getGodNn()),
                dragonScore = scoreMap.get(ygnnResult.getDragonNn()),
                tigerScore = scoreMap.get(ygnnResult.getTigerNn()),
                peacockScore = scoreMap.get(ygnnResult.getPeacockNn()),
                turtleScore = scoreMap.get(ygnnResult.getTurtleNn());
        ygnnResult.setDragonResult(judge(dragonScore, godScore));
        ygnnResult.setTigerResult(judge(tigerScore, godScore));
        ygnnResult.setPeacockResult(judge(peacockScore, godScore));
        ygnnResult.setTurtleResult(judge(turtleScore, godScore));
        return ygnnResult;

    }

    /**
     * Example: beast 牛九 (9) against banker 牛七 (7) gives diff -2, so WIN; banker 牛牛 (10) against
     * beast 牛五 (5) gives diff 5, so LOSE.
     */
    public static String judge(int noGod, int god) {
        int diff = god - noGod;
        if (diff > 0) return LOSE;
        else if (diff < 0) return WIN;
        else return DRAW;
    }

    /**
     * Starts from a fresh random result and lets YgnnWinRateCalculator return the result actually
     * used, giving it this chat's queue of recent results and the services it is built with.
     */
    public YgnnResult dynamicGetYgnnResult(long chatId) {
        YgnnResult ygnnResult = getYgnnResult();
        FixedSizeQueue<YgnnResult> queue = resultMap.computeIfAbsent(chatId, (key) -> new FixedSizeQueue<>(15));
        return new YgnnWinRateCalculator(sysConfigService, gameService, ycGameService, queue, chatId)
                .calculate(ygnnResult);
    }

    @Override
    protected void endGame(String uuid, List<YcGameExtModel> gameExtModels, Update update) {
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        Integer messageId = update.getCallbackQuery().getMessage().getMessageId();
        // The judger gets the first result plus a supplier that draws again through the same path,
        // and regenerate returns the final result.
        YgnnResult initResult = dynamicGetYgnnResult(chatId);

        YgnnResult ygnnResult = new YgnnActivityJudger(initResult, () -> dynamicGetYgnnResult(chatId), scoreMap::get).regenerate();

        // Only the final result enters the chat queue, so later calls to dynamicGetYgnnResult see
        // the outcomes that were actually settled.
        resultMap.computeIfAbsent(chatId, (key) -> new FixedSizeQueue<>(15)).add(ygnnResult);

        // The result row, every bet settlement and the game close run inside one transactional
        // call under the game's lock. Any RuntimeException thrown below leaves that call before
        // gameService.endGame is reached.
        GameLock.syncCall(uuid, () -> transactionService.transactionalCall(() -> {
            // 插入游戏结果
            ycGameService.createGameResult(uuid, GsonUtils.toJsonString(ygnnResult));

            // 需要对注单进行排序
            gameExtModels.sort(Comparator.comparing(YcGameModel::getUserId));
            // 获取游戏内注单进行结算
            for (YcGameExtModel ycGameExtModel : gameExtModels) {
                Long betUserId = ycGameExtModel.getUserId();
                String betCash = ycGameExtModel.getBetCash();
                String choose = ycGameExtModel.getChoose();

                YcResultStatus resultStatus;
                String moneyTransfer;
                // A bet with no beast chosen is refunded in full and marked REVERT.
                if (StringUtils.isBlank(choose)) {
                    resultStatus = YcResultStatus.REVERT;
                    moneyTransfer = betCash;
                } else {
                    // 判断是否胜利
                    if (ygnnResult.getResultByChoose(choose).equals(WIN)) {
                        String nnByChoose = ygnnResult.getNnByChoose(choose);
                        String multi = multipMap.get(nnByChoose);
                        resultStatus = YcResultStatus.WIN;
                        // Payout is stake times the hand multiplier, passed through
                        // MoneyUtils.discountMoney at 0.02; only the left element of the returned
                        // pair is credited and recorded.
                        moneyTransfer = MoneyUtils.discountMoney(MoneyUtils.multiplyDecimal(betCash, multi), "0.02").getLeft();
                    } else {
                        // A DRAW refunds the stake. A LOSE credits nothing and records the stake
                        // as the amount lost.
                        boolean even = ygnnResult.getResultByChoose(choose).equals(DRAW);
                        resultStatus = even ? YcResultStatus.REVERT : YcResultStatus.LOSE;
                        moneyTransfer = betCash;
                    }
                }
                // Only WIN and REVERT change the balance; a LOSE bet skips the account update
                // entirely.
                if (resultStatus == YcResultStatus.REVERT || resultStatus == YcResultStatus.WIN) {
                    AccountModel accountModel = accountService.queryAccount(betUserId);
                    String oldCash = accountModel.getCash();
                    String newCash = MoneyUtils.add(oldCash, moneyTransfer);
                    // The update gets both the new and the previously read balance; if it returns
                    // false the round is aborted with an exception instead of being settled
                    // partly.
                    if (!accountService.updateAccount(betUserId, newCash, oldCash)) {
                        throw new RuntimeException("更新用户账户失败");
                    }
                }
                // The play count is updated for every bet, refunds included.
                updatePlayCount(betUserId, resultStatus);
                if (!ycGameService.endGame(betUserId, uuid, resultStatus, moneyTransfer)) {
                    throw new RuntimeException("结束yc game bet失败");
                }
            }

            // 结束游戏
            if (!gameService.endGame(uuid)) {
                throw new RuntimeException("结束yc game失败");
            }
            // 更新游戏结束态信息
            sender.editAsync(buildEditMessageForEnd(chatId, messageId, uuid), () -> gameService.refreshEndPage(uuid));
        }));
        // Both follow-up messages are sent after GameLock.syncCall has returned.
        sendReplyToEndGame(chatId, messageId, uuid);
        sendGameActivity(chatId, messageId, uuid);
    }

    /**
     * Rebuilds the end board from stored data alone, so it needs only the uuid; chat and message
     * ids come from the game row.
     */
    @Override
    protected void refreshEndPage(String uuid, Update update) {
        GameModel gameModel = gameService.queryByUuid(uuid);
        Long chatId = gameModel.getChatId();
        Integer messageId = gameModel.getMessageId();
        sender.editAsync(buildEditMessageForEnd(chatId, messageId, uuid), () -> gameService.refreshEndPage(uuid));
    }

    /**
     * Reads the stored result and bets for the uuid, so the board reflects what was persisted
     * rather than what endGame held in memory.
     */
    private EditMessageText buildEditMessageForEnd(long chatId, int messageId, String uuid) {
        YcResultModel ycResultModel = ycGameService.queryResultModel(uuid);
        Locale lang = getLang(uuid);
        YgnnResult ygnnResult = ycResultModel.getYgnnResult();

        List<YcGameExtModel> gameModels = ycGameService.listAllByUuid(uuid);
        // A game with no bets throws IllegalArgumentException here instead of rendering an empty
        // board.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(gameModels), "下注信息为空");
        // Bets are listed in ascending id order.
        gameModels.sort(Comparator.comparing(YcGameModel::getId));
        EditMessageText editMessageText = new EditMessageText();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);
        // 开始就是重复的信息填充
        String userEndListInfo = buildUserEndListInfo(gameModels, lang);

        List<YcResultModel> ycResultModels;
        // The config switch chooses history across all chats of this game type or only this chat,
        // each capped by getResultLimit.
        if (sysConfigService.useGlobalHistory()) {
            ycResultModels = ycGameService.chooseLatestBetResult(gameType().getType(), getResultLimit());
        } else {
            ycResultModels = ycGameService.chooseLatestBetResult(gameType().getType(), chatId, getResultLimit());
        }
        // size is 0 when no history exists; it fills the END_TEMPLATE count slot.
        int size = CollectionUtils.isEmpty(ycResultModels) ? 0 : ycResultModels.size();
        String resultsString = buildHistoryListInfo(ycResultModels, lang);
        StringBuilder headerBuilder = new StringBuilder();
        headerBuilder.append("<b>" + I18nUtils.getMessage(LanCode.BANKER, lang) + "：</b>\n");
        // The banker line shows the banker icon and name, then its drawn hand translated through
        // retLanCodeMap; the four beast lines below follow the same pattern.
        headerBuilder.append(iconMap.get(ZSHH)).append(I18nUtils.getMessage(LanCode.RAGNAROK, lang)).append(" ").append("『<b>").append(I18nUtils.getMessage(retLanCodeMap.get(ygnnResult.getGodNn()), lang)).append("</b>』").append("\n");
        headerBuilder.append("<b>" + I18nUtils.getMessage(LanCode.PLAYER, lang) + "</b>：\n");
        headerBuilder.append(iconMap.get(BBQL)).append(I18nUtils.getMessage(LanCode.LEGENDARY_BEAST_QINGLONG, lang)).append(" ").append("『<b>").append(I18nUtils.getMessage(retLanCodeMap.get(ygnnResult.getDragonNn()), lang)).append("</b>』").append("\n");
        headerBuilder.append(iconMap.get(FCBH)).append(I18nUtils.getMessage(LanCode.LEGENDARY_BEAST_BAIHU, lang)).append(" ").append("『<b>").append(I18nUtils.getMessage(retLanCodeMap.get(ygnnResult.getTigerNn()), lang)).append("</b>』").append("\n");
        headerBuilder.append(iconMap.get(ZQLL)).append(I18nUtils.getMessage(LanCode.LEGENDARY_BEAST_ZHUQUE, lang)).append(" ").append("『<b>").append(I18nUtils.getMessage(retLanCodeMap.get(ygnnResult.getPeacockNn()), lang)).append("</b>』").append("\n");
        headerBuilder.append(iconMap.get(YHXW)).append(I18nUtils.getMessage(LanCode.LEGENDARY_BEAST_XUANWU, lang)).append(" ").append("『<b>").append(I18nUtils.getMessage(retLanCodeMap.get(ygnnResult.getTurtleNn()), lang)).append("</b>』").append("\n");
        // The arguments follow END_TEMPLATE's placeholder order: game name, hand header, bet list,
        // history count, history rows, advertise link.
        String newText = String.format(I18nUtils.getMessage(LanCode.END_TEMPLATE, lang), chineseName(lang), headerBuilder, userEndListInfo, size, resultsString, getAdvertiseLink(lang));
        editMessageText.setText(newText);
        editMessageText.setParseMode("HTML");
        editMessageText.setDisableWebPagePreview(disableWebPreview);
        editMessageText.setReplyMarkup(buildEndKeyBord(lang));
        return editMessageText;
    }

    // 游戏结束后的信息
    private String buildUserEndListInfo(List<YcGameExtModel> gameModels, Locale locale) {
        StringBuilder sb = new StringBuilder();
        for (YcGameExtModel gameModel : gameModels) {
            Long userId = gameModel.getUserId();
            // 获取用户名称
            String firstName = StringUtils.defaultString(gameModel.getFirstName(), "");
            String lastName = StringUtils.defaultString(gameModel.getLastName(), "");
            //获取头衔
            String title = gameModel.getTitle();
            // Without a stored title, one is derived from the cached account balance through
            // SystemTitle.
            if (StringUtils.isBlank(title)) {
                AccountModel accountModel = accountService.queryAccountWithCache(userId);
                title = SystemTitle.getTitle(accountModel.getCash());
            }
            // Names and title are HTML-escaped because the message is sent with HTML parse mode.
            firstName = TgHtmlUtil.htmlEscape(firstName);
            lastName = TgHtmlUtil.htmlEscape(lastName);
            title = TgHtmlUtil.htmlEscape(title);
            String choose = gameModel.getChoose();
            // A chosen beast becomes its icon plus translated name; a blank choice is left as it
            // is.
            if (StringUtils.isNotBlank(choose)) choose = iconMap.get(choose) + I18nUtils.getMessage(lanCodeMap.get(choose), locale);
            String moneyTransfer = gameModel.getMoneyTransfer();
            YcResultStatus resultStatus = YcResultStatus.fromCode(gameModel.getResultStatus());
            // Losses show the stake struck through with a minus sign. WIN and REVERT rows show the
            // credited amount with a plus sign, so a refund shows the full stake.
            if (YcResultStatus.LOSE == resultStatus) {
                sb.append(String.format("【%s】%s %s：%s <b>%s</b> <del>-$%s</del>\n", "<a href=\"" + gameLink + "\">" + title + "</a>", firstName, lastName, choose, resultStatus.getDesc(locale), MoneyUtils.formatMoney(moneyTransfer)));
            } else {
                sb.append(String.format("【%s】%s %s：%s <b>%s</b> +$%s\n", "<a href=\"" + gameLink + "\">" + title + "</a>", firstName, lastName, choose, resultStatus.getDesc(locale), MoneyUtils.formatMoney(moneyTransfer)));
            }
        }
        return sb.toString();
    }

    @Override
    protected String buildUserChooseListInfo(List<YcGameExtModel> gameModels, Locale locale) {
        StringBuilder sb = new StringBuilder();
        for (YcGameExtModel gameModel : gameModels) {
            Long userId = gameModel.getUserId();
            // 获取用户名称
            String firstName = StringUtils.defaultString(gameModel.getFirstName(), "");
            String lastName = StringUtils.defaultString(gameModel.getLastName(), "");
            //获取头衔
            String title = gameModel.getTitle();
            if (StringUtils.isBlank(title)) {
                AccountModel accountModel = accountService.queryAccountWithCache(userId);
                title = SystemTitle.getTitle(accountModel.getCash());
            }
            firstName = TgHtmlUtil.htmlEscape(firstName);
            lastName = TgHtmlUtil.htmlEscape(lastName);
            title = TgHtmlUtil.htmlEscape(title);
            String choose = gameModel.getChoose();
            sb.append(String.format("【%s】%s %s：%s\n", "<a href=\"" + gameLink + "\">" + title + "</a>", firstName, lastName, translateFromChoose(choose, locale)));
        }
        return sb.toString();
    }

    /**
     * A blank choice shows a clock and the not-selected label; otherwise a check mark, the beast
     * icon and its translated name.
     */
    private String translateFromChoose(String choose, Locale locale) {
        if (StringUtils.isBlank(choose)) {
            return "🕒 " + I18nUtils.getMessage(LanCode.NOT_SELECTED, locale);
        } else return "✅ " +iconMap.get(choose) + I18nUtils.getMessage(lanCodeMap.get(choose), locale);
    }

    /**
     * Returns an empty string when there is no history; otherwise four rows, one per beast, with
     * one symbol per past round.
     */
    @Override
    protected String buildHistoryListInfo(List<YcResultModel> ycResultModels, Locale locale) {
        String resultsString = "";
        if (CollectionUtils.isNotEmpty(ycResultModels)) {
            int size = ycResultModels.size();
            // WIN and DRAW both count here; only LOSE is excluded.
            long dragonWin = ycResultModels.stream().map(YcResultModel::getYgnnResult).map(YgnnResult::getDragonResult).filter(x -> !LOSE.equals(x)).count();
            long tigerWin = ycResultModels.stream().map(YcResultModel::getYgnnResult).map(YgnnResult::getTigerResult).filter(x -> !LOSE.equals(x)).count();
            long peacockWin = ycResultModels.stream().map(YcResultModel::getYgnnResult).map(YgnnResult::getPeacockResult).filter(x -> !LOSE.equals(x)).count();
            long turtleWins = ycResultModels.stream().map(YcResultModel::getYgnnResult).map(YgnnResult::getTurtleResult).filter(x -> !LOSE.equals(x)).count();
            List<Long> counts = Lists.newArrayList(dragonWin, tigerWin, peacockWin, turtleWins);
            // Sorted ascending, so index 0 holds the lowest count and index 3 the highest.
            counts.sort(Comparator.comparing(Long::intValue));
            boolean showFire = true;
            // Markers need more than 5 rounds and at least two different counts.
            if (size <= 5 || counts.stream().allMatch(x -> x.equals(counts.get(0)))) showFire = false;
            // Ties share a marker. Example: counts dragon 8, tiger 3, peacock 5, turtle 8 sort to
            // [3,5,8,8], so tiger gets SNOW, dragon and turtle get FIRE, and peacock gets none.
            String dragonFire = showFire ? counts.get(0).equals(dragonWin) ? SNOW : (counts.get(3).equals(dragonWin) ? FIRE : "") : "";
            String tigerFire = showFire ? counts.get(0).equals(tigerWin) ? SNOW : (counts.get(3).equals(tigerWin) ? FIRE : "") : "";
            String peacockFire =showFire ? counts.get(0).equals(peacockWin) ? SNOW : (counts.get(3).equals(peacockWin) ? FIRE : "") : "";
            String turtleFire = showFire ? counts.get(0).equals(turtleWins) ? SNOW : (counts.get(3).equals(turtleWins) ? FIRE : "") : "";
            // The list is sorted by ascending id in place before the rows are joined, so each
            // row's symbols follow id order.
            ycResultModels.sort(Comparator.comparing(YcResultModel::getId));
            StringBuilder sb = new StringBuilder();
            String dragonIcon = iconMap.get(BBQL);
            String tigerIcon = iconMap.get(FCBH);
            String peacockIcon = iconMap.get(ZQLL);
            String turtleIcon = iconMap.get(YHXW);
            sb.append(dragonIcon).append(I18nUtils.getMessage(LanCode.LEGENDARY_BEAST_QINGLONG, locale) + ": ").append(ycResultModels.stream().map(YcResultModel::getYgnnResult).map(YgnnResult::getDragonResult).map(winloseMap::get).collect(Collectors.joining(" "))).append(dragonFire).append("\n");
            sb.append(tigerIcon).append(I18nUtils.getMessage(LanCode.LEGENDARY_BEAST_BAIHU, locale) + ": ").append(ycResultModels.stream().map(YcResultModel::getYgnnResult).map(YgnnResult::getTigerResult).map(winloseMap::get).collect(Collectors.joining(" "))).append(tigerFire).append("\n");
            sb.append(peacockIcon).append(I18nUtils.getMessage(LanCode.LEGENDARY_BEAST_ZHUQUE, locale) + ": ").append(ycResultModels.stream().map(YcResultModel::getYgnnResult).map(YgnnResult::getPeacockResult).map(winloseMap::get).collect(Collectors.joining(" "))).append(peacockFire).append("\n");
            sb.append(turtleIcon).append(I18nUtils.getMessage(LanCode.LEGENDARY_BEAST_XUANWU, locale) + ": ").append(ycResultModels.stream().map(YcResultModel::getYgnnResult).map(YgnnResult::getTurtleResult).map(winloseMap::get).collect(Collectors.joining(" "))).append(turtleFire);
            resultsString = sb.toString();
        }
        return resultsString;
    }

    @Override
    protected InlineKeyboardMarkup buildChooseKeyBord(String uuid, Locale locale) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        rowsInline.add(createButtonRow(
                ButtonMsg.YGNN_DRAGON.generatePairWithUuid(ButtonMsg.YGNN_DRAGON.getName() + I18nUtils.getMessage(LanCode.LEGENDARY_BEAST_QINGLONG, locale), uuid),
                ButtonMsg.YGNN_TIGER.generatePairWithUuid(ButtonMsg.YGNN_TIGER.getName() + I18nUtils.getMessage(LanCode.LEGENDARY_BEAST_BAIHU, locale), uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.YGNN_PEACOCK.generatePairWithUuid(ButtonMsg.YGNN_PEACOCK.getName() + I18nUtils.getMessage(LanCode.LEGENDARY_BEAST_ZHUQUE, locale), uuid),
                ButtonMsg.YGNN_TURTLE.generatePairWithUuid(ButtonMsg.YGNN_TURTLE.getName() + I18nUtils.getMessage(LanCode.LEGENDARY_BEAST_XUANWU, locale), uuid)
        ));
        rowsInline.add(createButtonRow(ButtonMsg.END_GAME.generatePair(ButtonMsg.END_GAME.getName() + I18nUtils.getMessage(LanCode.SETTLE_GAME, locale), uuid)));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }


    @Override
    protected ButtonMsg chooseButton() {
        return ButtonMsg.YGNN_DRAGON;
    }

    @Override
    protected GameType gameType() {
        return GameType.YGNN;
    }

    @Override
    protected String chineseName(Locale locale) {
        return gameType().getName(locale) + "✠";
    }
}

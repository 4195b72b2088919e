/*
 * Runs a group chat game of 勇敢牛牛: a banker seat and four player seats each get a randomly drawn
 * hand, and players bet on one of the four player seats. When the game ends, endGame draws the
 * result. Then, inside a per-uuid lock and a transaction, it stores the result, settles each bet
 * against its account, marks the game ended and edits the group message with the result, player
 * list and recent history. The static maps link each hand name to a draw range, a rank and a
 * payout multiplier, and each seat or outcome to its display text. Flow from BaseGameOnGroup calls
 * the overridden builders for the choose keyboard, player list and history.
 */
package com.brabevia.game_bot.games.impl;

import com.google.common.base.Preconditions;
import com.google.common.html.HtmlEscapers;
import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.enums.GameType;
import com.brabevia.game_bot.enums.YcResultStatus;
import com.brabevia.game_bot.games.Game;
import com.brabevia.game_bot.games.lock.GameLock;
import com.brabevia.game_bot.models.AccountModel;
import com.brabevia.game_bot.models.YcGameExtModel;
import com.brabevia.game_bot.models.YcGameModel;
import com.brabevia.game_bot.models.YcResultModel;
import com.brabevia.game_bot.models.result.YgnnResult;
import com.brabevia.game_bot.utils.GsonUtils;
import com.brabevia.game_bot.utils.MoneyUtils;
import com.brabevia.game_bot.utils.SystemTitle;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.updatingmessages.EditMessageText;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardButton;

@Component
public class YgnnGame extends BaseGameOnGroup implements Game {


    /**
     * Keys are the five seat names, and a bet's choose value is looked up here, so choose is
     * expected to hold one of these names; the values are the icons shown beside each name.
     */
    private static Map<String, String> iconMap = new HashMap<String, String>() {
        {
            put("诸神黄昏", "\uD83C\uDF00");
            put("不败青龙", "\uD83D\uDC32");
            put("发财白虎", "\uD83D\uDC2F");
            put("玲珑朱雀", "\uD83E\uDD9A");
            put("永恒玄武", "\uD83D\uDC22");
        }
    };

    /**
     * Turns a seat's 胜, 败 or 和 outcome from judge into the symbol shown in the history lines.
     */
    private static Map<String, String> winloseMap = new HashMap<String, String>() {
        {
            put("胜", "●");
            put("败", "○");
            put("和", "◎");
        }
    };

    /**
     * Lower bounds of each hand's draw range, read with floorKey: a draw falls into the hand whose
     * key is the largest one not above it, so each hand's chance is the gap to the next key. The
     * keys must stay ascending, and the 0 key must stay so floorKey never returns null for a
     * non-negative draw.
     */
    private static TreeMap<Integer, String> treeMap = new TreeMap<Integer, String>() {
        {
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
        }
    };

    /**
     * Rank of each hand used by judge, where higher beats lower; every hand name in treeMap must
     * appear here or the unboxing in getYgnnResult throws.
     */
    private static Map<String, Integer> scoreMap = new HashMap<String, Integer>() {
        {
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
        }
    };

    /**
     * Payout multiplier for a winning bet, keyed by the chosen seat's own hand and kept as strings
     * for MoneyUtils.multiplyDecimal; every hand from 无牛 up to 牛八 pays 2.
     */
    private static Map<String, String> multipMap = new HashMap<String, String>() {
        {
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
        }
    };

    /**
     * Filled by buildEditMessageForEnd in order: seat header, player list, history count, history
     * lines, advertise link; it is sent with HTML parse mode.
     */
    private static String endTemplate = "<b>『勇敢牛牛✠』</b> 本场结算\n" +
            "\n" +
            "%s\n" +
            "\n" +
            "玩家列表：\n" +
            "%s\n" +
            "最近%s场历史：\n" +
            "%s\n" +
            "\n" +
            "[推送] %s";

    // Picks a hand weighted over the 2598960 five-card combinations; treeMap keys are the lower bounds
    private static String getRandomNn()
    {
        // For example, a draw of 1000000 has floorKey 870984 and yields 牛一, while any draw below
        // 870984 yields 无牛.
        int randomNum = random.nextInt(2598960);
        return treeMap.get(treeMap.floorKey(randomNum));
    }

    /**
     * Draws five independent hands, one for the banker (God) and one for each player seat, then
     * scores each player seat against the banker only; player seats are never compared with each
     * other.
     */
    private static YgnnResult getYgnnResult(){
        YgnnResult ygnnResult = new YgnnResult();
        ygnnResult.setGodNn(getRandomNn());
        ygnnResult.setDragonNn(getRandomNn());
        ygnnResult.setTigerNn(getRandomNn());
        ygnnResult.setPeacockNn(getRandomNn());
        ygnnResult.setTurtleNn(getRandomNn());

        int godScore = scoreMap.get(ygnnResult.getGodNn());
        int dragonScore = scoreMap.get(ygnnResult.getDragonNn());
        int tigerScore = scoreMap.get(ygnnResult.getTigerNn());
        int peacockScore = scoreMap.get(ygnnResult.getPeacockNn());
        int turtleScore = scoreMap.get(ygnnResult.getTurtleNn());

        // Argument order matters: the seat's score goes first and the banker's second.
        ygnnResult.setDragonResult(judge(dragonScore, godScore));
        ygnnResult.setTigerResult(judge(tigerScore, godScore));
        ygnnResult.setPeacockResult(judge(peacockScore, godScore));
        ygnnResult.setTurtleResult(judge(turtleScore, godScore));

        return ygnnResult;

    }

    /**
     * The seat gets 胜 only on a strictly higher rank than the banker and 和 on an equal rank. For
     * example, a seat with 牛牛 (10) against a banker with 牛九 (9) gives diff -1 and 胜, while both at
     * 牛五 gives 和.
     */
    private static String judge(int noGod, int god)
    {
        int diff = god - noGod;
        if(diff > 0){
            return "败";
        }else if(diff < 0){
            return "胜";
        }else{
            return "和";
        }
    }

    @Override
    protected void endGame(String uuid, List<YcGameExtModel> gameExtModels, Update update) {
        // Chat and message ids come from the callback that pressed the end button, and that same
        // message is later edited into the result.
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        Integer messageId = update.getCallbackQuery().getMessage().getMessageId();
        // The result is drawn once, before the lock, so every bet in this game is settled against
        // the same hands.
        YgnnResult ygnnResult = getYgnnResult();
        // Wraps the whole transaction in the lock for this uuid so settlement of one game runs one
        // call at a time; any exception thrown below skips the gameService.endGame call and the
        // message edit.
        GameLock.syncCall(uuid, () -> transactionService.transactionalCall(() -> {
            ycGameService.createGameResult(uuid, GsonUtils.toJsonString(ygnnResult));
            // Settles bets in ascending user id order, giving a fixed order of account writes;
            // this sorts the caller's list in place.
            gameExtModels.sort(Comparator.comparing(YcGameModel::getUserId));
            for (YcGameExtModel ycGameExtModel : gameExtModels) {
                Long betUserId = ycGameExtModel.getUserId();
                String betCash = ycGameExtModel.getBetCash();
                String choose = ycGameExtModel.getChoose();
                YcResultStatus resultStatus;
                String moneyTransfer;
                // A bet without a chosen seat is refunded in full as REVERT.
                if (StringUtils.isBlank(choose)) {
                    resultStatus = YcResultStatus.REVERT;
                    moneyTransfer = betCash;
                } else {
                    // A win pays the bet times the multiplier of the chosen seat's hand, passed to
                    // discountMoney with a 0.02 rate, keeping the left value of the returned pair;
                    // for example, 100 on a seat holding 牛牛 is multiplied by 4 before that
                    // discount.
                    if(ygnnResult.getResultByChoose(choose).equals("胜")){
                        String nnByChoose = ygnnResult.getNnByChoose(choose);
                        String multi = multipMap.get(nnByChoose);
                        resultStatus = YcResultStatus.WIN;
                        moneyTransfer = MoneyUtils.discountMoney(MoneyUtils.multiplyDecimal(betCash, multi), "0.02").getLeft();
                    }else{
                        // A tie with the banker refunds the bet as REVERT, while a loss records
                        // the bet as the transfer but changes no balance here.
                        boolean even = ygnnResult.getResultByChoose(choose).equals("和");
                        resultStatus = even ? YcResultStatus.REVERT : YcResultStatus.LOSE;
                        moneyTransfer = betCash;
                    }
                }
                if (resultStatus == YcResultStatus.REVERT || resultStatus == YcResultStatus.WIN) {
                    // 玩家胜利或者平局的时候，加款给账户
                    AccountModel accountModel = accountService.queryAccount(betUserId);
                    String oldCash = accountModel.getCash();
                    String newCash = MoneyUtils.add(oldCash, moneyTransfer);
                    // updateAccount is given the old balance along with the new one; a false
                    // return throws and stops settlement of the remaining bets.
                    if (!accountService.updateAccount(betUserId, newCash, oldCash)) {
                        throw new RuntimeException("更新用户账户失败");
                    }
                }
                // Play counts are updated for every bet, refunds included.
                updatePlayCount(betUserId, resultStatus);
                // Stores the per-bet status and transfer, which buildUserEndListInfo later reads
                // back through listAllByUuid.
                if (!ycGameService.endGame(betUserId, uuid, resultStatus, moneyTransfer)) {
                    throw new RuntimeException("结束yc game bet失败");
                }
            }
            if (!gameService.endGame(uuid)) {
                throw new RuntimeException("结束yc game失败");
            }
            // Runs only after every bet row has been ended, so the edited message reads the
            // settled rows; it is queued inside the transaction callback.
            sender.editAsync(buildEditMessageForEnd(chatId, messageId, uuid, ygnnResult));
        }));
        // Called after the lock has been released.
        sendReplyToEndGame(chatId, messageId, uuid);
    }

    /**
     * Builds the final message from the stored bet rows rather than from endGame's list, ordered
     * by row id, and throws IllegalArgumentException when there are no rows.
     */
    private EditMessageText buildEditMessageForEnd(long chatId, int messageId, String uuidStr, YgnnResult ygnnResult) {
        List<YcGameExtModel> gameModels = ycGameService.listAllByUuid(uuidStr);
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(gameModels), "下注信息为空");
        gameModels.sort(Comparator.comparing(YcGameModel::getId));
        EditMessageText editMessageText = new EditMessageText();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);

        String userEndListInfo = buildUserEndListInfo(gameModels);

        List<YcResultModel> ycResultModels;
        // History comes from all chats when the global history setting is on, otherwise from this
        // chat only, limited by getResultLimit().
        if (sysConfigService.useGlobalHistory()) {
            ycResultModels = ycGameService.chooseLatestBetResult(gameType().getType(), getResultLimit());
        } else {
            ycResultModels = ycGameService.chooseLatestBetResult(gameType().getType(), chatId, getResultLimit());
        }
        // The count shown in the template is the number of history rows actually returned, or 0
        // when the list is null or empty.
        int size = CollectionUtils.isEmpty(ycResultModels) ? 0 : ycResultModels.size();
        String resultsString = buildHistoryListInfo(ycResultModels);
        StringBuilder headerBuilder = new StringBuilder();
        // Hand names come from the draw, not from user input, so they are wrapped in bold without
        // escaping.
        headerBuilder.append("<b>庄：</b>\n").append(iconMap.get("诸神黄昏")).append("诸神黄昏")
                .append("(<b>").append(ygnnResult.getGodNn()).append("</b>)").append("\n");
        headerBuilder.append("<b>闲</b>：\n").append(iconMap.get("不败青龙")).append("不败青龙")
                .append("(<b>").append(ygnnResult.getDragonNn()).append("</b>)\n");
        headerBuilder.append(iconMap.get("发财白虎")).append("发财白虎")
                .append("(<b>").append(ygnnResult.getTigerNn()).append("</b>)").append("\n");
        headerBuilder.append(iconMap.get("玲珑朱雀")).append("玲珑朱雀")
                .append("(<b>").append(ygnnResult.getPeacockNn()).append("</b>)").append("\n");
        headerBuilder.append(iconMap.get("永恒玄武")).append("永恒玄武")
                .append("(<b>").append(ygnnResult.getTurtleNn()).append("</b>)");
        String newText = String.format(endTemplate, headerBuilder, userEndListInfo, size, resultsString, getAdvertiseLink());
        editMessageText.setText(newText);
        editMessageText.setParseMode("HTML");
        editMessageText.setDisableWebPagePreview(disableWebPreview);
        editMessageText.setReplyMarkup(buildEndKeyBord());
        return editMessageText;
    }

    /**
     * Renders one line per settled bet with a linked title, escaped names, the chosen seat with
     * its icon, the result description and the amount; lost amounts are struck through with a
     * minus sign.
     */
    private String buildUserEndListInfo(List<YcGameExtModel> gameModels) {

        StringBuilder sb = new StringBuilder();

        for (YcGameExtModel gameModel : gameModels) {
            Long userId = gameModel.getUserId();
            // Names are HTML-escaped because the message is sent in HTML parse mode, and null
            // names become empty.
            String firstName = escapeHtml(StringUtils.defaultString(gameModel.getFirstName(), ""));
            String lastName = escapeHtml(StringUtils.defaultString(gameModel.getLastName(), ""));
            String title = gameModel.getTitle();
            // Without a stored title, one is derived from the player's current cash through the
            // cached account lookup.
            if (StringUtils.isBlank(title)) {
                AccountModel accountModel = accountService.queryAccountWithCache(userId);
                title = SystemTitle.getTitle(accountModel.getCash());
            }
            String choose = gameModel.getChoose();
            if (StringUtils.isNotBlank(choose)) {
                choose = iconMap.get(choose) + choose;
            }
            String moneyTransfer = gameModel.getMoneyTransfer();
            // The status code was written by ycGameService.endGame during settlement.
            YcResultStatus resultStatus = YcResultStatus.fromCode(gameModel.getResultStatus());
            if (YcResultStatus.LOSE == resultStatus) {
                sb.append(String.format("【%s】%s %s：%s <b>%s</b> <del>-$%s</del>\n", "<a href=\"" + gameLink + "\">" + title + "</a>", firstName, lastName, choose, resultStatus.getDesc(), MoneyUtils.formatMoney(moneyTransfer)));
            } else {
                sb.append(String.format("【%s】%s %s：%s <b>%s</b> $%s\n", "<a href=\"" + gameLink + "\">" + title + "</a>", firstName, lastName, choose, resultStatus.getDesc(), MoneyUtils.formatMoney(moneyTransfer)));
            }
        }
        return sb.toString();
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
            sb.append(String.format("【%s】%s %s：%s\n", "<a href=\"" + gameLink + "\">" + title + "</a>", firstName, lastName, translateFromChoose(choose)));
        }
        return sb.toString();
    }

    private static String escapeHtml(String text) {
        // Guava's HTML escaper replaces characters such as <, > and & with entities.
        return HtmlEscapers.htmlEscaper().escape(text);
    }

    /**
     * A blank choice shows the clock marker and 未选择; otherwise the text is a check mark, the seat
     * icon and the seat name.
     */
    private String translateFromChoose(String choose) {
        if (StringUtils.isBlank(choose)) {
            return "\uD83D\uDD52 未选择";
        }
        return "✅ " + iconMap.get(choose) + choose;
    }

    @Override
    protected String buildHistoryListInfo(List<YcResultModel> ycResultModels) {
        String resultsString = "";
        if (CollectionUtils.isNotEmpty(ycResultModels)) {
            // Sorting by ascending id sets the left-to-right order of the symbols in every line.
            ycResultModels.sort(Comparator.comparing(YcResultModel::getId));

            StringBuilder sb = new StringBuilder();
            String dragonIcon = iconMap.get("不败青龙");
            String tigerIcon = iconMap.get("发财白虎");
            String peacockIcon = iconMap.get("玲珑朱雀");
            String turtleIcon = iconMap.get("永恒玄武");
            sb.append(dragonIcon).append("不败青龙: ").append(ycResultModels.stream().map(YcResultModel::getYgnnResult).map(YgnnResult::getDragonResult).map(winloseMap::get).collect(Collectors.joining(" "))).append("\n");
            sb.append(tigerIcon).append("发财白虎: ").append(ycResultModels.stream().map(YcResultModel::getYgnnResult).map(YgnnResult::getTigerResult).map(winloseMap::get).collect(Collectors.joining(" "))).append("\n");
            sb.append(peacockIcon).append("玲珑朱雀: ").append(ycResultModels.stream().map(YcResultModel::getYgnnResult).map(YgnnResult::getPeacockResult).map(winloseMap::get).collect(Collectors.joining(" "))).append("\n");
            sb.append(turtleIcon).append("永恒玄武: ").append(ycResultModels.stream().map(YcResultModel::getYgnnResult).map(YgnnResult::getTurtleResult).map(winloseMap::get).collect(Collectors.joining(" "))).append("\n");
            resultsString = sb.toString();
        }
        return resultsString;
    }

    @Override
    protected InlineKeyboardMarkup buildChooseKeyBord(String uuid) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        rowsInline.add(createButtonRow(ButtonMsg.YGNN_DRAGON.generatePairWithUuid(uuid), ButtonMsg.YGNN_TIGER.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.YGNN_PEACOCK.generatePairWithUuid(uuid), ButtonMsg.YGNN_TURTLE.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.END_GAME.generatePair(uuid)));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    @Override
    protected ButtonMsg chooseButton() {
        // Gives the base class the dragon seat button as this game's choose button.
        return ButtonMsg.YGNN_DRAGON;
    }

    @Override
    protected GameType gameType() {
        return GameType.YGNN;
    }

    @Override
    public String command() {
        // Command text this game answers to.
        return "/pj";
    }

    @Override
    protected String chineseName() {
        // Display name of the game.
        return "勇敢牛牛✠";
    }
}

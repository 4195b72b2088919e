/*
 * Runs a fish-prawn-crab style group game on Telegram: each player picks one of six animals, and
 * ending the game draws three animals at random and settles every bet. endGame draws the results,
 * then, inside GameLock.syncCall keyed by the game uuid and transactionService.transactionalCall,
 * stores the result JSON, credits refunds and wins, marks each bet and the game as ended, and
 * edits the game message. The settlement text is rebuilt from the stored bets, so it shows the
 * statuses and amounts just written. iconMap turns each animal character into its emoji in every
 * message.
 */
package com.brabevia.game_bot.games.impl;

import com.google.common.base.Preconditions;
import com.google.gson.JsonArray;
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

@Component
public class YxxGame extends BaseGameOnGroup implements Game {
    /**
     * Keys are the six selectable animals; values are the emoji appended wherever an animal is
     * shown. Looking up a key that is not in the map gives null.
     */
    private Map<String, String> iconMap = new HashMap<String, String>() {{
        put("鱼", "🐠");
        put("虾", "🦐");
        put("蟹", "🦀");
        put("鸭", "🐥");
        put("鼠", "🐭");
        put("鸡", "🐔");
    }};

    /**
     * Filled once in the constructor from iconMap's keys, so its order follows HashMap iteration;
     * this does not change the odds, since each draw picks a uniform index.
     */
    private List<String> animals = new ArrayList<>();

    /**
     * Placeholders in order: drawn results, player list, number of history rounds shown, history
     * grid, advertise link. The tags only render because the message uses HTML parse mode.
     */
    private String endTemplate = "<b>『鱼虾蟹』</b> 本场结算\n\n结果：%s\n\n玩家列表：\n%s\n最近%s场历史：\n%s\n\n[推送] %s";

    public YxxGame() {
        animals.addAll(iconMap.keySet());
    }

    /**
     * Three independent draws with replacement, so one animal can appear two or three times, which
     * is what gives a multiplier of 4 or 6 in endGame.
     */
    private List<String> getResults() {
        List<String> results = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            results.add(animals.get(random.nextInt(animals.size())));
        }
        return results;
    }

    @Override
    protected void endGame(String uuid, List<YcGameExtModel> gameExtModels, Update update) {
        // Chat and message ids are read before the locked call, so both the edit and the final
        // reply target the message whose button ended the game.
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        Integer messageId = update.getCallbackQuery().getMessage().getMessageId();
        // Drawn once, outside the lock; this same list is stored, used for payouts and shown in
        // the message.
        List<String> results = getResults();
        GameLock.syncCall(uuid, () -> transactionService.transactionalCall(() -> {
            String resultJson = jsonResult(results);
            ycGameService.createGameResult(uuid, resultJson);
            // 按userId排序，保证结算顺序一致
            gameExtModels.sort(Comparator.comparing(YcGameModel::getUserId));
            for (YcGameExtModel ycGameExtModel : gameExtModels) {
                Long betUserId = ycGameExtModel.getUserId();
                String betCash = ycGameExtModel.getBetCash();
                String choose = ycGameExtModel.getChoose();
                YcResultStatus resultStatus;
                String moneyTransfer;
                // A bet with no animal chosen is refunded its full stake.
                if (StringUtils.isBlank(choose)) {
                    // 未选择(退回本金)
                    resultStatus = YcResultStatus.REVERT;
                    moneyTransfer = betCash;
                } else {
                    if (results.contains(choose)) {
                        // 结果中包含所选
                        int multiply = 0;
                        // Choosing 鱼 against 鱼 虾 鱼 gives multiply 4, so a stake of 10 becomes 40
                        // before the discount; only the left part of the discountMoney pair is
                        // credited.
                        for (String result : results) {
                            if (result.equals(choose)) {
                                // 每出现一次加2倍
                                multiply += 2;
                            }
                        }
                        resultStatus = YcResultStatus.WIN;
                        // 赢得积分(扣除5%)
                        moneyTransfer = MoneyUtils.discountMoney(MoneyUtils.multiplyInt(betCash, String.valueOf(multiply)), "0.05").getLeft();
                    } else {
                        // 输了
                        resultStatus = YcResultStatus.LOSE;
                        // A loss records the stake as moneyTransfer but changes no balance here;
                        // the end list later shows it as -$stake.
                        moneyTransfer = betCash;
                    }
                }
                // Only refunds and wins touch the balance. updateAccount gets the old cash along
                // with the new; a false return throws, which stops settling the remaining bets and
                // skips ending the game and editing the message.
                if (resultStatus == YcResultStatus.REVERT || resultStatus == YcResultStatus.WIN) {
                    // 需要给用户账户加积分(退钱/赢钱)
                    AccountModel accountModel = accountService.queryAccount(betUserId);
                    String oldCash = accountModel.getCash();
                    String newCash = MoneyUtils.add(oldCash, moneyTransfer);
                    if ((!accountService.updateAccount(betUserId, newCash, oldCash))) {
                        throw new RuntimeException("更新用户账户失败");
                    }
                }
                // Play counts are updated for every status, refunds included.
                updatePlayCount(betUserId, resultStatus);
                if (!ycGameService.endGame(betUserId, uuid, resultStatus, moneyTransfer)) {
                    throw new RuntimeException("结束yc game bet失败");
                }
            }
            // Reached only after every bet has been ended without an exception, so the game is
            // marked ended only once all its bets are settled.
            if (!gameService.endGame(uuid)) {
                throw new RuntimeException("结束yc game失败");
            }
            // Sent inside the locked call and after the updates, so the bets read by
            // buildEditMessageForEnd already carry their new statuses and moneyTransfer values.
            sender.editAsync(buildEditMessageForEnd(chatId, messageId, uuid, results));
        }));
        // Runs after the locked settlement call has returned.
        sendReplyToEndGame(chatId, messageId, uuid);
    }

    private EditMessageText buildEditMessageForEnd(long chatId, int messageId, String uuidStr, List<String> results) {
        List<YcGameExtModel> gameModels = ycGameService.listAllByUuid(uuidStr);
        // A game with no stored bets fails here with IllegalArgumentException.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(gameModels), "下注信息为空");
        // The player list is ordered by bet id, while settlement runs in userId order.
        gameModels.sort(Comparator.comparing(YcGameModel::getId));
        EditMessageText editMessageText = new EditMessageText();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);
        String userEndListInfo = buildUserEndListInfo(gameModels);
        // 构造历史信息
        List<YcResultModel> ycResultModels;
        // History comes from all chats or only this chat, depending on system config, capped at
        // getResultLimit.
        if (sysConfigService.useGlobalHistory()) {
            ycResultModels = ycGameService.chooseLatestBetResult(gameType().getType(), getResultLimit());
        } else {
            ycResultModels = ycGameService.chooseLatestBetResult(gameType().getType(), chatId, getResultLimit());
        }
        // size is the number of rounds actually fetched, so with fewer than ten past rounds the
        // smaller number is shown.
        int size = CollectionUtils.isEmpty(ycResultModels) ? 0 : ycResultModels.size();
        String resultsString = "";
        if (CollectionUtils.isNotEmpty(ycResultModels)) {
            ycResultModels.sort(Comparator.comparing(YcResultModel::getId));
            StringBuilder sb = new StringBuilder();
            // Builds three lines, one per die position: line i lists die i of every past round,
            // oldest id first, so each column of the grid is one round. Every stored result must
            // hold at least three entries.
            for (int i = 0; i < 3; i++) {
                int index = i;
                resultsString = ycResultModels.stream()
                        .map(x -> iconMap.get(x.getYxxResult().getResults().get(index)))
                        .collect(Collectors.joining(" "));
                sb.append(resultsString);
                if (i != 2) {
                    sb.append("\n");
                }
            }
            resultsString = sb.toString();
        }
        // Each drawn animal is shown as its character followed by its emoji, separated by spaces.
        String headInfo = results.stream()
                .map(x -> x + iconMap.get(x))
                .collect(Collectors.joining(" "));
        String newText = String.format(endTemplate,
                headInfo,
                userEndListInfo,
                size,
                resultsString,
                getAdvertiseLink());
        editMessageText.setText(newText);
        editMessageText.setParseMode("HTML");
        editMessageText.setDisableWebPagePreview(disableWebPreview);
        editMessageText.setReplyMarkup(buildEndKeyBord());
        return editMessageText;
    }

    /**
     * Renders one line per bet: linked title, escaped first and last name, choice with its emoji,
     * result description and formatted amount.
     */
    private String buildUserEndListInfo(List<YcGameExtModel> gameModels) {
        StringBuilder sb = new StringBuilder();
        for (YcGameExtModel gameModel : gameModels) {
            Long userId = gameModel.getUserId();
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
                choose = choose + iconMap.get(choose);
            }
            String moneyTransfer = gameModel.getMoneyTransfer();
            YcResultStatus resultStatus = YcResultStatus.fromCode(gameModel.getResultStatus());
            // LOSE amounts are shown struck through with a minus sign; REVERT and WIN amounts are
            // shown plain.
            if (YcResultStatus.LOSE == resultStatus) {
                // 输的时候加上删除线
                sb.append(String.format("【%s】%s %s：%s <b>%s</b> <del>-$%s</del>\n",
                        "<a href=\"" + gameLink + "\">" + title + "</a>",
                        firstName,
                        lastName,
                        choose,
                        resultStatus.getDesc(),
                        MoneyUtils.formatMoney(moneyTransfer)));
            } else {
                sb.append(String.format("【%s】%s %s：%s <b>%s</b> $%s\n",
                        "<a href=\"" + gameLink + "\">" + title + "</a>",
                        firstName,
                        lastName,
                        choose,
                        resultStatus.getDesc(),
                        MoneyUtils.formatMoney(moneyTransfer)));
            }
        }
        return sb.toString();
    }

    /**
     * Serializes the draw as a JSON array of the three animal characters, for example
     * ["鱼","虾","鱼"].
     */
    private String jsonResult(List<String> results) {
        JsonArray jsonArray = new JsonArray();
        for (String result : results) {
            jsonArray.add(result);
        }
        return jsonArray.toString();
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
            sb.append(String.format("【%s】%s %s：%s\n",
                    "<a href=\"" + gameLink + "\">" + title + "</a>",
                    firstName,
                    lastName,
                    translateFromChoose(choose)));
        }
        return sb.toString();
    }

    private static String escapeHtml(String text) {
        // The ampersand is replaced first so the entities made by later replacements are not
        // escaped twice; "a<b&c" becomes "a&lt;b&amp;c".
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    private String translateFromChoose(String choose) {
        // A blank choice is shown as not yet chosen.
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
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 3; i++) {
                int index = i;
                resultsString = ycResultModels.stream()
                        .map(x -> iconMap.get(x.getYxxResult().getResults().get(index)))
                        .collect(Collectors.joining(" "));
                sb.append(resultsString);
                if (i != 2) {
                    sb.append("\n");
                }
            }
            resultsString = sb.toString();
        }
        return resultsString;
    }

    @Override
    protected int getResultLimit() {
        // Caps the history at ten rounds.
        return 10;
    }

    @Override
    protected InlineKeyboardMarkup buildChooseKeyBord(String uuid) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        rowsInline.add(createButtonRow(ButtonMsg.YXX_FISH.generatePairWithUuid(uuid),
                ButtonMsg.YXX_SHRIMP.generatePairWithUuid(uuid),
                ButtonMsg.YXX_CRAB.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.YXX_DUCK.generatePairWithUuid(uuid),
                ButtonMsg.YXX_MOUSE.generatePairWithUuid(uuid),
                ButtonMsg.YXX_CHICKEN.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.END_GAME.generatePair(uuid)));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    @Override
    protected ButtonMsg chooseButton() {
        return ButtonMsg.YXX_CHICKEN;
    }

    @Override
    protected GameType gameType() {
        return GameType.YXX;
    }

    @Override
    public String command() {
        // Command string associated with this game.
        return "/yx";
    }

    @Override
    protected String chineseName() {
        return "鱼虾蟹";
    }
}

/*
 * Runs a five-outcome betting round in a Telegram group, where players pick one of four suits or
 * the joker from inline buttons and the round's end draws a card and an outcome, then settles
 * every bet. Settlement runs under a per-round lock and a transaction: it stores the drawn result,
 * credits refunds and wins, records each bet's outcome, closes the round and queues an edit of the
 * round message. That message is built from the bets re-read after settlement and from the latest
 * results, either global or for this chat. The other overrides supply the base class with the
 * betting keyboard, the in-progress player list, the history line, the command and the names for
 * this game.
 */
package com.brabevia.game_bot.games.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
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
public class HhdzGame extends BaseGameOnGroup implements Game {

    /**
     * The joker pays 8 against 4 for each suit, so it is drawn half as often as each suit.
     */
    private static List<String> types = Lists.newArrayList("红桃", "梅花", "黑桃", "方片", "王");

    /**
     * Draws from the five outcomes, using the shared random instance: 1 in 9 for the joker (the
     * last of types), 2 in 9 for each suit.
     */
    public static String randomGetType() {
        // nextInt(9) yields 0 to 8 and integer halving folds them in pairs: 0 and 1 give index 0,
        // 6 and 7 give index 3, and 8 alone gives index 4.
        return types.get(random.nextInt(types.size() * 2 - 1) / 2);
    }

    /**
     * Keys must match the names in types and the choices saved on bets, since every lookup here
     * returns null for any other string.
     */
    private Map<String, String> nameToIconMap = new HashMap<String, String>() {
        {
            put("红桃", "❤️");
            put("梅花", "♣️");
            put("黑桃", "♠️");
            put("方片", "♦️");
            put("王", "🃏");
        }
    };

    /**
     * Only consulted for a winning choice, so the key always exists at that point.
     */
    private Map<String, Integer> multiplies = new HashMap<String, Integer>() {
        {
            put("红桃", 4);
            put("梅花", 4);
            put("黑桃", 4);
            put("方片", 4);
            put("王", 8);
        }
    };

    /**
     * The placeholders are, in order, the result head, the player lines, the history count, the
     * history icons and the advertise link.
     */
    private String endTemplate = "<b>『红黑大战』</b> 本场结算\n\n结果：%s\n\n" +
            "玩家列表：\n" +
            "%s\n" +
            "最近%s场历史：\n" +
            "%s\n" +
            "\n" +
            "[推送] %s";


    /**
     * The card and the outcome are drawn before taking the lock, so a retry inside it would reuse
     * the same draw.
     */
    @Override
    protected void endGame(String uuid, List<YcGameExtModel> gameExtModels, Update update) {
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        Integer messageId = update.getCallbackQuery().getMessage().getMessageId();

        String poker = randomGetPoker();
        String type = randomGetType();

        GameLock.syncCall(uuid, () -> {

            transactionService.transactionalCall(() -> {
                // 保存 uuid -> poker + type 的对应关系
                String resultJson = jsonResult(poker, type);
                ycGameService.createGameResult(uuid, resultJson);

                // 结算
                gameExtModels.sort(Comparator.comparing(YcGameModel::getUserId));
                for (YcGameExtModel ycGameExtModel : gameExtModels) {
                    Long betUserId = ycGameExtModel.getUserId();
                    String betCash = ycGameExtModel.getBetCash();
                    String choose = ycGameExtModel.getChoose();
                    String moneyTransfer; // 退回、赢或输的金额
                    YcResultStatus resultStatus;
                    // A blank choice means the player joined but never picked, so the stake is
                    // handed back unchanged.
                    if (StringUtils.isBlank(choose)) {

                        // 未下注，退款
                        resultStatus = YcResultStatus.REVERT;
                        moneyTransfer = betCash;

                    } else if (type.equals(choose)) {

                        // 赢了
                        Integer multiply = multiplies.get(choose);
                        resultStatus = YcResultStatus.WIN;
                        // 赔付后扣除 5%
                        moneyTransfer = MoneyUtils.discountMoney(MoneyUtils.multiplyInt(betCash, String.valueOf(multiply)), "0.05").getLeft();

                    } else {
                        // 押错
                        resultStatus = YcResultStatus.LOSE;
                        // A losing bet records its stake as the amount but leaves the balance
                        // untouched here.
                        moneyTransfer = betCash;
                    }

                    // Only refunds and wins move money into the account; losses skip straight to
                    // the play count and bet record.
                    if (resultStatus == YcResultStatus.REVERT || resultStatus == YcResultStatus.WIN) {
                        AccountModel accountModel = accountService.queryAccount(betUserId);
                        String oldCash = accountModel.getCash();
                        String newCash = MoneyUtils.add(oldCash, moneyTransfer);

                        // 更新余额
                        if (!accountService.updateAccount(betUserId, newCash, oldCash)) throw new RuntimeException("更新用户账户失败");
                    }

                    updatePlayCount(betUserId, resultStatus);

                    // 对下注记录的结算
                    if (!ycGameService.endGame(betUserId, uuid, resultStatus, moneyTransfer)) throw new RuntimeException("结束yc game bet失败");
                }

                // 游戏的结算
                if (!gameService.endGame(uuid)) throw new RuntimeException("结束yc game失败");

                // Queued inside the transaction, after every bet and the round itself are closed,
                // so the message reflects the settled records.
                sender.editAsync(buildEditMessageForEnd(chatId, messageId, uuid, type, poker));
            });
        });

        // Runs after the lock is released, whether or not the edit above has been delivered yet.
        sendReplyToEndGame(chatId, messageId, uuid);

    }

    /**
     * Re-reads the bets instead of using the caller's list so each line shows the stored result
     * status and amount; an empty list throws IllegalArgumentException.
     */
    private EditMessageText buildEditMessageForEnd(long chatId, int messageId, String uuidStr, String randomType, String randomPoker) {

        List<YcGameExtModel> gameModels = ycGameService.listAllByUuid(uuidStr);
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(gameModels), "下注信息为空");
        gameModels.sort(Comparator.comparing(YcGameModel::getId));

        EditMessageText editMessageText = new EditMessageText();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);

        String userEndListInfo = buildUserEndListInfo(gameModels);

        List<YcResultModel> ycResultModels;
        // A config switch picks between results from every chat and results from this chat only,
        // both capped at getResultLimit().
        if (sysConfigService.useGlobalHistory()) {
            ycResultModels = ycGameService.chooseLatestBetResult(gameType().getType(), getResultLimit());
        } else {
            ycResultModels = ycGameService.chooseLatestBetResult(gameType().getType(), chatId, getResultLimit());
        }

        // The count shown is how many results came back, which can be below the limit when few
        // rounds have been played.
        int size = CollectionUtils.isEmpty(ycResultModels) ? 0 : ycResultModels.size();
        String resultsString = "";
        if (CollectionUtils.isNotEmpty(ycResultModels)) {
            ycResultModels.sort(Comparator.comparing(YcResultModel::getId));
            resultsString = ycResultModels.stream()
                    .map(x -> x.getHhResult().getType())
                    .map(nameToIconMap::get)
                    .collect(Collectors.joining(" "));
        }

        // Produces for example "❤️红桃(" followed by the drawn card and ")".
        String headInfo = nameToIconMap.get(randomType) + randomType + "(" + randomPoker + ")";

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
     * Player names go into HTML-mode messages, so these four characters are replaced to keep names
     * from being read as tags or entities.
     */
    private static String escapeHtmlText(String text) {
        return StringUtils.replaceEach(text,
                new String[]{"&", "<", ">", "\""},
                new String[]{"&amp;", "&lt;", "&gt;", "&quot;"});
    }

    private String buildUserEndListInfo(List<YcGameExtModel> gameModels) {

        StringBuilder sb = new StringBuilder();
        for (YcGameExtModel gameModel : gameModels) {
            Long userId = gameModel.getUserId();
            String firstName = escapeHtmlText(StringUtils.defaultString(gameModel.getFirstName(), ""));
            String lastName = escapeHtmlText(StringUtils.defaultString(gameModel.getLastName(), ""));

            // 如果缓存没有值，去拿账户的值
            String title = gameModel.getTitle();
            if (StringUtils.isBlank(title)) {
                AccountModel accountModel = accountService.queryAccountWithCache(userId);
                title = SystemTitle.getTitle(accountModel.getCash());
            }

            // Refunded players have a blank choice and so get an empty choice column.
            String chooseValue = gameModel.getChoose();
            String choose = "";
            if (StringUtils.isNotBlank(chooseValue)) {
                String icon = nameToIconMap.get(chooseValue);
                choose = chooseValue + icon;
            }

            String moneyTransfer = gameModel.getMoneyTransfer();

            YcResultStatus resultStatus = YcResultStatus.fromCode(gameModel.getResultStatus());

            // Losses show the amount struck through with a minus sign; wins and refunds show it
            // plain.
            if (YcResultStatus.LOSE == resultStatus) {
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
     * Produces an object like {"type":"红桃","poker":...} with the drawn outcome name and card
     * string.
     */
    private String jsonResult(String poker, String type) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("type", type);
        jsonObject.addProperty("poker", poker);
        return jsonObject.toString();
    }

    @Override
    protected String buildUserChooseListInfo(List<YcGameExtModel> gameModels) {
        StringBuilder sb = new StringBuilder();
        for (YcGameExtModel gameModel : gameModels) {
            Long userId = gameModel.getUserId();
            String firstName = escapeHtmlText(StringUtils.defaultString(gameModel.getFirstName(), ""));
            String lastName = escapeHtmlText(StringUtils.defaultString(gameModel.getLastName(), ""));

            // 如果缓存没有值，去拿账户的值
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

    private String translateFromChoose(String choose) {
        if (StringUtils.isBlank(choose)) return "🕒 未选择";
        else return "✅ " + choose + nameToIconMap.get(choose);
    }

    @Override
    protected String buildHistoryListInfo(List<YcResultModel> ycResultModels) {
        String resultsString = "";
        if (CollectionUtils.isNotEmpty(ycResultModels)) {
            ycResultModels.sort(Comparator.comparing(YcResultModel::getId));
            resultsString = ycResultModels.stream()
                    .map(x -> x.getHhResult().getType())
                    .map(nameToIconMap::get)
                    .collect(Collectors.joining(" "));
        }
        return resultsString;
    }


    @Override
    protected InlineKeyboardMarkup buildChooseKeyBord(String uuid) {

        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();

        rowsInline.add(createButtonRow(
                ButtonMsg.HH_HEARTS.generatePairWithUuid(uuid),
                ButtonMsg.HH_DIAMONDS.generatePairWithUuid(uuid)
        ));

        rowsInline.add(createButtonRow(
                ButtonMsg.HH_SPADES.generatePairWithUuid(uuid),
                ButtonMsg.HH_CLUBS.generatePairWithUuid(uuid)
        ));

        rowsInline.add(createButtonRow(
                ButtonMsg.HH_JOKERS.generatePairWithUuid(uuid)
        ));

        rowsInline.add(createButtonRow(
                ButtonMsg.END_GAME.generatePair(uuid)
        ));

        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;

    }

    @Override
    protected ButtonMsg chooseButton() {
        return ButtonMsg.HH_JOKERS;
    }

    @Override
    protected GameType gameType() {
        // This type also selects which results the history queries return.
        return GameType.HH;
    }

    @Override
    public String command() {
        return "/hh";
    }

    @Override
    protected String chineseName() {
        return "红黑大战";
    }
}

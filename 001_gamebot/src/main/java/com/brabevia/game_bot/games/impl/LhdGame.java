/*
 * Settles a two-card dragon-versus-tiger group game and renders its Telegram messages. endGame
 * draws one card per side, compares the ranks from getCardValue, then under a per-uuid lock and
 * one transaction pays each bet, records its status, closes the game and edits the game message
 * through buildEditMessageForEnd. The three static maps share the Chinese result words 龙, 虎 and 和
 * as keys: iconMap gives each word's icon, lanCodeMap its translated label and multiMap its payout
 * multiplier. The keyboard, choose-list and history builders override hooks of the base group game
 * and use the same keys.
 */
package com.brabevia.game_bot.games.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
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
import com.brabevia.game_bot.models.result.LhdResult;
import com.brabevia.game_bot.utils.GsonUtils;
import com.brabevia.game_bot.utils.MoneyUtils;
import com.brabevia.game_bot.utils.RetryUtil;
import com.brabevia.game_bot.utils.SystemTitle;
import com.brabevia.game_bot.utils.TgHtmlUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.updatingmessages.EditMessageText;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardButton;

/**
 * @Description: 龙虎斗
 */
@Component
public class LhdGame extends BaseGameOnGroup implements Game {
    /**
     * Result word to display icon; also used to turn stored choices into icons in the end list and
     * the history rows.
     */
    private static Map<String, String> iconMap = new HashMap<String, String>() {{
        put("龙", "\uD83D\uDC32");
        put("虎", "\uD83D\uDC2F");
        put("和", "⭕️");
    }};

    /**
     * Result word to the LanCode used by translate to look up the localized label.
     */
    private static Map<String, LanCode> lanCodeMap = new HashMap<String, LanCode>() {{
        put("龙", LanCode.DRAGON);
        put("虎", LanCode.TIGER);
        put("和", LanCode.DRAW);
    }};

    /**
     * Payout multiplier per winning choice, kept as a decimal string for MoneyUtils: 2 for dragon
     * or tiger and 12.5 for a draw.
     */
    private static Map<String, String> multiMap = new HashMap<String, String>() {{
        put("龙", "2");
        put("虎", "2");
        put("和", "12.5");
    }};


    /**
     * 牌点数比较，将不同的单词替换成数字
     */
    public static int getCardValue(String card) {
        // Ace counts low and 10 is parsed as a number, so ranks run 1 to 13; for example K (13)
        // beats A (1). Any other string throws IllegalArgumentException.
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
            case "10":
                return Integer.parseInt(card);
            case "J":
                return 11;
            case "Q":
                return 12;
            case "K":
                return 13;
            default:
                throw new IllegalArgumentException("Invalid card: " + card);
        }
    }

    /**
     * 结束游戏
     */
    @Override
    protected void endGame(String uuid, List<YcGameExtModel> gameExtModels, Update update) {
        // Both cards are drawn before the lock is taken, so a call that finds the game already
        // ended still draws but discards them. Only rank decides, so equal ranks such as 7 against
        // 7 give a draw (和).
        String dragon = randomGetPoker();
        String tiger = randomGetPoker();
        int dragonValue = getCardValue(dragon);
        int tigerValue = getCardValue(tiger);
        String result;
        if (dragonValue > tigerValue) {
            result = "龙";
        } else if (dragonValue < tigerValue) {
            result = "虎";
        } else {
            result = "和";
        }

        // Chat and message ids come from the callback that triggered settlement, so update must
        // carry a callback query.
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        Integer messageId = update.getCallbackQuery().getMessage().getMessageId();
        // Filled inside the transaction with each user's five-win bonus, then read by
        // sendBounsReplyToEndGame.
        Map<Long, String> bonusMap = new HashMap<>();
        // 锁
        GameLock.syncCall(uuid, () -> {
            // 这里要判断下游戏是否已经结束
            if (isUuidEnd(uuid)) {
                // This return leaves only the locked lambda, so sendGameActivity below still runs
                // for a game that was already settled.
                return;
            }

            // Any RuntimeException thrown below escapes transactionalCall, so a failed account or
            // bet update stops the rest of settlement.
            transactionService.transactionalCall(() -> {
                // 保存结果
                String resultJson = jsonResult(dragon, tiger, result);
                // The drawn cards and the outcome are stored as LhdResult JSON;
                // buildHistoryListInfo later reads the result field back through getLhdResult.
                ycGameService.createGameResult(uuid, resultJson);
                // 先按照用户排序
                gameExtModels.sort(Comparator.comparing(YcGameModel::getUserId));
                for (YcGameExtModel ycGameExtModel : gameExtModels) {
                    Long betUserId = ycGameExtModel.getUserId();
                    String betCash = ycGameExtModel.getBetCash();
                    String choose = ycGameExtModel.getChoose();
                    // 系统抽水2%
                    YcResultStatus resultStatus;
                    String moneyTransfer;
                    // A bet with no choice is refunded: status REVERT and the whole stake is
                    // credited back.
                    if (StringUtils.isBlank(choose)) {
                        resultStatus = YcResultStatus.REVERT;
                        moneyTransfer = betCash;
                    } else if (result.equals(choose)) {
                        resultStatus = YcResultStatus.WIN;
                        // The stake times the choice's multiplier goes through discountMoney with
                        // rate 0.02, and the left value of the returned pair is the payout; a 10
                        // stake on dragon starts from 20 before the cut.
                        moneyTransfer = MoneyUtils.discountMoney(MoneyUtils.multiplyDecimal(betCash, multiMap.get(choose)), "0.02").getLeft();

                        // 观察连赢5次,触发奖励
                        int count = ycGameService.queryConsecutiveWinCount(betUserId, gameType().getType(), 5);
                        // When the query reports at least five consecutive wins for this user and
                        // game type, an extra bonus is added: the same stake-times-multiplier
                        // product passed through discountMoney with rate 0.5. It is credited
                        // together with the payout and kept in bonusMap for the bonus reply.
                        if (count >= 5) {
                            String bonus = MoneyUtils.discountMoney(MoneyUtils.multiplyDecimal(betCash, multiMap.get(choose)), "0.5").getLeft();
                            bonusMap.put(betUserId, bonus);
                            moneyTransfer = MoneyUtils.add(moneyTransfer, bonus);
                        }
                    } else {
                        // lose
                        resultStatus = YcResultStatus.LOSE;
                        // On a loss the stake is recorded as moneyTransfer for display, and the
                        // balance is left unchanged.
                        moneyTransfer = betCash;
                    }

                    // lose, 无需更新金额
                    if (resultStatus == YcResultStatus.REVERT || resultStatus == YcResultStatus.WIN) {
                        // revert、win
                        AccountModel accountModel = accountService.queryAccount(betUserId);
                        // The old balance is passed along with the new one; a false result throws
                        // and ends settlement.
                        String oldCash = accountModel.getCash();
                        String newCash = MoneyUtils.add(oldCash, moneyTransfer);
                        if (!accountService.updateAccount(betUserId, newCash, oldCash)) {
                            throw new RuntimeException("更新用户账户失败");
                        }
                    }

                    // Play counters are updated for every status, including REVERT.
                    updatePlayCount(betUserId, resultStatus);

                    // Stores the status and amount on this user's bet row; buildUserEndListInfo
                    // later reads them back from there.
                    if (!ycGameService.endGame(betUserId, uuid, resultStatus, moneyTransfer)) {
                        throw new RuntimeException("结束yc game bet失败");
                    }
                }

                // 更新游戏状态
                if (!gameService.endGame(uuid)) {
                    throw new RuntimeException("结束yc game失败");
                }

                // 更新消息
                RetryUtil.executeWithDefaultRetry(() -> {
                    // The message edit runs inside the lock and the transaction, and is retried by
                    // RetryUtil.
                    sender.editAsync(buildEditMessageForEnd(chatId, messageId, uuid, dragon, tiger, result));
                });

                sendReplyToEndGame(chatId, messageId, uuid);

                sendBounsReplyToEndGame(chatId, messageId, bonusMap, uuid);
            });
        });

        // 群活动
        sendGameActivity(chatId, messageId, uuid);
    }

    /**
     * Reloads all bets for the uuid from storage so the text shows the statuses and amounts
     * written during settlement. An empty list fails Preconditions with IllegalArgumentException.
     */
    private EditMessageText buildEditMessageForEnd(long chatId, int messageId, String uuidStr, String dragon, String tiger, String result) {
        List<YcGameExtModel> gameModels = ycGameService.listAllByUuid(uuidStr);
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(gameModels), "下注信息为空");
        // 按照下注id排序
        gameModels.sort(Comparator.comparing(YcGameModel::getId));
        EditMessageText editMessageText = new EditMessageText();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);

        Locale lang = getLang(uuidStr);

        String userEndListInfo = buildUserEndListInfo(gameModels, lang);
        List<YcResultModel> ycResultModels;
        // History is drawn from all chats or only this chat, depending on the system config; size
        // counts the results actually returned.
        if (sysConfigService.useGlobalHistory()) {
            ycResultModels = ycGameService.chooseLatestBetResult(gameType().getType(), getResultLimit());
        } else {
            ycResultModels = ycGameService.chooseLatestBetResult(gameType().getType(), chatId, getResultLimit());
        }
        int size = CollectionUtils.isEmpty(ycResultModels) ? 0 : ycResultModels.size();
        String resultsString = buildHistoryListInfo(ycResultModels, lang);
        // Shows each side's label and icon with its card, for example Dragon (K) VS Tiger (A).
        String cardInfo = translate("龙", lang) + iconMap.get("龙") + " (" + dragon + ")   VS   " + translate("虎", lang) + iconMap.get("虎") + " (" + tiger + ")";
        String cardResult = translate(result, lang) + iconMap.get(result);

        StringBuilder sb = new StringBuilder();
        sb.append(String.format(I18nUtils.getMessage(LanCode.PLAYER_HAND_FACE_TEMPLATE, lang), cardInfo)).append("\n");
        sb.append(I18nUtils.getMessage(LanCode.RESULT, lang)).append(cardResult).append("\n");
        // END_TEMPLATE is filled in this order: game name, cards and result, player list, history
        // count, history rows, advertise link.
        String newText = String.format(I18nUtils.getMessage(LanCode.END_TEMPLATE, lang), chineseName(lang),
                sb, userEndListInfo, size, resultsString, getAdvertiseLink(lang));

        editMessageText.setText(newText);
        editMessageText.setParseMode("HTML");
        editMessageText.setDisableWebPagePreview(disableWebPreview);
        editMessageText.setReplyMarkup(buildEndKeyBord(lang));
        return editMessageText;
    }

    /**
     * Each player gets one line. The amounts are the moneyTransfer values written by endGame, so a
     * loss shows the stake struck through with a minus sign, while a win or a refund shows the
     * credited amount with a plus sign.
     */
    private String buildUserEndListInfo(List<YcGameExtModel> gameModels, Locale locale) {
        StringBuilder sb = new StringBuilder();
        // 下注信息model
        for (YcGameExtModel gameModel : gameModels) {
            Long userId = gameModel.getUserId();
            String firstName = StringUtils.defaultString(gameModel.getFirstName(), "");
            String lastName = StringUtils.defaultString(gameModel.getLastName(), "");
            String title = gameModel.getTitle();
            // A player without a stored title gets one derived from their cached account balance
            // through SystemTitle.
            if (StringUtils.isBlank(title)) {
                // 等级
                AccountModel accountModel = accountService.queryAccountWithCache(userId);
                title = SystemTitle.getTitle(accountModel.getCash());
            }
            // Names and title are escaped because the message is sent with HTML parse mode.
            firstName = TgHtmlUtil.htmlEscape(firstName);
            lastName = TgHtmlUtil.htmlEscape(lastName);
            title = TgHtmlUtil.htmlEscape(title);
            String chooseValue = gameModel.getChoose();
            String choose = "";
            if (StringUtils.isNotBlank(chooseValue)) {
                // A stored choice may hold several comma-separated words; each is mapped to its
                // icon and joined with spaces.
                String[] split = StringUtils.split(chooseValue, ",");
                choose = Arrays.stream(split).map(iconMap::get).collect(Collectors.joining(" "));
            }
            String moneyTransfer = gameModel.getMoneyTransfer();
            YcResultStatus resultStatus = YcResultStatus.fromCode(gameModel.getResultStatus());
            if (YcResultStatus.LOSE == resultStatus) {
                sb.append(String.format("【%s】%s %s：%s <b>%s</b> <del>-$%s</del>\n", "<a href=\"" + gameLink + "\">" + title + "</a>", firstName, lastName, choose, resultStatus.getDesc(locale), MoneyUtils.formatMoney(moneyTransfer)));
            } else {
                sb.append(String.format("【%s】%s %s：%s <b>%s</b> +$%s\n", "<a href=\"" + gameLink + "\">" + title + "</a>", firstName, lastName, choose, resultStatus.getDesc(locale), MoneyUtils.formatMoney(moneyTransfer)));
            }
        }
        return sb.toString();
    }

    /**
     * Builds the JSON saved as the game result, which holds both cards and the result word.
     */
    private String jsonResult(String dragonCard, String tigerCard, String result) {
        LhdResult lhdResult = new LhdResult();
        lhdResult.setDragon(dragonCard);
        lhdResult.setTiger(tigerCard);
        lhdResult.setResult(result);
        return GsonUtils.toJsonString(lhdResult);
    }

    /**
     * 构建用户选择的内容
     */
    @Override
    protected String buildUserChooseListInfo(List<YcGameExtModel> gameModels, Locale locale) {
        // Builds the live list shown while betting: one COMMON_TITLE line per bet, followed by the
        // player's translated choice or a not-selected marker.
        StringBuilder sb = new StringBuilder();
        for (YcGameExtModel gameModel : gameModels) {
            Long userId = gameModel.getUserId();
            String firstName = StringUtils.defaultString(gameModel.getFirstName(), "");
            String lastName = StringUtils.defaultString(gameModel.getLastName(), "");
            String title = gameModel.getTitle();
            if (StringUtils.isBlank(title)) {
                // 等级
                AccountModel accountModel = accountService.queryAccountWithCache(userId);
                title = SystemTitle.getTitle(accountModel.getCash());
            }
            firstName = TgHtmlUtil.htmlEscape(firstName);
            lastName = TgHtmlUtil.htmlEscape(lastName);
            title = TgHtmlUtil.htmlEscape(title);
            String choose = gameModel.getChoose();
            sb.append(String.format(I18nUtils.getMessage(LanCode.COMMON_TITLE, locale), gameLink, title, firstName, lastName) + translateFromChoose(choose, locale)).append("\n");
        }

        return sb.toString();
    }

    /**
     * 将选择转换成显示文本
     */
    private String translateFromChoose(String choose, Locale locale) {
        // Blank means the player has joined but not picked a side yet.
        if (StringUtils.isBlank(choose)) {
            return "\uD83D\uDD52 " + I18nUtils.getMessage(LanCode.NOT_SELECTED, locale);
        }
        return "✅ " + translate(choose, locale) + " " + iconMap.get(choose);
    }

    private String translate(String choose, Locale locale) {
        // A blank choice yields an empty label, so no lanCodeMap lookup is made.
        if (StringUtils.isBlank(choose)) {
            return "";
        }

        return I18nUtils.getMessage(lanCodeMap.get(choose), locale);
    }

    /**
     * 构建游戏历史结果
     */
    @Override
    protected String buildHistoryListInfo(List<YcResultModel> ycResultModels, Locale locale) {
        String resultsString = "";

        // With no results the method returns an empty string.
        if (CollectionUtils.isNotEmpty(ycResultModels)) {
            // Sorted by id so the markers read from the oldest result to the newest.
            ycResultModels.sort(Comparator.comparing(YcResultModel::getId));
            List<String> results = ycResultModels.stream().map(x -> x.getLhdResult().getResult()).collect(Collectors.toList());
            StringBuilder sb = new StringBuilder();

            List<LanCode> evenList = Lists.newArrayList(LanCode.DRAGON, LanCode.TIGER);
            // Builds one row for dragon and one for tiger; there is no separate draw row. Each
            // result is compared with the row's getMessage() text: ● when it contains that text, ◎
            // when it contains the draw text, ○ otherwise. The icon lookup also uses getMessage()
            // as the iconMap key.
            evenList.forEach(lanCode -> sb.append(iconMap.get(lanCode.getMessage())).append(": ")
                    .append(results.stream().map(list -> list.contains(lanCode.getMessage()) ? "●" : list.contains(LanCode.DRAW.getMessage()) ? "◎" : "○").collect(Collectors.joining(" ")))
                    .append("\n"));
            // Strips the newline after the tiger row; the list is not empty here, so two rows have
            // been appended.
            sb.deleteCharAt(sb.length() - 1);
            resultsString = sb.toString();
        }

        return resultsString;
    }

    @Override
    protected InlineKeyboardMarkup buildChooseKeyBord(String uuid, Locale locale) {
        // The first row holds the three bet buttons, each labelled with the localized word plus
        // the button's name and tied to the game uuid. The second row holds the settle button.
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        rowsInline.add(createButtonRow(
                ButtonMsg.LHD_DRAGON.generatePairWithUuid(I18nUtils.getMessage(LanCode.DRAGON, locale) + ButtonMsg.LHD_DRAGON.getName(), uuid),
                ButtonMsg.LHD_TIGER.generatePairWithUuid(I18nUtils.getMessage(LanCode.TIGER, locale) + ButtonMsg.LHD_TIGER.getName(), uuid),
                ButtonMsg.LHD_EVEN.generatePairWithUuid(I18nUtils.getMessage(LanCode.DRAW, locale) + ButtonMsg.LHD_EVEN.getName(), uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.END_GAME.generatePair(ButtonMsg.END_GAME.getName() + I18nUtils.getMessage(LanCode.SETTLE_GAME, locale), uuid)
        ));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    @Override
    protected ButtonMsg chooseButton() {
        return ButtonMsg.LHD_DRAGON;
    }

    @Override
    protected GameType gameType() {
        // This type is passed to the consecutive-win query and to both history queries.
        return GameType.LHD;
    }

}

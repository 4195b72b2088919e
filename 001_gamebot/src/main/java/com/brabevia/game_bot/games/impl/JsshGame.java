/*
 * Runs a big/small dice game in a group chat on top of the shared group-game base class: the base
 * class drives the game, and this class supplies the roll, the settlement, the keyboards and the
 * message text. On settlement endGame rolls one die, where 4 to 6 counts as 大 and 1 to 3 as 小.
 * Under the per-uuid lock and one transaction it stores the roll, pays or refunds each bet, closes
 * the bets and the game, and rewrites the game message. The text builders render bets in Telegram
 * HTML and read player names, titles and the history from the services the base class holds.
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
import com.brabevia.game_bot.models.result.ShResult;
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
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.updatingmessages.EditMessageText;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardButton;

@Component
public class JsshGame extends BaseGameOnGroup implements Game {


    @Override
    protected void endGame(String uuid, List<YcGameExtModel> gameExtModels, Update update) {
        // Both ids come from the callback query, so this runs only for a button press on the game
        // message; the message it names is the one edited at the end.
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        Integer messageId = update.getCallbackQuery().getMessage().getMessageId();

        // The roll and its side are fixed before the lock is taken. A caller that then finds the
        // game already ended throws its roll away.
        int random = getRandomItem();
        String result = random >= 4 ? "大" : "小";

        GameLock.syncCall(uuid, () -> {
            // Re-checked inside the lock so that two settle requests for one uuid cannot pay out
            // twice. The return leaves only the lambda, so sendGameActivity below still runs.
            if (isUuidEnd(uuid)) {
                return;
            }

            //开始结算
            transactionService.transactionalCall(() -> {
                String resultJson = jsonResult(random);
                ycGameService.createGameResult(uuid, resultJson);

                // Sorting by user id gives the account updates a fixed order from one settlement
                // to the next.
                gameExtModels.sort(Comparator.comparing(YcGameModel::getUserId));
                for (YcGameExtModel ycGameExtModel : gameExtModels) {
                    Long betUserId = ycGameExtModel.getUserId();
                    String betCash = ycGameExtModel.getBetCash();
                    String choose = ycGameExtModel.getChoose();
                    YcResultStatus resultStatus;
                    String moneyTransfer;
                    // A bet with no side picked is refunded its stake (REVERT), whatever the roll
                    // was.
                    if (StringUtils.isBlank(choose)) {
                        resultStatus = YcResultStatus.REVERT;
                        moneyTransfer = betCash;
                    } else if (result.equals(choose)) {
                        resultStatus = YcResultStatus.WIN;
                        // A winner's amount is the stake times 2, passed with "0.01" to
                        // MoneyUtils.discountMoney; only the left part of the returned pair is
                        // kept.
                        moneyTransfer = MoneyUtils.discountMoney(MoneyUtils.multiplyInt(betCash, "2"), "0.01").getLeft();
                    } else {
                        // A loss credits nothing here, but the stake is still recorded as the
                        // bet's moneyTransfer.
                        resultStatus = YcResultStatus.LOSE;
                        moneyTransfer = betCash;
                    }

                    if (resultStatus == YcResultStatus.REVERT || resultStatus == YcResultStatus.WIN) {
                        AccountModel accountModel = accountService.queryAccount(betUserId);
                        String oldCash = accountModel.getCash();
                        String newCash = MoneyUtils.add(oldCash, moneyTransfer);
                        // updateAccount is given the old balance as well as the new one. A false
                        // result throws, which stops the loop before any later bet is settled.
                        if (!accountService.updateAccount(betUserId, newCash, oldCash)) {
                            throw new RuntimeException("更新用户账户失败");
                        }
                    }

                    // The play count is updated for every status, refunds included.
                    updatePlayCount(betUserId, resultStatus);

                    if (!ycGameService.endGame(betUserId, uuid, resultStatus, moneyTransfer)) {
                        throw new RuntimeException("结束yc game bet失败");
                    }
                }

                if (!gameService.endGame(uuid)) {
                    throw new RuntimeException("结束yc game失败");
                }

                // The edit is retried through RetryUtil inside the transaction, after every bet
                // and the game itself have been marked ended.
                RetryUtil.executeWithDefaultRetry(() -> {
                    sender.editSync(buildEditMessageForEnd(chatId, messageId, uuid, random, result));
                });

                sendReplyToEndGame(chatId, messageId, uuid);
            });
        });

        // Called after the lock is released, on every path through this method.
        sendGameActivity(chatId, messageId, uuid);
    }

    private static int getRandomItem() {
        // Gives 1 to 6 inclusive: nextInt(6) yields 0 to 5, plus one.
        return random.nextInt(6) + 1;
    }

    @Override
    protected int getResultLimit() {
        // The number of past results shown in the history block of the end message.
        return 10;
    }

    /**
     * Builds the final text and keyboard for the game message. It needs at least one stored bet
     * for the uuid, or Preconditions throws IllegalArgumentException.
     */
    private EditMessageText buildEditMessageForEnd(long chatId, int messageId, String uuidStr, int randomSix, String result) {
        List<YcGameExtModel> gameModels = ycGameService.listAllByUuid(uuidStr);
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(gameModels), "下注信息为空");
        // Players are listed in id order, while settlement walked them in user-id order.
        gameModels.sort(Comparator.comparing(YcGameModel::getId));

        EditMessageText editMessageText = new EditMessageText();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);
        Locale lang = getLang(uuidStr);
        String userEndListInfo = buildUserEndListInfo(gameModels, lang);

        List<YcResultModel> ycResultModels;
        // A system setting decides whether the history covers all chats or only this chat.
        if (sysConfigService.useGlobalHistory()) {
            ycResultModels = ycGameService.chooseLatestBetResult(gameType().getType(), getResultLimit());
        } else {
            ycResultModels = ycGameService.chooseLatestBetResult(gameType().getType(), chatId, getResultLimit());
        }

        // A null or empty history counts as 0 results.
        int size = CollectionUtils.isEmpty(ycResultModels) ? 0 : ycResultModels.size();

        String resultsString = buildHistoryListInfo(ycResultModels, lang);

        StringBuilder stringBuilder = new StringBuilder();
        // Forms the head line, for example 🎲, the localized dice label, then "5 (" and the
        // localized big label and ")". The dice label is followed by a space.
        stringBuilder
                .append("🎲" + I18nUtils.getMessage(LanCode.DICE, lang) + " ")
                .append(randomSix).append(" (").append(translateChoose(result, lang)).append(")").append("\n");
        String headInfo = stringBuilder.toString();

        // END_TEMPLATE receives six arguments in this order: game name, head line, player results,
        // history count, history block and advertising link.
        String newText = String.format(I18nUtils.getMessage(LanCode.END_TEMPLATE, lang),
                chineseName(lang),
                headInfo,
                userEndListInfo,
                size,
                resultsString,
                getAdvertiseLink(lang));

        editMessageText.setText(newText);
        editMessageText.setParseMode("HTML");
        editMessageText.setDisableWebPagePreview(disableWebPreview);
        editMessageText.setReplyMarkup(buildEndKeyBord(lang));
        return editMessageText;
    }

    /**
     * Writes one line per bet. The title, first name and last name are HTML-escaped because the
     * text is sent with the HTML parse mode.
     */
    private String buildUserEndListInfo(List<YcGameExtModel> gameModels, Locale locale) {
        StringBuilder sb = new StringBuilder();
        for (YcGameExtModel gameModel : gameModels) {
            Long userId = gameModel.getUserId();
            String firstName = StringUtils.defaultString(gameModel.getFirstName(), "");
            String lastName = StringUtils.defaultString(gameModel.getLastName(), "");
            String title = gameModel.getTitle();
            // With no stored title, one is worked out from the player's current cash via the
            // cached account lookup.
            if (StringUtils.isBlank(title)) {
                AccountModel accountModel = accountService.queryAccountWithCache(userId);
                title = SystemTitle.getTitle(accountModel.getCash());
            }
            firstName = TgHtmlUtil.htmlEscape(firstName);
            lastName = TgHtmlUtil.htmlEscape(lastName);
            title = TgHtmlUtil.htmlEscape(title);

            String choose = translateChoose(gameModel.getChoose(), locale);
            String moneyTransfer = gameModel.getMoneyTransfer();
            YcResultStatus resultStatus = YcResultStatus.fromCode(gameModel.getResultStatus());
            // Only losses get a struck-through minus amount. WIN and REVERT both print a plus
            // amount, so a refund shows as +$stake.
            if (YcResultStatus.LOSE == resultStatus) {
                sb.append(String.format("【%s】%s %s：%s <b>%s</b> <del>-$%s</del>\n", "<a href=\"" + gameLink + "\">" + title + "</a>", firstName, lastName, choose, resultStatus.getDesc(locale), MoneyUtils.formatMoney(moneyTransfer)));
            } else {
                sb.append(String.format("【%s】%s %s：%s <b>%s</b> +$%s\n", "<a href=\"" + gameLink + "\">" + title + "</a>", firstName, lastName, choose, resultStatus.getDesc(locale), MoneyUtils.formatMoney(moneyTransfer)));
            }
        }
        return sb.toString();
    }

    /**
     * Stores the die face as a string in ShResult. buildHistoryListInfo later reads it back with
     * Integer.valueOf.
     */
    private String jsonResult(int result) {
        ShResult resultObj = new ShResult();
        resultObj.setResult(result + "");
        return GsonUtils.toJsonString(resultObj);
    }

    @Override
    protected String buildUserChooseListInfo(List<YcGameExtModel> gameModels, Locale locale) {
        StringBuilder sb = new StringBuilder();
        for (YcGameExtModel gameModel : gameModels) {
            Long userId = gameModel.getUserId();
            String firstName = StringUtils.defaultString(gameModel.getFirstName(), "");
            String lastName = StringUtils.defaultString(gameModel.getLastName(), "");
            String title = gameModel.getTitle();
            if (StringUtils.isBlank(title)) {
                AccountModel accountModel = accountService.queryAccountWithCache(userId);
                title = SystemTitle.getTitle(accountModel.getCash());
            }
            firstName = TgHtmlUtil.htmlEscape(firstName);
            lastName = TgHtmlUtil.htmlEscape(lastName);
            title = TgHtmlUtil.htmlEscape(title);

            String choose = gameModel.getChoose();
            sb.append(String.format(I18nUtils.getMessage(LanCode.COMMON_TITLE, locale), gameLink, title, firstName, lastName)).append(translateFromChoose(choose, locale));
        }
        sb.append("\n");
        return sb.toString();
    }

    private String translateFromChoose(String choose, Locale locale) {
        // A player who has not picked yet gets a clock mark, and one who has gets a check mark and
        // the localized side.
        if (StringUtils.isBlank(choose)) {
            return "🕒 " + I18nUtils.getMessage(LanCode.NOT_SELECTED, locale);
        } else {
            return "✅ " + translateChoose(choose, locale);
        }
    }

    /**
     * Maps the stored choice strings 大 and 小 to their localized labels. Choice values are looked
     * up here as they are.
     */
    private static Map<String, LanCode> lanCodeMap = new HashMap<String, LanCode>() {{
        put("大", LanCode.LUCKY_BIG);
        put("小", LanCode.LUCKY_SMALL);
    }};

    private String translateChoose(String choose, Locale locale) {
        // A blank choice renders as the localized "not selected" text wrapped by
        // TgHtmlUtil.wrapWithBracelet.
        if (StringUtils.isBlank(choose)) {
            return TgHtmlUtil.wrapWithBracelet(I18nUtils.getMessage(LanCode.NOT_SELECTED, locale));
        } else {
            return I18nUtils.getMessage(lanCodeMap.get(choose), locale);
        }
    }

    @Override
    protected String buildHistoryListInfo(List<YcResultModel> ycResultModels, Locale locale) {
        // Returns an empty string for a null or empty history. The sort works on the caller's list
        // itself.
        String resultsString = "";
        if (CollectionUtils.isNotEmpty(ycResultModels)) {
            ycResultModels.sort(Comparator.comparing(YcResultModel::getId));
            // The first line lists the die faces in id order separated by spaces, for example "2
            // 5".
            resultsString = ycResultModels.stream().map(x -> x.getShResult().getResult()).collect(Collectors.joining(" "));
            List<Integer> numList = ycResultModels.stream().map(x -> Integer.valueOf(x.getShResult().getResult())).collect(Collectors.toList());
            StringBuilder sb = new StringBuilder();
            sb.append(resultsString).append("\n");
            sb.append("-----").append("\n");
            // After a "-----" line, it adds one row for the big label and one for the small label.
            // Each face is bucketed as 大 (4 or more) or 小 and compared with lanCode.getMessage(),
            // giving a filled square on a match and a hollow one otherwise. For faces 2 and 5 the
            // buckets are 小 and 大.
            Lists.newArrayList(LanCode.LUCKY_BIG, LanCode.LUCKY_SMALL).forEach(lanCode -> {
                sb.append(I18nUtils.getMessage(lanCode, locale)).append(": ")
                        .append(numList.stream().map(num -> {
                            String content = num >= 4 ? "大" : "小";
                            return content.equals(lanCode.getMessage()) ? "▪️" : "▫️";
                        }).collect(Collectors.joining(" ")))
                        .append("\n");
            });
            // Drops the newline left after the last row, so the block ends without a line break.
            sb.deleteCharAt(sb.length() - 1);
            resultsString = sb.toString();
        }
        return resultsString;
    }

    @Override
    protected InlineKeyboardMarkup buildChooseKeyBord(String uuid, Locale locale) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        rowsInline.add(createButtonRow(ButtonMsg.SH_BIG.generatePairWithUuid(I18nUtils.getMessage(LanCode.LUCKY_BIG, locale), uuid),
                ButtonMsg.SH_SMALL.generatePairWithUuid(I18nUtils.getMessage(LanCode.LUCKY_SMALL, locale), uuid)));
        rowsInline.add(createButtonRow(
                ButtonMsg.END_GAME.generatePair(ButtonMsg.END_GAME.getName() + I18nUtils.getMessage(LanCode.SETTLE_GAME, locale), uuid)));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    @Override
    protected Long timeSpanOfStart() {
        return 1000L;
    }

    @Override
    protected Long timeSpanOfEnd() {
        return 1000L;
    }

    @Override
    protected InlineKeyboardMarkup buildCommonKeyBord(String uuid, Locale locale) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        rowsInline.add(createButtonRow(ButtonMsg.FIVE_PERCENT.generatePairWithUuid(uuid),
                ButtonMsg.TEN_PERCENT.generatePairWithUuid(uuid),
                ButtonMsg.TWENTY_PERCENT.generatePairWithUuid(uuid),
                ButtonMsg.THIRTY_PERCENT.generatePairWithUuid(uuid),
                ButtonMsg.FORTY_PERCENT.generatePairWithUuid(uuid),
                ButtonMsg.FIFTY_PERCENT.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.SIXTY_PERCENT.generatePairWithUuid(uuid),
                ButtonMsg.SEVENTY_PERCENT.generatePairWithUuid(uuid),
                ButtonMsg.EIGHTY_PERCENT.generatePairWithUuid(uuid),
                ButtonMsg.NINETY_PERCENT.generatePairWithUuid(uuid),
                ButtonMsg.NINETY_FIVE_PERCENT.generatePairWithUuid(uuid),
                ButtonMsg.SHOW_HAND.generatePairWithUuid(ButtonMsg.SHOW_HAND.getName() + I18nUtils.getMessage(LanCode.ALL_IN, locale), uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.START_GAME.generatePair(ButtonMsg.START_GAME.getName() + I18nUtils.getMessage(LanCode.START_GAME, locale), uuid),
                ButtonMsg.CHECK_BALANCE.generatePairWithName(ButtonMsg.CHECK_BALANCE.getName() + I18nUtils.getMessage(LanCode.CHECK_BALANCE, locale)),
                ButtonMsg.SIGN_MONEY.generatePairWithName(ButtonMsg.SIGN_MONEY.getName() + I18nUtils.getMessage(LanCode.SIGN_MONEY, locale))));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    @Override
    protected ButtonMsg chooseButton() {
        return ButtonMsg.SH_SMALL;
    }

    @Override
    protected GameType gameType() {
        return GameType.JSSH;
    }

    @Override
    protected String chineseName(Locale locale) {
        // The base game name with ￥ appended, in every locale.
        return super.chineseName(locale) + "￥";
    }
}

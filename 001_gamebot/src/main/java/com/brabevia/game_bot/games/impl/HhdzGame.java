/*
 * Runs a group suit-betting round on Telegram: players pick one of four suits or the joker, and at
 * settlement a suit and a card are drawn, then each bet is paid, refunded or marked lost, and the
 * round message is rewritten with the result. endGame settles the round under a per-round lock and
 * inside one transactional call. In that call it saves the result JSON, credits accounts, closes
 * each bet and the round, and only then edits the message. The builders below render player lines,
 * the choice keyboard and the recent-results strip. Every builder uses the same Chinese type keys,
 * which the icon, multiplier and language-code maps share; services, sender and random source are
 * inherited.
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
import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.models.AccountModel;
import com.brabevia.game_bot.models.YcGameExtModel;
import com.brabevia.game_bot.models.YcGameModel;
import com.brabevia.game_bot.models.YcResultModel;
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
public class HhdzGame extends BaseGameOnGroup implements Game {

    /**
     * The draw keys; a stored choice or result must be one of these strings, or the map lookups
     * below return null.
     */
    private static List<String> types = Lists.newArrayList("红桃", "梅花", "黑桃", "方片", "王");

    /**
     * Icon per type key, used in player lines, the result header and the history strip.
     */
    private Map<String, String> nameToIconMap = new HashMap<String, String>() {{
        put("红桃", "❤️"); // 红桃
        put("梅花", "♣️"); // 梅花
        put("黑桃", "♠️"); // 黑桃
        put("方片", "♦️"); // 方片
        put("王", "\uD83C\uDCCF"); // 王
    }};

    /**
     * Payout multiple per type key, applied to the bet on a win; the keyboard labels repeat 4 and
     * 8 as literals, so a change here must be mirrored in buildChooseKeyBord.
     */
    private Map<String, Integer> multiplies = new HashMap<String, Integer>() {{
        put("红桃", 4);
        put("梅花", 4);
        put("黑桃", 4);
        put("方片", 4);
        put("王", 8);
    }};

    /**
     * Language code per type key, used to show a localized name for both the drawn type and each
     * player's choice.
     */
    private Map<String, LanCode> lanCodeMap = new HashMap<String, LanCode>() {{
        put("红桃", LanCode.HEARTS);
        put("梅花", LanCode.CLUBS);
        put("黑桃", LanCode.SPADES);
        put("方片", LanCode.DIAMONDS);
        put("王", LanCode.JOKER);
    }};

    /**
     * 王 pays 8 where a suit pays 4, so it is drawn half as often: 1 in 9, and 2 in 9 for each
     * suit (王 is the last of types).
     */
    public static String randomGetType() {
        return types.get(random.nextInt(types.size() * 2 - 1) / 2);
    }


    @Override
    protected void endGame(String uuid, List<YcGameExtModel> gameExtModels, Update update) {
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        Integer messageId = update.getCallbackQuery().getMessage().getMessageId();
        // The card and the suit are drawn before the lock is taken, so a call that finds the round
        // already ended simply discards them.
        String poker = randomGetPoker();
        String type = randomGetType();
        // isUuidEnd is checked under the per-round lock, so when two settlement callbacks race,
        // only the first writes a result and pays out; the second returns early.
        GameLock.syncCall(uuid, () -> {
            //游戏已经结束, 则不再处理
            if (isUuidEnd(uuid)) {
                return;
            }
            // Each failure inside this call throws a RuntimeException, which stops the loop and
            // leaves transactionalCall, so bets after the failing one are not settled.
            transactionService.transactionalCall(() -> {
                //在事务中生成并保存本局结果
                String resultJson = jsonResult(poker, type);
                ycGameService.createGameResult(uuid, resultJson);

                //按用户ID升序排列
                gameExtModels.sort(Comparator.comparing(YcGameModel::getUserId));

                //批量循环更新用户账户
                for (YcGameExtModel ycGameExtModel : gameExtModels) {
                    Long betUserId = ycGameExtModel.getUserId();
                    String betCash = ycGameExtModel.getBetCash();
                    String choose = ycGameExtModel.getChoose();
                    YcResultStatus resultStatus;
                    String moneyTransfer;
                    //没选择, 则退还下注的全部资金
                    if (StringUtils.isBlank(choose)) {
                        resultStatus = YcResultStatus.REVERT;
                        moneyTransfer = betCash;
                    } else if (type.equals(choose)) {
                        Integer multiply = multiplies.get(choose);
                        resultStatus = YcResultStatus.WIN;
                        //要打折
                        moneyTransfer = MoneyUtils.discountMoney(MoneyUtils.multiplyInt(betCash, String.valueOf(multiply)), "0.05").getLeft();
                    } else {
                        // A loss credits nothing here; betCash is still recorded as the transfer
                        // so the end list can show it struck through.
                        resultStatus = YcResultStatus.LOSE;
                        moneyTransfer = betCash;
                    }

                    if (resultStatus == YcResultStatus.REVERT || resultStatus == YcResultStatus.WIN) {//退还/赢
                        AccountModel accountModel = accountService.queryAccount(betUserId);
                        String oldCash = accountModel.getCash();
                        String newCash = MoneyUtils.add(oldCash, moneyTransfer);
                        // The old cash is passed with the new value, and a false return is treated
                        // as failure rather than retried.
                        if (!accountService.updateAccount(betUserId, newCash, oldCash)) {
                            throw new RuntimeException("更新用户账户失败");
                        }
                    }
                    updatePlayCount(betUserId, resultStatus);
                    if (!ycGameService.endGame(betUserId, uuid, resultStatus, moneyTransfer)) {
                        throw new RuntimeException("结束yc game bet失败");
                    }
                }
                //结束游戏
                if (!gameService.endGame(uuid)) {
                    throw new RuntimeException("结束yc game失败");
                }

                //编辑消息
                RetryUtil.executeWithDefaultRetry(() -> {
                    sender.editSync(buildEditMessageForEnd(chatId, messageId, uuid, type, poker));
                });

                //追加发送结束消息
                sendReplyToEndGame(chatId, messageId, uuid);
            });
        });
        // 发送活动消息
        sendGameActivity(chatId, messageId, uuid);
    }

    private EditMessageText buildEditMessageForEnd(long chatId, int messageId, String uuidStr, String randomType, String randomPoker) {
        List<YcGameExtModel> gameModels = ycGameService.listAllByUuid(uuidStr);
        // Precondition: the round has at least one bet row; an empty list throws
        // IllegalArgumentException.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(gameModels), "下注信息为空");
        // Player lines are listed in bet-id order, unlike the user-id order used for account
        // updates.
        gameModels.sort(Comparator.comparing(YcGameModel::getId));


        EditMessageText editMessageText = new EditMessageText();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);
        Locale lang = getLang(uuidStr);

        String userEndListInfo = buildUserEndListInfo(gameModels, lang);

        List<YcResultModel> ycResultModels;
        // The history strip comes either from all groups or only from this chat, depending on the
        // system config, and is capped at getResultLimit() entries.
        if (sysConfigService.useGlobalHistory()) {//使用全局历史记录
            ycResultModels = ycGameService.chooseLatestBetResult(gameType().getType(), getResultLimit());
        } else {//使用本群历史记录
            ycResultModels = ycGameService.chooseLatestBetResult(gameType().getType(), chatId, getResultLimit());
        }
        // size is the number of history entries shown, 0 when the query returns null or empty.
        int size = CollectionUtils.isEmpty(ycResultModels) ? 0 : ycResultModels.size();
        String resultsString = "";
        if (CollectionUtils.isNotEmpty(ycResultModels)) {
            //按结果ID排序, 保证历史记录从左到右按时间由远到近
            ycResultModels.sort(Comparator.comparing(YcResultModel::getId));
            resultsString = ycResultModels.stream().map(x -> x.getHhResult().getType()).map(nameToIconMap::get).collect(Collectors.joining(" "));
        }
        // Header is the result label, then the localized drawn type, its icon and the card in
        // parentheses, e.g. result label + hearts name + heart icon + " (" + card + ")".
        String headInfo = I18nUtils.getMessage(lanCodeMap.get(randomType), lang) + " " + nameToIconMap.get(randomType) + " (" + randomPoker + ")";
        headInfo = I18nUtils.getMessage(LanCode.RESULT, lang) + headInfo + "\n";

        // END_TEMPLATE's placeholders are filled in this order: game name, header, player lines,
        // history count, history icons, advertise link.
        String newText = String.format(I18nUtils.getMessage(LanCode.END_TEMPLATE, lang),
                chineseName(lang),
                headInfo,
                userEndListInfo,
                size,
                resultsString,
                getAdvertiseLink(lang)
        );
        editMessageText.setText(newText);
        editMessageText.setParseMode("HTML");
        editMessageText.setDisableWebPagePreview(disableWebPreview);
        editMessageText.setReplyMarkup(buildEndKeyBord(lang));
        return editMessageText;
    }

    /**
     * Builds one line per settled bet: linked title, name, choice, localized result and signed
     * amount.
     */
    private String buildUserEndListInfo(List<YcGameExtModel> gameModels, Locale locale) {
        StringBuilder sb = new StringBuilder();
        for (YcGameExtModel gameModel : gameModels) {
            Long userId = gameModel.getUserId();
            String firstName = StringUtils.defaultString(gameModel.getFirstName(), "");
            String lastName = StringUtils.defaultString(gameModel.getLastName(), "");
            String title = gameModel.getTitle();
            // With no stored title, one is derived from the player's current cash via the cached
            // account lookup.
            if (StringUtils.isBlank(title)) {
                AccountModel accountModel = accountService.queryAccountWithCache(userId);
                title = SystemTitle.getTitle(accountModel.getCash());
            }
            // Names and title are escaped because the message is sent with HTML parse mode.
            firstName = TgHtmlUtil.htmlEscape(firstName);
            lastName = TgHtmlUtil.htmlEscape(lastName);
            title = TgHtmlUtil.htmlEscape(title);
            String chooseValue = gameModel.getChoose();
            String choose = TgHtmlUtil.wrapWithBracelet(I18nUtils.getMessage(LanCode.NOT_SELECTED, locale));
            if (StringUtils.isNotBlank(chooseValue)) {
                choose = I18nUtils.getMessage(lanCodeMap.get(chooseValue), locale) + " " + nameToIconMap.get(chooseValue);
            }
            String moneyTransfer = gameModel.getMoneyTransfer();
            YcResultStatus resultStatus = YcResultStatus.fromCode(gameModel.getResultStatus());
            // LOSE shows the amount struck through with a minus sign; WIN and REVERT both show it
            // with a plus sign.
            if (YcResultStatus.LOSE == resultStatus) {
                sb.append(String.format("【%s】%s %s：%s <b>%s</b> <del>-$%s</del>\n", "<a href=\"" + gameLink + "\">" + title + "</a>", firstName, lastName, choose, resultStatus.getDesc(locale), MoneyUtils.formatMoney(moneyTransfer)));
            } else {
                sb.append(String.format("【%s】%s %s：%s <b>%s</b> +$%s\n", "<a href=\"" + gameLink + "\">" + title + "</a>", firstName, lastName, choose, resultStatus.getDesc(locale), MoneyUtils.formatMoney(moneyTransfer)));
            }
        }
        return sb.toString();
    }

    /**
     * Produces {"type":..., "poker":...}, where type is one of the types keys; this is the string
     * saved by createGameResult.
     */
    private String jsonResult(String poker, String type) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("type", type);
        jsonObject.addProperty("poker", poker);
        return jsonObject.toString();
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
            sb.append(String.format("【%s】%s %s：%s\n", "<a href=\"" + gameLink + "\">" + title + "</a>", firstName, lastName, translateFromChoose(choose, locale)));
        }
        return sb.toString();
    }

    /**
     * Blank choice gives a clock-style icon and the not-selected text; otherwise a check icon, the
     * localized name and the type icon with no space between.
     */
    private String translateFromChoose(String choose, Locale locale) {
        if (StringUtils.isBlank(choose)) {
            return "\uD83D\uDD52 " + I18nUtils.getMessage(LanCode.NOT_SELECTED, locale);
        }
        return "\u2705 " + I18nUtils.getMessage(lanCodeMap.get(choose), locale) + nameToIconMap.get(choose);
    }

    @Override
    protected String buildHistoryListInfo(List<YcResultModel> ycResultModels, Locale locale) {
        String resultsString = "";
        if (CollectionUtils.isNotEmpty(ycResultModels)) {
            //按结果ID排序, 保证历史记录从左到右按时间由远到近
            ycResultModels.sort(Comparator.comparing(YcResultModel::getId));
            resultsString = ycResultModels.stream().map(x -> x.getHhResult().getType()).map(nameToIconMap::get).collect(Collectors.joining(" "));
        }
        return resultsString;
    }

    @Override
    protected InlineKeyboardMarkup buildChooseKeyBord(String uuid, Locale locale) {
        // Layout: hearts and diamonds, then spades and clubs, then the joker alone, then the
        // settle button; the multiple is formatted into each label.
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();

        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        rowsInline.add(createButtonRow(
                ButtonMsg.HH_HEARTS.generatePairWithUuid(String.format(ButtonMsg.HH_HEARTS.getName(), String.format(I18nUtils.getMessage(LanCode.MULTIPLE_TEMPLATE, locale), 4)), uuid),
                ButtonMsg.HH_DIAMONDS.generatePairWithUuid(String.format(ButtonMsg.HH_DIAMONDS.getName(), String.format(I18nUtils.getMessage(LanCode.MULTIPLE_TEMPLATE, locale), 4)), uuid)));
        rowsInline.add(createButtonRow(
                ButtonMsg.HH_SPADES.generatePairWithUuid(String.format(ButtonMsg.HH_SPADES.getName(), String.format(I18nUtils.getMessage(LanCode.MULTIPLE_TEMPLATE, locale), 4)), uuid),
                ButtonMsg.HH_CLUBS.generatePairWithUuid(String.format(ButtonMsg.HH_CLUBS.getName(), String.format(I18nUtils.getMessage(LanCode.MULTIPLE_TEMPLATE, locale), 4)), uuid)));
        rowsInline.add(createButtonRow(
                ButtonMsg.HH_JOKERS.generatePairWithUuid(String.format(ButtonMsg.HH_JOKERS.getName(), String.format(I18nUtils.getMessage(LanCode.MULTIPLE_TEMPLATE, locale), 8)), uuid)));
        rowsInline.add(createButtonRow(
                ButtonMsg.END_GAME.generatePair(ButtonMsg.END_GAME.getName() + I18nUtils.getMessage(LanCode.SETTLE_GAME, locale), uuid)));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    @Override
    protected ButtonMsg chooseButton() {
        // Hook required by the base class; this game answers with the joker button.
        return ButtonMsg.HH_JOKERS;
    }

    @Override
    protected GameType gameType() {
        // The type from this value keys the history queries in buildEditMessageForEnd.
        return GameType.HH;
    }
}

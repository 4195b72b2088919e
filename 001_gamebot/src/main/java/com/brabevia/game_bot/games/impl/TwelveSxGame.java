/*
 * Runs one zodiac betting round in a group chat: it offers twelve animal buttons, then on
 * settlement draws one special animal and three ordinary animals, stores the draw, and pays each
 * bet. endGame draws the result and then locks on the round uuid. Inside a transaction it writes
 * the result as JSON, settles bets in ascending user id order and closes the round. It then edits
 * the group message with a per-user outcome list and a recent-results grid built from the same
 * lookup maps. The static maps all share one set of choice keys (the LanCode animal messages),
 * which is also the form used in stored bets and results.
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
import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.models.AccountModel;
import com.brabevia.game_bot.models.YcGameExtModel;
import com.brabevia.game_bot.models.YcGameModel;
import com.brabevia.game_bot.models.YcResultModel;
import com.brabevia.game_bot.utils.MoneyUtils;
import com.brabevia.game_bot.utils.RandomJudger;
import com.brabevia.game_bot.utils.RetryUtil;
import com.brabevia.game_bot.utils.SystemTitle;
import com.brabevia.game_bot.utils.TgHtmlUtil;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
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
 * 生成特码 和平码
 */
@Component
public class TwelveSxGame extends BaseGameOnGroup implements Game {
    private static final Logger log = LoggerFactory.getLogger(TwelveSxGame.class);

    /**
     * Maps each animal button's callback value to its choice key; the choice key is the form
     * stored in bets and results.
     */
    public static Map<String, String> value2NameMap = new HashMap<String, String>() {{
        put(ButtonMsg.MOUSE.getValue(), LanCode.MOUSE.getMessage());
        put(ButtonMsg.CATTLE.getValue(), LanCode.CATTLE.getMessage());
        put(ButtonMsg.TIGER.getValue(), LanCode.TIGER.getMessage());
        put(ButtonMsg.RABBIT.getValue(), LanCode.RABBIT.getMessage());
        put(ButtonMsg.DRAGON.getValue(), LanCode.DRAGON.getMessage());
        put(ButtonMsg.SNAKE.getValue(), LanCode.SNAKE.getMessage());
        put(ButtonMsg.HORSE.getValue(), LanCode.HORSE.getMessage());
        put(ButtonMsg.SHEEP.getValue(), LanCode.SHEEP.getMessage());
        put(ButtonMsg.MONKEY.getValue(), LanCode.MONKEY.getMessage());
        put(ButtonMsg.CHICKEN.getValue(), LanCode.CHICKEN.getMessage());
        put(ButtonMsg.DOG.getValue(), LanCode.DOG.getMessage());
        put(ButtonMsg.PIG.getValue(), LanCode.PIG.getMessage());
    }};

    /**
     * Maps a choice key to a second LanCode (ZI, CHOU, and so on), whose localized text fills the
     * left slot of the special-result header.
     */
    private static Map<String, LanCode> animalNameMap = new HashMap<String, LanCode>() {{
        put(LanCode.MOUSE.getMessage(), LanCode.ZI);
        put(LanCode.CATTLE.getMessage(), LanCode.CHOU);
        put(LanCode.TIGER.getMessage(), LanCode.YIN);
        put(LanCode.RABBIT.getMessage(), LanCode.MAO);
        put(LanCode.DRAGON.getMessage(), LanCode.CHEN);
        put(LanCode.SNAKE.getMessage(), LanCode.SI);
        put(LanCode.HORSE.getMessage(), LanCode.WU);
        put(LanCode.SHEEP.getMessage(), LanCode.WEI);
        put(LanCode.MONKEY.getMessage(), LanCode.SHEN);
        put(LanCode.CHICKEN.getMessage(), LanCode.YOU);
        put(LanCode.DOG.getMessage(), LanCode.XU);
        put(LanCode.PIG.getMessage(), LanCode.HAI);
    }};


    /**
     * Maps a choice key to the button's display name, used as the animal's icon in headers and
     * history rows.
     */
    private static Map<String, String> animalIconMap = new HashMap<String, String>() {{
        put(LanCode.MOUSE.getMessage(), ButtonMsg.MOUSE.getName());
        put(LanCode.CATTLE.getMessage(), ButtonMsg.CATTLE.getName());
        put(LanCode.TIGER.getMessage(), ButtonMsg.TIGER.getName());
        put(LanCode.RABBIT.getMessage(), ButtonMsg.RABBIT.getName());
        put(LanCode.DRAGON.getMessage(), ButtonMsg.DRAGON.getName());
        put(LanCode.SNAKE.getMessage(), ButtonMsg.SNAKE.getName());
        put(LanCode.HORSE.getMessage(), ButtonMsg.HORSE.getName());
        put(LanCode.SHEEP.getMessage(), ButtonMsg.SHEEP.getName());
        put(LanCode.MONKEY.getMessage(), ButtonMsg.MONKEY.getName());
        put(LanCode.CHICKEN.getMessage(), ButtonMsg.CHICKEN.getName());
        put(LanCode.DOG.getMessage(), ButtonMsg.DOG.getName());
        put(LanCode.PIG.getMessage(), ButtonMsg.PIG.getName());
    }};

    /**
     * Maps a choice key back to its own LanCode so the animal name can be localized for each
     * group's locale; a key that is not present yields null.
     */
    private static Map<String, LanCode> lanCodeMap = new HashMap<String, LanCode>() {{
        put(LanCode.MOUSE.getMessage(), LanCode.MOUSE);
        put(LanCode.CATTLE.getMessage(), LanCode.CATTLE);
        put(LanCode.TIGER.getMessage(), LanCode.TIGER);
        put(LanCode.RABBIT.getMessage(), LanCode.RABBIT);
        put(LanCode.DRAGON.getMessage(), LanCode.DRAGON);
        put(LanCode.SNAKE.getMessage(), LanCode.SNAKE);
        put(LanCode.HORSE.getMessage(), LanCode.HORSE);
        put(LanCode.SHEEP.getMessage(), LanCode.SHEEP);
        put(LanCode.MONKEY.getMessage(), LanCode.MONKEY);
        put(LanCode.CHICKEN.getMessage(), LanCode.CHICKEN);
        put(LanCode.DOG.getMessage(), LanCode.DOG);
        put(LanCode.PIG.getMessage(), LanCode.PIG);
    }};

    /**
     * Fixed row order for the history grid, from MOUSE through PIG; each grid row follows this
     * list, not the order of the results.
     */
    private static List<String> animals = Lists.newArrayList(
            LanCode.MOUSE.getMessage(), LanCode.CATTLE.getMessage(),
            LanCode.TIGER.getMessage(), LanCode.RABBIT.getMessage(),
            LanCode.DRAGON.getMessage(), LanCode.SNAKE.getMessage(),
            LanCode.HORSE.getMessage(), LanCode.SHEEP.getMessage(),
            LanCode.MONKEY.getMessage(), LanCode.CHICKEN.getMessage(),
            LanCode.DOG.getMessage(), LanCode.PIG.getMessage());

    /**
     * Renders recent results as one line of special-animal icons, a separator, then one row per
     * animal with a mark for each result. A null or empty list returns an empty string. The list
     * is sorted in place, so the caller's list order changes too.
     */
    @Override
    protected String buildHistoryListInfo(List<YcResultModel> ycResultModels, Locale locale) {
        String resultsString = "";
        if (CollectionUtils.isNotEmpty(ycResultModels)) {
            // Ascending id puts the oldest result first, so grid columns run left to right in time
            // and line up with the icon line above them.
            ycResultModels.sort(Comparator.comparing(YcResultModel::getId));
            StringBuilder sb = new StringBuilder();
            sb.append(I18nUtils.getMessage(LanCode.SPECIAL_ZODIAC, locale))
                    .append(ycResultModels.stream().map(YcResultModel::getYcSixWin).map(animalIconMap::get).collect(Collectors.joining(" ")))
                    .append("\n");
            sb.append("-----").append("\n");
            // Example: with two results whose special animals are TIGER then DOG, and where DOG's
            // ordinary animals include TIGER, the TIGER row reads "◆ ◆" and the DOG row reads "◇
            // ◆".
            for (String animal : animals) {
                sb.append(animalIconMap.get(animal)).append(" ").append(I18nUtils.getMessage(lanCodeMap.get(animal), locale)).append(": ");
                for (int i = 0; i < ycResultModels.size(); i++) {
                    YcResultModel ycResultModel = ycResultModels.get(i);
                    String ycSixWin = ycResultModel.getYcSixWin();
                    List<String> ycDoubleWins = ycResultModel.getYcDoubleWins();
                    // A result marks the animal if it was the special draw or any of the ordinary
                    // draws; repeats inside the ordinary draws still give only one mark.
                    if (animal.equals(ycSixWin) || ycDoubleWins.contains(animal)) {
                        sb.append("◆").append(" ");
                    } else {
                        sb.append("◇").append(" ");
                    }
                }
                sb.append("\n");
            }
            // Drops the newline after the last animal row so the template controls the spacing
            // that follows.
            sb.deleteCharAt(sb.length() - 1);
            resultsString = sb.toString();
        }
        return resultsString;
    }

    /**
     * Draws the result, then settles the round under a lock on its uuid. The already-ended check
     * stops a second settlement of the same round. A failed account or bet update throws out of
     * the transactional call, which stops the remaining settlement steps. The `return` inside the
     * lock only leaves the lambda, so sendGameActivity still runs after a repeat call.
     */
    @Override
    protected void endGame(String uuid, List<YcGameExtModel> ycGameExtModels, Update update) {
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        Integer messageId = update.getCallbackQuery().getMessage().getMessageId();
        // 随机生成
        Pair<ButtonMsg, List<ButtonMsg>> buttonMsgListPair = randomGenerateWithDup();
        // The draw happens before the lock, so a repeat call on an ended round still draws a
        // result and then discards it.
        ButtonMsg sixWin = buttonMsgListPair.getLeft();
        List<ButtonMsg> doubleWin = buttonMsgListPair.getRight();
        // 根据 uuid 加锁
        GameLock.syncCall(uuid, () -> {
            if (isUuidEnd(uuid)) {
                return;
            }

            // The result row, every bet's payout and status, the round close, the message edit and
            // the end reply all run inside this one transactional callback.
            transactionService.transactionalCall(() -> {
                // 数据入库
                String resultJson = jsonResult(sixWin, doubleWin);
                ycGameService.createGameResult(uuid, resultJson);
                // Sorting by user id makes account updates run in the same ascending order for
                // every round.
                ycGameExtModels.sort(Comparator.comparing(YcGameModel::getUserId));
                // 发放奖励
                for (YcGameExtModel ycGameExtModel : ycGameExtModels) {
                    Long betUserId = ycGameExtModel.getUserId();
                    String betCash = ycGameExtModel.getBetCash();
                    String choose = ycGameExtModel.getChoose();
                    YcResultStatus resultStatus;
                    String moneyTransfer;
                    // A blank choice means the user joined but never picked, so the stake is
                    // returned as REVERT.
                    if (StringUtils.isBlank(choose)) {
                        resultStatus = YcResultStatus.REVERT;
                        moneyTransfer = betCash;
                    } else {
                        // If the chosen animal is both the special draw and among the ordinary
                        // draws, the base is 8x, or 10x and 15x when it appears twice or three
                        // times. Example: a bet of 10 on X with special X and ordinary [X, X, Y]
                        // has frequency 2, so the gross is 10 x 10 = 100 before the 0.05 discount.
                        if (ButtonMsg.toAnimalChooseValue(sixWin).equals(choose) &&
                                doubleWin.contains(ButtonMsg.animalsChooseMap.get(choose))) {
                            String multi = "8";
                            int frequency = Collections.frequency(doubleWin, ButtonMsg.animalsChooseMap.get(choose));
                            if (frequency == 3) {
                                multi = "15";
                            } else if (frequency == 2) {
                                multi = "10";
                            }
                            resultStatus = YcResultStatus.WIN;
                            moneyTransfer = MoneyUtils.discountMoney(MoneyUtils.multiplyInt(betCash, multi), "0.05").getLeft();
                        } else if (ButtonMsg.toAnimalChooseValue(sixWin).equals(choose)) {
                            resultStatus = YcResultStatus.WIN;
                            moneyTransfer = MoneyUtils.discountMoney(MoneyUtils.multiplyInt(betCash, "6"), "0.05").getLeft();
                        } else if (doubleWin.contains(ButtonMsg.animalsChooseMap.get(choose))) {
                            String multi = "2";
                            int frequency = Collections.frequency(doubleWin, ButtonMsg.animalsChooseMap.get(choose));
                            if (frequency == 3) {
                                multi = "6";
                            } else if (frequency == 2) {
                                multi = "4";
                            }
                            resultStatus = YcResultStatus.WIN;
                            moneyTransfer = MoneyUtils.discountMoney(MoneyUtils.multiplyInt(betCash, multi), "0.05").getLeft();
                        } else {
                            resultStatus = YcResultStatus.LOSE;
                            moneyTransfer = betCash;
                        }
                    }
                    // Only REVERT and WIN credit the account. LOSE leaves the balance untouched
                    // and records the stake as moneyTransfer for display.
                    if (resultStatus == YcResultStatus.REVERT || resultStatus == YcResultStatus.WIN) {
                        AccountModel accountModel = accountService.queryAccount(betUserId);
                        String oldCash = accountModel.getCash();
                        String newCash = MoneyUtils.add(oldCash, moneyTransfer);
                        // The old cash is passed with the new, so the update can fail if the
                        // balance changed after it was read; a false return throws and stops
                        // settlement.
                        boolean b = accountService.updateAccount(betUserId, newCash, oldCash);
                        if (!b) {
                            throw new RuntimeException("更新用户账户失败");
                        }
                    }
                    //更新游戏数量计数器信息
                    updatePlayCount(betUserId, resultStatus);

                    // Each bet row gets its status and amount; buildUserEndListInfo later reads
                    // these back to show the outcome lines.
                    boolean b = ycGameService.endGame(betUserId, uuid, resultStatus, moneyTransfer);
                    if (!b) {
                        throw new RuntimeException("结束yc game bet失败");
                    }
                }
                // The round is closed only after every bet is settled; a false return throws.
                boolean b = gameService.endGame(uuid);
                if (!b) {
                    throw new RuntimeException("结束yc game失败");
                }
                // The edit is retried, and it runs after the bet rows are updated, because the
                // edit message reloads those rows to build the outcome list.
                RetryUtil.executeWithDefaultRetry(() -> {
                    sender.editSync(buildEditMessageForEnd(chatId, messageId, uuid, sixWin, doubleWin));
                });
                sendReplyToEndGame(chatId, messageId, uuid);
            });
        });
        // Runs outside the lock, and also when the round had already ended.
        sendGameActivity(chatId, messageId, uuid);
    }

    /**
     * Builds the final group message. It reloads all bets for the uuid, sorted by id (join order),
     * so the outcome lines show the amounts written during settlement. It adds the drawn animals
     * and the history grid, and fills END_TEMPLATE with game name, result headers, user list,
     * history count, history and advert link.
     */
    private EditMessageText buildEditMessageForEnd(long chatId, int messageId, String uuidStr, ButtonMsg sixWin,
                                                   List<ButtonMsg> doubleWins) {
        List<YcGameExtModel> gameModels = ycGameService.listAllByUuid(uuidStr);
        // With no bets for the uuid, Guava throws IllegalArgumentException and no edit is built.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(gameModels), "下注信息为空");
        gameModels.sort(Comparator.comparing(YcGameModel::getId));
        EditMessageText editMessageText = new EditMessageText();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);
        Locale lang = this.getLang(uuidStr);
        String userEndListInfo = buildUserEndListInfo(gameModels, lang);
        List<YcResultModel> ycResultModels;
        // History covers up to getResultLimit results, taken from all chats when the global flag
        // is on, otherwise from this chat only.
        if (sysConfigService.useGlobalHistory()) {
            ycResultModels = ycGameService.chooseLatestBetResult(gameType().getType(), getResultLimit());
        } else {
            ycResultModels = ycGameService.chooseLatestBetResult(gameType().getType(), chatId, getResultLimit());
        }
        // The count shown in the template is the number of results actually returned, which may be
        // fewer than the limit.
        int size = CollectionUtils.isEmpty(ycResultModels) ? 0 : ycResultModels.size();
        String resultsString = buildHistoryListInfo(ycResultModels, lang);

        // The special header takes two parts: the animalNameMap text on the left, and icon plus
        // localized animal name on the right.
        String sixWinLeft = I18nUtils.getMessage(animalNameMap.get(ButtonMsg.toAnimalChooseValue(sixWin)), lang);
        String sixWinRight = animalIconMap.get(ButtonMsg.toAnimalChooseValue(sixWin)) + I18nUtils.getMessage(lanCodeMap.get(ButtonMsg.toAnimalChooseValue(sixWin)), lang);
        String doubles = doubleWins.stream().map(x -> animalIconMap.get(ButtonMsg.toAnimalChooseValue(x)) + I18nUtils.getMessage(lanCodeMap.get(ButtonMsg.toAnimalChooseValue(x)), lang)).collect(Collectors.joining(" "));

        StringBuilder animalHeaders = new StringBuilder();
        // The special and ordinary headers are joined with no separator, so any spacing must come
        // from the two templates.
        animalHeaders.append(String.format(I18nUtils.getMessage(LanCode.SPECIAL_ZODIAC_TEMPLATE, lang), sixWinLeft, sixWinRight));
        animalHeaders.append(String.format(I18nUtils.getMessage(LanCode.NORMAL_ZODIAC_TEMPLATE, lang),  doubles));

        // The argument order must match the placeholders of END_TEMPLATE.
        String newText = String.format(I18nUtils.getMessage(LanCode.END_TEMPLATE, lang),
                chineseName(lang), animalHeaders, userEndListInfo, size, resultsString, getAdvertiseLink(lang));

        editMessageText.setText(newText);
        editMessageText.setParseMode("HTML");
        editMessageText.setDisableWebPagePreview(disableWebPreview);
        editMessageText.setReplyMarkup(buildEndKeyBord(lang));
        return editMessageText;
    }


    /**
     * Formats one line per bet with a linked title, the user's name, the chosen animal, the
     * localized status and the amount. Bets with no choice show an empty choice.
     */
    private String buildUserEndListInfo(List<YcGameExtModel> gameModels, Locale locale) {
        StringBuilder sb = new StringBuilder();
        for (YcGameExtModel gameModel : gameModels) {
            Long userId = gameModel.getUserId();
            String firstName = StringUtils.defaultString(gameModel.getFirstName(), "");
            String lastName = StringUtils.defaultString(gameModel.getLastName(), "");
            String title = gameModel.getTitle();
            // With no stored title, one is derived from the user's current cash through the cached
            // account lookup.
            if (StringUtils.isBlank(title)) {
                AccountModel accountModel = accountService.queryAccountWithCache(userId);
                title = SystemTitle.getTitle(accountModel.getCash());
            }
            // Escaping is needed because the message is sent with HTML parse mode; unescaped names
            // could break the markup.
            firstName = TgHtmlUtil.htmlEscape(firstName);
            lastName = TgHtmlUtil.htmlEscape(lastName);
            title = TgHtmlUtil.htmlEscape(title);
            String choose = StringUtils.defaultString(gameModel.getChoose(), "");
            String chooseDisplay = choose;
            if (StringUtils.isNotBlank(choose)) {
                chooseDisplay = I18nUtils.getMessage(lanCodeMap.get(choose), locale);
            }
            String moneyTransfer = gameModel.getMoneyTransfer();
            YcResultStatus resultStatus = YcResultStatus.fromCode(gameModel.getResultStatus());
            // LOSE shows the stake struck through with a minus sign; WIN and REVERT both show a
            // plus amount.
            if (YcResultStatus.LOSE == resultStatus) {
                sb.append(String.format("【%s】%s %s：%s <b>%s</b> <del>-$%s</del>\n",
                        "<a href=\"" + gameLink + "\">" + title + "</a>", firstName, lastName, chooseDisplay, resultStatus.getDesc(locale), MoneyUtils.formatMoney(moneyTransfer)));
            } else {
                sb.append(String.format("【%s】%s %s：%s <b>%s</b> +$%s\n",
                        "<a href=\"" + gameLink + "\">" + title + "</a>", firstName, lastName, chooseDisplay, resultStatus.getDesc(locale), MoneyUtils.formatMoney(moneyTransfer)));
            }
        }
        return sb.toString();
    }

    /**
     * Serializes the draw as {"six": key, "doubles": [k1, k2, k3]} using choice keys, keeping
     * repeated ordinary animals in order.
     */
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

    private Pair<ButtonMsg, List<ButtonMsg>> randomGenerate() {
        List<ButtonMsg> list = new ArrayList<>(ButtonMsg.animalsMap.values());
        Collections.shuffle(list, new SecureRandom());
        List<ButtonMsg> randomSample = list.subList(0, 4);
        return Pair.of(randomSample.get(0), Lists.newArrayList(randomSample.get(1), randomSample.get(2), randomSample.get(3)));
    }


    /**
     * Draws the special animal and three ordinary animals independently with replacement, so
     * repeats are allowed. If the four draws contain a triple or quadruple, a coin flip decides
     * whether to draw all four again. The second draw is not checked, so triples can still appear.
     */
    private Pair<ButtonMsg, List<ButtonMsg>> randomGenerateWithDup() {
        List<ButtonMsg> list = new ArrayList<>(ButtonMsg.animalsMap.values());
        Random random = new SecureRandom();
        Pair<ButtonMsg, List<ButtonMsg>> ret = Pair.of(list.get(random.nextInt(list.size())),
                Lists.newArrayList(list.get(random.nextInt(list.size())),
                        list.get(random.nextInt(list.size())),
                        list.get(random.nextInt(list.size()))));

        // RandomJudger.randomTrue(0.5) is evaluated only when the first draw has a triple or
        // quadruple, because && short-circuits.
        if (hasThreeOrFourInRow(ret) && RandomJudger.randomTrue(0.5)) {
            ret = Pair.of(list.get(random.nextInt(list.size())),
                    Lists.newArrayList(list.get(random.nextInt(list.size())),
                            list.get(random.nextInt(list.size())),
                            list.get(random.nextInt(list.size()))));
        }

        return ret;
    }

    /**
     * Counts matches over all four drawn values, special animal included, and ignores position.
     * Example: special X with ordinary [Y, X, X] makes a triple of X.
     */
    private boolean hasThreeOrFourInRow(Pair<ButtonMsg, List<ButtonMsg>> ret) {
        List<ButtonMsg> buttonMsgs = Lists.newArrayList(ret.getLeft(), ret.getRight().get(0), ret.getRight().get(1), ret.getRight().get(2));
        List<String> collect = buttonMsgs.stream().map(ButtonMsg::getValue).collect(Collectors.toList());
        // A triple that includes element 0 is caught here.
        if (Collections.frequency(collect, collect.get(0)) == 3) {
            return true;
        }
        // A triple without element 0 must be elements 1 to 3, so checking element 1 covers it.
        if (Collections.frequency(collect, collect.get(1)) == 3) {
            return true;
        }
        // Four equal values give frequency 4 for every element, so element 1 is enough to detect
        // it.
        if (Collections.frequency(collect, collect.get(1)) == 4) {
            return true;
        }
        return false;
    }

    /**
     * Lists each bettor with a linked title, their name and a pick status, for the message shown
     * while the round is open. The title fallback and escaping match the end list.
     */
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
            // The raw choice may be null or blank; translateFromChoose turns that into a "not
            // selected" label.
            String choose = gameModel.getChoose();
            sb.append(String.format("【%s】%s %s：%s\n",
                    "<a href=\"" + gameLink + "\">" + title + "</a>", firstName, lastName, translateFromChoose(choose, locale)));
        }
        return sb.toString();
    }

    /**
     * Blank choices get a clock prefix and NOT_SELECTED text; any other choice is looked up
     * through lanCodeMap and gets a check mark.
     */
    private String translateFromChoose(String choose, Locale locale) {
        if (StringUtils.isBlank(choose)) {
            return "🕒 " + I18nUtils.getMessage(LanCode.NOT_SELECTED, locale);
        } else {
            return "✅ " + I18nUtils.getMessage(lanCodeMap.get(choose), locale);
        }
    }

    /**
     * Builds three rows of four animal buttons, MOUSE through PIG, each carrying the round uuid,
     * plus a settle row built with END_GAME.generatePair.
     */
    @Override
    protected InlineKeyboardMarkup buildChooseKeyBord(String uuid, Locale locale) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        rowsInline.add(createButtonRow(
                ButtonMsg.MOUSE.generatePairWithUuid(ButtonMsg.MOUSE.getName() + I18nUtils.getMessage(LanCode.MOUSE, locale), uuid),
                ButtonMsg.CATTLE.generatePairWithUuid(ButtonMsg.CATTLE.getName() + I18nUtils.getMessage(LanCode.CATTLE, locale), uuid),
                ButtonMsg.TIGER.generatePairWithUuid(ButtonMsg.TIGER.getName() + I18nUtils.getMessage(LanCode.TIGER, locale), uuid),
                ButtonMsg.RABBIT.generatePairWithUuid(ButtonMsg.RABBIT.getName() + I18nUtils.getMessage(LanCode.RABBIT, locale), uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.DRAGON.generatePairWithUuid(ButtonMsg.DRAGON.getName() + I18nUtils.getMessage(LanCode.DRAGON, locale), uuid),
                ButtonMsg.SNAKE.generatePairWithUuid(ButtonMsg.SNAKE.getName() + I18nUtils.getMessage(LanCode.SNAKE, locale), uuid),
                ButtonMsg.HORSE.generatePairWithUuid(ButtonMsg.HORSE.getName() + I18nUtils.getMessage(LanCode.HORSE, locale), uuid),
                ButtonMsg.SHEEP.generatePairWithUuid(ButtonMsg.SHEEP.getName() + I18nUtils.getMessage(LanCode.SHEEP, locale), uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.MONKEY.generatePairWithUuid(ButtonMsg.MONKEY.getName() + I18nUtils.getMessage(LanCode.MONKEY, locale), uuid),
                ButtonMsg.CHICKEN.generatePairWithUuid(ButtonMsg.CHICKEN.getName() + I18nUtils.getMessage(LanCode.CHICKEN, locale), uuid),
                ButtonMsg.DOG.generatePairWithUuid(ButtonMsg.DOG.getName() + I18nUtils.getMessage(LanCode.DOG, locale), uuid),
                ButtonMsg.PIG.generatePairWithUuid(ButtonMsg.PIG.getName() + I18nUtils.getMessage(LanCode.PIG, locale), uuid)
        ));
        rowsInline.add(createButtonRow(ButtonMsg.END_GAME.generatePair(ButtonMsg.END_GAME.getName() + I18nUtils.getMessage(LanCode.SETTLE_GAME, locale), uuid)));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    /**
     * Size of the history window, used for both the grid and its count.
     */
    @Override
    protected int getResultLimit() {
        return 10;
    }

    /**
     * Appends ✠ to the base game name in every locale.
     */
    @Override
    protected String chineseName(Locale locale) {
        return super.chineseName(locale) + "✠";
    }

    /**
     * YC is the game type used to query result history.
     */
    @Override
    protected GameType gameType() {
        return GameType.YC;
    }

    /**
     * Returns MOUSE as this game's choose button to the base class.
     */
    @Override
    protected ButtonMsg chooseButton() {
        return ButtonMsg.MOUSE;
    }

    /**
     * Returns the static map itself, so callers share and can change the same instance.
     */
    public static Map<String, LanCode> getAnimalNameMap() {
        return animalNameMap;
    }
}

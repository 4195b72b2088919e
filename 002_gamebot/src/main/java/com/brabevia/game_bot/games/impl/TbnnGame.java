/*
 * Runs a group-chat card game in which the bot acts as banker, and every bettor's hand is compared
 * with the bot's once each side holds up to five cards. Opening stores a card pool from
 * PokerGenerator as JSON in the game row's extra info. The start callback deals three cards to
 * each bettor and three to a bot row. The draw callback gives a bettor one card at a time from the
 * front of that pool. The end callback gives the bot two more cards and settles the money. Updates
 * compare against the old value or version, so a stale write throws and aborts its transaction,
 * and calls must go open, start, draw, end.
 */
package com.brabevia.game_bot.games.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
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
import com.brabevia.game_bot.models.BotAccountModel;
import com.brabevia.game_bot.models.GameModel;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.models.YcGameExtModel;
import com.brabevia.game_bot.models.YcGameModel;
import com.brabevia.game_bot.models.YcResultModel;
import com.brabevia.game_bot.utils.GsonUtils;
import com.brabevia.game_bot.utils.MoneyUtils;
import com.brabevia.game_bot.utils.NnUtils;
import com.brabevia.game_bot.utils.PokerGenerator;
import com.brabevia.game_bot.utils.SystemTitle;
import com.brabevia.game_bot.utils.UuidUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.methods.updatingmessages.EditMessageText;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardButton;

@Component
public class TbnnGame extends BaseGameOnGroup implements Game {

    private static final Logger log = LoggerFactory.getLogger(TbnnGame.class);

    /**
     * Status tags appended to a bettor's hand in messages: the first while fewer than five cards
     * are held, the second once five are held and settlement has not yet run.
     */
    private static final String WAITING_TAKE = "待拿牌⏱";
    private static final String WAITING_END = "待结算⏱";

    // 五小牛，炸弹，五花牛，四花牛，牛牛，牛9-牛1，无牛
    private static Map<String, Integer> multipMap = new HashMap<String, Integer>() {{
        // Payout multiplier keyed by the hand-type name that NnUtils.calculateNiuNiu returns for a
        // winning bettor's cards; every 牛N hand and 无牛 pays 1x, so a 100 stake winning with 炸弹 is
        // multiplied to 600 before the fee.
        put("五小牛", 10);
        put("炸弹", 6);
        put("五花牛", 5);
        put("四花牛", 4);
        put("牛牛", 2);
        put("牛九", 1);
        put("牛八", 1);
        put("牛七", 1);
        put("牛六", 1);
        put("牛五", 1);
        put("牛四", 1);
        put("牛三", 1);
        put("牛二", 1);
        put("牛一", 1);
        put("无牛", 1);
    }};

    /**
     * Decorations appended after the hand type in messages; types not listed here get an empty
     * string through getOrDefault.
     */
    private static Map<String, String> iconMap = new HashMap<String, String>() {{
        put("五小牛", "🐮🏆🐮");
        put("炸弹", "🐮💣🐮");
        put("五花牛", "🔥🔥🔥");
        put("四花牛", "🔥🔥");
        put("牛牛", "🔥");
        put("无牛", "😂");
    }};

    /**
     * Placeholders are filled in order by buildEditMessageForEnd: banker result, player list, the
     * bot's total game count, the bot's win-ratio and cash lines, and the advertising link.
     */
    private String endTemplate = "<b>『通比牛牛』</b> 本场结算\n\n%s\n\n玩家列表：\n%s\n最近%s场历史：\n%s\n\n[推送] %s";

    /**
     * Maps the two-character suit prefix of a card string to an emoji for fromPoker.
     */
    private Map<String, String> nameToIconMap = new HashMap<String, String>() {{
        put("红桃", "❤️");
        put("梅花", "♣️");
        put("黑桃", "♠️");
        put("方片", "♦️");
        put("王", "🃏");
    }};

    // 发牌的副数
    private int deckCount = 1;

    /**
     * 扩展开局, 发送牌堆
     */
    @Override
    protected void extraProcess(final SendMessage responseMsg, final Update update) {
        // The bot account is initialised for this chat and game type first, since settlement later
        // looks it up by chat id and game type.
        Long chatId = update.getMessage().getChatId();
        // treat bot as player
        String type = gameType().getType();
        accountService.initBotAccount(chatId, type);
        String uuid = UuidUtils.generateUUID();
        responseMsg.setReplyMarkup(buildCommonKeyBord(uuid));
        User user = update.getMessage().getFrom();
        Long userId = user.getId();

        // The pool holds 52 cards per deck and is stored as JSON; every later deal reads this list
        // and removes cards from its front.
        List<String> allPokers = PokerGenerator.generate52Pokers(deckCount);
        String extraInfos = GsonUtils.toJsonString(allPokers);

        // The message is sent before the game row is created because createGame needs its message
        // id, which later callbacks edit.
        Message send = sender.send(responseMsg);
        Integer messageId = send.getMessageId();
        gameService.createGame(userId, uuid, gameType().getType(), extraInfos, chatId, messageId);
    }

    /**
     * 预开始的时候生成牌库并创建游戏
     */
    @Override
    protected void preStartExtraProcess(final SendMessage responseMsg,
                                        final GameCallBackContext gameCallBackContext) {
        // Does the same setup as extraProcess, but pool generation, message send and game creation
        // run in one transaction; any failure is logged and rethrown unchecked.
        String uuid = gameCallBackContext.getUuid();
        responseMsg.setReplyMarkup(buildCommonKeyBord(uuid));
        long userId = gameCallBackContext.getUserModel().getUserId();
        long chatId = gameCallBackContext.getChatId();
        accountService.initBotAccount(chatId, gameType().getType());
        try {
            transactionService.transactionalCall(() -> {
                List<String> allPokers = PokerGenerator.generate52Pokers(deckCount);
                String extraInfos = GsonUtils.toJsonString(allPokers);
                Message messageBody = sender.send(responseMsg);
                gameService.createGame(userId, uuid, gameType().getType(), extraInfos, chatId,
                        messageBody.getMessageId());
            });
        } catch (Exception e) {
            log.error("error occurs while prestart game of uuid = " + uuid, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    protected int participantsLimit() {
        // Each hand needs five cards and the bot takes one hand, so with one deck 52 / 5 gives 10
        // by integer division, leaving 9 bettors.
        return deckCount * 52 / 5 - 1;
    }

    @Override
    protected void endGame(final String uuid, final List<YcGameExtModel> gameExtModels,
                           final Update update) {
        // Settles a running game and is reached from the end-game button, whose callback query
        // supplies the chat, message and answer id.
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        Integer messageId = update.getCallbackQuery().getMessage().getMessageId();
        String callbackDataId = update.getCallbackQuery().getId();

        GameModel gameModel = gameService.queryByUuid(uuid);
        // Bettor rows carry positive user ids while the bot row is keyed by the chat id, which is
        // negative for Telegram groups, so the sign separates guests from the host.
        List<YcGameExtModel> guests = gameExtModels.stream().filter(x -> x.getUserId() > 0).collect(Collectors.toList());
        YcGameExtModel host =
                gameExtModels.stream().filter(x -> x.getUserId() < 0).findFirst().orElseThrow(RuntimeException::new);
        Long modifyTime = gameModel.getModifyTime();
        long now = System.currentTimeMillis();
        long elapsedTime = now - modifyTime;
        // The window is measured from the game row's modify time; for example 40 s in, with one
        // bettor still at four cards, the click only gets a wait answer. After 100 s, bettors are
        // compared with however many cards they hold.
        if (elapsedTime <= chooseTimeLimitInSecond() * 1000L
                && guests.stream().map(YcGameModel::getChoose).map(this::fromChoose).anyMatch(x -> x.size() < 5)) {
            sender.answer(buildAnswer("请等待所有用户拿够五张牌，或游戏结束后进行结算", callbackDataId));
            return;
        }
        String gameExtraInfo = gameModel.getExtraInfo();
        List<String> pokerPool = fromGameExtra(gameExtraInfo);

        // The bot holds three cards from the start callback and takes the next two from the pool's
        // front here, so its hand reaches five before any comparison.
        String botChoose = host.getChoose();
        Integer botOldVersion = host.getVersion();
        List<String> botPokers = fromChoose(botChoose);

        // 发2张牌，满足拿够5张再结算
        botPokers.add(pokerPool.get(0));
        botPokers.add(pokerPool.get(1));

        // subList(2) drops the two cards just given to the bot; the old JSON string is kept as the
        // compare value for updateExtraInfo below.
        String newGameExtraInfo = GsonUtils.toJsonString(pokerPool.subList(2, pokerPool.size()));
        String newBotChoose = GsonUtils.toJsonString(botPokers);

        // A one-element array lets the lambda below add up the bot's net result; it starts at "0"
        // and stays a decimal string handled by MoneyUtils.
        String[] botTotalWin = new String[]{"0"};
        Map<Long, Summary> summaryMap = new HashMap<>();

        // The per-game lock plus a transaction make all account, row and pool writes one unit. Any
        // failed compare throws and aborts the whole settlement, including credits already made to
        // earlier bettors.
        GameLock.syncCall(uuid, () -> transactionService.transactionalCall(() -> {
                // Sorting by user id gives a fixed order for the account updates made under the
                // lock.
                guests.sort(Comparator.comparing(YcGameModel::getUserId));
                for (YcGameExtModel ycGameExtModel : guests) {
                    Summary summary = new Summary();

                    Long betUserId = ycGameExtModel.getUserId();
                    String betCash = ycGameExtModel.getBetCash();

                    String betUserChoose = ycGameExtModel.getChoose();
                    List<String> betUserPokers = fromChoose(betUserChoose);
                    // NnUtils.compare receives (suit, rank) pairs; a positive result means the
                    // bettor beats the bot, and zero is a tie that returns the stake.
                    int compare = NnUtils.compare(toPokerPair(betUserPokers), toPokerPair(botPokers));

                    // win starts at "0" so ties and losses report no winnings.
                    summary.setBet(betCash);
                    summary.setWin("0");

                    YcResultStatus resultStatus;
                    if (compare == 0) {
                        resultStatus = YcResultStatus.REVERT;
                    } else if (compare > 0) {
                        resultStatus = YcResultStatus.WIN;

                        // 按玩家牌型倍数计算赢钱，扣除2%手续费
                        String betUserHandType = NnUtils.calculateNiuNiu(toPokerNums(betUserPokers));
                        // The multiplier comes from the bettor's own hand type, not the bot's; a
                        // 100 stake with 牛牛 gives 200 from multiplyInt, and the left value of
                        // discountMoney at rate 0.02 becomes the winnings.
                        Integer multi = multipMap.get(betUserHandType);
                        String winMoney =
                                MoneyUtils.discountMoney(MoneyUtils.multiplyInt(betCash, String.valueOf(multi)),
                                        "0.02").getLeft();
                        summary.setWin(winMoney);
                    } else {
                        resultStatus = YcResultStatus.LOSE;
                    }

                    summary.setResultStatus(resultStatus);
                    // summaryMap is keyed by bettor id and read by the end-message builder.
                    summaryMap.put(betUserId, summary);

                    // 处理退押转账
                    String backMoney = summary.getUserMoneyBack();
                    // Credits stake plus winnings on WIN, the stake alone on REVERT and nothing on
                    // LOSE; the update compares against the cash just read and throws if it
                    // changed meanwhile.
                    if (MoneyUtils.isBigThan(backMoney, "0")) {
                        AccountModel accountModel = accountService.queryAccount(betUserId);
                        String oldCash = accountModel.getCash();
                        String newCash = MoneyUtils.add(oldCash, backMoney);
                        boolean accountUpdated = accountService.updateAccount(betUserId, newCash, oldCash);
                        if (!accountUpdated) {
                            throw new RuntimeException("更新用户账户失败");
                        }
                    }

                    // The bettor's row is closed with the absolute transfer: stake plus winnings
                    // on WIN, the stake on REVERT or LOSE.
                    updatePlayCount(betUserId, resultStatus);
                    boolean ycGameUpdated =
                            ycGameService.endGame(betUserId, uuid, resultStatus,
                                    MoneyUtils.toAbsolute(summary.getUserMoneyTransfer()));
                    if (!ycGameUpdated) {
                        throw new RuntimeException("结束yc game bet失败");
                    }
                    // The bot's share per bettor is minus the winnings on WIN, plus the stake on
                    // LOSE and zero on REVERT; one loss of 100 and one win of 98 leave the bot at
                    // 2.
                    botTotalWin[0] = MoneyUtils.add(botTotalWin[0], summary.getBotMoneyTransfer());
                }

                // 更新bot数据
                BotAccountModel botAccountModel = accountService.queryBotAccount(chatId, gameType().getType());
                String oldBotCash = botAccountModel.getCash();
                String newBotCash = MoneyUtils.add(oldBotCash, botTotalWin[0]);
                boolean updated = botAccountModel.updateBotAccount(newBotCash, oldBotCash);
                if (!updated) {
                    throw new RuntimeException("更新机器人账户信息失败");
                }

                boolean winCountUpdated = botAccountModel.updateWinCount(botTotalWin[0]);
                if (!winCountUpdated) {
                    throw new RuntimeException("更新机器游玩记录信息失败");
                }

                // Writes the bot's five-card hand with a version bump from the version read before
                // the lock was taken.
                boolean ycGameChooseUpdated =
                        ycGameService.updateChooseOnBetFinishedStage(chatId, uuid, newBotChoose,
                                botOldVersion + 1, botOldVersion);
                if (!ycGameChooseUpdated) {
                    throw new RuntimeException("更新庄的游戏条目信息失败");
                }

                // A net of exactly zero is recorded as LOSE, because only a positive sum counts as
                // a win.
                YcResultStatus botResult = MoneyUtils.isBigThan(botTotalWin[0], "0") ? YcResultStatus.WIN :
                        YcResultStatus.LOSE;
                boolean ycGameHostUpdated = ycGameService.endGame(chatId, uuid, botResult, botTotalWin[0]);
                if (!ycGameHostUpdated) {
                    throw new RuntimeException("更新庄的游戏条目信息失败");
                }

                // The pool write compares against the JSON read at the top of endGame, so a draw
                // that changed the pool in between makes settlement throw.
                boolean loonGameExtraInfoUpdated = gameService.updateExtraInfo(uuid, newGameExtraInfo, gameExtraInfo);
                if (!loonGameExtraInfoUpdated) {
                    throw new RuntimeException("更新通比牛牛点的牌库信息失败 uuid = " + uuid);
                }

                // The game row is ended last; the end message is built inside the lambda, so it
                // reads the rows as this transaction wrote them.
                boolean gameUpdated = gameService.endGame(uuid);
                if (!gameUpdated) {
                    throw new RuntimeException("结束yc game失败");
                }
                sender.editAsync(buildEditMessageForEnd(chatId, messageId, uuid,
                        summaryMap, botTotalWin[0]));
            }));
        // Runs only after the lock and transaction return; if settlement threw, this line is not
        // reached.
        sendReplyToEndGame(chatId, messageId, uuid);
    }

    private EditMessageText buildEditMessageForEnd(final long chatId, final int messageId, String uuidStr,
                                                   final Map<Long, Summary> summaryMap,
                                                   final String botSum) {
        // Builds the final message from reloaded rows: each bettor's hand and summary, the bot's
        // five cards with their type, and the bot's net for this game. Guests are listed by row
        // id, not by the user-id order used in settlement.
        List<YcGameExtModel> gameModels = ycGameService.listAllByUuid(uuidStr);
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(gameModels), "下注信息为空");
        List<YcGameExtModel> guests = gameModels.stream().filter(x -> x.getUserId() > 0).collect(Collectors.toList());
        guests.sort(Comparator.comparing(YcGameModel::getId));

        EditMessageText editMessageText = new EditMessageText();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);
        String userEndListInfo = buildUserEndListInfo(guests, summaryMap);


        YcGameExtModel host =
                gameModels.stream().filter(x -> x.getUserId() < 0).findFirst().orElseThrow(RuntimeException::new);

        BotAccountModel botAccountModel = accountService.queryBotAccount(chatId, gameType().getType());
        Preconditions.checkNotNull(botAccountModel, "bot account is null of chatId = " + chatId);
        String displayName = botAccountModel.getDisplayName();
        List<String> botPokers = fromChoose(host.getChoose());
        String hostDisplay = translateFromChoose(botPokers);

        String hostNNType = NnUtils.calculateNiuNiu(toPokerNums(botPokers));
        String hostNNTypeInfo = "<b> [" + hostNNType + "] </b>";
        hostDisplay = hostDisplay + " " + hostNNTypeInfo + iconMap.getOrDefault(hostNNType, "");
        String hostInfo = displayName + "：\n" + hostDisplay;

        // The tie branch matches only the literal string "0"; any other non-positive value takes
        // the loss branch and is shown struck through as an absolute value.
        if (MoneyUtils.isBigThan(botSum, "0")) {
            hostInfo = hostInfo + "\n<b>赢：</b>+$" + MoneyUtils.formatMoney(botSum);
        } else if (botSum.equals("0")) {
            hostInfo = hostInfo + "\n<b>平：</b>$0";
        } else {
            hostInfo = hostInfo + "\n<b>输：</b><del>-$" + MoneyUtils.formatMoney(MoneyUtils.toAbsolute(botSum))
                    + "</del>";
        }
        Long totalCount = botAccountModel.getTotalCount();
        String resultsString = buildHostHistoryListInfo(botAccountModel);
        String newText = String.format(endTemplate, hostInfo, userEndListInfo, totalCount,
                resultsString, getAdvertiseLink());
        editMessageText.setText(newText);
        editMessageText.setParseMode("HTML");
        editMessageText.setDisableWebPagePreview(disableWebPreview);
        editMessageText.setReplyMarkup(buildEndKeyBord());
        return editMessageText;
    }

    private String buildUserEndListInfo(final List<YcGameExtModel> gameModels, final Map<Long, Summary> summaryMap) {
        // Writes one block per bettor: a linked title, escaped names, cards with hand type or a
        // waiting tag, the stake line and, when positive, the winnings line. A blank title falls
        // back to one derived from the account's cash.
        StringBuilder sb = new StringBuilder();
        for (YcGameExtModel gameModel : gameModels) {
            Long betUserId = gameModel.getUserId();
            String firstName = escapeHtml(StringUtils.defaultString(gameModel.getFirstName(), ""));
            String lastName = escapeHtml(StringUtils.defaultString(gameModel.getLastName(), ""));

            String title = gameModel.getTitle();
            if (StringUtils.isBlank(title)) {
                AccountModel accountModel = accountService.queryAccountWithCache(betUserId);
                title = SystemTitle.getTitle(accountModel.getCash());
            }

            List<String> pokers = fromChoose(gameModel.getChoose());
            String chooseInfo = translateFromChoose(pokers);
            // More than five cards is treated as broken state and aborts the message build.
            if (pokers.size() < 5) {
                chooseInfo = chooseInfo + " " + WAITING_TAKE;
            } else if (pokers.size() == 5) {
                String nnType = NnUtils.calculateNiuNiu(toPokerNums(pokers));
                String typeInfo = "<b> [" + nnType + "] </b>";
                chooseInfo = chooseInfo + " " + typeInfo + iconMap.getOrDefault(nnType, "");
            } else {
                throw new IllegalArgumentException("牛牛牌大于5张，请检查游戏");
            }
            // Expects a summary for every listed bettor, which endGame fills for each guest before
            // this runs.
            Summary summary = summaryMap.get(betUserId);
            sb.append(String.format("【%s】%s %s：\n%s\n",
                    "<a href=\"" + gameLink + "\">" + title + "</a>", firstName, lastName, chooseInfo));
            sb.append("押注：" + summary.getBetDisplay()).append("\n");

            // 退了本金的就不额外加赢钱
            if (!summary.getWin().equals("0") && MoneyUtils.isBigThan(summary.getWin(), "0")) {
                sb.append(summary.getWinDisplay()).append("\n");
            }
            sb.append("\n");
        }
        return sb.toString();
    }
    /**
     * Per-bettor settlement result holding stake, winnings and outcome; its derived getters feed
     * account credits, row closing, the bot's total and display text, and each branches on
     * resultStatus.
     */
    @Getter
    @Setter
    @EqualsAndHashCode
    @ToString
    private static class Summary {
        private String bet;
        private String win;
        private YcResultStatus resultStatus;

        public String getBetDisplay() {
            // WIN and REVERT show the stake as kept with a plus sign; LOSE shows it struck
            // through.
            if (resultStatus == YcResultStatus.WIN || resultStatus == YcResultStatus.REVERT) {
                return "+$" + MoneyUtils.formatMoney(bet);
            }

            return "<del>-$" + MoneyUtils.formatMoney(bet) + "</del>";
        }

        public String getWinDisplay() {
            // Only a positive win gives the bold line, and the caller checks positivity before
            // calling.
            String win = getWin();
            if (MoneyUtils.isBigThan(win, "0")) {
                return "<b>赢：</b>+$" + MoneyUtils.formatMoney(win);
            }

            // 这时候win必须是负数的
            return "<del>-$" + MoneyUtils.formatMoney(MoneyUtils.toAbsolute(win)) + "</del>";
        }

        public String getWin() {
            // Replaces the Lombok getter so a null or blank win reads as "0", which the MoneyUtils
            // comparisons and equals("0") checks depend on.
            if (StringUtils.isBlank(win)) {
                return "0";
            }

            return win;
        }

        public String getUserMoneyBack() {
            // Amount credited back to the bettor's account: stake on REVERT, stake plus win on
            // WIN, "0" otherwise; a stake of 50 and win of 98 give 148.
            String moneyBack = "0";
            if (resultStatus == YcResultStatus.REVERT) {
                moneyBack = this.bet;
            }

            if (resultStatus == YcResultStatus.WIN) {
                moneyBack = MoneyUtils.add(this.bet, this.win);
            }

            return moneyBack;
        }

        public String getUserMoneyTransfer() {
            // Amount recorded on the bettor's row; unlike getUserMoneyBack it is the stake on LOSE
            // too.
            String moneyTransfer = "0";
            if (resultStatus == YcResultStatus.REVERT) {
                moneyTransfer = this.bet;
            }
            if (resultStatus == YcResultStatus.WIN) {
                moneyTransfer = MoneyUtils.add(this.bet, this.win);
            }
            if (resultStatus == YcResultStatus.LOSE) {
                moneyTransfer = this.bet;
            }

            return moneyTransfer;
        }

        public String getBotMoneyTransfer() {
            // Signed change to the bot's cash; the minus is prefixed to the win string as text, so
            // win has to be a plain non-negative number string for the sum to parse.
            String moneyTransfer2Bot = "0";
            if (resultStatus == YcResultStatus.WIN) {
                moneyTransfer2Bot = "-" + this.win;
            }
            if (resultStatus == YcResultStatus.LOSE) {
                moneyTransfer2Bot = this.bet;
            }

            return moneyTransfer2Bot;
        }
    }

    @Override
    protected void handleCallBackOnStart(final Update update,
                                         final GameCallBackContext gameCallBackContext) {
        // Moves a waiting game to running and deals. It needs at least one bet, and the newest bet
        // row must be older than timeSpanOfStart(), so a start click is refused while players are
        // still betting.
        GameModel gameModel = gameCallBackContext.getGameModel();
        String callbackDataId = gameCallBackContext.getCallbackDataId();
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        int messageId = update.getCallbackQuery().getMessage().getMessageId();

        String uuid = gameModel.getUuid();
        Integer participants = gameModel.getParticipants();

        List<YcGameExtModel> ycGameExtModels = ycGameService.listAllByUuid(uuid);
        if (CollectionUtils.isEmpty(ycGameExtModels)) {
            sender.answer(buildAnswer("目前没有用户下注，请等待用户下注后开始", callbackDataId));
            return;
        }

        long now = System.currentTimeMillis();
        YcGameExtModel ycGameExtModel = ycGameExtModels.stream().max(Comparator.comparing(YcGameModel::getModifyTime)).get();
        long lastModifyTime = ycGameExtModel.getModifyTime();
        long timeElapsed = now - lastModifyTime;
        if (timeElapsed <= timeSpanOfStart()) {
            sender.answer(buildAnswer("所有用户无操作6s后才能开始游戏", callbackDataId));
            return;
        }
        try {
            String oldExtraInfo = gameModel.getExtraInfo();
            List<String> pokers = gameModel.toTbnnPokers();

            // Cards are dealt in rounds: with two bettors the first six go 0, 2, 4 to the first
            // and 1, 3, 5 to the second, cards 6 to 8 go to the bot, and the pool keeps the cards
            // from 9 on.
            int pokersNum = ycGameExtModels.size() * 3;
            List<String> toBeAssignedPokers = pokers.subList(0, pokersNum);

            String forResultPoker1 = pokers.get(pokersNum);
            String forResultPoker2 = pokers.get(pokersNum + 1);
            String forResultPoker3 = pokers.get(pokersNum + 2);

            List<String> leftPokers = pokers.subList(pokersNum + 3, pokers.size());
            String newExtraInfo = GsonUtils.toJsonString(leftPokers);
            transactionService.transactionalCall(() -> {
                GameStatus oldStatus = GameStatus.WAIT;
                GameStatus newStatus = GameStatus.RUNNING;
                // Status moves from WAIT to RUNNING only if it is still WAIT, so a second start
                // click fails here and its transaction throws.
                boolean gameStatusUpdated =
                        gameService.updateStatusAndParticipants(uuid, newStatus, oldStatus, participants,
                                participants);
                if (!gameStatusUpdated) {
                    throw new RuntimeException("更新yc游戏状态失败：" + uuid);
                }

                boolean updateGameExtra = gameService.updateExtraInfo(uuid, newExtraInfo, oldExtraInfo);
                if (!updateGameExtra) {
                    throw new RuntimeException("更新炸牛牛点游戏Poker信息失败：" + uuid);
                }

                int size = ycGameExtModels.size();
                // Every bet row must move from BET to BET_FINISH; a count that differs from the
                // listed rows or from the game's participants aborts the transaction.
                int updateCount = ycGameService.updateStagesByUuid(uuid, YcGameStage.BET_FINISH, YcGameStage.BET);
                Preconditions.checkArgument(size == updateCount, "更新yc游戏状态到投注结束失败：" + uuid);
                Preconditions.checkArgument(participants == updateCount, "更新yc游戏状态到投注结束失败：" + uuid);
                for (int i = 0; i < ycGameExtModels.size(); i++) {
                    YcGameExtModel extModel = ycGameExtModels.get(i);
                    Integer oldVersion = extModel.getVersion();
                    Integer newVersion = oldVersion + 1;
                    Long betUserId = extModel.getUserId();

                    // Bettor i gets positions i, i+n and i+2n of the dealt block, where n is the
                    // number of bet rows.
                    String pokerInfo1 = toBeAssignedPokers.get(i);
                    String pokerInfo2 = toBeAssignedPokers.get(i + ycGameExtModels.size());
                    String pokerInfo3 = toBeAssignedPokers.get(i + ycGameExtModels.size() * 2);

                    boolean updateResult =
                            ycGameService.updateChooseOnBetFinishedStage(betUserId, uuid,
                                    GsonUtils.toJsonString(Lists.newArrayList(pokerInfo1, pokerInfo2, pokerInfo3)),
                                    newVersion, oldVersion);
                    if (!updateResult) {
                        throw new RuntimeException("游戏启动的时候初始化每个押注信息中的扑克牌信息失败");
                    }
                }

                // The bot gets its own row keyed by chat id with three cards and a "0" stake;
                // handleCallBackOnChoose later requires exactly these three cards.
                ycGameService.createGameBetFinish(chatId, uuid,
                        GsonUtils.toJsonString(Lists.newArrayList(forResultPoker1, forResultPoker2, forResultPoker3)),
                        "0", "");
                // The countdown shown starts at the full choose limit.
                sender.editAsync(buildEditMessage(chatId, messageId, uuid, chooseTimeLimitInSecond() + ""));
            });
        } catch (Exception e) {
            // Failures are logged and the clicker is asked to retry; nothing is rethrown.
            log.error("yc game start failed: ", e);
            sender.answer(buildAnswer("游戏开始失败，请重试", callbackDataId));
        }
    }

    @Override
    protected EditMessageText buildEditMessage(final long chatId, final int messageId, String uuidStr,
                                               final String leftTimeInSeconds) {
        // Builds the choose-stage view: the bot's cards without a hand type, each bettor's cards
        // and status, the remaining seconds passed in by the caller, and the draw keyboard.
        List<YcGameExtModel> gameModels = ycGameService.listAllByUuid(uuidStr);
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(gameModels), "下注信息为空");
        List<YcGameExtModel> guests = gameModels.stream().filter(x -> x.getUserId() > 0).collect(Collectors.toList());
        YcGameExtModel host =
                gameModels.stream().filter(x -> x.getUserId() < 0).findFirst().orElseThrow(RuntimeException::new);

        guests.sort(Comparator.comparing(YcGameModel::getId));

        EditMessageText editMessageText = new EditMessageText();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);
        String userBetListInfo = buildUserChooseListInfo(guests);
        BotAccountModel botAccountModel = accountService.queryBotAccount(chatId, gameType().getType());
        Preconditions.checkNotNull(botAccountModel, "bot account is null of chatId = " + chatId);
        String displayName = botAccountModel.getDisplayName();
        String hostInfo = displayName + "：\n" + translateFromChoose(fromChoose(host.getChoose()));

        Long totalCount = botAccountModel.getTotalCount();
        String resultsString = buildHostHistoryListInfo(botAccountModel);
        String newText = String.format("<b>『%s』</b> 选择中(%s)\n\n%s\n\n玩家列表：\n%s\n最近%s场历史：\n%s\n\n[推送] %s",
                chineseName(), leftTimeInSeconds, hostInfo, userBetListInfo, totalCount, resultsString,
                getAdvertiseLink());
        editMessageText.setText(newText);
        editMessageText.setParseMode("HTML");
        editMessageText.setDisableWebPagePreview(disableWebPreview);
        editMessageText.setReplyMarkup(buildChooseKeyBord(uuidStr));
        return editMessageText;
    }

    @Override
    protected String buildUserChooseListInfo(final List<YcGameExtModel> gameModels) {
        // Uses the same layout as the end list but without stakes; a full hand shows its type
        // followed by the settlement-waiting tag.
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
            List<String> pokers = fromChoose(gameModel.getChoose());
            String chooseInfo = translateFromChoose(pokers);
            if (pokers.size() < 5) {
                chooseInfo = chooseInfo + " " + WAITING_TAKE;
            } else if (pokers.size() == 5) {
                String typeOfNN = NnUtils.calculateNiuNiu(toPokerNums(pokers));
                String typeOfNNInfo = "<b> [" + typeOfNN + "] </b>";
                chooseInfo = chooseInfo + " " + typeOfNNInfo + iconMap.getOrDefault(typeOfNN, "") + " "
                        + WAITING_END;
            } else {
                throw new IllegalArgumentException("牛牛牌大于5张，请检查游戏");
            }
            sb.append(String.format("【%s】%s %s：\n%s\n",
                    "<a href=\"" + gameLink + "\">" + title + "</a>", firstName, lastName, chooseInfo));
        }
        return sb.toString();
    }

    private static String escapeHtml(final String text) {
        // & is replaced first so that the & in the entities added for < and > is not escaped
        // again.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private List<String> toPokerNums(final List<String> pokerList) {
        // Card strings are a two-character suit prefix followed by the rank, so 红桃 plus a rank
        // yields the rank alone; hand types are computed from ranks only.
        return pokerList.stream().map(x -> x.substring(2)).collect(Collectors.toList());
    }

    private List<Pair<String, String>> toPokerPair(final List<String> pokerList) {
        // Splits each card at the same point into (suit, rank) for NnUtils.compare, which, unlike
        // calculateNiuNiu, also receives suits.
        return pokerList.stream().map(x -> Pair.of(x.substring(0, 2), x.substring(2)))
                .collect(Collectors.toList());
    }

    protected String buildHostHistoryListInfo(final BotAccountModel botAccountModel) {
        // Builds two lines for the bot: its win ratio from the account model, and its cumulative
        // cash labelled a gain or a loss by whether the cash string starts with "-".
        String cash = botAccountModel.getCash();

        boolean win = true;
        if (cash.startsWith("-")) {
            win = false;
        }

        // 胜率
        // 玩家输赢预览
        StringBuilder sb = new StringBuilder();
        sb.append(botAccountModel.getDisplayName()).append("胜率").append("：").append(botAccountModel.calculateWinRatio()).append(
                "\n");

        sb.append(botAccountModel.getDisplayName()).append("输赢").append("：");
        if (win) {
            sb.append("<b>").append("赢").append("</b>").append("+$").append(MoneyUtils.formatMoney(cash));
        } else {
            sb.append("<b>").append("输").append("</b>").append("<del>").append("-$").append(MoneyUtils.formatMoney(cash)).append("</del>");
        }
        return sb.toString();
    }

    private String translateFromChoose(final List<String> pokerList) {
        // A null or empty hand shows a placeholder instead of cards.
        if (CollectionUtils.isEmpty(pokerList)) {
            return "🕒 未选择";
        }

        return pokerList.stream().map(this::fromPoker).collect(Collectors.joining(" "));
    }

    private String fromPoker(final String pokerInfo) {
        // The suit prefix is swapped for its icon and the rank is appended unchanged.
        String typeName = pokerInfo.substring(0, 2);
        String poker = pokerInfo.substring(2);
        return nameToIconMap.get(typeName) + poker;
    }

    @Override
    protected String buildHistoryListInfo(final List<YcResultModel> ycResultModels) {
        // Returns no text; this game's messages take their history lines from
        // buildHostHistoryListInfo instead.
        return "";
    }

    @Override
    protected void handleCallBackOnChoose(final Update update,
                                          final GameCallBackContext gameCallBackContext) {
        // Handles a draw click. Checks run in this order: game finished, game not running, clicker
        // without a bet row, missing bot row, bot hand not exactly three cards, choose window
        // over. Each failed check answers the clicker and returns without writing.
        GameModel gameModel = gameCallBackContext.getGameModel();
        String callbackDataId = gameCallBackContext.getCallbackDataId();
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        int messageId = update.getCallbackQuery().getMessage().getMessageId();
        String chooseValue = gameCallBackContext.getChooseValue();
        UserModel userModel = gameCallBackContext.getUserModel();
        Long userId = userModel.getUserId();
        String uuid = gameModel.getUuid();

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

        YcGameModel botGameItem = ycGameService.queryGameBet(chatId, uuid);
        if (botGameItem == null) {
            sender.answer(buildAnswer("庄家未参与到该游戏中，请重启游戏后再操作", callbackDataId));
            return;
        }

        String botChoose = botGameItem.getChoose();
        List<String> botPokers =
                fromChoose(botChoose);
        // Between start and settlement the bot holds exactly three cards; any other count means
        // the rows are inconsistent, so drawing stops.
        if (CollectionUtils.isEmpty(botPokers) || botPokers.size() != 3) {
            sender.answer(buildAnswer("庄家手牌异常，请联系管理员", callbackDataId));
            return;
        }

        Long modifyTime = gameModel.getModifyTime();
        long nowTime = System.currentTimeMillis();
        long timeElapsed = nowTime - modifyTime;

        if (timeElapsed >= chooseTimeLimitInSecond() * 1000L) {
            sender.answer(buildAnswer("选择阶段已经结束，请尽快结算本局游戏", callbackDataId));
            return;
        }
        // Whole seconds left, truncated: 37,400 ms elapsed of 100,000 gives 62.
        long countDown = (chooseTimeLimitInSecond() * 1000L - timeElapsed) / 1000L;

        // A bettor's first draw moves their row from BET_FINISH to CHOOSE; later draws find CHOOSE
        // and skip this step.
        if (StringUtils.equals(ycGameModel.getStage(), YcGameStage.BET_FINISH.name())) {
            // 转变投注状态
            boolean updatedChoose =
                    ycGameService.updateStagesByUuid(userId, uuid, YcGameStage.CHOOSE,
                            YcGameStage.BET_FINISH);
            if (!updatedChoose) {
                sender.answer(buildAnswer("选择失败，请重试", callbackDataId));
                return;
            }
        }

        String oldGameExtra = gameModel.getExtraInfo();
        List<String> wholePokers = fromGameExtra(oldGameExtra);
        // The front card is picked before the button value and hand size are checked, but nothing
        // is written unless the draw goes ahead.
        String newPoker = wholePokers.get(0);
        List<String> newWholePokers = wholePokers.subList(1, wholePokers.size());
        String newGameExtra = GsonUtils.toJsonString(newWholePokers);
        Integer oldVersion = ycGameModel.getVersion();

        String oldChoose = ycGameModel.getChoose();
        List<String> chosenList =
                fromChoose(oldChoose);
        if (ButtonMsg.TBNN_WANT.getValue().equals(chooseValue)) {
            if (chosenList.size() >= 5) {
                sender.answer(buildAnswer("五张牌已拿完，等待结算", callbackDataId));
                return;
            }

            try {
                // Appends the card and bumps the row version, then writes the shortened pool
                // compared against the old JSON. If two bettors draw the same front card at once,
                // the second pool write fails and that bettor gets the draw-failed answer.
                transactionService.transactionalCall(() -> {
                    chosenList.add(newPoker);
                    String newChoose = GsonUtils.toJsonString(chosenList);
                    boolean updated =
                            ycGameService.updateChooseOnChooseStage(userId, uuid, newChoose,
                                    oldVersion + 1, oldVersion);
                    if (!updated) {
                        throw new RuntimeException("变更游戏押注的额外信息失败");
                    }

                    boolean updatedProcess = gameService.updateExtraInfo(uuid, newGameExtra, oldGameExtra);
                    if (!updatedProcess) {
                        throw new RuntimeException("变更游戏押注的牌库信息失败");
                    }
                });
            } catch (Exception e) {
                log.warn("要牌失败", e);
                sender.answer(buildAnswer("要牌失败", callbackDataId));
                return;
            }
            // The message is refreshed with the truncated countdown, and the clicker is told which
            // card they drew.
            sender.editAsync(buildEditMessage(chatId, messageId, uuid, String.valueOf(countDown)));
            sender.answer(
                    buildAnswer(String.format("获得手牌: %s", fromPoker(newPoker)),
                            callbackDataId));
        } else {
            sender.answer(buildAnswer("通比牛牛按键异常", callbackDataId));
        }
    }

    private List<String> fromChoose(final String choose) {
        // A blank value yields a new empty ArrayList so callers can append drawn cards to the
        // result.
        if (StringUtils.isBlank(choose)) {
            return new ArrayList<>();
        }

        return GsonUtils.fromJson(new TypeToken<List<String>>() {
        }.getType(), choose);
    }

    @Override
    protected int chooseTimeLimitInSecond() {
        // The choose window in seconds; it both stops draws and decides when settlement may run
        // with incomplete hands.
        return 100;
    }

    private List<String> fromGameExtra(final String extraInfo) {
        // Unlike fromChoose there is no blank check; the pool JSON is written when the game is
        // created.
        return GsonUtils.fromJson(new TypeToken<List<String>>() {
        }.getType(), extraInfo);
    }

    @Override
    protected InlineKeyboardMarkup buildChooseKeyBord(final String uuid) {
        // Row layout: the draw button bound to this game, then balance and sign-in buttons, then
        // the end-game button.
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();

        rowsInline.add(createButtonRow(ButtonMsg.TBNN_WANT.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.CHECK_BALANCE.generatePair(),
                ButtonMsg.SIGN_MONEY.generatePair()));
        rowsInline.add(createButtonRow(ButtonMsg.END_GAME.generatePair(uuid)));

        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }


    @Override
    protected ButtonMsg chooseButton() {
        return ButtonMsg.TBNN_WANT;
    }

    @Override
    protected GameType gameType() {
        return GameType.QPNN;
    }

    @Override
    public String command() {
        // Chat command that opens this game.
        return "/nn";
    }

    @Override
    protected String chineseName() {
        return "通比牛牛";
    }
}

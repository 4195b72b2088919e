/*
 * Runs a group-chat card game in which each bettor plays a five-card hand against a bot host and
 * is paid by a hand-type multiplier. A game starts with a pool of card strings stored as a JSON
 * array in the game's extra info. Starting deals three cards to every bettor and to a host row
 * keyed by the chat id, and each draw press moves the pool's top card into that player's hand.
 * Settlement gives the host two more cards, compares every guest hand with the host's through
 * NnUtils, and moves money between guest accounts and the chat's bot account. Most state changes
 * are version- or old-value-conditioned updates inside transactionService.transactionalCall, where
 * a failed update throws and the whole call is abandoned.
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
import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;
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
import com.brabevia.game_bot.utils.RetryUtil;
import com.brabevia.game_bot.utils.SystemTitle;
import com.brabevia.game_bot.utils.TgHtmlUtil;
import com.brabevia.game_bot.utils.UuidUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.ParseMode;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.methods.updatingmessages.EditMessageText;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardButton;

/**
 * Fills in the BaseGameOnGroup hooks for creating, starting, drawing, settling and rendering this
 * game, with the keyboards and message text built here.
 */
@Slf4j
@Component
public class TbnnGame extends BaseGameOnGroup implements Game {

    /**
     * Payout multiplier per hand-type name as returned by NnUtils.calculateNiuNiu, looked up only
     * for a guest who beats the host; the first five entries pay 10, 6, 5, 4 and 2 times the bet,
     * and every other listed type pays 1.
     */
    private static Map<String, Integer> multipMap = new HashMap<String, Integer>() {{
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
     * Decorative suffix appended after the translated hand type on the play and end screens; hand
     * types without an entry get an empty string through getOrDefault.
     */
    private static Map<String, String> iconMap = new HashMap<String, String>() {{
        put("五小牛", "\uD83D\uDC2E\uD83C\uDFC6\uD83D\uDC2E");
        put("炸弹", "\uD83D\uDC2E\uD83D\uDCA3\uD83D\uDC2E");
        put("五花牛", "\uD83D\uDD25\uD83D\uDD25\uD83D\uDD25");
        put("四花牛", "\uD83D\uDD25\uD83D\uDD25");
        put("牛牛", "\uD83D\uDD25");
        put("无牛", "\uD83D\uDE02");
    }};

    /**
     * Maps the suit prefix that fromPoker cuts off a card string to the icon printed in its place;
     * the remainder of the card string is the rank.
     */
    private Map<String, String> nameToIconMap = new HashMap<String, String>() {{
        put("红桃", "\u2764\uFE0F");
        put("梅花", "\u2663\uFE0F");
        put("黑桃", "\u2660\uFE0F");
        put("方片", "\u2666\uFE0F");
        put("王", "\uD83C\uDCCF");
    }};

    /**
     * Number of decks passed to PokerGenerator; participantsLimit counts 52 cards per deck from
     * this same value.
     */
    private int deckCount = 1;

    /**
     * Creates a game straight from a command message: makes sure the chat's bot account exists,
     * builds a fresh card pool, and sends the opening message before createGame because the game
     * row stores that message's id. The uuid generated here ties the keyboard buttons to the game
     * row.
     */
    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        Long chatId = update.getMessage().getChatId();
        String type = gameType().getType();
        accountService.initBotAccount(chatId, type);

        String uuid = UuidUtils.generateUUID();
        User user = update.getMessage().getFrom();
        Long userId = user.getId();
        Locale lang = getLang(userId, chatId);
        setHeaderInfo(responseMsg, lang);
        List<String> allPokers = PokerGenerator.generate52Pokers(deckCount);
        String extraInfos = GsonUtils.toJsonString(allPokers);
        responseMsg.setReplyMarkup(buildCommonKeyBord(uuid, lang));

        Message send = sender.send(responseMsg);
        Integer messageId = send.getMessageId();
        gameService.createGame(userId, uuid, gameType().getType(), extraInfos, chatId, messageId, lang);
    }

    /**
     * Same creation path as extraProcess but driven by a callback context, with the send and
     * createGame wrapped in one transactional call; any failure is logged and rethrown unchecked.
     */
    @Override
    protected void preStartExtraProcess(SendMessage responseMsg, GameCallBackContext gameCallBackContext) {
        String uuid = gameCallBackContext.getUuid();
        Locale locale = gameCallBackContext.getLocale();
        responseMsg.setReplyMarkup(buildCommonKeyBord(uuid, locale));
        long userId = gameCallBackContext.getUserModel().getUserId();
        long chatId = gameCallBackContext.getChatId();
        // 初始化机器人游戏信息
        accountService.initBotAccount(chatId, gameType().getType());
        try {
            transactionService.transactionalCall(() -> {
                // 默认生成一副牌
                List<String> allPokers = PokerGenerator.generate52Pokers(deckCount);
                String extraInfos = GsonUtils.toJsonString(allPokers);

                // The message goes out first so its id can be stored with the new game row.
                Message messageBody = sender.send(responseMsg);
                gameService.createGame(userId, uuid, gameType().getType(), extraInfos, chatId, messageBody.getMessageId(), getLang(userId, chatId));
            });
        } catch (Exception e) {
            log.error("error occurs while prestart game of uuid = " + uuid, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    protected int participantsLimit() {
        // One fewer than the number of complete five-card hands the pool holds, leaving a hand for
        // the host: with one deck, 52 / 5 is 10 by integer division, minus 1 gives 9 guests, and 9
        // guests plus the host at five cards each use 50 of the 52 cards.
        return deckCount * 52 / 5 - 1;
    }

    // 对某个uuid加锁，结束游戏
    @Override
    protected void endGame(String uuid, List<YcGameExtModel> gameExtModels, Update update) {
        // Settles the game when the end button is pressed; the readiness check and the host's two
        // extra cards are computed before the lock, while all balance, row and status updates
        // happen under GameLock for this uuid inside one transaction.
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        Integer messageId = update.getCallbackQuery().getMessage().getMessageId();
        String callbackDataId = update.getCallbackQuery().getId();
        GameModel gameModel = gameService.queryByUuid(uuid);
        Locale lang = gameModel.getLang();

        // Guests are rows with a positive user id; the host row was created with the chat id as
        // its user id, which is negative for Telegram groups, so the second filter picks it.
        List<YcGameExtModel> guests = gameExtModels.stream().filter(model -> model.getUserId() > 0).collect(Collectors.toList());
        YcGameExtModel host = gameExtModels.stream().filter(model -> model.getUserId() < 0).findFirst().orElseThrow(RuntimeException::new);

        // The game row's modify time marks the start of the choosing window, the same clock
        // handleCallBackOnChoose uses for its countdown.
        Long modifyTime = gameModel.getModifyTime();
        long now = System.currentTimeMillis();
        long elapsedTime = now - modifyTime;

        // 未超时且还有闲家没拿满5张牌时，不允许结算
        if (elapsedTime <= chooseTimeLimitInSecond() * 1000L && guests.stream()
                .map(YcGameModel::getChoose)
                .map(this::fromChoose)
                .anyMatch(x -> x.size() < 5)) {
            // Only the callback is answered, so nothing changes and the end button can be pressed
            // again later; once the window has passed, settlement proceeds even if some guest
            // holds fewer than five cards.
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.TB_NN_WAIT_EVERY_ONE_TO_STOP, lang), callbackDataId));
            return;
        }

        String gameExtraInfo = gameModel.getExtraInfo();
        // The host holds the three cards dealt at start, so adding the pool's first two gives
        // five; the pool saved back drops exactly those two.
        List<String> pokerPool = fromGameExtra(gameExtraInfo);

        String botChoose = host.getChoose();
        Integer botOldVersion = host.getVersion();
        List<String> botPokers = fromChoose(botChoose);
        // 庄家补2张牌
        botPokers.add(pokerPool.get(0));
        botPokers.add(pokerPool.get(1));
        // 剩下的牌
        String newGameExtraInfo = GsonUtils.toJsonString(pokerPool.subList(2, pokerPool.size()));
        // 庄家新的牌
        String newBotChoose = GsonUtils.toJsonString(botPokers);

        // Single-element array because lambdas can only capture effectively final locals; it
        // starts at 0 and ends as the sum of every guest's getBotMoneyTransfer.
        String[] botTotalWin = {"0"};

        // Filled during settlement and read by buildEditMessageForEnd to show each guest's bet and
        // winnings, keyed by user id.
        Map<Long, Summary> summaryMap = new HashMap<>();

        GameLock.syncCall(uuid, () -> {
            // Checked after the lock is taken so a second end request for the same uuid returns
            // without paying out again.
            if (isUuidEnd(uuid)) {
                return;
            }
            transactionService.transactionalCall(() -> {
                // Sorting by user id fixes the order in which guest accounts are updated within
                // the transaction.
                guests.sort(Comparator.comparing(YcGameModel::getUserId));

                for (YcGameExtModel ycGameExtModel : guests) {
                    Summary summary = new Summary();
                    Long betUserId = ycGameExtModel.getUserId();
                    String betCash = ycGameExtModel.getBetCash();
                    String betUserChoose = ycGameExtModel.getChoose();
                    List<String> betUserPokers = fromChoose(betUserChoose);
                    // Positive means the guest's hand beats the host's, zero is a tie and negative
                    // a loss; both hands are passed as suit and rank pairs.
                    int compare = NnUtils.compare(toPokerPair(betUserPokers), toPokerPair(botPokers));
                    summary.setBet(betCash);
                    summary.setWin("0");
                    YcResultStatus resultStatus;
                    if (compare == 0) {
                        resultStatus = YcResultStatus.REVERT;
                    } else if (compare > 0) {
                        resultStatus = YcResultStatus.WIN;
                        // Example: a 100 bet whose hand type maps to 2 gives multiplyInt 200, and
                        // the left part of discountMoney at rate 0.02 becomes the win; LOSE and
                        // REVERT keep win at 0.
                        String betUserHandType = NnUtils.calculateNiuNiu(toPokerNums(betUserPokers));
                        Integer multi = multipMap.get(betUserHandType);
                        // 闲家赢了，按牌型倍数计算并扣除2%
                        String winMoney = MoneyUtils.discountMoney(MoneyUtils.multiplyInt(betCash, String.valueOf(multi)), "0.02").getLeft();
                        summary.setWin(winMoney);
                    } else {
                        resultStatus = YcResultStatus.LOSE;
                    }
                    summary.setResultStatus(resultStatus);
                    summaryMap.put(betUserId, summary);
                    // Only a positive refund touches the guest account, so losing guests' accounts
                    // are not read; the update passes the old cash as the expected value and a
                    // mismatch throws, abandoning the transaction.
                    String backMoney = summary.getUserMoneyBack();
                    if (MoneyUtils.isBigThan(backMoney, "0")) {
                        AccountModel accountModel = accountService.queryAccount(betUserId);
                        String oldCash = accountModel.getCash();
                        String newCash = MoneyUtils.add(oldCash, backMoney);
                        if (!accountService.updateAccount(betUserId, newCash, oldCash)) {
                            throw new RuntimeException("更新用户账户失败");
                        }
                    }
                    // 更新游玩次数
                    updatePlayCount(betUserId, resultStatus);
                    // The guest's bet row records the result status together with the absolute
                    // value of getUserMoneyTransfer.
                    if (!ycGameService.endGame(betUserId, uuid, resultStatus, MoneyUtils.toAbsolute(summary.getUserMoneyTransfer()))) {
                        throw new RuntimeException("结束yc game bet失败");
                    }
                    botTotalWin[0] = MoneyUtils.add(botTotalWin[0], summary.getBotMoneyTransfer());
                }
                // 更新庄家的余额
                BotAccountModel botAccountModel = accountService.queryBotAccount(chatId, gameType().getType());
                String oldBotCash = botAccountModel.getCash();
                String newBotCash = MoneyUtils.add(oldBotCash, botTotalWin[0]);
                if (!botAccountModel.updateBotAccount(newBotCash, oldBotCash)) {
                    throw new RuntimeException("更新机器人账户信息失败");
                }
                if (!botAccountModel.updateWinCount(botTotalWin[0])) {
                    throw new RuntimeException("更新机器游玩记录信息失败");
                }

                // 更新庄的bet数据
                if (!ycGameService.updateChooseOnBetFinishedStage(chatId, uuid, newBotChoose, botOldVersion + 1, botOldVersion))
                    throw new RuntimeException("更新庄的游戏条目信息失败");

                // A net result of exactly zero counts as LOSE for the host row.
                YcResultStatus botResult = MoneyUtils.isBigThan(botTotalWin[0], "0") ? YcResultStatus.WIN : YcResultStatus.LOSE;
                if (!ycGameService.endGame(chatId, uuid, botResult, botTotalWin[0]))
                    throw new RuntimeException("更新庄的游戏条目信息失败");

                // 更新uuid对应的游戏
                if (!gameService.updateExtraInfo(uuid, newGameExtraInfo, gameExtraInfo)) {
                    throw new RuntimeException("更新通比牛牛点的牌库信息失败 uuid = " + uuid);
                }
                if (!gameService.endGame(uuid)) {
                    throw new RuntimeException("结束yc game失败");
                }

                // The edit runs with retries inside the transactional call, after all rows are
                // updated, so buildEditMessageForEnd reads the settled data.
                RetryUtil.executeWithDefaultRetry(() -> sender.editSync(buildEditMessageForEnd(chatId, messageId, uuid, summaryMap, botTotalWin[0])));
                sendReplyToEndGame(chatId, messageId, uuid);
            });
        });
        // Runs after the lock is released, including when isUuidEnd caused an early return.
        sendGameActivity(chatId, messageId, uuid);
    }

    /**
     * Renders the final message from persisted rows: guests ordered by row id with their hands and
     * results from summaryMap, the host's five cards and hand type, the host's net outcome, round
     * count and history, and then the end keyboard in place of the draw keyboard.
     */
    private EditMessageText buildEditMessageForEnd(long chatId, int messageId, String uuidStr, Map<Long, Summary> summaryMap, String botSum) {
        List<YcGameExtModel> gameModels = ycGameService.listAllByUuid(uuidStr);
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(gameModels), "下注信息为空");

        List<YcGameExtModel> guests = gameModels.stream().filter(model -> model.getUserId() > 0).collect(Collectors.toList());
        guests.sort(Comparator.comparing(YcGameModel::getId));

        EditMessageText editMessageText = new EditMessageText();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);

        Locale lang = getLang(uuidStr);
        String userEndListInfo = buildUserEndListInfo(guests, summaryMap, lang);
        YcGameExtModel host = gameModels.stream().filter(model -> model.getUserId() < 0).findFirst().orElseThrow(RuntimeException::new);

        BotAccountModel botAccountModel = accountService.queryBotAccount(chatId, gameType().getType());
        Preconditions.checkNotNull(botAccountModel, "bot account is null of chatId = " + chatId);
        String displayName = botAccountModel.getDisplayName(lang);

        List<String> botPokers = fromChoose(host.getChoose());
        String hostDisplay = translateFromChoose(botPokers, lang);
        String hostNNType = NnUtils.calculateNiuNiu(toPokerNums(botPokers));
        String hostNNTypeInfo = TgHtmlUtil.wrapWithBold(TgHtmlUtil.wrapWithBracelet(NnUtils.translateNiuNiuType(hostNNType, lang)));
        hostDisplay = hostDisplay + " " + hostNNTypeInfo
                + iconMap.getOrDefault(hostNNType, "");
        String hostInfo = displayName + "：\n" + hostDisplay;

        // A botSum of exactly "0" shows a draw, and a negative sum is shown as a loss of its
        // absolute value.
        if (MoneyUtils.isBigThan(botSum, "0"))
            hostInfo += "\n" + String.format(I18nUtils.getMessage(LanCode.BOLD_WIN_TEMPLATE, lang), MoneyUtils.formatMoney(botSum));
        else if (botSum.equals("0"))
            hostInfo += "\n" + I18nUtils.getMessage(LanCode.BOLD_DRAW_TEMPLATE, lang);
        else
            hostInfo += "\n" + String.format(I18nUtils.getMessage(LanCode.BOLD_LOSE_TEMPLATE, lang), MoneyUtils.formatMoney(MoneyUtils.toAbsolute(botSum)));
        hostInfo += "\n";
        Long totalCount = botAccountModel.getTotalCount();

        String resultsString = buildHostHistoryListInfo(botAccountModel, lang);
        String newText = String.format(I18nUtils.getMessage(LanCode.END_TEMPLATE, lang), chineseName(lang), hostInfo, userEndListInfo, totalCount, resultsString, getAdvertiseLink(lang));
        editMessageText.setText(newText);
        editMessageText.setParseMode(ParseMode.HTML);
        editMessageText.setDisableWebPagePreview(disableWebPreview);
        editMessageText.setReplyMarkup(buildEndKeyBord(lang));
        return editMessageText;
    }

    // 用户游玩列表信息
    private String buildUserEndListInfo(List<YcGameExtModel> gameModels, Map<Long, Summary> summaryMap, Locale locale) {
        // Each guest passed in needs an entry in summaryMap, which endGame fills for every guest
        // it settles. A blank stored title is replaced by one derived from the user's cached cash,
        // and names are HTML-escaped because the message uses HTML parse mode.
        StringBuilder sb = new StringBuilder();
        for (YcGameExtModel gameModel : gameModels) {
            Long betUserId = gameModel.getUserId();
            String firstName = StringUtils.defaultString(gameModel.getFirstName(), "");
            String lastName = StringUtils.defaultString(gameModel.getLastName(), "");
            String title = gameModel.getTitle();
            if (StringUtils.isBlank(title)) {
                AccountModel accountModel = accountService.queryAccountWithCache(betUserId);
                title = SystemTitle.getTitle(accountModel.getCash());
            }
            firstName = TgHtmlUtil.htmlEscape(firstName);
            lastName = TgHtmlUtil.htmlEscape(lastName);
            title = TgHtmlUtil.htmlEscape(title);
            List<String> pokers = fromChoose(gameModel.getChoose());
            String chooseInfo = translateFromChoose(pokers, locale);
            // Fewer than five cards shows a waiting hint, exactly five adds the hand type and its
            // icon, and more than five throws.
            if (pokers.size() < 5) {
                chooseInfo += " " + I18nUtils.getMessage(LanCode.WAITING_TAKE, locale);
            } else if (pokers.size() == 5) {
                String nnType = NnUtils.calculateNiuNiu(toPokerNums(pokers));
                String typeInfo = TgHtmlUtil.wrapWithBold(TgHtmlUtil.wrapWithBracelet(NnUtils.translateNiuNiuType(nnType, locale)));
                chooseInfo += " " + typeInfo + iconMap.getOrDefault(nnType, "");
            } else {
                throw new IllegalArgumentException("牛牛牌大于5张，请检查游戏");
            }

            Summary summary = summaryMap.get(betUserId);
            sb.append(String.format(I18nUtils.getMessage(LanCode.COMMON_TITLE, locale), gameLink, title, firstName, lastName)).append("\n");
            sb.append(chooseInfo).append("\n");
            sb.append(String.format(I18nUtils.getMessage(LanCode.BET_TEMPLATE, locale), summary.getBetDisplay())).append("\n");

            // The win line appears only for a positive win, so losing and tied guests show just
            // the bet line.
            if (!summary.getWin().equals("0") && MoneyUtils.isBigThan(summary.getWin(), "0")) {
                sb.append(summary.getWinDisplay(locale)).append("\n");
            }
            sb.append("\n");
        }

        // Each guest block ends with a blank line; deleting the last character removes the final
        // trailing newline.
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * Starts a waiting game: it refuses if no one has bet or the latest bet is too recent, then in
     * one transaction sets the game to RUNNING, moves every bet row from BET to BET_FINISH, deals
     * three cards to each bettor and creates the host row with three more.
     */
    @Override
    protected void handleCallBackOnStart(Update update, GameCallBackContext gameCallBackContext) {
        GameModel gameModel = gameCallBackContext.getGameModel();
        String callbackDataId = gameCallBackContext.getCallbackDataId();
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        int messageId = update.getCallbackQuery().getMessage().getMessageId();
        String uuid = gameModel.getUuid();
        Locale lang = gameModel.getLang();
        Integer participants = gameModel.getParticipants();
        // 没有人下注，不能开始游戏
        List<YcGameExtModel> ycGameExtModels = ycGameService.listAllByUuid(uuid);
        if (CollectionUtils.isEmpty(ycGameExtModels)) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.HINT_NO_ONE_BETS, lang), callbackDataId));
            return;
        }

        // 如果最后一个用户的下注时间距现在太近，暂不开始
        long now = System.currentTimeMillis();
        // The most recently modified bet row decides the wait; a press within timeSpanOfStart() of
        // it is answered with a hint that shows timeSpanOfEnd() in seconds.
        YcGameExtModel ycGameExtModel = ycGameExtModels.stream().max(Comparator.comparing(YcGameModel::getModifyTime)).get();
        long lastModifyTime = ycGameExtModel.getModifyTime();
        long timeElapsed = now - lastModifyTime;
        if (timeElapsed <= timeSpanOfStart()) {
            sender.answer(buildAnswer(String.format(I18nUtils.getMessage(LanCode.WAIT_FOR_EVERYONE_TO_START, lang), MoneyUtils.divideToFormat(timeSpanOfEnd(), 1000L)), callbackDataId));
            return;
        }

        try {
            String oldExtraInfo = gameModel.getExtraInfo();
            List<String> pokers = gameModel.toTbnnPokers();
            // Cards are dealt round-robin from the top of the pool: with 2 bettors pokersNum is 6,
            // bettor 0 gets cards 0, 2 and 4, bettor 1 gets 1, 3 and 5, the host gets 6, 7 and 8,
            // and the pool saved back starts at card 9.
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
                // Old and new participant counts are the same value, so this only moves the status
                // from WAIT to RUNNING and fails if another start already did.
                if (!gameService.updateStatusAndParticipants(uuid, newStatus, oldStatus, participants, participants)) {
                    throw new RuntimeException("更新yc游戏状态失败：" + uuid);
                }

                if (!gameService.updateExtraInfo(uuid, newExtraInfo, oldExtraInfo)) {
                    throw new RuntimeException("更新炸牛牛点游戏Poker信息失败：" + uuid);
                }

                int size = ycGameExtModels.size();
                int updateCount = ycGameService.updateStagesByUuid(uuid, YcGameStage.BET_FINISH, YcGameStage.BET);
                // Both checks throw IllegalArgumentException inside the transaction, and the outer
                // catch turns that into the start-failed answer.
                Preconditions.checkArgument(size == updateCount, "更新yc游戏状态到投注结束失败：" + uuid);
                Preconditions.checkArgument(participants == updateCount, "更新yc游戏状态到投注结束失败：" + uuid);
                // 给每个玩家发3张牌
                for (int i = 0; i < ycGameExtModels.size(); i++) {
                    YcGameExtModel extModel = ycGameExtModels.get(i);
                    Integer oldVersion = extModel.getVersion();
                    Integer newVersion = oldVersion + 1;
                    Long betUserId = extModel.getUserId();
                    String pokerInfo1 = toBeAssignedPokers.get(i);
                    String pokerInfo2 = toBeAssignedPokers.get(i + ycGameExtModels.size());
                    String pokerInfo3 = toBeAssignedPokers.get(i + ycGameExtModels.size() * 2);

                    if (!ycGameService.updateChooseOnBetFinishedStage(betUserId,
                            uuid, GsonUtils.toJsonString(Lists.newArrayList(pokerInfo1, pokerInfo2, pokerInfo3)),
                            newVersion, oldVersion)) {
                        throw new RuntimeException("游戏启动的时候初始化每个押注信息中的扑克牌信息失败");
                    }
                }
                // 创建庄家的下注条目，发3张牌
                ycGameService.createGameBetFinish(chatId, uuid, GsonUtils.toJsonString(Lists.newArrayList(forResultPoker1, forResultPoker2, forResultPoker3)), "0", "");
                // The countdown shown at start is the full choosing window.
                RetryUtil.executeWithDefaultRetry(() -> sender.editSync(buildEditMessage(chatId, messageId, uuid, chooseTimeLimitInSecond() + "")));
            });
        } catch (Exception e) {
            log.error("tbnn game start failed: ", e);
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.HINT_START_FAILED, lang), callbackDataId));
        }
    }

    /**
     * Renders the in-play message: guests ordered by row id with their current hands, and the
     * host's cards without a hand type, under the draw keyboard for this uuid.
     */
    @Override
    protected EditMessageText buildEditMessage(long chatId, int messageId, String uuidStr, String leftTimeInSeconds) {
        List<YcGameExtModel> gameModels = ycGameService.listAllByUuid(uuidStr);
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(gameModels), "下注信息为空");
        List<YcGameExtModel> guests = gameModels.stream().filter(model -> model.getUserId() > 0).collect(Collectors.toList());
        YcGameExtModel host = gameModels.stream().filter(model -> model.getUserId() < 0).findFirst().orElseThrow(RuntimeException::new);
        guests.sort(Comparator.comparing(YcGameModel::getId));

        EditMessageText editMessageText = new EditMessageText();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);
        Locale lang = getLang(uuidStr);
        String userBetListInfo = buildUserChooseListInfo(guests, lang);
        BotAccountModel botAccountModel = accountService.queryBotAccount(chatId, gameType().getType());
        Preconditions.checkNotNull(botAccountModel, "bot account is null of chatId = " + chatId);
        String displayName = botAccountModel.getDisplayName(lang);
        String hostInfo = displayName + "：\n" + translateFromChoose(fromChoose(host.getChoose()), lang);
        Long totalCount = botAccountModel.getTotalCount();
        String resultsString = buildHostHistoryListInfo(botAccountModel, lang);
        String newText = String.format(I18nUtils.getMessage(LanCode.PLAY_TEMPLATE_WITH_HOSTS, lang), chineseName(lang), leftTimeInSeconds, hostInfo, userBetListInfo, totalCount, resultsString, getAdvertiseLink(lang));
        editMessageText.setText(newText);
        editMessageText.setParseMode(ParseMode.HTML);
        editMessageText.setDisableWebPagePreview(disableWebPreview);
        editMessageText.setReplyMarkup(buildChooseKeyBord(uuidStr, lang));
        return editMessageText;
    }

    // 构建当前游戏目前游玩的列表信息
    @Override
    protected String buildUserChooseListInfo(List<YcGameExtModel> gameModels, Locale locale) {
        // Unlike buildUserEndListInfo, this keeps the trailing newline, shows no bet or winnings,
        // and marks a full five-card hand as waiting for the end.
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
            List<String> pokers = fromChoose(gameModel.getChoose());
            String chooseInfo = translateFromChoose(pokers, locale);
            if (pokers.size() < 5) {
                chooseInfo += " " + I18nUtils.getMessage(LanCode.WAITING_TAKE, locale);
            } else if (pokers.size() == 5) {
                String typeOfNN = NnUtils.calculateNiuNiu(toPokerNums(pokers));
                String typeOfNNInfo = TgHtmlUtil.wrapWithBold(TgHtmlUtil.wrapWithBracelet(NnUtils.translateNiuNiuType(typeOfNN, locale)));
                chooseInfo += " " + typeOfNNInfo
                        + iconMap.getOrDefault(typeOfNN, "") + " " + I18nUtils.getMessage(LanCode.WAITING_END, locale);
            } else {
                throw new IllegalArgumentException("牛牛牌大于5张，请检查游戏");
            }

            sb.append(String.format(I18nUtils.getMessage(LanCode.COMMON_TITLE, locale), gameLink, title, firstName, lastName)).append("\n");
            sb.append(chooseInfo).append("\n");
        }

        return sb.toString();
    }

    /**
     * Drops the two-character suit prefix, leaving the ranks that NnUtils.calculateNiuNiu reads.
     */
    private List<String> toPokerNums(List<String> pokerList) {
        return pokerList.stream().map(x -> x.substring(2)).collect(Collectors.toList());
    }

    /**
     * Splits each card into Pair.of(first two characters, rest) for NnUtils.compare, so suits can
     * take part in the comparison.
     */
    private List<Pair<String, String>> toPokerPair(List<String> pokerList) {
        return pokerList.stream().map(x -> Pair.of(x.substring(0, 2), x.substring(2))).collect(Collectors.toList());
    }


    /**
     * An empty or null hand shows a fixed icon followed by the NOT_SELECTED text; otherwise the
     * cards are joined with single spaces.
     */
    private String translateFromChoose(List<String> pokerList, Locale locale) {
        if (CollectionUtils.isEmpty(pokerList)) {
            return "\uD83D\uDD52 " + I18nUtils.getMessage(LanCode.NOT_SELECTED, locale);
        }
        return pokerList.stream()
                .map(this::fromPoker)
                .collect(Collectors.joining(" "));
    }

    // 把pokerInfo转化为带花色图标的显示
    private String fromPoker(String pokerInfo) {
        // Assumes the suit occupies exactly the first two characters of the card string.
        String typeName = pokerInfo.substring(0, 2);
        String poker = pokerInfo.substring(2);
        return nameToIconMap.get(typeName) + poker;
    }

    @Override
    protected String buildHistoryListInfo(List<YcResultModel> ycResultModels, Locale locale) {
        return "";
    }

    /**
     * Handles one player's draw press. The checks run in order: game finished, game not running,
     * player has no bet row, host row missing, host not holding exactly three cards (it holds five
     * once settled), and choosing window elapsed; each answers the callback and stops.
     */
    @Override
    protected void handleCallBackOnChoose(Update update, GameCallBackContext gameCallBackContext) {
        GameModel gameModel = gameCallBackContext.getGameModel();
        Locale lang = gameModel.getLang();
        String callbackDataId = gameCallBackContext.getCallbackDataId();
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        int messageId = update.getCallbackQuery().getMessage().getMessageId();
        String chooseValue = gameCallBackContext.getChooseValue();
        UserModel userModel = gameCallBackContext.getUserModel();
        Long userId = userModel.getUserId();
        String uuid = gameModel.getUuid();
        if (StringUtils.equals(gameModel.getStatus(), GameStatus.FINISHED.name())) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.GAME_FINISHED, lang), callbackDataId));
            return;
        }

        if (!StringUtils.equals(gameModel.getStatus(), GameStatus.RUNNING.name())) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.GAME_NOT_RUN, lang), callbackDataId));
            return;
        }

        YcGameModel ycGameModel = ycGameService.queryGameBet(userId, uuid);
        if (ycGameModel == null) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.NOT_IN_GAME, lang), callbackDataId));
            return;
        }

        YcGameModel botGameItem = ycGameService.queryGameBet(chatId, uuid);
        if (botGameItem == null) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.BOT_NOT_IN_GAME, lang), callbackDataId));
            return;
        }
        // 庄家必须正好有3张牌
        String botChoose = botGameItem.getChoose();
        List<String> botPokers = fromChoose(botChoose);
        if (CollectionUtils.isEmpty(botPokers) || botPokers.size() != 3) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.BOT_CHOOSE_WRONG, lang), callbackDataId));
            return;
        }

        // 如果已经停止了，那么直接提示已经结束
        Long modifyTime = gameModel.getModifyTime();
        long nowTime = System.currentTimeMillis();
        long timeElapsed = nowTime - modifyTime;
        // 已经结束那么提示结束
        if (timeElapsed >= chooseTimeLimitInSecond() * 1000L) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.ALREADY_END, lang), callbackDataId));
            return;
        }
        // Whole seconds left, truncated: 12,345 ms elapsed of 60,000 gives 47.
        long countDown = (chooseTimeLimitInSecond() * 1000L - timeElapsed) / 1000L;

        // The first draw moves the player's row from BET_FINISH to CHOOSE; later draws find it
        // already in CHOOSE and skip this.
        if (StringUtils.equals(ycGameModel.getStage(), YcGameStage.BET_FINISH.name())) {
            if (!ycGameService.updateStagesByUuid(userId, uuid, YcGameStage.CHOOSE, YcGameStage.BET_FINISH)) {
                sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.CHOOSE_FAILED, lang), callbackDataId));
                return;
            }
        }
        // 从牌库顶部取一张牌
        String oldGameExtra = gameModel.getExtraInfo();
        List<String> wholePokers = fromGameExtra(oldGameExtra);
        // The top card comes from the pool text read with the game model; get(0) requires the pool
        // to be non-empty.
        String newPoker = wholePokers.get(0);
        List<String> newWholePokers = wholePokers.subList(1, wholePokers.size());
        String newGameExtra = GsonUtils.toJsonString(newWholePokers);

        Integer oldVersion = ycGameModel.getVersion();
        String oldChoose = ycGameModel.getChoose();
        List<String> chosenList = fromChoose(oldChoose);

        // 要牌判断
        if (!ButtonMsg.TBNN_WANT.getValue().equals(chooseValue)) {
            // 不是要牌按钮，直接提示异常
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.TB_NN_BUTTON_EXCEPTION, lang), callbackDataId));
            return;
        }

        // 说明用户已经要了5张牌，不允许再要
        if (chosenList.size() >= 5) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.TB_NN_CARD_MOST, lang), callbackDataId));
            return;
        }

        // 要牌
        try {
            // The hand is updated by version and the pool by passing the earlier text as the
            // expected old value, so if another player drew in between, the pool update fails and
            // the whole draw is abandoned.
            transactionService.transactionalCall(() -> {
                chosenList.add(newPoker);
                String newChoose = GsonUtils.toJsonString(chosenList);
                if (!ycGameService.updateChooseOnChooseStage(userId, uuid, newChoose, oldVersion + 1, oldVersion)) {
                    throw new RuntimeException("变更游戏押注的额外信息失败");
                }
                // 更新牌库信息
                if (!gameService.updateExtraInfo(uuid, newGameExtra, oldGameExtra)) {
                    throw new RuntimeException("变更游戏押注的牌库信息失败");
                }
            });
        } catch (Exception e) {
            log.warn("要牌失败", e);
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.GAME_WANT_FAILED, lang), callbackDataId));
            return;
        }

        // After the commit the message is edited asynchronously, and the answer shows the drawn
        // card with its suit icon.
        sender.editAsync(buildEditMessage(chatId, messageId, uuid, String.valueOf(countDown)));
        sender.answer(buildAnswer(String.format(I18nUtils.getMessage(LanCode.GAME_GOT_NEW_CARD_SUCCESS, lang), fromPoker(newPoker)), callbackDataId));
    }

    /**
     * A blank choose, such as a guest row before dealing, yields an empty mutable list; otherwise
     * the JSON array is parsed, and callers add cards to the returned list.
     */
    private List<String> fromChoose(String choose) {
        if (StringUtils.isBlank(choose)) {
            return new ArrayList<>();
        }
        return GsonUtils.fromJson(new TypeToken<List<String>>() {
        }.getType(), choose);
    }

    // 选择的时间限制 60 秒
    @Override
    protected int chooseTimeLimitInSecond() {
        return 60;
    }

    /**
     * Unlike fromChoose, the pool text is parsed without a blank check.
     */
    private List<String> fromGameExtra(String extraInfo) {
        return GsonUtils.fromJson(new TypeToken<List<String>>() {
        }.getType(), extraInfo);
    }

    /**
     * Three rows: the draw button carrying the uuid, a row with the CHECK_BALANCE and SIGN_MONEY
     * buttons that carry no uuid, and the end-game button carrying the uuid.
     */
    @Override
    protected InlineKeyboardMarkup buildChooseKeyBord(String uuid, Locale locale) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        rowsInline.add(createButtonRow(ButtonMsg.TBNN_WANT.generatePairWithUuid(ButtonMsg.TBNN_WANT.getName() + I18nUtils.getMessage(LanCode.TWENTY_ONE_WANT, locale), uuid)));
        rowsInline.add(createButtonRow(
                ButtonMsg.CHECK_BALANCE.generatePairWithName(ButtonMsg.CHECK_BALANCE.getName() + I18nUtils.getMessage(LanCode.CHECK_BALANCE, locale)),
                ButtonMsg.SIGN_MONEY.generatePairWithName(ButtonMsg.SIGN_MONEY.getName() + I18nUtils.getMessage(LanCode.SIGN_MONEY, locale))));
        rowsInline.add(createButtonRow(ButtonMsg.END_GAME.generatePair(ButtonMsg.END_GAME.getName() + I18nUtils.getMessage(LanCode.SETTLE_GAME, locale), uuid)));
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

    /**
     * Per-guest settlement result built in endGame; bet and win are decimal strings handled
     * through MoneyUtils, and the derived getters turn the status into the refund, the recorded
     * amount and the host's share.
     */
    @Data
    private static class Summary {
        private String bet;
        private String win;
        private YcResultStatus resultStatus;

        public String getBetDisplay() {
            // WIN and REVERT show the bet with a plus sign; LOSE shows it struck through with the
            // HTML del tag.
            if (resultStatus == YcResultStatus.WIN || resultStatus == YcResultStatus.REVERT) {
                return "+$" + MoneyUtils.formatMoney(bet);
            } else {
                return "<del>-$" + MoneyUtils.formatMoney(bet) + "</del>";
            }
        }

        public String getWinDisplay(Locale locale) {
            String win = getWin();
            if (MoneyUtils.isBigThan(win, "0")) {
                return String.format(I18nUtils.getMessage(LanCode.BOLD_WIN_TEMPLATE, locale), MoneyUtils.formatMoney(win));
            } else {
                return String.format(I18nUtils.getMessage(LanCode.BOLD_LOSE_TEMPLATE, locale), MoneyUtils.formatMoney(MoneyUtils.toAbsolute(win)));
            }
        }

        public String getWin() {
            // Overrides the Lombok getter so that a blank win reads as "0" in the MoneyUtils
            // comparisons.
            if (StringUtils.isBlank(win)) {
                return "0";
            }
            return win;
        }

        // 用户应该得到多少钱，输了就是0，赢了就是本金+赢钱，平了就是本金
        public String getUserMoneyBack() {
            // Example: bet 100 with win 98 returns 198, a tie returns 100, and a loss returns 0.
            String moneyBack = "0";
            if (resultStatus == YcResultStatus.REVERT) {
                moneyBack = bet;
            }
            if (resultStatus == YcResultStatus.WIN) {
                moneyBack = MoneyUtils.add(bet, win);
            }
            return moneyBack;
        }

        // 记录到下注条目中的金额：输了是本金，赢了是本金+赢钱，平了是本金
        public String getUserMoneyTransfer() {
            // Example: a lost bet of 100 records 100, the same as a tie, so only the result status
            // tells them apart.
            String moneyTransfer = "0";
            if (resultStatus == YcResultStatus.REVERT) {
                moneyTransfer = bet;
            }
            if (resultStatus == YcResultStatus.WIN) {
                moneyTransfer = MoneyUtils.add(bet, win);
            }
            if (resultStatus == YcResultStatus.LOSE) {
                moneyTransfer = bet;
            }
            return moneyTransfer;
        }

        // 庄家应该变动的money
        public String getBotMoneyTransfer() {
            // A guest win costs the host the win alone, not the bet; a loss gives the host the bet
            // and a tie moves nothing. Example: guest A wins 98 on a 100 bet and guest B loses 50,
            // so botTotalWin ends at -48.
            String moneyTransfer2Bot = "0";
            if (resultStatus == YcResultStatus.WIN) {
                moneyTransfer2Bot = "-" + win;
            }
            if (resultStatus == YcResultStatus.LOSE) {
                moneyTransfer2Bot = bet;
            }
            return moneyTransfer2Bot;
        }
    }
}

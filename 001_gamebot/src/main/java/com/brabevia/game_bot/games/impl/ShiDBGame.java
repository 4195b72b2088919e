/*
 * Runs the SDB card game for a Telegram group, where every bettor plays against a bot banker.
 * Creating a game stores a deck from PokerGenerator as JSON in the game row's extra info. The
 * start callback deals one card to each bet row and one to a banker row, and saves the rest of the
 * deck. Players then draw or stop within 60 seconds, and each draw takes a card from the front of
 * that stored deck. Settlement compares each hand with the banker's, pays out, updates the banker
 * account and rewrites the shared game message. Hands live in each bet row's extra info with a
 * version, and the deck and cash use compare-and-set updates, so concurrent clicks fail and roll
 * back instead of overwriting each other.
 */
package com.brabevia.game_bot.games.impl;

import com.google.common.base.Preconditions;
import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.enums.GameStatus;
import com.brabevia.game_bot.enums.GameType;
import com.brabevia.game_bot.enums.YcGameStage;
import com.brabevia.game_bot.enums.YcResultStatus;
import com.brabevia.game_bot.games.Game;
import com.brabevia.game_bot.games.autowinrate.SdbWinRateCalculator;
import com.brabevia.game_bot.games.context.GameCallBackContext;
import com.brabevia.game_bot.games.entity.sdb.SdbPlayerExtraInfo;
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
import com.brabevia.game_bot.utils.PokerGenerator;
import com.brabevia.game_bot.utils.RetryUtil;
import com.brabevia.game_bot.utils.SdbUtils;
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
import lombok.EqualsAndHashCode;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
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
 * Most methods override hooks of BaseGameOnGroup. deckCount sets how many decks go into each
 * generated deck list, and participantsLimit depends on it.
 */
@Slf4j
@Component
@SuppressWarnings("squid:S2142")
public class ShiDBGame extends BaseGameOnGroup implements Game {

    /**
     * 牌的副数，1 代表1副牌，其他以此类推
     */
    private int deckCount = 1;


    /**
     * Sets up a new game from a user's message. The bot message is sent before createGame so that
     * its message id can be stored with the game row, and later callbacks edit that same message.
     */
    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        //chatId
        Long chatId = update.getMessage().getChatId();
        //初始化账户信息
        String type = gameType().getType();
        // Makes sure the banker account for this chat and game type exists. buildEditMessage and
        // buildEditMessageForEnd require queryBotAccount to return it.
        accountService.initBotAccount(chatId, type);
        // This uuid identifies the game in the database and is carried by the keyboard buttons
        // built for it.
        String uuid = UuidUtils.generateUUID();
        //user
        User user = update.getMessage().getFrom();
        //userId
        Long userId = user.getId();
        // The language is resolved once here and stored with the game. Later code reads it back
        // through gameModel.getLang or getLang(uuid).
        Locale lang = getLang(userId, chatId);
        //设置游戏的文字信息
        setHeaderInfo(responseMsg, lang);
        // The whole deck becomes the game's extra info. handleCallBackOnStart and each draw
        // consume cards from the front of this list.
        List<String> allPokers = PokerGenerator.generate54PokersWithNoType(deckCount);
        //转换为String，储存牌的信息
        String extraInfos = GsonUtils.toJsonString(allPokers);
        //给响应消息添加下注键盘
        responseMsg.setReplyMarkup(buildCommonKeyBord(uuid, lang));
//      响应消息，先发送下注按钮
        Message send = sender.send(responseMsg);
        //响应消息的ID，稍后更新消息内容
        Integer messageId = send.getMessageId();
//        存入数据库
        gameService.createGame(userId, uuid, gameType().getType(), extraInfos, chatId, messageId, lang);
    }


    /**
     * Does the same setup as extraProcess, but the message send and createGame run inside one
     * transactionalCall. Any exception is logged with the uuid and rethrown wrapped in a
     * RuntimeException.
     */
    @Override
    protected void preStartExtraProcess(SendMessage responseMsg, GameCallBackContext gameCallBackContext) {
        String uuid = gameCallBackContext.getUuid();
        Locale locale = gameCallBackContext.getLocale();
        //设置下注键盘
        responseMsg.setReplyMarkup(buildCommonKeyBord(uuid, locale));
        long userId = gameCallBackContext.getUserModel().getUserId();
        long chatId = gameCallBackContext.getChatId();
        // The banker account must exist before settlement or rendering, which query it by chat id.
        accountService.initBotAccount(chatId, gameType().getType());
        try {
            transactionService.transactionalCall(() -> {
                //扑克牌信息
                List<String> allPokers = PokerGenerator.generate54PokersWithNoType(deckCount);
                //转换为String，储存牌的信息
                String extraInfos = GsonUtils.toJsonString(allPokers);

                //开始投注时才发出消息
                Message messageBody = sender.send(responseMsg);
                //更新数据库
                gameService.createGame(userId, uuid, gameType().getType(), extraInfos, chatId,
                        messageBody.getMessageId(), getLang(userId, chatId));
            });
        } catch (Exception e) {
            log.error("error occurs while prestart game of uuid = " + uuid, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Uses integer division. One deck gives 54/5 = 10, minus 1 = 9 players; two decks give 108/5 =
     * 21, minus 1 = 20. At the start every bet takes one card and the banker takes one more.
     */
    @Override
    protected int participantsLimit() {
        //一副牌9个人上限
        return ((54 * deckCount) / 5) - 1;
    }

    /**
     * Start button. It refuses when there are no bets, or when the last bet change is too recent.
     * Otherwise, in one transaction, it moves the game from WAIT to RUNNING, stores the shrunk
     * deck, moves bets from BET to BET_FINISH, writes each player's first card, creates the banker
     * row and edits the message into the draw/stop view.
     */
    @Override
    protected void handleCallBackOnStart(Update update, GameCallBackContext gameCallBackContext) {
        GameModel gameModel = gameCallBackContext.getGameModel();
        String callbackDataId = gameCallBackContext.getCallbackDataId();
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        int messageId = update.getCallbackQuery().getMessage().getMessageId();
        //游戏uuid
        String uuid = gameModel.getUuid();
        //语言
        Locale lang = gameModel.getLang();
        //游戏参与人数
        Integer participants = gameModel.getParticipants();

        //查询所有的人投注
        List<YcGameExtModel> ycGameExtModels = ycGameService.listAllByUuid(uuid);
        // With no bet rows there is nothing to deal, so the caller gets a hint and the game stays
        // in WAIT.
        if (CollectionUtils.isEmpty(ycGameExtModels)) {
            //没人投注。。。
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.HINT_NO_ONE_BETS, lang), callbackDataId));
            return;
        }
        long now = System.currentTimeMillis();
        //获取所有人中最最最最后修改时间的GameModel
        YcGameExtModel ycGameExtModel = ycGameExtModels.stream().max(Comparator.comparing(YcGameModel::getModifyTime)).get();
        long lastModifyTime = ycGameExtModel.getModifyTime();
        long timeElapsed = now - lastModifyTime;
        // Start is refused while the newest bet change is no older than timeSpanOfStart() ms. The
        // hint text shows timeSpanOfEnd()/1000, which is 1 in this class.
        if (timeElapsed <= timeSpanOfStart()) {
            //投注数据还没有稳定
            sender.answer(buildAnswer(String.format(I18nUtils.getMessage(LanCode.WAIT_FOR_EVERYONE_TO_START, lang), MoneyUtils.divideToFormat(timeSpanOfEnd(), 1000L)),
                    callbackDataId));
            return;
        }
        try {

            //原始扑克数据
            String oldExtraInfo = gameModel.getExtraInfo();
            //牌数据列表
            List<String> pokers = gameModel.toSdbPokers();
            // pokersNum counts the bet rows. With 3 rows, cards 0–2 go to the players in list
            // order, card 3 goes to the banker, and cards 4 onward (50 with one deck) remain as
            // stock.
            int pokersNum = ycGameExtModels.size();
            //分配给每个选手的扑克
            List<String> toBeAssignedPokers = pokers.subList(0, pokersNum);
            //机器人的扑克
            String forResultPoker = pokers.get(pokersNum);
            //剩余待使用的扑克
            List<String> leftPokers = pokers.subList(pokersNum + 1, pokers.size());
            //存储库存信息
            String newExtraInfo = GsonUtils.toJsonString(leftPokers);
            // Each failure inside this lambda throws, which rolls back every write of the start
            // and lands in the catch below.
            transactionService.transactionalCall(() -> {
                //修改游戏状态
                GameStatus oldStatus = GameStatus.WAIT;
                GameStatus newStatus = GameStatus.RUNNING;
                //更新游戏状态
                if (!gameService.updateStatusAndParticipants(uuid, newStatus, oldStatus, participants, participants)) {
                    throw new RuntimeException("更新yc游戏状态失败：" + uuid);
                }

                //尝试更新库存信息
                if (!gameService.updateExtraInfo(uuid, newExtraInfo, oldExtraInfo)) {
                    throw new RuntimeException("更新十点半游戏Poker信息失败：" + uuid);
                }

                int size = ycGameExtModels.size();
                // Moves all bets from BET to BET_FINISH. The count must match both the rows listed
                // earlier and the game's participant count, so a bet added or lost between listing
                // and update aborts the start.
                int updateCount = ycGameService.updateStagesByUuid(uuid, YcGameStage.BET_FINISH, YcGameStage.BET);
                Preconditions.checkArgument(size == updateCount, "更新yc游戏状态到投注结束失败：" + uuid);
                Preconditions.checkArgument(participants == updateCount, "更新yc游戏状态到投注结束失败：" + uuid);

                //更新投注成功，则uuid对应的game转入下一阶段
                //更新下一阶段数据
                for (int i = 0; i < ycGameExtModels.size(); i++) {
                    YcGameExtModel extModel = ycGameExtModels.get(i);
                    Integer oldVersion = extModel.getVersion();
                    //乐观锁
                    Integer newVersion = oldVersion + 1;
                    Long betUserId = extModel.getUserId();
                    //初始化用户信息
                    SdbPlayerExtraInfo init = SdbPlayerExtraInfo.init(toBeAssignedPokers.get(i));
                    //更新信息
                    if (!ycGameService.updateChooseAndExtraInfoOnBetFinishedStage(betUserId, uuid,
                            init.toChooseValue(), init.toJson(), newVersion, oldVersion)) {
                        throw new RuntimeException("游戏启动的时候初始化每个押注信息中的扑克牌信息失败");
                    }
                }
                //还需要庄家那份游戏信息
                SdbPlayerExtraInfo initForBot = SdbPlayerExtraInfo.init(forResultPoker);
                // The banker row is created with the chat id and a bet of "0". Later code finds it
                // with queryGameBet(chatId, uuid) or by a negative user id.
                ycGameService.createGameBetFinish(chatId, uuid, initForBot.toChooseValue(), "0", initForBot.toJson());
                //更新游戏消息
                RetryUtil.executeWithDefaultRetry(() -> sender.editSync(buildEditMessage(chatId, messageId, uuid, chooseTimeLimitInSecond() + "")));

            });
        } catch (Exception e) {
            // Because of the rollback, a failed start leaves the game in WAIT and the bets in BET,
            // and the clicker is told the start failed.
            log.error("sdb game start failed: ", e);
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.HINT_START_FAILED, lang), callbackDataId));
        }
    }

    /**
     * Renders the running game. The banker's hand is shown in its non-final form, each player's
     * hand is listed, and the draw/stop/settle keyboard is attached.
     */
    @Override
    protected EditMessageText buildEditMessage(long chatId, int messageId, String uuidStr, String leftTimeInSeconds) {
        //查询投注信息
        List<YcGameExtModel> gameModels = ycGameService.listAllByUuid(uuidStr);
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(gameModels), "下注信息为空");
        //底注已经去除，避免更新用户列表信息时，乱序情况
        List<YcGameExtModel> guests = gameModels.stream().filter(model -> model.getUserId() > 0).collect(Collectors.toList());
        YcGameExtModel host = gameModels.stream().filter(model -> model.getUserId() < 0).findFirst().orElseThrow(RuntimeException::new);
        // Players are sorted by row id so that the list keeps the same order between edits.
        guests.sort(Comparator.comparing(YcGameModel::getId));
        EditMessageText editMessageText = new EditMessageText();
        editMessageText.setChatId(chatId + "");
        editMessageText.setMessageId(messageId);

        Locale lang = getLang(uuidStr);

        //用户操作列表
        String userBetListInfo = buildUserChooseListInfo(guests, lang);
        //庄信息和历史胜利记录信息
        BotAccountModel botAccountModel = accountService.queryBotAccount(chatId, gameType().getType());
        // A missing banker account aborts rendering with a NullPointerException from Guava.
        Preconditions.checkNotNull(botAccountModel, "bot account is null of chatId = " + chatId);
        String displayName = botAccountModel.getDisplayName(lang);
        SdbPlayerExtraInfo sdbPlayerExtraInfo = host.getSdbPlayerExtraInfo();
        // false selects the running-game banker display; buildEditMessageForEnd passes true.
        String hostInfo = displayName + "：\n" + sdbPlayerExtraInfo.toHostDisplay(false, lang);
        Long totalCount = botAccountModel.getTotalCount();
        String resultsString = buildHostHistoryListInfo(botAccountModel, lang);
        //填充游戏模板
        String newText = String.format(I18nUtils.getMessage(LanCode.PLAY_TEMPLATE_WITH_HOSTS, lang), chineseName(lang), leftTimeInSeconds,
                hostInfo, userBetListInfo, totalCount, resultsString, getAdvertiseLink(lang));
        editMessageText.setText(newText);
        editMessageText.setParseMode(ParseMode.HTML);
        //禁用网页预览
        editMessageText.setDisableWebPagePreview(disableWebPreview);
        //更新选择键盘
        editMessageText.setReplyMarkup(buildChooseKeyBord(uuidStr, lang));
        return editMessageText;
    }

    /**
     * 1000 ms; it is used only in the start-wait hint, where it shows as 1 second.
     */
    @Override
    protected Long timeSpanOfEnd() {
        return 1000L;
    }

    /**
     * Settle button. It runs at most once per uuid: the lock, the isUuidEnd check and the
     * transaction make sure a game that is already ended is never paid out a second time.
     */
    @Override
    protected void endGame(String uuid, List<YcGameExtModel> gameExtModels, Update update) {
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        Integer messageId = update.getCallbackQuery().getMessage().getMessageId();
        String callbackDataId = update.getCallbackQuery().getId();
        GameModel gameModel = gameService.queryByUuid(uuid);
        Locale lang = gameModel.getLang();
        //底注已经去除
        List<YcGameExtModel> guests = gameExtModels.stream().filter(model -> model.getUserId() > 0).collect(Collectors.toList());
        YcGameExtModel host = gameExtModels.stream().filter(model -> model.getUserId() < 0).findFirst().orElseThrow(RuntimeException::new);
        //未超时且还有人没停牌时，不允许结算
        Long modifyTime = gameModel.getModifyTime();
        long now = System.currentTimeMillis();
        long elapsedTime = now - modifyTime;
        // Settlement is refused only when both hold: within 60 000 ms of the game's modifyTime,
        // and some player has not stopped. For example, a click at 45 s with one player still
        // drawing is refused, while a click at 61 s settles whatever the hands are.
        if (elapsedTime <= (chooseTimeLimitInSecond() * 1000L) &&
                guests.stream().map(YcGameModel::getSdbPlayerExtraInfo).anyMatch(x -> !x.isStop())) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.SDB_WAIT_EVERY_ONE_TO_STOP, lang), callbackDataId));
            return;
        }
        //防止并发结束
        Map<Long, Summary> summaryMap = new HashMap<>();
        // A second settle click that waits on this per-uuid lock finds the game already ended and
        // returns without paying again.
        GameLock.syncCall(uuid, () -> {
            if (isUuidEnd(uuid)) {
                return;
            }
            //都要牌， or 停牌了，那么直接进入结算阶段
            transactionService.transactionalCall(() -> {
                //计算胜率
                SdbWinRateCalculator sdbWinRateCalculator = new SdbWinRateCalculator(sysConfigService, gameService, ycGameService);
                // The calculator receives the services and may write rows, which is why the banker
                // row is reloaded next instead of using the copy in gameExtModels.
                sdbWinRateCalculator.calculate(gameModel, gameExtModels);
                //取出庄家结算数据
                YcGameExtModel brandNewHost = ycGameService.queryExtById(host.getId());
                SdbPlayerExtraInfo sdbHostExtraInfo = brandNewHost.getSdbPlayerExtraInfo();
                String botTotalWin = "0";
                // 遍历结算
                guests.sort(Comparator.comparing(YcGameModel::getUserId));
                for (YcGameExtModel ycGameExtModel : guests) {
                    Summary summary = new Summary();
                    Long betUserId = ycGameExtModel.getUserId();
                    String betCash = ycGameExtModel.getBetCash();
                    SdbPlayerExtraInfo sdbPlayerExtraInfo = ycGameExtModel.getSdbPlayerExtraInfo();
                    // Sign of compareTo: 0 is a draw (REVERT), a negative value means the player
                    // beats the banker (WIN), and a positive value means the banker wins (LOSE).
                    int compare = sdbHostExtraInfo.compareTo(sdbPlayerExtraInfo);

                    summary.setBet(betCash);
                    summary.setWin("0");
                    YcResultStatus resultStatus;
                    //计算赔付
                    if (compare == 0) {
                        //平局直接撤回
                        resultStatus = YcResultStatus.REVERT;
                    } else if (compare < 0) {
                        //胜利
                        //翻倍率
                        resultStatus = YcResultStatus.WIN;
                        String multi = SdbUtils.toMulti(sdbPlayerExtraInfo.getPokers());
                        //结算赔钱
                        String winMoney = MoneyUtils.discountMoney(MoneyUtils.multiplyDecimal(betCash, multi + ""), "0.02").getLeft();
                        summary.setWin(winMoney);
                    } else {
                        //庄家赢
                        resultStatus = YcResultStatus.LOSE;
                    }

                    summary.setResultStatus(resultStatus);

                    // buildUserEndListInfo looks up this entry by the same user id.
                    summaryMap.put(betUserId, summary);
                    //更新用户主体信息
                    String backMoney = summary.getUserMoneyBack();
                    // Only REVERT and WIN produce a positive amount back. LOSE gives "0", so the
                    // account row is left as it is.
                    if (MoneyUtils.isBigThan(backMoney, "0")) {
                        //结算金额大于0，需要赔付用户
                        AccountModel accountModel = accountService.queryAccount(betUserId);
                        String oldCash = accountModel.getCash();
                        String newCash = MoneyUtils.add(oldCash, backMoney);
                        // Compare-and-set on cash. A concurrent balance change makes it return
                        // false, which throws and rolls back the whole settlement.
                        if (!accountService.updateAccount(betUserId, newCash, oldCash)) {
                            throw new RuntimeException("更新用户账户失败");
                        }
                    }
                    //更新下用户统计
                    updatePlayCount(betUserId, resultStatus);

                    // The player's bet row records the absolute user-side amount: stake for REVERT
                    // and LOSE, stake plus win for WIN.
                    if (!ycGameService.endGame(betUserId, uuid, resultStatus, MoneyUtils.toAbsolute(summary.getUserMoneyTransfer()))) {
                        throw new RuntimeException("结束yc game bet失败");
                    }
                    // The signed banker amounts are summed. For example, one win of 196 ("-196")
                    // and one loss of a 100 stake ("100") give -96.
                    botTotalWin = MoneyUtils.add(botTotalWin, summary.getBotMoneyTransfer());
                }

                //更新庄信息
                BotAccountModel botAccountModel = accountService.queryBotAccount(chatId, gameType().getType());
                String oldBotCash = botAccountModel.getCash();
                String newBotCash = MoneyUtils.add(oldBotCash, botTotalWin);
                // Compare-and-set on the banker's cash, using the same rollback on failure as the
                // player accounts.
                if (!botAccountModel.updateBotAccount(newBotCash, oldBotCash)) {
                    throw new RuntimeException("更新机器人账户信息失败");
                }
                //更新胜利或失败信息
                if (!botAccountModel.updateWinCount(botTotalWin)) {
                    throw new RuntimeException("更新机器游玩记录信息失败");
                }
                //结算记录
                YcResultStatus botResult = MoneyUtils.isBigThan(botTotalWin, "0") ? YcResultStatus.WIN : YcResultStatus.LOSE;
                if (!ycGameService.endGame(chatId, uuid, botResult, botTotalWin)) {
                    throw new RuntimeException("更新庄的游戏条目信息失败");
                }

                //结束游戏
                if (!gameService.endGame(uuid)) {
                    throw new RuntimeException("结束yc game失败");
                }

                //更新消息状态，一个是统计游戏消息，一个是庄信息

                String totalWinForBot = botTotalWin;
                // The end message is edited after all database writes, inside the same
                // transaction, then sendReplyToEndGame runs.
                RetryUtil.executeWithDefaultRetry(() -> sender.editSync(buildEditMessageForEnd(chatId, messageId, uuid, summaryMap, totalWinForBot)));
                sendReplyToEndGame(chatId, messageId, uuid);
            });
        });
        // This runs outside the lock, on every call that passed the wait check, including one
        // whose game was already ended.
        sendGameActivity(chatId, messageId, uuid);
    }


    /**
     * Renders the settled game. The banker's final hand and net result are shown, each player's
     * hand and outcome are listed, and the end keyboard replaces the draw buttons.
     */
    private EditMessageText buildEditMessageForEnd(long chatId, int messageId, String uuidStr, Map<Long, Summary> summaryMap, String botSum) {
        //查询投注信息
        List<YcGameExtModel> gameModels = ycGameService.listAllByUuid(uuidStr);
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(gameModels), "下注信息为空");
        //底注已经去除
        List<YcGameExtModel> guests = gameModels.stream().filter(model -> model.getUserId() > 0).collect(Collectors.toList());
        guests.sort(Comparator.comparing(YcGameModel::getId));
        EditMessageText editMessageText = new EditMessageText();
        editMessageText.setChatId(chatId + "");
        editMessageText.setMessageId(messageId);


        Locale lang = getLang(uuidStr);

        //用户操作列表
        String userEndListInfo = buildUserEndListInfo(guests, summaryMap, lang);
        //庄信息和历史胜利记录信息
        YcGameExtModel host = gameModels.stream().filter(model -> model.getUserId() < 0).findFirst().orElseThrow(RuntimeException::new);
        BotAccountModel botAccountModel = accountService.queryBotAccount(chatId, gameType().getType());
        Preconditions.checkNotNull(botAccountModel, "bot account is null of chatId = " + chatId);
        String displayName = botAccountModel.getDisplayName(lang);
        String hostInfo = displayName + "：\n" + host.getSdbPlayerExtraInfo().toHostDisplay(true, lang);
        // Three branches on botSum: a positive value is shown as a banker win, the exact string
        // "0" as a draw, and anything else as a loss of its absolute value.
        if (MoneyUtils.isBigThan(botSum, "0")) {
            //庄家赢钱
            hostInfo += ("\n" + String.format(I18nUtils.getMessage(LanCode.BOLD_WIN_TEMPLATE, lang), MoneyUtils.formatMoney(botSum)));
        } else if (botSum.equals("0")) {
            //庄家平局
            hostInfo += ("\n" + I18nUtils.getMessage(LanCode.BOLD_DRAW_TEMPLATE, lang));
        } else {
            //庄家赔了
            hostInfo += ("\n" + String.format(I18nUtils.getMessage(LanCode.BOLD_LOSE_TEMPLATE, lang), MoneyUtils.formatMoney(MoneyUtils.toAbsolute(botSum))));
        }
        hostInfo += ("\n");
        Long totalCount = botAccountModel.getTotalCount();
        String resultsString = buildHostHistoryListInfo(botAccountModel, lang);
        //填充游戏模板
        String newText = String.format(I18nUtils.getMessage(LanCode.END_TEMPLATE, lang), chineseName(lang), hostInfo
                , userEndListInfo, totalCount, resultsString, getAdvertiseLink(lang));
        editMessageText.setText(newText);
        editMessageText.setParseMode(ParseMode.HTML);
        //禁用网页预览
        editMessageText.setDisableWebPagePreview(disableWebPreview);
        //更新再来一次键盘
        editMessageText.setReplyMarkup(buildEndKeyBord(lang));
        return editMessageText;
    }

    /**
     * One block per player: title line, final hand, and the money lines for their result. A
     * player's title falls back to SystemTitle from their cash when their own title is blank.
     * Names and titles are HTML-escaped because the message uses HTML parse mode.
     */
    private String buildUserEndListInfo(List<YcGameExtModel> gameModels, Map<Long, Summary> summaryMap, Locale locale) {
        StringBuilder sb = new StringBuilder();
        for (YcGameExtModel gameModel : gameModels) {
            Long userId = gameModel.getUserId();
            String title = gameModel.getTitle();
            String firstName = gameModel.getFirstName();
            String lastName = gameModel.getLastName();
            if (StringUtils.isBlank(title)) {
                //没设置title
                AccountModel accountModel = accountService.queryAccountWithCache(userId);
                title = SystemTitle.getTitle(accountModel.getCash());
            }
            title = TgHtmlUtil.htmlEscape(title);
            firstName = TgHtmlUtil.htmlEscape(firstName);
            lastName = TgHtmlUtil.htmlEscape(lastName);
            sb.append(String.format(I18nUtils.getMessage(LanCode.COMMON_TITLE, locale), gameLink,
                    title, firstName, lastName)).append("\n");
            sb.append(gameModel.getSdbPlayerExtraInfo().toPlayerDisplay(true, locale)).append("\n");
            //钱显示
            Summary summary = summaryMap.get(userId);
            // isWin, isRevert and isLose come from the rows reloaded after ycGameService.endGame
            // wrote each result. A row with none of these gets no money line.
            if (gameModel.isWin()) {
                String win = summary.getWin();
                //游戏开始的时候，就对用户的钱记录了，所以这里直接获取结算的钱
                sb.append(String.format(I18nUtils.getMessage(LanCode.BET_TEMPLATE, locale),
                        MoneyUtils.wrapWin(MoneyUtils.formatMoney(gameModel.getBetCash())))).append("\n");
                sb.append(String.format(I18nUtils.getMessage(LanCode.BOLD_WIN_TEMPLATE, locale),
                        MoneyUtils.formatMoney(win))).append("\n");
            } else if (gameModel.isRevert()) {
                //撤回
                sb.append(String.format(I18nUtils.getMessage(LanCode.BET_REVOKE_TEMPLATE, locale),
                        MoneyUtils.wrapWin(MoneyUtils.formatMoney(gameModel.getBetCash())))).append("\n");

            } else if (gameModel.isLose()) {
                //输了
                sb.append(String.format(I18nUtils.getMessage(LanCode.BOLD_LOSE_TEMPLATE, locale),
                        MoneyUtils.formatMoney(gameModel.getBetCash()))).append("\n");
            }

            sb.append("\n");
        }
        // Drops the trailing newline. It needs at least one player: with none, sb is empty and
        // deleteCharAt(-1) throws StringIndexOutOfBoundsException.
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * Draw or stop button. It checks the game status, the player's and banker's bet rows and the
     * 60-second window. It moves the player's stage from BET_FINISH to CHOOSE on the first action,
     * then either marks the hand stopped or draws the top card of the shared deck.
     */
    @Override
    protected void handleCallBackOnChoose(Update update, GameCallBackContext gameCallBackContext) {
        GameModel gameModel = gameCallBackContext.getGameModel();
        //语言
        Locale lang = gameModel.getLang();
        String callbackDataId = gameCallBackContext.getCallbackDataId();
        //chatId
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        //消息id
        int messageId = update.getCallbackQuery().getMessage().getMessageId();
        //选择动作
        String chooseValue = gameCallBackContext.getChooseValue();
        UserModel userModel = gameCallBackContext.getUserModel();
        //选择者
        Long userId = userModel.getUserId();
        //uuid
        String uuid = gameModel.getUuid();
        //游戏状态检查
        if (StringUtils.equals(gameModel.getStatus(), GameStatus.FINISHED.name())) {
            //游戏已经结束
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.GAME_FINISHED, lang), callbackDataId));
            return;
        }
        if (!StringUtils.equals(gameModel.getStatus(), GameStatus.RUNNING.name())) {
            //游戏还没有开始
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.GAME_NOT_RUN, lang), callbackDataId));
            return;
        }
        //查询yc
        YcGameModel ycGameModel = ycGameService.queryGameBet(userId, uuid);
        if (ycGameModel == null) {
            //没有底注，当然是不能要牌
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.NOT_IN_GAME, lang), callbackDataId));
            return;
        }
        //庄家信息
        YcGameModel botGameItem = ycGameService.queryGameBet(chatId, uuid);
        if (botGameItem == null) {
            //庄家不在游戏中
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.BOT_NOT_IN_GAME, lang), callbackDataId));
            return;
        }

        Long modifyTime = gameModel.getModifyTime();
        long nowTime = System.currentTimeMillis();
        long timeElapsed = nowTime - modifyTime;
        // The window is measured from the game's modifyTime. At exactly 60 000 ms or later the
        // click is answered as already ended.
        if (timeElapsed >= (chooseTimeLimitInSecond() * 1000L)) {
            //超时
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.ALREADY_END, lang), callbackDataId));
            return;
        }
        // Integer seconds left. For example, 12 500 ms elapsed gives (60 000 − 12 500)/1000 = 47.
        long countDown = (((chooseTimeLimitInSecond() * 1000L) - timeElapsed) / 1000);
        //要牌状态检查，首次进入选择游戏，需要把投注结束状态转为选择
        if (StringUtils.equals(ycGameModel.getStage(), YcGameStage.BET_FINISH.name())) {
            // If this stage update fails, the action stops here with CHOOSE_FAILED and nothing
            // else is written.
            if (!ycGameService.updateStagesByUuid(userId, uuid, YcGameStage.CHOOSE, YcGameStage.BET_FINISH)) {
                //更新状态失败
                sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.CHOOSE_FAILED, lang), callbackDataId));
                return;
            }
        }

        SdbPlayerExtraInfo sdbPlayerExtraInfo = ycGameModel.getSdbPlayerExtraInfo();
        //状态检查
        if (sdbPlayerExtraInfo.isStop() || sdbPlayerExtraInfo.isBlowUp()) {
            //已经停牌
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.HAVE_STOP_CARD_SUCCESS, lang), callbackDataId));
            return;
        }
        //停牌
        if (ButtonMsg.SDB_STOP.getValue().equals(chooseValue)) {
            // Stop path. The hand is marked stopped and saved with a version compare-and-set. On
            // failure the error is logged and the player gets GAME_STOP_FAILED.
            sdbPlayerExtraInfo.stop();
            Integer version = ycGameModel.getVersion();
            try {
                if (!ycGameService.updateChooseAndExtraInfoOnChooseStage(userId, uuid, sdbPlayerExtraInfo.toChooseValue(),
                        sdbPlayerExtraInfo.toJson(), version + 1, version)) {
                    throw new RuntimeException("变更游戏押注的额外信息失败");
                }
                sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.SDB_STOP_SUCCESS, lang), callbackDataId));
                sender.editAsync(buildEditMessage(chatId, messageId, uuid, countDown + ""));
            } catch (Exception e) {
                log.warn("停牌失败", e);
                sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.GAME_STOP_FAILED, lang), callbackDataId));
            }
            return;
        }
        //要牌行为
        String oldGameExtra = gameModel.getExtraInfo();
        // Draw path. The top card is taken from index 0, and the rest becomes the new deck JSON.
        List<String> wholePokers = gameModel.toSdbPokers();
        String newPoker = wholePokers.get(0);
        List<String> newWholePokers = wholePokers.subList(1, wholePokers.size());
        String newGameExtra = GsonUtils.toJsonString(newWholePokers);
        Integer oldVersion = ycGameModel.getVersion();
        // This changes only the in-memory hand; it is stored only if the transaction below
        // commits.
        sdbPlayerExtraInfo.wantPoker(newPoker);

        //都没爆
        try {
            // Both compare-and-sets share one transaction. When two players draw at once, both
            // read the same deck; the second player's updateExtraInfo fails, which also rolls back
            // that player's hand update.
            transactionService.transactionalCall(() -> {
                if (!ycGameService.updateChooseAndExtraInfoOnChooseStage(userId, uuid, sdbPlayerExtraInfo.toChooseValue(),
                        sdbPlayerExtraInfo.toJson(), oldVersion + 1, oldVersion)) {
                    throw new RuntimeException("变更游戏押注的额外信息失败");
                }
                if (!gameService.updateExtraInfo(uuid, newGameExtra, oldGameExtra)) {
                    throw new RuntimeException("变更游戏押注的牌库信息失败");
                }
                //编辑消息
                sender.editAsync(buildEditMessage(chatId, messageId, uuid, countDown + ""));
                //反馈要牌信息
                sender.answer(buildAnswer(String.format(I18nUtils.getMessage(LanCode.GAME_GOT_NEW_CARD_SUCCESS, lang), sdbPlayerExtraInfo.newCardDisplay()), callbackDataId));
            });
        } catch (Exception e) {
            log.warn("要牌失败", e);
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.GAME_WANT_FAILED, lang), callbackDataId));
            return;
        }

    }

    /**
     * Running-view player list, built like buildUserEndListInfo but with non-final hands and no
     * money lines. It has the same requirement that the list is not empty.
     */
    @Override
    protected String buildUserChooseListInfo(List<YcGameExtModel> gameModels, Locale locale) {
        StringBuilder sb = new StringBuilder();
        for (YcGameExtModel gameModel : gameModels) {
            Long userId = gameModel.getUserId();
            String title = gameModel.getTitle();
            String firstName = gameModel.getFirstName();
            String lastName = gameModel.getLastName();
            if (StringUtils.isBlank(title)) {
                //没设置title
                AccountModel accountModel = accountService.queryAccountWithCache(userId);
                title = SystemTitle.getTitle(accountModel.getCash());
            }
            title = TgHtmlUtil.htmlEscape(title);
            firstName = TgHtmlUtil.htmlEscape(firstName);
            lastName = TgHtmlUtil.htmlEscape(lastName);
            sb.append(String.format(I18nUtils.getMessage(LanCode.COMMON_TITLE, locale), gameLink,
                    title, firstName, lastName)).append("\n");
            sb.append(gameModel.getSdbPlayerExtraInfo().toPlayerDisplay(false, locale)).append("\n");
            sb.append("\n");
        }
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * This 60 s is used for the draw deadline, the countdown, the settlement gate and the start
     * message.
     */
    @Override
    protected int chooseTimeLimitInSecond() {
        //要牌时间60秒
        return 60;
    }


    /**
     * Returns null; the displays in this class call buildHostHistoryListInfo instead.
     */
    @Override
    protected String buildHistoryListInfo(List<YcResultModel> ycResultModels, Locale locale) {
        return null;
    }

    /**
     * Three rows: draw and stop (carrying the uuid), balance and sign-in (name only), and settle
     * (carrying the uuid through generatePair).
     */
    @Override
    protected InlineKeyboardMarkup buildChooseKeyBord(String uuid, Locale locale) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        //要牌，停牌在键盘第一个位置
        rowsInline.add(createButtonRow(ButtonMsg.SDB_WANT.generatePairWithUuid(ButtonMsg.SDB_WANT.getName()
                        + I18nUtils.getMessage(LanCode.TWENTY_ONE_WANT, locale), uuid),
                ButtonMsg.SDB_STOP.generatePairWithUuid(ButtonMsg.SDB_STOP.getName()
                        + I18nUtils.getMessage(LanCode.TWENTY_ONE_STOP, locale), uuid)));
        //游戏主体
        rowsInline.add(createButtonRow(ButtonMsg.CHECK_BALANCE.generatePairWithName(ButtonMsg.CHECK_BALANCE.getName()
                        + I18nUtils.getMessage(LanCode.CHECK_BALANCE, locale)),
                ButtonMsg.SIGN_MONEY.generatePairWithName(ButtonMsg.SIGN_MONEY.getName()
                        + I18nUtils.getMessage(LanCode.SIGN_MONEY, locale))));
        rowsInline.add(createButtonRow(ButtonMsg.END_GAME.generatePair(ButtonMsg.END_GAME.getName()
                + I18nUtils.getMessage(LanCode.SETTLE_GAME, locale), uuid)));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    @Override
    protected ButtonMsg chooseButton() {
        // handleCallBackOnChoose serves both SDB_WANT and SDB_STOP; chooseValue tells them apart.
        return ButtonMsg.SDB_WANT;
    }

    @Override
    protected GameType gameType() {
        // This type is also used as the key for the banker account lookups.
        return GameType.SDB;
    }



    /**
     * Settlement amounts for one player, as decimal strings: the stake, the net win and the
     * result.
     */
    @Data
    @EqualsAndHashCode()
    private static class Summary {
        private String bet;
        private String win;
        private YcResultStatus resultStatus;

        /**
         * A blank win reads as "0", so LOSE and REVERT summaries show and sum cleanly.
         */
        public String getWin() {
            if (StringUtils.isBlank(win)) {
                return "0";
            }
            return win;
        }

        //需要退还给用户账户的钱
        public String getUserMoneyBack() {
            // Amount credited to the player's account. REVERT returns the stake, WIN returns stake
            // plus win (100 + 196 = 296), and LOSE returns "0".
            String moneyBack = "0";
            //平局回本金
            if (resultStatus == YcResultStatus.REVERT) {
                moneyBack = bet;
            }

            //胜利返还本金加赢的钱
            if (resultStatus == YcResultStatus.WIN) {
                moneyBack = MoneyUtils.add(bet, win);
            }

            //失败返回0
            return moneyBack;
        }

        //用户侧的资金变动
        public String getUserMoneyTransfer() {
            // Player-side amount recorded on the bet row: the stake for REVERT and LOSE, and stake
            // plus win for WIN.
            String moneyTransfer = "0";
            //平局回本金
            if (resultStatus == YcResultStatus.REVERT) {
                moneyTransfer = bet;
            }

            //胜利返回本金加赢的钱
            if (resultStatus == YcResultStatus.WIN) {
                moneyTransfer = MoneyUtils.add(bet, win);
            }

            if (resultStatus == YcResultStatus.LOSE) {
                moneyTransfer = bet;
            }
            return moneyTransfer;
        }

        public String getBotMoneyTransfer() {
            // Signed change to the banker: "-" + win for WIN, +bet for LOSE, and "0" for REVERT.
            // For example, a win of 196 gives "-196".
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

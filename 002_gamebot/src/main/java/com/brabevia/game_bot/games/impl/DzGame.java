/*
 * Runs a Texas hold'em style game in a Telegram group chat, driven by inline-keyboard callbacks
 * and by stored events. A game passes through lobby (join and start), betting rounds (check, call,
 * raise, fold) and settlement. All game state is stored, not held in this bean: a game row with a
 * JSON stage/deck blob, and one bet row per player with a JSON player-status blob, both updated
 * under optimistic locking. Player actions hand the turn on through handleAfterUserBetOver, which
 * either prompts the next player or records a STAGE_OVER event. handleEvent consumes these events,
 * together with deferred message-deletion and turn-timeout events, on background threads. endGame
 * ranks hands at showdown and splits the pot by bet level, so players who bet less can win only up
 * to their own stake from each loser.
 */
package com.brabevia.game_bot.games.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.enums.GameStatus;
import com.brabevia.game_bot.enums.GameType;
import com.brabevia.game_bot.enums.YcGameStage;
import com.brabevia.game_bot.enums.YcResultStatus;
import com.brabevia.game_bot.games.Game;
import com.brabevia.game_bot.games.context.GameCallBackContext;
import com.brabevia.game_bot.games.entity.DzDeleteMsg;
import com.brabevia.game_bot.games.entity.DzGameExtraInfo;
import com.brabevia.game_bot.games.entity.DzPlayerExtraInfo;
import com.brabevia.game_bot.games.entity.DzPlayerTimeout;
import com.brabevia.game_bot.games.enums.DzGameStage;
import com.brabevia.game_bot.games.enums.DzPlayerStatus;
import com.brabevia.game_bot.models.AccountModel;
import com.brabevia.game_bot.models.EventModel;
import com.brabevia.game_bot.models.GameModel;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.models.YcGameExtModel;
import com.brabevia.game_bot.models.YcGameModel;
import com.brabevia.game_bot.models.YcResultModel;
import com.brabevia.game_bot.service.EventHandler;
import com.brabevia.game_bot.service.EventService;
import com.brabevia.game_bot.utils.Card;
import com.brabevia.game_bot.utils.DzPokerComparator;
import com.brabevia.game_bot.utils.GsonUtils;
import com.brabevia.game_bot.utils.MoneyUtils;
import com.brabevia.game_bot.utils.SystemTitle;
import com.brabevia.game_bot.utils.UuidUtils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.methods.updatingmessages.EditMessageReplyMarkup;
import org.telegram.telegrambots.meta.api.methods.updatingmessages.EditMessageText;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardButton;

/**
 * Spring singleton, so one instance serves every running game at once. Its fields hold only
 * configuration, while per-game data is reloaded from the services on each call; two callbacks for
 * the same game can therefore race, and the version and old-value checks in the update calls are
 * what settle such races.
 */
@Component
public class DzGame extends BaseGameOnGroup implements Game,EventHandler {
    private static final Logger log = LoggerFactory.getLogger(DzGame.class);

    /**
     * Event payload that asks handleEvent to close the current betting round and move to the next
     * stage. It is stored as the whole payload, with no suffix, and handleEvent matches it
     * exactly.
     */
    private static final String STAGE_OVER = "STAGE_OVER";

    /**
     * Prefix of a deferred message-deletion event; the payload is this prefix, a caret, then
     * DzDeleteMsg JSON. handleEvent strips it with substringAfter on the same literal plus caret,
     * so both must change together.
     */
    private static final String DELETE_MESSAGE = "DELETE_MESSAGE";

    /**
     * Prefix of a turn-timeout event, stored as this prefix, a caret, then DzPlayerTimeout JSON.
     * It is written in notifyUserToBet and read back in handleEvent, which must strip the same
     * literal plus caret.
     */
    private static final String PLAYER_TIME_OUT = "PLAYER_TIME_OUT";

    @Autowired
    private EventService eventService;

    // 牌局数量
    private int deckCount = 1;

    // 每次操作的超时时间，单位毫秒
    private long timeOutOfEachPlay = 1 * 60 * 1000L;

    /**
     * Callback values that handleCallBackOnChoose treats as raises given as a share of the
     * player's balance. The amount is found by multiplying the balance by the value itself, and
     * DZ_SHOW_HAND is also in this set, where it is later replaced by the whole balance. Not every
     * value here has a button in buildKeyBordOfAdd; a value missing from both this set and
     * cashValueSet falls through to the call branch.
     */
    private Set<String> percentValueSet = Sets.newHashSet(
            ButtonMsg.DZ_ONE_PERCENT.getValue(),
            ButtonMsg.DZ_TWO_PERCENT.getValue(),
            ButtonMsg.DZ_THREE_PERCENT.getValue(),
            ButtonMsg.DZ_FOUR_PERCENT.getValue(),
            ButtonMsg.DZ_FIVE_PERCENT.getValue(),
            ButtonMsg.DZ_SIX_PERCENT.getValue(),
            ButtonMsg.DZ_SEVEN_PERCENT.getValue(),
            ButtonMsg.DZ_EIGHT_PERCENT.getValue(),
            ButtonMsg.DZ_NINE_PERCENT.getValue(),
            ButtonMsg.DZ_TEN_PERCENT.getValue(),
            ButtonMsg.DZ_FIFTEEN_PERCENT.getValue(),
            ButtonMsg.DZ_TWENTY_PERCENT.getValue(),
            ButtonMsg.DZ_TWENTY_FIVE_PERCENT.getValue(),
            ButtonMsg.DZ_THIRTY_PERCENT.getValue(),
            ButtonMsg.DZ_THIRTY_FIVE_PERCENT.getValue(),
            ButtonMsg.DZ_FORTY_PERCENT.getValue(),
            ButtonMsg.DZ_FORTY_FIVE_PERCENT.getValue(),
            ButtonMsg.DZ_FIFTY_PERCENT.getValue(),
            ButtonMsg.DZ_FIFTY_FIVE_PERCENT.getValue(),
            ButtonMsg.DZ_SIXTY_PERCENT.getValue(),
            ButtonMsg.DZ_SIXTY_FIVE_PERCENT.getValue(),
            ButtonMsg.DZ_SEVENTY_PERCENT.getValue(),
            ButtonMsg.DZ_SEVENTY_FIVE_PERCENT.getValue(),
            ButtonMsg.DZ_EIGHTY_PERCENT.getValue(),
            ButtonMsg.DZ_EIGHTY_FIVE_PERCENT.getValue(),
            ButtonMsg.DZ_NINETY_PERCENT.getValue(),
            ButtonMsg.DZ_NINETY_FIVE_PERCENT.getValue(),
            ButtonMsg.DZ_SHOW_HAND.getValue()
    );

    /**
     * Callback values that handleCallBackOnChoose treats as a raise of a fixed amount; the value
     * string is used directly as the money amount, so each value must be a plain number that
     * MoneyUtils can parse.
     */
    private Set<String> cashValueSet = Sets.newHashSet(
            ButtonMsg.DZ_ONE_W.getValue(),
            ButtonMsg.DZ_FIVE_W.getValue(),
            ButtonMsg.DZ_TEN_W.getValue(),
            ButtonMsg.DZ_FIFTY_W.getValue(),
            ButtonMsg.DZ_TWO_HUNDRED_W.getValue(),
            ButtonMsg.DZ_FIVE_HUNDRED_W.getValue(),
            ButtonMsg.DZ_TWO_K_W.getValue(),
            ButtonMsg.DZ_FIVE_K_W.getValue(),
            ButtonMsg.DZ_TWO_E.getValue(),
            ButtonMsg.DZ_FIVE_E.getValue(),
            ButtonMsg.DZ_TWENTY_E.getValue(),
            ButtonMsg.DZ_FIFTY_E.getValue(),
            ButtonMsg.DZ_TWO_HUNDRED_E.getValue(),
            ButtonMsg.DZ_FIVE_HUNDRED_E.getValue(),
            ButtonMsg.DZ_TWO_K_E.getValue(),
            ButtonMsg.DZ_FIVE_K_E.getValue(),
            ButtonMsg.DZ_TWO_W_E.getValue(),
            ButtonMsg.DZ_FIVE_W_E.getValue(),
            ButtonMsg.DZ_TWENTY_W_E.getValue(),
            ButtonMsg.DZ_FIFTY_W_E.getValue(),
            ButtonMsg.DZ_TWO_HUNDRED_W_E.getValue(),
            ButtonMsg.DZ_FIVE_HUNDRED_W_E.getValue(),
            ButtonMsg.DZ_TWO_K_W_E.getValue(),
            ButtonMsg.DZ_FIVE_K_W_E.getValue(),
            ButtonMsg.DZ_TWO_E_E.getValue(),
            ButtonMsg.DZ_FIVE_E_E.getValue(),
            ButtonMsg.DZ_TEM_E_E.getValue(),
            ButtonMsg.DZ_THIRTY_E_E.getValue(),
            ButtonMsg.DZ_FIFTY_E_E.getValue(),
            ButtonMsg.DZ_NINETY_NINE_E.getValue()
    );

    /**
     * Handles the plain command that opens a lobby. It generates the game uuid, attaches the
     * join/start keyboard keyed by that uuid, and sends the message first so that its message id
     * can be stored with the new game row; later edits, notifications and deletions all target
     * that chat/message pair.
     */
    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        // 生成业务编号
        Long chatId = update.getMessage().getChatId();
        String uuid = UuidUtils.generateUUID();
        responseMsg.setReplyMarkup(buildCommonKeyBord(uuid));
        User user = update.getMessage().getFrom();
        Long userId = user.getId();
        // Initial game blob for deckCount decks; handleCallBackOnStart later draws hole cards from
        // it and advances its stage.
        String extraInfos = DzGameExtraInfo.init(deckCount).toJson();
        Message send = sender.send(responseMsg);
        Integer messageId = send.getMessageId();
        gameService.createGame(userId, uuid, gameType().getType(), extraInfos,chatId,messageId);
    }

    /**
     * Callback-driven variant of extraProcess. Sending the lobby message and creating the game row
     * run inside one transaction, so a failed insert rolls back the database work, although the
     * Telegram message that was already sent stays posted.
     */
    @Override
    protected void preStartExtraProcess(SendMessage responseMsg, GameCallBackContext gameCallBackContext) {
        String uuid = gameCallBackContext.getUuid();
        responseMsg.setReplyMarkup(buildCommonKeyBord(uuid));
        long userId = gameCallBackContext.getUserModel().getUserId();
        long chatId = gameCallBackContext.getChatId();
        try {
            transactionService.transactionalCall(() -> {
                // 初始化游戏牌局的extra信息
                String extraInfos = DzGameExtraInfo.init(deckCount).toJson();
                Message messageBody = sender.send(responseMsg);
                gameService.createGame(userId, uuid, gameType().getType(), extraInfos,chatId,messageBody.getMessageId());
            });
        }catch (Exception e){
            log.error("error occurs while prestart game of uuid = " + uuid,e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Adds the pressing user to a game in the WAIT lobby. Duplicate and capacity checks answer the
     * callback and stop early. The bet row insert and the participant-count increment share one
     * transaction, so when the count update fails both are rolled back and the user sees a join
     * failure.
     */
    @Override
    protected void handleCallBackOnJoin(Update update, GameCallBackContext gameCallBackContext) {
        UserModel userModel = gameCallBackContext.getUserModel();
        GameModel gameModel = gameCallBackContext.getGameModel();
        String realBetValue = gameCallBackContext.getRealBetValue();
        String callbackDataId = gameCallBackContext.getCallbackDataId();
        Long userId = userModel.getUserId();
        String uuid = gameModel.getUuid();
        
        try {
            // 校验用户是否已经加入游戏
            YcGameModel ycGameModel = ycGameService.queryGameBet(userId, uuid);
            // One bet row per user and game; an existing row means this user already joined.
            if(ycGameModel!=null){
                sender.answer(buildAnswer("您已参与游戏，请勿重复加入",callbackDataId));
                return;
            }

            // Quick check on the participant count loaded with the callback; the conditional
            // update below re-checks it against the stored value.
            if(gameModel.getParticipants() >= participantsLimit()){
                sender.answer(buildAnswer("参与人数已达上限",callbackDataId));
                return;
            }

            transactionService.transactionalCall(() -> {
                int oldPart = gameModel.getParticipants();
                ycGameService.createGameBet(userId,uuid,realBetValue);
                // Compare-and-set on the game row: it succeeds only while the status is still WAIT
                // and the stored count still equals oldPart. With 3 joined it writes 4 only if the
                // row still says 3, so two users joining at the same moment cannot both be counted
                // from 3.
                if(!gameService.updateStatusAndParticipants(uuid,GameStatus.WAIT, GameStatus.WAIT,oldPart+1,oldPart)){
                    throw new RuntimeException("当前yc游戏状态不为await状态或达到人数上限：" + uuid);
                }
            });
            sender.answer(buildAnswer("加入成功",callbackDataId));
            // 修改游戏信息
            InlineKeyboardMarkup replyMarkup = update.getCallbackQuery().getMessage().getReplyMarkup();
            Long chatId = update.getCallbackQuery().getMessage().getChatId();
            int messageId = update.getCallbackQuery().getMessage().getMessageId();
            // The lobby text is rebuilt with the existing keyboard so the joined list updates;
            // this is an async edit and is sent only after the join has committed.
            sender.editAsync(buildEditMessageOnBet(chatId,messageId,uuid,replyMarkup));
        }catch (Exception e){
            log.error("error occurs while join for dz game bet: ", e);
            sender.answer(buildAnswer("加入失败",callbackDataId));
        }
    }

    /**
     * Start button. Requires at least one joined player and 6 s of quiet since the latest bet-row
     * change. It then deals two hole cards per player, moves the game to RUNNING and the first
     * stage, charges every player the same opening bet, and gives the first turn to the first
     * player in the listed order.
     */
    @Override
    protected void handleCallBackOnStart(Update update, GameCallBackContext gameCallBackContext) {
        // 获取参与该游戏的人信息，获得每个人的手牌，计算每个人的默认押注金额
        GameModel gameModel = gameCallBackContext.getGameModel();
        String callbackDataId = gameCallBackContext.getCallbackDataId();
        Long currentUserId = gameCallBackContext.getUserModel().getUserId();
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        int messageId = update.getCallbackQuery().getMessage().getMessageId();
        String uuid = gameModel.getUuid();
        Integer participants = gameModel.getParticipants();
        List<YcGameExtModel> ycGameExtModels = ycGameService.listAllByUuid(uuid);
        // No bet rows means nobody has joined, so there is nothing to deal and the game stays in
        // WAIT.
        if(CollectionUtils.isEmpty(ycGameExtModels)){
            sender.answer(buildAnswer("目前没有用户参与，请等待用户参与后开始",callbackDataId));
            return;
        }

        long now = System.currentTimeMillis();
        // Taken from the list as returned by listAllByUuid, before the sort by user id further
        // down, so "first" follows the service's ordering.
        long firstJoinUserId = ycGameExtModels.get(0).getUserId();

        // Newest modifyTime over all bet rows. Example: the last join at t=100000 and a press at
        // t=104000 gives 4000 ms, which is at most 6000, so the press is refused.
        YcGameExtModel ycGameExtModel = ycGameExtModels
                .stream()
                .max(Comparator.comparing(YcGameModel::getModifyTime))
                .get();
        long lastModifyTime = ycGameExtModel.getModifyTime();
        long timeElapsed = now - lastModifyTime;
        if(timeElapsed <= 6000){
            // 6s内无用户操作，防误触开始按钮
            sender.answer(buildAnswer("所有用户无操作6s后才能开始游戏",callbackDataId));
            return;
        }

        try {
            // The list is non-empty at this point and playersLimitBeforeStart returns 1, so this
            // branch is reached only if that limit is raised. Within 30 s it shows a countdown,
            // e.g. 12000 ms elapsed gives (30000 - 12000) / 1000 = 18 s; after that it finishes
            // the game unplayed.
            if(ycGameExtModels.size() < playersLimitBeforeStart()){
                // 当前用户数量不够
                if(timeElapsed <= 30 * 1000){
                    sender.answer(buildAnswer(String.format("玩家不足%s人, %s秒后游戏结算",playersLimitBeforeStart(),(30 * 1000 - timeElapsed) / 1000),callbackDataId));
                    return;
                }
                transactionService.transactionalCall(() -> {
                    GameStatus oldStatus = GameStatus.WAIT;
                    GameStatus newStatus = GameStatus.FINISHED;
                    // 确认当前游戏状态为wait,并同时更新到finished状态
                    if(!gameService.updateStatusAndParticipants(uuid,newStatus,oldStatus,participants,participants)){
                        throw new RuntimeException("更新yc游戏状态失败：" + uuid);
                    }
                    // 更新所有用户的游戏结束状态
                    ycGameService.updateStagesByUuid(uuid, YcGameStage.CHOOSE_FINISH,YcGameStage.BET);
                });
                Optional<YcGameExtModel> revertedGameItem = ycGameExtModels
                        .stream()
                        .filter(x -> x.getUserId().equals(currentUserId))
                        .findFirst();
                // The answer is sent only when the presser is one of the joined players; otherwise
                // the callback gets no answer here and only the message edit below shows the
                // result.
                revertedGameItem.ifPresent(item -> sender.answer(buildAnswer(String.format("本场因玩家不足%s人无法开始\n欢迎下次参加",playersLimitBeforeStart()),callbackDataId)));
                String newText = String.format("<b>『%s』</b> <del>玩家人数不足%s人，本局结束</del>\n" +
                        "[推送] %s", chineseName(),playersLimitBeforeStart(),getAdvertiseLink());
                EditMessageText editMessageText = new EditMessageText();
                editMessageText.setChatId(chatId);
                editMessageText.setMessageId(messageId);
                editMessageText.setText(newText);
                editMessageText.setParseMode("HTML");
                editMessageText.setDisableWebPagePreview(this.disableWebPreview);
                editMessageText.setReplyMarkup(buildEndKeyBord());
                sender.editAsync(editMessageText);
                return;
            }
            // The raw blob string is kept so that updateExtraInfo can compare against it and fail
            // if another writer changed the blob since it was read.
            String oldExtraInfo = gameModel.getExtraInfo();
            DzGameExtraInfo dzGameExtra = gameModel.toDzExtra();
            // 发牌:
            List<String> toBeAssignedPokers = dzGameExtra.retrievePokers(ycGameExtModels.size());
            // 当前游戏转换为初始下注阶段
            dzGameExtra.nextStage();
            String newExtraInfo = dzGameExtra.toJson();
            List<Long> allUserIds = ycGameExtModels
                    .stream()
                    .map(YcGameModel::getUserId)
                    .collect(Collectors.toList());
            List<AccountModel> accountModels = accountService.queryAccounts(allUserIds);

            // The opening bet is 1 percent of the smallest balance among the joined players, so
            // every player can pay it. Example: balances 5000 and 80000 give an opening bet of
            // 5000 × 0.01 = 50. Balances are compared as BigInteger, so cash strings must be whole
            // numbers here.
            AccountModel minAccountModel = accountModels
                    .stream().min(Comparator.comparing(x -> new BigInteger(x.getCash()))).get();
            String minAccountCash = minAccountModel.getCash();
            String smallBlindBet = MoneyUtils.multiplyDecimal(minAccountCash, "0.01");
            Map<Long, AccountModel> accountMap = accountModels
                    .stream().collect(Collectors.toMap(AccountModel:: getUserId, Function.identity()));
            // Everything from here on is one transaction: game status, game blob, stage of every
            // row, cards, bet amounts and balance debits either all commit or all roll back, with
            // the outer catch then telling the presser to retry.
            transactionService.transactionalCall(() -> {
                GameStatus oldStatus = GameStatus.WAIT;
                GameStatus newStatus = GameStatus.RUNNING;
                // 确认当前游戏状态为wait,并同时更新到running状态
                if(!gameService.updateStatusAndParticipants(uuid,newStatus,oldStatus,participants,participants)){
                    throw new RuntimeException("更新yc游戏状态失败：" + uuid);
                }

                if(!gameService.updateExtraInfo(uuid,newExtraInfo,oldExtraInfo)){
                    throw new RuntimeException("更新德州扑克游戏Poker extra信息失败：" + uuid);
                }
                int size = ycGameExtModels.size();
                // Moves every row from BET to BET_FINISH and returns how many rows changed.
                int updateCount = ycGameService.updateStagesByUuid(uuid, YcGameStage.BET_FINISH,YcGameStage.BET);
                // 检查状态更新正确
                Preconditions.checkArgument(size == updateCount,"更新yc游戏状态到投注结束失败：" + uuid);
                Preconditions.checkArgument(participants == updateCount,"更新yc游戏状态到投注结束失败：" + uuid);
                // 为每个用户设置扑克纸牌
                ycGameExtModels.sort(Comparator.comparing(YcGameModel::getUserId));
                for (int i = 0; i < ycGameExtModels.size(); i++) {
                    // 更新每个用户
                    YcGameExtModel extModel = ycGameExtModels.get(i);
                    Integer oldVersion = extModel.getVersion();
                    Integer newVersion = oldVersion+1;
                    Long betUserId = extModel.getUserId();
                    // Cards are handed out round-robin: with 3 players and 6 drawn cards, player 0
                    // gets cards 0 and 3, player 1 gets 1 and 4, player 2 gets 2 and 5.
                    String pokerInfo1 = toBeAssignedPokers.get(i);
                    String pokerInfo2 = toBeAssignedPokers.get(i+size);
                    String extraInfo;
                    // Only the first joiner starts in BETTING; all others wait. Every player's
                    // blob records the same opening bet for this stage.
                    if(betUserId.equals(firstJoinUserId)){
                        // 第一个加入的用户初始化为下注中
                        extraInfo = DzPlayerExtraInfo.init(DzPlayerStatus.BETTING, smallBlindBet).toJson();
                    }else {
                        // 其他用户初始化为等待下注
                        extraInfo = DzPlayerExtraInfo.init(DzPlayerStatus.WAITING_BET, smallBlindBet).toJson();
                    }
                    // 初始化设置用户的拍扑克信息
                    if (!ycGameService.updateChooseAndExtraInfoOnBetFinishedStage(betUserId, uuid, GsonUtils.toJsonString(Lists.newArrayList(pokerInfo1,pokerInfo2)),extraInfo,newVersion,oldVersion)) {
                        // The row version moves from oldVersion to oldVersion + 1 only if it is
                        // still oldVersion, so a concurrent change to the row aborts the whole
                        // start.
                        throw new RuntimeException("游戏启动的时候初始化每个押注信息中的扑克牌信息失败");
                    }
                    // 下注信息更新
                    if (!ycGameService.updateBetCashOnBetFinishStage(betUserId, uuid, smallBlindBet,"0")) {
                        // The row's bet total is set from "0" to the opening bet; the old value
                        // "0" is the expected current value, so the update fails if anything was
                        // already recorded.
                        throw new RuntimeException("游戏启动的时候更新押注信息失败");
                    }
                    // Balances come from the snapshot loaded before the transaction; updateAccount
                    // succeeds only if the stored cash still equals that snapshot, so a balance
                    // change in between aborts the start.
                    AccountModel accountModel = accountMap.get(betUserId);
                    String oldCash = accountModel.getCash();
                    String newCash = MoneyUtils.subtract(oldCash, smallBlindBet);
                    if(!accountService.updateAccount(betUserId,newCash,oldCash)){
                        throw new RuntimeException("更新账户信息失败 of userId = " + betUserId);
                    }
                }
                // Redraws the board with the full choice time as the countdown, then prompts the
                // first joiner, which also schedules that player's turn timeout.
                sender.editAsync(buildEditMessage(chatId,messageId,uuid,chooseTimeLimitInSecond() + ""));
                notifyUserToBet(firstJoinUserId,gameModel);
            });
        }catch (Exception e){
            log.error("yc game start failed: ",e);
            sender.answer(buildAnswer("游戏开始失败，请重试",callbackDataId));
        }

    }

    /**
     * Replaces only the inline keyboard of the game message, leaving the text as it is; used to
     * swap between the main action keyboard and the raise keyboard.
     */
    private EditMessageReplyMarkup buildReplayMarkUp(long chatId, int messageId, InlineKeyboardMarkup markup) {
        EditMessageReplyMarkup editMessageText = new EditMessageReplyMarkup();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);
        editMessageText.setReplyMarkup(markup);
        return editMessageText;
    }

    /**
     * Renders the running table into the game message: stage, community cards, pot, highest bet of
     * this round and each player's line. The pot is the sum of every row's betCash, folded players
     * included. Example: bets 50, 150 and 150 give a pot of 350. It fails if the game has no bet
     * rows.
     */
    @Override
    protected EditMessageText buildEditMessage(long chatId, int messageId, String uuidStr,String leftTimeInSeconds) {
        List<YcGameExtModel> gameModels = ycGameService.listAllByUuid(uuidStr);
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(gameModels),"下注信息为空");
        // Sorting by row id keeps the player list in join order, so the list does not reshuffle
        // between edits.
        gameModels.sort(Comparator.comparing(YcGameModel::getId));
        EditMessageText editMessageText = new EditMessageText();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);
        GameModel gameModel = gameService.queryByUuid(uuidStr);
        DzGameExtraInfo dzExtraInfo = gameModel.toDzExtra();
        String stageDisplay = dzExtraInfo.toStageDisplay();

        // 构建展示类信息
        String publicPokerDisplay = dzExtraInfo.toPublicDisplay();
        String moneyPool = "0";
        for (YcGameExtModel model : gameModels) {
            String betCash = model.getBetCash();
            moneyPool =  MoneyUtils.add(moneyPool, betCash);
        }

        // Highest amount any player has put in during the current stage, as recorded in each
        // player blob for that stage.
        String currentStageMaxBet = getCurrentStageMaxBet(gameModels, gameModel);

        String userBetListInfo = buildUserChooseListInfoV2(gameModels, gameModel);
        String newText = String.format("<b>『%s』</b> 对局中(剩余时间 %s s)\n" +
                "\n" +
                "当前阶段：\n" +
                "<b>%s</b>\n" +
                "\n" +
                "公共牌：\n" +
                "<b>%s</b>\n" +
                "\n" +
                "奖金池：\n" +
                "<b>$%s</b>\n" +
                "\n" +
                "当前阶段最大押注金额：\n" +
                "$%s\n" +
                "\n" +
                "玩家列表：\n" +
                "%s\n", chineseName(), leftTimeInSeconds,stageDisplay,publicPokerDisplay,
                MoneyUtils.formatMoney(moneyPool),
                MoneyUtils.formatMoney(currentStageMaxBet),
                userBetListInfo);

        editMessageText.setText(newText);
        editMessageText.setParseMode("HTML");
        editMessageText.setDisableWebPagePreview(this.disableWebPreview);
        // The action keyboard is attached again on every edit, so a redraw also resets a player
        // who was looking at the raise keyboard.
        editMessageText.setReplyMarkup(buildChooseKeyBord(uuidStr));
        return editMessageText;
    }

    /**
     * Mentions a player whose turn was folded automatically, replying to the game message. A
     * DELETE_MESSAGE event carrying the send time, the new message id and 10000 ms is recorded so
     * that handleEvent can remove the notice once that time has passed.
     */
    private void notifyUserAutoGiveUp(Long userToNotify, GameModel gameModel){
        long expireTimeMillis = 10 * 1000L;
        Integer messageId = gameModel.getMessageId();
        Long chatId = gameModel.getChatId();
        String uuid = gameModel.getUuid();
        String text = String.format("由于您长时间未进行<b>【跟注】 【过牌】 或 【加注】</b>操作，系统自动将你的操作判定为弃牌 (该消息 %s s后删除)", String.valueOf(expireTimeMillis / 1000));
        UserModel userModel = userService.queryUser(userToNotify);
        String userName = escapeHtml(userModel.getUserName());
        SendMessage message = new SendMessage();
        message.setChatId(chatId);
        message.setText("@" + userName + "\n" + text);
        message.setParseMode("HTML");
        message.setDisableWebPagePreview(this.disableWebPreview);
        message.setReplyToMessageId(messageId);
        Message sendMsg = sender.send(message);

        Integer messageIdOfNotify = sendMsg.getMessageId();
        long nowTime = System.currentTimeMillis();
        // 创建event,过期后删除消息
        eventService.createEvent(uuid,
                gameType().getType(),DELETE_MESSAGE + "^" + DzDeleteMsg.of(nowTime,messageIdOfNotify,expireTimeMillis).toJson());
    }

    /**
     * Escapes the three characters that Telegram's HTML parse mode treats as markup, so user names
     * cannot break the message formatting. Null is returned as null.
     */
    private static String escapeHtml(String text){
        if(text == null){
            return null;
        }
        // "&" must be replaced first; doing it last would turn the "&lt;" and "&gt;" produced by
        // the other replacements into "&amp;lt;" and "&amp;gt;".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Prompts the player whose turn it is and sets up two events: one deletes the prompt after 10
     * s, and one checks whether the player acted within timeOutOfEachPlay (60000 ms). The player's
     * bet row must already exist, since its modifyTime is read without a null check.
     */
    private void notifyUserToBet(Long userToNotify, GameModel gameModel){
        long expireTimeMillis = 10 * 1000L;
        Integer messageId = gameModel.getMessageId();
        Long chatId = gameModel.getChatId();
        String uuid = gameModel.getUuid();
        String text = String.format("当前由您进行选择，请结合您的手牌合理选择 (该消息 %s s后删除)：\n<b>【跟注】 【过牌】 【加注】 或 【弃牌】，注意：超时1分钟未操作将视为自动放弃</b>", String.valueOf(expireTimeMillis / 1000));
        UserModel userModel = userService.queryUser(userToNotify);
        String userName = escapeHtml(userModel.getUserName());
        SendMessage message = new SendMessage();
        message.setChatId(chatId);
        message.setText("@" + userName + "\n" + text);
        message.setParseMode("HTML");
        message.setDisableWebPagePreview(this.disableWebPreview);
        message.setReplyToMessageId(messageId);
        Message sendMsg = sender.send(message);

        Integer messageIdOfNotify = sendMsg.getMessageId();
        long nowTime = System.currentTimeMillis();
        // 创建event,过期后删除消息
        eventService.createEvent(uuid,
                gameType().getType(),DELETE_MESSAGE + "^" + DzDeleteMsg.of(nowTime,messageIdOfNotify,expireTimeMillis).toJson());

        // The row's current modifyTime is stored in the timeout event. handleEvent treats any
        // later modifyTime on the row as proof that the player acted, so this read must come after
        // the row update that handed the turn over.
        YcGameModel ycGameModel = ycGameService.queryGameBet(userToNotify, uuid);
        Long modifyTime = ycGameModel.getModifyTime();

        eventService.createEvent(uuid,
                gameType().getType(),PLAYER_TIME_OUT + "^" + DzPlayerTimeout.of(modifyTime,userToNotify,timeOutOfEachPlay).toJson());

    }

    /**
     * Mentions every listed player in one message asking them to press the settle button, and
     * schedules its deletion after 10 s in the same way as the other notices.
     */
    private void notifyUsersToEnd(List<Long> allUsers, GameModel gameModel){
        long expireTimeMillis = 10 * 1000L;

        Integer messageId = gameModel.getMessageId();
        Long chatId = gameModel.getChatId();
        String uuid = gameModel.getUuid();
        String text = String.format("游戏已进入结算阶段，请玩家点击<b>【结算游戏】</b> (该消息 %s s后删除)", String.valueOf(expireTimeMillis / 1000));

        List<UserModel> userModels = userService.queryUsers(allUsers);
        String hintAll = userModels.stream().map(x -> "@" + escapeHtml(x.getUserName())).collect(Collectors.joining(" "));

        SendMessage message = new SendMessage();
        message.setText(hintAll + "\n" + text);
        message.setChatId(chatId);
        message.setParseMode("HTML");
        message.setDisableWebPagePreview(this.disableWebPreview);
        message.setReplyToMessageId(messageId);
        Message sendMsg = sender.send(message);
        Integer messageIdOfNotify = sendMsg.getMessageId();
        long nowTime = System.currentTimeMillis();
        // 创建event,过期后删除消息
        eventService.createEvent(uuid,
                gameType().getType(),DELETE_MESSAGE + "^" + DzDeleteMsg.of(nowTime,messageIdOfNotify,expireTimeMillis).toJson());
    }


    @Override
    protected void handleCallBackOnBet(Update update, GameCallBackContext gameCallBackContext) {
    }

    @Override
    protected String buildUserChooseListInfo(List<YcGameExtModel> gameModels) {
        return null;
    }

    /**
     * Live-table variant of the player list: hole cards are hidden until showdown and bet amounts
     * are shown in place of results.
     */
    protected String buildUserChooseListInfoV2(List<YcGameExtModel> ycGameModels, GameModel gameModel){
        return buildUserListInfo(ycGameModels, gameModel, false);
    }

    /**
     * Builds one HTML block per player. With isEnd the block shows revealed cards, best five and
     * hand type for players still in the hand, plus the money result; without it, it shows cards
     * (hidden before showdown), the total bet and the bet of this stage.
     */
    protected String buildUserListInfo(List<YcGameExtModel> ycGameModels, GameModel gameModel, boolean isEnd){
        StringBuilder sb = new StringBuilder();
        for (YcGameExtModel ycGameExtModel : ycGameModels) {
            Long userId = ycGameExtModel.getUserId();
            String firstName = escapeHtml(ycGameExtModel.getFirstName());
            String lastName = escapeHtml(ycGameExtModel.getLastName());
            String title = ycGameExtModel.getTitle();
            // A blank stored title falls back to a title derived from the player's current
            // balance, read through the cached account query.
            if(StringUtils.isBlank(title)){
                AccountModel accountModel = accountService.queryAccountWithCache(userId);
                title = SystemTitle.getTitle(accountModel.getCash());
            }
            // The game blob is parsed again for every player; currentStage and the stage bet
            // therefore come from the gameModel passed in, not from a fresh read.
            DzGameExtraInfo extraInfo = gameModel.toDzExtra();
            DzGameStage currentStage = extraInfo.getCurrentStage();
            String betCash = ycGameExtModel.getBetCash();
            DzPlayerExtraInfo dzPlayerExtraInfo = ycGameExtModel.getDzPlayerExtraInfo();
            String currentStatusDisplay = dzPlayerExtraInfo.getCurrentStatusDisplay();
            String currentStageBet = dzPlayerExtraInfo.getCurrentStageBet(extraInfo);
            String titleLink = "<a href=\"" + gameLink + "\">" + title + "</a>";
            sb.append(String.format("【%s】%s %s：%s\n", titleLink, firstName,lastName, currentStatusDisplay));
            if(isEnd){
                YcResultStatus resultStatusEnum = ycGameExtModel.toResultStatus();
                String choosePokerDisplay = ycGameExtModel.toDzChoosePokerDisplay();
                sb.append(String.format("手牌：<b>%s</b>\n", choosePokerDisplay));
                // 正经构建结算信息
                if(!dzPlayerExtraInfo.isGiveUp() && !dzPlayerExtraInfo.isDoneGiveUp()){
                    // Best five cards and hand type are filled in by endGame only for players who
                    // did not fold, so folded players skip these lines.
                    String perfectCardsDisplay = dzPlayerExtraInfo.toPerfectCardsDisplay();
                    sb.append(String.format("最佳组合：[<b>%s</b>]\n", perfectCardsDisplay));
                    sb.append(String.format("牌型：<b>%s</b>\n", dzPlayerExtraInfo.getCardType()));
                }

                // Winners show their own stake returned plus the amount won from the losers.
                if(resultStatusEnum == YcResultStatus.WIN){
                    sb.append(String.format("押注：+$%s\n", MoneyUtils.formatMoney(ycGameExtModel.getBetCash())));
                    sb.append(String.format("<b>赢</b>：+$%s\n", MoneyUtils.formatMoney(dzPlayerExtraInfo.getWinMoney())));
                }else {
                    // REVERT is used when every player folded or when every player tied, and the
                    // whole stake is shown as returned.
                    if(resultStatusEnum == YcResultStatus.REVERT){
                        sb.append(String.format("押注[<b>回退</b>]：+$%s\n", MoneyUtils.formatMoney(ycGameExtModel.getBetCash())));
                    }else {
                        sb.append(String.format("押注：-$%s\n", MoneyUtils.formatMoney(ycGameExtModel.getBetCash())));
                        // 输了，回退
                        if(StringUtils.isNotBlank(dzPlayerExtraInfo.getRevertMoney())){
                            // A loser can get back the part of the stake that no winner covered;
                            // see the pot split in endGame.
                            sb.append(String.format("回退：+$%s\n", MoneyUtils.formatMoney(dzPlayerExtraInfo.getRevertMoney())));
                        }
                    }
                }
            }else {
                String choosePokerDisplay;
                // 只会在摊牌阶段展示
                if(currentStage == DzGameStage.SHOWDOWN){
                    // Hole cards are revealed only once the stage is SHOWDOWN; in every earlier
                    // stage the hidden form is shown.
                    choosePokerDisplay = ycGameExtModel.toDzChoosePokerDisplay();
                }else {
                    choosePokerDisplay = ycGameExtModel.toDzChoosePokerHideDisplay();
                }
                sb.append(String.format("手牌：<b>%s</b>\n", choosePokerDisplay));
                sb.append(String.format("总押注额：+$%s\n", MoneyUtils.formatMoney(betCash)));
                sb.append(String.format("本轮押注额：+$%s\n", MoneyUtils.formatMoney(currentStageBet)));
            }
            sb.append("\n");
        }
        return sb.toString();
    }

    @Override
    protected String buildHistoryListInfo(List<YcResultModel> ycResultModels) {
        return null;
    }

    /**
     * Returns the largest per-stage bet among all given rows, starting from "0", so a round with
     * no bets yields "0". Example: stage bets 0, 100 and 250 give 250.
     */
    private String getCurrentStageMaxBet(List<YcGameExtModel> ycGameExtModels, GameModel gameModel) {
        String currentStageMaxBet = "0";
        DzGameExtraInfo dzExtraInfo = gameModel.toDzExtra();
        for (YcGameExtModel model : ycGameExtModels) {
            DzPlayerExtraInfo dzPlayerExtraInfo = model.getDzPlayerExtraInfo();
            String currentStageBet = dzPlayerExtraInfo.getCurrentStageBet(dzExtraInfo);
            currentStageMaxBet = MoneyUtils.max(currentStageBet,currentStageMaxBet);
        }
        return currentStageMaxBet;
    }

    /**
     * Main action handler for a running game. Checks run in order: game status, membership, the
     * choose time limit, then the view-only buttons (check cards, refresh) that any member may use
     * at any time; only after that come showdown, whose turn it is, and the betting actions. Any
     * value not matched earlier is treated as a call.
     */
    @Override
    protected void handleCallBackOnChoose(Update update, GameCallBackContext gameCallBackContext) {
        GameModel gameModel = gameCallBackContext.getGameModel();
        String callbackDataId = gameCallBackContext.getCallbackDataId();
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        int messageId = update.getCallbackQuery().getMessage().getMessageId();
        String chooseValue = gameCallBackContext.getChooseValue();
        UserModel userModel = gameCallBackContext.getUserModel();
        Long userId = userModel.getUserId();
        String uuid = gameModel.getUuid();
        // The status string is compared with enum names, so the stored status must be the exact
        // enum name.
        if(StringUtils.equals(gameModel.getStatus(),GameStatus.FINISHED.name())){
            sender.answer(buildAnswer("游戏已经结束",callbackDataId));
            return;
        }

        // Covers WAIT and any other non-running status, so lobby-stage presses are rejected here.
        if(!StringUtils.equals(gameModel.getStatus(),GameStatus.RUNNING.name())){
            sender.answer(buildAnswer("游戏未开始",callbackDataId));
            return;
        }

        // Membership is the existence of a bet row for this user and game.
        YcGameModel ycGameModel = ycGameService.queryGameBet(userId, uuid);
        if(ycGameModel == null){
            sender.answer(buildAnswer("您未参与到该游戏中，请先押注后再操作",callbackDataId));
            return;
        }

        Long modifyTime = gameModel.getModifyTime();
        long nowTime  = System.currentTimeMillis();
        long timeElapsed = nowTime - modifyTime;
        // The limit counts from the game row's modifyTime, not from the player's last action. With
        // the limit at 7200 s and 7200000 ms or more elapsed, no more actions are accepted.
        if(timeElapsed >= chooseTimeLimitInSecond() * 1000L){
            sender.answer(buildAnswer("选择阶段已经结束，请尽快结算本局游戏",callbackDataId));
            return;
        }

        // Seconds left for display. Example: 1000000 ms elapsed gives (7200000 - 1000000) / 1000 =
        // 6200 s.
        long countDown = (chooseTimeLimitInSecond() * 1000L - timeElapsed) / 1000L;

        // 将状态从投注结束切换到选择阶段
        if(StringUtils.equals(ycGameModel.getStage(),YcGameStage.BET_FINISH.name())){
            // First action by this player: the row stage moves from BET_FINISH to CHOOSE, which
            // the choose-stage updates below rely on. It fails if another request already moved
            // it.
            if(!ycGameService.updateStagesByUuid(userId,uuid, YcGameStage.CHOOSE, YcGameStage.BET_FINISH)){
                sender.answer(buildAnswer("选择失败，请重试",callbackDataId));
                return ;
            }
        }

        // Version read before any change; every write in this handler expects it and writes
        // oldVersion + 1, so two presses by the same player cannot both apply.
        Integer oldVersion = ycGameModel.getVersion();

        // Shows the player's own hole cards privately in the callback answer and changes nothing.
        if(ButtonMsg.DZ_CHECK.getValue().equals(chooseValue)){
            String yourCardsInfo = ycGameModel.toDzChoosePokerDisplay();
            sender.answer(buildAnswer(String.format("您当前德州扑克的底牌为：%s", yourCardsInfo),callbackDataId));
            return;
        }

        // Redraws the table with the remaining time; it is allowed for any member, even when it is
        // not their turn.
        if(ButtonMsg.DZ_REFRESH.getValue().equals(chooseValue)){
            sender.editAsync(buildEditMessage(chatId,messageId,uuid,String.valueOf(countDown)));
            return;
        }

        DzPlayerExtraInfo dzPlayerExtraInfo = ycGameModel.getDzPlayerExtraInfo();
        DzGameExtraInfo extraInfo = gameModel.toDzExtra();

        // At showdown no more betting is possible; only settlement remains.
        if(extraInfo.getCurrentStage() == DzGameStage.SHOWDOWN){
            sender.answer(buildAnswer("当前为摊牌阶段，请尽快结算游戏",callbackDataId));
            return;
        }

        // Every button below changes bets or the keyboard, so all of them need the player to be in
        // the betting state.
        if(dzPlayerExtraInfo.isNotBetting()){
            sender.answer(buildAnswer("当前还未轮到您进行押注，请耐心等待",callbackDataId));
            return;
        }

        // Only swaps the keyboard; no money moves until an amount button is pressed.
        if(ButtonMsg.DZ_ADD.getValue().equals(chooseValue)){
            // 切换到加注键盘
            sender.editKeyBoard(buildReplayMarkUp(chatId,messageId,buildKeyBordOfAdd(uuid)));
            return;
        }

        if(ButtonMsg.DZ_BACK.getValue().equals(chooseValue)){
            // 从加注键盘切换出来
            sender.editKeyBoard(buildReplayMarkUp(chatId,messageId,buildChooseKeyBord(uuid)));
            return;
        }

        // Raise: the player first matches the round's highest bet and then adds the chosen amount
        // on top.
        if(percentValueSet.contains(chooseValue) || cashValueSet.contains(chooseValue)){
            String currentStageBet = dzPlayerExtraInfo.getCurrentStageBet(extraInfo);
            String oldBetCash = ycGameModel.getBetCash();
            AccountModel accountModel = accountService.queryAccount(userId);
            String oldCash = accountModel.getCash();

            String needCash = chooseValue;
            // Percent values scale the current balance. Example: balance 10000 and a value meaning
            // 10 percent give a raise of 1000.
            if(percentValueSet.contains(chooseValue)){
                // 按余额百分比计算加注金额
                needCash = MoneyUtils.multiplyDecimal(oldCash, chooseValue);
            }

            // 校验当前阶段押注金额
            List<YcGameExtModel> ycGameExtModels = ycGameService.listAllByUuid(uuid);
            // The highest stage bet is read fresh from all rows instead of from the callback
            // snapshot, so bets placed by others since then are counted.
            String currentStageMaxBet = getCurrentStageMaxBet(ycGameExtModels, gameModel);

            // Amount to pay now = highest stage bet + raise - what this player already put in this
            // stage. Example: highest 200, own 50, raise 100 gives 200 + 100 - 50 = 250.
            String extraMoneyToBet = MoneyUtils.subtract(MoneyUtils.add(currentStageMaxBet, needCash), currentStageBet);

            // Without enough balance the raise is refused, except for show hand, which instead
            // takes whatever the balance is.
            if(MoneyUtils.isSmallThan(oldCash, extraMoneyToBet) && !ButtonMsg.DZ_SHOW_HAND.getValue().equals(chooseValue)){
                sender.answer(buildAnswer(String.format("当前余额不足，请查看余额后再选择加注金额\n本次追加押注金额总共需要支付$%s", MoneyUtils.formatMoney(extraMoneyToBet)),callbackDataId));
                return;
            }

            // Show hand stakes the entire balance, replacing the computed amount even when the
            // balance is larger.
            if(ButtonMsg.DZ_SHOW_HAND.getValue().equals(chooseValue)){
                extraMoneyToBet = oldCash;
            }

            String newCash = MoneyUtils.subtract(oldCash, extraMoneyToBet);
            dzPlayerExtraInfo.addBet(extraInfo,extraMoneyToBet);

            // A balance at or below zero after the bet marks the player all-in, which skips them
            // in later turns; otherwise they wait for the next turn.
            if(MoneyUtils.isSmallOrEqual(newCash, "0")){
                dzPlayerExtraInfo.toAllIn();
            }else {
                dzPlayerExtraInfo.toWaiting();
            }

            String newCurrentStageBet = dzPlayerExtraInfo.getCurrentStageBet(extraInfo);
            String newBetCash = MoneyUtils.add(oldBetCash, extraMoneyToBet);
            // The blob's running total must equal the row's new betCash; a mismatch throws before
            // anything is written.
            Preconditions.checkArgument(StringUtils.equals(dzPlayerExtraInfo.totalBetMoney(),newBetCash),"bet money not equals with extra info");
            String extraMoneyToBet2Use = extraMoneyToBet;
            // Balance, row bet total and player blob are written together; the balance and bet
            // updates expect the values read above, and the blob update expects oldVersion, so any
            // concurrent change rolls all three back.
            transactionService.transactionalCall(() -> {
                if(!accountService.updateAccount(userId,newCash,oldCash)){
                    throw new RuntimeException("变更账户余额失败");
                }

                if(!ycGameService.updateBetCashOnChooseStage(userId,uuid,newBetCash,oldBetCash)){
                    throw new RuntimeException("变更游戏押注金额失败");
                }

                if(!ycGameService.updateExtraInfoOnChooseStage(userId, uuid,dzPlayerExtraInfo.toJson(),oldVersion+1,oldVersion)){
                    throw new RuntimeException("变更游戏押注金额失败");
                }

                sender.editAsync(buildEditMessage(chatId,messageId,uuid,String.valueOf(countDown)));
                sender.answer(buildAnswer(String.format("加注成功，当前押注总额为：$%s\n本次实际追加金额为：$%s\n当前阶段押注金额为：$%s",
                        MoneyUtils.formatMoney(newBetCash),
                        MoneyUtils.formatMoney(extraMoneyToBet2Use),
                        MoneyUtils.formatMoney(newCurrentStageBet)),callbackDataId));

                // Runs inside the same transaction, so a failure while handing on the turn also
                // rolls back this raise.
                handleAfterUserBetOver(uuid,userId);
            });
            return;
        }

        // Check: allowed only while nobody has bet anything in this stage.
        if(ButtonMsg.DZ_PASS.getValue().equals(chooseValue)){
            // 操作：过牌
            List<YcGameExtModel> ycGameExtModels = ycGameService.listAllByUuid(uuid);
            String currentStageMaxBet = getCurrentStageMaxBet(ycGameExtModels, gameModel);
            // Any positive stage bet by any player blocks checking; the player must call, raise or
            // fold.
            if(MoneyUtils.isBigThan(currentStageMaxBet,"0")){
                sender.answer(buildAnswer("本轮已有玩家押注，无法过牌，可选择跟注，加注或弃牌",callbackDataId));
                return;
            }
            // Only the player blob changes; no money moves on a check.
            dzPlayerExtraInfo.toPass();
            transactionService.transactionalCall(() -> {
                if(!ycGameService.updateExtraInfoOnChooseStage(userId,uuid,dzPlayerExtraInfo.toJson(),oldVersion + 1,oldVersion)){
                    throw new RuntimeException("变更游戏押注金额失败");
                }
                sender.editAsync(buildEditMessage(chatId,messageId,uuid,String.valueOf(countDown)));
                handleAfterUserBetOver(uuid,userId);
            });
            return;
        }

        // Fold is shared with the timeout path in handleEvent.
        if(ButtonMsg.DZ_QUIT.getValue().equals(chooseValue)){
            handlePlayerGiveUp(userId,uuid,dzPlayerExtraInfo,oldVersion);
            return;
        }

        // 操作：跟注
        List<YcGameExtModel> ycGameExtModels = ycGameService.listAllByUuid(uuid);
        // Call: the player pays the difference up to the round's highest bet.
        String currentStageMaxBet = getCurrentStageMaxBet(ycGameExtModels, gameModel);

        String oldBetCash = ycGameModel.getBetCash();
        AccountModel accountModel = accountService.queryAccount(userId);
        String oldCash = accountModel.getCash();

        // With nothing to match, calling is refused and the answer suggests checking or raising
        // instead.
        if(MoneyUtils.isSmallOrEqual(currentStageMaxBet,"0")){
            sender.answer(buildAnswer("本轮无人押注，可选择：【过牌】 或 【加注】",callbackDataId));
            return;
        }
        String currentStageBet = dzPlayerExtraInfo.getCurrentStageBet(extraInfo);
        // Example: highest stage bet 300 and own stage bet 100 give 200 to pay.
        String extraMoneyToBet = MoneyUtils.subtract(currentStageMaxBet, currentStageBet);
        String newCash;
        // A balance at or below the call amount turns the call into all-in for the whole balance.
        // Example: balance 150 against 200 to pay stakes 150 and leaves 0.
        if(MoneyUtils.isSmallOrEqual(oldCash,extraMoneyToBet)){
            // 全下
            extraMoneyToBet =  oldCash;
            newCash = "0";
            dzPlayerExtraInfo.addBet(extraInfo,extraMoneyToBet);
            dzPlayerExtraInfo.toAllIn();
        }else {
            dzPlayerExtraInfo.addBet(extraInfo,extraMoneyToBet);
            dzPlayerExtraInfo.toWaiting();
            newCash = MoneyUtils.subtract(oldCash,extraMoneyToBet);
        }

        String newBetCash = MoneyUtils.add(oldBetCash, extraMoneyToBet);
        String extraMoneyToBet2Use = extraMoneyToBet;
        String newCurrentStageBet = dzPlayerExtraInfo.getCurrentStageBet(extraInfo);
        // Same consistency check as in the raise branch: the blob total must equal the new row
        // total before anything is written.
        Preconditions.checkArgument(StringUtils.equals(dzPlayerExtraInfo.totalBetMoney(),newBetCash),"bet money not equals with extra info");
        // Same three guarded writes as a raise, followed by the turn handoff, all in one
        // transaction.
        transactionService.transactionalCall(() -> {
            if(!accountService.updateAccount(userId,newCash,oldCash)){
                throw new RuntimeException("变更账户余额失败");
            }

            if(!ycGameService.updateBetCashOnChooseStage(userId,uuid,newBetCash,oldBetCash)){
                throw new RuntimeException("变更游戏押注金额失败");
            }

            if(!ycGameService.updateExtraInfoOnChooseStage(userId,uuid,dzPlayerExtraInfo.toJson(),oldVersion + 1,oldVersion)){
                throw new RuntimeException("变更游戏押注金额失败");
            }
            sender.editAsync(buildEditMessage(chatId,messageId,uuid,String.valueOf(countDown)));
            sender.answer(buildAnswer(String.format("跟注成功，当前押注总额为$%s\n本次实际追加金额为$%s\n当前阶段押注金额为$%s",
                    MoneyUtils.formatMoney(newBetCash),
                    MoneyUtils.formatMoney(extraMoneyToBet2Use),
                    MoneyUtils.formatMoney(newCurrentStageBet)),callbackDataId));

            handleAfterUserBetOver(uuid,userId);
        });
    }

    /**
     * Marks the player as folded and hands on the turn. The game row is reloaded for its chat and
     * message ids because the timeout path calls this without a callback. The update uses
     * updateExtraInfo rather than the choose-stage variant, so it also applies when the player
     * never acted.
     */
    private void handlePlayerGiveUp(Long userId, String uuid, DzPlayerExtraInfo dzPlayerExtraInfo, int oldVersion){
        GameModel gameModel = gameService.queryByUuid(uuid);
        Long chatId = gameModel.getChatId();
        Integer messageId = gameModel.getMessageId();

        // 操作：弃牌
        dzPlayerExtraInfo.toGiveUp();
        transactionService.transactionalCall(() -> {
            if(!ycGameService.updateExtraInfo(userId,uuid,dzPlayerExtraInfo.toJson(),oldVersion + 1,oldVersion)){
                throw new RuntimeException("变更游戏押注金额失败");
            }
            sender.editAsync(buildEditMessage(chatId,messageId,uuid,String.valueOf(calculateCommonCountDown(gameModel))));
            handleAfterUserBetOver(uuid,userId);
        });
    }

    // 用户操作完毕后，对后续逻辑进行处理，目前包括：
    // 1. 进入下一阶段的游戏逻辑
    // 2. 通知下一个用户进行选择
    private void handleAfterUserBetOver(String uuid, Long currentUserId) {
        // State is reloaded after the caller's writes so the decisions below see the current blobs
        // and bets.
        GameModel gameModel = gameService.queryByUuid(uuid);
        List<YcGameExtModel> ycGameExtModels = ycGameService.listAllByUuid(uuid);
        // Position of the acting player in the returned list; the next turn is searched from the
        // position just after it.
        int currentIndex = -1;
        DzPlayerExtraInfo currentDzPlayerExtraInfo = null;
        for (int i = 0; i < ycGameExtModels.size(); i++) {
            YcGameExtModel ycGameExtModel = ycGameExtModels.get(i);
            if (ycGameExtModel.getUserId().equals(currentUserId)) {
                currentIndex = i;
                currentDzPlayerExtraInfo = ycGameExtModel.getDzPlayerExtraInfo();
                break;
            }
        }
        Preconditions.checkNotNull(currentDzPlayerExtraInfo,"current extra info is null");
        // The highest stage bet decides both the all-checked test and whether a later player still
        // has to match it.
        String currentStageMaxBet = getCurrentStageMaxBet(ycGameExtModels, gameModel);

        // 当所有非弃牌用户都过牌后，结束本轮押注，进入下一阶段
        if(MoneyUtils.isSmallOrEqual(currentStageMaxBet, "0") &&
                ycGameExtModels
                        .stream()
                        .map(YcGameModel::getDzPlayerExtraInfo)
                        .filter(x -> !x.canSkip())
                        .allMatch(DzPlayerExtraInfo::isPass)){
            // Every player who has checked returns to waiting for the next stage; players who can
            // be skipped keep their state. Each update expects the row's current version.
            ycGameExtModels.forEach(ycGameExtModel -> {
                DzPlayerExtraInfo dzPlayerExtraInfo = ycGameExtModel.getDzPlayerExtraInfo();
                if (!dzPlayerExtraInfo.canSkip()) {
                    Integer version = ycGameExtModel.getVersion();
                    dzPlayerExtraInfo.toWaiting();
                    if (!ycGameService.updateExtraInfo(ycGameExtModel.getUserId(), uuid, dzPlayerExtraInfo.toJson(), version + 1, version)) {
                        throw new IllegalStateException("更新非弃牌用户的押注信息失败");
                    }
                }
            });
            Long chatId = gameModel.getChatId();
            Integer messageId = gameModel.getMessageId();
            sender.editAsync(buildEditMessage(chatId,messageId,uuid,String.valueOf(calculateCommonCountDown(gameModel))));
            // 创建新事件，进入下一阶段
            eventService.createEvent(uuid,
                    gameType().getType(),STAGE_OVER);
            // The event is processed on a new thread so that this request returns without doing
            // the stage change itself; the thread reads the event back through grabEvent, which
            // retries while it is not yet visible.
            new Thread(() -> {
                try {
                    handleEvent(uuid);
                } catch (Exception e) {
                    log.error("error occurs while handle event uuid = "+ uuid, e);
                }
            }).start();
            return;
        }

        // Players who have not folded; all-in and waiting players are both counted.
        long noneGiveUpNum = ycGameExtModels.stream()
                .map(YcGameModel::getDzPlayerExtraInfo)
                .filter(x -> !x.isGiveUp()).count();

        // 当除了一人不弃牌时，其都变为wait_end状态
        if(noneGiveUpNum <= 1){
            // With at most one player left, every remaining active player is set to wait for
            // settlement, and all-in players are left as they are.
            ycGameExtModels.forEach(ycGameExtModel -> {
                DzPlayerExtraInfo dzPlayerExtraInfo = ycGameExtModel.getDzPlayerExtraInfo();
                if(!dzPlayerExtraInfo.isGiveUp() && !dzPlayerExtraInfo.isWaitEnd() && !dzPlayerExtraInfo.isAllIn()){
                    Long noneGiveUpUserId = ycGameExtModel.getUserId();
                    Integer version = ycGameExtModel.getVersion();
                    dzPlayerExtraInfo.toWaitEnd();
                    if(!ycGameService.updateExtraInfo(noneGiveUpUserId, uuid,dzPlayerExtraInfo.toJson(),version + 1,version)){
                        throw new IllegalStateException("更新非弃牌用户的押注信息失败");
                    }
                }
            });
            Long chatId = gameModel.getChatId();
            Integer messageId = gameModel.getMessageId();
            sender.editAsync(buildEditMessage(chatId,messageId,uuid,String.valueOf(calculateCommonCountDown(gameModel))));
            // 创建新事件，进入下一阶段
            eventService.createEvent(uuid,
                    gameType().getType(),STAGE_OVER);
            new Thread(() -> {
                try {
                    handleEvent(uuid);
                } catch (Exception e) {
                    log.error("error occurs while handle event uuid = "+ uuid, e);
                }
            }).start();
            return;
        }

        // 移交到下一个用户
        DzGameExtraInfo extraInfo = gameModel.toDzExtra();
        // Walks the players in a ring starting after the actor. Example: 4 players with the actor
        // at index 2 visits indices 3, 0, 1 and then 2.
        for (int i = 0; i < ycGameExtModels.size(); i++) {
            int nextUserIndex = (currentIndex + 1 + i) % ycGameExtModels.size();
            YcGameExtModel nextYcGameExtModel = ycGameExtModels.get(nextUserIndex);
            Long nextUserId = nextYcGameExtModel.getUserId();
            // Getting back to the actor means nobody else still has to act, so the round closes;
            // this happens, for example, when every other player can be skipped or has already
            // matched the highest bet.
            if(nextUserId.equals(currentUserId)){
                // 走到当前用户了，且自己为可投注用户，进入到下一个阶段
                eventService.createEvent(uuid,
                        gameType().getType(),STAGE_OVER);
                new Thread(() -> {
                    try {
                        handleEvent(uuid);
                    } catch (Exception e) {
                        log.error("error occurs while handle event uuid = "+ uuid, e);
                    }
                }).start();
                break;
            }
            DzPlayerExtraInfo otherDzPlayerExtraInfo = nextYcGameExtModel.getDzPlayerExtraInfo();
            // Players whose blob says they can be skipped, such as folded or all-in players, never
            // receive the turn.
            if(otherDzPlayerExtraInfo.canSkip()){
                continue;
            }else {
                String otherStageBet = otherDzPlayerExtraInfo.getCurrentStageBet(extraInfo);
                // The turn goes to a player who is below the highest stage bet, or to anyone when
                // nobody has bet yet, since then they may still check or bet.
                if(MoneyUtils.isBigThan(currentStageMaxBet,otherStageBet) || MoneyUtils.isSmallOrEqual(currentStageMaxBet,"0")){
                    // 确实还没有对到最大押注额
                    Integer version = nextYcGameExtModel.getVersion();
                    // The next player is marked as betting, the board is redrawn and they are
                    // prompted, which also starts their turn timeout.
                    otherDzPlayerExtraInfo.toBetting();
                    if(!ycGameService.updateExtraInfo(nextUserId,uuid,otherDzPlayerExtraInfo.toJson(),version + 1,version)){
                        throw new IllegalStateException("更新下一位用户的押注信息失败");
                    }

                    Long chatId = gameModel.getChatId();
                    Integer messageId = gameModel.getMessageId();
                    sender.editAsync(buildEditMessage(chatId,messageId,uuid, String.valueOf(calculateCommonCountDown(gameModel))));
                    notifyUserToBet(nextUserId,gameModel);
                    return;
                }
            }
        }
    }

    /**
     * Seconds left before the choose limit, counted from the game row's modifyTime and never
     * negative. Example: 7200 s limit and 7300000 ms elapsed gives 0.
     */
    private long calculateCommonCountDown(GameModel gameModel){
        Long modifyTime = gameModel.getModifyTime();
        long nowTime  = System.currentTimeMillis();
        long timeElapsed = nowTime - modifyTime;
        long countDown = 0L;
        if(timeElapsed < chooseTimeLimitInSecond() * 1000L){
            countDown = (chooseTimeLimitInSecond() * 1000L - timeElapsed) / 1000L;
        }
        return countDown;
    }

    /**
     * Processes every event grabbed for this game. Deletion and timeout events either act when
     * they are due or re-create themselves for a later check; a STAGE_OVER advances the game one
     * stage and either prompts a player, prepares showdown, or chains the next STAGE_OVER on a new
     * thread.
     */
    @Override
    public void handleEvent(String uuid) throws Exception {
        List<EventModel> eventModels = eventService.grabEvent(uuid);
        int i = 0;
        // 事件尚未可见时重试
        while (i < 5 && CollectionUtils.isEmpty(eventModels)){
            // Up to five extra grabs one second apart cover an event that was written in a
            // transaction not yet committed when this thread started.
            Thread.sleep(1000);
            eventModels = eventService.grabEvent(uuid);
            i++;
        }
        // Still nothing after about five seconds: the call ends and nothing is processed.
        if(CollectionUtils.isEmpty(eventModels)){
            log.error("event still cant find, skip");
            return;
        }
        for (EventModel eventModel : eventModels) {
            String extraInfo = eventModel.getExtraInfo();
            Long evenId = eventModel.getId();
            // Unknown payloads are deleted so they are not grabbed again.
            if(!STAGE_OVER.equals(extraInfo)
                    && !StringUtils.startsWith(extraInfo,DELETE_MESSAGE)
                    && !StringUtils.startsWith(extraInfo,PLAYER_TIME_OUT)){
                log.warn("extra info unrecognized, {}, skip",extraInfo);
                eventService.deleteEvent(evenId);
                continue;
            }

            // One-element array so the lambda can report back that another stage event should be
            // chained once the transaction has finished.
            boolean[] flag = {false};
            transactionService.transactionalCall(() -> {
                // Claims the event; when another worker already moved it to running, this worker
                // skips it.
                if(!eventService.updateStatusToRunning(evenId)){
                    log.warn("others is handling this event, skip");
                    return;
                }
                GameModel gameModel = gameService.queryByUuid(uuid);
                Long chatId = gameModel.getChatId();

                if(StringUtils.startsWith(extraInfo,DELETE_MESSAGE)){
                    // 消息，直接删除
                    String deleteMessageInfo = StringUtils.substringAfter(extraInfo, "DELETE_MESSAGE^");
                    // The JSON after the prefix gives the send time, the message id and the delay
                    // before deletion.
                    DzDeleteMsg deleteMsg = GsonUtils.fromJson(DzDeleteMsg.class, deleteMessageInfo);
                    Long createTime = deleteMsg.getCreateTime();
                    Long expireTime = deleteMsg.getExpireTime();
                    long nowTime  = System.currentTimeMillis();
                    Integer messageId = deleteMsg.getMessageId();
                    // Due once the current time is past send time + delay. Example: sent at
                    // 1000000 with 10000 ms gives a deletion after 1010000.
                    if(nowTime > createTime + expireTime){
                        try {
                            // 删除消息
                            sender.deleteMessage(chatId,messageId);
                        }catch (Exception e){
                            log.warn("delete dz messsage failed", e);
                        }finally {
                            // The event is removed even when the Telegram delete fails, for
                            // example because the message is already gone.
                            eventService.deleteEvent(evenId);
                        }
                    }else {
                        // 未到期，重新创建事件
                        eventService.deleteEvent(evenId);
                        // Not yet due: the event is replaced by a new one with the same payload so
                        // it can be checked again later.
                        eventService.createEvent(uuid,
                                gameType().getType(),extraInfo);
                    }
                    return;
                }

                if(StringUtils.startsWith(extraInfo,PLAYER_TIME_OUT)){
                    // The timeout payload carries the player, the allowed time and the row
                    // modifyTime from when the turn was given.
                    String timeoutMessageInfo = StringUtils.substringAfter(extraInfo, "PLAYER_TIME_OUT^");
                    DzPlayerTimeout dzPlayerTimeout = GsonUtils.fromJson(DzPlayerTimeout.class, timeoutMessageInfo);
                    Long userId = dzPlayerTimeout.getUserId();
                    Long timeout = dzPlayerTimeout.getTimeout();
                    Long modifyTime = dzPlayerTimeout.getModifyTime();
                    YcGameModel ycGameModel = ycGameService.queryGameBet(userId, uuid);
                    if(ycGameModel == null){
                        // 正常不可能运行到这里，保险操作
                        log.warn("unexpected timeout check, the user id = {} and uuid = {} game itme not exists",userId ,uuid);
                        eventService.deleteEvent(evenId);
                        return;
                    }
                    Long currentGameItemModifyTime = ycGameModel.getModifyTime();
                    // A newer modifyTime on the player's row means the player acted after being
                    // prompted, so the timeout no longer applies.
                    if(currentGameItemModifyTime > modifyTime){
                        // 玩家已经进行了操作，无须执行后续处理
                        log.info("user has operated, remove this enent");
                        eventService.deleteEvent(evenId);
                        return;
                    }
                    long nowTime  = System.currentTimeMillis();
                    // Example: turn given at 5000000 with 60000 ms allowed; at 5060001 the player
                    // is folded.
                    if(nowTime > modifyTime + timeout){
                        // 超时，被判定为弃牌
                        DzPlayerExtraInfo dzPlayerExtraInfo = ycGameModel.getDzPlayerExtraInfo();
                        Integer oldVersion = ycGameModel.getVersion();
                        // The automatic fold runs in this same transaction, including the turn
                        // handoff, and the player is told afterwards with a self-deleting notice.
                        handlePlayerGiveUp(userId, uuid, dzPlayerExtraInfo, oldVersion);
                        notifyUserAutoGiveUp(userId,gameModel);
                        eventService.deleteEvent(evenId);
                    }else {
                        // 未超时，重新创建事件
                        eventService.deleteEvent(evenId);
                        // Not yet timed out: re-created with the same payload so it is checked
                        // again.
                        eventService.createEvent(uuid,
                                gameType().getType(),extraInfo);
                    }
                    return;
                }

                // 更新游戏阶段
                Integer messageId = gameModel.getMessageId();
                String oldExtraInfoStr = gameModel.getExtraInfo();
                DzGameExtraInfo gameExtraInfo = gameModel.toDzExtra();
                DzGameStage currentGameStage = gameExtraInfo.getCurrentStage();
                // A STAGE_OVER is valid only between dealing and showdown; INIT or SHOWDOWN here
                // throws and rolls back the transaction.
                Preconditions.checkArgument(!DzGameStage.INIT.equals(currentGameStage),"impossible stage OF INIT");
                Preconditions.checkArgument(!DzGameStage.SHOWDOWN.equals(currentGameStage),"impossible stage OF SHOW DOW");
                gameExtraInfo.nextStage();
                DzGameStage nextStage = gameExtraInfo.getCurrentStage();
                // Saved only if the stored blob still equals the string read above, so the same
                // stage change cannot be applied twice.
                if(!gameService.updateExtraInfo(uuid,gameExtraInfo.toJson(),oldExtraInfoStr)){
                    throw new RuntimeException("更新game的extra info失败");
                }

                // 获取yc游戏信息并进行排序
                List<YcGameExtModel> ycGameExtModels = ycGameService.listAllByUuid(uuid);
                // Row-id order decides who gets the first turn in the new stage.
                ycGameExtModels.sort(Comparator.comparing(YcGameModel::getId));

                // Reaching showdown: every active player is set to wait for settlement and all
                // players are asked to settle; no STAGE_OVER is chained after this.
                if(DzGameStage.SHOWDOWN.equals(nextStage)){
                    // 将非逃跑的用户标为wait end
                    for (YcGameExtModel ycGameExtModel : ycGameExtModels) {
                        // Skippable players, such as folded or all-in ones, are left unchanged.
                        DzPlayerExtraInfo dzPlayerExtraInfo = ycGameExtModel.getDzPlayerExtraInfo();
                        if(dzPlayerExtraInfo.canSkip()){
                            continue;
                        }
                        Long betUserId = ycGameExtModel.getUserId();
                        Integer version = ycGameExtModel.getVersion();
                        dzPlayerExtraInfo.toWaitEnd();
                        if (!ycGameService.updateExtraInfo(betUserId, uuid, dzPlayerExtraInfo.toJson(),version + 1,version)) {
                            throw new RuntimeException("更新用户的押注状态信息失败");
                        }
                    }

                    List<Long> allUsers = ycGameExtModels
                            .stream()
                            .map(YcGameModel::getUserId)
                            .collect(Collectors.toList());
                    notifyUsersToEnd(allUsers,gameModel);

                    sender.editAsync(buildEditMessage(chatId,messageId,uuid,String.valueOf(calculateCommonCountDown(gameModel))));
                    eventService.deleteEvent(evenId);
                    return;
                }

                // 尝试将等待过牌的人，变得可以选择
                for (YcGameExtModel ycGameExtModel : ycGameExtModels) {
                    DzPlayerExtraInfo dzPlayerExtraInfo = ycGameExtModel.getDzPlayerExtraInfo();
                    if(dzPlayerExtraInfo.canSkip()){
                        continue;
                    }
                    // After a round closes, every active player is expected to be waiting to bet;
                    // any other state aborts the stage change.
                    Preconditions.checkArgument(dzPlayerExtraInfo.getCurrentStatus() == DzPlayerStatus.WAITING_BET);
                    Long betUserId = ycGameExtModel.getUserId();
                    Integer version = ycGameExtModel.getVersion();
                    // Counts active players waiting to bet; only the first active player in row
                    // order reaches this point, because the loop returns or breaks there.
                    long count = ycGameExtModels.stream()
                            .filter(x -> !x.getDzPlayerExtraInfo().canSkip())
                            .filter(x -> x.getDzPlayerExtraInfo().getCurrentStatus() == DzPlayerStatus.WAITING_BET).count();
                    // With at least two active players, the first one by row id gets the turn in
                    // the new stage.
                    if(count > 1){
                        // 还有多名等待下注的人，将第一位变为可下注状态
                        dzPlayerExtraInfo.toBetting();
                        if (!ycGameService.updateExtraInfo(betUserId, uuid, dzPlayerExtraInfo.toJson(),version + 1,version)) {
                            throw new RuntimeException("更新用户的押注状态信息失败");
                        }
                        sender.editAsync(buildEditMessage(chatId,messageId,uuid,String.valueOf(calculateCommonCountDown(gameModel))));
                        // 删除事件
                        eventService.deleteEvent(evenId);

                        // 尝试通知用户拍牌
                        notifyUserToBet(betUserId,gameModel);
                        return;
                    }else {
                        // One or no active player left: there is no one to bet against, so the
                        // stage is skipped.
                        break;
                    }
                }

                // Marks the skip so the code after the transaction chains the next stage; the game
                // therefore runs through the remaining stages one by one until showdown.
                flag[0] = true;
                sender.editAsync(buildEditMessage(chatId,messageId,uuid,String.valueOf(calculateCommonCountDown(gameModel))));
                eventService.deleteEvent(evenId);
                // 产生下一阶段事件
                eventService.createEvent(uuid,
                        gameType().getType(),STAGE_OVER);
            });
            // The two-second pause runs after the transaction has committed, so each skipped stage
            // stays visible briefly before the next one is processed on a new thread.
            if(flag[0]){
                Thread.sleep(2000);
                new Thread(() -> {
                    try {
                        handleEvent(uuid);
                    } catch (Exception e) {
                        log.error("error occurs while handle event uuid = "+ uuid, e);
                    }
                }).start();
            }
        }
    }



    /**
     * Main in-game keyboard: show cards, refresh, check and call, raise and fold, balance and
     * sign-in, and the settle button. Each game button carries the uuid so the callback can be
     * routed to this game.
     */
    @Override
    protected InlineKeyboardMarkup buildChooseKeyBord(String uuid) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        rowsInline.add(createButtonRow(ButtonMsg.DZ_CHECK.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.DZ_REFRESH.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.DZ_PASS.generatePairWithUuid(uuid),
                ButtonMsg.DZ_FOLLOW.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.DZ_ADD.generatePairWithUuid(uuid),
                ButtonMsg.DZ_QUIT.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.CHECK_BALANCE.generatePair(),
                ButtonMsg.SIGN_MONEY.generatePair()));
        rowsInline.add(createButtonRow(ButtonMsg.END_GAME.generatePair(uuid)));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    /**
     * Raise-amount keyboard, six buttons per row, followed by back, show cards, refresh and
     * settle. The values sent by its amount buttons are matched against percentValueSet and
     * cashValueSet in handleCallBackOnChoose.
     */
    protected InlineKeyboardMarkup buildKeyBordOfAdd(String uuid) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        rowsInline.add(createButtonRow(
                ButtonMsg.DZ_FIVE_PERCENT.generatePairWithUuid(uuid),
                ButtonMsg.DZ_TEN_PERCENT.generatePairWithUuid(uuid),
                ButtonMsg.DZ_TWENTY_PERCENT.generatePairWithUuid(uuid),
                ButtonMsg.DZ_THIRTY_PERCENT.generatePairWithUuid(uuid),
                ButtonMsg.DZ_FORTY_PERCENT.generatePairWithUuid(uuid),
                ButtonMsg.DZ_FIFTY_PERCENT.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.DZ_SIXTY_PERCENT.generatePairWithUuid(uuid),
                ButtonMsg.DZ_SEVENTY_PERCENT.generatePairWithUuid(uuid),
                ButtonMsg.DZ_EIGHTY_PERCENT.generatePairWithUuid(uuid),
                ButtonMsg.NINETY_PERCENT.generatePairWithUuid(uuid),
                ButtonMsg.DZ_NINETY_FIVE_PERCENT.generatePairWithUuid(uuid),
                ButtonMsg.DZ_SHOW_HAND.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.DZ_ONE_W.generatePairWithUuid(uuid),
                ButtonMsg.DZ_FIVE_W.generatePairWithUuid(uuid),
                ButtonMsg.DZ_TEN_W.generatePairWithUuid(uuid),
                ButtonMsg.DZ_FIFTY_W.generatePairWithUuid(uuid),
                ButtonMsg.DZ_TWO_HUNDRED_W.generatePairWithUuid(uuid),
                ButtonMsg.DZ_FIVE_HUNDRED_W.generatePairWithUuid(uuid)
        ));

        rowsInline.add(createButtonRow(
                ButtonMsg.DZ_TWO_K_W.generatePairWithUuid(uuid),
                ButtonMsg.DZ_FIVE_K_W.generatePairWithUuid(uuid),
                ButtonMsg.DZ_TWO_E.generatePairWithUuid(uuid),
                ButtonMsg.DZ_FIVE_E.generatePairWithUuid(uuid),
                ButtonMsg.DZ_TWENTY_E.generatePairWithUuid(uuid),
                ButtonMsg.DZ_FIFTY_E.generatePairWithUuid(uuid)
        ));

        rowsInline.add(createButtonRow(
                ButtonMsg.DZ_TWO_HUNDRED_E.generatePairWithUuid(uuid),
                ButtonMsg.DZ_FIVE_HUNDRED_E.generatePairWithUuid(uuid),
                ButtonMsg.DZ_TWO_K_E.generatePairWithUuid(uuid),
                ButtonMsg.DZ_FIVE_K_E.generatePairWithUuid(uuid),
                ButtonMsg.DZ_TWO_W_E.generatePairWithUuid(uuid),
                ButtonMsg.DZ_FIVE_W_E.generatePairWithUuid(uuid)
        ));

        rowsInline.add(createButtonRow(
                ButtonMsg.DZ_TWENTY_W_E.generatePairWithUuid(uuid),
                ButtonMsg.DZ_FIFTY_W_E.generatePairWithUuid(uuid),
                ButtonMsg.DZ_TWO_HUNDRED_W_E.generatePairWithUuid(uuid),
                ButtonMsg.DZ_FIVE_HUNDRED_W_E.generatePairWithUuid(uuid),
                ButtonMsg.DZ_TWO_K_W_E.generatePairWithUuid(uuid),
                ButtonMsg.DZ_FIVE_K_W_E.generatePairWithUuid(uuid)
        ));

        rowsInline.add(createButtonRow(
                ButtonMsg.DZ_TWO_E_E.generatePairWithUuid(uuid),
                ButtonMsg.DZ_FIVE_E_E.generatePairWithUuid(uuid),
                ButtonMsg.DZ_TEM_E_E.generatePairWithUuid(uuid),
                ButtonMsg.DZ_THIRTY_E_E.generatePairWithUuid(uuid),
                ButtonMsg.DZ_FIFTY_E_E.generatePairWithUuid(uuid),
                ButtonMsg.DZ_NINETY_NINE_E.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(ButtonMsg.DZ_BACK.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.DZ_CHECK.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.DZ_REFRESH.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.END_GAME.generatePair(uuid)));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    /**
     * Settles the game at showdown. Each player still in the hand gets a best five-card hand; when
     * every player folded all bets are refunded, otherwise the pot is split by bet level among the
     * tied best hands and uncovered remainders go back to the losers. Balances, bet rows and the
     * game row are then closed in one transaction.
     */
    @Override
    protected void endGame(String uuid, List<YcGameExtModel> gameExtModels, Update update) {
        String callbackDataId = update.getCallbackQuery().getId();
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        Integer messageId = update.getCallbackQuery().getMessage().getMessageId();
        GameModel gameModel = gameService.queryByUuid(uuid);
        DzGameExtraInfo extraInfo = gameModel.toDzExtra();
        DzGameStage currentStage = extraInfo.getCurrentStage();
        // Settlement is only possible once the stage is SHOWDOWN; earlier presses are answered and
        // ignored.
        if(currentStage != DzGameStage.SHOWDOWN){
            sender.answer(buildAnswer("还未到摊牌阶段，暂时无法结算游戏",callbackDataId));
            return;
        }
        List<Card> publicPokersAsCard = extraInfo.getPublicPokersAsCard();
        List<Pair<Long, DzPlayerExtraInfo>> strongCardsPairList = new ArrayList<>();

        Map<Long, YcGameExtModel> ycGameMap = new HashMap<>();
        List<Long> allUserIds = new ArrayList<>();
        Map<Long, DzPlayerExtraInfo> extraInfoMap = new HashMap<>();
        Map<Long, String> usersBetMoneyMap = new HashMap<>();
        for (YcGameExtModel gameExtModel : gameExtModels) {
            DzPlayerExtraInfo dzPlayerExtraInfo = gameExtModel.getDzPlayerExtraInfo();
            Long betUserId = gameExtModel.getUserId();
            extraInfoMap.put(betUserId,dzPlayerExtraInfo);
            // Only folded players are left out of the ranking; their bets stay in the pot for the
            // winners.
            if(!dzPlayerExtraInfo.isGiveUp()){
                strongCardsPairList.add(Pair.of(betUserId,dzPlayerExtraInfo));
                List<Card> userPokers = gameExtModel.toDzChoosePokersAsCard();
                // Best hand from the two hole cards plus the community cards, stored on the player
                // blob for ranking and for the final display.
                List<Card> strongestCards = DzPokerComparator.getStrongestPokers(userPokers.get(0), userPokers.get(1), publicPokersAsCard);
                dzPlayerExtraInfo.setPerfectCards(strongestCards.stream().map(Card::display).collect(Collectors.toList()));
                dzPlayerExtraInfo.setCardType(DzPokerComparator.evaluateHand(strongestCards));
            }
            ycGameMap.put(betUserId,gameExtModel);
            allUserIds.add(betUserId);
            usersBetMoneyMap.put(betUserId,gameExtModel.getBetCash());
        }

        Map<Long, AccountModel> accountMap = accountService.queryAccounts(allUserIds)
                .stream()
                .collect(Collectors.toMap(AccountModel::getUserId,Function.identity()));

        // 都已弃牌，本局为回退
        if(CollectionUtils.isEmpty(strongCardsPairList)){
            // Everyone folded: each player gets back their full bet, the rows close as REVERT and
            // the game is ended.
            transactionService.transactionalCall(() -> {
                // Rows are written in ascending user-id order.
                gameExtModels.sort(Comparator.comparing(YcGameModel::getUserId));
                for (YcGameExtModel gameExtModel : gameExtModels) {
                    Long betUserId = gameExtModel.getUserId();
                    Integer version = gameExtModel.getVersion();
                    String betCash = gameExtModel.getBetCash();
                    DzPlayerExtraInfo dzPlayerExtraInfo = gameExtModel.getDzPlayerExtraInfo();
                    dzPlayerExtraInfo.toEnd();
                    dzPlayerExtraInfo.setRevertMoney(betCash);
                    AccountModel accountModel = accountMap.get(betUserId);
                    String oldCash = accountModel.getCash();
                    // Balance after refund = snapshot balance + own bet; the write fails if the
                    // balance changed since the snapshot.
                    String newCash = MoneyUtils.add(betCash, oldCash);
                    if(!accountService.updateAccount(betUserId,newCash,oldCash)){
                        throw new RuntimeException("更新用户账户信息失败");
                    }

                    if(!ycGameService.updateExtraInfo(betUserId,uuid,dzPlayerExtraInfo.toJson(),version+1,version)){
                        throw new RuntimeException("更新yc游戏条目extrainfo失败");
                    }
                    ycGameService.endGame(betUserId,uuid,YcResultStatus.REVERT,betCash);
                }

                gameService.endGame(uuid);

                sender.editAsync(buildEditMessageForEnd(chatId,messageId,uuid));
            });
            return;
        }

        // 比较最大的牌型为大的
        strongCardsPairList.sort((pair1, pair2) -> {
            DzPlayerExtraInfo extraOne = pair1.getRight();
            DzPlayerExtraInfo extraTwo = pair2.getRight();
            return DzPokerComparator.compareHands(toCards(extraOne.getPerfectCards()), toCards(extraTwo.getPerfectCards()));
        });

        // The hands are sorted in ascending order, so the last entry is a strongest hand; walking
        // backwards collects every entry that compares equal to it, stopping at the first weaker
        // one.
        Pair<Long, DzPlayerExtraInfo> winner = strongCardsPairList.get(strongCardsPairList.size() - 1);
        DzPlayerExtraInfo winnerExtraInfo = winner.getValue();
        Long winnerUserId = winner.getKey();
        List<String> winnerHandCards = winnerExtraInfo.getPerfectCards();
        List<Long> otherWinners = new ArrayList<>();
        for (int i = strongCardsPairList.size()-2; i >= 0; i--) {
            Pair<Long, DzPlayerExtraInfo> otherPair = strongCardsPairList.get(i);
            Long otherUserId = otherPair.getKey();
            DzPlayerExtraInfo otherExtraInfo = otherPair.getValue();
            int compare = DzPokerComparator.compareHands(toCards(winnerHandCards), toCards(otherExtraInfo.getPerfectCards()));
            if(compare == 0){
                otherWinners.add(otherUserId);
            }else {
                break;
            }
        }
        // All tied winners, including the top one, are then ordered by total bet, smallest first,
        // which the pot split below relies on.
        otherWinners.add(winnerUserId);
        otherWinners.sort((userId1, userId2) -> {
            String money1 = usersBetMoneyMap.get(userId1);
            String money2 = usersBetMoneyMap.get(userId2);
            return new BigInteger(money1).compareTo(new BigInteger(money2));
        });
        // 剩余人为输
        List<Long> loserUserIds = allUserIds
                .stream()
                .filter(userId -> !otherWinners.contains(userId))
                .collect(Collectors.toList());

        // Accumulated winnings per winner and money returned to each loser.
        Map<Long, String> winnerMoneyCollect = new HashMap<>();
        Map<Long, String> loserMoneyRevert = new HashMap<>();

        // Bet level already paid out; each winner can only collect the slice between the previous
        // winner's bet and their own.
        String waterMark = "0";
        for (int i = 0; i < otherWinners.size(); i++) {
            Long winnerId = otherWinners.get(i);
            String betMoney = usersBetMoneyMap.get(winnerId);

            // 计算出羸的钱
            String absoluteMoney = MoneyUtils.subtract(betMoney, waterMark);
            // Example of the whole split: winners A bet 100 and B bet 300; losers C bet 200 and D
            // bet 500. At level 1 the slice is 100; C and D each give 100, and the 200 is split,
            // so A gets 100 and B gets 100. At level 2 the slice is 300 - 100 = 200; C gives its
            // remaining 100 and D gives 200, so B gets 300. D gets back 200. Payouts total 1100,
            // the whole pot.
            String sumMoney = "0";

            for (Long loserUserId : loserUserIds) {
                String loserBetMoney = usersBetMoneyMap.get(loserUserId);
                // A loser with no more than the slice left gives all of it and has nothing left to
                // reclaim; otherwise they give exactly the slice.
                if(MoneyUtils.isBigThanAndEqual(absoluteMoney, loserBetMoney)){
                    // 不需要退钱
                    usersBetMoneyMap.put(loserUserId,"0");
                    sumMoney = MoneyUtils.add(loserBetMoney,sumMoney);
                }else {
                    // 按水位减
                    usersBetMoneyMap.put(loserUserId,MoneyUtils.subtract(loserBetMoney,absoluteMoney));
                    // Losers' remaining amounts are kept in usersBetMoneyMap, so the next level
                    // takes only what the earlier levels did not.
                    sumMoney = MoneyUtils.add(absoluteMoney, sumMoney);
                }
            }

            // The collected slice is shared by this winner and every winner with a larger bet,
            // since all of them covered this level.
            int divideNum = otherWinners.size() - i;
            // 将本水位赢得的金额在剩余赢家中平分
            String eachMoney = MoneyUtils.floorDivideInt(sumMoney,String.valueOf(divideNum));
            // 从左向右，把每个winner的winMoney加上
            for (int j = i; j < otherWinners.size(); j++) {
                Long winnerToDivide = otherWinners.get(j);
                winnerMoneyCollect.put(winnerToDivide,MoneyUtils.add(winnerMoneyCollect.getOrDefault(winnerToDivide,"0"),eachMoney));
            }
            // Winners' own bets are read from the map unchanged, because only loser entries are
            // overwritten above.
            waterMark = betMoney;
        }

        // Whatever stays in a loser's entry after all levels was not covered by any winner and is
        // returned to them.
        for (Long loserUserId : loserUserIds) {
            String revertMoney = usersBetMoneyMap.get(loserUserId);
            if(MoneyUtils.isBigThan(revertMoney,"0")){
                loserMoneyRevert.put(loserUserId,revertMoney);
            }
        }

        // When every player tied there are no losers and the game counts as a refund instead of a
        // win.
        YcResultStatus finalWinStatus = loserUserIds.size() == 0 ? YcResultStatus.REVERT : YcResultStatus.WIN;
        transactionService.transactionalCall(() -> {
            // Every settlement applies row and balance updates in the same ascending user-id
            // order.
            allUserIds.sort(Comparator.comparing(Function.identity()));
            allUserIds.forEach(betUserId -> {
                YcGameExtModel ycGameExtModel = ycGameMap.get(betUserId);
                Integer version = ycGameExtModel.getVersion();
                String betCash = ycGameExtModel.getBetCash();
                DzPlayerExtraInfo dzPlayerExtraInfo = extraInfoMap.get(betUserId);
                AccountModel accountModel = accountMap.get(betUserId);
                String moneyTransfer;
                YcResultStatus resultStatus;
                if(otherWinners.contains(betUserId)){
                    // 查看到底是回退了钱还是真的赢了钱
                    String winMoney = winnerMoneyCollect.getOrDefault(betUserId,"0");
                    // Winners get their own bet back plus their winnings; in the all-tied case the
                    // winnings are "0", so only the bet comes back.
                    moneyTransfer = MoneyUtils.add(betCash,winMoney);
                    resultStatus = finalWinStatus;
                    if(resultStatus == YcResultStatus.WIN){
                        dzPlayerExtraInfo.setWinMoney(winMoney);
                    }else {
                        dzPlayerExtraInfo.setRevertMoney(betCash);
                    }
                    String oldCash = accountModel.getCash();
                    String newCash = MoneyUtils.add(moneyTransfer, oldCash);
                    if(!accountService.updateAccount(betUserId,newCash,oldCash)){
                        throw new RuntimeException("更新用户账户信息失败");
                    }
                }else {
                    // 查看是否被退了部分押注金额
                    String revertMoney = "0";
                    // A loser's recorded result is the bet minus any returned remainder. Example:
                    // D bet 500 and got 200 back, so 300 is recorded as lost.
                    if(loserMoneyRevert.containsKey(betUserId)){
                        //发钱
                        String oldCash = accountModel.getCash();
                        revertMoney = loserMoneyRevert.get(betUserId);
                        String newCash = MoneyUtils.add(revertMoney, oldCash);
                        if(!accountService.updateAccount(betUserId,newCash,oldCash)){
                            throw new RuntimeException("更新用户账户信息失败");
                        }
                        dzPlayerExtraInfo.setRevertMoney(revertMoney);
                    }
                    moneyTransfer = MoneyUtils.subtract(betCash, revertMoney);
                    resultStatus = YcResultStatus.LOSE;
                }
                dzPlayerExtraInfo.toEnd();
                if(!ycGameService.updateExtraInfo(betUserId,uuid,dzPlayerExtraInfo.toJson(),version+1,version)){
                    throw new RuntimeException("更新yc游戏条目extrainfo失败");
                }
                ycGameService.endGame(betUserId,uuid, resultStatus,moneyTransfer);
            });
            gameService.endGame(uuid);

            sender.editAsync(buildEditMessageForEnd(chatId,messageId,uuid));
        });

        // The reply is sent only after the transaction has committed, so it reflects the settled
        // state.
        sendReplyToEndGame(chatId,messageId,uuid);
    }

    /**
     * Final rendering of the table with revealed cards, hands and money results in player-join
     * order, and the end keyboard.
     */
    private EditMessageText buildEditMessageForEnd(long chatId, int messageId, String uuidStr){
        List<YcGameExtModel> gameModels = ycGameService.listAllByUuid(uuidStr);
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(gameModels),"下注信息为空");
        gameModels.sort(Comparator.comparing(YcGameModel::getId));
        EditMessageText editMessageText = new EditMessageText();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);
        GameModel gameModel = gameService.queryByUuid(uuidStr);
        DzGameExtraInfo dzExtraInfo = gameModel.toDzExtra();
        String stageDisplay = dzExtraInfo.toStageDisplay();

        // 构建展示类信息
        String publicPokerDisplay = dzExtraInfo.toPublicDisplay();
        String moneyPool = "0";
        for (YcGameExtModel model : gameModels) {
            String betCash = model.getBetCash();
            moneyPool =  MoneyUtils.add(moneyPool, betCash);
        }

        String userBetListInfo = buildUserListInfo(gameModels, gameModel,true);
        String newText = String.format("<b>『%s』</b> 本场结算\n" +
                "\n" +
                "当前阶段：\n" +
                "<b>%s</b>\n" +
                "\n" +
                "公共牌：\n" +
                "<b>%s</b>\n" +
                "\n" +
                "奖金池：\n" +
                "<b>$%s</b>\n" +
                "\n" +
                "玩家列表：\n" +
                "%s\n" +
                "\n" +
                "[推送] %s", chineseName(),stageDisplay,publicPokerDisplay,
                MoneyUtils.formatMoney(moneyPool),
                userBetListInfo
                ,getAdvertiseLink());
        editMessageText.setText(newText);
        editMessageText.setParseMode("HTML");
        editMessageText.setDisableWebPagePreview(this.disableWebPreview);
        editMessageText.setReplyMarkup(buildEndKeyBord());
        return editMessageText;
    }

    /**
     * Converts stored card strings back to Card objects so hands can be compared again.
     */
    private List<Card> toCards(List<String> pokers){
        return pokers.stream().map(Card::of).collect(Collectors.toList());
    }

    @Override
    public GameType gameType() {
        return GameType.DZ;
    }

    @Override
    public String command() {
        return "/dz";
    }

    @Override
    protected ButtonMsg chooseButton() {
        return ButtonMsg.DZ_ONE_PERCENT;
    }

    @Override
    protected String chineseName() {
        return "德州扑克";
    }

    /**
     * Choose limit in seconds: 120 × 60 = 7200, that is two hours per game counted from the game
     * row's modifyTime.
     */
    @Override
    protected int chooseTimeLimitInSecond() {
        return 120 * 60;
    }

    /**
     * Maximum players per game; handleCallBackOnJoin refuses further joins at this count.
     */
    @Override
    protected int participantsLimit() {
        return 20;
    }

    /**
     * Minimum players for the start button to deal; with 1, any game with at least one joined
     * player can start.
     */
    private int playersLimitBeforeStart(){
        return 1;
    }

    /**
     * Lobby header: game name, the content passed in, then the advertising link.
     */
    @Override
    protected String generateGameBeginHeadInfo(String innerContent){
        return String.format("<b>『%s』</b> 正在加入中\n" +
                "%s\n" +
                "[推送] %s",chineseName(), innerContent, getAdvertiseLink());
    }

    /**
     * Lobby player list showing each joined player with a linked title; titles fall back to one
     * derived from the cached balance when blank.
     */
    @Override
    protected String buildUserBetListInfo(List<YcGameExtModel> gameModels) {
        StringBuilder sb = new StringBuilder();
        sb.append("\n");
        sb.append("玩家列表：\n");

        for (YcGameExtModel gameModel : gameModels) {
            Long userId = gameModel.getUserId();
            // Missing names become empty strings before escaping, so "null" never appears in the
            // list.
            String firstName = escapeHtml(StringUtils.defaultString(gameModel.getFirstName(), ""));
            String lastName = escapeHtml(StringUtils.defaultString(gameModel.getLastName(), ""));
            String title = gameModel.getTitle();
            if(StringUtils.isBlank(title)){
                AccountModel accountModel = accountService.queryAccountWithCache(userId);
                title = SystemTitle.getTitle(accountModel.getCash());
            }
            sb.append(String.format("【%s】%s %s：已加入\n", "<a href=\"" + gameLink + "\">" + title + "</a>", firstName,lastName));
        }
        return sb.toString();
    }

    /**
     * Lobby keyboard with join, start, balance and sign-in; join and start carry the game uuid so
     * callbacks reach this game.
     */
    @Override
    protected InlineKeyboardMarkup buildCommonKeyBord(String uuid) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        rowsInline.add(createButtonRow(ButtonMsg.JOIN_GAME.generatePair(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.START_GAME.generatePair(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.CHECK_BALANCE.generatePair(),
                ButtonMsg.SIGN_MONEY.generatePair()));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }
}

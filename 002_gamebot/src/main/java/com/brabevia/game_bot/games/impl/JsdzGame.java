/*
 * Runs a group-chat card game in which players bet, get dealt hands, draw or raise their stake
 * during a timed choosing phase, and are then settled against a host hand held by the bot.
 * Creating a game sends a betting message and stores a fresh deck record. The start callback
 * freezes bets, deals every player and the host, and marks the game running. Choose callbacks draw
 * a card or double the stake, and the end callback judges each player against the host, moves
 * money and rewrites the message as a final summary. Rows are changed with compare-and-set values
 * (versions, old cash, old extra info), and a failed update throws inside
 * transactionService.transactionalCall so the step stops there.
 */
package com.brabevia.game_bot.games.impl;

import com.google.common.base.Preconditions;
import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.enums.GameStatus;
import com.brabevia.game_bot.enums.GameType;
import com.brabevia.game_bot.enums.YcGameStage;
import com.brabevia.game_bot.enums.YcResultStatus;
import com.brabevia.game_bot.games.Game;
import com.brabevia.game_bot.games.context.GameCallBackContext;
import com.brabevia.game_bot.games.entity.jsdz.JsdzGameExtraInfo;
import com.brabevia.game_bot.games.entity.jsdz.JsdzHostExtraInfo;
import com.brabevia.game_bot.games.entity.jsdz.JsdzPlayerExtraInfo;
import com.brabevia.game_bot.games.lock.GameLock;
import com.brabevia.game_bot.models.AccountModel;
import com.brabevia.game_bot.models.BotAccountModel;
import com.brabevia.game_bot.models.GameModel;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.models.YcGameExtModel;
import com.brabevia.game_bot.models.YcGameModel;
import com.brabevia.game_bot.models.YcResultModel;
import com.brabevia.game_bot.utils.LinkUtil;
import com.brabevia.game_bot.utils.MoneyUtils;
import com.brabevia.game_bot.utils.PokerGenerator;
import com.brabevia.game_bot.utils.SystemTitle;
import com.brabevia.game_bot.utils.UuidUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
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
public class JsdzGame extends BaseGameOnGroup implements Game {

    private static final Logger log = LoggerFactory.getLogger(JsdzGame.class);
    /**
     * Final summary layout with seven placeholders, filled in this order: game name, host block,
     * player list, host total game count, host history block, advert link, rule link.
     */
    private String endTemplate = "<b>『%s』</b> 本场结算\n\n%s\n\n玩家列表：\n%s\n最近%s场历史：\n%s\n\n[推送] %s\n%s";

    /**
     * Header of the betting message: game name, the content supplied by the caller, the advert
     * link and a link to the payout rules.
     */
    @Override
    protected String generateGameBeginHeadInfo(String innerContent) {
        String ruleLink = LinkUtil.wrapLink("[各牌型赔率介绍]", getGameRuleLink("https://t.me/c/1000000000/35"));
        return String.format("<b>『%s』</b> 正在投注\n%s\n[推送] %s\n%s", chineseName(), innerContent, getAdvertiseLink(), ruleLink);
    }

    /**
     * Handles the plain command path. The message is sent first because the game record needs its
     * Telegram message id. The bot account for this chat and game type is initialised before any
     * settlement needs it, and the game row starts with a fresh deck info under a new uuid that is
     * also embedded in the keyboard callbacks.
     */
    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        String uuid = UuidUtils.generateUUID();
        responseMsg.setReplyMarkup(buildCommonKeyBord(uuid));
        User user = update.getMessage().getFrom();
        Long userId = user.getId();
        Message send = sender.send(responseMsg);
        Long chatId = update.getMessage().getChatId();
        accountService.initBotAccount(chatId, gameType().getType());
        Integer messageId = send.getMessageId();
        JsdzGameExtraInfo init = JsdzGameExtraInfo.init();
        gameService.createGame(userId, uuid, gameType().getType(), init.toJson(), chatId, messageId);
    }

    /**
     * Same setup as extraProcess, but for a uuid already chosen by the callback context. Here the
     * send and the game row creation run together inside transactionalCall; any failure is logged
     * and rethrown wrapped in a RuntimeException.
     */
    @Override
    protected void preStartExtraProcess(SendMessage responseMsg, GameCallBackContext gameCallBackContext) {
        String uuid = gameCallBackContext.getUuid();
        responseMsg.setReplyMarkup(buildCommonKeyBord(uuid));
        long userId = gameCallBackContext.getUserModel().getUserId();
        long chatId = gameCallBackContext.getChatId();
        accountService.initBotAccount(chatId, gameType().getType());
        try {
            transactionService.transactionalCall(() -> {
                JsdzGameExtraInfo init = JsdzGameExtraInfo.init();
                Message messageBody = sender.send(responseMsg);
                gameService.createGame(userId, uuid, gameType().getType(), init.toJson(), chatId, messageBody.getMessageId());
            });
        } catch (Exception e) {
            log.error("error occurs while prestart game of uuid = " + uuid, e);
            throw new RuntimeException(e);
        }
    }


    /**
     * Settles a running game. Ending is refused only while both hold: the choose window has not
     * passed, and at least one player has not stopped. For example, at 120 s with one player still
     * drawing the press is rejected; at 301 s, or once every player has stopped, settlement
     * proceeds.
     */
    @Override
    protected void endGame(String uuid, List<YcGameExtModel> gameExtModels, Update update) {
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        Integer messageId = update.getCallbackQuery().getMessage().getMessageId();
        String callbackDataId = update.getCallbackQuery().getId();
        GameModel gameModel = gameService.queryByUuid(uuid);
        // players have positive user ids, the bot host entry is keyed by the (negative) chat id
        List<YcGameExtModel> guests = gameExtModels.stream().filter(i -> i.getUserId() > 0).collect(Collectors.toList());
        YcGameExtModel host = gameExtModels.stream().filter(i -> i.getUserId() < 0).findFirst().orElseThrow(RuntimeException::new);
        Long modifyTime = gameModel.getModifyTime();
        long now = System.currentTimeMillis();
        long elapsedTime = now - modifyTime;
        // modifyTime is taken from the game row, so the 300 s window is measured from that row's
        // last update, not from any single player's action.
        if (elapsedTime <= chooseTimeLimitInSecond() * 1000L && guests.stream().map(YcGameModel::getJsDzPlayerExtraInfo).anyMatch(x -> !x.isStop())) {
            sender.answer(buildAnswer("游戏结束前，需等待所有玩家成牌", callbackDataId));
            return;
        }

        // The host version and extra info are read before the lock so the host row can be updated
        // with compare-and-set after all players are judged.
        Integer botOldVersion = host.getVersion();
        JsdzHostExtraInfo hostExtraInfo = host.getJsDzHostExtraInfo();
        // Single-element array so the lambda below can accumulate the bot's net result; a plain
        // local would have to be effectively final.
        String[] botTotalWin = {"0"};
        // The per-uuid lock keeps two end presses for the same game from settling it at the same
        // time; everything inside runs as one transactional call.
        GameLock.syncCall(uuid,
                () -> transactionService.transactionalCall(
                        () -> {
                            // Sorting by user id gives the account and row updates a fixed order.
                            guests.sort(Comparator.comparing(YcGameModel::getUserId));
                            for (YcGameExtModel ycGameExtModel : guests) {
                                Long betUserId = ycGameExtModel.getUserId();
                                Integer version = ycGameExtModel.getVersion();
                                JsdzPlayerExtraInfo jsDzPlayerExtraInfo = ycGameExtModel.getJsDzPlayerExtraInfo();
                                // judge compares the player's hand with the host's and fills in
                                // result, refund amount and money transfers that the following
                                // steps read.
                                jsDzPlayerExtraInfo.judge(hostExtraInfo);

                                String backMoney = jsDzPlayerExtraInfo.getUserMoneyBack();
                                // Only a strictly positive refund touches the user's account; a
                                // refund of "0" skips the account update entirely.
                                if (MoneyUtils.isBigThan(backMoney, "0")) {
                                    // 返钱
                                    AccountModel accountModel = accountService.queryAccount(betUserId);
                                    String oldCash = accountModel.getCash();
                                    String newCash = MoneyUtils.add(oldCash, backMoney);
                                    // updateAccount succeeds only if the stored cash still equals
                                    // oldCash, so a concurrent balance change makes it return
                                    // false and aborts settlement.
                                    if (!accountService.updateAccount(betUserId, newCash, oldCash)) {
                                        throw new RuntimeException("更新用户账户失败");
                                    }
                                }
                                YcResultStatus resultStatus = jsDzPlayerExtraInfo.getResult();

                                updatePlayCount(betUserId, resultStatus);

                                // Version moves from version to version + 1; a row changed since
                                // it was loaded fails this check.
                                if (!ycGameService.updateExtraInfo(betUserId, uuid, jsDzPlayerExtraInfo.toJson(), version + 1, version)) {
                                    throw new RuntimeException("更新yc game extra info 失败");
                                }

                                if (!ycGameService.endGame(betUserId, uuid, resultStatus, jsDzPlayerExtraInfo.getUserMoneyTransfer())) {
                                    throw new RuntimeException("结束yc game bet失败");
                                }

                                // The bot's total is the sum of each player's bot-side transfer.
                                // Example: transfers of "10" and "-25" give "-15", a net loss for
                                // the bot.
                                botTotalWin[0] = MoneyUtils.add(botTotalWin[0], jsDzPlayerExtraInfo.getBotMoneyTransfer());
                            }

                            BotAccountModel botAccountModel = accountService.queryBotAccount(chatId, gameType().getType());
                            String oldBotCash = botAccountModel.getCash();
                            String newBotCash = MoneyUtils.add(oldBotCash, botTotalWin[0]);
                            // The bot account is updated once with the summed total rather than
                            // once per player, using the old cash value as the expected value.
                            if (!botAccountModel.updateBotAccount(newBotCash, oldBotCash)) {
                                throw new RuntimeException("更新机器人账户信息失败");
                            }
                            if (!botAccountModel.updateWinCount(botTotalWin[0])) {
                                throw new RuntimeException("更新机器游玩记录信息失败");
                            }

                            // The host row stores the host's final choose text and extra info
                            // under the version read before the lock.
                            if (!ycGameService.updateChooseAndExtraInfoOnBetFinishedStage(chatId, uuid, hostExtraInfo.toChoose(), hostExtraInfo.toJson(), botOldVersion + 1, botOldVersion)) {
                                throw new RuntimeException("更新庄的游戏条目信息失败");
                            }

                            // Only a strictly positive total counts as a bot win; zero is recorded
                            // as LOSE.
                            YcResultStatus botResult = MoneyUtils.isBigThan(botTotalWin[0], "0") ? YcResultStatus.WIN : YcResultStatus.LOSE;
                            if (!ycGameService.endGame(chatId, uuid, botResult, botTotalWin[0])) {
                                throw new RuntimeException("更新庄的游戏条目信息失败");
                            }

                            // The game row is marked ended last, after every player and host row
                            // has been closed.
                            if (!gameService.endGame(uuid)) {
                                throw new RuntimeException("结束yc game失败");
                            }
                            // The summary edit is built from the rows just written, so it reflects
                            // the settled state.
                            sender.editAsync(buildEditMessageForEnd(chatId, messageId, uuid, botTotalWin[0]));
                        }
                )
        );
        // Runs after the lock and transaction have completed.
        sendReplyToEndGame(chatId, messageId, uuid);
    }


    /**
     * Builds the final summary edit. Rows are reloaded by uuid and must not be empty, and a bot
     * account must exist for the chat. Players are listed in row id order, which can differ from
     * the user id order used during settlement.
     */
    private EditMessageText buildEditMessageForEnd(long chatId, int messageId, String uuidStr, String botSum) {
        List<YcGameExtModel> gameModels = ycGameService.listAllByUuid(uuidStr);
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(gameModels), "下注信息为空");

        List<YcGameExtModel> guests = gameModels.stream().filter(i -> i.getUserId() > 0).collect(Collectors.toList());
        guests.sort(Comparator.comparing(YcGameModel::getId));

        EditMessageText editMessageText = new EditMessageText();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);

        String userEndListInfo = buildUserEndListInfo(guests);
        YcGameExtModel host = gameModels.stream().filter(i -> i.getUserId() < 0).findFirst().orElseThrow(RuntimeException::new);
        BotAccountModel botAccountModel = accountService.queryBotAccount(chatId, gameType().getType());
        Preconditions.checkNotNull(botAccountModel, "bot account is null of chatId = " + chatId);
        String displayName = botAccountModel.getDisplayName();
        String hostDisplay = host.getJsDzHostExtraInfo().toDisplayEnd();
        String hostInfo = displayName + "：\n" + hostDisplay;
        // The host line shows a win with a plus sign, a tie only when botSum is exactly the string
        // "0" (the starting value of the running total), and otherwise a loss using the absolute
        // value inside strike-through tags.
        if (MoneyUtils.isBigThan(botSum, "0")) {
            hostInfo += ("\n<b>赢：</b>+$" + MoneyUtils.formatMoney(botSum));
        } else if (botSum.equals("0")) {
            hostInfo += ("\n<b>平：</b>$0");
        } else {
            hostInfo += ("\n<b>输：</b><del>-$" + MoneyUtils.formatMoney(MoneyUtils.toAbsolute(botSum)) + "</del>");
        }


        // totalCount labels the host history header ("last N games") in the template.
        Long totalCount = botAccountModel.getTotalCount();
        String resultsString = buildHostHistoryListInfo(botAccountModel);
        String ruleLink = LinkUtil.wrapLink("[各牌型赔率介绍]", getGameRuleLink("https://t.me/c/1000000000/35"));
        String newText = String.format(endTemplate, chineseName(), hostInfo, userEndListInfo, totalCount, resultsString, getAdvertiseLink(), ruleLink);
        editMessageText.setText(newText);
        editMessageText.setParseMode("HTML");
        editMessageText.setDisableWebPagePreview(disableWebPreview);
        editMessageText.setReplyMarkup(buildEndKeyBord());

        return editMessageText;
    }


    /**
     * Lists each player for the final summary: a linked title, name, a doubled or super-doubled
     * marker, the final cards, the hand type once stopped, and a money line chosen by result.
     */
    private String buildUserEndListInfo(List<YcGameExtModel> gameModels) {
        StringBuilder sb = new StringBuilder();
        for (YcGameExtModel ycGameModel : gameModels) {
            Long userId = ycGameModel.getUserId();
            // Names are escaped because the message is sent with HTML parse mode; a name
            // containing "<" would otherwise break the markup.
            String firstName = escapeHtml(ycGameModel.getFirstName());
            String lastName = escapeHtml(ycGameModel.getLastName());
            String title = ycGameModel.getTitle();
            // A player without a stored title gets one derived from current cash, read through the
            // cached account lookup.
            if (StringUtils.isBlank(title)) {
                AccountModel accountModel = accountService.queryAccountWithCache(userId);
                title = SystemTitle.getTitle(accountModel.getCash());
            }
            JsdzPlayerExtraInfo jsDzPlayerExtraInfo = ycGameModel.getJsDzPlayerExtraInfo();
            // isDoubled is checked first, so a row where both flags are true shows only the plain
            // doubled marker.
            if (jsDzPlayerExtraInfo.isDoubled()) {
                sb.append(String.format("【%s】%s %s：<b>加倍\u26A1\uFE0F</b>\n", "<a href=\"" + gameLink + "\">" + title + "</a>", firstName, lastName));
            } else if (jsDzPlayerExtraInfo.isSuperDoubled()) {
                sb.append(String.format("【%s】%s %s：<b>超级加倍\uD83D\uDD25 </b>\n", "<a href=\"" + gameLink + "\">" + title + "</a>", firstName, lastName));
            } else {
                sb.append(String.format("【%s】%s %s：\n", "<a href=\"" + gameLink + "\">" + title + "</a>", firstName, lastName));
            }
            sb.append("牌面：").append(jsDzPlayerExtraInfo.toEndDisplay()).append("\n");
            if (jsDzPlayerExtraInfo.isStop()) {
                sb.append("牌型：").append(jsDzPlayerExtraInfo.toPokerType()).append("\n");
            }
            YcResultStatus result = jsDzPlayerExtraInfo.getResult();
            // REVERT shows the stake coming back and LOSE shows it struck through. Any other
            // result, including a win, shows the stake returned plus the multiplier and the
            // winnings.
            if (result == YcResultStatus.REVERT) {
                sb.append("押注(<b>回退</b>)：+$").append(MoneyUtils.formatMoney(jsDzPlayerExtraInfo.getBet())).append("\n");
            } else if (result == YcResultStatus.LOSE) {
                sb.append("押注(<b>输</b>)：<del>-$").append(MoneyUtils.formatMoney(jsDzPlayerExtraInfo.getBet())).append("</del>\n");
            } else {

                sb.append("押注(<b>返还</b>)：+$").append(MoneyUtils.formatMoney(jsDzPlayerExtraInfo.getBet())).append("\n");
                sb.append("倍率：").append(jsDzPlayerExtraInfo.getMultiRate()).append("倍").append("\n");
                sb.append("赢：+$").append(MoneyUtils.formatMoney(jsDzPlayerExtraInfo.getWin())).append("\n");
            }

            sb.append("\n");
        }
        return sb.toString();
    }


    /**
     * Moves a game from betting to choosing. It needs at least one bet and six seconds with no
     * change to any bet row. For example, if the last bet changed at 10.0 s and start is pressed
     * at 15.0 s, 5000 ms elapsed is at most 6000, so it is refused.
     */
    @Override
    protected void handleCallBackOnStart(Update update, GameCallBackContext gameCallBackContext) {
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
        // The newest modifyTime over all bet rows sets the idle check; get() is safe here because
        // the empty list has already returned.
        YcGameExtModel ycGameExtModel = ycGameExtModels.stream().max(Comparator.comparing(YcGameModel::getModifyTime)).get();
        long lastModifyTime = ycGameExtModel.getModifyTime();
        long timeElapsed = now - lastModifyTime;
        if (timeElapsed <= 6000L) {
            sender.answer(buildAnswer("所有用户无操作6s后才能开始游戏", callbackDataId));
            return;
        }

        // 开始比赛
        try {
            String oldExtraInfo = gameModel.getExtraInfo();
            JsdzGameExtraInfo jsdzGameExtraInfo = gameModel.toJsDzExtra();
            transactionService.transactionalCall(
                    () -> {
                        int size = ycGameExtModels.size();
                        // Every row must move from BET to BET_FINISH. The count must match both
                        // the loaded list and the game's participant count, or checkArgument
                        // throws and the start stops.
                        int updateCount = ycGameService.updateStagesByUuid(uuid, YcGameStage.BET_FINISH, YcGameStage.BET);
                        Preconditions.checkArgument(size == updateCount, "更新yc游戏状态到投注结束失败：" + uuid);
                        Preconditions.checkArgument(participants == updateCount, "更新yc游戏状态到投注结束失败：" + uuid);
                        for (int i = 0; i < ycGameExtModels.size(); i++) {
                            YcGameExtModel extModel = ycGameExtModels.get(i);
                            Integer oldVersion = extModel.getVersion();
                            Integer newVersion = oldVersion + 1;
                            Long betUserId = extModel.getUserId();
                            String betCash = extModel.getBetCash();
                            // Each player's hand is initialised from the shared game extra info
                            // and their bet; that same object is saved to the game row further
                            // down.
                            JsdzPlayerExtraInfo init = JsdzPlayerExtraInfo.init(jsdzGameExtraInfo, betCash);

                            if (!ycGameService.updateChooseAndExtraInfoOnBetFinishedStage(betUserId, uuid, init.toChoose(), init.toJson(), newVersion, oldVersion)) {
                                throw new RuntimeException("游戏启动的时候初始化每个押注信息中的扑克牌信息失败");
                            }
                        }
                        JsdzHostExtraInfo initHost = JsdzHostExtraInfo.init(jsdzGameExtraInfo);
                        // The host row is keyed by the chat id with a bet of "0" and is created in
                        // BET_FINISH stage directly.
                        ycGameService.createGameBetFinish(chatId, uuid, initHost.toChoose(), "0", initHost.toJson());

                        GameStatus oldStatus = GameStatus.WAIT;
                        GameStatus newStatus = GameStatus.RUNNING;
                        // Status goes from WAIT to RUNNING only if it is still WAIT; participants
                        // is passed as both new and expected value, so the count is checked but
                        // not changed.
                        if (!gameService.updateStatusAndParticipants(uuid, newStatus, oldStatus, participants, participants)) {
                            throw new RuntimeException("更新yc游戏状态失败：" + uuid);
                        }

                        // The game's deck info is saved with the previously loaded string as the
                        // expected value, so the dealt state is stored only if nobody else changed
                        // it meanwhile.
                        if (!gameService.updateExtraInfo(uuid, jsdzGameExtraInfo.toJson(), oldExtraInfo)) {
                            throw new RuntimeException("更新炸金花游戏Poker信息失败：" + uuid);
                        }

                        // The first choosing message shows the full window, 300 seconds.
                        sender.editAsync(buildEditMessage(chatId, messageId, uuid, chooseTimeLimitInSecond() + ""));
                    }
            );
        } catch (Exception e) {
            log.error("yc game start failed: ", e);
        }
    }

    /**
     * Handles a player's draw, double or super-double press. Order of guards: game finished, game
     * not running, caller has no bet, choose window over. After that the player's row is moved
     * into CHOOSE on first use, and then the double or draw path runs.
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

        Long modifyTime = gameModel.getModifyTime();
        long nowTime = System.currentTimeMillis();
        long timeElapsed = nowTime - modifyTime;
        if (timeElapsed >= chooseTimeLimitInSecond() * 1000L) {
            sender.answer(buildAnswer("选择阶段已经结束，请尽快结算本局游戏", callbackDataId));
            return;
        }

        // Seconds left, truncated. Example: 125,400 ms elapsed gives (300,000 − 125,400) / 1000 =
        // 174.
        long countDown = (chooseTimeLimitInSecond() * 1000L - timeElapsed) / 1000;

        // The first action moves the player's row from BET_FINISH to CHOOSE; later actions find it
        // already in CHOOSE and skip this step.
        if (StringUtils.equals(ycGameModel.getStage(), YcGameStage.BET_FINISH.name())) {
            if (!ycGameService.updateStagesByUuid(userId, uuid, YcGameStage.CHOOSE, YcGameStage.BET_FINISH)) {
                sender.answer(buildAnswer("选择失败，请重试", callbackDataId));
                return;
            }
        }

        String oldCash = userModel.getAccount().getCash();
        Integer oldVersion = ycGameModel.getVersion();
        JsdzPlayerExtraInfo jsDzPlayerExtraInfo = ycGameModel.getJsDzPlayerExtraInfo();

        // Double and super double are allowed only with exactly two cards, before stopping and
        // before an earlier double.
        if (ButtonMsg.JSDZ_DOUBLE.getValue().equals(chooseValue) || ButtonMsg.JSDZ_SUPER_DOUBLE.getValue().equals(chooseValue)) {
            if (!jsDzPlayerExtraInfo.isCurrentTwoCard()) {
                sender.answer(buildAnswer("当前手中只有2张牌时才可加倍", callbackDataId));
                return;
            }
            if (jsDzPlayerExtraInfo.isStop()) {
                sender.answer(buildAnswer("您已停牌，当前手牌无法再次获得新的手牌", callbackDataId));
                return;
            }
            if (jsDzPlayerExtraInfo.isDoubled()) {
                sender.answer(buildAnswer("您已加倍，请勿重复加倍", callbackDataId));
                return;
            }
            String betCash = jsDzPlayerExtraInfo.getBet();
            String newAddBetCash = "0";
            // The added stake is one more bet for a double and three more for a super double. With
            // a bet of 10 that gives totals of 20 and 40, matching the multipliers 2 and 4 passed
            // to doubleBet.
            if (ButtonMsg.JSDZ_DOUBLE.getValue().equals(chooseValue)) {
                newAddBetCash = betCash;
                jsDzPlayerExtraInfo.doubleBet(newAddBetCash, 2);
            }else if (ButtonMsg.JSDZ_SUPER_DOUBLE.getValue().equals(chooseValue)) {
                newAddBetCash = MoneyUtils.multiplyDecimal(betCash, "3");
                jsDzPlayerExtraInfo.doubleBet(newAddBetCash,4);
            }
            // 余额是否足够加倍
            if (MoneyUtils.isSmall(oldCash, newAddBetCash)) {
                sender.answer(buildAnswer("余额不足，无法加倍", callbackDataId));
                return;
            }
            try {
                String newCash = MoneyUtils.subtract(oldCash, newAddBetCash);
                String newBetCash = MoneyUtils.add(betCash, newAddBetCash);
                // Cash, bet cash and extra info are each written with their old value or version
                // as the expected value, and any mismatch throws so the double is not confirmed.
                transactionService.transactionalCall(() -> {
                    if (!accountService.updateAccount(userId, newCash, oldCash)) {
                        throw new RuntimeException("变更账户余额失败");
                    }
                    if (!ycGameService.updateBetCashOnChooseStage(userId, uuid, newBetCash, betCash)) {
                        throw new RuntimeException("变更游戏押注金额失败");
                    }
                    if (!ycGameService.updateExtraInfoOnChooseStage(userId, uuid, jsDzPlayerExtraInfo.toJson(), oldVersion + 1, oldVersion)) {
                        throw new RuntimeException("变更游戏押注的额外信息失败");
                    }
                    sender.editAsync(buildEditMessage(chatId, messageId, uuid, String.valueOf(countDown)));
                });
            } catch (Exception e) {
                log.warn("双倍或超级加倍押注失败", e);
                return;
            }

            sender.answer(buildAnswer("加倍成功", callbackDataId));
            return;

        }

        // Draw path: one card is taken from the shared deck held in the game row's extra info.
        String oldExtraInfo = gameModel.getExtraInfo();
        JsdzGameExtraInfo jsdzGameExtraInfo = gameModel.toJsDzExtra();
        String newPoker = jsdzGameExtraInfo.retrieveCard();

        if (jsDzPlayerExtraInfo.isStop()) {
            sender.answer(buildAnswer("您已成牌，当前手牌无法再次获得新的手牌", callbackDataId));
            return;
        }

        jsDzPlayerExtraInfo.addNewPoker(newPoker);

        try {
            transactionService.transactionalCall(
                    () -> {
                        // The deck is saved with the old string as the expected value, so two
                        // players drawing at once cannot both take the same card; the later update
                        // fails and its draw is dropped.
                        if (!gameService.updateExtraInfo(uuid, jsdzGameExtraInfo.toJson(), oldExtraInfo)) {
                            throw new RuntimeException("更新炸金花扑克库信息失败");
                        }

                        if (!ycGameService.updateChooseAndExtraInfoOnChooseStage(userId, uuid, jsDzPlayerExtraInfo.toChoose(), jsDzPlayerExtraInfo.toJson(), oldVersion + 1, oldVersion)) {
                            throw new RuntimeException("选择yc game失败");
                        }
                        sender.editAsync(buildEditMessage(chatId, messageId, uuid, String.valueOf(countDown)));
                    }
            );
        } catch (Exception e) {
            log.error("选择yc game(" + uuid + ")失败：", e);
            return;
        }

        // The answer shows the drawn card, formatted for display, to the caller only.
        sender.answer(buildAnswer(String.format("获得手牌: %s", PokerGenerator.toDisplayPoker(newPoker)), callbackDataId));
    }

    /**
     * Player list shown while choosing: title, name, double marker, current cards via the choosing
     * display, hand type once stopped, and the current stake.
     */
    @Override
    protected String buildUserChooseListInfo(List<YcGameExtModel> gameModels) {
        StringBuilder sb = new StringBuilder();
        for (YcGameExtModel ycGameModel : gameModels) {
            Long userId = ycGameModel.getUserId();
            String firstName = escapeHtml(ycGameModel.getFirstName());
            String lastName = escapeHtml(ycGameModel.getLastName());
            String title = ycGameModel.getTitle();

            if (StringUtils.isBlank(title)) {
                AccountModel accountModel = accountService.queryAccountWithCache(userId);
                title = SystemTitle.getTitle(accountModel.getCash());
            }

            JsdzPlayerExtraInfo jsDzPlayerExtraInfo = ycGameModel.getJsDzPlayerExtraInfo();
            if (jsDzPlayerExtraInfo.isDoubled()) {
                sb.append(String.format("【%s】%s %s：<b>加倍\u26A1\uFE0F</b>\n", "<a href=\"" + gameLink + "\">" + title + "</a>", firstName, lastName));
            } else if (jsDzPlayerExtraInfo.isSuperDoubled()) {
                sb.append(String.format("【%s】%s %s：<b>超级加倍\uD83D\uDD25 </b>\n", "<a href=\"" + gameLink + "\">" + title + "</a>", firstName, lastName));
            } else {
                sb.append(String.format("【%s】%s %s：\n", "<a href=\"" + gameLink + "\">" + title + "</a>", firstName, lastName));
            }
            sb.append("牌面：").append(jsDzPlayerExtraInfo.toChooseDisplay()).append("\n");
            if (jsDzPlayerExtraInfo.isStop()) {
                sb.append("牌型：").append(jsDzPlayerExtraInfo.toPokerType()).append("\n");
            }

            sb.append("押注：+$").append(MoneyUtils.formatMoney(jsDzPlayerExtraInfo.getBet())).append("\n");
            sb.append("\n");

        }
        return sb.toString();
    }


    /**
     * Builds the in-progress message. Rows are reloaded and must not be empty, are sorted by row
     * id, and are split into players and the single host row. The host block uses the choosing
     * display, and the keyboard offers draw, double and end.
     */
    @Override
    protected EditMessageText buildEditMessage(long chatId, int messageId, String uuidStr, String leftTimeInSeconds) {
        List<YcGameExtModel> gameModels = ycGameService.listAllByUuid(uuidStr);
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(gameModels), "下注信息为空");
        gameModels.sort(Comparator.comparing(YcGameModel::getId));

        EditMessageText editMessageText = new EditMessageText();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);

        List<YcGameExtModel> guests = gameModels.stream().filter(i -> i.getUserId() > 0).collect(Collectors.toList());
        YcGameExtModel host = gameModels.stream().filter(i -> i.getUserId() < 0).findFirst().orElseThrow(RuntimeException::new);

        String userBetListInfo = buildUserChooseListInfo(guests);

        BotAccountModel botAccountModel = accountService.queryBotAccount(chatId, gameType().getType());
        Preconditions.checkNotNull(botAccountModel, "bot account is null of chatId = " + chatId);
        String displayName = botAccountModel.getDisplayName();
        JsdzHostExtraInfo jsdzHostExtraInfo = host.getJsDzHostExtraInfo();
        String hostInfo = displayName + "：\n" + jsdzHostExtraInfo.toChooseDisplay();

        Long totalCount = botAccountModel.getTotalCount();
        String resultsString = buildHostHistoryListInfo(botAccountModel);

        String ruleLink = LinkUtil.wrapLink("[各牌型赔率介绍]", getGameRuleLink("https://t.me/c/1000000000/35"));
        // The time left appears in parentheses after the status word in the header.
        String newText = String.format("<b>『%s』</b> 选择中(%s)\n\n%s\n\n玩家列表：\n%s\n最近%s场历史：\n%s\n\n[推送] %s\n%s", chineseName(), leftTimeInSeconds, hostInfo, userBetListInfo, totalCount, resultsString, getAdvertiseLink(), ruleLink);
        editMessageText.setText(newText);
        editMessageText.setParseMode("HTML");
        editMessageText.setDisableWebPagePreview(disableWebPreview);
        editMessageText.setReplyMarkup(buildChooseKeyBord(uuidStr));

        return editMessageText;
    }


    /**
     * Summarises the bot's running record. A negative balance is detected by a leading "-" on the
     * cash string; anything else, including "0", is shown as a win with "+$". Example: "-25" is
     * shown struck through as "-$25", after formatting.
     */
    protected String buildHostHistoryListInfo(BotAccountModel botAccountModel) {
        String cash = botAccountModel.getCash();
        boolean win = true;
        if (cash.startsWith("-")) {
            win = false;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(botAccountModel.getDisplayName()).append("胜率").append("：").append(botAccountModel.calculateWinRatio()).append("\n");
        sb.append(botAccountModel.getDisplayName()).append("输赢").append("：");
        if (win) {
            sb.append("<b>").append("赢").append("</b>").append("+$").append(MoneyUtils.formatMoney(cash));
        } else {
            sb.append("<b>").append("输").append("</b>").append("<del>").append("-$").append(MoneyUtils.formatMoney(MoneyUtils.toAbsolute(cash))).append("</del>");
        }
        return sb.toString();
    }

    /**
     * Length of the choosing phase. It bounds draw presses, sets the countdown, and lets the game
     * be ended early even if some players have not stopped.
     */
    @Override
    protected int chooseTimeLimitInSecond() {
        return 300;
    }

    @Override
    protected int participantsLimit() {
        return 9;
    }

    @Override
    protected String buildHistoryListInfo(List<YcResultModel> ycResultModels) {
        return "";
    }

    /**
     * Three rows: draw, then double and super double side by side, then end game.
     */
    @Override
    protected InlineKeyboardMarkup buildChooseKeyBord(String uuid) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        rowsInline.add(createButtonRow(ButtonMsg.JSDZ_WANT.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.JSDZ_DOUBLE.generatePairWithUuid(uuid), ButtonMsg.JSDZ_SUPER_DOUBLE.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.END_GAME.generatePair(uuid)));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    @Override
    protected ButtonMsg chooseButton() {
        return ButtonMsg.JSDZ_DOUBLE;
    }

    @Override
    protected GameType gameType() {
        return GameType.JSDZ;
    }

    @Override
    public String command() {
        return "/jsdz";
    }

    @Override
    protected String chineseName() {
        return "极速德州";
    }


    private int playersLimitBeforeStart() {
        return 1;
    }

    /**
     * Returns null for null input. "&" is replaced first so that the entities produced for "<" and
     * ">" are not escaped a second time.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}

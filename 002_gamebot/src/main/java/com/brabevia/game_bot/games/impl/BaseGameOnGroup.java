/*
 * Runs the shared lifecycle of group-chat betting games for a Telegram bot, and leaves the choice
 * buttons, the result display and settlement to subclasses. A game is created when a message is
 * sent with an inline keyboard tagged with a fresh uuid, and the id of that sent message is stored
 * with it. Button presses then arrive in handleCallBack, which routes them by the stored game
 * status. In WAIT, players bet and one of them starts the game after a quiet period; in RUNNING,
 * players choose within a time limit and then trigger endGame. Balance, bet, stage and status
 * writes pass the expected old value, so a concurrent change makes them fail rather than
 * overwrite.
 */
package com.brabevia.game_bot.games.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.enums.GameStatus;
import com.brabevia.game_bot.enums.GameType;
import com.brabevia.game_bot.enums.YcGameStage;
import com.brabevia.game_bot.enums.YcResultStatus;
import com.brabevia.game_bot.games.GroupPlayOnlyGame;
import com.brabevia.game_bot.games.context.GameCallBackContext;
import com.brabevia.game_bot.models.AccountModel;
import com.brabevia.game_bot.models.GameModel;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.models.YcGameExtModel;
import com.brabevia.game_bot.models.YcGameModel;
import com.brabevia.game_bot.models.YcResultModel;
import com.brabevia.game_bot.utils.MoneyUtils;
import com.brabevia.game_bot.utils.SystemTitle;
import com.brabevia.game_bot.utils.TgHtmlUtil;
import com.brabevia.game_bot.utils.UuidUtils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.methods.updatingmessages.EditMessageText;
import org.telegram.telegrambots.meta.api.objects.Chat;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardButton;

public abstract class BaseGameOnGroup extends GroupPlayOnlyGame {

    private static final Logger log = LoggerFactory.getLogger(BaseGameOnGroup.class);

    /**
     * One SecureRandom instance, shared by every subclass and every game, used for card draws.
     */
    protected static final Random random = new SecureRandom();

    /**
     * Thirteen card ranks, ace to king; randomGetPoker picks one by uniform index 0 to 12.
     */
    protected static List<String> pokers = Lists.newArrayList("A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K");

    @Override
    protected boolean isGameOnPlaying(Long chatId) {
        // The cutoff is now minus 150,000 ms (two minutes plus thirty seconds). The chat counts as
        // busy when the service reports at least one playing game for it against that cutoff.
        long lastTime = System.currentTimeMillis() - 2 * 60 * 1000 - 30 * 1000;
        int count = gameService.countPlayingGames(lastTime, chatId);
        return count > 0;
    }

    protected static String randomGetPoker() {
        return pokers.get(random.nextInt(pokers.size()));
    }

    /**
     * Creates a game straight from a command message. The message must be sent first, because the
     * game record stores the message id that only the sent Message returns. The uuid is put in the
     * keyboard so that later button presses can find this game.
     */
    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        String uuid = UuidUtils.generateUUID();
        responseMsg.setReplyMarkup(buildCommonKeyBord(uuid));
        User user = update.getMessage().getFrom();
        Long userId = user.getId();
        Message sendMessage = sender.send(responseMsg);
        Long chatId = update.getMessage().getChatId();
        Integer messageId = sendMessage.getMessageId();
        gameService.createGame(userId, uuid, gameType().getType(), chatId, messageId);
    }

    //pre start logic
    protected void preStartExtraProcess(SendMessage responseMsg, GameCallBackContext gameCallBackContext) {
        String uuid = gameCallBackContext.getUuid();
        responseMsg.setReplyMarkup(buildCommonKeyBord(uuid));
        long userId = gameCallBackContext.getUserModel().getUserId();
        long chatId = gameCallBackContext.getChatId();
        try {
            transactionService.transactionalCall(() -> {
                Message messageBody = sender.send(responseMsg);
                gameService.createGame(userId, uuid, gameType().getType(), chatId, messageBody.getMessageId());
            });
        } catch (Exception e) {
            log.error("error occurs while prestart game of uuid = " + uuid, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Turns a pre-start acknowledgement into a real game. Four checks run in order, and each one
     * that fails ends the method: the game must be enabled, it must be open to this chat, the
     * acknowledgement message must be deleted, and the pre-start record must be deleted.
     */
    @Override
    public void start(Update update, GameCallBackContext gameCallBackContext) {
        try {
            Message message = update.getCallbackQuery().getMessage();
            Integer messageId = message.getMessageId();
            Chat chat = message.getChat();
            Long chatId = chat.getId();
            String uuid = gameCallBackContext.getUuid();
            SendMessage responseMsg = new SendMessage();
            responseMsg.setChatId(chatId);
            // When the game is switched off, the user is told it is being upgraded. The generic
            // wording is used if chineseName is blank.
            boolean gameOn = gameService.isGameOn(command());
            if (!gameOn) {
                String name = chineseName();
                if (StringUtils.isBlank(name)) {
                    responseMsg.setText("该功能正在升级中，敬请期待！！！");
                } else {
                    responseMsg.setText(String.format("【%s】正在升级中，敬请期待！！！", name));
                }
                sender.send(responseMsg);
                return;
            }
            // When the game is restricted to particular chats, the reply links to the main group.
            // It uses the MAIN_GROUP_LINK config value, or the default given here when that is
            // unset. HTML parse mode is set so the anchor renders as a link.
            boolean isGameOpenToSpecificChatId = gameService.isGameOpenToSpecificChatId(command(), chatId);
            if (!isGameOpenToSpecificChatId) {
                String name = chineseName();
                String main_group_link = sysConfigService.getStringValue("MAIN_GROUP_LINK", "https://main-group.example/join");
                if (StringUtils.isBlank(name)) {
                    responseMsg.setText(String.format("该功能当前仅对特定群组开放，<a href=\"%s\">欢迎进群试玩！！！</a>", main_group_link));
                } else {
                    responseMsg.setText(String.format("【%s】当前仅对特定群组开放，<a href=\"%s\">欢迎进群试玩！！！</a>", name, main_group_link));
                }
                responseMsg.setParseMode("html");
                responseMsg.setDisableWebPagePreview(disableWebPreview);
                sender.send(responseMsg);
                return;
            }
            //delete the ack message first
            boolean deleteSuccess = sender.deleteMessage(chatId, messageId);
            if (!deleteSuccess) {
                log.warn("delete message occurs error, chatId = {}, messageId = {}", chatId, messageId);
                return;
            }
            //delete the pre start message info
            boolean deleted = gameService.deletePreStart(uuid);
            if (!deleted) {
                log.warn("delete pre start info failed, because no info exists with uuid = {}, chatId = {}, messageId = {}", uuid, chatId, messageId);
                return;
            }

            responseMsg.setText(generateGameBeginHeadInfo());
            responseMsg.setParseMode("html");
            responseMsg.setDisableWebPagePreview(disableWebPreview);
            responseMsg.setReplyMarkup(buildCommonKeyBord(uuid));
            // The text, parse mode and keyboard are set above. preStartExtraProcess sets the same
            // keyboard again and does the send-and-create step.
            preStartExtraProcess(responseMsg, gameCallBackContext);
        } catch (Exception e) {
            log.error("unexpected error occurs: ", e);
            exceptionHandle(update);
        }
    }

    /**
     * Routes a button press by the game's stored status. GameStatus.valueOf throws when the stored
     * string matches no constant. A command that does not fit the current status gets no answer in
     * WAIT or RUNNING. Any other status is answered as a finished game.
     */
    @Override
    public void handleCallBack(Update update, GameCallBackContext gameCallBackContext) {
        GameModel gameModel = gameCallBackContext.getGameModel();
        String callbackDataId = gameCallBackContext.getCallbackDataId();
        String callbackCmd = gameCallBackContext.getCallbackCmd();
        GameStatus gameStatus = GameStatus.valueOf(gameModel.getStatus());
        if (gameStatus == GameStatus.WAIT) {
            if (ButtonMsg.TWO_E.getId().equals(callbackCmd)) {
                handleCallBackOnBet(update, gameCallBackContext);
            } else if (ButtonMsg.START_GAME.getId().equals(callbackCmd)) {
                handleCallBackOnStart(update, gameCallBackContext);
            } else if (ButtonMsg.JOIN_GAME.getId().equals(callbackCmd)) {
                handleCallBackOnJoin(update, gameCallBackContext);
            }
            return;
        }

        if (gameStatus == GameStatus.RUNNING) {
            // The choose command id comes from the subclass through chooseButton, so each game
            // type matches its own button.
            if (chooseButton().getId().equals(callbackCmd)) {
                handleCallBackOnChoose(update, gameCallBackContext);
            } else if (ButtonMsg.END_GAME.getId().equals(callbackCmd)) {
                handleCallBackOnEnd(update, gameCallBackContext);
            }
            return;
        }
        sender.answer(buildAnswer("游戏已经结束", callbackDataId));
    }

    /**
     * Adds a bet for the presser. On a first bet, a bet row is created and the participant count
     * is raised. On a later bet, the amount is added to the player's existing stake. A throw at
     * any check ends the whole step in the catch, and the user is asked to retry.
     */
    protected void handleCallBackOnBet(Update update, GameCallBackContext gameCallBackContext) {
        UserModel userModel = gameCallBackContext.getUserModel();
        GameModel gameModel = gameCallBackContext.getGameModel();
        String realBetValue = gameCallBackContext.getRealBetValue();
        String callbackDataId = gameCallBackContext.getCallbackDataId();
        Long userId = userModel.getUserId();
        String uuid = gameModel.getUuid();
        try {
            // A one-element array, because the lambda cannot assign a captured local. It starts as
            // this press's amount, and on a top-up it is replaced with the new total. For example,
            // an earlier stake of 10 plus a bet of 5 shows 15 in the answer.
            String[] totalBet = {realBetValue};
            transactionService.transactionalCall(() -> {
                // The balance comes from the context's UserModel. updateAccount writes newCash
                // only while the stored cash still equals oldCash, so a balance changed elsewhere
                // in the meantime makes this bet fail.
                String oldCash = userModel.getAccount().getCash();
                String newCash = MoneyUtils.subtract(oldCash, realBetValue);
                boolean updateAccountSuccess = accountService.updateAccount(userId, newCash, oldCash);
                if (!updateAccountSuccess) {
                    throw new RuntimeException("玩yc游戏更新账户余额失败，uuid = " + uuid + " userId = " + userId);
                }
                YcGameModel ycGameModel = ycGameService.queryGameBet(userId, uuid);
                if (ycGameModel == null) {
                    // The participant limit is checked only for new players, since a top-up does
                    // not add a participant.
                    if (gameModel.getParticipants() >= participantsLimit()) {
                        throw new RuntimeException("押注人数已经达到上限制");
                    }
                    int oldPart = gameModel.getParticipants();
                    int newPart = oldPart + 1;
                    ycGameService.createGameBet(userId, uuid, realBetValue);
                    // Keeps the status at WAIT and moves participants from oldPart to newPart only
                    // if both still match. Two first bets racing for the last seat therefore
                    // cannot both raise the count.
                    boolean updateSuccess = gameService.updateStatusAndParticipants(uuid, GameStatus.WAIT, GameStatus.WAIT, newPart, oldPart);
                    if (!updateSuccess) {
                        throw new RuntimeException("当前yc游戏状态不为await状态或达到人数上限：" + uuid);
                    }
                } else {
                    String oldBetCash = ycGameModel.getBetCash();
                    String newBetCash = MoneyUtils.add(oldBetCash, realBetValue);
                    // A conditional update on the old stake string, so two concurrent top-ups by
                    // the same user cannot both apply to the same base.
                    boolean updateCash = ycGameService.updateBetCashOnBetStage(userId, uuid, newBetCash, oldBetCash);
                    if (!updateCash) {
                        throw new RuntimeException("玩yc游戏追加更新赌注失败，uuid = " + uuid + " userId = " + userId);
                    }
                    totalBet[0] = newBetCash;
                }
            });
            // The answer goes out only after the transactional block has returned without
            // throwing. The message edit then redraws the player list and keeps the existing
            // keyboard.
            sender.answer(buildAnswer(String.format("下注成功\n您当前下注总额：\n$%s\n请在无人跟注6s后点击开始游戏！\n", MoneyUtils.formatMoney(totalBet[0])), callbackDataId));
            InlineKeyboardMarkup replyMarkup = update.getCallbackQuery().getMessage().getReplyMarkup();
            Long chatId = update.getCallbackQuery().getMessage().getChatId();
            int messageId = update.getCallbackQuery().getMessage().getMessageId();
            sender.editAsync(buildEditMessageOnBet(chatId, messageId, uuid, replyMarkup));
        } catch (Exception e) {
            log.error("error occurs while handle callback for yc game bet: ", e);
            sender.answer(buildAnswer("下注失败，请重试", callbackDataId));
        }
    }


    /**
     * build edit message for bet stage
     *
     * @param chatId        group id
     * @param messageId     message id
     * @param uuidStr       uuid
     * @param replyMarkup existing replyMarkup
     * @return EditMessageText on bet stage
     */
    protected EditMessageText buildEditMessageOnBet(long chatId, int messageId, String uuidStr,
                                                    InlineKeyboardMarkup replyMarkup) {

        // Requires at least one bet row; Preconditions throws IllegalArgumentException otherwise.
        // Rows are sorted by id so that players are listed in the order their rows were created.
        List<YcGameExtModel> gameModels = ycGameService.listAllByUuid(uuidStr);
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(gameModels), "下注信息为空");
        gameModels.sort(Comparator.comparing(YcGameModel::getId));

        EditMessageText editMessageText = new EditMessageText();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);
        editMessageText.setText(generateGameBeginHeadInfo(buildUserBetListInfo(gameModels)));
        editMessageText.setParseMode("HTML");
        editMessageText.setDisableWebPagePreview(disableWebPreview);
        editMessageText.setReplyMarkup(replyMarkup);
        return editMessageText;
    }


    /**
     * Builds one line per bet row: a title linked to gameLink, the first and last name, and the
     * stake. Names are HTML-escaped because the message is sent in HTML parse mode. When the row
     * has no title, one is derived from the player's cached account cash through SystemTitle.
     */
    protected String buildUserBetListInfo(List<YcGameExtModel> gameModels) {
        StringBuilder sb = new StringBuilder();
        sb.append("\n");
        sb.append("玩家列表：\n");
        for (YcGameExtModel gameModel : gameModels) {
            Long userId = gameModel.getUserId();
            String firstName = TgHtmlUtil.htmlEscape(gameModel.getFirstName());
            String lastName = TgHtmlUtil.htmlEscape(gameModel.getLastName());
            String title = gameModel.getTitle();
            if (StringUtils.isBlank(title)) {
                AccountModel accountModel = accountService.queryAccountWithCache(userId);
                title = SystemTitle.getTitle(accountModel.getCash());
            }
            sb.append(String.format("【%s】%s %s：+$%s\n", "<a href=\"" + gameLink + "\">" + title + "</a>", firstName, lastName, MoneyUtils.formatMoney(gameModel.getBetCash())));
        }
        return sb.toString();
    }

    /**
     * The quiet period, in milliseconds, that must pass after the last bet-row change before the
     * start press is accepted. The answer text shown to users says 6s.
     */
    protected Long timeSpanOfStart() {
        return 6000L;
    }


    /**
     * Does nothing here, so a join press in WAIT has no effect unless a subclass overrides this.
     */
    protected void handleCallBackOnJoin(Update update, GameCallBackContext gameCallBackContext) {
    }

    /**
     * Moves the game from WAIT to RUNNING. It needs at least one bet and a quiet period since the
     * newest bet-row modifyTime. For example, with the last change at t, a press at t+6000 is
     * refused and a press at t+6001 proceeds.
     */
    protected void handleCallBackOnStart(Update update, GameCallBackContext gameCallBackContext) {
        GameModel gameModel = gameCallBackContext.getGameModel();
        String callbackDataId = gameCallBackContext.getCallbackDataId();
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
            transactionService.transactionalCall(() -> {
                GameStatus oldStatus = GameStatus.WAIT;
                GameStatus newStatus = GameStatus.RUNNING;

                // The status goes WAIT to RUNNING, with participants passed as both the new and
                // the expected value. A bet that raised the count after gameModel was loaded
                // therefore makes this update fail.
                boolean updateSuccess = gameService.updateStatusAndParticipants(uuid, newStatus, oldStatus, participants, participants);
                if (!updateSuccess) {
                    throw new RuntimeException("更新yc游戏状态失败：" + uuid);
                }
                int size = ycGameExtModels.size();
                // Every bet row must move from BET to BET_FINISH. The count updated must equal
                // both the row list size and the stored participant count, or checkArgument throws
                // and the start is reported as failed.
                int updateCount = ycGameService.updateStagesByUuid(uuid, YcGameStage.BET_FINISH, YcGameStage.BET);
                Preconditions.checkArgument(size == updateCount, "更新yc游戏状态到投注结束失败：" + uuid);
                Preconditions.checkArgument(participants == updateCount, "更新yc游戏状态到投注结束失败：" + uuid);
            });
            Long chatId = update.getCallbackQuery().getMessage().getChatId();
            int messageId = update.getCallbackQuery().getMessage().getMessageId();
            // Redraws the message as the choosing view, showing the full time limit as the
            // countdown.
            sender.editAsync(buildEditMessage(chatId, messageId, uuid, chooseTimeLimitInSecond() + ""));
        } catch (Exception e) {
            log.error("yc game start failed: ", e);
            sender.answer(buildAnswer("游戏开始失败，请重试", callbackDataId));
            return;
        }
    }

    /**
     * Renders the choosing view. The subclass provides the player list, the result history and the
     * choice keyboard. History comes either across all chats or for this chat only, depending on
     * sysConfigService.useGlobalHistory. The history count shown is 0 when the lookup returns null
     * or empty.
     */
    protected EditMessageText buildEditMessage(long chatId, int messageId, String uuidStr, String leftTimeInSeconds) {
        List<YcGameExtModel> gameModels = ycGameService.listAllByUuid(uuidStr);
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(gameModels), "下注信息为空");
        gameModels.sort(Comparator.comparing(YcGameModel::getId));
        EditMessageText editMessageText = new EditMessageText();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);
        String userBetListInfo = buildUserChooseListInfo(gameModels);
        List<YcResultModel> ycResultModels;
        if (sysConfigService.useGlobalHistory()) {
            ycResultModels = ycGameService.chooseLatestBetResult(gameType().getType(), getResultLimit());
        } else {
            // choose latest results to show on screen
            ycResultModels = ycGameService.chooseLatestBetResult(gameType().getType(), Long.valueOf(chatId), getResultLimit());
        }
        int size = CollectionUtils.isEmpty(ycResultModels) ? 0 : ycResultModels.size();
        String resultsString = buildHistoryListInfo(ycResultModels);
        String newText = String.format("<b>『%s』</b> 选择中(%s)\n\n玩家列表：\n%s\n最近%s场历史：\n%s\n\n[推送] %s", chineseName(), leftTimeInSeconds, userBetListInfo, size, resultsString, getAdvertiseLink());
        editMessageText.setText(newText);
        editMessageText.setParseMode("HTML");
        editMessageText.setDisableWebPagePreview(disableWebPreview);
        editMessageText.setReplyMarkup(buildChooseKeyBord(uuidStr));
        return editMessageText;
    }

    /**
     * Maximum number of past results fetched for the history section.
     */
    protected int getResultLimit() {
        return 15;
    }

    /**
     * Renders each player's bet and current choice for the choosing view. The rows arrive sorted
     * by id.
     */
    protected abstract String buildUserChooseListInfo(List<YcGameExtModel> gameModels);


    /**
     * Renders the recent results for the history section. The list can be null or empty.
     */
    protected abstract String buildHistoryListInfo(List<YcResultModel> ycResultModels);

    /**
     * The keyboard shown while players choose. Its buttons must carry the command id returned by
     * chooseButton, or handleCallBack will not route them.
     */
    protected abstract InlineKeyboardMarkup buildChooseKeyBord(String uuidStr);

    /**
     * Length of the choosing window in seconds. It is used by the start countdown, the choose
     * cutoff and the end check.
     */
    protected int chooseTimeLimitInSecond() {
        return 60;
    }

    /**
     * Records or changes a player's choice. The game must be RUNNING, the presser must hold a bet,
     * and the time since the game record's modifyTime must be under the limit.
     */
    protected void handleCallBackOnChoose(Update update, GameCallBackContext gameCallBackContext) {
        GameModel gameModel = gameCallBackContext.getGameModel();
        String callbackDataId = gameCallBackContext.getCallbackDataId();
        String chooseValue = gameCallBackContext.getChooseValue();
        UserModel userModel = gameCallBackContext.getUserModel();
        Long userId = userModel.getUserId();
        String uuid = gameModel.getUuid();
        //检查当前游戏状态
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
        if (timeElapsed >= chooseTimeLimitInSecond() * 1_000L) {
            sender.answer(buildAnswer("选择阶段已经结束，请尽快结算本局游戏", callbackDataId));
            return;
        }
        // Whole seconds left, rounded down. For example, 12,500 ms elapsed gives (60,000 - 12,500)
        // / 1000 = 47.
        long countDown = (chooseTimeLimitInSecond() * 1_000L - timeElapsed) / 1000;
        Integer oldVersion = ycGameModel.getVersion();
        String oldChoose = ycGameModel.getChoose();
        //判断选择的结果是否是原先的值
        if (StringUtils.equalsIgnoreCase(chooseValue, oldChoose)) {
            return;
        }
        // Each successful choice raises the version by one, and a change is refused once the
        // version reaches 3.
        if (oldVersion >= 3) {
            sender.answer(buildAnswer("选择最多只能更改3次，此次更改失败", callbackDataId));
            return;
        }
        //process from bet_finish to choose stage
        if (StringUtils.equals(ycGameModel.getStage(), YcGameStage.BET_FINISH.name())) {
            boolean updateChooseStage = ycGameService.updateStagesByUuid(userId, uuid, YcGameStage.CHOOSE, YcGameStage.BET_FINISH);
            if (!updateChooseStage) {
                sender.answer(buildAnswer("选择失败，请重试", callbackDataId));
                return;
            }
        }
        try {
            Integer newVersion = oldVersion + 1;
            // A versioned write: it succeeds only while the stored version still equals
            // oldVersion. Two quick presses therefore cannot both apply.
            boolean updateChoose = ycGameService.updateChooseOnChooseStage(userId, uuid, chooseValue, newVersion, oldVersion);
            if (!updateChoose) {
                throw new RuntimeException("选择yc game失败");
            }
        } catch (Exception e) {
            log.error("选择yc game(" + uuid + ")失败：", e);
            sender.answer(buildAnswer("选择失败，请重试", callbackDataId));
            return;
        }
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        int messageId = update.getCallbackQuery().getMessage().getMessageId();
        // The countdown was computed before the writes, so the redrawn timer reflects the time of
        // the press.
        sender.editAsync(buildEditMessage(chatId, messageId, uuid, String.valueOf(countDown)));

    }

    /**
     * The quiet period, in milliseconds, after the last bet-row change before the end press is
     * accepted.
     */
    protected Long timeSpanOfEnd() {
        return 6000L;
    }

    /**
     * Lets any participant settle a RUNNING game once the bet rows have been unchanged for longer
     * than timeSpanOfEnd. Choice changes update those rows, so they restart the quiet period too.
     */
    protected void handleCallBackOnEnd(Update update, GameCallBackContext gameCallBackContext) {
        GameModel gameModel = gameCallBackContext.getGameModel();
        String callbackDataId = gameCallBackContext.getCallbackDataId();
        UserModel userModel = gameCallBackContext.getUserModel();
        Long userId = userModel.getUserId();
        //when the time is up, all participants could end game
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
        long now = System.currentTimeMillis();
        long elapsedTime = now - modifyTime;
        List<YcGameExtModel> ycGameExtModels = ycGameService.listAllByUuid(uuid);
        long lastModifyTime = ycGameExtModels.stream().max(Comparator.comparing(YcGameModel::getModifyTime)).get().getModifyTime();
        if (now - lastModifyTime <= timeSpanOfEnd()) {
            sender.answer(buildAnswer("所有用户无操作6s后才能结算游戏", callbackDataId));
            return;
        }
        try {
            // While still inside the choosing window, the end is refused if any player's choice is
            // blank. Once the window has passed, the game can be ended even with blank choices.
            if (elapsedTime <= chooseTimeLimitInSecond() * 1_000L && ycGameExtModels.stream().map(YcGameModel::getChoose).anyMatch(StringUtils::isBlank)) {
                sender.answer(buildAnswer("当前没有用户做出选择，请等待用户选择或者选择阶段结束后结束游戏", callbackDataId));
                return;
            }
            // Settlement is done by the subclass. Any exception it throws is logged, and the
            // presser is asked to retry.
            endGame(uuid, ycGameExtModels, update);
        } catch (Exception e) {
            log.error("error occurs while ending yc game " + uuid + ": ", e);
            sender.answer(buildAnswer("游戏结算失败，请重试", callbackDataId));
            return;
        }
    }


    /**
     * build end key board
     *
     * @return keyboard with check balance and sign money buttons
     */
    protected InlineKeyboardMarkup buildEndKeyBord() {
        // A single row with the check-balance and sign-money buttons.
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        rowsInline.add(createButtonRow(ButtonMsg.CHECK_BALANCE.generatePair(), ButtonMsg.SIGN_MONEY.generatePair()));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    /**
     * A WIN result updates the winner's counts through updateCountOnWin. Every other value, null
     * included, goes to updateCount.
     */
    protected void updatePlayCount(Long betUserId, YcResultStatus resultStatus) {
        if (resultStatus == YcResultStatus.WIN) {
            userService.updateCountOnWin(betUserId);
        } else {
            userService.updateCount(betUserId);
        }
    }

    /**
     * Settles the game for the given bet rows. It is called only after the quiet-period and choice
     * checks in handleCallBackOnEnd have passed.
     */
    protected abstract void endGame(String uuid, List<YcGameExtModel> ycGameExtModels, Update update);


    /**
     * The numeric type taken from this is stored on each created game and used as the key for the
     * result history.
     */
    protected abstract GameType gameType();

    /**
     * Supplies the button whose command id handleCallBack treats as a choice while the game is
     * RUNNING.
     */
    protected abstract ButtonMsg chooseButton();

}

/*
 * Runs a per-player board game in a group chat on top of BaseGameOnGroup. On start it checks that
 * bets exist, moves every bet record out of the betting stage, gives each bet a fresh rows×cols
 * board (stored as choose text plus Base64 extra info), switches the game from WAIT to RUNNING and
 * redraws the chat message. Each button press applies one of four flip operations to the presser's
 * board under an optimistic version check, then either redraws the message or settles once the
 * board is fully flipped. Settlement runs under a per-uuid GameLock inside a transaction: it
 * credits positive winnings, records WIN or LOSE per bet and marks the game ended. All message
 * text is MarkdownV2 built from the bet records.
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
import com.brabevia.game_bot.games.entity.ggl.GglGameExtraInfo;
import com.brabevia.game_bot.games.lock.GameLock;
import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.models.AccountModel;
import com.brabevia.game_bot.models.GameModel;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.models.YcGameExtModel;
import com.brabevia.game_bot.models.YcGameModel;
import com.brabevia.game_bot.utils.MarkdownV2EscapeUtil;
import com.brabevia.game_bot.utils.MoneyUtils;
import com.brabevia.game_bot.utils.RetryUtil;
import com.brabevia.game_bot.utils.SystemTitle;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.updatingmessages.EditMessageText;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardButton;

@Component
public class GglGame extends BaseGameOnGroup implements Game {

    private static final Logger log = LoggerFactory.getLogger(GglGame.class);

    /**
     * Board dimensions passed to GglGameExtraInfo.init for every bet at start: 8 rows by 4
     * columns, so 32 cells per board.
     */
    private int rows = 8;
    private int cols = 4;

    /**
     * Maps a callback's choose value to the flip operation applied to the player's board. The keys
     * are the values of the four scratch buttons built in buildChooseKeyBord, and
     * handleCallBackOnChoose ignores any other value. The map is filled once in an anonymous
     * HashMap subclass and only read afterwards.
     */
    private Map<String, Consumer<GglGameExtraInfo>> chooseFuncMap = new HashMap<String, Consumer<GglGameExtraInfo>>() {
        {
            put(ButtonMsg.GGL_ONE_BLOCK.getValue(), GglGameExtraInfo::flipOneBlock);
            put(ButtonMsg.GGL_ONE_ROW.getValue(), GglGameExtraInfo::flipOneRow);
            put(ButtonMsg.GGL_ONE_COL.getValue(), GglGameExtraInfo::flipOneCol);
            put(ButtonMsg.GGL_ALL.getValue(), GglGameExtraInfo::flipAll);
        }
    };

    /**
     * Gives the base class a span of 1,000 milliseconds.
     */
    @Override
    protected Long timeSpanOfEnd() {
        return 1_000L;
    }

    /**
     * Exceptions thrown inside the transactional call, including the Preconditions checks and the
     * RuntimeExceptions below, abort the remaining steps and are only logged in the catch. A
     * failed start therefore leaves the chat message as it was and sends no answer to the presser.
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
        // Bets are read before the transaction, so this list and its versions reflect the state at
        // callback time.
        List<YcGameExtModel> ycGameExtModels = ycGameService.listAllByUuid(uuid);
        if (CollectionUtils.isEmpty(ycGameExtModels)){
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.HINT_NO_ONE_BETS, lang), callbackDataId));
            return;
        }
        try {
            transactionService.transactionalCall(() -> {
                // 校验不可重复开始
                if (gameModel.getGameStatusEnum() == GameStatus.RUNNING){
                    // A repeated start press on a game that is already running only redraws the
                    // current boards with the full time limit; it does not reinitialise them.
                    log.warn("ggl is already running of uuid = {}", uuid);
                    sender.editAsync(buildEditMessage(chatId, messageId, uuid, chooseTimeLimitInSecond() + ""));
                    return;
                }

                int size = ycGameExtModels.size();
                int updateCount = ycGameService.updateStagesByUuid(uuid, YcGameStage.BET_FINISH, YcGameStage.BET);
                // Both checks require that every listed bet changed stage. The update count must
                // equal both the list size and the participant count stored on the game; otherwise
                // Preconditions throws IllegalArgumentException and the start is abandoned.
                Preconditions.checkArgument(size == updateCount, "更新yc游戏状态到投注结束失败："  + uuid);
                Preconditions.checkArgument(participants == updateCount, "更新yc游戏状态到投注结束失败："  + uuid);
                // Each bet gets its own new board carrying its bet amount. The write uses the
                // bet's version as an optimistic lock: a bet read at version 3 is written only if
                // it is still 3, and it becomes 4.
                for (int i = 0; i < ycGameExtModels.size(); i++) {
                    YcGameExtModel extModel = ycGameExtModels.get(i);
                    Integer oldVersion = extModel.getVersion();
                    Integer newVersion = oldVersion + 1;
                    Long betUserId = extModel.getUserId();
                    String betCash = extModel.getBetCash();
                    GglGameExtraInfo init = GglGameExtraInfo.init(rows, cols);
                    init.setBet(betCash);
                    if (!ycGameService.updateChooseAndExtraInfoOnBetFinishedStage(betUserId, uuid, init.toChoose(), init.toBase64(), newVersion, oldVersion)) {
                        throw new RuntimeException("游戏启动的时候初始化每个押注信息中的扑克牌信息失败");
                    }
                }

                // 进入running状态；投注结束阶段
                GameStatus oldStatus = GameStatus.WAIT;
                GameStatus newStatus = GameStatus.RUNNING;
                // The game row moves from WAIT to RUNNING only if it is still WAIT, with the
                // participant count unchanged. A failed update throws and ends the start.
                if (!gameService.updateStatusAndParticipants(uuid, newStatus, oldStatus, participants, participants)) {
                    throw new RuntimeException("更新yc游戏状态失败：" + uuid);
                }

                // 编辑游戏信息
                RetryUtil.executeWithDefaultRetry(() -> {
                    // The edit is sent synchronously with the default retry, so a send that still
                    // fails throws inside the transactional call and reaches the catch below.
                    sender.editSync(buildEditMessage(chatId, messageId, uuid, chooseTimeLimitInSecond() + ""));
                });
            });
        }catch (Exception e){
            log.error("ggl game start failed: ", e);
        }
    }

    /**
     * Seconds players have to choose after the game's last modification. The value 100 becomes
     * 100,000 ms in the elapsed-time checks of handleCallBackOnChoose and endGame.
     */
    @Override
    protected int chooseTimeLimitInSecond() {
        return 100;
    }

    /**
     * Builds the in-play message edit: reloads all bets for the uuid, formats them into the
     * running template with the countdown text and attaches the scratch keyboard. Throws
     * IllegalArgumentException when the uuid has no bets.
     */
    @Override
    protected EditMessageText buildEditMessage(long chatId, int messageId, String uuidStr, String leftTimeInSeconds) {
        List<YcGameExtModel> gameModels = ycGameService.listAllByUuid(uuidStr);
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(gameModels), "下注信息为空");
        // 保证返回的数据顺序
        gameModels.sort(Comparator.comparing(YcGameModel::getId));
        EditMessageText editMessageText = new EditMessageText();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);
        Locale lang = getLang(uuidStr);
        String userBetListInfo = buildUserChooseListInfo(gameModels, lang);
        // The running template takes four arguments in this order: game name, seconds left, the
        // per-player block and the advertise link.
        String newText = String.format(I18nUtils.getMessage(LanCode.GAME_PLAY_WITH_SINGLE_OF_MARKDOWN, lang),
                chineseName(lang), leftTimeInSeconds, userBetListInfo, getAdvertiseLinkOfMarkDown(lang));
        editMessageText.setText(newText);
        // Because of MarkdownV2 parsing, buildUserChooseListInfo escapes the title, names and
        // winnings text before they are inserted.
        editMessageText.setParseMode("MarkdownV2");
        editMessageText.setDisableWebPagePreview(disableWebPreview);
        editMessageText.setReplyMarkup(buildChooseKeyBord(uuidStr, lang));
        return editMessageText;
    }

    /**
     * Running-view form: delegates with isEnd set to false.
     */
    @Override
    protected String buildUserChooseListInfo(List<YcGameExtModel> gameModels, Locale locale) {
        return buildUserChooseListInfo(gameModels, false, locale);
    }

    /**
     * Concatenates one block per bet: a lucky-symbol line, the board matrix, a blank line, the
     * linked title with the player's name, and the winnings line for either the running or the end
     * view. Only the title, names and winnings text are escaped here; the lucky icon and matrix go
     * in exactly as GglGameExtraInfo returns them.
     */
    @Override
    protected String buildUserChooseListInfo(List<YcGameExtModel> gameModels, boolean isEnd, Locale locale) {
        StringBuilder sb = new StringBuilder();

        for (YcGameExtModel ycGameModel : gameModels) {
            Long userId = ycGameModel.getUserId();
            String firstName = ycGameModel.getFirstName();
            String lastName = ycGameModel.getLastName();
            String title = ycGameModel.getTitle();

            // 如果 title 为空，通过 userId 查询账户
            if (StringUtils.isBlank(title)) {
                // When the stored title is blank, it is derived by SystemTitle from the account's
                // cash, which is read through the cached account query.
                AccountModel accountModel = accountService.queryAccountWithCache(userId);
                title = SystemTitle.getTitle(accountModel.getCash());
            }
            title =  MarkdownV2EscapeUtil.escapeMarkdown(title);
            firstName =  MarkdownV2EscapeUtil.escapeMarkdown(firstName);
            lastName =  MarkdownV2EscapeUtil.escapeMarkdown(lastName);

            GglGameExtraInfo gglExtraInfo = ycGameModel.getGglExtraInfo();
            sb.append(I18nUtils.getMessage(LanCode.GAME_LUCKY_SYMBOL, locale)).append(gglExtraInfo.getLuckIcon()).append("*").append("\n");
            sb.append(gglExtraInfo.generateMatrixDisplay()).append("\n");
            sb.append("\n");
            // The title becomes a MarkdownV2 link to gameLink inside 【】, followed by the first and
            // last name and a colon.
            sb.append(String.format("【%s】%s %s：\n",  "[" + title + "](" + gameLink + ")", firstName, lastName));
            sb.append(MarkdownV2EscapeUtil.escapeMarkdown(gglExtraInfo.buildAlreadyWinMoney(isEnd, locale)));

        }
        return sb.toString();
    }

    /**
     * 选择框的键盘
     */
    @Override
    protected InlineKeyboardMarkup buildChooseKeyBord(String uuid, Locale locale) {
        // Four rows: one block and all, one row and one column, balance and sign-in, then settle.
        // The scratch and settle buttons carry the uuid in their callback data so that a press
        // maps back to this game; the balance and sign-in buttons carry only their name.
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();

        // 第一行：一块、全部
        rowsInline.add(createButtonRow(
                ButtonMsg.GGL_ONE_BLOCK.generatePairWithUuid(ButtonMsg.GGL_ONE_BLOCK.getName() + I18nUtils.getMessage(LanCode.SCRATCH_ONE_BLOCK, locale), uuid),
                ButtonMsg.GGL_ALL.generatePairWithUuid(ButtonMsg.GGL_ALL.getName() + I18nUtils.getMessage(LanCode.SCRATCH_ALL, locale), uuid)
        ));

        // 第二行：一行、一列
        rowsInline.add(createButtonRow(
                ButtonMsg.GGL_ONE_ROW.generatePairWithUuid(ButtonMsg.GGL_ONE_ROW.getName() + I18nUtils.getMessage(LanCode.SCRATCH_ONE_ROW, locale), uuid),
                ButtonMsg.GGL_ONE_COL.generatePairWithUuid(ButtonMsg.GGL_ONE_COL.getName() + I18nUtils.getMessage(LanCode.SCRATCH_ONE_COLUMN, locale), uuid)
        ));

        // 第三行：检查余额、签到
        rowsInline.add(createButtonRow(
                ButtonMsg.CHECK_BALANCE.generatePairWithName( ButtonMsg.CHECK_BALANCE.getName() +I18nUtils.getMessage(LanCode.CHECK_BALANCE, locale)),
                ButtonMsg.SIGN_MONEY.generatePairWithName(ButtonMsg.SIGN_MONEY.getName() + I18nUtils.getMessage(LanCode.SIGN_MONEY, locale)))
        );

        // 第四行：结束游戏
        rowsInline.add(createButtonRow(ButtonMsg.END_GAME.generatePair(ButtonMsg.END_GAME.getName() + I18nUtils.getMessage(LanCode.SETTLE_GAME, locale), uuid)));

        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    /**
     * Refuses settlement while the choose time is still open and any bet's board is not fully
     * flipped. For example, 40 s after the last modification with one board still covered, the
     * presser gets a hint and nothing changes; at 101 s settlement proceeds regardless of the
     * boards.
     */
    @Override
    protected void endGame(String uuid, List<YcGameExtModel> gameExtModels,  Update update) {
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        Integer messageId = update.getCallbackQuery().getMessage().getMessageId();
        String callbackDataId = update.getCallbackQuery().getId();
        // 加载游戏模型
        GameModel gameModel = gameService.queryByUuid(uuid);
        Locale lang = gameModel.getLang();
        Long modifyTime = gameModel.getModifyTime();
        long now = System.currentTimeMillis();
        long elapsedTime = now - modifyTime;
        // 未超时且未全部翻开时不能结算
        if (elapsedTime <= chooseTimeLimitInSecond() * 1000L &&
                gameExtModels.stream().map(YcGameModel::getGglExtraInfo).anyMatch(x -> !x.isAllFlipped())) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.GGL_IS_NOT_ALL_FLIPPED, lang), callbackDataId));
            return;
        }

        // GameLock serialises settlement per uuid. The transaction groups all wallet credits, bet
        // results and the game status change, so any RuntimeException below throws out of the
        // whole block.
        GameLock.syncCall(uuid, () -> {
            transactionService.transactionalCall(() -> {
                // 再次校验避免重复更新钱包
                if (gameModel.getGameStatusEnum() == GameStatus.FINISHED){
                    sender.editAsync(buildEditMessageForEnd(chatId, messageId, uuid));
                    return;
                }
                // 结束游戏
                for (YcGameExtModel gameExtModel : gameExtModels) {
                    Long userId = gameExtModel.getUserId();
                    GglGameExtraInfo gglExtraInfo = gameExtModel.getGglExtraInfo();
                    String totalWinMoney = gglExtraInfo.getTotalWinMoney();
                    YcResultStatus resultStatus = YcResultStatus.WIN;
                    // 检查totalWinMoney是否大于0
                    if (MoneyUtils.isBigThan(totalWinMoney, "0")) {
                        // 处理totalWinMoney大于0的情况: 充值
                        AccountModel accountModel = accountService.queryAccount(userId);
                        String oldCash = accountModel.getCash();
                        String newCash = MoneyUtils.add(oldCash, totalWinMoney);
                        // The credit is a compare-and-set on the old cash string. If the balance
                        // changed in between, the update fails and throws, aborting the
                        // settlement.
                        if (!accountService.updateAccount(userId, newCash, oldCash)) {
                            throw new RuntimeException("更新用户账户失败");
                        }
                    }else {
                        // 处理totalWinMoney不大于0的情况
                        resultStatus = YcResultStatus.LOSE;
                    }
                    // Each bet is closed as WIN with its winnings when the total is above zero,
                    // otherwise as LOSE. The total is passed in both cases, for example "0" for a
                    // loss.
                    if (!ycGameService.endGame(userId, uuid, resultStatus, totalWinMoney)){
                        throw new RuntimeException("结束yc game bet失败");
                    }
                }

                // 更新游戏状态并记录
                if (!gameService.endGame(uuid)) {
                    throw new RuntimeException("结束yc game失败");
                }

                // After the end view is edited, the callback hands the uuid to
                // gameService.refreshEndPage.
                sender.editAsync(buildEditMessageForEnd(chatId, messageId, uuid), () -> {
                    gameService.refreshEndPage(uuid);
                });
            });
        });
        // 回复结束消息
        sendReplyToEndGame(chatId, messageId, uuid);
        // 群组活动战报
        sendGameActivity(chatId, messageId, uuid);
    }

    /**
     * Redraws the end view using the chat and message ids stored on the game rather than the
     * update, which is not read. It then hands back to gameService.refreshEndPage in the edit
     * callback.
     */
    @Override
    protected void refreshEndPage(String uuid,Update update) {
        GameModel gameModel = gameService.queryByUuid(uuid);
        Long chatId = gameModel.getChatId();
        Integer messageId = gameModel.getMessageId();
        sender.editAsync(buildEditMessageForEnd(chatId, messageId, uuid), () -> {
                gameService.refreshEndPage(uuid);});
    }

    /**
     * Same shape as buildEditMessage, but with the end template (which has no countdown), isEnd
     * set to true and the end keyboard. The bets are not sorted here, so they keep the order
     * listAllByUuid returns.
     */
    private EditMessageText buildEditMessageForEnd(long chatId, int messageId, String uuidStr){
        List<YcGameExtModel> gameModels = ycGameService.listAllByUuid(uuidStr);
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(gameModels), "下注信息为空");
        EditMessageText editMessageText = new EditMessageText();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);
        Locale lang = getLang(uuidStr);
        String userBetListInfo = buildUserChooseListInfo(gameModels, true, lang);
        String newText = String.format(I18nUtils.getMessage(LanCode.GAME_PLAY_WITH_SINGLE_END_OF_MARKDOWN, lang),
                chineseName(lang), userBetListInfo, getAdvertiseLinkOfMarkDown(lang));
        editMessageText.setText(newText);
        editMessageText.setParseMode("MarkdownV2");
        editMessageText.setDisableWebPagePreview(disableWebPreview);
        editMessageText.setReplyMarkup(buildEndKeyBord(lang));
        return editMessageText;
    }

    /**
     * 添加玩家选择
     */
    @Override
    protected void handleCallBackOnChoose(Update update, GameCallBackContext gameCallBackContext) {
        // The guards run in order: the game status index must reach RUNNING, the presser must have
        // a bet, and the choose window must still be open. Each failed guard answers the callback
        // with a hint and returns.
        GameModel gameModel = gameCallBackContext.getGameModel();
        Locale lang = gameModel.getLang();
        String callbackDataId = gameCallBackContext.getCallbackDataId();
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        int messageId = update.getCallbackQuery().getMessage().getMessageId();
        String chooseValue = gameCallBackContext.getChooseValue();

        UserModel userModel = gameCallBackContext.getUserModel();
        Long userId  = userModel.getUserId();
        String uuid = gameModel.getUuid();

        // 非开始阶段，无法选择
        if (gameModel.getGameStatusEnum().getIndex() < GameStatus.RUNNING.getIndex()){
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.GAME_NOT_RUN, lang), callbackDataId));
            return;
        }

        // 用户未投注，无法选择
        YcGameModel ycGameModel = ycGameService.queryGameBet(userId, uuid);
        if (ycGameModel == null){
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.NOT_IN_GAME, lang), callbackDataId));
            return;
        }

        // 校验可接受的时间
        Long modifyTime = gameModel.getModifyTime();
        // Elapsed time counts from the game's last modification; a press at or after 100,000 ms is
        // refused.
        long nowTime = System.currentTimeMillis();
        long timeElapsed = nowTime - modifyTime;
        if (timeElapsed >= chooseTimeLimitInSecond() * 1000L){
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.ALREADY_END, lang), callbackDataId));
            return;
        }
        // Whole seconds left, rounded down: 37,500 ms elapsed leaves 62,500 ms, which is shown as
        // 62.
        long countDown = (chooseTimeLimitInSecond() * 1000L - timeElapsed) / 1000L;

        // 限定可操作阶段
        if (StringUtils.equals(ycGameModel.getStage(), YcGameStage.BET_FINISH.name())){
            // 乐观锁更新阶段
            if (!ycGameService.updateStagesByUuid(userId, uuid, YcGameStage.CHOOSE, YcGameStage.BET_FINISH)) {
                // The first press moves this player's bet from BET_FINISH to CHOOSE, and losing
                // that optimistic update answers with a failure hint. Later presses find the bet
                // already in CHOOSE and skip this step.
                sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.CHOOSE_FAILED, lang), callbackDataId));
                return;
            }
        }

        // The version read before flipping is the optimistic-lock token for the extra-info write
        // below.
        Integer oldVersion = ycGameModel.getVersion();
        GglGameExtraInfo gglExtraInfo = ycGameModel.getGglExtraInfo();
        // 未知的刮开方式，忽略
        if (!chooseFuncMap.containsKey(chooseValue)){
            // An unknown choose value returns without answering the callback.
            return;
        }
        // The flip changes the in-memory board only; nothing is stored until the versioned write
        // below succeeds.
        chooseFuncMap.get(chooseValue).accept(gglExtraInfo);
        try {
            // 游戏已经结束
            if (gameModel.getGameStatusEnum() == GameStatus.FINISHED){
                // 直接调用结束逻辑，由其内部判断是否可以结束
                endGame(uuid, ycGameService.listAllByUuid(uuid), update);
                return;
            }
            // 乐观锁更新额外信息
            if (!ycGameService.updateChooseAndExtraInfoOnChooseStage(userId, uuid, gglExtraInfo.toChoose(),
                    gglExtraInfo.toBase64(), oldVersion + 1, oldVersion)) {
                // A stale version fails the write. For example, a press read at version 5 after
                // another press already wrote 6 throws here and lands in the catch with the
                // failure hint.
                throw new RuntimeException("变更游戏押注的额外信息失败");
            }

            // A fully flipped board hands off to endGame, which reloads all bets and applies its
            // own settlement check.
            if (gglExtraInfo.isAllFlipped()){
                // 已全部翻开，直接结束
                endGame(uuid, ycGameService.listAllByUuid(uuid), update);
                return;
            }

            // 游戏未结束，继续玩
            sender.editAsync(buildEditMessage(chatId, messageId, uuid, String.valueOf(countDown)));
        } catch (Exception e){
            // Any exception in this block, including one thrown from endGame, is logged and
            // answered with the scratch-failure hint.
            log.warn("停牌失败", e);
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.GGL_ONE_BLOCK_FAILED, lang), callbackDataId));
        }
    }

    /**
     * Gives the base class 1 as this game's participants limit.
     */
    @Override
    protected int participantsLimit() {
        return 1;
    }

    @Override
    protected GameType gameType() {
        return GameType.GGL;
    }

    @Override
    protected ButtonMsg chooseButton() {
        // Gives the base class the one-block button as this game's choose button.
        return ButtonMsg.GGL_ONE_BLOCK;
    }


}

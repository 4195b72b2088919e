/*
 * Carries one gomoku game's state together with the mapper and services it persists through, and
 * drives the game from its first move to its result. Every state change runs inside
 * transactionService.transactionalCall. The mapper updates pass both the new status and the one
 * being replaced, and a zero row count throws out of the call. next is the main path: it checks
 * the player, the turn, the position and the opening rules, and records the move in extraInfo. It
 * then either advances the RIF opening, redraws the board, or ends the game, settles scores with
 * winTo or evenTo and posts the result through endInfo.
 */
package com.brabevia.game_bot.gomoku.models;

import com.google.common.collect.Lists;
import com.brabevia.game_bot.client.GomokuMessageSender;
import com.brabevia.game_bot.gomoku.dao.GomokuGamesMapper;
import com.brabevia.game_bot.gomoku.enums.GameStatus;
import com.brabevia.game_bot.gomoku.enums.GomokuResult;
import com.brabevia.game_bot.gomoku.enums.ModeEnum;
import com.brabevia.game_bot.gomoku.enums.RulesEnum;
import com.brabevia.game_bot.gomoku.service.GomokuScoreService;
import com.brabevia.game_bot.gomoku.utils.GomokuImageUtils;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.service.TransactionService;
import com.brabevia.game_bot.service.UserService;
import com.brabevia.game_bot.utils.LinkUtil;
import com.brabevia.game_bot.utils.RetryUtil;
import com.brabevia.game_bot.utils.TgHtmlUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardButton;

/**
 * One gomoku game as the handlers use it: the stored row, the services it saves itself with, and
 * the moves, ends, undo and the RIF opening steps (three-move swap, fifth move played twice).
 */
@Data
public class GomokuGameModel {

    private static final Logger log = LoggerFactory.getLogger(GomokuGameModel.class);

    /**
     * Compared with the joiner's colour choice in startGame.
     */
    protected static final String BLACK = "BLACK";

    protected static final String WHITE = "WHITE";

    /**
     * The game row id; it also appears in button callback data and, as an interned string, serves
     * as ActionGame's lock.
     */
    private Long id;

    /**
     * The creator; startGame gives this user whichever colour the joiner did not pick.
     */
    private Long userId;

    /**
     * The white and black player ids are swapped by switchUser when white accepts the three-move
     * swap.
     */
    private Long whiteUserId;

    private Long blackUserId;

    /**
     * Holds the moves plus the opening, turn, display and undo state; its toJson output is what
     * every update stores.
     */
    private GameExtraInfo extraInfo;

    private Long createTime;

    /**
     * startGame refreshes this value, and switchColor and showNumber pass it to updateExtraInfoV2
     * next to the new timestamp.
     */
    private Long modifyTime;

    private String result;

    private GameStatus status;

    /**
     * Kept as a String and converted with Long.valueOf or Long.parseLong whenever a photo is sent
     * or a message deleted.
     */
    private String chatId;

    /**
     * Drives judge and the score updates, and its description leads the caption.
     */
    private ModeEnum mode;

    /**
     * Added to the caption unless it is null or NONE.
     */
    private RulesEnum rule;

    private Locale lang;

    private String botName;

    /**
     * These four collaborators are plain fields, not injected here; whoever builds the model must
     * set them before any persisting method runs.
     */
    private GomokuGamesMapper gomokuGamesMapper;

    private GomokuScoreService gomokuScoreService;

    private UserService userService;

    private TransactionService transactionService;

    /**
     * userId is the player who concedes.
     */
    public void manuallyEndBy(Long userId, GomokuMessageSender messageSender, Integer messageId) {
        // Both score rows are read before the transaction starts, and only the non-conceding side
        // can win.
        GomokuScoreModel whitScoreModel = gomokuScoreService.queryScoreInfo(whiteUserId);
        GomokuScoreModel blackScoreModel = gomokuScoreService.queryScoreInfo(blackUserId);
        transactionService.transactionalCall(() -> {
            GomokuResult gomokuResult;
            int scoreDiff;
            if (whiteUserId.equals(userId)) {
                // winTo returns the winner's score change; the boolean is true when the winner is
                // black, and blackUserId is passed in every call.
                scoreDiff = blackScoreModel.winTo(whitScoreModel, mode, true, blackUserId);
                gomokuResult = GomokuResult.BLACK_WIN;
            } else {
                scoreDiff = whitScoreModel.winTo(blackScoreModel, mode, false, blackUserId);
                gomokuResult = GomokuResult.WHITE_WIN;
            }
            // Zero rows means the game was no longer RUNNING: the user is asked to retry, and the
            // throw stops the result from being posted.
            if (gomokuGamesMapper.endGame(id, extraInfo.toJson(), gomokuResult.name(), GameStatus.FINISHED.name(),
                    GameStatus.RUNNING.name(), System.currentTimeMillis()) <= 0) {
                messageSender.send(messageSender.buildSend(LanCode.RETRY.stringify(lang), chatId, messageId));
                throw new RuntimeException("结束游戏失败");
            }
            // Passing manual = true makes endInfo phrase the result as a concession.
            endInfo(gomokuResult, scoreDiff, messageSender, true);
            // A failed delete is only logged here, so the game still counts as ended.
            if (!messageSender.deleteMessage(Long.parseLong(chatId), messageId)) {
                log.warn("删除消息失败, id = {}", id);
            }
        });
    }

    /**
     * A waiting game closes without scores; in a running one the player to move has timed out.
     */
    public void endExpiredGame(GomokuMessageSender messageSender) {
        transactionService.transactionalCall(() -> {
            // A game still waiting for an opponent ends with no score change and no announcement.
            if (status == GameStatus.WAIT) {
                if (gomokuGamesMapper.endGame(id, extraInfo.toJson(), GomokuResult.WAIT_EXPIRED.name(),
                        GameStatus.FINISHED.name(), status.name(), System.currentTimeMillis()) <= 0) {
                    throw new RuntimeException("结束游戏失败");
                }
            } else if (status == GameStatus.RUNNING) {
                GomokuScoreModel whitScoreModel = gomokuScoreService.queryScoreInfo(whiteUserId);
                GomokuScoreModel blackScoreModel = gomokuScoreService.queryScoreInfo(blackUserId);
                GomokuResult gomokuResult;
                int scoreDiff;
                // isCurrentTurn(true) means black is to move, so black has timed out and white is
                // scored as the winner.
                if (extraInfo.isCurrentTurn(true)) {
                    gomokuResult = GomokuResult.BLACK_EXPIRED;
                    scoreDiff = whitScoreModel.winTo(blackScoreModel, mode, false, blackUserId);
                } else {
                    gomokuResult = GomokuResult.WHITE_EXPIRED;
                    scoreDiff = blackScoreModel.winTo(whitScoreModel, mode, true, blackUserId);
                }
                if (gomokuGamesMapper.endGame(id, extraInfo.toJson(), gomokuResult.name(),
                        GameStatus.FINISHED.name(), status.name(), System.currentTimeMillis()) <= 0) {
                    throw new RuntimeException("结束游戏失败");
                }
                // Any error from the announcement is logged and swallowed, so it does not throw
                // out of the transactional call after the row was ended.
                try {
                    endInfo(gomokuResult, scoreDiff, messageSender, false);
                } catch (Exception e) {
                    log.warn("send expired message occurs error: ", e);
                }
            } else {
                // FINISHED and any other status are rejected by throwing.
                throw new RuntimeException("必须是非结束状态的游戏才可以结束");
            }
        });
    }

    /**
     * Tells the player to move that the idle game is about to be ended.
     */
    public void warningBeforeExpireGame(GomokuMessageSender messageSender) {
        // Warns whoever is to move, the same player endExpiredGame would score as timed out.
        UserModel userModel = userService.queryUser(extraInfo.isCurrentTurn(true) ? blackUserId : whiteUserId);
        messageSender.send(messageSender.buildSend(LanCode.GAME_EXPIRE_WARNING.stringify(lang, userModel.getAtUserName()), chatId));
    }

    public void startGame(Long joinUserId, String color, GomokuMessageSender messageSender, String callbackId) {
        // A second join, or a join after the game expired, only gets a callback answer.
        if (status != GameStatus.WAIT) {
            messageSender.answer(messageSender.buildAnswer(LanCode.GAME_NOT_EXISTS.stringify(lang), callbackId));
            return;
        }
        // color is the joiner's choice; the creator takes the other one.
        if (BLACK.equals(color)) {
            // If the joiner picks BLACK, the creator becomes white and the joiner black; any other
            // value, null included, gives the joiner white.
            this.whiteUserId = this.userId;
            this.blackUserId = joinUserId;
        } else {
            this.whiteUserId = joinUserId;
            this.blackUserId = this.userId;
        }
        status = GameStatus.RUNNING;
        modifyTime = System.currentTimeMillis();
        transactionService.transactionalCall(() -> {
            // Only a row still in WAIT is updated; on zero rows the method logs and returns
            // without sending the start photo.
            if (gomokuGamesMapper.updateGameById(id, whiteUserId, blackUserId, status.name(), GameStatus.WAIT.name(), modifyTime) <= 0) {
                log.warn("更新Gomoku游戏从wait到running失败, id = {}", id);
                return;
            }
            // Sends the first board using the start caption, which has no ad.
            RetryUtil.executeWithDefaultRetry(() -> messageSender.sendPhoto(
                    Long.valueOf(chatId), generateImage(), LanCode.GAME_GOMOKU_START_HINT.stringify(lang, generateCaption()), true));
        });
    }

    public void next(PositionModel positionModel, Long userId, GomokuMessageSender messageSender, Integer messageId) {
        // Someone who is in neither seat gets the generic game-not-exists reply.
        if (!userId.equals(whiteUserId) && !userId.equals(blackUserId)) {
            messageSender.send(messageSender.buildSend(LanCode.GAME_NOT_EXISTS.stringify(lang), chatId, messageId));
            return;
        }
        boolean currentIsBlack = userId.equals(blackUserId);
        // A player who moves out of turn is refused before any position checks.
        if (!extraInfo.isCurrentTurn(currentIsBlack)) {
            messageSender.send(messageSender.buildSend(LanCode.NOT_YOUR_TURN.stringify(lang), chatId, messageId));
            return;
        }
        // Checks the bounds for this board's size and, while in the opening, the RIF placement
        // rules.
        if (extraInfo.isOutOfBound(positionModel) || !isValidOnStart(positionModel)) {
            messageSender.send(messageSender.buildSend(LanCode.NOT_VALID_STEP.stringify(lang), chatId, messageId));
            return;
        }
        String cmd = positionModel.formCommand();
        // formCommand produces the key existCommand looks up, so an occupied point is refused.
        if (extraInfo.existCommand(cmd)) {
            messageSender.send(messageSender.buildSend(LanCode.POSITION_POSSESSED.stringify(lang), chatId, messageId));
            return;
        }
        transactionService.transactionalCall(() -> {
            extraInfo.addCommand(cmd, currentIsBlack);
            // During the opening no win is judged: the move is saved, the board redrawn, and white
            // may be asked to make a choice.
            if (extraInfo.isOnStart()) {
                updateExtraInfo(messageSender, messageId);
                reNextOnStart(messageSender);
                if (extraInfo.hasTwoBlackAndOneWhite()) { // 三手交换：白方决定是否交换
                    askWhite(LanCode.RIF_SWITCH_HINT, createButtonRow(whiteUserId), messageSender);
                } else if (extraInfo.hasFourBlackAndTwoWhite()) { // 五手两打：白方去掉一枚
                    askWhite(LanCode.RIF_REMOVE_HINT, createRemoveButtonRow(), messageSender);
                }
                return;
            }
            // judge returns a win, a draw, a forbidden black move or NOT_END under this mode's
            // rules.
            GomokuResult judgeResult = extraInfo.judge(mode);
            if (judgeResult == GomokuResult.NOT_END) {
                updateExtraInfo(messageSender, messageId);
                reNext(messageSender);
                return;
            }
            // The row is ended before any scores change, so a failed conditional update leaves
            // both scores untouched.
            if (gomokuGamesMapper.endGame(id, extraInfo.toJson(), judgeResult.name(), GameStatus.FINISHED.name(),
                    GameStatus.RUNNING.name(), System.currentTimeMillis()) <= 0) {
                messageSender.send(messageSender.buildSend(LanCode.RETRY.stringify(lang), chatId, messageId));
                throw new RuntimeException("结束游戏失败");
            }
            // Here the scores are read inside the transaction, after the row has been marked
            // finished.
            GomokuScoreModel blackScoreModel = gomokuScoreService.queryScoreInfo(blackUserId);
            GomokuScoreModel whiteScoreModel = gomokuScoreService.queryScoreInfo(whiteUserId);
            int scoreDiff;
            // For example, BLACK_WIN calls black's winTo with true; FORBIDDEN falls to the else
            // branch and scores white as the winner.
            if (judgeResult == GomokuResult.BLACK_WIN) {
                scoreDiff = blackScoreModel.winTo(whiteScoreModel, mode, true, blackUserId);
            } else if (judgeResult == GomokuResult.EVEN) {
                scoreDiff = blackScoreModel.evenTo(whiteScoreModel, mode, blackUserId);
            } else { // 白胜，或黑棋禁手
                scoreDiff = whiteScoreModel.winTo(blackScoreModel, mode, false, blackUserId);
            }
            // The final board is posted before the result text.
            reNext(messageSender);
            endInfo(judgeResult, scoreDiff, messageSender, false);
        });
    }

    /**
     * In the RIF opening the first stone is H8, the second beside it and the third within two of
     * it.
     */
    private boolean isValidOnStart(PositionModel positionModel) {
        // Outside the opening, any in-bound free point is allowed.
        if (!extraInfo.isOnStart()) {
            return true;
        }
        // With no stones yet, only H8 is accepted; with one black stone, a neighbour; with one of
        // each colour, a point within two.
        if (extraInfo.isEmpty()) {
            return positionModel.isH8();
        }
        if (extraInfo.hasOneBlack()) {
            return positionModel.isAroundH8();
        }
        if (extraInfo.hasOneBlackAndOneWhite()) {
            return positionModel.isAroundH8_2();
        }
        // Any other stone count has no placement limit here.
        return true;
    }

    private void updateExtraInfo(GomokuMessageSender messageSender, Integer messageId) {
        // Saves extraInfo only; a failed update asks the user to retry and throws out of the
        // transaction.
        if (gomokuGamesMapper.updateExtraInfo(id, extraInfo.toJson(), System.currentTimeMillis()) <= 0) {
            messageSender.send(messageSender.buildSend(LanCode.RETRY.stringify(lang), chatId, messageId));
            throw new RuntimeException("更新游戏extraInfo失败");
        }
    }

    /**
     * Sends a one-row keyboard under a hint naming white; both opening choices use it.
     */
    private void askWhite(LanCode hint, List<InlineKeyboardButton> row, GomokuMessageSender messageSender) {
        InlineKeyboardMarkup markup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rows = new ArrayList<>();
        rows.add(row);
        markup.setKeyboard(rows);
        messageSender.send(messageSender.buildSend(
                hint.stringify(lang, userService.queryUser(whiteUserId).getAtUserName()), chatId, markup));
    }

    /**
     * Posts the current board with the bold caption and the global ad, parsed as HTML.
     */
    public void reNext(GomokuMessageSender messageSender) {
        RetryUtil.executeWithDefaultRetry(() -> messageSender.sendPhoto(
                Long.valueOf(chatId), generateImage(), generateCaption(true), "HTML", true));
    }

    /**
     * Delegates straight to reNext.
     */
    public void reNextOnStart(GomokuMessageSender messageSender) {
        reNext(messageSender);
    }

    private InputStream generateImage() {
        Pair<String, String> displayNamePair = generateDisplayName(blackUserId, whiteUserId);
        // The opening is drawn by its own renderer; after it, the mode is passed as well.
        if (extraInfo.isOnStart()) {
            return GomokuImageUtils.generateImageForStart(extraInfo, displayNamePair.getLeft(), displayNamePair.getRight(),
                    extraInfo.getBorderSize(), lang);
        }
        return GomokuImageUtils.generateImage(extraInfo, displayNamePair.getLeft(), displayNamePair.getRight(), mode,
                extraInfo.getBorderSize(), lang);
    }

    /**
     * The caption is the mode description plus the size display, then the rule description if any;
     * with ad it is bolded and the ad line follows.
     */
    private String generateCaption(boolean ad) {
        String cap = mode.getDesc(lang) + " " + extraInfo.getSizeDisplay();
        if (rule != null && rule != RulesEnum.NONE) {
            cap = cap + " " + rule.getDesc(lang);
        }
        if (!ad) {
            return cap;
        }
        return TgHtmlUtil.wrapWithBold(cap) + "\n" + LinkUtil.getGlobalAd(lang);
    }

    private String generateCaption() {
        return generateCaption(false);
    }

    private Pair<String, String> generateDisplayName(Long blackUserId, Long whiteUserId) {
        return Pair.of(displayName(blackUserId), displayName(whiteUserId));
    }

    /**
     * Makes one score lookup and one user lookup per player, so each image costs four lookups.
     */
    private String displayName(Long playerId) {
        GomokuScoreModel score = gomokuScoreService.queryScoreInfo(playerId);
        UserModel userModel = userService.queryUser(playerId);
        return userModel.buildFullName() + " ," + score.getDegree(mode, lang) +
                ", " + LanCode.RANK_WIN_RATE.stringify(lang) + ": " + score.getWinRate(mode);
    }

    private void endInfo(GomokuResult gomokuResult, int scoreDiff, GomokuMessageSender messageSender, boolean manual) {
        // NOT_END produces no message.
        if (gomokuResult == GomokuResult.NOT_END) {
            return;
        }
        UserModel blackUserModel = userService.queryUser(blackUserId);
        UserModel whiteUserModel = userService.queryUser(whiteUserId);
        String colorWin;
        int showScoreDiff;
        String extraMessage = "";
        // showScoreDiff is always black's change: kept as-is when black wins or draws, negated
        // when white wins, including FORBIDDEN and BLACK_EXPIRED.
        if (gomokuResult == GomokuResult.BLACK_WIN) {
            colorWin = "黑";
            showScoreDiff = scoreDiff;
        } else if (gomokuResult == GomokuResult.WHITE_WIN) {
            colorWin = "白";
            showScoreDiff = -scoreDiff;
        } else if (gomokuResult == GomokuResult.FORBIDDEN) {
            colorWin = "白";
            showScoreDiff = -scoreDiff;
            extraMessage = LanCode.BLACK_FORBIDDEN_MOVE.stringify(lang);
        } else if (gomokuResult == GomokuResult.WHITE_EXPIRED) {
            colorWin = "黑";
            showScoreDiff = scoreDiff;
            extraMessage = LanCode.WHITE_TIMEOUT.stringify(lang);
        } else if (gomokuResult == GomokuResult.BLACK_EXPIRED) {
            colorWin = "白";
            showScoreDiff = -scoreDiff;
            extraMessage = LanCode.BLACK_TIMEOUT.stringify(lang);
        } else if (gomokuResult == GomokuResult.EVEN) {
            colorWin = "无";
            extraMessage = LanCode.GAME_DRAW.stringify(lang);
            showScoreDiff = scoreDiff;
        } else {
            throw new RuntimeException("unrecognized gomoku result " + gomokuResult.name());
        }
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("@%s \u2160 @%s\n", blackUserModel.getAtUserName(), whiteUserModel.getAtUserName()));
        // When manual, colorWin names the winner, so a black win is reported as white conceding.
        if (manual) {
            sb.append("黑".equals(colorWin) ? LanCode.WHITE_MANUAL_END.stringify(lang) : LanCode.BLACK_MANUAL_END.stringify(lang)).append("\n");
        } else if ("黑".equals(colorWin)) {
            sb.append(StringUtils.isBlank(extraMessage) ? LanCode.BLACK_WINS.stringify(lang)
                    : LanCode.BLACK_WINS_2.stringify(lang, extraMessage)).append("\n");
        } else if ("白".equals(colorWin)) {
            sb.append(StringUtils.isBlank(extraMessage) ? LanCode.WHITE_WINS.stringify(lang)
                    : LanCode.WHITE_WINS_2.stringify(lang, extraMessage)).append("\n");
        } else {
            sb.append(LanCode.NO_ONE_WINS.stringify(lang, extraMessage)).append("\n");
        }
        // Black's line shows showScoreDiff and white's its negation; for example, a white win with
        // scoreDiff 12 shows black −12 and white +12.
        sb.append(LanCode.BLACK_STATISTICS.stringify(
                lang, extraInfo.getBlackUndoTimes(), blackUserModel.buildFullName(), showScoreDiff)).append("\n");
        sb.append(LanCode.WHITE_STATISTICS.stringify(
                lang, extraInfo.getWhiteUndoTimes(), whiteUserModel.buildFullName(), -showScoreDiff));
        messageSender.send(messageSender.buildSend(sb.toString(), chatId));
    }

    public UserModel getCounterPart(Long userId) {
        return userService.queryUser(getCounterPartUserId(userId));
    }

    /**
     * Any id that isn't black's, even a non-player's, yields black.
     */
    public Long getCounterPartUserId(Long userId) {
        return userId.equals(blackUserId) ? whiteUserId : blackUserId;
    }

    /**
     * Builds two buttons, confirm and cancel, whose data joins /switch, the game id, the LanCode
     * message and the given user id with '^'.
     */
    protected List<InlineKeyboardButton> createButtonRow(Long joinUserId) {
        List<InlineKeyboardButton> rowInline = new ArrayList<>();
        for (LanCode value : Lists.newArrayList(LanCode.CONFIRM, LanCode.CANCEL)) { // 确认与取消
            InlineKeyboardButton button = new InlineKeyboardButton();
            button.setText(value.stringify(lang));
            button.setCallbackData("/switch^" + id + "^" + value.getMessage() + "^" + joinUserId);
            rowInline.add(button);
        }
        return rowInline;
    }

    /**
     * Makes one button per extra black stone, labelled with its coordinate and carrying it back in
     * /remove data together with white's id.
     */
    private List<InlineKeyboardButton> createRemoveButtonRow() {
        List<InlineKeyboardButton> rowInline = new ArrayList<>();
        for (String extraBlack : extraInfo.getExtraBlacks()) {
            InlineKeyboardButton button = new InlineKeyboardButton();
            button.setText(extraBlack);
            button.setCallbackData("/remove^" + id + "^" + extraBlack + "^" + whiteUserId);
            rowInline.add(button);
        }
        return rowInline;
    }

    /**
     * 三手交换: white, after black's third stone, keeps the colours or takes black.
     */
    public void switchUser(GomokuMessageSender messageSender, String callbackQueryId, boolean confirm) {
        // Valid only once: chooseOn is cleared before the transaction, so a repeated press gets
        // ITEM_EXPIRED.
        if (!extraInfo.isOnStart() || !extraInfo.hasTwoBlackAndOneWhite() || !extraInfo.isChooseOn()) {
            messageSender.answer(messageSender.buildAnswer(LanCode.ITEM_EXPIRED.stringify(lang), callbackQueryId));
            return;
        }
        extraInfo.setChooseOn(false);
        transactionService.transactionalCall(() -> {
            if (confirm) {
                Long formerBlack = blackUserId;
                blackUserId = whiteUserId;
                whiteUserId = formerBlack;
                // The same status is passed as both new and expected, so this update only swaps
                // the players.
                if (gomokuGamesMapper.updateGameById(id, whiteUserId, blackUserId, status.name(), status.name(), System.currentTimeMillis()) <= 0) {
                    throw new RuntimeException("交换颜色失败");
                }
            }
            // extraInfo is saved even on cancel, so the cleared chooseOn is persisted.
            if (gomokuGamesMapper.updateExtraInfo(id, extraInfo.toJson(), System.currentTimeMillis()) <= 0) {
                throw new RuntimeException("更新游戏extraInfo失败");
            }
            messageSender.answer(messageSender.buildAnswer((confirm ? LanCode.CONFIRM : LanCode.CANCEL).stringify(lang), callbackQueryId));
            reNextOnStart(messageSender);
        });
    }

    /**
     * 五手两打: white takes away one of black's two fifth stones, which ends the opening.
     */
    public void removeBlack(GomokuMessageSender messageSender, String removeCmd, String callbackQueryId) {
        // The coordinate must be one of the offered extra black stones; stale buttons get
        // ITEM_EXPIRED.
        if (!extraInfo.isOnStart() || !extraInfo.hasFourBlackAndTwoWhite() || !extraInfo.getExtraBlacks().contains(removeCmd)) {
            messageSender.answer(messageSender.buildAnswer(LanCode.ITEM_EXPIRED.stringify(lang), callbackQueryId));
            return;
        }
        extraInfo.removeBlack(removeCmd);
        // Clearing isOnStart sends later moves through judge and skips the RIF placement checks.
        extraInfo.setIsOnStart(false);
        transactionService.transactionalCall(() -> {
            if (gomokuGamesMapper.updateExtraInfo(id, extraInfo.toJson(), System.currentTimeMillis()) <= 0) {
                throw new RuntimeException("更新游戏extraInfo失败");
            }
            messageSender.answer(messageSender.buildAnswer(removeCmd, callbackQueryId));
            reNext(messageSender);
        });
    }

    public void callItEven(GomokuMessageSender messageSender, Integer messageId) {
        GomokuScoreModel whitScoreModel = gomokuScoreService.queryScoreInfo(whiteUserId);
        GomokuScoreModel blackScoreModel = gomokuScoreService.queryScoreInfo(blackUserId);
        transactionService.transactionalCall(() -> {
            // evenTo returns black's change, which endInfo shows as-is for black and negated for
            // white.
            int scoreDiff = blackScoreModel.evenTo(whitScoreModel, mode, blackUserId);
            if (gomokuGamesMapper.endGame(id, extraInfo.toJson(), GomokuResult.EVEN.name(), GameStatus.FINISHED.name(),
                    GameStatus.RUNNING.name(), System.currentTimeMillis()) <= 0) {
                messageSender.send(messageSender.buildSend(LanCode.RETRY.stringify(lang), chatId, messageId));
                throw new RuntimeException("结束游戏失败");
            }
            endInfo(GomokuResult.EVEN, scoreDiff, messageSender, false);
            if (!messageSender.deleteMessage(Long.parseLong(chatId), messageId)) {
                log.warn("删除消息失败, id = {}", id);
            }
        });
    }

    public boolean switchColor() {
        extraInfo.switchColor();
        // Reports success only when updateExtraInfoV2 changes a row; the model's modifyTime is
        // passed along with the new time.
        return gomokuGamesMapper.updateExtraInfoV2(id, extraInfo.toJson(), System.currentTimeMillis(), modifyTime) > 0;
    }

    /**
     * Returns the numbering state after the toggle.
     */
    public boolean showNumber() {
        boolean showNum = extraInfo.switchShowNum();
        // The update count is ignored here, so the toggled value is returned either way.
        gomokuGamesMapper.updateExtraInfoV2(id, extraInfo.toJson(), System.currentTimeMillis(), modifyTime);
        return showNum;
    }

    public void undoGame(Long allowUndoUserId, GomokuMessageSender messageSender, Integer messageId) {
        // allowUndoUserId is the player granting the undo; the undo is taken on behalf of the
        // other player.
        Long undoUserId = getCounterPartUserId(allowUndoUserId);
        transactionService.transactionalCall(() -> {
            // The flag is true when the undoing player is black.
            extraInfo.undo(blackUserId.equals(undoUserId));
            // An undo back into the first five stones reopens the RIF opening.
            if (extraInfo.isBackToPreStartStage()) {
                extraInfo.setIsOnStart(true);
            }
            if (gomokuGamesMapper.updateExtraInfo(id, extraInfo.toJson(), System.currentTimeMillis()) <= 0) {
                messageSender.send(messageSender.buildSend(LanCode.RETRY.stringify(lang), chatId, messageId));
                throw new RuntimeException("悔棋游戏失败");
            }
            // Unlike the end paths, a failed delete here throws out of the call.
            if (!messageSender.deleteMessage(Long.parseLong(chatId), messageId)) {
                throw new RuntimeException("删除消息失败");
            }
            // The board is redrawn only after the undo has been saved.
            reNext(messageSender);
        });
    }
}

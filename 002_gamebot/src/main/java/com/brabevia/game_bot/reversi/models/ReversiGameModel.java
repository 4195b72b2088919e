/*
 * Runs one reversi match between two chat users, from joining through moves, resignation, draw,
 * undo and timeout to the final score message, keeping the board in extraInfo and writing every
 * change through reversiGameMapper. Most state-changing methods run inside
 * transactionService.transactionalCall and check the mapper's row count, answering with a retry
 * hint and throwing when nothing was written. Scores come from reversiScoreService via winTo or
 * evenTo, and endInfo turns the result and score change into the closing chat text. Board images
 * and captions are rebuilt by reNext after each accepted change.
 */
package com.brabevia.game_bot.reversi.models;

import com.google.common.collect.Lists;
import com.brabevia.game_bot.client.ReversiMessageSender;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.reversi.dao.ReversiGameMapper;
import com.brabevia.game_bot.reversi.enums.ReversiGameStatus;
import com.brabevia.game_bot.reversi.enums.ReversiResult;
import com.brabevia.game_bot.reversi.service.ReversiScoreService;
import com.brabevia.game_bot.reversi.utils.ReversiImageUtils;
import com.brabevia.game_bot.service.TransactionService;
import com.brabevia.game_bot.service.UserService;
import com.brabevia.game_bot.utils.LinkUtil;
import com.brabevia.game_bot.utils.RetryUtil;
import com.brabevia.game_bot.utils.TgHtmlUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardButton;

/**
 * Lombok generates getters, setters, equals, hashCode and toString for every field, the service
 * references included.
 */
@Data
public class ReversiGameModel {

    private static final Logger log = LoggerFactory.getLogger(ReversiGameModel.class);

    /**
     * Compared with the color argument of startGame to decide which side the joining user takes.
     */
    protected static final String BLACK = "BLACK";

    protected static final String WHITE = "WHITE";

    private Long id;

    private Long userId;

    private Long whiteUserId;

    private Long blackUserId;

    private ReversiExtraInfo extraInfo;

    private Long createTime;

    private Long modifyTime;

    private String result;

    /**
     * In-memory status, checked before any write; the persisted row is the final word, since
     * updates pass the status they expect to replace.
     */
    private ReversiGameStatus status;

    private String chatId;

    /**
     * Locale used for every LanCode text, image and ad link the game sends.
     */
    private Locale lang;

    private String botName;

    private ReversiGameMapper reversiGameMapper;

    private ReversiScoreService reversiScoreService;

    private UserService userService;

    private TransactionService transactionService;


    /**
     * The userId passed in is the player who gives up, so the opponent wins; userIds other than
     * whiteUserId count as black resigning. Both score records are loaded before the transaction
     * starts and are settled inside it.
     */
    public void manuallyEndBy(Long userId, ReversiMessageSender messageSender, Integer messageId) {
        ReversiScoreModel whitScoreModel = reversiScoreService.queryScoreInfo(whiteUserId);
        ReversiScoreModel blackScoreModel = reversiScoreService.queryScoreInfo(blackUserId);
        transactionService.transactionalCall(() -> {
            ReversiResult gomokuResult;
            int scoreDiff;
            if (whiteUserId.equals(userId)) {
                // 白方认输，因此黑方获胜
                scoreDiff = blackScoreModel.winTo(whitScoreModel, true, blackUserId);
                gomokuResult = ReversiResult.BLACK_WIN;
            } else { // 黑方认输，因此白方获胜
                // The third winTo argument is blackUserId in both branches, matching every other
                // winTo and evenTo call in this class.
                scoreDiff = whitScoreModel.winTo(blackScoreModel, false, blackUserId);
                gomokuResult = ReversiResult.WHITE_WIN;
            }
            // 更新各项数据
            if (reversiGameMapper.endGame(
                    id, extraInfo.toJson(),
                    gomokuResult.name(), ReversiGameStatus.FINISHED.name(), ReversiGameStatus.RUNNING.name(), System.currentTimeMillis()) <= 0) {
                // When no row changes to FINISHED the player gets a retry hint, and the exception
                // stops the lambda before scores are reported or the message is deleted.
                messageSender.send(messageSender.buildSend(LanCode.RETRY.stringify(lang), chatId, messageId));
                throw new RuntimeException("结束游戏失败");
            }
            // 输赢信息
            endInfo(gomokuResult, scoreDiff, messageSender, true);
            // 删除消息
            if (!messageSender.deleteMessage(Long.parseLong(chatId), messageId)) {
                // Deletion failure is only logged, so the game stays finished even if the old
                // message remains in the chat.
                log.warn("删除消息失败, id = {}", id);
            }
        });
    }

    /**
     * Ends a game from either waiting or running state. A waiting game has no opponent, so it is
     * closed as WAIT_EXPIRED without scores or a chat message; a running game is lost by whoever
     * was due to move.
     */
    public void endExpiredGame(ReversiMessageSender messageSender) {
        transactionService.transactionalCall(() -> {
            if (status == ReversiGameStatus.WAIT) { // 等待中的游戏直接按等待超时结束
                ReversiResult gomokuResult = ReversiResult.WAIT_EXPIRED;
                if (reversiGameMapper.endGame(
                        id, extraInfo.toJson(),
                        gomokuResult.name(), ReversiGameStatus.FINISHED.name(), status.name(), System.currentTimeMillis()) <= 0) {
                    throw new RuntimeException("结束游戏失败");
                }
            } else if (status == ReversiGameStatus.RUNNING) {
                ReversiScoreModel whitScoreModel = reversiScoreService.queryScoreInfo(whiteUserId);
                ReversiScoreModel blackScoreModel = reversiScoreService.queryScoreInfo(blackUserId);
                ReversiResult gomokuResult;
                int scoreDiff;
                if (extraInfo.isCurrentTurn(true)) { // 如果本该黑色落子，但黑色超时，则白色获胜
                    gomokuResult = ReversiResult.BLACK_EXPIRED;
                    scoreDiff = whitScoreModel.winTo(blackScoreModel, false, blackUserId);
                } else { // 如果本该白色落子，但白色超时，则黑色获胜
                    gomokuResult = ReversiResult.WHITE_EXPIRED;
                    scoreDiff = blackScoreModel.winTo(whitScoreModel, true, blackUserId);
                }
                if (reversiGameMapper.endGame(
                        id, extraInfo.toJson(),
                        gomokuResult.name(), ReversiGameStatus.FINISHED.name(), status.name(), System.currentTimeMillis()) <= 0) {
                    throw new RuntimeException("结束游戏失败");
                }
                // The result message is best effort: any send error is logged and swallowed, so
                // the finished status and score changes are not undone by a chat failure.
                try {
                    // 输赢信息
                    endInfo(gomokuResult, scoreDiff, messageSender, false);
                } catch (Exception e) {
                    log.warn("send expired message occurs error: ", e);
                }
            } else {
                // FINISHED or any other status is rejected, which aborts the transactional call.
                throw new RuntimeException("必须是非结束状态的游戏才可以结束");
            }
        });
    }

    /**
     * Turns a waiting game into a running one once a second user joins. The in-memory status check
     * answers the callback early, but the conditional update below is what decides when two joins
     * race.
     */
    public void startGame(Long joinUserId, String color, ReversiMessageSender messageSender, String callbackId) {
        if (status != ReversiGameStatus.WAIT) { // 并发问题
            messageSender.answer(messageSender.buildAnswer(LanCode.GAME_NOT_EXISTS.stringify(lang), callbackId));
            return;
        }
        // BLACK.equals tolerates a null color. With color BLACK the joining user plays black and
        // the creator plays white; any other value, null included, gives the reverse.
        if (BLACK.equals(color)) {
            this.whiteUserId = this.userId;
            this.blackUserId = joinUserId;
        } else {
            this.whiteUserId = joinUserId;
            this.blackUserId = this.userId;
        }
        status = ReversiGameStatus.RUNNING;
        modifyTime = System.currentTimeMillis();
        transactionService.transactionalCall(() -> {
            // 更新游戏信息
            if (reversiGameMapper.updateGameById(id, whiteUserId, blackUserId, status.name(), ReversiGameStatus.WAIT.name(), modifyTime) <= 0) {
                // 并发情况，说明有另一个线程已经开始了游戏
                log.warn("更新Reversi游戏从wait到running失败, id = {}", id);
                return;
            }
            // 生图
            Pair<String, String> displayNamePair = generateDisplayName(blackUserId, whiteUserId);
            // The opening board uses the language-aware image and the plain caption (no ad) inside
            // the start hint text, and the send is retried by RetryUtil's default policy.
            RetryUtil.executeWithDefaultRetry(() -> messageSender.sendPhoto(
                    Long.valueOf(chatId),
                    ReversiImageUtils.generateImage(extraInfo, displayNamePair.getLeft(), displayNamePair.getRight(), lang),
                    LanCode.GAME_HB_START_HINT.stringify(lang, generateCaption()),
                    true));
        });
    }

    // 下一轮
    public void next(PositionModel positionModel, Long userId, ReversiMessageSender messageSender, Integer messageId) {
        // Moves are checked in this order: player of this game, correct turn, free cell, legal
        // reversi placement. Each failure replies to messageId and returns before anything is
        // written.
        if (!userId.equals(whiteUserId) && !userId.equals(blackUserId)) { // 非当前的棋手
            messageSender.send(messageSender.buildSend(LanCode.GAME_NOT_EXISTS.stringify(lang), chatId, messageId));
            return;
        }
        boolean currentIsBlack = userId.equals(blackUserId);
        if (!extraInfo.isCurrentTurn(currentIsBlack)) {
            messageSender.send(messageSender.buildSend(LanCode.NOT_YOUR_TURN.stringify(lang), chatId, messageId));
            return;
        }
        String cmd = positionModel.formCommand();
        // 是否占位子
        if (extraInfo.existCommand(cmd)) {
            messageSender.send(messageSender.buildSend(LanCode.POSITION_POSSESSED.stringify(lang), chatId, messageId));
            return;
        }
        // 是否符合规则
        if (!extraInfo.validateCommand(cmd, currentIsBlack)) {
            messageSender.send(messageSender.buildSend(LanCode.NOT_VALID_STEP.stringify(lang), chatId, messageId));
            return;
        }
        transactionService.transactionalCall(() -> {
            // The move is applied to extraInfo first so judge sees the new board.
            extraInfo.addCommand(cmd, currentIsBlack);
            ReversiResult judgeResult = extraInfo.judge();
            if (judgeResult == ReversiResult.NOT_END) { // 继续进行
                // When judgeToNextUser returns false the same color must move again, so its color
                // name is announced before the board is saved and resent.
                if (!extraInfo.judgeToNextUser()) { // 未轮到对方时，提示当前执子方继续落子
                    String currentPlayerColor = extraInfo.getCurrentPlayerColor(lang);
                    messageSender.send(messageSender.buildSend(LanCode.PROCEED_TO_PUT.stringify(lang, currentPlayerColor), chatId, messageId));
                }
                // 更新数据库
                if (reversiGameMapper.updateExtraInfo(
                        id, extraInfo.toJson(), System.currentTimeMillis()) <= 0) {
                    messageSender.send(messageSender.buildSend(LanCode.RETRY.stringify(lang), chatId, messageId));
                    throw new RuntimeException("更新游戏extraInfo失败");
                }
                // 将棋盘发送到群
                reNext(messageSender);
            } else { // 结束游戏
                // Any judge result other than NOT_END finishes the game; the row must still be
                // RUNNING, otherwise a retry hint is sent and the transactional call is aborted.
                if (reversiGameMapper.endGame(
                        id, extraInfo.toJson(),
                        judgeResult.name(), ReversiGameStatus.FINISHED.name(), ReversiGameStatus.RUNNING.name(), System.currentTimeMillis()) <= 0) {
                    messageSender.send(messageSender.buildSend(LanCode.RETRY.stringify(lang), chatId, messageId));
                    throw new RuntimeException("结束游戏失败");
                }
                // Stays 0 for results other than BLACK_WIN, WHITE_WIN and EVEN; endInfo throws for
                // any result outside its five known cases.
                int scoreDiff = 0;
                // 计算胜负分数
                if (judgeResult == ReversiResult.BLACK_WIN) { // 黑方获胜
                    ReversiScoreModel blackScoreModel = reversiScoreService.queryScoreInfo(blackUserId);
                    ReversiScoreModel whiteScoreModel = reversiScoreService.queryScoreInfo(whiteUserId);
                    scoreDiff = blackScoreModel.winTo(whiteScoreModel, true, blackUserId);
                } else if (judgeResult == ReversiResult.WHITE_WIN) { // 白方获胜
                    ReversiScoreModel blackScoreModel = reversiScoreService.queryScoreInfo(blackUserId);
                    ReversiScoreModel whiteScoreModel = reversiScoreService.queryScoreInfo(whiteUserId);
                    scoreDiff = whiteScoreModel.winTo(blackScoreModel, false, blackUserId);
                } else if (judgeResult == ReversiResult.EVEN) { // 平局
                    ReversiScoreModel blackScoreModel = reversiScoreService.queryScoreInfo(blackUserId);
                    ReversiScoreModel whiteScoreModel = reversiScoreService.queryScoreInfo(whiteUserId);
                    scoreDiff = whiteScoreModel.evenTo(blackScoreModel, blackUserId);
                }
                // 结束前再次将图发到群
                reNext(messageSender);
                // 输赢信息
                endInfo(judgeResult, scoreDiff, messageSender, false);
            }
        });
    }

    /**
     * Posts the current board with both players' names, ranks and win rates, using the captioned
     * variant with the global ad and HTML parse mode so the bold tags render; retried through
     * RetryUtil.
     */
    public void reNext(ReversiMessageSender messageSender) {
        // 生图
        Pair<String, String> displayNamePair = generateDisplayName(blackUserId, whiteUserId);
        RetryUtil.executeWithDefaultRetry(() -> messageSender.sendPhoto(
                Long.valueOf(chatId),
                ReversiImageUtils.generateImage(extraInfo, displayNamePair.getLeft(), displayNamePair.getRight()),
                generateCaption(true),
                "HTML",
                true));
    }

    /**
     * Builds the game title plus board size; with ad set, the title is wrapped in bold and the
     * global ad follows on a new line, which is why reNext sends it as HTML.
     */
    private String generateCaption(boolean ad) {
        String cap = LanCode.REVERSI_GAME.stringify(lang) + " " + extraInfo.getSizeDisplay();
        if (!ad) {
            return cap;
        }
        return TgHtmlUtil.wrapWithBold(cap) + "\n" + LinkUtil.getGlobalAd(lang);
    }

    private String generateCaption() {
        return generateCaption(false);
    }

    /**
     * Left holds black and right holds white, matching the argument order of generateImage. Each
     * entry reads "full name ,degree, win-rate label: win rate", one score lookup and one user
     * lookup per side.
     */
    private Pair<String, String> generateDisplayName(Long blackUserId, Long whiteUserId) {
        ReversiScoreModel blackScore = reversiScoreService.queryScoreInfo(blackUserId);
        UserModel blackUserModel = userService.queryUser(blackUserId);
        String blackDisplayName = blackUserModel.buildFullName() + " ," + blackScore.getDegree() +
                ", " + LanCode.RANK_WIN_RATE.stringify(lang) + ": " + blackScore.getWinRate();
        ReversiScoreModel whiteScore = reversiScoreService.queryScoreInfo(whiteUserId);
        UserModel whileUserModel = userService.queryUser(whiteUserId);
        String whiteDisplayName = whileUserModel.buildFullName() + " ," + whiteScore.getDegree() +
                ", " + LanCode.RANK_WIN_RATE.stringify(lang) + ": " + whiteScore.getWinRate();
        return Pair.of(blackDisplayName, whiteDisplayName);
    }

    /**
     * Builds and sends the closing message. showScoreDiff is expressed from black's side: the
     * black line prints it and the white line prints its negation. Example: WHITE_WIN with
     * scoreDiff 12 gives showScoreDiff -12, so black shows -12 and white shows 12; BLACK_WIN with
     * 12 shows 12 for black and -12 for white.
     */
    private void endInfo(ReversiResult gomokuResult, int scoreDiff, ReversiMessageSender messageSender, boolean manual) {
        // NOT_END produces no message at all.
        if (gomokuResult == ReversiResult.NOT_END) {
            return;
        }
        UserModel blackUserModel = userService.queryUser(blackUserId);
        UserModel whiteUserModel = userService.queryUser(whiteUserId);
        String colorWin;
        int showScoreDiff;
        String extraMessage = "";
        if (gomokuResult == ReversiResult.BLACK_WIN) {
            colorWin = "黑";
            showScoreDiff = scoreDiff;
        } else if (gomokuResult == ReversiResult.WHITE_WIN) {
            showScoreDiff = -scoreDiff;
            colorWin = "白";
        } else if (gomokuResult == ReversiResult.WHITE_EXPIRED) { // 若白色超时，则黑色获胜
            colorWin = "黑";
            showScoreDiff = scoreDiff;
            extraMessage = LanCode.WHITE_TIMEOUT.stringify(lang);
        } else if (gomokuResult == ReversiResult.BLACK_EXPIRED) {
            colorWin = "白";
            showScoreDiff = -scoreDiff;
            extraMessage = LanCode.BLACK_TIMEOUT.stringify(lang);
        } else if (gomokuResult == ReversiResult.EVEN) {
            // A draw has neither color winning, so the text below falls to NO_ONE_WINS with the
            // draw note as its argument.
            colorWin = "无";
            extraMessage = LanCode.GAME_DRAW.stringify(lang);
            showScoreDiff = scoreDiff;
        } else {
            throw new RuntimeException("unrecognized gomoku result " + gomokuResult.name());
        }
        int blackUndoTime = extraInfo.getBlackUndoTimes();
        int whiteUndoTime = extraInfo.getWhiteUndoTimes();
        StringBuilder sb = new StringBuilder();
        // 构建
        sb.append(String.format("@%s \u2160 @%s\n",
                blackUserModel.getAtUserName(), whiteUserModel.getAtUserName()));
        // For manual ends the winner's color decides the wording: a black win is reported as white
        // ending the game, any other outcome as black ending it.
        if (manual) {
            sb.append("黑".equals(colorWin) ? LanCode.WHITE_MANUAL_END.stringify(lang) : LanCode.BLACK_MANUAL_END.stringify(lang)).append("\n");
        } else {
            if ("黑".equals(colorWin)) {
                // Timeout results carry an extra message and use the _2 variants, which embed that
                // text; plain wins have a blank extraMessage.
                if (StringUtils.isBlank(extraMessage)) {
                    sb.append(LanCode.BLACK_WINS.stringify(lang)).append("\n");
                } else {
                    sb.append(LanCode.BLACK_WINS_2.stringify(lang, extraMessage)).append("\n");
                }
            } else if ("白".equals(colorWin)) {
                if (StringUtils.isBlank(extraMessage)) {
                    sb.append(LanCode.WHITE_WINS.stringify(lang)).append("\n");
                } else {
                    sb.append(LanCode.WHITE_WINS_2.stringify(lang, extraMessage)).append("\n");
                }
            } else {
                sb.append(LanCode.NO_ONE_WINS.stringify(lang, extraMessage)).append("\n");
            }
        }
        sb.append(LanCode.BLACK_STATISTICS.stringify(
                lang, blackUndoTime, blackUserModel.buildFullName(), showScoreDiff)).append("\n");
        sb.append(LanCode.WHITE_STATISTICS.stringify(
                lang, whiteUndoTime, whiteUserModel.buildFullName(), -showScoreDiff));
        // 发送
        messageSender.send(messageSender.buildSend(sb.toString(), chatId));
    }

    /**
     * Looks up the opponent of the given user through getCounterPartUserId.
     */
    public UserModel getCounterPart(Long userId) {
        return userService.queryUser(getCounterPartUserId(userId));
    }

    /**
     * Only an exact match with blackUserId returns white; every other id, including one not in
     * this game, returns blackUserId. A null userId throws from equals.
     */
    public Long getCounterPartUserId(Long userId) {
        Long counterPartUserId;
        if (userId.equals(blackUserId)) {
            counterPartUserId = whiteUserId;
        } else {
            counterPartUserId = blackUserId;
        }
        return counterPartUserId;
    }

    /**
     * Builds one row of two inline buttons, confirm then cancel. Each callback packs four
     * caret-separated fields: the switch command, this game's id, the LanCode message key and the
     * joining user's id, so the handler can tell which game and user the answer belongs to.
     */
    protected List<InlineKeyboardButton> createButtonRow(Long joinUserId) {
        List<InlineKeyboardButton> rowInline = new ArrayList<>();

        // 构建按钮
        for (LanCode value : Lists.newArrayList(LanCode.CONFIRM, LanCode.CANCEL)) { // 确认与取消
            InlineKeyboardButton button = new InlineKeyboardButton();
            button.setText(value.stringify(lang));
            button.setCallbackData("/switch^" + id + "^" + value.getMessage() + "^" + joinUserId);
            rowInline.add(button);
        }
        return rowInline;
    }

    /**
     * 和棋结束游戏
     */
    public void callItEven(ReversiMessageSender messageSender, Integer messageId) {
        ReversiScoreModel whitScoreModel = reversiScoreService.queryScoreInfo(whiteUserId);
        ReversiScoreModel blackScoreModel = reversiScoreService.queryScoreInfo(blackUserId);
        transactionService.transactionalCall(() -> {
            int scoreDiff = blackScoreModel.evenTo(whitScoreModel, blackScoreModel.getUserId());
            // 更新游戏数据
            if (reversiGameMapper.endGame(
                    id, extraInfo.toJson(),
                    ReversiResult.EVEN.name(), ReversiGameStatus.FINISHED.name(), ReversiGameStatus.RUNNING.name(), System.currentTimeMillis()) <= 0) {
                messageSender.send(messageSender.buildSend(LanCode.RETRY.stringify(lang), chatId, messageId));
                throw new RuntimeException("结束游戏失败");
            }
            // 输赢信息
            endInfo(ReversiResult.EVEN, scoreDiff, messageSender, false);
            // 删除消息
            if (!messageSender.deleteMessage(Long.parseLong(chatId), messageId)) {
                log.warn("删除消息失败, id = {}", id);
            }
        });
    }

    /**
     * Swaps the colors in extraInfo and saves it with updateExtraInfoV2, passing the model's
     * modifyTime along with the new timestamp; returns true only when at least one row was
     * updated.
     */
    public boolean switchColor() {
        // 切换颜色
        extraInfo.switchColor();
        // 更新数据库
        return reversiGameMapper.updateExtraInfoV2(
                id, extraInfo.toJson(), System.currentTimeMillis(), modifyTime) > 0;
    }

    /**
     * allowUndoUserId is the player approving the undo, so the requester is that player's
     * counterpart; undo receives whether the requester plays black.
     */
    public void undoGame(Long allowUndoUserId, ReversiMessageSender messageSender, Integer messageId) {
        // 找到发起悔棋的用户
        Long undoUserId = getCounterPartUserId(allowUndoUserId);
        transactionService.transactionalCall(() -> {
            // 消除上一次用户的悔棋步骤
            extraInfo.undo(blackUserId.equals(undoUserId));
            // 更新到数据库
            if (reversiGameMapper.updateExtraInfo(
                    id, extraInfo.toJson(), System.currentTimeMillis()) <= 0) {
                messageSender.send(messageSender.buildSend(LanCode.RETRY.stringify(lang), chatId, messageId));
                throw new RuntimeException("悔棋游戏失败");
            }
            // 删除上一条消息
            if (!messageSender.deleteMessage(Long.parseLong(chatId), messageId)) {
                throw new RuntimeException("删除消息失败");
            }
            // 不给客户任何提醒，直接再发一张图
            reNext(messageSender);
        });
    }

    /**
     * Toggles move hints and saves the board with the same modifyTime-based update as switchColor;
     * the returned flag is the new hint state from switchHint, regardless of how many rows the
     * update changed.
     */
    public boolean hint() {
        boolean hintOne = extraInfo.switchHint();
        // 更新数据库
        reversiGameMapper.updateExtraInfoV2(
                id, extraInfo.toJson(), System.currentTimeMillis(), modifyTime);
        return hintOne;
    }
}

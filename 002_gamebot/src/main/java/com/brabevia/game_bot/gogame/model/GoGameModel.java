/*
 * Holds one Go match between two chat users and moves it from waiting to running to finished,
 * storing each change through the mapper and announcing it through the message sender. startGame
 * assigns colors and moves WAIT to RUNNING. next checks and records a move, then redraws the board
 * with reNext. undoGame and switchColor rewrite the stored move data, while manuallyEndBy,
 * callItEven and endExpiredGame finish the game, adjust both players' scores and post a summary
 * via endInfo. Writes run inside transactionService.transactionalCall, and a failed write throws
 * inside that call.
 */
package com.brabevia.game_bot.gogame.model;

import com.google.common.collect.Lists;
import com.brabevia.game_bot.client.GoMessageSender;
import com.brabevia.game_bot.gogame.dao.GoGameMapper;
import com.brabevia.game_bot.gogame.enums.GoGameStatus;
import com.brabevia.game_bot.gogame.enums.GoResult;
import com.brabevia.game_bot.gogame.service.GoScoreService;
import com.brabevia.game_bot.gogame.utils.GoImageUtils;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.service.TransactionService;
import com.brabevia.game_bot.service.UserService;
import com.brabevia.game_bot.utils.LinkUtil;
import com.brabevia.game_bot.utils.TgHtmlUtil;

import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardButton;

@Setter(AccessLevel.PUBLIC)
@Getter(AccessLevel.PUBLIC)
@ToString
@EqualsAndHashCode
public class GoGameModel {

    private static final Logger log = LoggerFactory.getLogger(GoGameModel.class);
    
    /**
     * Color names available to subclasses; startGame compares its color argument against the same
     * text.
     */
    protected static final String BLACK = "BLACK";
    
    protected static final String WHITE = "WHITE";
    
    /**
     * Texts of the two inline buttons, which createButtonRow also places into each button's
     * callback data as the chosen option.
     */
    protected static final String CONFIRM = "确认";
    
    protected static final String CANCEL = "取消";
    
    private Long id;
    
    /**
     * Player who created the game; startGame gives this player the opposite color of the one the
     * joining player asked for.
     */
    private Long userId;
    
    private Long whiteUserId;
    
    private Long blackUserId;
    
    /**
     * Board size, moves, turn and undo counts, written to the database as JSON through toJson on
     * every update below.
     */
    private GoExtraInfo extraInfo;
    
    private Long createTime;
    
    private Long modifyTime;
    
    private String result;
    
    private GoGameStatus status;
    
    /**
     * Kept as text but parsed to a Long whenever a photo is sent or a message deleted, so it must
     * hold a numeric chat id.
     */
    private String chatId;
    
    private String botName;
    
    private GoGameMapper goGameMapper;
    
    private GoScoreService goScoreService;
    
    private UserService userService;
    
    private TransactionService transactionService;

    /**
     * The player identified by userId loses: if it is the white player black wins, otherwise white
     * wins, so an id that is neither player counts as black ending the game.
     */
    public void manuallyEndBy(Long userId, GoMessageSender messageSender, Integer messageId) {
        // Both score records are read before the transaction opens and are then updated inside it
        // by winTo.
        GoScoreModel whitScoreModel = goScoreService.queryScoreInfo(whiteUserId);
        GoScoreModel blackScoreModel = goScoreService.queryScoreInfo(blackUserId);
        // Score changes from winTo and the status change run in one transaction. A failed update
        // throws so both are rolled back together.
        transactionService.transactionalCall(() -> {
            int scoreDiff;
            GoResult goResult;
            // 黑胜 or 白胜
            if (whiteUserId.equals(userId)) {
                scoreDiff = blackScoreModel.winTo(whitScoreModel, true, blackUserId);
                goResult = GoResult.BLACK_WIN;
            } else {
                scoreDiff = whitScoreModel.winTo(blackScoreModel, false, blackUserId);
                goResult = GoResult.WHITE_WIN;
            }
            // The mapper receives the status the row must still have (RUNNING); a count of zero or
            // less means the game was not ended, so the user is asked to retry and the throw
            // abandons the score change.
            if (goGameMapper.endGame(id, extraInfo.toJson(), goResult.name(), GoGameStatus.FINISHED.name(),
                    GoGameStatus.RUNNING.name(),
                    System.currentTimeMillis()) <= 0) {
                messageSender.send(messageSender.buildSend("请重试", chatId, messageId));
                throw new RuntimeException("结束游戏失败");
            }
            // The result message is sent before the message is deleted. A failed deletion is only
            // logged, so it cannot roll back the result already announced.
            endInfo(goResult, scoreDiff, messageSender, true);
            if (!messageSender.deleteMessage(Long.parseLong(chatId), messageId)) {
                log.warn("删除消息失败, id = {}", id);
            }
        });
    }

    /**
     * Called for games that have run too long; a WAIT game just closes with WAIT_EXPIRED and no
     * score or message, while a RUNNING game is lost by whoever is to move.
     */
    public void endExpiredGame(GoMessageSender messageSender) {
        transactionService.transactionalCall(() -> {
            if (status == GoGameStatus.WAIT) {
                // 等待匹配的游戏直接结束
                GoResult goResult = GoResult.WAIT_EXPIRED;
                // The current in-memory status is passed as the expected stored status, so the
                // update fails if the row has changed since this object was loaded.
                if (goGameMapper.endGame(id, extraInfo.toJson(), goResult.name(), GoGameStatus.FINISHED.name(),
                        status.name(), System.currentTimeMillis()) <= 0) {
                    throw new RuntimeException("结束游戏失败");
                }
            } else if (status == GoGameStatus.RUNNING) {
                // 进行中，需要判定输赢
                GoScoreModel whitScoreModel = goScoreService.queryScoreInfo(whiteUserId);
                GoScoreModel blackScoreModel = goScoreService.queryScoreInfo(blackUserId);

                GoResult goResult;
                int scoreDiff;
                // isCurrentTurn(true) means black is to move, so black is the one who ran out of
                // time and white is scored as winner.
                if (extraInfo.isCurrentTurn(true)) {
                    // 黑超时
                    goResult = GoResult.BLACK_EXPIRED;
                    scoreDiff = whitScoreModel.winTo(blackScoreModel, false, blackUserId);
                } else {
                    // 白超时
                    goResult = GoResult.WHITE_EXPIRED;
                    scoreDiff = blackScoreModel.winTo(whitScoreModel, true, blackUserId);
                }

                if (goGameMapper.endGame(id, extraInfo.toJson(), goResult.name(), GoGameStatus.FINISHED.name(),
                        status.name(), System.currentTimeMillis()) <= 0) {
                    throw new RuntimeException("结束游戏失败");
                }
                // A failed announcement is only logged, so the finished result and score change
                // stay in place.
                try {
                    endInfo(goResult, scoreDiff, messageSender, false);
                } catch (Exception e) {
                    log.warn("send expired message occurs error: ", e);
                }
            } else {
                // Any other status, such as FINISHED, cannot be expired again.
                throw new RuntimeException("必须是非结束状态的游戏才可以结束");
            }
        });
    }

    /**
     * Assigns colors, marks the game RUNNING and posts the first board image; a game no longer
     * waiting only gets an answer to the button callback.
     */
    public void startGame(Long joinUserId, String color, GoMessageSender messageSender, String callbackId) {
        if (status != GoGameStatus.WAIT) {
            messageSender.answer(messageSender.buildAnswer("当前对局游戏不存在", callbackId));
            return;
        }
        // Example: the creator is user 5 and user 9 joins choosing "BLACK"; 9 becomes black and 5
        // becomes white.
        if ("BLACK".equals(color)) {
            // userId 是 白
            whiteUserId = this.userId;
            blackUserId = joinUserId;
        } else {
            whiteUserId = joinUserId;
            blackUserId = this.userId;
        }
        // Status and modifyTime change in memory before the stored row is checked, so later calls
        // on this object see RUNNING even if the update below matched nothing.
        status = GoGameStatus.RUNNING;
        modifyTime = System.currentTimeMillis();
        transactionService.transactionalCall(() -> {
            // 等待匹配中才可以被更新
            if (goGameMapper.updateGameById(id, whiteUserId, blackUserId, status.name(),
                    GoGameStatus.WAIT.name(),modifyTime) <= 0) {
                // Zero rows means the stored game had already left WAIT, so the start is skipped
                // without a message.
                log.warn("更新Gomoku游戏从wait到running失败, id = {}", id);
                return;
            }
            Pair<String, String> displayNamePair = generateDisplayName(blackUserId, whiteUserId);
            try {
                messageSender.sendPhoto(Long.valueOf(chatId),
                        GoImageUtils.generateImage(extraInfo, displayNamePair.getLeft(), displayNamePair.getRight()),
                        "游戏( " + generateCaption(extraInfo.getSize()) + " )" + "正式开始" +
                                "\n落子格式，例如：go h8 或 GO H8" +
                                "\n字母必须在前，数字必须在后，不区分大小写", true);
            } catch (Exception e) {
                log.error("发送围棋图片失败", e);
                // Rethrowing lets the transaction undo the WAIT to RUNNING update when the opening
                // board cannot be sent.
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * The checks run in a fixed order: participant, turn, validity, occupied point, liberties.
     * Each failure replies and returns before any state changes.
     */
    public void next(PositionModel positionModel, Long userId, GoMessageSender messageSender, Integer messageId) {
        if (!userId.equals(whiteUserId) && !userId.equals(blackUserId)) {
            messageSender.send(messageSender.buildSend("当前对局游戏不存在", chatId, messageId));
            return;
        }
        // Any participant who is not black is treated as white.
        boolean currentIsBlack = userId.equals(blackUserId);
        if (!extraInfo.isCurrentTurn(currentIsBlack)) {
            messageSender.send(messageSender.buildSend("当前为对手回合", chatId, messageId));
            return;
        }
        String cmd = positionModel.formCommand();
        if (!extraInfo.isValidCommand(cmd)) {
            messageSender.send(messageSender.buildSend("落子不合法", chatId, messageId));
            return;
        }
        if (extraInfo.existCommand(cmd)) {
            messageSender.send(messageSender.buildSend("目标坐标已被占用", chatId, messageId));
            return;
        }
        if (!extraInfo.canPut(cmd, currentIsBlack)) {
            messageSender.send(messageSender.buildSend("落子点已无气", chatId, messageId));
            return;
        }
        // The move is added to extraInfo only after every check has passed, and the stored JSON is
        // rewritten and the board redrawn only while judge reports NOT_END.
        transactionService.transactionalCall(() -> {
            extraInfo.addCommand(cmd, currentIsBlack);
            GoResult judge = extraInfo.judge();
            if (judge == GoResult.NOT_END) {
                // 游戏未结束，直接更新 extra info
                if (goGameMapper.updateExtraInfo(id, extraInfo.toJson(), System.currentTimeMillis()) <= 0) {
                     messageSender.send(messageSender.buildSend("请重试", chatId, messageId));
                     // Throwing after the retry prompt keeps a failed save from being followed by
                     // a redrawn board.
                     throw new RuntimeException("更新游戏extraInfo失败");
                }
                try {
                    reNext(messageSender);
                } catch (Exception e) {
                    log.error("error occurs while reNext", e);
                    throw new RuntimeException(e);
                }
            }
        });
    }
    
    /**
     * Sends the current board image with a bold HTML caption and the shared ad text; it is called
     * after a move and after an undo.
     */
    public void reNext(GoMessageSender messageSender) throws Exception {
        Pair<String, String> displayNamePair = generateDisplayName(blackUserId, whiteUserId);
        int size = extraInfo.getSize();
        messageSender.sendPhoto(Long.valueOf(chatId),
                GoImageUtils.generateImage(extraInfo, displayNamePair.getLeft(), displayNamePair.getRight()),
                generateCaption(size, true), "HTML", true);
    }

    /**
     * Example: size 19 with ad false gives "围棋 ( 19 x 19 )"; with ad true that text is wrapped in
     * bold and followed by a newline and the global ad.
     */
    private String generateCaption(int size, boolean ad) {
        String cap = "围棋 ( " + size + " x " + size + " )";
        return !ad ? cap : TgHtmlUtil.wrapWithBold(cap) + "\n" + LinkUtil.getGlobalAd();
    }

    private String generateCaption(int size) {
        return generateCaption(size, false);
    }

    /**
     * Returns (black, white) labels built from each player's full name, rank and win rate, in the
     * order GoImageUtils.generateImage takes them after extraInfo.
     */
    private Pair<String, String> generateDisplayName(Long blackUserId, Long whiteUserId) {
        GoScoreModel blackScore = goScoreService.queryScoreInfo(blackUserId);
        UserModel blackUserModel = userService.queryUser(blackUserId);
        String blackDisplayName = blackUserModel.buildFullName() + " ,"
                + blackScore.getDegree() + ", 胜率: " + blackScore.getWinRate();

        GoScoreModel whiteScore = goScoreService.queryScoreInfo(whiteUserId);
        UserModel whileUserModel = userService.queryUser(whiteUserId);
        String whiteDisplayName = whileUserModel.buildFullName() + " ,"
                + whiteScore.getDegree() + ", 胜率: " + whiteScore.getWinRate();
        return Pair.of(blackDisplayName, whiteDisplayName);
    }

    /**
     * Builds the end-of-game summary from black's point of view: black's line shows showScoreDiff
     * and white's line shows its negation.
     */
    private void endInfo(GoResult goResult, int scoreDiff, GoMessageSender messageSender, boolean manual) {
        if (goResult == GoResult.NOT_END) {
            return;
        }
        UserModel blackUserModel = userService.queryUser(blackUserId);
        UserModel whiteUserModel = userService.queryUser(whiteUserId);
        String colorWin;
        String extraMessage = "";
        int showScoreDiff;
        // scoreDiff comes from the winner's winTo call, so for a white win it is flipped: if
        // white's winTo returns 12, black shows -12 and white shows 12.
        if (goResult == GoResult.BLACK_WIN) {
            colorWin = "黑";
            showScoreDiff = scoreDiff;
        } else if (goResult == GoResult.WHITE_WIN) {
            colorWin = "白";
            showScoreDiff = -scoreDiff;
        } else if (goResult == GoResult.WHITE_EXPIRED) {
            colorWin = "黑";
            showScoreDiff = scoreDiff;
            extraMessage = "(白棋超时)";
        } else if (goResult == GoResult.BLACK_EXPIRED) {
            colorWin = "白";
            showScoreDiff = -scoreDiff;
            extraMessage = "(黑棋超时)";
        } else if (goResult == GoResult.EVEN) {
            colorWin = "无";
            // For a draw the value from evenTo is shown as is for black, and white gets its
            // negation.
            showScoreDiff = scoreDiff;
            extraMessage = "(平局)";
        } else {
            throw new RuntimeException("unrecognized go result " + goResult.name());
        }
        StringBuilder sb = new StringBuilder();
        sb.append("@").append(blackUserModel.getUserName()).append(" Ⅰ ").append("@")
                .append(whiteUserModel.getUserName()).append("\n");
        // For a manual end the line names the color opposite the winner, meaning the player who
        // ended the game.
        if (manual) {
            sb.append("黑".equals(colorWin) ? "白" : "黑").append("棋手动结束了本局游戏").append("\n");
        } else {
            sb.append("本局游戏结束，").append(colorWin).append("棋获胜！")
                    .append(extraMessage).append("\n");
        }
        sb.append("黑棋 (悔棋" + extraInfo.getBlackUndoTimes() + "次): ").append(blackUserModel.buildFullName())
                .append(" (" + showScoreDiff + ")").append("\n");
        sb.append("白棋 (悔棋" + extraInfo.getWhiteUndoTimes() + "次): ").append(whiteUserModel.buildFullName())
                .append(" (" + (-showScoreDiff) + ")");
        messageSender.send(messageSender.buildSend(sb.toString(), chatId));
    }

    /**
     * Looks up the user on the other side of the board from userId.
     */
    public UserModel getCounterPart(Long userId) {
        return userService.queryUser(getCounterPartUserId(userId));
    }

    public Long getCounterPartUserId(Long userId) {
        Long counterPartUserId;
        // Any id other than the black player, including one not in this game, maps to the black
        // player.
        if (userId.equals(blackUserId)) {
            counterPartUserId = whiteUserId;
        } else {
            counterPartUserId = blackUserId;
        }
        return counterPartUserId;
    }

    /**
     * Makes one row with a confirm button and a cancel button for the joining player.
     */
    protected List<InlineKeyboardButton> createButtonRow(Long joinUserId) {
        List<InlineKeyboardButton> rowInline = new ArrayList<>();
        for (String value : Lists.newArrayList(CONFIRM, CANCEL)) {
            InlineKeyboardButton button = new InlineKeyboardButton();
            button.setText(value);
            // callback_data: /switch^游戏id^选项^用户id
            button.setCallbackData("/switch^" + id + "^" + value + "^" + joinUserId);
            rowInline.add(button);
        }
        return rowInline;
    }

    /**
     * Ends a running game as a draw; the scores are changed by evenTo inside the same transaction
     * as the stored status change.
     */
    public void callItEven(GoMessageSender messageSender, Integer messageId) {
        GoScoreModel whitScoreModel = goScoreService.queryScoreInfo(whiteUserId);
        GoScoreModel blackScoreModel = goScoreService.queryScoreInfo(blackUserId);
        transactionService.transactionalCall(() -> {
            int scoreDiff = blackScoreModel.evenTo(whitScoreModel, blackScoreModel.getUserId());
            if (goGameMapper.endGame(id, extraInfo.toJson(), GoResult.EVEN.name(), GoGameStatus.FINISHED.name(),
                    GoGameStatus.RUNNING.name(),
                    System.currentTimeMillis()) <= 0) {
                messageSender.send(messageSender.buildSend("请重试", chatId, messageId));
                throw new RuntimeException("结束游戏失败");
            }
            // The manual flag is false, so the summary uses the normal ending text with winner "无"
            // and the note "(平局)".
            endInfo(GoResult.EVEN, scoreDiff, messageSender, false);
            if (!messageSender.deleteMessage(Long.parseLong(chatId), messageId)) {
                log.warn("删除消息失败, id = {}", id);
            }
        });
    }

    /**
     * Swaps colors inside extraInfo, then saves it, passing the in-memory modifyTime beside the
     * new time; returns true only if the mapper reports at least one row changed.
     */
    public boolean switchColor() {
        extraInfo.switchColor();
        return goGameMapper.updateExtraInfoV2(id, extraInfo.toJson(),
                System.currentTimeMillis(), modifyTime) > 0;
    }

    public void undoGame(Long allowUndoUserId, GoMessageSender messageSender, Integer messageId) {
        // The undo is applied for the opponent of the player who allowed it, and undo(true) is
        // used when that opponent is black.
        Long undoUserId = getCounterPartUserId(allowUndoUserId);
        transactionService.transactionalCall(() -> {
            extraInfo.undo(blackUserId.equals(undoUserId));
            if (goGameMapper.updateExtraInfo(id, extraInfo.toJson(), System.currentTimeMillis()) <= 0) {
                messageSender.send(messageSender.buildSend("请重试", chatId, messageId));
                throw new RuntimeException("悔棋游戏失败");
            }
            // Unlike manuallyEndBy, a failed deletion here throws, so the saved undo does not
            // stand and no new board is sent.
            if (!messageSender.deleteMessage(Long.parseLong(chatId), messageId)) {
                throw new RuntimeException("删除消息失败");
            }
            try {
                reNext(messageSender);
            } catch (Exception e) {
                log.error("error while reNext", e);
                throw new RuntimeException(e);
            }
        });
    }

}

/*
 * Keeps one two-player game in a chat, with its creator, red and black players, move history in
 * extraInfo and status, and drives it from WAIT through RUNNING to FINISHED. startGame assigns
 * colours and starts play, next applies a player's move and judges it, and manuallyEndBy,
 * callItEven and endExpiredGame close the game early. Each database write runs inside
 * transactionService.transactionalCall and passes the status it expects the row to have. A write
 * that reports zero rows throws out of the call. Scores change through winTo or evenTo on the two
 * players' score models, and endInfo posts the result text to the chat.
 */
package com.brabevia.game_bot.armychessflip.models;

import com.google.common.collect.Lists;
import com.brabevia.game_bot.armychessflip.dao.ArmyChessFlipGameMapper;
import com.brabevia.game_bot.armychessflip.enums.ArmyChessFlipGameStatus;
import com.brabevia.game_bot.armychessflip.enums.ArmyChessFlipResult;
import com.brabevia.game_bot.armychessflip.service.ArmyChessFlipScoreService;
import com.brabevia.game_bot.armychessflip.utils.ArmyChessFlipImageUtils;
import com.brabevia.game_bot.client.ArmyChessFlipMessageSender;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.service.TransactionService;
import com.brabevia.game_bot.service.UserService;
import com.brabevia.game_bot.utils.LinkUtil;
import com.brabevia.game_bot.utils.TgHtmlUtil;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.tuple.Pair;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardButton;

/**
 * Lombok generates a getter and setter for every field, including the mapper and services, so
 * callers must set those before calling any game method.
 */
@Slf4j
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class ChessFlipGameModel {


    /**
     * Compared with the colour argument in startGame, where it means the joining user plays black.
     */
    protected static final String BLACK = "BLACK";
    protected static final String RED = "RED";
    /**
     * Used both as the button text and as the third field of the button's callback data.
     */
    protected static final String CONFIRM = "确认";
    protected static final String CANCEL = "取消";


    private Long id;
    /**
     * The user who created the game; startGame pairs this user with the joiner to fill the two
     * colour fields.
     */
    private Long userId;
    /**
     * Set only by startGame, so it is still unset while the game is in WAIT.
     */
    private Long redUserId;
    private Long blackUserId;
    private ArmyChessFlipExtraInfo extraInfo;
    private Long createTime;
    private Long modifyTime;
    private String result;
    private ArmyChessFlipGameStatus status;
    /**
     * Stored as text and parsed to a Long each time a photo is sent or a message deleted.
     */
    private String chatId;
    private String botName;
    private ArmyChessFlipGameMapper chessFlipGameMapper;
    private ArmyChessFlipScoreService chessFlipScoreService;
    private UserService userService;
    private TransactionService transactionService;


    /**
     * The user who ends the game loses: if red ends it black wins, otherwise red wins. Both score
     * models are read before the transactional call begins.
     */
    public void manuallyEndBy(Long userId, ArmyChessFlipMessageSender messageSender, Integer messageId) {
        ArmyChessFlipScoreModel whitScoreModel = chessFlipScoreService.queryScoreInfo(redUserId);
        ArmyChessFlipScoreModel blackScoreModel = chessFlipScoreService.queryScoreInfo(blackUserId);
        transactionService.transactionalCall(() -> {
            int scoreDiff;
            ArmyChessFlipResult gomokuResult;
            // winTo's boolean is true when black is the winner, and black's user id is passed in
            // both branches.
            if (redUserId.equals(userId)) {
                scoreDiff = blackScoreModel.winTo(whitScoreModel, true, blackUserId);
                gomokuResult = ArmyChessFlipResult.BLACK_WIN;
            } else {
                scoreDiff = whitScoreModel.winTo(blackScoreModel, false, blackUserId);
                gomokuResult = ArmyChessFlipResult.RED_WIN;
            }
            // The update expects the row to still be RUNNING; a count of zero or less sends a
            // retry prompt and throws, so no result is announced.
            if (chessFlipGameMapper.endGame(id, extraInfo.toJson(), gomokuResult.name(), ArmyChessFlipGameStatus.FINISHED.name(), ArmyChessFlipGameStatus.RUNNING.name(), System.currentTimeMillis()) <= 0) {
                messageSender.send(messageSender.buildSend("请重试", chatId, messageId));
                throw new RuntimeException("结束游戏失败");
            }
            // The result is announced before the request message is deleted. A failed delete
            // is only logged, so it cannot abort the end of the game.
            endInfo(gomokuResult, scoreDiff, messageSender, true);
            if (!messageSender.deleteMessage(Long.parseLong(this.chatId), messageId)) {
                log.warn("删除消息失败, id = {}", this.id);
            }
        });
    }


    /**
     * A game still waiting for an opponent ends as WAIT_EXPIRED with no score change and no
     * message. A running game is lost by whichever side is due to move. Any other status throws.
     */
    public void endExpiredGame(ArmyChessFlipMessageSender messageSender) {
        transactionService.transactionalCall(() -> {
            if (status == ArmyChessFlipGameStatus.WAIT) {
                ArmyChessFlipResult gomokuResult = ArmyChessFlipResult.WAIT_EXPIRED;
                // Here the expected prior status is the one held in memory, not a fixed RUNNING.
                if (chessFlipGameMapper.endGame(id, extraInfo.toJson(), gomokuResult.name(), ArmyChessFlipGameStatus.FINISHED.name(), status.name(), System.currentTimeMillis()) <= 0) {
                    throw new RuntimeException("结束游戏失败");
                }
            } else if (status == ArmyChessFlipGameStatus.RUNNING) {
                ArmyChessFlipScoreModel whitScoreModel = chessFlipScoreService.queryScoreInfo(redUserId);
                ArmyChessFlipScoreModel blackScoreModel = chessFlipScoreService.queryScoreInfo(blackUserId);
                ArmyChessFlipResult gomokuResult;
                int scoreDiff;
                // If it is black's turn, black timed out, so the result is BLACK_EXPIRED and red's
                // score model records the win.
                if (extraInfo.isCurrentTurn(true)) {
                    gomokuResult = ArmyChessFlipResult.BLACK_EXPIRED;
                    scoreDiff = whitScoreModel.winTo(blackScoreModel, false, blackUserId);
                } else {
                    gomokuResult = ArmyChessFlipResult.RED_EXPIRED;
                    scoreDiff = blackScoreModel.winTo(whitScoreModel, true, blackUserId);
                }
                if (chessFlipGameMapper.endGame(id, extraInfo.toJson(), gomokuResult.name(), ArmyChessFlipGameStatus.FINISHED.name(), status.name(), System.currentTimeMillis()) <= 0) {
                    throw new RuntimeException("结束游戏失败");
                }
                // A failure to post the timeout message is only logged, so the game still ends.
                try {
                    endInfo(gomokuResult, scoreDiff, messageSender, false);
                } catch (Exception e) {
                    log.warn("send expired message occurs error: ", e);
                }
            } else {
                throw new RuntimeException("必须是非结束状态的游戏才可以结束");
            }
        });
    }


    /**
     * Answers the button callback and stops unless the game is waiting. The colour picked decides
     * placement: with BLACK the joiner plays black and the creator red; with any other value the
     * creator plays black.
     */
    public void startGame(Long joinUserId, String color, ArmyChessFlipMessageSender messageSender, String callbackId) {
        if (this.status != ArmyChessFlipGameStatus.WAIT) {
            messageSender.answer(messageSender.buildAnswer("当前对局游戏不存在", callbackId));
            return;
        }
        if (BLACK.equals(color)) {
            this.redUserId = userId;
            this.blackUserId = joinUserId;
        } else {
            this.redUserId = joinUserId;
            this.blackUserId = userId;
        }
        this.status = ArmyChessFlipGameStatus.RUNNING;
        // The in-memory fields change before the database write, which only succeeds while the row
        // is still WAIT.
        this.modifyTime = System.currentTimeMillis();
        transactionService.transactionalCall(() -> {
            int ret = chessFlipGameMapper.updateGameById(id, redUserId, blackUserId, this.status.name(), ArmyChessFlipGameStatus.WAIT.name(), this.modifyTime);
            // A zero-row update is logged and the method returns without posting the opening
            // board.
            if (ret <= 0) {
                log.warn("更新Gomoku游戏从wait到running失败, id = {}", this.id);
                return;
            }
            // The pair holds black's label on the left and red's on the right, in the order
            // generateInitImage takes them.
            Pair<String, String> displayNamePair = generateDisplayName(blackUserId, redUserId);
            messageSender.sendPhoto(Long.valueOf(this.chatId), ArmyChessFlipImageUtils.generateInitImage(displayNamePair.getLeft(), displayNamePair.getRight()), "游戏( " + generateCaption() + " )正式开始\n" + "翻棋格式(f<坐标>)，例如：faa 或 fAA，不区分大小写\n" +
                    "移动或吃子格式(<坐标1><坐标2>)，例如：aaab 或 AAAB 不区分大小写", true);
        });
    }

    /**
     * Three checks run before any state changes: the sender must be one of the two players, it
     * must be their turn, and extraInfo must accept the command for their colour. Each failure
     * replies to the sender's message and returns.
     */
    public void next(String command, Long userId, ArmyChessFlipMessageSender messageSender, Integer messageId) {
        if (!userId.equals(redUserId) && !userId.equals(blackUserId)) {
            messageSender.send(messageSender.buildSend("当前对局游戏不存在", chatId, messageId));
            return;
        }
        boolean currentIsBlack = userId.equals(blackUserId);
        if (!extraInfo.isCurrentTurn(currentIsBlack)) {
            messageSender.send(messageSender.buildSend("当前为对手回合", chatId, messageId));
            return;
        }
        if (!extraInfo.validateCommand(command, currentIsBlack)) {
            messageSender.send(messageSender.buildSend("落子不合法", chatId, messageId));
            return;
        }

        transactionService.transactionalCall(() -> {
            // The move is applied to extraInfo in memory first, so judge sees the position after
            // it.
            extraInfo.addCommand(command, currentIsBlack);
            ArmyChessFlipResult judge = extraInfo.judge();
            // While the game goes on, only the move history is saved, and the new board is posted.
            if (judge == ArmyChessFlipResult.NOT_END) {
                if (chessFlipGameMapper.updateExtraInfo(id, extraInfo.toJson(), System.currentTimeMillis()) <= 0) {
                    messageSender.send(messageSender.buildSend("请重试", chatId, messageId));
                    throw new RuntimeException("更新游戏extraInfo失败");
                }
                reNext(messageSender);
            } else {
                // The final board is posted before the result text, and only after the row has
                // moved from RUNNING to FINISHED.
                if (chessFlipGameMapper.endGame(id, extraInfo.toJson(), judge.name(), ArmyChessFlipGameStatus.FINISHED.name(), ArmyChessFlipGameStatus.RUNNING.name(), System.currentTimeMillis()) <= 0) {
                    messageSender.send(messageSender.buildSend("请重试", chatId, messageId));
                    throw new RuntimeException("结束游戏失败");
                }
                // For any judged result other than the three checked below, scoreDiff stays 0 when
                // passed to endInfo.
                int scoreDiff = 0;
                if (judge == ArmyChessFlipResult.BLACK_WIN) {
                    ArmyChessFlipScoreModel blackScoreModel = chessFlipScoreService.queryScoreInfo(blackUserId);
                    ArmyChessFlipScoreModel whiteScoreModel = chessFlipScoreService.queryScoreInfo(redUserId);
                    scoreDiff = blackScoreModel.winTo(whiteScoreModel, true, blackUserId);
                } else if (judge == ArmyChessFlipResult.RED_WIN) {
                    ArmyChessFlipScoreModel blackScoreModel = chessFlipScoreService.queryScoreInfo(blackUserId);
                    ArmyChessFlipScoreModel whiteScoreModel = chessFlipScoreService.queryScoreInfo(redUserId);
                    scoreDiff = whiteScoreModel.winTo(blackScoreModel, false, blackUserId);
                } else if (judge == ArmyChessFlipResult.EVEN) {
                    ArmyChessFlipScoreModel blackScoreModel = chessFlipScoreService.queryScoreInfo(blackUserId);
                    ArmyChessFlipScoreModel whiteScoreModel = chessFlipScoreService.queryScoreInfo(redUserId);
                    scoreDiff = whiteScoreModel.evenTo(blackScoreModel, blackUserId);
                }
                reNext(messageSender);
                endInfo(judge, scoreDiff, messageSender, false);
            }
        });
    }


    /**
     * Posts the current board with an HTML caption holding the bold title and the global ad. It is
     * called after each move, at game end and after an undo.
     */
    public void reNext(ArmyChessFlipMessageSender messageSender) {
        Pair<String, String> displayNamePair = generateDisplayName(blackUserId, redUserId);
        messageSender.sendPhoto(Long.valueOf(chatId), ArmyChessFlipImageUtils.generateImage(extraInfo, displayNamePair.getLeft(), displayNamePair.getRight()), generateCaption(true), "HTML", true);
    }

    /**
     * Without the ad the caption is the plain title; with it the title is bolded, which needs the
     * HTML parse mode that reNext passes.
     */
    private String generateCaption(boolean ad) {
        String cap = "军棋翻翻棋";
        if (!ad) {
            return "军棋翻翻棋";
        }
        return TgHtmlUtil.wrapWithBold("军棋翻翻棋") + "\n" + LinkUtil.getGlobalAd();
    }

    private String generateCaption() {
        return generateCaption(false);
    }


    /**
     * Each label is first and last name, then the player's degree and win rate. For example, a
     * black player with degree D and win rate R gets "<first><last> ,D, 胜率: R".
     */
    private Pair<String, String> generateDisplayName(Long blackUserId, Long redUserId) {
        ArmyChessFlipScoreModel blackScore = chessFlipScoreService.queryScoreInfo(blackUserId);
        UserModel blackUserModel = userService.queryUser(blackUserId);
        String blackDisplayName = blackUserModel.getFirstName() + blackUserModel.getLastName() + " ," + blackScore.getDegree() + ", 胜率: " + blackScore.getWinRate();

        ArmyChessFlipScoreModel whiteScore = chessFlipScoreService.queryScoreInfo(redUserId);
        UserModel whileUserModel = userService.queryUser(redUserId);
        String whiteDisplayName = whileUserModel.getFirstName() + whileUserModel.getLastName() + " ," + whiteScore.getDegree() + ", 胜率: " + whiteScore.getWinRate();
        return Pair.of(blackDisplayName, whiteDisplayName);
    }


    /**
     * scoreDiff is the change of whichever score model winTo or evenTo was called on. This method
     * turns it into black's change and shows red the opposite. For example, RED_WIN with scoreDiff
     * 12 prints (-12) on black's line and (12) on red's.
     */
    private void endInfo(ArmyChessFlipResult gomokuResult, int scoreDiff, ArmyChessFlipMessageSender messageSender, boolean manual) {
        if (gomokuResult == ArmyChessFlipResult.NOT_END) {
            return;
        }
        UserModel blackUserModel = userService.queryUser(blackUserId);
        UserModel whiteUserModel = userService.queryUser(redUserId);

        String colorWin;
        String extraMessage = "";
        int showScoreDiff;

        if (gomokuResult == ArmyChessFlipResult.BLACK_WIN) {
            colorWin = "黑";
            showScoreDiff = scoreDiff;
        } else if (gomokuResult == ArmyChessFlipResult.RED_WIN) {
            showScoreDiff = -scoreDiff;
            colorWin = "红";
        } else if (gomokuResult == ArmyChessFlipResult.RED_EXPIRED) {
            colorWin = "黑";
            showScoreDiff = scoreDiff;
            extraMessage = "(红棋超时)";
        } else if (gomokuResult == ArmyChessFlipResult.BLACK_EXPIRED) {
            colorWin = "红";
            showScoreDiff = -scoreDiff;
            extraMessage = "(黑棋超时)";
        } else if (gomokuResult == ArmyChessFlipResult.EVEN) {
            colorWin = "无";
            extraMessage = "(平局)";
            showScoreDiff = scoreDiff;
        } else {
            // Reached for any result other than the five listed, including values that next can
            // pass when its judge returns something else.
            throw new RuntimeException("unrecognized gomoku result " + gomokuResult.name());
        }
        StringBuilder sb = new StringBuilder();
        sb.append("@").append(blackUserModel.getUserName()).append(" \u2160 ").append("@").append(whiteUserModel.getUserName()).append("\n");

        // For a manual end the winner is the colour that did not end the game, so the line names
        // the opposite colour as the one that ended it.
        if (manual) {
            sb.append("黑".equals(colorWin) ? "红" : "黑").append("棋手动结束了本局游戏").append("\n");
        } else {
            sb.append("本局游戏结束，").append(colorWin).append("棋获胜！").append(extraMessage).append("\n");
        }

        sb.append("黑棋: ").append(blackUserModel.getFirstName()).append(blackUserModel.getLastName()).append(" (" + showScoreDiff + ")").append("\n");
        sb.append("红棋: ").append(whiteUserModel.getFirstName()).append(whiteUserModel.getLastName()).append(" (" + (-showScoreDiff) + ")");
        messageSender.send(messageSender.buildSend(sb.toString(), chatId));
    }


    /**
     * Looks up the user record of the other player, using getCounterPartUserId.
     */
    public UserModel getCounterPart(Long userId) {
        return userService.queryUser(getCounterPartUserId(userId));
    }

    /**
     * Any id that is not black's maps to black, so a non-player also gets black's id back. Red
     * maps to black and black to red.
     */
    public Long getCounterPartUserId(Long userId) {
        Long counterPartUserId;
        if (userId.equals(this.blackUserId)) {
            counterPartUserId = this.redUserId;
        } else {
            counterPartUserId = this.blackUserId;
        }
        return counterPartUserId;
    }

    /**
     * Builds one row of two buttons whose callback data is "/switch^<game id>^<button
     * text>^<joining user id>", with fields split by ^.
     */
    protected List<InlineKeyboardButton> createButtonRow(Long joinUserId) {
        List<InlineKeyboardButton> rowInline = new ArrayList<>();
        List<String> colors = Lists.newArrayList(CONFIRM, CANCEL);
        for (String value : colors) {
            InlineKeyboardButton button = new InlineKeyboardButton();
            button.setText(value);
            button.setCallbackData("/switch^" + this.id + "^" + value + "^" + joinUserId);
            rowInline.add(button);
        }
        return rowInline;
    }

    /**
     * Ends a running game as a draw. Both score models are read before the transactional call.
     * Unlike manuallyEndBy, the text does not mark the end as manual.
     */
    public void callItEven(ArmyChessFlipMessageSender messageSender, Integer messageId) {
        ArmyChessFlipScoreModel whitScoreModel = chessFlipScoreService.queryScoreInfo(redUserId);
        ArmyChessFlipScoreModel blackScoreModel = chessFlipScoreService.queryScoreInfo(blackUserId);
        transactionService.transactionalCall(() -> {
            // evenTo is called on black's model here, with black's user id from that model.
            int scoreDiff = blackScoreModel.evenTo(whitScoreModel, blackScoreModel.getUserId());
            if (chessFlipGameMapper.endGame(id, extraInfo.toJson(), ArmyChessFlipResult.EVEN.name(), ArmyChessFlipGameStatus.FINISHED.name(), ArmyChessFlipGameStatus.RUNNING.name(), System.currentTimeMillis()) <= 0) {
                messageSender.send(messageSender.buildSend("请重试", chatId, messageId));
                throw new RuntimeException("结束游戏失败");
            }
            endInfo(ArmyChessFlipResult.EVEN, scoreDiff, messageSender, false);
            if (!messageSender.deleteMessage(Long.parseLong(this.chatId), messageId)) {
                log.warn("删除消息失败, id = {}", this.id);
            }
        });
    }

    /**
     * allowUndoUserId is the player who accepted the undo, so the move taken back belongs to the
     * other player. The boolean tells extraInfo whether that player is black.
     */
    public void undoGame(Long allowUndoUserId, ArmyChessFlipMessageSender messageSender, Integer messageId) {
        Long undoUserId = this.getCounterPartUserId(allowUndoUserId);
        transactionService.transactionalCall(() -> {
            extraInfo.undo(blackUserId.equals(undoUserId));
            if (chessFlipGameMapper.updateExtraInfo(id, extraInfo.toJson(), System.currentTimeMillis()) <= 0) {
                messageSender.send(messageSender.buildSend("请重试", chatId, messageId));
                throw new RuntimeException("悔棋游戏失败");
            }
            // Unlike the end paths, a failed delete here throws, so the board is posted again only
            // after the request message has been removed.
            if (!messageSender.deleteMessage(Long.parseLong(this.chatId), messageId)) {
                throw new RuntimeException("删除消息失败");
            }
            reNext(messageSender);
        });
    }
}

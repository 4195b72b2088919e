/*
 * Holds one chess-flip game between a red and a black player in a Telegram chat and moves it
 * through its lifecycle. A WAIT game becomes RUNNING in startGame, and each move goes through
 * next. The game becomes FINISHED by a judged result, a manual end, an agreed draw or expiry. Each
 * state change is written through ChessFlipGameMapper inside TransactionService.transactionalCall,
 * and a write that changes no rows throws so that score changes in the same call are undone.
 * Scores are settled with winTo or evenTo, endInfo posts the result text, and reNext posts the
 * rendered board built from extraInfo.
 */
package com.brabevia.game_bot.chessflip.models;

import com.google.common.collect.Lists;
import com.brabevia.game_bot.chessflip.dao.ChessFlipGameMapper;
import com.brabevia.game_bot.chessflip.enums.ChessFlipGameStatus;
import com.brabevia.game_bot.chessflip.enums.ChessFlipResult;
import com.brabevia.game_bot.chessflip.service.ChessFlipScoreService;
import com.brabevia.game_bot.chessflip.utils.ChessFlipImageUtils;
import com.brabevia.game_bot.client.ChessFlipMessageSender;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.service.TransactionService;
import com.brabevia.game_bot.service.UserService;
import com.brabevia.game_bot.utils.LinkUtil;
import com.brabevia.game_bot.utils.TgHtmlUtil;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardButton;

@Data
public class ChessFlipGameModel {

    private static final Logger log = LoggerFactory.getLogger(ChessFlipGameModel.class);
    protected static final String BLACK = "BLACK";
    protected static final String RED = "RED";

    protected static final String CONFIRM = "确认";
    protected static final String CANCEL = "取消";

    private Long id;   // 唯一Id
    private Long userId;  // 创建用户Id
    private Long redUserId; // 红棋用户Id
    private Long blackUserId; // 黑棋的用户Id
    private ChessFlipExtraInfo extraInfo; // extra信息，存储了步骤信息
    private Long createTime; // 创建时间
    private Long modifyTime; // 最后操作时间
    private String result;
    /**
     * startGame and endExpiredGame read this field to choose a path, while the other end paths
     * pass RUNNING to endGame whatever it holds.
     */
    private ChessFlipGameStatus status;
    /**
     * Kept as text and parsed with Long.valueOf or Long.parseLong wherever a numeric chat id is
     * needed, so a non-numeric value throws NumberFormatException at those calls.
     */
    private String chatId;
    private String botName;

    private ChessFlipGameMapper chessFlipGameMapper;
    private ChessFlipScoreService chessFlipScoreService;
    private UserService userService;
    private TransactionService transactionService;

    /**
     * Ends a running game as a forfeit by userId. If userId is the red player black wins, and
     * otherwise red wins, including for a userId that is neither player. messageId is the prompt
     * that is answered on failure and deleted on success.
     */
    public void manuallyEndBy(Long userId, ChessFlipMessageSender messageSender, Integer messageId) {
        // Scores are read before the transaction. winTo reads them again, locked, and changes them
        // inside it, and a throw below rolls those changes back.
        ChessFlipScoreModel whitScoreModel = chessFlipScoreService.queryScoreInfo(this.redUserId);
        ChessFlipScoreModel blackScoreModel = chessFlipScoreService.queryScoreInfo(this.blackUserId);
        transactionService.transactionalCall(() -> {
            int scoreDiff;
            ChessFlipResult gomokuResult;
            // Example: the red player ends the game, so black's model calls winTo with true and
            // the result is BLACK_WIN; endInfo then says red ended the game.
            if (this.redUserId.equals(userId)) {
                scoreDiff = blackScoreModel.winTo(whitScoreModel, true, this.blackUserId);
                gomokuResult = ChessFlipResult.BLACK_WIN;
            } else {
                scoreDiff =whitScoreModel.winTo(blackScoreModel, false,this.blackUserId);
                gomokuResult = ChessFlipResult.RED_WIN;
            }
            // endGame receives FINISHED together with RUNNING, and an update count of zero or less
            // is treated as failure: the user is asked to retry before the throw.
            if (chessFlipGameMapper.endGame(this.id, this.extraInfo.toJson(), gomokuResult.name(),
                    ChessFlipGameStatus.FINISHED.name(), ChessFlipGameStatus.RUNNING.name(),
                    System.currentTimeMillis()) <= 0) {
                messageSender.send(messageSender.buildSend("请重试", chatId, messageId));
                throw new RuntimeException("结束游戏失败");
            }
            // manual is true, so endInfo words the message as the non-winning color ending the
            // game instead of announcing a winner.
            this.endInfo(gomokuResult, scoreDiff, messageSender, true);
            // A failed delete of the prompt message is only logged, so it cannot roll back the
            // finished game and the scores.
            if (!messageSender.deleteMessage(Long.parseLong(chatId), messageId)) {
                log.warn("删除消息失败, id = {}", this.id);
            }
        });
    }


    /**
     * Closes a timed-out game, choosing the outcome by status. A WAIT game closes as WAIT_EXPIRED
     * with no score change and no message, a RUNNING game is lost by the side whose turn it is,
     * and any other status throws.
     */
    public void endExpiredGame(ChessFlipMessageSender messageSender) {
        this.transactionService.transactionalCall(() -> {
            if (this.status == ChessFlipGameStatus.WAIT) {
                ChessFlipResult gomokuResult = ChessFlipResult.WAIT_EXPIRED;
                // The current status field is passed instead of a fixed RUNNING, which here is
                // always WAIT.
                if (this.chessFlipGameMapper.endGame(this.id, this.extraInfo.toJson(), gomokuResult.name(),
                        ChessFlipGameStatus.FINISHED.name(), this.status.name(), System.currentTimeMillis()) <= 0) {
                    throw new RuntimeException("结束游戏失败");
                }
            } else if (this.status == ChessFlipGameStatus.RUNNING) {
                // Unlike manuallyEndBy, both score records are read inside the transaction.
                ChessFlipScoreModel whitScoreModel = this.chessFlipScoreService.queryScoreInfo(this.redUserId);
                ChessFlipScoreModel blackScoreModel = this.chessFlipScoreService.queryScoreInfo(this.blackUserId);
                int scoreDiff;
                ChessFlipResult gomokuResult;
                // isCurrentTurn(true) asks whether black is to move. The side to move is the one
                // that ran out of time, so black to move gives BLACK_EXPIRED and red is credited
                // through winTo with false.
                if (this.extraInfo.isCurrentTurn(true)) {
                    gomokuResult = ChessFlipResult.BLACK_EXPIRED;
                    scoreDiff = whitScoreModel.winTo(blackScoreModel, false, this.blackUserId);
                } else {
                    gomokuResult = ChessFlipResult.RED_EXPIRED;
                    scoreDiff = blackScoreModel.winTo(whitScoreModel, true, this.blackUserId);
                }
                if (this.chessFlipGameMapper.endGame(this.id, this.extraInfo.toJson(), gomokuResult.name(),
                        ChessFlipGameStatus.FINISHED.name(), this.status.name(), System.currentTimeMillis()) <= 0) {
                    throw new RuntimeException("结束游戏失败");
                }
                // A failure while posting the result is only logged, so the finished game and the
                // score changes are kept.
                try {
                    this.endInfo(gomokuResult, scoreDiff, messageSender, false);
                } catch (Exception e) {
                    log.warn("send expired message occurs error: ", e);
                }
            } else {
                throw new RuntimeException("必须是非结束状态的游戏才可以结束");
            }
        });
    }

    /**
     * Seats the joining user against the creator and starts a WAIT game. For a game in any other
     * status, it only answers the callback query with an error.
     */
    public void startGame(Long joinUserId, String color, ChessFlipMessageSender messageSender, String callbackId) {
        if (this.status != ChessFlipGameStatus.WAIT) {
            messageSender.answer(messageSender.buildAnswer("当前对局游戏不存在", callbackId));
            return;
        }
        // BLACK gives the joiner black and the creator red; any other value, RED or null included,
        // gives the joiner red.
        if (BLACK.equals(color)) {
            this.redUserId = this.userId;
            this.blackUserId = joinUserId;
        } else {
            this.redUserId = joinUserId;
            this.blackUserId = this.userId;
        }
        // status and modifyTime change in memory before the database write, and the same
        // modifyTime value is what updateGameById stores.
        this.status = ChessFlipGameStatus.RUNNING;
        this.modifyTime = System.currentTimeMillis();
        // 开始游戏
        transactionService.transactionalCall(() -> {
            // A count of zero or less is only logged and the lambda returns without throwing, so
            // nothing is rolled back and the start photo is not sent.
            int ret = chessFlipGameMapper.updateGameById(this.id, this.redUserId, this.blackUserId, this.status.name(),
                    ChessFlipGameStatus.WAIT.name(), this.modifyTime);
            if (ret <= 0) {
                log.warn("更新Gomoku游戏从wait到running失败, id = {}", this.id);
                return;
            }
            // generateDisplayName returns black's label on the left and red's on the right, the
            // order generateInitImage receives them in.
            Pair<String, String> displayNamePair = generateDisplayName(blackUserId, redUserId);
            // The start caption uses the plain title without the ad and explains the flip command,
            // f plus a coordinate, and the move command, two coordinates.
            messageSender.sendPhoto(Long.valueOf(this.chatId), ChessFlipImageUtils.generateInitImage(displayNamePair.getLeft(), displayNamePair.getRight()),
                    "游戏( " + generateCaption() + " )正式开始\n" +
                            "翻棋格式(f<坐标>)，例如：f1a 或 f1A，不区分大小写\n" +
                            "移动或吃子格式(<坐标1><坐标2>)，例如：1a1b 或 1A1B 不区分大小写",
                    true);
        });
    }

    // 开始下一步
    public void next(String command, Long userId, ChessFlipMessageSender messageSender, Integer messageId) {
        // Checks run outside the transaction in order: membership, turn, then command validity.
        // Each failure replies to messageId and returns without touching the database.
        if (!userId.equals(redUserId) && !userId.equals(blackUserId)) {
            // 非法的用户
            messageSender.send(messageSender.buildSend("当前对局游戏不存在", this.chatId, messageId));
            return;
        }
        // 是否轮到对应的颜色做动作
        boolean currentIsBlack = userId.equals(blackUserId);
        if (!this.extraInfo.isCurrentTurn(currentIsBlack)) {
            messageSender.send(messageSender.buildSend("当前为对手回合", this.chatId, messageId));
            return;
        }
        // 验证command是否和自己颜色匹配
        if (!this.extraInfo.validateCommand(command, currentIsBlack)) {
            messageSender.send(messageSender.buildSend("落子不合法", this.chatId, messageId));
            return;
        }
        // 塞入数据库
        transactionService.transactionalCall(() -> {
            // addCommand updates extraInfo in memory first, so judge sees the position that
            // includes the move just played.
            this.extraInfo.addCommand(command, currentIsBlack);
            ChessFlipResult judge;
            if ((judge = this.extraInfo.judge()) == ChessFlipResult.NOT_END) {
                // 游戏没有结束，只更新extraInfo
                if (this.chessFlipGameMapper.updateExtraInfo(this.id, this.extraInfo.toJson(), System.currentTimeMillis()) <= 0) {
                    messageSender.send(messageSender.buildSend("请重试", this.chatId, messageId));
                    throw new RuntimeException("更新游戏extraInfo失败");
                }
                // Posts the new board so the next player sees the current position.
                this.reNext(messageSender);
            } else {
                // 游戏结束了，需要更新积分
                if (this.chessFlipGameMapper.endGame(this.id, this.extraInfo.toJson(), judge.name(),
                        ChessFlipGameStatus.FINISHED.name(), ChessFlipGameStatus.RUNNING.name(), System.currentTimeMillis()) <= 0) {
                    messageSender.send(messageSender.buildSend("请重试", this.chatId, messageId));
                    throw new RuntimeException("结束游戏失败");
                }
                // scoreDiff stays 0 for a result other than BLACK_WIN, RED_WIN and EVEN; endInfo
                // throws for such a result, which rolls back the whole move.
                int scoreDiff = 0;
                // winTo gets true when black wins and false when red wins, the same convention
                // used in manuallyEndBy and endExpiredGame.
                if (judge == ChessFlipResult.BLACK_WIN) {
                    // 黑棋胜利
                    ChessFlipScoreModel blackScoreModel = this.chessFlipScoreService.queryScoreInfo(this.blackUserId);
                    ChessFlipScoreModel whiteScoreModel = this.chessFlipScoreService.queryScoreInfo(this.redUserId);
                    scoreDiff = blackScoreModel.winTo(whiteScoreModel, true, this.blackUserId);
                } else if (judge == ChessFlipResult.RED_WIN) {
                    // 红棋胜利
                    ChessFlipScoreModel blackScoreModel = this.chessFlipScoreService.queryScoreInfo(this.blackUserId);
                    ChessFlipScoreModel whiteScoreModel = this.chessFlipScoreService.queryScoreInfo(this.redUserId);
                    scoreDiff = whiteScoreModel.winTo(blackScoreModel, false, this.blackUserId);
                } else if (judge == ChessFlipResult.EVEN) {
                    // 平局
                    ChessFlipScoreModel blackScoreModel = this.chessFlipScoreService.queryScoreInfo(this.blackUserId);
                    ChessFlipScoreModel whiteScoreModel = this.chessFlipScoreService.queryScoreInfo(this.redUserId);
                    scoreDiff = whiteScoreModel.evenTo(blackScoreModel, this.blackUserId);
                }
                // The final board is posted before the result text.
                this.reNext(messageSender);
                this.endInfo(judge, scoreDiff, messageSender, false);
            }
        });
    }

    // 重新发送消息
    public void reNext(ChessFlipMessageSender messageSender) {
        // Reloads both players' score and user records on each call to build the name labels, then
        // sends the board with an HTML caption.
        Pair<String, String> displayNamePair = generateDisplayName(this.blackUserId, this.redUserId);
        messageSender.sendPhoto(Long.valueOf(this.chatId), ChessFlipImageUtils.generateImage(extraInfo, displayNamePair.getLeft(), displayNamePair.getRight()),
                generateCaption(true), "HTML", true);
    }

    /**
     * With ad false only the plain title is returned; with ad true the title is bolded for HTML
     * and followed by a newline and LinkUtil's global ad.
     */
    private String generateCaption(boolean ad) {
        String cap = "象棋翻翻棋";
        if (!ad) {
            return cap;
        }
        return TgHtmlUtil.wrapWithBold(cap) + "\n" + LinkUtil.getGlobalAd();
    }

    private String generateCaption() {
        return generateCaption(false);
    }


    /**
     * Each label joins first name, last name, degree and win rate. For example, first name A and
     * last name B give "AB ,<degree>, 胜率: <rate>". Java string concatenation renders a null name
     * part as the text null.
     */
    private Pair<String, String> generateDisplayName(Long blackUserId, Long redUserId) {
        ChessFlipScoreModel blackScore = this.chessFlipScoreService.queryScoreInfo(blackUserId);
        UserModel blackUserModel = this.userService.queryUser(blackUserId);
        String blackDisplayName = blackUserModel.getFirstName() + blackUserModel.getLastName() + " ," + blackScore.getDegree() + ", 胜率: " + blackScore.getWinRate();
        ChessFlipScoreModel whiteScore = this.chessFlipScoreService.queryScoreInfo(redUserId);
        UserModel whileUserModel = this.userService.queryUser(redUserId);
        String whiteDisplayName = whileUserModel.getFirstName() + whileUserModel.getLastName() + " ," + whiteScore.getDegree() + ", 胜率: " + whiteScore.getWinRate();
        return Pair.of(blackDisplayName, whiteDisplayName);
    }

    /**
     * Posts the result text for a finished game. NOT_END posts nothing, and any result other than
     * the five handled below throws.
     */
    private void endInfo(ChessFlipResult gomokuResult, int scoreDiff, ChessFlipMessageSender messageSender, boolean manual) {
        if (gomokuResult == ChessFlipResult.NOT_END) {
            return;
        }
        UserModel blackUserModel = this.userService.queryUser(this.blackUserId);
        UserModel whiteUserModel = this.userService.queryUser(this.redUserId);

        String colorWin;
        // showScoreDiff is the change printed for black, and red's line prints its negation.
        // Example: RED_WIN with scoreDiff 12 gives showScoreDiff -12, so black shows (-12) and red
        // shows (12).
        int  showScoreDiff;
        String extraMessage = "";
        if (gomokuResult == ChessFlipResult.BLACK_WIN) {
            colorWin = "黑";
            showScoreDiff = scoreDiff;
        } else if (gomokuResult == ChessFlipResult.RED_WIN) {
            showScoreDiff = -scoreDiff;
            colorWin = "红";
        } else if (gomokuResult == ChessFlipResult.RED_EXPIRED) {
            colorWin = "黑";
            showScoreDiff = scoreDiff;
            extraMessage = "(红棋超时)";
        } else if (gomokuResult == ChessFlipResult.BLACK_EXPIRED) {
            colorWin = "红";
            showScoreDiff = -scoreDiff;
            extraMessage = "(黑棋超时)";
        } else if (gomokuResult == ChessFlipResult.EVEN) {
            // For a draw, scoreDiff is printed unchanged for black and negated for red, whichever
            // player's model computed it.
            colorWin = "无";
            extraMessage = "(平局)";
            showScoreDiff = scoreDiff;
        } else {
            throw new RuntimeException("unrecognized gomoku result " + gomokuResult.name());
        }
        StringBuilder sb = new StringBuilder();
        sb.append("@").append(blackUserModel.getUserName()).append(" Ⅰ ").append("@").append(whiteUserModel.getUserName()).append("\n");
        // The color named here is the one that did not win, which in manuallyEndBy is the player
        // who ended the game.
        if (manual) {
            sb.append("黑".equals(colorWin) ? "红" : "黑").append("棋手动结束了本局游戏").append("\n");
        } else {
            sb.append("本局游戏结束，").append(colorWin).append("棋获胜！").append(extraMessage).append("\n");
        }
        sb.append("黑棋: ").append(blackUserModel.getFirstName()).append(blackUserModel.getLastName()).append(" (" + showScoreDiff + ")").append("\n");
        sb.append("红棋: ").append(whiteUserModel.getFirstName()).append(whiteUserModel.getLastName()).append(" (" + -showScoreDiff + ")");
        messageSender.send(messageSender.buildSend(sb.toString(), this.chatId));
    }

    /**
     * Looks up the opponent through UserService using getCounterPartUserId, so non-players get the
     * black player's record.
     */
    public UserModel getCounterPart(Long userId) {
        return userService.queryUser(getCounterPartUserId(userId));
    }

    /**
     * Returns red for the black player and black for anyone else, so a userId outside the game
     * also gets black's id; a null userId throws NullPointerException.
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
     * Builds one inline keyboard row with a confirm and a cancel button. Each callback joins
     * /switch, the game id, the button label and joinUserId with ^, for example /switch^42^确认^7.
     */
    protected List<InlineKeyboardButton> createButtonRow(Long joinUserId) {
        List<InlineKeyboardButton> rowInline = new ArrayList<>();
        for (String value : Lists.newArrayList(CONFIRM, CANCEL)) {
            InlineKeyboardButton button = new InlineKeyboardButton();
            button.setText(value);
            button.setCallbackData("/switch" + "^" + this.id + "^" + value + "^" + joinUserId);
            rowInline.add(button);
        }
        return rowInline;
    }

    /**
     * Finishes a running game as a draw, settling scores through evenTo from black's model. Like
     * manuallyEndBy, it reads both score records before the transaction, asks for a retry and
     * throws when endGame changes no rows, and only logs a failed delete.
     */
    public void callItEven(ChessFlipMessageSender messageSender, Integer messageId) {
        ChessFlipScoreModel whitScoreModel = this.chessFlipScoreService.queryScoreInfo(this.redUserId);
        ChessFlipScoreModel blackScoreModel = this.chessFlipScoreService.queryScoreInfo(this.blackUserId);
        transactionService.transactionalCall(() -> {
            int scoreDiff = blackScoreModel.evenTo(whitScoreModel, blackScoreModel.getUserId());
            if (chessFlipGameMapper.endGame(this.id, this.extraInfo.toJson(), ChessFlipResult.EVEN.name(),
                    ChessFlipGameStatus.FINISHED.name(), ChessFlipGameStatus.RUNNING.name(),
                    System.currentTimeMillis()) <= 0) {
                messageSender.send(messageSender.buildSend("请重试", chatId, messageId));
                throw new RuntimeException("结束游戏失败");
            }
            // manual is false, so the message announces the end with the draw note instead of
            // naming who ended it.
            this.endInfo(ChessFlipResult.EVEN, scoreDiff, messageSender, false);
            if (!messageSender.deleteMessage(Long.parseLong(chatId), messageId)) {
                log.warn("删除消息失败, id = {}", this.id);
            }
        });
    }

    /**
     * Swaps the colors in extraInfo and saves them outside any transactional call. The method
     * returns true only when updateExtraInfoV2 changes a row, and on false extraInfo stays
     * switched in memory. this.modifyTime is passed next to the new time and is not refreshed
     * afterwards.
     */
    public boolean switchColor() {
        extraInfo.switchColor();
        return chessFlipGameMapper.updateExtraInfoV2(this.id, this.extraInfo.toJson(), System.currentTimeMillis(), this.modifyTime) > 0;
    }

    /**
     * allowUndoUserId is the approving player, and the undo applies to the opponent:
     * extraInfo.undo gets true when that opponent is black.
     */
    public void undoGame(Long allowUndoUserId, ChessFlipMessageSender messageSender, Integer messageId) {
        Long undoUserId = getCounterPartUserId(allowUndoUserId);
        transactionService.transactionalCall(() -> {
            this.extraInfo.undo(this.blackUserId.equals(undoUserId));
            if (!(chessFlipGameMapper.updateExtraInfo(this.id, this.extraInfo.toJson(), System.currentTimeMillis()) > 0)) {
                messageSender.send(messageSender.buildSend("请重试", chatId, messageId));
                throw new RuntimeException("悔棋游戏失败");
            }
            // Unlike manuallyEndBy and callItEven, a failed delete throws here and rolls back the
            // undo. The board is reposted only after the delete succeeds.
            if (!messageSender.deleteMessage(Long.parseLong(chatId), messageId)) {
                throw new RuntimeException("删除消息失败");
            }
            this.reNext(messageSender);
        });
    }
}

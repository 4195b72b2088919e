/*
 * Models one army-chess piece as a flip flag plus a signed value: the sign gives the side
 * (negative red, positive black) and the magnitude gives the rank. canEat and bothVanish run
 * mostly the same checks in the same order and differ in their outcomes. Those checks are: both
 * flipped, opposite sides, attacker not a flag or mine, then the bomb, mine and flag rules.
 * bothVanish adds a check for a bomb target. Both methods take the same miner flag, which decides
 * whether a flag can be taken at all.
 */
package com.brabevia.game_bot.armychessflip.models;

import lombok.Data;

/**
 * 棋子既要看颜色，也要看大小
 *
 *
 */
@Data
public class ArmyChessInfo {

    /***
     * 是否翻开
     */
    private boolean flip = false;

    /**
     * value < 0 时，代表是红方， value > 0 时，代表黑方；
     * |value| = 1, 代表地雷;
     * |value| = 2, 代表炸弹;
     * |value| = 3, 代表工兵;
     * |value| = 4, 代表排长
     * |value| = 5, 代表连长
     * |value| = 6, 代表营长
     * |value| = 7, 代表团长
     * |value| = 8, 代表旅长
     * |value| = 9, 代表师长
     * |value| = 10, 代表军长
     * |value| = 11, 代表司令
     * |value| = 12, 司令部(旗)
     */
    private int value;

    /**
     * Builds a face-down piece, since flip keeps its false default, so it fails the first check of
     * canEat and bothVanish until setFlip(true) is called.
     */
    public static ArmyChessInfo init(int value) {
        ArmyChessInfo chessInfo = new ArmyChessInfo();
        chessInfo.setValue(value);
        return chessInfo;
    }

    /**
     * Returns a new instance with the same flip state and value, so changing the copy leaves this
     * piece as it was.
     */
    public ArmyChessInfo copy() {
        ArmyChessInfo chessInfo = new ArmyChessInfo();
        chessInfo.setFlip(flip);
        chessInfo.setValue(value);

        return chessInfo;
    }

    /**
     * 玩家是否是此棋子的拥有者
     * @param player 负数代表红方， 正数代表黑方
     * @return
     */
    public boolean isPlayersChess(int player) {
        // A value of 0 belongs to neither side, so every player gets false for it; player 0
        // likewise owns no piece.
        if (player < 0 && value < 0) {
            return true;
        } else if (player > 0 && value > 0) {
            return true;
        }
        return false;
    }

    /**
     * 当前棋子是否是黑方
     * @return
     */
    public boolean isBlack() {
        return value > 0;
    }

    public boolean isGongBing() {
        return Math.abs(value) == 3;
    }

    public boolean isMine() {
        return Math.abs(value) == 1;
    }

    public boolean isBomb() {
        return Math.abs(value) == 2;
    }

    public boolean isFlag() {
        return Math.abs(value) == 12;
    }

    /***
     * 两个子能否相互吃；
     * 注意工兵、炸弹、地雷 和 军旗的规则。
     * @param toArmyChessInfo
     * @param miner 工兵是否已经全部走完
     * @return 是否 ‘吨’ 返回true， 不吨 返回 false
     */
    public boolean canEat(ArmyChessInfo toArmyChessInfo, boolean miner) {
        // The target's value is read before any check, so toArmyChessInfo must not be null here,
        // unlike bothVanish, which returns false for null.
        int eater = this.value;
        int beEaten = toArmyChessInfo.value;

        // 如果被吃的棋子没有翻开 或者 吃人的棋子还没有翻开，则直接返回不能吃
        if (!this.isFlip() || !toArmyChessInfo.isFlip()) {
            return false;
        }

        // 保证都是异色
        if (eater > 0 && beEaten > 0) {
           return false;
        }

        // A value of 0 passes both sign checks and falls through to the rank rules below.
        if (eater < 0 && beEaten < 0) {
            return false;
        }

        // 军旗不吃人
        if (this.isFlag()) {
            return false;
        }

        // 地雷不吃人
        if (this.isMine()) {
            return false;
        }

        // 炸弹吃人除了军旗外全吨
        if (this.isBomb()) {
            // A bomb takes anything except a flag while miner is false: 2 against -12 gives false
            // with miner false and true with miner true.
            if (toArmyChessInfo.isFlag() && !miner) {
                // 工兵没有全部走完，不能吃军旗
                return false;
            }
            return true;
        }

        // 除了这三个子外，其余子（包括工兵）吃之前，都要注意地雷问题
        // 工兵可吃地雷
        if (this.isGongBing() && toArmyChessInfo.isMine()) {
            // Example: red engineer -3 against black mine 1 passes the side checks and returns
            // true here, before the general mine rule.
            return true;
        }
        // 除工兵、炸弹外，其余非工子不可吃地雷
        if (toArmyChessInfo.isMine()) {
            return false;
        }
        // 其余子是否可吃军旗，取决于工兵是否已经全部冲走了。
        // 工兵全部冲走了，其余子可吃军旗；没冲完，则不可吃
        if (miner && toArmyChessInfo.isFlag()) {
            // Reached only with miner true. With miner false, a flag falls to the final size test,
            // which 12 wins against every attacker of 11 or less. That test lets ties through, so
            // 5 against -5 returns true, and bothVanish also returns true for that pair.
            return true;
        }

        // 经过上面所有规则之后，只剩最简单的比大小。
        return Math.abs(eater) >= Math.abs(beEaten);
    }

    /**
     * 两个棋子是否同归于尽
     * @param toArmyChessInfo
     * @return
     */
    public boolean bothVanish(ArmyChessInfo toArmyChessInfo, boolean miner) {
        if (toArmyChessInfo == null) {
            return false;
        }
        // Beyond the shared checks, only a meeting with a bomb or an exact rank tie returns true:
        // 6 against -6 does, 6 against -5 does not, although canEat allows the latter.
        int eater = this.value;
        int beEaten = toArmyChessInfo.value;

        // 如果被吃的棋子没有翻开 或者 吃人的棋子还没有翻开，则直接返回不能吃
        if (!this.isFlip() || !toArmyChessInfo.isFlip()) {
            return false;
        }

        // 保证都是异色
        if (eater > 0 && beEaten > 0) {
            return false;
        }

        if (eater < 0 && beEaten < 0) {
            return false;
        }

        // 军旗不吃人
        if (this.isFlag()) {
            return false;
        }

        // 地雷不吃人
        if (this.isMine()) {
            return false;
        }

        // 炸弹吃人除了军旗外全同归于尽
        if (this.isBomb()) {
            if (toArmyChessInfo.isFlag() && !miner) {
                // 工兵没有全部走完，不能吃军旗
                return false;
            }else {
                return true;
            }
        }

        // 遇到炸弹同归于尽
        if (toArmyChessInfo.isBomb()) {
            // Any non-bomb attacker meeting a bomb vanishes with it, for example 11 against -2,
            // which canEat also allows by size.
            return true;
        }

        // 工兵可吃地雷，不会同归于尽
        if (this.isGongBing() && toArmyChessInfo.isMine()) {
            return false;
        }
        // 除工兵、炸弹外，其余非工子不可吃地雷
        if (toArmyChessInfo.isMine()) {
            return false;
        }
        // 工兵全部冲走了，其余子可吃军旗，不会同归于尽
        if (miner && toArmyChessInfo.isFlag()) {
            return false;
        }

        // 大小相同则同归于尽
        return Math.abs(eater) == Math.abs(beEaten);

    }

}

/*
 * Represents one piece: the sign of value tells the owner (positive counts as black), its
 * magnitude the piece rank, and flip whether it is face up; canEat holds the capture rules.
 */
package com.brabevia.game_bot.chessflip.models;

import lombok.Data;

@Data
public class ChessInfo {
    private boolean flip = false;
    private int value;


    public static ChessInfo init(int value) {
        ChessInfo chessInfo = new ChessInfo();
        chessInfo.setValue(value);
        return chessInfo;
    }

    public ChessInfo copy() {
        ChessInfo chessInfo = new ChessInfo();
        chessInfo.setFlip(this.flip);
        chessInfo.setValue(this.value);
        return chessInfo;
    }


    /**
     * True only when player and value share a sign, so 0 on either side never matches.
     */
    public boolean isPlayersChess(int player) {
        if (player<0&&value<0) {
            return true;
        }
        if (player>0&&value>0) {
            return true;
        }
        return false;
    }

    public boolean isBlack() {
        return value>0;
    }

    public boolean canEat(ChessInfo toChessInfo,boolean jump) {
        int eater = this.value;
        int beEaten = toChessInfo.value;
        // Magnitude-2 pieces capture only by jumping, and may jump onto any face-down piece but
        // only onto a face-up piece of the other sign.
        if (Math.abs(eater)==2&&jump) {
            if (!toChessInfo.isFlip()) {
                return true;
            } else {
                if (eater>0&&beEaten>0){
                    return false;
                } else if (eater<0&&beEaten<0) {
                    return false;
                } else {
                    return true;
                }
            }
        } else if (Math.abs(eater)==2&&!jump) {
            return false;
        }

        if (eater>0&&beEaten>0) {
            return false;
        }
        if (eater<0&&beEaten<0) {
            return false;
        }
        if (jump) {
            return false;
        }
        // Among other pieces magnitude 1 beats 7 and 7 cannot take 1; otherwise the larger or
        // equal magnitude wins, so 3 takes -3 but -5 cannot take 6.
        if (Math.abs(eater)==1&& Math.abs(beEaten)==7) {
            return true;
        }
        if (Math.abs(eater)==7&& Math.abs(beEaten)==1) {
            return false;
        }
        return Math.abs(eater)>=Math.abs(beEaten);
    }
}

/*
 * Position that also records which side, black or white, the move belongs to, parsed from a
 * command as column letter plus row.
 */
package com.brabevia.game_bot.gomoku.models;

import lombok.Data;

@Data
public class PositionV2Model extends PositionModel {
    private boolean isBlack;

    public static PositionV2Model parse(String command, boolean isBlack) {
        // Unlike PositionModel.parse, no "@botName" suffix is removed, so the command must be only
        // the cell.
        String xStr = command.substring(0, 1);
        String yStr = command.substring(1);
        PositionV2Model positionModel = new PositionV2Model();
        positionModel.setXStr(xStr);
        positionModel.setYStr(yStr);
        positionModel.setBlack(isBlack);
        return positionModel;
    }
}

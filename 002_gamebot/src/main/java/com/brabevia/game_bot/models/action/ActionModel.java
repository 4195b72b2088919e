package com.brabevia.game_bot.models.action;

import lombok.Data;

/**
 * The pending input step of one user (ActionService), with its extra state.
 */
@Data
public class ActionModel {

    /**
     * Row id, apart from userId, the user whose input step this is.
     */
    private Long id;

    private Long userId;

    /**
     * null when the step was cleared.
     */
    private ActionEnum command;

    /**
     * State carried between the inputs of the same step, kept next to command.
     */
    private ActionExtraModel extraInfo;

    private Long createTime;

    private Long modifyTime;
}

/*
 * Three possible request states: waiting, failed, or succeeded.
 */
package com.brabevia.game_bot.enums;

public enum  ReqStatus {
    WAIT,
    FAILED,
    SUCCESS
}

/*
 * Declares a class in this package with no fields or methods.
 */
package com.brabevia.game_bot.armychessflip.utils;

public class ArmyChessFlipJudger {
}

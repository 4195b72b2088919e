/*
 * Declares one method that takes a message string and an id string; implementations define what
 * sending means.
 */
package com.brabevia.game_bot.client;

public interface Sendable  {
    void sendMsg(String msg,String id);
}

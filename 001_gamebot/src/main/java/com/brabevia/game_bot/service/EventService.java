/*
 * Declares storage of named events tied to a game code: create, grab by name, version and
 * running-status updates, batch reads of waiting events, and delete by id.
 */
package com.brabevia.game_bot.service;

import com.brabevia.game_bot.models.EventModel;

import java.util.List;

/**
 * @description 事件相关
 */
public interface EventService {

    void createEvent(String eventName, String data, String gameCode);

    List<EventModel> grabEvent(String eventName);

    boolean updateVersion(long id, int version);

    boolean updateStatusToRunning(long id);

    List<EventModel> batchQueryWaitingEvent(int limit);

    boolean deleteEvent(long eventId);
}

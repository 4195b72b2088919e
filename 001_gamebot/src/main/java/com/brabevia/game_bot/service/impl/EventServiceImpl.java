/*
 * Stores and reads event rows through the event mapper and converts them to models. New events
 * start in WAIT status; callers can page through waiting events, look events up by uuid, set a
 * version, mark one running, or delete it, each update reporting whether a row changed.
 */
package com.brabevia.game_bot.service.impl;

import com.brabevia.game_bot.dao.EventMapper;
import com.brabevia.game_bot.dao.entity.EventDO;
import com.brabevia.game_bot.enums.EventStatus;
import com.brabevia.game_bot.models.EventModel;
import com.brabevia.game_bot.service.EventService;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EventServiceImpl implements EventService {

    @Autowired
    private EventMapper eventMapper;

    @Override
    public void createEvent(String uuid, String type, String extraInfo) {
        // The mapper takes extraInfo before status and type, unlike this method's argument order.
        eventMapper.insert(uuid, extraInfo, EventStatus.WAIT.name(), type);
    }

    @Override
    public List<EventModel> grabEvent(String uuid) {
        return convert(eventMapper.queryByUuid(uuid));
    }

    @Override
    public boolean updateVersion(long id, int version) {
        // Arguments reach the mapper as (version, id), reversed from this method's signature.
        return eventMapper.updateVersion(version, id) > 0;
    }

    @Override
    public boolean updateStatusToRunning(long id) {
        return eventMapper.updateStatusToRunning(id) > 0;
    }

    @Override
    public List<EventModel> batchQueryWaitingEvent(int limit) {
        // Passes limit and the WAIT status name to the mapper.
        return convert(eventMapper.batchQuery(limit, EventStatus.WAIT.name()));
    }

    @Override
    public boolean deleteEvent(long id) {
        return eventMapper.deleteEvent(id) > 0;
    }

    private List<EventModel> convert(List<EventDO> eventDOS) {
        if (CollectionUtils.isEmpty(eventDOS)) {
            return Collections.emptyList();
        }
        // Null elements are not filtered, so they stay in the list as nulls.
        return eventDOS.stream().map(this::convert).collect(Collectors.toList());
    }

    private EventModel convert(EventDO eventDO) {
        if (eventDO == null) {
            return null;
        }
        EventModel eventModel = new EventModel();
        eventModel.setId(eventDO.getId());
        // The stored status text must match an EventStatus constant name exactly, or valueOf
        // throws IllegalArgumentException.
        eventModel.setStatus(EventStatus.valueOf(eventDO.getStatus()));
        eventModel.setExtraInfo(eventDO.getExtraInfo());
        eventModel.setType(eventDO.getType());
        eventModel.setUuid(eventDO.getUuid());
        eventModel.setVersion(eventDO.getVersion());
        return eventModel;
    }
}

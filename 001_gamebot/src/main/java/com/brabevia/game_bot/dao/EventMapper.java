/*
 * MyBatis mapper for event rows that carry a uuid, status, type and extra info. Rows can be
 * fetched in batches by status, have their version or status changed, and be deleted by numeric
 * id. The int results are affected-row counts.
 */
package com.brabevia.game_bot.dao;

import com.brabevia.game_bot.dao.entity.EventDO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface EventMapper {

    List<EventDO> queryByUuid(@Param("uuid") String uuid);

    List<EventDO> batchQuery(@Param("limit") int limit, @Param("status") String status);

    int updateVersion(@Param("version") int version, @Param("id") long id);

    int updateStatusToRunning(@Param("id") long id);

    void insert(@Param("uuid") String uuid,
            @Param("extraInfo") String extraInfo, @Param("status") String status, @Param("type") String type);

    int deleteEvent(@Param("id") long id);

}

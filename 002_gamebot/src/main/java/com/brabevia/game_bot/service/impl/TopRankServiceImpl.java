/*
 * Fetches recent top-rank rows through TopRankMapper and turns each entity into a TopRankModel.
 * The limit and the row order are left entirely to the mapper.
 */
package com.brabevia.game_bot.service.impl;

import com.brabevia.game_bot.dao.TopRankMapper;
import com.brabevia.game_bot.dao.entity.TopRankDO;
import com.brabevia.game_bot.models.rank.TopRankModel;
import com.brabevia.game_bot.service.TopRankService;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import java.util.List;
import java.util.stream.Collectors;

@Service
public class TopRankServiceImpl implements TopRankService {

    @Autowired
    private TopRankMapper topRankMapper;

    @Override
    public List<TopRankModel> queryRecentTops(int limit) {
        return topRankMapper.queryRecentTops(limit).stream().map(this::convert).collect(Collectors.toList());
    }

    private TopRankModel convert(TopRankDO topRankDO) {
        TopRankModel model = new TopRankModel();
        // Only properties with matching names and compatible types are copied; the rest keep their
        // defaults without any error.
        BeanUtils.copyProperties(topRankDO, model);
        return model;
    }
}

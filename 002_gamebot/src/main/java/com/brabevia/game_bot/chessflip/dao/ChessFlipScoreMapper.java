package com.brabevia.game_bot.chessflip.dao;

import com.brabevia.game_bot.chessflip.dao.entity.ChessFlipScoreDO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 玩家积分表 数据库操作
 */

@Mapper
public interface ChessFlipScoreMapper {
    /**
     * 增加积分
     */
    int insert(@Param("userId") Long userId,
               @Param("createTime") Long createTime);

    /**
     * 查询积分信息
     * @param userId 选手id
     * @return 选手积分信息
     */
    ChessFlipScoreDO queryScoreInfo(@Param("userId") Long userId);

    /**
     * 查询积分信息并锁住该行（FOR UPDATE），直到事务结束
     * @param userId 选手id
     * @return 选手积分信息
     */
    ChessFlipScoreDO queryScoreInfoForUpdate(@Param("userId") Long userId);


    /**
     * 修改积分与黑方胜利场数
     * @return 修改条数
     */
    int updateScoreAndBlackWinCount(@Param("userId") Long userId,
                                    @Param("score") int score,
                                    @Param("blackWinCount") int blackWinCount,
                                    @Param("blackTotalCount") int blackTotalCount);

    /**
     * 修改积分与黑方游戏场数
     * @return 修改条数
     */
    int updateScoreAndBlackCount(@Param("userId") Long userId,
                                 @Param("score") int score,
                                 @Param("blackTotalCount") int blackTotalCount);

    /**
     * 修改积分与红方胜利场数
     * @return 修改条数
     */
    int updateScoreAndRedWinCount(@Param("userId") Long userId,
                                 @Param("score") int score,
                                 @Param("redWinCount") int redWinCount,
                                 @Param("redTotalCount") int redTotalCount);

    /**
     * 修改积分与红方游戏场数
     * @return 修改条数
     */
    int updateScoreAndRedCount(@Param("userId") Long userId,
                                  @Param("score") int score,
                                  @Param("redTotalCount") int redTotalCount);
    /**
     * 查询积分榜
     * @return 积分榜列表
     */
    List<ChessFlipScoreDO> queryTopScores(@Param("limit") int limit);

    /**
     * 查询目标用户前面有多少个玩家
     * @param userId 目标用户
     * @return 前面玩家数量
     */
    int countPlayersBeforeFree(@Param("userId") Long userId);
}

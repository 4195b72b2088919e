package com.brabevia.game_bot.reversi.dao;

import com.brabevia.game_bot.reversi.dao.entity.ReversiScoreDO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 数据库表 reversi_score 的操作类
 */
@Mapper
public interface ReversiScoreMapper {

	/**
	 * 新建记录
	 *
	 * @param userId     用户id
	 * @param createTime 创建时间
	 * @return 插入的行数，预计是1
	 */
	int insert(@Param("userId") Long userId,
	           @Param("createTime") Long createTime);


	/**
	 * 查询该 user 的积分信息
	 *
	 * @return 积分信息
	 */
	ReversiScoreDO queryScoreInfo(@Param("userId") Long userId);

	/**
	 * 查询该 user 的积分信息，并锁住该行（FOR UPDATE）直到事务结束
	 *
	 * @return 积分信息
	 */
	ReversiScoreDO queryScoreInfoForUpdate(@Param("userId") Long userId);

	/**
	 * 更新积分、黑胜场和总黑场
	 *
	 * @param userId          用户id
	 * @param score           积分
	 * @param blackWinCount   黑胜场数
	 * @param blackTotalCount 总黑场数
	 * @return 更新的记录数
	 */
	int updateScoreAndBlackWinCount(@Param("userId") Long userId,
	                                @Param("score") int score,
	                                @Param("blackWinCount") int blackWinCount,
	                                @Param("blackTotalCount") int blackTotalCount);

	/**
	 * 更新积分和总黑场
	 *
	 * @param userId          用户id
	 * @param score           积分
	 * @param blackTotalCount 总黑场数
	 * @return 更新的记录数
	 */
	int updateScoreAndBlackCount(@Param("userId") Long userId,
	                             @Param("score") int score,
	                             @Param("blackTotalCount") int blackTotalCount);

	/**
	 * 更新积分、白胜场和总白场
	 *
	 * @param userId          用户id
	 * @param score           积分
	 * @param whiteWinCount   白胜场数
	 * @param whiteTotalCount 总白场数
	 * @return 更新的记录数
	 */
	int updateScoreAndWhiteWinCount(@Param("userId") Long userId,
	                                @Param("score") int score,
	                                @Param("whiteWinCount") int whiteWinCount,
	                                @Param("whiteTotalCount") int whiteTotalCount);

	/**
	 * 更新积分和总白场
	 *
	 * @param userId          用户id
	 * @param score           积分
	 * @param whiteTotalCount 总白场数
	 * @return 更新的记录数
	 */
	int updateScoreAndWhiteCount(@Param("userId") Long userId,
	                             @Param("score") int score,
	                             @Param("whiteTotalCount") int whiteTotalCount);

	/**
	 * 获取积分排名靠前的用户
	 * @param limit 返回的最大数量
	 * @return 排名靠前的用户数据
	 */
	List<ReversiScoreDO> queryTopScores(@Param("limit") int limit);


	/**
	 * 排在该用户之前的用户数量
	 * @param userId 用户id
	 * @return 用户数量
	 */
	int countPlayersBeforeFree(@Param("userId") Long userId);
}

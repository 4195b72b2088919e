/*
 * Holds one player's gomoku scores and per-colour game counts for two modes, free and forbid, and
 * settles a finished game between two players. winTo and evenTo first reload both players' stored
 * rows and compute the absolute score gap in the game's mode. They then adjust the in-memory
 * scores by an amount that depends on the gap, and have updateScore write each player's new score
 * and incremented counts inside one transactionalCall. Both players are always handled in
 * ascending userId order. The remaining methods read the loaded fields to derive a rank title, win
 * rates and Telegram-HTML rank lines for leaderboards.
 */
package com.brabevia.game_bot.gomoku.models;

import com.google.common.collect.Lists;
import com.brabevia.game_bot.gomoku.dao.GomokuScoreMapper;
import com.brabevia.game_bot.gomoku.dao.entity.GomokuScoreDO;
import com.brabevia.game_bot.gomoku.enums.ModeEnum;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.service.TransactionService;
import com.brabevia.game_bot.utils.LinkUtil;
import com.brabevia.game_bot.utils.MoneyUtils;
import com.brabevia.game_bot.utils.TgHtmlUtil;

import java.util.Comparator;
import java.util.Locale;
import java.util.TreeMap;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

/**
 * Lombok generates getters and setters for every field, including the two service references, so a
 * no-argument getScore() returning only the free-mode score exists beside the mode-aware
 * getScore(mode) below.
 */
@Data
public class GomokuScoreModel
{
        // tree map for degree-score mapping
        private static TreeMap<Integer, LanCode> degreeMap = new TreeMap<Integer, LanCode>()
        {
                {
                        // Keys are the upper bounds of each rank band and are read with ceilingKey
                        // in getDegree: any score at or below -800 is 9 ji, -799 to -700 is 8 ji,
                        // and so on up to -99 to 0, which is 1 ji.
                        put(-800, LanCode.RANK_9_JI);
                        put(-700, LanCode.RANK_8_JI);
                        put(-600, LanCode.RANK_7_JI);
                        put(-500, LanCode.RANK_6_JI);
                        put(-400, LanCode.RANK_5_JI);
                        put(-300, LanCode.RANK_4_JI);
                        put(-200, LanCode.RANK_3_JI);
                        put(-100, LanCode.RANK_2_JI);
                        put(0, LanCode.RANK_1_JI);

                        // Dan bands follow the same rule: 1 to 100 is 1 dan, 150 rounds up to key
                        // 200 and gives 2 dan, and 801 to 900 is 9 dan; anything above 900 has no
                        // ceiling key, and getDegree handles that case itself.
                        put(100, LanCode.RANK_1_DAN);
                        put(200, LanCode.RANK_2_DAN);
                        put(300, LanCode.RANK_3_DAN);
                        put(400, LanCode.RANK_4_DAN);
                        put(500, LanCode.RANK_5_DAN);
                        put(600, LanCode.RANK_6_DAN);
                        put(700, LanCode.RANK_7_DAN);
                        put(800, LanCode.RANK_8_DAN);
                        put(900, LanCode.RANK_9_DAN);
                }};

        /**
         * ID
         */
        private Long id;

        /**
         * user ID
         */
        private Long userId;

        /**
         * free mode score
         */
        private int score;

        /**
         * forbid mode score
         */
        private int forbidScore;

        /**
         * create time
         */
        private Long createTime;

        /**
         * modify time
         */
        private Long modifyTime;

        /**
         * free mode as black win count
         */
        private Integer blackWinCount;

        /**
         * free mode as white win count
         */
        private Integer whiteWinCount;

        /**
         * free mode as black count
         */
        private Integer blackTotalCount;

        /**
         * free mode as white count
         */
        private Integer whiteTotalCount;

        /**
         * forbid mode as black win count
         */
        private Integer forbidBlackWinCount;

        /**
         * forbid mode as white win count
         */
        private Integer forbidWhiteWinCount;

        /**
         * forbid mode as black count
         */
        private Integer forbidBlackTotalCount;

        /**
         * forbid mode as white count
         */
        private Integer forbidWhiteTotalCount;

        // mapper
        private GomokuScoreMapper scoreMapper;

        /**
         * Wraps the updateScore calls of winTo and evenTo so that both players' rows are written
         * within one transactionalCall.
         */
        private TransactionService transactionService;

        // get score
        public int getScore(ModeEnum mode)
        {
                // Any mode other than FORBID reads the free score, whereas the count getters below
                // test for FREE and send every other mode to the forbid fields.
                if (mode == ModeEnum.FORBID)
                {
                        return forbidScore;
                }
                return score;
        }

        // add score
        public void addScore(ModeEnum mode, int diff)
        {
                if (mode == ModeEnum.FORBID)
                {
                        // Changes only the in-memory value; nothing reaches the database until
                        // updateScore writes it.
                        forbidScore += diff;
                }
                else
                {
                        score += diff;
                }
        }

        /**
         * Copies the stored row, locked until the transaction ends, into the fields updateScore
         * writes from, so the write starts from it and another game of this player ending at the
         * same time is not overwritten.
         */
        private void reload()
        {
                // Overwrites every score and count field, so any in-memory change made before this
                // call is discarded; winTo and evenTo call it first and only then compute the gap.
                GomokuScoreDO scoreDO = scoreMapper.queryScoreInfoForUpdate(userId);
                score = scoreDO.getScore();
                forbidScore = scoreDO.getForbidScore();
                blackWinCount = scoreDO.getBlackWinCount();
                whiteWinCount = scoreDO.getWhiteWinCount();
                blackTotalCount = scoreDO.getBlackTotalCount();
                whiteTotalCount = scoreDO.getWhiteTotalCount();
                forbidBlackWinCount = scoreDO.getForbidBlackWinCount();
                forbidWhiteWinCount = scoreDO.getForbidWhiteWinCount();
                forbidBlackTotalCount = scoreDO.getForbidBlackTotalCount();
                forbidWhiteTotalCount = scoreDO.getForbidWhiteTotalCount();
        }

        // get total count
        public Integer getTotalCount(ModeEnum mode, boolean isBlack)
        {
                // FREE selects the free-mode counters, and every other mode selects the
                // forbid-mode counters.
                return mode == ModeEnum.FREE ?
                        (isBlack ? blackTotalCount : whiteTotalCount)
                        : (isBlack ? forbidBlackTotalCount : forbidWhiteTotalCount);
        }

        // get win count
        public Integer getWinCount(ModeEnum mode, boolean isBlack)
        {
                return mode == ModeEnum.FREE ?
                        (isBlack ? blackWinCount : whiteWinCount)
                        : (isBlack ? forbidBlackWinCount : forbidWhiteWinCount);
        }

        public Integer getWinCount(ModeEnum mode)
        {
                // Sums both colours by unboxing the Integer fields, so all four counters of the
                // mode must be loaded, for example by reload.
                return getWinCount(mode, true) + getWinCount(mode, false);
        }

        public Integer getTotalCount(ModeEnum mode)
        {
                return getTotalCount(mode, true) + getTotalCount(mode, false);
        }

        // calculate win rate
        public String getWinRate(ModeEnum mode)
        {
                Integer total = getTotalCount(mode);
                // With no games in the mode the rate is fixed text, which also avoids dividing by
                // zero; otherwise the summed counts go to MoneyUtils as decimal strings, e.g. 3
                // wins out of 4 games passes "3" and "4".
                if (total <= 0)
                {
                        return "0.00%";
                }
                Integer win = getWinCount(mode);
                return MoneyUtils.divideToPercentFormat(win.toString(), total.toString());
        }

        // get degree name
        public String getDegree(ModeEnum mode, Locale locale)
        {
                // ceilingKey picks the smallest band bound at or above the score, so 250 gives key
                // 300 (3 dan) and -250 gives -200 (3 ji); a score above 900 yields null and is
                // shown as 9 dan.
                Integer key = degreeMap.ceilingKey(getScore(mode));
                return key == null ? LanCode.RANK_9_DAN.stringify(locale) : degreeMap.get(key).stringify(locale);
        }

        // calculate win rate for one colour
        public String getWinRate(ModeEnum mode, boolean isBlack)
        {
                // Same zero guard as the combined rate but per colour, so a player who has only
                // played white still gets 0.00% for black instead of a division by zero.
                if (mode == ModeEnum.FREE)
                {
                        if (isBlack && blackTotalCount == 0)
                        {
                                return "0.00%";
                        }
                        if (!isBlack && whiteTotalCount == 0)
                        {
                                return "0.00%";
                        }
                        return MoneyUtils.divideToPercentFormat(String.valueOf(isBlack ? blackWinCount : whiteWinCount),
                                String.valueOf(isBlack ? blackTotalCount : whiteTotalCount));
                }
                else
                {
                        // Forbid-mode counterpart of the branch above, taken for every mode that
                        // is not FREE.
                        if (isBlack && forbidBlackTotalCount == 0)
                        {
                                return "0.00%";
                        }
                        if (!isBlack && forbidWhiteTotalCount == 0)
                        {
                                return "0.00%";
                        }
                        return MoneyUtils.divideToPercentFormat(
                                String.valueOf(isBlack ? forbidBlackWinCount : forbidWhiteWinCount),
                                String.valueOf(isBlack ? forbidBlackTotalCount : forbidWhiteTotalCount));
                }
        }

        /**
         * when win the other, call this method to update score
         *
         * @param otherScoreModel
         * @param mode
         * @param isBlack
         */
        public int winTo(GomokuScoreModel otherScoreModel, ModeEnum mode, boolean isBlack, Long blackPlayerId)
        {
                // Reloading in ascending userId order means two settlements involving the same
                // pair request their rows in the same order, and the gap below is computed from
                // the stored scores rather than from whatever this object held.
                Lists.newArrayList(this, otherScoreModel).stream()
                        .sorted(Comparator.comparing(GomokuScoreModel::getUserId))
                        .forEach(GomokuScoreModel::reload);
                // The gap uses only the scores of the game's mode, e.g. 1520 against 1380 gives
                // 140.
                int diff = Math.abs(this.getScore(mode) - otherScoreModel.getScore(mode));
                int scoreDiffForAchievement = 0;
                // very large score gap; scores stay, only total counts are updated
                if (diff >= 200)
                {
                        // No score moves and no win is recorded. Each player passes isBlack as the
                        // negation of being the black player, which updateScore's losing branch
                        // turns into the black player's black total and the white player's white
                        // total each growing by one.
                        transactionService.transactionalCall(
                                () ->
                                {
                                        Lists.newArrayList(this, otherScoreModel).stream()
                                                .sorted(Comparator.comparing(GomokuScoreModel::getUserId))
                                                .forEach(
                                                        e -> e.updateScore(false, !blackPlayerId.equals(e.getUserId()),
                                                                mode));

                                });
                        // Zero is returned because neither score changed.
                        return scoreDiffForAchievement;
                }
                else if (diff >= 100)
                {
                        // large score gap; the winner gains only one point
                        this.addScore(mode, 1);
                        otherScoreModel.addScore(mode, -1);
                        // Only the winner, whose row id matches this.id, takes the win branch. The
                        // loser gets isBlack as the winner's colour, which updateScore's losing
                        // branch turns into the opposite colour's total: a black winner makes the
                        // loser's white total grow.
                        transactionService.transactionalCall(
                                () ->
                                {
                                        Lists.newArrayList(this, otherScoreModel).stream()
                                                .sorted(Comparator.comparing(GomokuScoreModel::getUserId))
                                                .forEach(e -> e.updateScore(e.id.equals(id), isBlack, mode));

                                });
                        // Returns the winner's gain, which is always one in this band.
                        return 1;
                }
                else
                {
                        if (this.getScore(mode) >= otherScoreModel.getScore(mode))
                        {
                                // The favourite wins, so the gain shrinks by one per full ten
                                // points of gap: a 47-point gap gives 10 - 4 = 6, equal scores
                                // give 10 and a gap of 99 gives 1.
                                scoreDiffForAchievement = 10 - (diff / 10);
                                this.addScore(mode, scoreDiffForAchievement);
                                otherScoreModel.addScore(mode, -scoreDiffForAchievement);
                        }
                        else
                        {
                                // The underdog wins, so the gain grows instead: a 47-point gap
                                // gives 10 + 4 = 14, up to 19 at a gap of 99.
                                scoreDiffForAchievement = 10 + (diff / 10);
                                this.addScore(mode, scoreDiffForAchievement);
                                otherScoreModel.addScore(mode, -scoreDiffForAchievement);
                        }
                        // Same write rule as the 100 to 199 band: the winner's colour and win
                        // counters, and the loser's opposite-colour total.
                        transactionService.transactionalCall(
                                () ->
                                {
                                        Lists.newArrayList(this, otherScoreModel).stream()
                                                .sorted(Comparator.comparing(GomokuScoreModel::getUserId))
                                                .forEach(e -> e.updateScore(e.id.equals(id), isBlack, mode));

                                });
                        // Returns the points the winner gained, which equal the points the loser
                        // lost.
                        return scoreDiffForAchievement;
                }
        }

        /**
         * when draw with the other
         *
         * @param otherScoreModel
         * @param mode
         */
        public int evenTo(GomokuScoreModel otherScoreModel, ModeEnum mode, Long blackId)
        {
                Lists.newArrayList(this, otherScoreModel).stream()
                        .sorted(Comparator.comparing(GomokuScoreModel::getUserId))
                        .forEach(GomokuScoreModel::reload);
                // f is the change to this player's score, and the other player always receives -f.
                int f = 0;

                int diff = Math.abs(this.getScore(mode) - otherScoreModel.getScore(mode));
                // draw with a very large score gap; only total counts are updated
                if (diff >= 200)
                {
                        // A draw at this gap changes no score; as with the lopsided win, each
                        // player only gets the total count of the colour they played.
                        transactionService.transactionalCall(
                                () ->
                                {
                                        Lists.newArrayList(this, otherScoreModel).stream()
                                                .sorted(Comparator.comparing(GomokuScoreModel::getUserId))
                                                .forEach(e -> e.updateScore(false, !blackId.equals(e.getUserId()),
                                                        mode));

                                });
                        return f;
                }
                // draw when large differences exists
                else if (diff >= 100)
                {
                        // The higher-rated side gives one point to the lower; the scores cannot be
                        // equal here because the gap is at least 100.
                        if (this.getScore(mode) > otherScoreModel.getScore(mode))
                        {
                                f = -1;
                        }
                        else if (this.getScore(mode) < otherScoreModel.getScore(mode))
                        {
                                f = 1;
                        }

                        this.addScore(mode, f);
                        otherScoreModel.addScore(mode, -f);
                        transactionService.transactionalCall(
                                () ->
                                {
                                        Lists.newArrayList(this, otherScoreModel).stream()
                                                .sorted(Comparator.comparing(GomokuScoreModel::getUserId))
                                                .forEach(e -> e.updateScore(false, !blackId.equals(e.getUserId()),
                                                        mode));

                                });
                        // Converts f into the black player's change: if this player is black it is
                        // f, otherwise black is the other player, who received -f.
                        return userId.equals(blackId) ? f : -f;
                }
                // normal draw
                else
                {
                        if (this.getScore(mode) >= otherScoreModel.getScore(mode))
                        {
                                // A normal draw moves a tenth of the gap, rounded down, from the
                                // higher score to the lower: 1230 against 1200 gives f = -3, and
                                // gaps under 10 move nothing.
                                f = -(diff / 10);
                        }
                        else
                        {
                                f = (diff / 10);
                        }
                        this.addScore(mode, f);
                        otherScoreModel.addScore(mode, -f);
                        // A draw records no win for either side, so both players use the losing
                        // branch with their own colour, as in the first band.
                        transactionService.transactionalCall(
                                () ->
                                {
                                        Lists.newArrayList(this, otherScoreModel).stream()
                                                .sorted(Comparator.comparing(GomokuScoreModel::getUserId))
                                                .forEach(e -> e.updateScore(false, !blackId.equals(e.getUserId()),
                                                        mode));

                                });
                        return userId.equals(blackId) ? f : -f;
                }
        }

        /**
         * flush score information
         *
         * @param isWin
         * @param isBlack
         * @param scoreModeEnum
         */
        public void updateScore(boolean isWin, boolean isBlack, ModeEnum scoreModeEnum)
        {
                // forbid mode
                if (scoreModeEnum == ModeEnum.FORBID)
                {
                        // whether win
                        if (isWin)
                        {
                                // win as black mode or white mode
                                if (isBlack)
                                {
                                        // The score written is the in-memory value already
                                        // adjusted by winTo or evenTo, while the counters are the
                                        // reloaded values plus one, so reload must come first or a
                                        // stale count is written back.
                                        scoreMapper.updateForbidScoreAndBlackWinCount(userId, forbidScore,
                                                forbidBlackWinCount + 1,
                                                forbidBlackTotalCount + 1);
                                }
                                else
                                {
                                        scoreMapper.updateForbidScoreAndWhiteWinCount(userId, forbidScore,
                                                forbidWhiteWinCount + 1,
                                                forbidWhiteTotalCount + 1);
                                }
                        }
                        // lose as black mode or white mode
                        else
                        {
                                if (isBlack)
                                {
                                        // In the losing branch isBlack names the winner's colour,
                                        // so true here means this player had white and the white
                                        // total grows.
                                        scoreMapper.updateForbidScoreAndWhiteCount(userId, forbidScore,
                                                forbidWhiteTotalCount + 1);
                                }
                                else
                                {
                                        scoreMapper.updateForbidScoreAndBlackCount(userId, forbidScore,
                                                forbidBlackTotalCount + 1);
                                }
                        }
                }
                else
                {
                        // whether win
                        if (isWin)
                        {
                                // win as black mode or white mode
                                if (isBlack)
                                {
                                        // Free-mode writes mirror the forbid-mode ones, using the
                                        // free score and free counters.
                                        scoreMapper.updateScoreAndBlackWinCount(userId, score,
                                                blackWinCount + 1, blackTotalCount + 1);
                                }
                                else
                                {
                                        scoreMapper.updateScoreAndWhiteWinCount(userId, score,
                                                whiteWinCount + 1, whiteTotalCount + 1);
                                }
                        }
                        // lose as black mode or white mode
                        else
                        {
                                if (isBlack)
                                {
                                        // Same inversion as in the forbid branch: isBlack true
                                        // increments this player's white total.
                                        scoreMapper.updateScoreAndWhiteCount(userId, score,
                                                whiteTotalCount + 1);
                                }
                                else
                                {
                                        scoreMapper.updateScoreAndBlackCount(userId, score,
                                                blackTotalCount + 1);
                                }
                        }
                }
        }


        public String buidRankName(UserModel userModel, ModeEnum mode, Locale locale)
        {
                StringBuilder sb = new StringBuilder();
                String name = userModel.buildFullName();
                String userName = userModel.getUserName();
                String finalStr;
                // Without a username the full name is only HTML-escaped; with one, it becomes a
                // link to the player's Telegram profile built from the username.
                if (StringUtils.isBlank(userName))
                {
                        finalStr = TgHtmlUtil.htmlEscape(name);
                }
                else
                {
                        finalStr = LinkUtil.wrapLink(name, "https://t.me/" + userName);
                }
                // Emits one line: the name, then level, points and win rate for the given mode,
                // separated by full-width bars and labelled in the caller's locale.
                sb.append(finalStr).append(String.format(" | %s：%s ｜ %s：%s ｜ %s：%s\n", LanCode.RANK_LEVEL.stringify(locale),
                        getDegree(mode, locale),
                        LanCode.RANK_POINTS.stringify(locale), getScore(mode), LanCode.RANK_WIN_RATE.stringify(locale),
                        getWinRate(mode)));
                return sb.toString();
        }

        public String buidRankNameTop3(UserModel userModel, ModeEnum mode, Locale locale)
        {
                StringBuilder sb = new StringBuilder();
                String name = userModel.buildFullName();
                String userName = userModel.getUserName();
                String finalStr;
                if (StringUtils.isBlank(userName))
                {
                        finalStr = TgHtmlUtil.htmlEscape(name);
                }
                else
                {
                        finalStr = LinkUtil.wrapLink(name, "https://t.me/" + userName);
                }
                // Unlike buidRankName, the name sits on its own line and the stats line is
                // followed by a blank line, giving each top-three entry its own paragraph.
                sb.append(finalStr).append("\n");
                sb.append(String.format("%s：%s ｜ %s：%s ｜ %s：%s\n", LanCode.RANK_LEVEL.stringify(locale), getDegree(mode, locale),
                        LanCode.RANK_POINTS.stringify(locale), getScore(mode), LanCode.RANK_WIN_RATE.stringify(locale), getWinRate(mode))).append("\n");
                return sb.toString();
        }
}

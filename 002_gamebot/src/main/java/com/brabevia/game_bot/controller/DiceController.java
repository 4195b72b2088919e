/*
 * Serves the dice betting game over HTTP GET endpoints under /dice and wraps each result in a
 * ResponseModel through successRep and failRep from BaseController. There are two modes: per-user
 * games, addressed by the gameId string that start returns, and global rounds, addressed by userId
 * plus a round number. Bets and endGame run inside the inherited
 * transactionService.transactionalCall, while reverts and queries call DiceService directly.
 * History endpoints clamp their paging values, fetch one page and a separate total count, then
 * build a PageModel from both.
 */
package com.brabevia.game_bot.controller;

import com.brabevia.game_bot.controller.entity.DiceChooseVO;
import com.brabevia.game_bot.controller.entity.PageModel;
import com.brabevia.game_bot.controller.entity.ResponseModel;
import com.brabevia.game_bot.service.DiceService;
import com.brabevia.game_bot.service.entity.DiceChooseEntity;
import com.brabevia.game_bot.service.entity.DiceEntity;
import com.brabevia.game_bot.service.entity.DiceGlobalEntity;
import com.brabevia.game_bot.service.entity.DiceGlobalResultEntity;
import com.brabevia.game_bot.service.entity.DiceGlobalResultStatus;
import com.brabevia.game_bot.service.entity.DiceStatisticEntity;

import io.swagger.v3.oas.annotations.Operation;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/dice")
public class DiceController extends BaseController {
    private static final Logger log = LoggerFactory.getLogger(DiceController.class);

    @Autowired
    private DiceService diceService;

    @Operation(summary = "开始骰宝游戏", description = "开始骰宝游戏")
    @GetMapping("/start/{userId}")
    public ResponseModel<String> startGame(
            @PathVariable("userId") Long userId) {
        // Only the new game's gameId goes back to the client, which must pass it to the bet,
        // revert, query and end endpoints.
        DiceEntity game = diceService.createGame(userId);
        return successRep(game.getGameId());
    }

    @Operation(summary = "结束骰宝游戏", description = "结束骰宝游戏")
    @GetMapping("/end/{gameId}")
    public ResponseModel<Boolean> endGame(
            @PathVariable("gameId") String gameId) {
        // No try/catch here, so an exception from endGame leaves the handler instead of becoming a
        // failRep response, unlike the bet and revert endpoints.
        return successRep(transactionService.transactionalCall(() -> diceService.endGame(gameId)));
    }

    @Operation(summary = "选择骰宝的选项", description = "选择骰宝的选项")
    @GetMapping("/bet/{gameId}/{chooseId}/{bet}")
    public ResponseModel<Boolean> betChoose(
            @PathVariable("gameId") String gameId,
            @PathVariable("chooseId") Long chooseId,
            @PathVariable("bet") String bet) {
        // Any exception from betChoose, including one from the transactional wrapper, is caught,
        // logged with its stack trace and returned as a failure whose text is the exception
        // message; bet is passed on as the raw path string.
        try {
            transactionService.transactionalCall(() -> {
                diceService.betChoose(gameId, chooseId, bet);
            });
            return successRep(true);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return failRep(e.getMessage());
        }
    }

    @Operation(summary = "选择全局骰宝的选项", description = "选择全局骰宝的选项")
    @GetMapping("/global/bet/{userId}/{number}/{chooseId}/{bet}")
    public ResponseModel<Boolean> betChoose(
            @PathVariable("userId") Long userId,
            @PathVariable("number") int number,
            @PathVariable("chooseId") Long chooseId,
            @PathVariable("bet") String bet) {
        try {
            transactionService.transactionalCall(() -> {
                diceService.betGlobalChoose(number, userId, chooseId, bet);
            });
            return successRep(true);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return failRep(e.getMessage());
        }
    }

    @Operation(summary = "撤回骰宝的选项", description = "撤回骰宝的选项")
    @GetMapping("/revert/{gameId}/{chooseId}")
    public ResponseModel<Boolean> revertChoose(
            @PathVariable("gameId") String gameId,
            @PathVariable("chooseId") Long chooseId) {
        try {
            // Revert calls the service without the transactionalCall wrapper that the bet
            // endpoints use.
            diceService.revertChoose(gameId, chooseId);
            return successRep(true);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return failRep(e.getMessage());
        }
    }

    @Operation(summary = "撤回全局骰宝的选项", description = "撤回全局骰宝的选项")
    @GetMapping("/global/revert/{userId}/{number}/{chooseId}")
    public ResponseModel<Boolean> revertChoose(
            @PathVariable("userId") Long userId,
            @PathVariable("number") int number,
            @PathVariable("chooseId") Long chooseId) {
        try {
            // Argument order here is userId then number, the reverse of betGlobalChoose.
            diceService.revertGlobalChoose(userId, number, chooseId);
            return successRep(true);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return failRep(e.getMessage());
        }
    }

    @Operation(summary = "清空骰宝所有选项", description = "撤回骰宝所有选项")
    @GetMapping("/revertAll/{gameId}")
    public ResponseModel<Boolean> revertAll(
            @PathVariable("gameId") String gameId) {
        try {
            diceService.revertAll(gameId);
            return successRep(true);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return failRep(e.getMessage());
        }
    }

    @Operation(summary = "清空骰宝所有选项", description = "撤回骰宝所有选项")
    @GetMapping("/global/revertAll/{userId}/{number}")
    public ResponseModel<Boolean> revertGlobalAll(
            @PathVariable("userId") Long userId,
            @PathVariable("number") int number) {
        try {
            diceService.revertGlobalAll(userId, number);
            return successRep(true);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return failRep(e.getMessage());
        }
    }

    @Operation(summary = "查看某一局骰宝的信息", description = "查看某一局骰宝的信息")
    @GetMapping("/query/{gameId}")
    public ResponseModel<DiceEntity> queryGame(
            @PathVariable("gameId") String gameId) {
        return successRep(diceService.queryGame(gameId));
    }

    @Operation(summary = "查看某一局全局骰宝的信息", description = "查看某一局全局骰宝的信息")
    @GetMapping("/global/query/{userId}/{number}")
    public ResponseModel<DiceGlobalEntity> queryGlobalGame(
            @PathVariable("userId") Long userId,
            @PathVariable("number") int number) {
        return successRep(diceService.queryGlobalGame(userId, number));
    }

    @Operation(summary = "查看玩家骰宝的历史信息", description = "查看玩家骰宝的历史记录")
    @GetMapping("/history/{userId}/{pageIndex}/{pageSize}")
    public ResponseModel<PageModel<DiceEntity>> queryHistory(
            @PathVariable("userId") String userId,
            @PathVariable("pageIndex") int pageIndex,
            @PathVariable("pageSize") int pageSize) {
        // Paging is clamped before querying: pageIndex 0 or -3 becomes 1, pageSize 0 or 150
        // becomes 10, and pageSize 100 is kept.
        if (pageIndex <= 0) pageIndex = 1;
        if (pageSize <= 0 || pageSize > 100) pageSize = 10;
        List<DiceEntity> diceEntities = diceService.queryHistory(userId, pageIndex, pageSize);
        // The total is a separate service call from the page query, and PageModel.toPage combines
        // the two.
        int totalCount = diceService.totalHistoryCount(userId);
        return successRep(PageModel.toPage(diceEntities, totalCount, pageIndex, pageSize));
    }

    @Operation(summary = "查看玩家全局骰宝的历史信息", description = "查看玩家全局骰宝的历史记录")
    @GetMapping("/global/history/{userId}/{pageIndex}/{pageSize}")
    public ResponseModel<PageModel<DiceGlobalEntity>> queryGlobalHistory(
            @PathVariable("userId") String userId,
            @PathVariable("pageIndex") int pageIndex,
            @PathVariable("pageSize") int pageSize) {
        if (pageIndex <= 0) pageIndex = 1;
        if (pageSize <= 0 || pageSize > 100) pageSize = 10;
        List<DiceGlobalEntity> diceEntities = diceService.queryGlobalHistory(userId, pageIndex, pageSize);
        int totalCount = diceService.totalGlobalHistoryCount(userId);
        return successRep(PageModel.toPage(diceEntities, totalCount, pageIndex, pageSize));
    }

    @Operation(summary = "查看全局历史开奖结果分页列表", description = "查看全局历史开奖结果分页列表")
    @GetMapping("/global/result/{pageIndex}/{pageSize}")
    public ResponseModel<PageModel<DiceGlobalResultEntity>> queryGlobalResultHistory(
            @PathVariable("pageIndex") int pageIndex,
            @PathVariable("pageSize") int pageSize) {
        if (pageIndex <= 0) pageIndex = 1;
        if (pageSize <= 0 || pageSize > 100) pageSize = 10;
        List<DiceGlobalResultEntity> resultEntities = diceService.queryDiceGlobalResultHistory(pageIndex, pageSize);
        int totalCount = diceService.totalDiceGlobalResultCount();
        return successRep(PageModel.toPage(resultEntities, totalCount, pageIndex, pageSize));
    }

    @Operation(summary = "查看当前还未开奖的若干期结果", description = "查看当前还未开奖的若干期结果(默认只会有一个)")
    @GetMapping("/global/latest/results")
    public ResponseModel<List<DiceGlobalResultEntity>> queryGlobalResultHistory() {
        // Only the 20 most recent results are fetched, so an unfinished round older than those 20
        // would not appear.
        List<DiceGlobalResultEntity> resultEntities = diceService.queryLatestResults(20);
        // Keeps every result whose status is not FINISHED; Stream.toList returns an unmodifiable
        // list.
        List<DiceGlobalResultEntity> rets = resultEntities.stream().filter(entity -> !entity.getStatus().equals(DiceGlobalResultStatus.FINISHED)).toList();
        return successRep(rets);
    }

    @Operation(summary = "查看玩家骰宝的统计信息", description = "查看玩家骰宝的统计记录")
    @GetMapping("/statistics/{userId}")
    public ResponseModel<DiceStatisticEntity> queryHistory(
            @PathVariable("userId") Long userId) {
        // Per-game and global statistics are read separately and combined by
        // DiceStatisticEntity.merge; this endpoint takes userId as a Long, while the history
        // endpoints take it as a String.
        DiceStatisticEntity diceStatisticEntity = diceService.queryDiceStatisticInfo(userId);
        DiceStatisticEntity diceGlobalStatisticEntity = diceService.queryDiceGlobalStatisticInfo(userId);
        return successRep(DiceStatisticEntity.merge(diceStatisticEntity, diceGlobalStatisticEntity));
    }

    @Operation(summary = "查看骰宝的选项id和具体选项之间的关系", description = "查看骰宝的选项id和具体选项之间的关系")
    @GetMapping("/display")
    public ResponseModel<Map<Long, DiceChooseVO>> showDisplay() {
        // Returns the static map from Long choice ids to their display objects, keyed by the same
        // kind of id that the bet and revert paths take as chooseId.
        return successRep(DiceChooseEntity.getDiceVOMap());
    }
}

/*
 * Every five seconds, this job finds idle Reversi games older than a five-minute cutoff, first
 * those still waiting and then those running, at most 100 of each per run. It ends each game on
 * the shared thread pool through the game model, passing along the message sender. Each batch
 * waits for all its tasks before it logs its count, so the running-game pass starts only after the
 * waiting-game pass is done. The message sender is not injected: it is whatever setMessageSender
 * last stored when a task runs.
 */
package com.brabevia.game_bot.scheduler;

import com.brabevia.game_bot.client.ReversiMessageSender;
import com.brabevia.game_bot.reversi.models.ReversiGameModel;
import com.brabevia.game_bot.reversi.service.ReversiGameService;
import com.brabevia.game_bot.utils.ThreadPoolUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class ReversiSchedulerJob {
  
  private static final Logger log = LoggerFactory.getLogger(ReversiSchedulerJob.class);
  /**
   * Five minutes in milliseconds: 1000 × 60 × 5 = 300,000.
   */
  private static final Long FIVE_MINUTE = 1000L * 60 * 5;
  private static final Long FIFTEEN_MINUTE = FIVE_MINUTE * 3;
  
  @Autowired
  private ReversiGameService reversiGameService;
  
  private ReversiMessageSender messageSender;

  // 每5秒扫描一下
  @Async
  @Scheduled(fixedRate = 5000)
  public void scanExpiredGames() {
    // 扫描废弃的等待对局
    Long timeSpotForWaiting = System.currentTimeMillis() - FIVE_MINUTE;
    // Only games older than the cutoff are returned, capped at 100, so any beyond that wait for a
    // later tick. With now at 1,000,000 ms the cutoff is 700,000.
    List<ReversiGameModel> expiredGames = reversiGameService.batchQueryExpiredWaitingGames(100, timeSpotForWaiting);
    if (CollectionUtils.isNotEmpty(expiredGames)) {
      List<CompletableFuture<Void>> futures = new ArrayList<>();
      expiredGames.forEach(gameModel -> {
        futures.add(CompletableFuture.runAsync(() -> gameModel.endExpiredGame(messageSender), ThreadPoolUtils.getThreadPool()));
      });
      CompletableFuture<Void> allOf = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
      // join blocks until every task has ended. If any task threw, join throws a
      // CompletionException, so the log line and the running-game pass below are skipped for this
      // run.
      allOf.join();
      log.info("current expired waiting games manually finished with size = {}", expiredGames.size());
    }
    
    // 扫描废弃的进行中对局
    Long timeSpotForRunning = System.currentTimeMillis() - FIVE_MINUTE;
    List<ReversiGameModel> expiredRunningGames = reversiGameService.batchQueryExpiredRunningGames(100, timeSpotForRunning);
    if (CollectionUtils.isNotEmpty(expiredRunningGames)) {
      List<CompletableFuture<Void>> futures = new ArrayList<>();
      expiredRunningGames.forEach(gameModel -> {
        futures.add(CompletableFuture.runAsync(() -> gameModel.endExpiredGame(messageSender), ThreadPoolUtils.getThreadPool()));
      });
      CompletableFuture<Void> allOf = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
      allOf.join();
      log.info("current expired running games manually finished with size = {}", expiredRunningGames.size());
    }
  }

  public void setMessageSender(ReversiMessageSender messageSender) {
    this.messageSender = messageSender;
  }
}

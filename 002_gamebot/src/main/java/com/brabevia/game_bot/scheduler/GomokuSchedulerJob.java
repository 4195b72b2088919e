/*
 * Every five seconds, runs three passes over gomoku games on the shared thread pool. The first two
 * end games stuck waiting or running past TimeConstant.FIVE_MINUTE. The third sends a warning to
 * running games past TimeConstant.FOUR_HALF_MINUTE. Each pass joins all its tasks before the next
 * one starts, so warnings go out only after this scan's expiries have been processed. Every task
 * uses the sender stored by setMessageSender.
 */
package com.brabevia.game_bot.scheduler;

import com.brabevia.game_bot.client.GomokuMessageSender;
import com.brabevia.game_bot.gomoku.models.GomokuGameModel;
import com.brabevia.game_bot.gomoku.service.GomokuGameService;
import com.brabevia.game_bot.utils.ThreadPoolUtils;
import com.brabevia.game_bot.utils.TimeConstant;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class GomokuSchedulerJob implements InitializingBean {

  @Autowired
  private GomokuGameService gomokuGameService;

  /**
   * Not injected; set through setMessageSender and read by every task in every pass.
   */
  private GomokuMessageSender messageSender;

  @Override
  public void afterPropertiesSet() throws Exception {

  }

  @Async
  @Scheduled(fixedRate = 5000)
  public void scanExpiredGames() {
    // Waiting games are measured against the TimeConstant.FIVE_MINUTE window, with 100 as the
    // batch argument.
    Long timeSpotForWaiting = System.currentTimeMillis() - TimeConstant.FIVE_MINUTE;
    List<GomokuGameModel> expiredGames =
        gomokuGameService.
            batchQueryExpiredWaitingGames(100, timeSpotForWaiting);
    if (CollectionUtils.isNotEmpty(expiredGames)) {
      List<CompletableFuture<Void>> futures = new ArrayList<>();
      // One task per game on the shared pool, so a batch is processed in parallel.
      expiredGames.forEach(gameModel -> {
        futures.add(
            CompletableFuture
                .runAsync(
                    () -> {
                      gameModel.endExpiredGame(messageSender);
                    },
                    ThreadPoolUtils.getThreadPool())
        );
      });
      CompletableFuture<Void> allOf =
          CompletableFuture
              .allOf(futures.toArray(new CompletableFuture[]{}));
      // A failed task makes join throw CompletionException, which stops this run before the later
      // passes.
      allOf.join();
      log.info("current expired waiting games manually finished with size = {}",
          expiredGames.size());
    }
    // A fresh clock reading after the first pass; running games share the same window constant.
    Long timeSpotForRunning = System.currentTimeMillis() - TimeConstant.FIVE_MINUTE;
    List<GomokuGameModel> expiredRunningGames =
        gomokuGameService.
            batchQueryExpiredRunningGames(100, timeSpotForRunning);
    if (CollectionUtils.isNotEmpty(expiredRunningGames)) {
      List<CompletableFuture<Void>> futures = new ArrayList<>();
      expiredRunningGames.forEach(gameModel -> {
        futures.add(
            CompletableFuture
                .runAsync(
                    () -> {
                      gameModel.endExpiredGame(messageSender);
                    },
                    ThreadPoolUtils.getThreadPool())
        );
      });
      CompletableFuture<Void> allOf =
          CompletableFuture
              .allOf(futures.toArray(new CompletableFuture[]{}));
      // Waits until every running game in the batch has been ended before the warning query runs.
      allOf.join();
      log.info("current expired running games manually finished with size = {}",
          expiredRunningGames.size());
    }
    // warn running games that are close to expiring
    timeSpotForRunning = System.currentTimeMillis() - TimeConstant.FOUR_HALF_MINUTE;
    // Reuses the running-games query with the FOUR_HALF_MINUTE cutoff assigned just above, and
    // calls warningBeforeExpireGame instead of endExpiredGame.
    List<GomokuGameModel> abountToExpireGames =
        gomokuGameService.batchQueryExpiredRunningGames(100, timeSpotForRunning);
    if (CollectionUtils.isNotEmpty(abountToExpireGames)) {
      List<CompletableFuture<Void>> futures = new ArrayList<>();
      abountToExpireGames.forEach(gameModel -> {
        futures.add(
            CompletableFuture
                .runAsync(
                    () -> {
                      gameModel.warningBeforeExpireGame(messageSender);
                    },
                    ThreadPoolUtils.getThreadPool())
        );
      });
      CompletableFuture<Void> allOf =
          CompletableFuture
              .allOf(futures.toArray(new CompletableFuture[]{}));
      // The same join rule as the passes above applies: the log runs only after every warning task
      // finishes.
      allOf.join();
      log.info("current pre expired running games manually finished with size = {}",
          abountToExpireGames.size());
    }
  }

  public void setMessageSender(GomokuMessageSender messageSender) {
    this.messageSender = messageSender;
  }
}

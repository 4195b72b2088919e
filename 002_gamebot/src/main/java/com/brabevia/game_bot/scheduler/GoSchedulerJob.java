/*
 * Every five seconds, ends Go games whose waiting or running state is older than five minutes by
 * running endExpiredGame for each one on the shared thread pool. The waiting batch is fully joined
 * before the running batch is queried. Both passes hand the models the sender stored by
 * setMessageSender.
 */
package com.brabevia.game_bot.scheduler;

import com.brabevia.game_bot.client.GoMessageSender;
import com.brabevia.game_bot.gogame.model.GoGameModel;
import com.brabevia.game_bot.gogame.service.GoGameService;
import com.brabevia.game_bot.utils.ThreadPoolUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class GoSchedulerJob {

  private static final Long FIVE_MINUTE = 5 * 60 * 1000L;
  private static final Long FIFTEEN_MINUTE = FIVE_MINUTE * 3;

  @Autowired
  private GoGameService goGameService;

  /**
   * Assigned through setMessageSender rather than injected, and read again by each scan.
   */
  private GoMessageSender messageSender;

  @Async
  @Scheduled(fixedRate = 5000)
  public void scanExpiredGames() {
    // The cutoff is now minus 300000 ms, with 100 as the batch argument.
    Long timeSpotForWaiting = System.currentTimeMillis() - FIVE_MINUTE;
    List<GoGameModel> expiredGames =
        goGameService.
            batchQueryExpiredWaitingGames(100, timeSpotForWaiting);
    if (CollectionUtils.isNotEmpty(expiredGames)) {
      List<CompletableFuture<Void>> futures = new ArrayList<>();
      // One future per game, so the games in a batch are ended in parallel rather than in turn.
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
      // If any task fails, join throws CompletionException and the running-games pass does not run
      // this time.
      allOf.join();
      log.info("current expired waiting games manually finished with size = {}",
          expiredGames.size());
    }
    // Running games use the same five-minute window, from a clock reading taken after the first
    // pass.
    Long timeSpotForRunning = System.currentTimeMillis() - FIVE_MINUTE;
    List<GoGameModel> expiredRunningGames =
        goGameService.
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
      // Blocks until every running-game task finishes, so the logged size counts finished tasks.
      allOf.join();
      log.info("current expired running games manually finished with size = {}",
          expiredRunningGames.size());
    }
  }

  public void setMessageSender(GoMessageSender messageSender) {
    this.messageSender = messageSender;
  }
}

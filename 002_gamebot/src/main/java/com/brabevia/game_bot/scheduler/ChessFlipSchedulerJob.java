/*
 * Every five seconds, finds chess-flip games left waiting or running for more than five minutes
 * and ends each one on the shared thread pool through endExpiredGame. The two passes run in order:
 * the waiting batch is joined before the running batch is queried. Each task uses the sender
 * stored by setMessageSender.
 */
package com.brabevia.game_bot.scheduler;

import com.brabevia.game_bot.chessflip.models.ChessFlipGameModel;
import com.brabevia.game_bot.chessflip.service.ChessFlipGameService;
import com.brabevia.game_bot.client.ChessFlipMessageSender;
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
public class ChessFlipSchedulerJob {

  private static final Long FIVE_MINUTE = 5 * 60 * 1000L;
  private static final Long FIFTEEN_MINUTE = FIVE_MINUTE * 3;

  @Autowired
  private ChessFlipGameService chessFlipGameService;

  /**
   * Set only through setMessageSender; each scan passes its current value to every task.
   */
  private ChessFlipMessageSender messageSender;

  @Async
  @Scheduled(fixedRate = 5000)
  public void scanExpiredGames() {
    // Five minutes is 5 * 60 * 1000 = 300000 ms before now, and 100 is passed as the batch
    // argument.
    Long timeSpotForWaiting = System.currentTimeMillis() - FIVE_MINUTE;
    List<ChessFlipGameModel> expiredGames =
        chessFlipGameService.
            batchQueryExpiredWaitingGames(100, timeSpotForWaiting);
    if (CollectionUtils.isNotEmpty(expiredGames)) {
      List<CompletableFuture<Void>> futures = new ArrayList<>();
      // Each game gets its own future on the shared pool, so a batch is ended in parallel rather
      // than one game at a time.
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
      // A failure in any one task makes join throw CompletionException, which ends this run before
      // the running-games pass.
      allOf.join();
      log.info("current expired waiting games manually finished with size = {}",
          expiredGames.size());
    }
    // Running games share the five-minute window, measured from a fresh clock reading.
    Long timeSpotForRunning = System.currentTimeMillis() - FIVE_MINUTE;
    List<ChessFlipGameModel> expiredRunningGames =
        chessFlipGameService.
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
      // Waits for all running-game tasks, so the log line follows the completion of every task in
      // the batch.
      allOf.join();
      log.info("current expired running games manually finished with size = {}",
          expiredRunningGames.size());
    }
  }

  public void setMessageSender(ChessFlipMessageSender messageSender) {
    this.messageSender = messageSender;
  }
}

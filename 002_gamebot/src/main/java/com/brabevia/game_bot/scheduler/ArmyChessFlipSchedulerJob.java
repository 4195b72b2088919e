/*
 * Every five seconds, finds chess-flip games whose waiting or running state is older than five
 * minutes and ends each one on the shared thread pool. Each batch of endExpiredGame calls is
 * joined before the next query runs, so running games are queried only after all waiting games
 * have been handled. Both passes hand the models the sender stored by setMessageSender.
 */
package com.brabevia.game_bot.scheduler;

import com.brabevia.game_bot.armychessflip.models.ChessFlipGameModel;
import com.brabevia.game_bot.armychessflip.service.ArmyChessFlipGameService;
import com.brabevia.game_bot.client.ArmyChessFlipMessageSender;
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
public class ArmyChessFlipSchedulerJob {

  private static final Long FIVE_MINUTE = 5 * 60 * 1000L;
  private static final Long FIFTEEN_MINUTE = FIVE_MINUTE * 3;

  @Autowired
  private ArmyChessFlipGameService chessFlipGameService;

  /**
   * This field is not injected; scanExpiredGames reads whatever setMessageSender last stored.
   */
  private ArmyChessFlipMessageSender messageSender;

  @Async
  @Scheduled(fixedRate = 5000)
  public void scanExpiredGames() {
    // The cutoff is now minus 300000 ms, so at now = 1,000,000,000 it is 999,700,000; 100 is
    // passed as the batch argument.
    Long timeSpotForWaiting = System.currentTimeMillis() - FIVE_MINUTE;
    List<ChessFlipGameModel> expiredGames =
        chessFlipGameService.
            batchQueryExpiredWaitingGames(100, timeSpotForWaiting);
    if (CollectionUtils.isNotEmpty(expiredGames)) {
      List<CompletableFuture<Void>> futures = new ArrayList<>();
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
      // If any task threw, join raises CompletionException and the running-games pass is skipped
      // for this run.
      allOf.join();
      log.info("current expired waiting games manually finished with size = {}",
          expiredGames.size());
    }
    // Recomputed after the first pass, so time spent there moves the cutoff forward; running games
    // use the same five-minute window.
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
      // Blocks the scheduled thread until every game in this batch has been ended, so the logged
      // size reflects finished work.
      allOf.join();
      log.info("current expired running games manually finished with size = {}",
          expiredRunningGames.size());
    }
  }

  public void setMessageSender(ArmyChessFlipMessageSender messageSender) {
    this.messageSender = messageSender;
  }
}

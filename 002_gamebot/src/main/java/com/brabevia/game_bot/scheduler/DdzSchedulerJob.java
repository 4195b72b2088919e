/*
 * Ends doudizhu tables left idle and sends a timeout notice to each table's chat. Three
 * status-specific queries are measured against one timestamp. Unlike the other schedulers, it
 * handles games one by one on the scheduled thread, and a failure on one game is logged and
 * skipped.
 */
package com.brabevia.game_bot.scheduler;

import com.brabevia.game_bot.client.DdzMessageSender;
import com.brabevia.game_bot.doudizhu.enums.DdzGameStatus;
import com.brabevia.game_bot.doudizhu.model.DdzGameModel;
import com.brabevia.game_bot.doudizhu.service.DdzGameService;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class DdzSchedulerJob {

  private static final Long FIVE_MINUTE = 5 * 60 * 1000L;
  private static final Long FIFTEEN_MINUTE = FIVE_MINUTE * 3;

  @Autowired
  private DdzGameService ddzGameService;

  /**
   * Supplied through setMessageSender and used both to build and to send each timeout message.
   */
  private DdzMessageSender messageSender;

  /**
   * Ends the tables nobody touched: still seating after five minutes, bidding or playing after
   * fifteen; at most 100 of each per scan.
   */
  @Async
  @Scheduled(fixedRate = 5000)
  public void scanExpiredGames() {
    // A single clock reading, so all three cutoffs are measured from the same instant.
    long now = System.currentTimeMillis();
    // Copied into a new ArrayList so the later addAll calls work on a list this method owns.
    List<DdzGameModel> expiredGames = new ArrayList<>(
        ddzGameService.batchQueryExpiredGames(DdzGameStatus.WAIT, 100, now - FIVE_MINUTE));
    expiredGames.addAll(ddzGameService.batchQueryExpiredGames(DdzGameStatus.CALL, 100, now - FIFTEEN_MINUTE));
    expiredGames.addAll(ddzGameService.batchQueryExpiredGames(DdzGameStatus.RUNNING, 100, now - FIFTEEN_MINUTE));
    for (DdzGameModel gameModel : expiredGames) {
      try {
        gameModel.updateToFinishStatus();
        // FIVE_MINUTE / 60000 = 5 and FIFTEEN_MINUTE / 60000 = 15; this is the number shown in the
        // message.
        long minutes = (gameModel.isWaitStatus() ? FIVE_MINUTE : FIFTEEN_MINUTE) / 60000;
        messageSender.send(messageSender.buildSend(
            String.format("⏰ 斗地主对局超过 %d 分钟无人操作，已结束", minutes), gameModel.getChatId()));
      } catch (Exception e) {
        log.warn("end expired ddz game {} occurs error: ", gameModel.getId(), e);
      }
    }
    if (!expiredGames.isEmpty()) {
      log.info("current expired ddz games finished with size = {}", expiredGames.size());
    }
  }

  public void setMessageSender(DdzMessageSender messageSender) {
    this.messageSender = messageSender;
  }
}

package com.brabevia.game_bot.scheduler;

import com.brabevia.game_bot.client.DdzMessageSender;
import com.brabevia.game_bot.doudizhu.service.DdzGameService;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class DdzSchedulerJob {

  private static final Long FIVE_MINUTE = 5 * 60 * 1000L;
  private static final Long FIFTEEN_MINUTE = FIVE_MINUTE * 3;

  @Autowired
  private DdzGameService ddzGameService;

  private DdzMessageSender messageSender;

  @Async
  public void scanExpiredGames() {
  }

  /**
   * Not autowired, so the sender has to be injected through this setter.
   */
  public void setMessageSender(DdzMessageSender messageSender) {
    this.messageSender = messageSender;
  }
}

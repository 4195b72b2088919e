/*
 * Lets a player ask to take back a move in a running gomoku game through a chat command and an
 * inline button reply. execute finds the caller's running game in this chat and posts a prompt,
 * addressed to the opponent, with buttons from buildUndoGameKeyBord. executeCallBack handles a
 * press on one of those buttons. It drops prompts older than 20 seconds and rejects presses from
 * anyone but the opponent. It deletes the prompt on cancel, and otherwise applies the undo under a
 * per-game lock once the game is confirmed still running. tryMatchCallBack routes only callback
 * data that starts with "/undo^" to this handler.
 */
package com.brabevia.game_bot.gomoku;

import com.brabevia.game_bot.gomoku.enums.GameStatus;
import com.brabevia.game_bot.gomoku.models.GomokuGameModel;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.models.UserModel;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.CallbackQuery;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

@Component
public class UndoGame extends BaseGomokuHandler implements GomokuHandler {

  @Override
  public void execute(final Update update) {
    final Message message = update.getMessage();
    final Integer messageId = message.getMessageId();
    final Long chatId = message.getChatId();
    final Locale lang = getLang(chatId);
    final User user = message.getFrom();
    final Long userId = user.getId();
    final GomokuGameModel gameModel = gomokuGameService.queryRunningByPlayerUserId(userId, chatId);
    if (gameModel == null) {
      messageSender.send(
        messageSender.buildSend(LanCode.NOT_IN_ANY_GAME.stringify(lang), chatId.toString(), messageId));
      return;
    }
    final Long gomokuId = gameModel.getId();
    // getCounterPart returns the other player of the game; that player's id goes into the button
    // data so the callback can later check who pressed.
    final UserModel counterPartUser = gameModel.getCounterPart(userId);
    final Long counterPartUserId = counterPartUser.getUserId();
    messageSender.send(
      messageSender.buildSend(
        LanCode.UNDO_HINT_INFO.stringify(lang, "@" + counterPartUser.getAtUserName()), chatId.toString(),
        buildUndoGameKeyBord(gomokuId, counterPartUserId, lang)));
  }

  @Override
  public void executeCallBack(final Update update) {
    final CallbackQuery callbackQuery = update.getCallbackQuery();
    final Message message = callbackQuery.getMessage();
    final Integer messageId = message.getMessageId();
    final Long chatId = message.getChatId();
    final Locale lang = getLang(chatId);

    // Undo prompts expire after 20 seconds
    final long messageCreateTime = 1000L * message.getDate();
    final long nowTime = System.currentTimeMillis();
    if (nowTime - messageCreateTime > 20000L) {
      messageSender.deleteMessage(chatId, messageId);
      return;
    }

    final String callbackQueryId = callbackQuery.getId();
    final String data = callbackQuery.getData();
    final User fromUser = callbackQuery.getFrom();
    final Long callBackUserId = fromUser.getId();

    final Triple<Long, String, Long> parse = parse(data);
    final Long gomokuId = parse.getLeft();
    final String confirmValue = parse.getMiddle();
    final Long counterPartUserId = parse.getRight();
    // Only the opponent named in the button data may answer, so the requester pressing their own
    // prompt gets NOT_YOUR_BUSINESS.
    if (!callBackUserId.equals(counterPartUserId)) {
      messageSender.answer(
        messageSender.buildAnswer(LanCode.NOT_YOUR_BUSINESS.stringify(lang), callbackQueryId));
      return;
    }
    if (LanCode.CANCEL.getMessage().equals(confirmValue)) {
      messageSender.deleteMessage(chatId, messageId);
      return;
    }
    // Locking on the interned id string makes presses for the same game in this JVM run one at a
    // time; the game is re-read inside the lock so one that ended after the prompt was sent gets
    // GAME_NOT_EXISTS.
    synchronized (gomokuId.toString().intern()) {
      final GomokuGameModel gameModel = gomokuGameService.queryById(gomokuId);
      if (gameModel == null || gameModel.getStatus() != GameStatus.RUNNING) {
        messageSender.answer(
          messageSender.buildAnswer(LanCode.GAME_NOT_EXISTS.stringify(lang), callbackQueryId));
        return;
      }
      gameModel.undoGame(counterPartUserId, messageSender, messageId);
    }
  }

  // Callback data format: cmd^gomokuId^confirm^counterPartUserId
  private Triple<Long, String, Long> parse(final String callBackData) {
    // StringUtils.split treats adjacent separators as one and skips empty tokens; token 0 is the
    // command, and data with fewer than four tokens or non-numeric ids throws here.
    final String[] split = StringUtils.split(callBackData, "^");
    final Long gomokuId = Long.valueOf(split[1]);
    final String confirm = split[2];
    final Long counterPartUserId = Long.valueOf(split[3]);
    return Triple.of(gomokuId, confirm, counterPartUserId);
  }

  @Override
  public boolean tryMatchCallBack(final String botName, final String callBackData) {
    // The trailing "^" in the prefix keeps other commands that merely begin with "/undo" from
    // matching.
    return StringUtils.startsWith(callBackData, cmd() + "^");
  }

  @Override
  public String cmd() {
    return "/undo";
  }
}

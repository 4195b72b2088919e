/*
 * Shared base for the Go command handlers. It holds the injected game, score, user, transaction
 * and ad services, plus the message sender and bot name set later through the register methods. It
 * also builds the inline keyboards the handlers attach to prompts. Each button's callback data is
 * a caret-separated string that starts with a command and carries the game id. The owning handler
 * splits that string on '^' and reads its fields by position, so the field order here must match
 * those parse methods.
 */
package com.brabevia.game_bot.gogame;

import com.google.common.collect.Lists;
import com.brabevia.game_bot.client.GoMessageSender;
import com.brabevia.game_bot.gogame.model.GoGameModel;
import com.brabevia.game_bot.gogame.service.GoGameService;
import com.brabevia.game_bot.gogame.service.GoScoreService;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.service.AdService;
import com.brabevia.game_bot.service.TransactionService;
import com.brabevia.game_bot.service.UserService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardButton;

public abstract class BaseGoHandler implements GoHandler {
    /**
     * Colour values written into the choose callback data and passed on as the chosen colour; the
     * button label is picked by comparing against BLACK.
     */
    protected static final String BLACK = "BLACK";
    protected static final String WHITE = "WHITE";
    /**
     * Used both as button label and as callback value; EvenGame compares the received value with
     * CANCEL, so renaming the text changes what is matched.
     */
    protected static final String CONFIRM = "确认";
    protected static final String CANCEL = "取消";
    @Autowired
    protected GoGameService goGameService;
    @Autowired
    protected GoScoreService goScoreService;
    @Autowired
    protected UserService userService;
    @Autowired
    protected TransactionService transactionService;
    @Autowired
    protected AdService adService;
    /**
     * Not injected: stays null until registerMessageSender is called, so handlers must be
     * registered before they receive updates.
     */
    protected GoMessageSender messageSender;
    protected String botName;


    @Override
    public void registerMessageSender(GoMessageSender messageSender) {
        this.messageSender = messageSender;
    }

    @Override
    public void registerBotName(String botName) {
        this.botName = botName;
    }

    /**
     * One row of confirm and cancel buttons carrying /undo_go callback data aimed at the given
     * counterpart.
     */
    protected InlineKeyboardMarkup buildUndoGameKeyBord(Long GoGameId, Long counterPartUserId) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        rowsInline.add(createUndoConfirmButtonRow(GoGameId, counterPartUserId));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    /**
     * Same single-row shape as the undo keyboard, with /even_go data; EvenGame sends it to ask the
     * counterpart to accept a draw.
     */
    protected InlineKeyboardMarkup buildEvenGameKeyBord(Long GoGameId, Long counterPartUserId) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        rowsInline.add(createEvenConfirmButtonRow(GoGameId, counterPartUserId));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    /**
     * Confirm/cancel row for /game_over_go; the last field here is the invoking user's id rather
     * than a counterpart's.
     */
    protected InlineKeyboardMarkup buildEndGameKeyBord(Long GoGameId, Long invokeUserId) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        rowsInline.add(createEndConfirmButtonRow(GoGameId, invokeUserId));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    protected InlineKeyboardMarkup buildJoinKeyBord(Long GoGameId, Long joinUserId) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        rowsInline.add(createButtonRow(GoGameId, joinUserId));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    /**
     * Lists waiting games as buttons, three per row, each labelled with the creator's full name.
     * For example, seven games give rows of 3, 3 and 1, and an empty list gives a keyboard with no
     * rows.
     */
    protected InlineKeyboardMarkup buildJoinKeyBord(List<GoGameModel> waitingGames, Long joinUserId) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        List<Long> allUserIds = waitingGames.stream().map(GoGameModel::getUserId).collect(Collectors.toList());
        // All creators are fetched in one query and indexed by user id; Collectors.toMap throws
        // IllegalStateException if the query returns two models with the same id.
        Map<Long, UserModel> userModelMap = userService.queryUsers(allUserIds).stream().collect(Collectors.toMap(UserModel::getUserId, Function.identity()));
        int index = 0;
        List<GoGameModel> eachPart = new ArrayList<>();
        for (GoGameModel waitingGame : waitingGames) {
            index++;
            eachPart.add(waitingGame);
            if (index == 3) {
                rowsInline.add(createButtonRow(eachPart, userModelMap, joinUserId));
                // The row just added holds its own button list built from eachPart, so clearing
                // eachPart for the next group leaves that row intact.
                eachPart.clear();
                index = 0;
            }
        }
        // Adds the last partial group of one or two games.
        if (CollectionUtils.isNotEmpty(eachPart)) {
            rowsInline.add(createButtonRow(eachPart, userModelMap, joinUserId));
        }
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    /**
     * Each game's creator id must be present in userModelMap, since the looked-up model is
     * dereferenced for the label.
     */
    protected List<InlineKeyboardButton> createButtonRow(List<GoGameModel> waitingGames, Map<Long, UserModel> userModelMap, Long joinUserId) {
        List<InlineKeyboardButton> rowInline = new ArrayList<>();
        for (GoGameModel gameModel : waitingGames) {
            InlineKeyboardButton button = new InlineKeyboardButton();
            UserModel userModel = userModelMap.get(gameModel.getUserId());
            button.setText(userModel.buildFullName());
            // Only three fields: /join_go, the game id and the id of the user who will join.
            button.setCallbackData("/join_go^" + gameModel.getId() + "^" + joinUserId);
            rowInline.add(button);
        }
        return rowInline;
    }

    protected List<InlineKeyboardButton> createButtonRow(Long GoId, Long joinUserId) {
        List<InlineKeyboardButton> rowInline = new ArrayList<>();
        for (String color : Lists.newArrayList(BLACK, WHITE)) {
            InlineKeyboardButton button = new InlineKeyboardButton();
            button.setText(color.equals(BLACK) ? "⚫️ 黑棋" : "⚪️ 白棋");
            // Parsed by ChooseGame as game id, colour and user id; for example
            // "/choose^42^WHITE^1001" gives game 42, WHITE and user 1001.
            button.setCallbackData("/choose^" + GoId + "^" + color + "^" + joinUserId);
            rowInline.add(button);
        }
        return rowInline;
    }

    protected List<InlineKeyboardButton> createEndConfirmButtonRow(Long GoId, Long invokeUserId) {
        List<InlineKeyboardButton> rowInline = new ArrayList<>();
        for (String value : Lists.newArrayList(CONFIRM, CANCEL)) {
            InlineKeyboardButton button = new InlineKeyboardButton();
            button.setText(value);
            // Four fields like the other confirm rows: command, game id, the button text as value,
            // and the user id.
            button.setCallbackData("/game_over_go^" + GoId + "^" + value + "^" + invokeUserId);
            rowInline.add(button);
        }
        return rowInline;
    }

    protected List<InlineKeyboardButton> createEvenConfirmButtonRow(Long GoId, Long invokeUserId) {
        List<InlineKeyboardButton> rowInline = new ArrayList<>();
        for (String value : Lists.newArrayList(CONFIRM, CANCEL)) {
            InlineKeyboardButton button = new InlineKeyboardButton();
            button.setText(value);
            // The last field names the counterpart; EvenGame accepts clicks only from that user.
            button.setCallbackData("/even_go^" + GoId + "^" + value + "^" + invokeUserId);
            rowInline.add(button);
        }
        return rowInline;
    }

    protected List<InlineKeyboardButton> createUndoConfirmButtonRow(Long GoId, Long invokeUserId) {
        List<InlineKeyboardButton> rowInline = new ArrayList<>();
        for (String value : Lists.newArrayList(CONFIRM, CANCEL)) {
            InlineKeyboardButton button = new InlineKeyboardButton();
            button.setText(value);
            button.setCallbackData("/undo_go^" + GoId + "^" + value + "^" + invokeUserId);
            rowInline.add(button);
        }
        return rowInline;
    }
}

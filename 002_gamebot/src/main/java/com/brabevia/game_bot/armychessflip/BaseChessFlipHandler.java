/*
 * Shared base for game handlers. It holds the injected services, plus a message sender and bot
 * name that are set after construction through the register methods. It also builds inline
 * keyboards whose callback data is the command, game id, choice and user id joined by "^". Each
 * build method wraps a single row from the matching create method. The waiting-games join keyboard
 * is the exception: it packs games three per row, labelled with player names fetched in one batch
 * query.
 */
package com.brabevia.game_bot.armychessflip;

import com.google.common.collect.Lists;
import com.brabevia.game_bot.armychessflip.models.ChessFlipGameModel;
import com.brabevia.game_bot.armychessflip.service.ArmyChessFlipGameService;
import com.brabevia.game_bot.armychessflip.service.ArmyChessFlipScoreService;
import com.brabevia.game_bot.client.ArmyChessFlipMessageSender;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.service.AdService;
import com.brabevia.game_bot.service.GameService;
import com.brabevia.game_bot.service.SysConfigService;
import com.brabevia.game_bot.service.TransactionService;
import com.brabevia.game_bot.service.UserService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardButton;

public abstract class BaseChessFlipHandler implements ArmyChessFlipHandler {
    /**
     * Color keys placed into "/choose" callback data; ChooseGame passes the chosen one to
     * startGame.
     */
    protected static final String BLACK = "BLACK";
    protected static final String RED = "RED";
    /**
     * Button labels that also travel inside callback data; EvenGame compares the received value
     * against CANCEL.
     */
    protected static final String CONFIRM = "确认";
    protected static final String CANCEL = "取消";
    
    @Value("${disable.web.preview}")
    protected Boolean disableWebPreview;
    @Autowired
    protected GameService gameService;
    @Autowired
    protected SysConfigService sysConfigService;
    @Autowired
    protected ArmyChessFlipGameService reversiGameService;
    @Autowired
    protected ArmyChessFlipScoreService chessFlipScoreService;
    @Autowired
    protected UserService userService;
    @Autowired
    protected TransactionService transactionService;
    @Autowired
    protected AdService adService;
    /**
     * Null until registerMessageSender is called, so registration must happen before any execute
     * or executeCallBack.
     */
    protected ArmyChessFlipMessageSender messageSender;
    protected String botName;
    
    @Override
    public void registerMessageSender(ArmyChessFlipMessageSender messageSender) {
        this.messageSender = messageSender;
    }
    
    @Override
    public void registerBotName(String botName) {
        this.botName = botName;
    }
    
    /**
     * One confirm/cancel row for an undo request; the user id embedded in the data is the only one
     * whose click should count.
     */
    protected InlineKeyboardMarkup buildUndoGameKeyBord(Long gomokuGameId, Long counterPartUserId) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        rowsInline.add(createUndoConfirmButtonRow(gomokuGameId, counterPartUserId));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }
    
    /**
     * EvenGame passes the opponent's id here and later rejects clicks from anyone else.
     */
    protected InlineKeyboardMarkup buildEvenGameKeyBord(Long gomokuGameId, Long counterPartUserId) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        rowsInline.add(createEvenConfirmButtonRow(gomokuGameId, counterPartUserId));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }
    
    protected InlineKeyboardMarkup buildEndGameKeyBord(Long gomokuGameId, Long invokeUserId) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        rowsInline.add(createEndConfirmButtonRow(gomokuGameId, invokeUserId));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }
    
    /**
     * One row with a black and a red button; each carries "/choose^gameId^color^joinUserId" for
     * ChooseGame to parse.
     */
    protected InlineKeyboardMarkup buildJoinKeyBord(Long gomokuGameId, Long joinUserId) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        rowsInline.add(createButtonRow(gomokuGameId, joinUserId));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }
    
    /**
     * Groups games into rows of three. For example, seven waiting games give rows of 3, 3 and 1;
     * an empty list gives a keyboard with no rows.
     */
    protected InlineKeyboardMarkup buildJoinKeyBord(List<ChessFlipGameModel> waitingGames, Long joinUserId) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        List<Long> allUserIds = waitingGames.stream().map(ChessFlipGameModel::getUserId).collect(Collectors.toList());
        // Collectors.toMap throws IllegalStateException if two returned users share an id.
        Map<Long, UserModel> userModelMap = userService.queryUsers(allUserIds).stream().collect(Collectors.toMap(UserModel::getUserId, Function.identity()));
        int index = 0;
        List<ChessFlipGameModel> eachPart = new ArrayList<>();
        for (ChessFlipGameModel waitingGame : waitingGames) {
            ++index;
            eachPart.add(waitingGame);
            if (index == 3) {
                rowsInline.add(createButtonRow(eachPart, userModelMap, joinUserId));
                // Clearing is possible because createButtonRow builds new buttons and keeps no
                // reference to this list.
                eachPart.clear();
                index = 0;
            }
        }
        // Flushes the final partial row when the count is not a multiple of three.
        if (CollectionUtils.isNotEmpty(eachPart)) {
            rowsInline.add(createButtonRow(eachPart, userModelMap, joinUserId));
        }
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }
    
    protected List<InlineKeyboardButton> createButtonRow(List<ChessFlipGameModel> waitingGames, Map<Long, UserModel> userModelMap, Long joinUserId) {
        List<InlineKeyboardButton> rowInline = new ArrayList<>();
        for (ChessFlipGameModel gameModel : waitingGames) {
            InlineKeyboardButton button = new InlineKeyboardButton();
            UserModel userModel = userModelMap.get(gameModel.getUserId());
            button.setText(userModel.getFirstName() + userModel.getLastName());
            // Data has three parts, "/join_jq^gameId^joinUserId", with no choice field.
            button.setCallbackData("/join_jq^" + gameModel.getId() + "^" + joinUserId);
            rowInline.add(button);
        }
        return rowInline;
    }
    
    protected List<InlineKeyboardButton> createButtonRow(Long gomokuId, Long joinUserId) {
        List<InlineKeyboardButton> rowInline = new ArrayList<>();
        // List order puts black on the left and red on the right.
        for (String color : Lists.newArrayList(BLACK, RED)) {
            InlineKeyboardButton button = new InlineKeyboardButton();
            button.setText(color.equals(BLACK) ? "⚫️ 黑棋" : "🔴 红棋");
            button.setCallbackData("/choose^" + gomokuId + "^" + color + "^" + joinUserId);
            rowInline.add(button);
        }
        return rowInline;
    }
    
    
    protected List<InlineKeyboardButton> createEndConfirmButtonRow(Long gomokuId, Long invokeUserId) {
        List<InlineKeyboardButton> rowInline = new ArrayList<>();
        // Confirm comes first; the value itself, not the position, is what the handler reads back.
        for (String value : Lists.newArrayList(CONFIRM, CANCEL)) {
            InlineKeyboardButton button = new InlineKeyboardButton();
            button.setText(value);
            button.setCallbackData("/game_over_jq^" + gomokuId + "^" + value + "^" + invokeUserId);
            rowInline.add(button);
        }
        return rowInline;
    }
    
    protected List<InlineKeyboardButton> createEvenConfirmButtonRow(Long gomokuId, Long invokeUserId) {
        List<InlineKeyboardButton> rowInline = new ArrayList<>();
        for (String value : Lists.newArrayList(CONFIRM, CANCEL)) {
            InlineKeyboardButton button = new InlineKeyboardButton();
            button.setText(value);
            button.setCallbackData("/even_jq^" + gomokuId + "^" + value + "^" + invokeUserId);
            rowInline.add(button);
        }
        return rowInline;
    }
    
    protected List<InlineKeyboardButton> createUndoConfirmButtonRow(Long gomokuId, Long invokeUserId) {
        List<InlineKeyboardButton> rowInline = new ArrayList<>();
        for (String value : Lists.newArrayList(CONFIRM, CANCEL)) {
            InlineKeyboardButton button = new InlineKeyboardButton();
            button.setText(value);
            button.setCallbackData("/undo_jq^" + gomokuId + "^" + value + "^" + invokeUserId);
            rowInline.add(button);
        }
        return rowInline;
    }
}

/*
 * Shared base for chess-flip handlers. It holds the injected services, the message sender and bot
 * name set through the register methods, and builders for the inline keyboards the handlers post.
 * Each button's callback data is fields joined with ^: command^gameId^value^userId, or
 * command^gameId^userId for join buttons. Receivers split it back apart, as ChooseGame does for
 * /choose. messageSender and botName have no default, so the register methods must run before
 * handlers use them.
 */
package com.brabevia.game_bot.chessflip;

import com.google.common.collect.Lists;
import com.brabevia.game_bot.chessflip.models.ChessFlipGameModel;
import com.brabevia.game_bot.chessflip.service.ChessFlipGameService;
import com.brabevia.game_bot.chessflip.service.ChessFlipScoreService;
import com.brabevia.game_bot.client.ChessFlipMessageSender;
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

public abstract class BaseChessFlipHandler implements ChessFlipHandler {

    /**
     * Color values written into /choose callback data; the receiving handler gets them back as the
     * third part.
     */
    protected static final String BLACK = "BLACK";
    protected static final String RED = "RED";
    /**
     * Button labels, also written unchanged into the confirm callback data as its value part.
     */
    protected static final String CONFIRM = "确认";
    protected static final String CANCEL = "取消";

    /**
     * Filled from the disable.web.preview property.
     */
    @Value("${disable.web.preview}")
    protected Boolean disableWebPreview;

    @Autowired
    protected GameService gameService;
    @Autowired
    protected SysConfigService sysConfigService;
    @Autowired
    protected ChessFlipGameService reversiGameService;
    @Autowired
    protected ChessFlipScoreService chessFlipScoreService;
    @Autowired
    protected UserService userService;
    @Autowired
    protected TransactionService transactionService;
    @Autowired
    protected AdService adService;
    /**
     * Set through registerMessageSender rather than injection, so it stays null until that call.
     */
    protected ChessFlipMessageSender messageSender;
    protected String botName;

    @Override
    public void registerMessageSender(ChessFlipMessageSender messageSender) {
        this.messageSender = messageSender;
    }

    @Override
    public void registerBotName(String botName) {
        this.botName = botName;
    }

    /**
     * The undo, even and end keyboards each hold a single row with a confirm and a cancel button;
     * only the command prefix differs.
     */
    protected InlineKeyboardMarkup buildUndoGameKeyBord(Long gomokuGameId, Long counterPartUserId) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();

        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        // The counterpart's id fills the invokeUserId slot of the undo callback data.
        rowsInline.add(createUndoConfirmButtonRow(gomokuGameId, counterPartUserId));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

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
     * A single row of two color choices, tied to the joining user.
     */
    protected InlineKeyboardMarkup buildJoinKeyBord(Long gomokuGameId, Long joinUserId) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();

        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        rowsInline.add(createButtonRow(gomokuGameId, joinUserId));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    /**
     * Lays out one button per waiting game, three per row; for example, seven games give rows of
     * 3, 3 and 1, the last from the leftover eachPart.
     */
    protected InlineKeyboardMarkup buildJoinKeyBord(List<ChessFlipGameModel> waitingGames, Long joinUserId) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();

        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        List<Long> allUserIds = waitingGames.stream()
                .map(ChessFlipGameModel::getUserId)
                .collect(Collectors.toList());
        // Owners are fetched in one query and indexed by user id; toMap throws
        // IllegalStateException if the returned list holds the same user id twice.
        Map<Long, UserModel> userModelMap = userService.queryUsers(allUserIds).stream()
                .collect(Collectors.toMap(UserModel::getUserId, Function.identity()));
        int index = 0;
        List<ChessFlipGameModel> eachPart = new ArrayList<>();
        for (ChessFlipGameModel waitingGame : waitingGames) {
            index++;
            eachPart.add(waitingGame);
            if (index == 3) {
                rowsInline.add(createButtonRow(eachPart, userModelMap, joinUserId));
                // eachPart is reused across rows, which works because createButtonRow turns the
                // games into new buttons and does not keep the list.
                eachPart.clear();
                index = 0;
            }
        }
        // Flushes a final row of one or two games; zero waiting games give an empty keyboard.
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
            // A game owner missing from the map gives null here, and the next line then throws
            // NullPointerException.
            UserModel userModel = userModelMap.get(gameModel.getUserId());
            // The label is the first and last name joined with no space between them.
            button.setText(userModel.getFirstName() + userModel.getLastName());
            // Callback data is /join_cf^gameId^joinUserId; for example, game 12 offered to user 99
            // gives /join_cf^12^99.
            button.setCallbackData("/join_cf" + "^" + gameModel.getId() + "^" + joinUserId);
            rowInline.add(button);
        }
        return rowInline;
    }

    /**
     * Builds the two /choose buttons, BLACK first; for example, game 5 and user 7 give
     * /choose^5^BLACK^7 and /choose^5^RED^7, the four parts ChooseGame.parse reads.
     */
    protected List<InlineKeyboardButton> createButtonRow(Long gomokuId, Long joinUserId) {
        List<InlineKeyboardButton> rowInline = new ArrayList<>();
        for (String color : Lists.newArrayList(BLACK, RED)) {
            InlineKeyboardButton button = new InlineKeyboardButton();
            button.setText(color.equals(BLACK) ? "\u26ab\ufe0f 黑棋" : "\ud83d\udd34 红棋");
            button.setCallbackData("/choose" + "^" + gomokuId + "^" + color + "^" + joinUserId);
            rowInline.add(button);
        }
        return rowInline;
    }

    protected List<InlineKeyboardButton> createEndConfirmButtonRow(Long gomokuId, Long invokeUserId) {
        List<InlineKeyboardButton> rowInline = new ArrayList<>();
        for (String value : Lists.newArrayList(CONFIRM, CANCEL)) {
            InlineKeyboardButton button = new InlineKeyboardButton();
            button.setText(value);
            // For example, game 5 asked by user 7 gives /game_over_cf^5^ followed by the CONFIRM
            // or CANCEL label text and ^7.
            button.setCallbackData("/game_over_cf" + "^" + gomokuId + "^" + value + "^" + invokeUserId);
            rowInline.add(button);
        }
        return rowInline;
    }

    protected List<InlineKeyboardButton> createEvenConfirmButtonRow(Long gomokuId, Long invokeUserId) {
        List<InlineKeyboardButton> rowInline = new ArrayList<>();
        for (String value : Lists.newArrayList(CONFIRM, CANCEL)) {
            InlineKeyboardButton button = new InlineKeyboardButton();
            button.setText(value);
            // Same layout as the end row, with /even_cf as the command prefix.
            button.setCallbackData("/even_cf" + "^" + gomokuId + "^" + value + "^" + invokeUserId);
            rowInline.add(button);
        }
        return rowInline;
    }

    protected List<InlineKeyboardButton> createUndoConfirmButtonRow(Long gomokuId, Long invokeUserId) {
        List<InlineKeyboardButton> rowInline = new ArrayList<>();
        for (String value : Lists.newArrayList(CONFIRM, CANCEL)) {
            InlineKeyboardButton button = new InlineKeyboardButton();
            button.setText(value);
            // Same layout again, with /undo_cf as the command prefix.
            button.setCallbackData("/undo_cf" + "^" + gomokuId + "^" + value + "^" + invokeUserId);
            rowInline.add(button);
        }
        return rowInline;
    }


}

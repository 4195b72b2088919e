/*
 * Base class for reversi chat handlers. It holds the injected services, plus a message sender and
 * bot name that are registered after construction, and it resolves each chat's language. Its
 * builders wrap one or more button rows into an InlineKeyboardMarkup. Every button carries
 * caret-separated callback data made of a command such as /choose, /join_hb, /game_over_hb,
 * /even_hb, /undo_hb or /setlanguage followed by ids, and the matching callback handler splits
 * that data on "^". messageSender and botName stay null until registerMessageSender and
 * registerBotName are called, so a handler must not run before registration.
 */
package com.brabevia.game_bot.reversi;

import com.google.common.collect.Lists;
import com.brabevia.game_bot.client.ReversiMessageSender;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.reversi.models.ReversiGameModel;
import com.brabevia.game_bot.reversi.service.ReversiGameService;
import com.brabevia.game_bot.reversi.service.ReversiScoreService;
import com.brabevia.game_bot.service.AdService;
import com.brabevia.game_bot.service.GameService;
import com.brabevia.game_bot.service.SysConfigService;
import com.brabevia.game_bot.service.TransactionService;
import com.brabevia.game_bot.service.UserService;
import com.brabevia.game_bot.utils.LocaleUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardButton;

public abstract class BaseReversiHandler implements ReversiHandler {
    /**
     * These color tokens go into /choose callback data, and ChooseGame passes the received token
     * straight to startGame.
     */
    protected static final String BLACK = "BLACK";
    protected static final String WHITE = "WHITE";

    /**
     * There is no default value, so the disable.web.preview property must be defined or Spring
     * cannot create the bean.
     */
    @Value("${disable.web.preview}")
    protected Boolean disableWebPreview;

    @Autowired
    protected GameService gameService;
    @Autowired
    protected SysConfigService sysConfigService;
    @Autowired
    protected ReversiGameService reversiGameService;
    @Autowired
    protected ReversiScoreService reversiScoreService;

    @Autowired
    protected UserService userService;
    @Autowired
    protected TransactionService transactionService;

    @Autowired
    protected AdService adService;

    /**
     * Set through registerMessageSender rather than injected, so it is null until that call is
     * made.
     */
    protected ReversiMessageSender messageSender;
    protected String botName;

    @Override
    public void registerMessageSender(ReversiMessageSender messageSender) {
        this.messageSender = messageSender;
    }

    /**
     * Looks up the group's language by the chat id as a string and passes LocaleUtil.getDefault()
     * as the fallback. A null chatId throws here.
     */
    protected Locale getLang(Long chatId) {
        return sysConfigService.getGroupLan(chatId.toString(), LocaleUtil.getDefault());
    }

    @Override
    public void registerBotName(String botName) {
        this.botName = botName;
    }

    /**
     * Builds one row of confirm and cancel buttons whose callback data starts with /undo_hb. The
     * even and end builders below differ only in that command prefix.
     */
    protected InlineKeyboardMarkup buildUndoGameKeyBord(Long gomokuGameId, Long counterPartUserId, Locale lang) {
        // Create object Markup
        // Inline mode
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        // Configure Keyboard
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        rowsInline.add(createUndoConfirmButtonRow(gomokuGameId, counterPartUserId, lang));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    protected InlineKeyboardMarkup buildEvenGameKeyBord(Long gomokuGameId, Long counterPartUserId, Locale lang) {
        // Create object Markup
        // Inline mode
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        // Configure Keyboard
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        rowsInline.add(createEvenConfirmButtonRow(gomokuGameId, counterPartUserId, lang));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    protected InlineKeyboardMarkup buildEndGameKeyBord(Long gomokuGameId, Long invokeUserId, Locale lang) {
        // Create object Markup
        // Inline mode
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        // Configure Keyboard
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        rowsInline.add(createEndConfirmButtonRow(gomokuGameId, invokeUserId, lang));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    /**
     * Builds one row of black and white buttons, so the joining user picks a color through a
     * /choose callback.
     */
    protected InlineKeyboardMarkup buildJoinKeyBord(Long gomokuGameId, Long joinUserId, Locale lang) {
        // Create object Markup
        // Inline mode
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        // Configure Keyboard
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        rowsInline.add(createButtonRow(gomokuGameId, joinUserId, lang));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    /**
     * Makes one button per waiting game, three buttons to a row. With 7 games the loop flushes a
     * row after the 3rd and the 6th game, and the check after the loop adds the last game as a row
     * of 1.
     */
    protected InlineKeyboardMarkup buildJoinKeyBord(List<ReversiGameModel> waitingGames, Long joinUserId) {
        // Create object Markup
        // Inline mode
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        // Configure Keyboard
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        List<Long> allUserIds = waitingGames.stream().map(ReversiGameModel::getUserId).collect(Collectors.toList());
        // All creators are fetched in one query. Collectors.toMap throws IllegalStateException if
        // the returned list holds the same user id twice.
        Map<Long, UserModel> userModelMap = userService.queryUsers(allUserIds).stream()
                .collect(Collectors.toMap(UserModel::getUserId, Function.identity()));
        int index = 0;
        List<ReversiGameModel> eachPart = new ArrayList<>();
        for (ReversiGameModel waitingGame : waitingGames) {
            index++;
            eachPart.add(waitingGame);

            // three buttons per row
            if (index == 3) {
                rowsInline.add(createButtonRow(eachPart, userModelMap, joinUserId));
                // Clearing the list is safe because createButtonRow builds a new row list and
                // keeps no reference to eachPart.
                eachPart.clear();
                index = 0;
            }
        }

        // Adds the leftover one or two games. When the count is a multiple of 3 the list is empty
        // here, and no empty row is added.
        if (CollectionUtils.isNotEmpty(eachPart)) {
            rowsInline.add(createButtonRow(eachPart, userModelMap, joinUserId));
        }

        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    protected List<InlineKeyboardButton> createButtonRow(List<ReversiGameModel> waitingGames,
                                                         Map<Long, UserModel> userModelMap, Long joinUserId) {
        List<InlineKeyboardButton> rowInline = new ArrayList<>();
        for (ReversiGameModel gameModel : waitingGames) {
            InlineKeyboardButton button = new InlineKeyboardButton();
            // Every waiting game's user id must be in the map; otherwise userModel is null and
            // buildFullName throws.
            UserModel userModel = userModelMap.get(gameModel.getUserId());
            button.setText(userModel.buildFullName());
            // The callback data has the form "/join_hb^<gameId>^<joinUserId>".
            button.setCallbackData("/join_hb^" + gameModel.getId() + "^" + joinUserId);
            rowInline.add(button);
        }
        return rowInline;
    }

    protected List<InlineKeyboardButton> createButtonRow(Long gomokuId, Long joinUserId, Locale locale) {
        List<InlineKeyboardButton> rowInline = new ArrayList<>();
        for (String color : Lists.newArrayList(BLACK, WHITE)) {
            InlineKeyboardButton button = new InlineKeyboardButton();
            button.setText(color.equals(BLACK) ? "\u26ab\ufe0f " + LanCode.BLACK_PIECE.stringify(locale) :
                    "\u26aa\ufe0f " + LanCode.WHITE_PIECE.stringify(locale));
            // The callback data has the form "/choose^<gameId>^<BLACK|WHITE>^<joinUserId>",
            // matching the fields at indexes 1 to 3 that ChooseGame.parse reads.
            button.setCallbackData("/choose^" + gomokuId + "^" + color + "^" + joinUserId);
            rowInline.add(button);
        }
        return rowInline;
    }

    protected List<InlineKeyboardButton> createEndConfirmButtonRow(Long gomokuId, Long invokeUserId, Locale lang) {
        List<InlineKeyboardButton> rowInline = new ArrayList<>();
        for (LanCode value : Lists.newArrayList(LanCode.CONFIRM, LanCode.CANCEL)) {
            InlineKeyboardButton button = new InlineKeyboardButton();
            button.setText(value.stringify(lang));
            // The label is localised with stringify(lang), while the callback carries
            // getMessage(), which takes no locale.
            button.setCallbackData("/game_over_hb^" + gomokuId + "^" + value.getMessage() + "^" + invokeUserId);
            rowInline.add(button);
        }
        return rowInline;
    }

    protected List<InlineKeyboardButton> createEvenConfirmButtonRow(Long gomokuId, Long invokeUserId, Locale lang) {
        List<InlineKeyboardButton> rowInline = new ArrayList<>();
        for (LanCode value : Lists.newArrayList(LanCode.CONFIRM, LanCode.CANCEL)) {
            InlineKeyboardButton button = new InlineKeyboardButton();
            button.setText(value.stringify(lang));
            button.setCallbackData("/even_hb^" + gomokuId + "^" + value.getMessage() + "^" + invokeUserId);
            rowInline.add(button);
        }
        return rowInline;
    }

    protected List<InlineKeyboardButton> createUndoConfirmButtonRow(Long gomokuId, Long invokeUserId, Locale lang) {
        List<InlineKeyboardButton> rowInline = new ArrayList<>();
        for (LanCode value : Lists.newArrayList(LanCode.CONFIRM, LanCode.CANCEL)) {
            InlineKeyboardButton button = new InlineKeyboardButton();
            button.setText(value.stringify(lang));
            button.setCallbackData("/undo_hb^" + gomokuId + "^" + value.getMessage() + "^" + invokeUserId);
            rowInline.add(button);
        }
        return rowInline;
    }

    /**
     * Makes one row per language. lanCodes, lanCodesDisplay and lanCodesFlag are read at the same
     * index, so the two display lists need at least as many entries as lanCodes.
     */
    protected InlineKeyboardMarkup buildLanguageBord(String chatId) {
        // Create object Markup
        // Inline mode
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        // Configure Keyboard
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        for (int i = 0; i < LanCode.lanCodes.size(); i++) {
            String lanCode = LanCode.lanCodes.get(i);
            String display = LanCode.lanCodesDisplay.get(i);
            String flag = LanCode.lanCodesFlag.get(i);
            rowsInline.add(createSetLanButtonRow(chatId, lanCode, display + " " + flag));
        }
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    protected List<InlineKeyboardButton> createSetLanButtonRow(String chatId, String lancode, String display) {
        // Set first row of Buttons
        List<InlineKeyboardButton> rowInline = new ArrayList<>();
        InlineKeyboardButton button = new InlineKeyboardButton();
        button.setText(display);
        // The callback data has the form "/setlanguage^<chatId>^<code>".
        button.setCallbackData("/setlanguage^" + chatId + "^" + lancode);
        rowInline.add(button);
        // Return the first row of buttons
        return rowInline;
    }
}

/*
 * Shared base for the gomoku command handlers. It holds the injected services plus a message
 * sender and bot name that are registered later, and it builds the Telegram inline keyboards the
 * handlers send. Each button carries callback data made of a command followed by '^'-separated
 * fields, such as /choose^gameId^color^userId. The matching handler splits these by position, so
 * the field order here must match its parser. getLang picks the chat's configured locale, and the
 * keyboard builders use it for button text.
 */
package com.brabevia.game_bot.gomoku;

import com.google.common.collect.Lists;
import com.brabevia.game_bot.client.GomokuMessageSender;
import com.brabevia.game_bot.gomoku.models.GomokuGameModel;
import com.brabevia.game_bot.gomoku.service.GomokuGameService;
import com.brabevia.game_bot.gomoku.service.GomokuScoreService;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.models.UserModel;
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

public abstract class BaseGomokuHandler implements GomokuHandler {

    /**
     * Colour names placed in /choose callback data; ChooseGame passes the chosen one on to
     * startGame unchanged.
     */
    protected static final String BLACK = "BLACK";
    protected static final String WHITE = "WHITE";

    @Value("${disable.web.preview}")
    protected Boolean disableWebPreview;
    @Autowired
    protected GameService gameService;
    @Autowired
    protected SysConfigService sysConfigService;
    @Autowired
    protected GomokuGameService gomokuGameService;
    @Autowired
    protected GomokuScoreService gomokuScoreService;
    @Autowired
    protected UserService userService;
    @Autowired
    protected TransactionService transactionService;

    @Autowired
    protected AdService adService;
    /**
     * Set through registerMessageSender rather than injection, so it stays null until that call is
     * made.
     */
    protected GomokuMessageSender messageSender;
    protected String botName;

    @Override
    public void registerMessageSender(GomokuMessageSender messageSender){
        this.messageSender = messageSender;
    }

    @Override
    public void registerBotName(String botName){
        this.botName = botName;
    }

    /**
     * Looks up the language by the chat id's string form, falling back to LocaleUtil's default.
     */
    protected Locale getLang(Long chatId){
        return sysConfigService.getGroupLan(chatId.toString(), LocaleUtil.getDefault());
    }

    /**
     * Builds a single row of confirm and cancel buttons posting /undo callbacks; the even and
     * end-game keyboards below follow the same shape with /even and /game_over.
     */
    protected InlineKeyboardMarkup buildUndoGameKeyBord(Long gomokuGameId, Long counterPartUserId, Locale locale) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        rowsInline.add(createUndoConfirmButtonRow(gomokuGameId, counterPartUserId, locale));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }
    protected InlineKeyboardMarkup buildEvenGameKeyBord(Long gomokuGameId, Long counterPartUserId, Locale locale) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        rowsInline.add(createEvenConfirmButtonRow(gomokuGameId, counterPartUserId, locale));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    protected InlineKeyboardMarkup buildEndGameKeyBord(Long gomokuGameId, Long invokeUserId, Locale locale) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();

        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();

        rowsInline.add(createEndConfirmButtonRow(gomokuGameId, invokeUserId, locale));


        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    /**
     * Offers a black and a white button for one game, and puts the joining user's id in each
     * callback.
     */
    protected InlineKeyboardMarkup buildJoinKeyBord(Long gomokuGameId,Long joinUserId, Locale locale) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();

        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        // First row
        rowsInline.add(createButtonRow(gomokuGameId,joinUserId, locale));

        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    /**
     * Lists waiting games as buttons, three per row, each labelled with its creator's full name;
     * seven games give rows of 3, 3 and 1. All creators are loaded in one queryUsers call and
     * keyed by user id.
     */
    protected InlineKeyboardMarkup buildJoinKeyBord(List<GomokuGameModel> waitingGames, Long joinUserId) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();

        List<Long> allUserIds = waitingGames.stream().map(GomokuGameModel::getUserId).collect(Collectors.toList());
        final Map<Long, UserModel> userModelMap = userService.queryUsers(allUserIds).stream()
                .collect(Collectors.toMap(UserModel::getUserId, Function.identity()));
        int index = 0;
        List<GomokuGameModel> eachPart = new ArrayList<>();
        for (GomokuGameModel waitingGame : waitingGames) {
            index ++;
            eachPart.add(waitingGame);
            if(index == 3){
                rowsInline.add(createButtonRow(eachPart,userModelMap, joinUserId));
                // Clearing does not touch the row just added, because createButtonRow copies the
                // buttons into its own new list.
                eachPart.clear();
                index = 0;
            }
        }

       // Adds the leftover games when the count is not a multiple of three.
       if(CollectionUtils.isNotEmpty(eachPart)){
           rowsInline.add(createButtonRow(eachPart,userModelMap, joinUserId));
       }

        inlineKeyboardMarkup.setKeyboard(rowsInline);

        return inlineKeyboardMarkup;
    }

    /**
     * Every game's user id must be present in userModelMap; a missing one makes buildFullName run
     * on null and throw NullPointerException. Callback data is /join^gameId^joinUserId.
     */
    protected List<InlineKeyboardButton> createButtonRow(List<GomokuGameModel> waitingGames, Map<Long, UserModel> userModelMap, Long joinUserId) {
        List<InlineKeyboardButton> rowInline = new ArrayList<>();
        for (GomokuGameModel gameModel : waitingGames) {

            InlineKeyboardButton button = new InlineKeyboardButton();
            UserModel userModel = userModelMap.get(gameModel.getUserId());
            button.setText(userModel.buildFullName());
            button.setCallbackData("/join^" + gameModel.getId() + "^" + joinUserId);
            rowInline.add(button);
        }

        return rowInline;
    }

    /**
     * One row per language. LanCode's three lists are read at the same index, so lanCodesDisplay
     * and lanCodesFlag must be at least as long as lanCodes.
     */
    protected InlineKeyboardMarkup buildLanguageBord(String chatId) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();

        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();

        for (int i = 0; i< LanCode.lanCodes.size(); i++) {
            String lanCode = LanCode.lanCodes.get(i);
            String display = LanCode.lanCodesDisplay.get(i);
            String flag = LanCode.lanCodesFlag.get(i);
            rowsInline.add(createSetLanButtonRow(chatId, lanCode, display+" "+flag));
        }

        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;

    }

    /**
     * Callback data is /choose^gameId^BLACK or WHITE^joinUserId, the four fields ChooseGame.parse
     * reads by position.
     */
    protected List<InlineKeyboardButton> createButtonRow(Long gomokuId, Long joinUserId, Locale locale) {
        List<InlineKeyboardButton> rowInline = new ArrayList<>();
        for (String color : Lists.newArrayList(BLACK, WHITE)) {

            InlineKeyboardButton button = new InlineKeyboardButton();
            button.setText(color.equals(BLACK)? ("⚫️ "+LanCode.BLACK_PIECE.stringify(locale)) : ("⚪️ "+ LanCode.WHITE_PIECE.stringify(locale)));
            button.setCallbackData("/choose^" + gomokuId + "^" + color + "^" + joinUserId);
            rowInline.add(button);
        }

        return rowInline;
    }

    /**
     * The third field uses getMessage rather than the locale-specific stringify text, so the same
     * data is sent whatever the chat language.
     */
    protected List<InlineKeyboardButton> createEndConfirmButtonRow(Long gomokuId, Long invokeUserId, Locale locale) {

        List<InlineKeyboardButton> rowInline = new ArrayList<>();

        for (LanCode value : Lists.newArrayList(LanCode.CONFIRM, LanCode.CANCEL)) {

            InlineKeyboardButton button = new InlineKeyboardButton();
            button.setText(value.stringify(locale));
            button.setCallbackData("/game_over^" + gomokuId + "^" + value.getMessage() + "^" + invokeUserId);
            rowInline.add(button);

        }

        return rowInline;

    }

    /**
     * Callback data is /setlanguage^chatId^languageCode, one button per row.
     */
    protected List<InlineKeyboardButton> createSetLanButtonRow(String chatId, String lancode, String display) {

        List<InlineKeyboardButton> rowInline = new ArrayList<>();

        InlineKeyboardButton button = new InlineKeyboardButton();
        button.setText(display);
        button.setCallbackData("/setlanguage^" + chatId + "^" + lancode);
        rowInline.add(button);

        return rowInline;

    }
    /**
     * Same layout as the end-game row, but it posts /undo.
     */
    protected List<InlineKeyboardButton> createUndoConfirmButtonRow(Long gomokuId, Long invokeUserId, Locale locale) {

        List<InlineKeyboardButton> rowInline = new ArrayList<>();

        for (LanCode value : Lists.newArrayList(LanCode.CONFIRM, LanCode.CANCEL)) {

            InlineKeyboardButton button = new InlineKeyboardButton();
            button.setText(value.stringify(locale));
            button.setCallbackData("/undo^" + gomokuId + "^" + value.getMessage() + "^" + invokeUserId);
            rowInline.add(button);

        }

        return rowInline;

    }
    /**
     * Same layout again, but it posts /even.
     */
    protected List<InlineKeyboardButton> createEvenConfirmButtonRow(Long gomokuId, Long invokeUserId, Locale locale) {

        List<InlineKeyboardButton> rowInline = new ArrayList<>();

        for (LanCode value : Lists.newArrayList(LanCode.CONFIRM, LanCode.CANCEL)) {

            InlineKeyboardButton button = new InlineKeyboardButton();
            button.setText(value.stringify(locale));
            button.setCallbackData("/even^" + gomokuId + "^" + value.getMessage() + "^" + invokeUserId);
            rowInline.add(button);

        }

        return rowInline;

    }

}

/*
 * Validates a tap on a game's choice button, then forwards it to that game's handler. After
 * loading the user and their locale, it requires three things: the button value must be in the
 * subclass's map, the uuid must name a game, and that game's type must equal gameType(). Any
 * failed check answers the query with a localized hint and stops.
 */
package com.brabevia.game_bot.buttons.impl.games.choose;

import com.brabevia.game_bot.buttons.impl.games.GameCallBackHandler;
import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.enums.GameType;
import com.brabevia.game_bot.games.context.GameCallBackContext;
import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.models.GameModel;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.utils.CallBackParser;
import com.brabevia.game_bot.utils.LocaleUtil;

import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.tuple.Triple;
import org.telegram.telegrambots.meta.api.methods.AnswerCallbackQuery;
import org.telegram.telegrambots.meta.api.objects.CallbackQuery;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

public abstract class BaseChooseCallBackHandler extends GameCallBackHandler {

    @Override
    public void execute(Update update) {
        CallbackQuery callbackQuery = update.getCallbackQuery();
        String callbackQueryId = callbackQuery.getId();
        User user = callbackQuery.getFrom();
        // initUser is called before queryUser, so the lookup comes after the user service has
        // processed this Telegram sender.
        userService.initUser(user);
        Long userId = user.getId();
        UserModel userModel = userService.queryUser(userId);
        //获取玩家语言
        Locale lan = sysConfigService.getUserLan(userId, LocaleUtil.getDefault());
        //获取回调数据
        String data = callbackQuery.getData();
        // Only the middle part (the button value) and the right part (the game uuid) are read; the
        // left part is unused here.
        Triple<String, String, String> parse = CallBackParser.parse(data);
        String uuid = parse.getRight();
        String chooseButtonValue = parse.getMiddle();
        //验证按钮是否存在
        ButtonMsg buttonMsg = getButtonMap().get(chooseButtonValue);
        // The button is checked before the game, so an unknown value is answered without a game
        // lookup.
        if (buttonMsg == null) {
            String message = I18nUtils.getMessage(LanCode.HINT_BUTTON_NOT_EXISTS, lan);
            AnswerCallbackQuery answer = buildAnswer(message, callbackQueryId);
            sender.answer(answer);
            return;
        }
        GameModel gameModel = gameService.queryByUuid(uuid);
        if (gameModel == null) {
            String message = I18nUtils.getMessage(LanCode.HINT_GAME_NOT_EXISTS, lan);
            AnswerCallbackQuery answer = buildAnswer(message, callbackQueryId);
            sender.answer(answer);
            return;
        }
        String type = gameModel.getType();
        GameType gameType = GameType.fromCode(type);
        // Rejects a uuid whose game has a different type, so this handler only forwards games of
        // its own type.
        if (gameType != gameType()) {
            String message = I18nUtils.getMessage(LanCode.HINT_GAME_TYPE_NOT_SUPPORT, lan);
            AnswerCallbackQuery answer = buildAnswer(message, callbackQueryId);
            sender.answer(answer);
            return;
        }
        // callbackCmd gets this handler's fixed callbackData() id rather than the tapped button,
        // which travels as chooseValue; the target handler comes from delegateMap, keyed by
        // gameType.getCmd().
        GameCallBackContext context = GameCallBackContext.builder()
                .userModel(userModel)   //用户信息
                .callbackDataId(callbackQueryId)//回调数据id
                .gameModel(gameModel)   //游戏对象
                .callbackCmd(callbackData())    //命令
                .chooseValue(getYourChooseValue(buttonMsg))    //选择值
                .build();
        //交给对应游戏的处理器处理回调
        delegateMap.get(gameType.getCmd()).handleCallBack(update, context);
    }

    protected abstract String getYourChooseValue(ButtonMsg buttonMsg);

    protected abstract Map<String, ButtonMsg> getButtonMap();

    protected abstract GameType gameType();

}

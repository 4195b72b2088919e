/*
 * Handles a join-game button press. It first rejects users with no balance or with a balance under
 * a configured threshold. It then looks up the game by the uuid in the callback data and passes it
 * to the Game registered for its type with a bet value of "0". Failure hints are answered in the
 * user's stored language.
 */
package com.brabevia.game_bot.buttons.impl.games;

import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.enums.GameType;
import com.brabevia.game_bot.games.context.GameCallBackContext;
import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.models.GameModel;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.service.SysConfigService;
import com.brabevia.game_bot.utils.CallBackParser;
import com.brabevia.game_bot.utils.LocaleUtil;
import com.brabevia.game_bot.utils.MoneyUtils;

import java.util.Locale;

import org.apache.commons.lang3.tuple.Triple;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.CallbackQuery;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

@Component
public class JoinGameCallBackHandler extends GameCallBackHandler {
    @Autowired
    private SysConfigService sysConfigService;

    @Override
    public void execute(Update update) {
        CallbackQuery callbackQuery = update.getCallbackQuery();
        String callbackQueryId = callbackQuery.getId();
        User user = callbackQuery.getFrom();
        Long userId = user.getId();
        Locale lang = sysConfigService.getUserLan(userId, LocaleUtil.getDefault());
        UserModel userModel = userService.queryUser(userId);

        String cash = userModel.getAccount().getCash();
        // The zero-balance check runs before the threshold check, so an empty account gets the
        // general balance hint rather than the game-specific one.
        if (MoneyUtils.isLessAndEqThanZero(cash)) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.HINT_BALANCE_NOT_ENOUGH, lang),
                callbackQueryId));
            return;
        }
        // The threshold is read from system config on every press and is also formatted into the
        // GAME_DZ_NOT_ENOUGH hint, so a rejected user sees the required amount.
        String leastJoinMoney = sysConfigService.getStringValue("DZ_GAME_LEAST_JOIN_IN_MONEY", "2000000000");
        if (MoneyUtils.isSmall(cash, leastJoinMoney)) {
            sender.answer(buildAnswer(String.format(I18nUtils.getMessage(LanCode.GAME_DZ_NOT_ENOUGH, lang), MoneyUtils.formatMoney(leastJoinMoney)), callbackQueryId));
            return;
        }

        String data = callbackQuery.getData();
        //                 gameId
        Triple<String, String, String> parse = CallBackParser.parse(data);

        // Unlike the bet handler, which reads the uuid from the right element, this handler finds
        // it in the middle element.
        String uuid = parse.getMiddle();

        GameModel gameModel = gameService.queryByUuid(uuid);
        if (gameModel == null) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.HINT_GAME_NOT_EXISTS, lang),
                callbackQueryId));
            return;
        }
        String type = gameModel.getType();
        GameType gameType = GameType.fromCode(type);
        if (null != gameType && delegateMap.containsKey(gameType.getCmd())) {
            // Joining carries a fixed bet value of "0" and, unlike the bet context, sets no
            // locale.
            GameCallBackContext context = GameCallBackContext.builder().userModel(userModel).realBetValue("0")
                .callbackDataId(callbackQueryId).gameModel(gameModel).callbackCmd(callbackData()).build();
            delegateMap.get(gameType.getCmd()).handleCallBack(update, context);

        } else {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.HINT_GAME_TYPE_NOT_SUPPORT, lang),
                callbackQueryId));
        }
    }

    @Override
    public String callbackData() {
        // The join button id is the prefix tryMatch checks for.
        return ButtonMsg.JOIN_GAME.getId();
    }
}

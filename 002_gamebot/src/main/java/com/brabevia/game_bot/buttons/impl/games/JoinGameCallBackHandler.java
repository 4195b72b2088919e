/*
 * Handles the join-game button. It checks that the presser's cash is above zero and passes a
 * configured minimum, finds the game from the uuid in the callback data, and delegates to that
 * game type's Game with a context whose bet value is "0". Unlike the bet handler, no amount is
 * taken from the button.
 */
package com.brabevia.game_bot.buttons.impl.games;

import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.enums.GameType;
import com.brabevia.game_bot.games.context.GameCallBackContext;
import com.brabevia.game_bot.models.GameModel;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.service.SysConfigService;
import com.brabevia.game_bot.utils.CallBackParser;
import com.brabevia.game_bot.utils.MoneyUtils;

import org.apache.commons.lang3.tuple.Triple;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.CallbackQuery;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

@Component
public class JoinGameCallBackHandler extends GameCallBackHandler {

    private String notEnough = "余额不足，请通过签到获取资金后下注";
    /**
     * Format string filled with the formatted configured minimum.
     */
    private String notEnough2 = "德州扑克最低入局资金为$%s";

    @Autowired
    private SysConfigService sysConfigService;


    @Override
    public void execute(Update update) {
        CallbackQuery callbackQuery = update.getCallbackQuery();
        String callbackQueryId = callbackQuery.getId();
        User user = callbackQuery.getFrom();
        Long userId = user.getId();
        UserModel userModel = userService.queryUser(userId);
        String cash = userModel.getAccount().getCash();
        if (MoneyUtils.isLessAndEqThanZero(cash)) {
            sender.answer(buildAnswer(notEnough, callbackQueryId));
            return;
        }

        // Uses the literal default when the config service has no value for
        // DZ_GAME_LEAST_JOIN_IN_MONEY; the value is a money string compared like cash.
        String leastJoinMoney= sysConfigService.getStringValue("DZ_GAME_LEAST_JOIN_IN_MONEY", "2000000000");
        // Checked after the zero-balance test, so an empty account gets the general message, and
        // only positive balances that MoneyUtils.isSmall flags against the minimum see the amount.
        if (MoneyUtils.isSmall(cash, leastJoinMoney)){
            sender.answer(buildAnswer(String.format(notEnough2, MoneyUtils.formatMoney(leastJoinMoney)), callbackQueryId));
            return;
        }

        String data = callbackQuery.getData();
        // Join data has the uuid in the middle part, unlike bet data, where it sits on the right.
        Triple<String, String, String> parse = CallBackParser.parse(data);
        String uuid = parse.getMiddle();
        GameModel gameModel = gameService.queryByUuid(uuid);
        if (gameModel == null) {
            sender.answer(buildAnswer(gameNotExists, callbackQueryId));
            return;
        }

        String type = gameModel.getType();
        GameType gameType = GameType.fromCode(type);
        // Same dispatch rule as betting: an unknown type code, or a command with no registered
        // Game, is answered with gameTypeNotSupport.
        if (gameType != null && delegateMap.containsKey(gameType.getCmd())) {
            GameCallBackContext context = GameCallBackContext.builder()
                    .userModel(userModel)
                    //加入游戏不需要下注
                    .realBetValue("0")
                    .callbackDataId(callbackQueryId)
                    .gameModel(gameModel)
                    .callbackCmd(callbackData())
                    .build();
            delegateMap.get(gameType.getCmd()).handleCallBack(update, context);
        } else {
            sender.answer(buildAnswer(gameTypeNotSupport, callbackQueryId));
        }
    }

    @Override
    public String callbackData() {
        return ButtonMsg.JOIN_GAME.getId();
    }


}

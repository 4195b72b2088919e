/*
 * Resolves a bet button press into an amount and forwards it to the game. The presser's account is
 * loaded, and the pressed value becomes a bet, either as a percentage of current cash or as a
 * literal number. The bet is checked against the balance, and the game named by the callback's
 * uuid is dispatched to the Game bean registered for its type. Every failed check answers the
 * callback query with a short message and stops.
 */
package com.brabevia.game_bot.buttons.impl.games;

import com.google.common.collect.Sets;
import com.brabevia.game_bot.buttons.CallBackHandler;
import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.enums.GameType;
import com.brabevia.game_bot.games.context.GameCallBackContext;
import com.brabevia.game_bot.models.GameModel;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.utils.CallBackParser;
import com.brabevia.game_bot.utils.MoneyUtils;

import java.util.Set;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.CallbackQuery;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

@Component
public class BetCallBackHandler extends GameCallBackHandler implements CallBackHandler {

    /**
     * Sent both for a balance of zero or less and for a bet larger than the balance.
     */
    private String notEnough = "余额不足，请通过签到获取资金后下注";

    private String invalidBet = "下注金额无效";


    /**
     * Values here mean a share of current cash; membership routes a value to floorMultiply instead
     * of the numeric check.
     */
    private Set<String> percentValueSet = Sets.newHashSet(
            ButtonMsg.ONE_PERCENT.getValue(),
            ButtonMsg.TWO_PERCENT.getValue(),
            ButtonMsg.THREE_PERCENT.getValue(),
            ButtonMsg.FOUR_PERCENT.getValue(),
            ButtonMsg.FIVE_PERCENT.getValue(),
            ButtonMsg.SIX_PERCENT.getValue(),
            ButtonMsg.SEVEN_PERCENT.getValue(),
            ButtonMsg.EIGHT_PERCENT.getValue(),

            ButtonMsg.NINE_PERCENT.getValue(),

            ButtonMsg.TEN_PERCENT.getValue(),
            ButtonMsg.FIFTEEN_PERCENT.getValue(),

            ButtonMsg.TWENTY_PERCENT.getValue(),
            ButtonMsg.TWENTY_FIVE_PERCENT.getValue(),

            ButtonMsg.THIRTY_PERCENT.getValue(),
            ButtonMsg.THIRTY_FIVE_PERCENT.getValue(),

            ButtonMsg.FORTY_PERCENT.getValue(),
            ButtonMsg.FORTY_FIVE_PERCENT.getValue(),

            ButtonMsg.FIFTY_PERCENT.getValue(),
            ButtonMsg.FIFTY_FIVE_PERCENT.getValue(),

            ButtonMsg.SIXTY_PERCENT.getValue(),
            ButtonMsg.SIXTY_FIVE_PERCENT.getValue(),

            ButtonMsg.SEVENTY_PERCENT.getValue(),
            ButtonMsg.SEVENTY_FIVE_PERCENT.getValue(),

            ButtonMsg.EIGHTY_PERCENT.getValue(),
            ButtonMsg.EIGHTY_FIVE_PERCENT.getValue(),

            ButtonMsg.NINETY_PERCENT.getValue(),
            ButtonMsg.NINETY_FIVE_PERCENT.getValue(),
            ButtonMsg.SHOW_HAND.getValue()
    );


    @Override
    public void execute(Update update) {
        CallbackQuery callbackQuery = update.getCallbackQuery();
        String callbackQueryId = callbackQuery.getId();
        User user = callbackQuery.getFrom();
        Long userId = user.getId();
        UserModel userModel = userService.queryUser(userId);
        String cash = userModel.getAccount().getCash();
        // Tested before the data is parsed, so an empty account gets this message whatever button
        // was pressed.
        if (MoneyUtils.isLessAndEqThanZero(cash)) {
            sender.answer(buildAnswer(notEnough, callbackQueryId));
            return;
        }

        String data = callbackQuery.getData();
        // Bet data carries the bet value in the middle part and the game uuid on the right; the
        // left part is not read here.
        Triple<String, String, String> parse = CallBackParser.parse(data);
        String betValue = parse.getMiddle();
        String uuid = parse.getRight();
        String realBetCash = betValue;

        // Percentage values become cash times that value, rounded down. Any other value must
        // satisfy NumberUtils.isCreatable, which also accepts forms such as 1e3, and must be above
        // zero.
        if (percentValueSet.contains(betValue)) {
            //向下取整
            realBetCash = MoneyUtils.floorMultiply(cash, betValue);
        } else if (!NumberUtils.isCreatable(betValue) || MoneyUtils.isLessAndEqThanZero(betValue)) {
            sender.answer(buildAnswer(invalidBet, callbackQueryId));
            return;
        }

        // Literal amounts and percentage results go through the same balance comparison.
        if (MoneyUtils.isSmallThan(cash, realBetCash)) {
            sender.answer(buildAnswer(notEnough, callbackQueryId));
            return;
        }

        GameModel gameModel = gameService.queryByUuid(uuid);
        if (gameModel == null) {
            sender.answer(buildAnswer(gameNotExists, callbackQueryId));
            return;
        }

        String type = gameModel.getType();
        GameType gameType = GameType.fromCode(type);
        // Dispatch needs both a GameType for the stored code and a Game registered under its
        // command; otherwise gameTypeNotSupport is answered.
        if (gameType != null && delegateMap.containsKey(gameType.getCmd())) {
            // callbackCmd is this handler's callbackData() value, and realBetValue is the settled
            // amount.
            GameCallBackContext context = GameCallBackContext.builder()
                    .userModel(userModel)
                    .realBetValue(realBetCash)
                    .callbackDataId(callbackQueryId)
                    .gameModel(gameModel)
                    .callbackCmd(callbackData())
                    .build();
             delegateMap.get(gameType.getCmd()).handleCallBack(update, context);
        } else {
            sender.answer(buildAnswer(gameTypeNotSupport, callbackQueryId));
        }
    }

    /**
     * The prefix that tryMatch compares incoming callback data against.
     */
    @Override
    public String callbackData() {
        return ButtonMsg.TWO_E.getId();
    }
}

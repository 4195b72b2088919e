/*
 * Handles a bet button press: it loads the user's language and account, turns the button's bet
 * value into an amount, and checks that amount against the balance. It then passes the game named
 * by the callback's uuid to the Game registered for that game's type. Each failed check answers
 * the callback query with a localized hint and returns. Membership in the percent-button set
 * decides whether the bet value scales the balance or is taken as a literal amount.
 */
package com.brabevia.game_bot.buttons.impl.games;

import com.google.common.collect.Sets;
import com.brabevia.game_bot.buttons.CallBackHandler;
import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.enums.GameType;
import com.brabevia.game_bot.games.context.GameCallBackContext;
import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.models.GameModel;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.utils.CallBackParser;
import com.brabevia.game_bot.utils.LocaleUtil;
import com.brabevia.game_bot.utils.MoneyUtils;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.tuple.Triple;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.CallbackQuery;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

/**
 * 下注回调命令处理器 下注回调触发后 逐级查询校验数据 核对类型后下发给具体的游戏进行业务处理
 */
@Component
public class BetCallBackHandler extends GameCallBackHandler implements CallBackHandler {
    // 按余额比例下注的按钮值
    private Set<String> percentValueSet = Sets.newHashSet(ButtonMsg.ONE_PERCENT.getValue(),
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
        Locale lang = sysConfigService.getUserLan(userId, LocaleUtil.getDefault());
        UserModel userModel = userService.queryUser(userId);

        String cash = userModel.getAccount().getCash();
        // A balance at or below zero is rejected before the callback data is parsed.
        if (MoneyUtils.isLessAndEqThanZero(cash)) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.HINT_BALANCE_NOT_ENOUGH, lang),
                callbackQueryId));
            return;
        }

        String data = callbackQuery.getData();

        // The middle element carries the bet value and the right element the game uuid; the left
        // element is not read.
        Triple<String, String, String> parse = CallBackParser.parse(data);

        String betValue = parse.getMiddle();

        String uuid = parse.getRight();


        String realBetCash = betValue;
        // Percent buttons are scaled against the current balance with floorMultiply. Any other
        // value is taken as a literal amount and must be a positive number.
        if (percentValueSet.contains(betValue)) {
            realBetCash = MoneyUtils.floorMultiply(cash, betValue);
        } else if (!isPositiveAmount(betValue)) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.HINT_BALANCE_NOT_ENOUGH, lang),
                callbackQueryId));
            return;
        }

        // This check applies to both routes and rejects the bet when the balance is smaller than
        // the computed amount.
        if (MoneyUtils.isSmallThan(cash, realBetCash)) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.HINT_BALANCE_NOT_ENOUGH, lang),
                callbackQueryId));
            return;
        }

        GameModel gameModel = gameService.queryByUuid(uuid);
        if (gameModel == null) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.HINT_GAME_NOT_EXISTS, lang),
                callbackQueryId));
            return;
        }
        String type = gameModel.getType();
        GameType gameType = GameType.fromCode(type);
        // Dispatch needs a GameType for the stored type code and a Game registered under that
        // type's command; otherwise the type is reported as unsupported.
        if (null != gameType && delegateMap.containsKey(gameType.getCmd())) {
            // The locale comes from the game record rather than from the user language looked up
            // above, and realBetValue holds the computed amount, not the raw button value.
            GameCallBackContext context = GameCallBackContext.builder().userModel(userModel).realBetValue(realBetCash)
                .callbackDataId(callbackQueryId).gameModel(gameModel).locale(gameModel.getLang()).callbackCmd(callbackData()).build();
            delegateMap.get(gameType.getCmd()).handleCallBack(update, context);

        } else {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.HINT_GAME_TYPE_NOT_SUPPORT, lang),
                callbackQueryId));
        }

    }

    /**
     * Trims the value, parses it as a BigDecimal and accepts only a strictly positive result: " 50
     * " gives true, "0" and "-5" give false, and null or "abc" give false, the latter through the
     * caught NumberFormatException.
     */
    private static boolean isPositiveAmount(String value) {
        if (value == null) {
            return false;
        }
        try {
            return new BigDecimal(value.trim()).signum() > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    public String callbackData() {
        // This id is the prefix that tryMatch looks for at the start of the callback data.
        return ButtonMsg.TWO_E.getId();
    }
}

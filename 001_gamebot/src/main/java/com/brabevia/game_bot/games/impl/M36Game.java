/*
 * Runs a 38-outcome roulette round (0 to 36 plus "00") inside a Telegram group chat, on top of
 * BaseGameOnGroup. It posts the game message, then lets each joined player stack picks through
 * inline keyboards, and finally settles every player when the round ends. Each player's picks are
 * stored as a JSON list of {"value","type"} maps, together with a version number that every saved
 * tap increments. At settlement a random result is drawn, and each player's bet is split evenly
 * across their picks. Every distinct pick is judged by its type's win function and paid by its
 * type's multiple. Balances, play records, bet rows and the message are all updated inside one
 * transactional call under a per-uuid lock.
 */
package com.brabevia.game_bot.games.impl;

import static com.brabevia.game_bot.constants.ButtonMsg.*;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.reflect.TypeToken;
import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.enums.GameStatus;
import com.brabevia.game_bot.enums.GameType;
import com.brabevia.game_bot.enums.YcGameStage;
import com.brabevia.game_bot.enums.YcResultStatus;
import com.brabevia.game_bot.games.Game;
import com.brabevia.game_bot.games.context.GameCallBackContext;
import com.brabevia.game_bot.games.lock.GameLock;
import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.models.AccountModel;
import com.brabevia.game_bot.models.GameModel;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.models.YcGameExtModel;
import com.brabevia.game_bot.models.YcGameModel;
import com.brabevia.game_bot.models.YcResultModel;
import com.brabevia.game_bot.utils.GsonUtils;
import com.brabevia.game_bot.utils.MoneyUtils;
import com.brabevia.game_bot.utils.RetryUtil;
import com.brabevia.game_bot.utils.SystemTitle;
import com.brabevia.game_bot.utils.TgHtmlUtil;
import com.brabevia.game_bot.utils.UuidUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import lombok.Data;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.methods.updatingmessages.EditMessageReplyMarkup;
import org.telegram.telegrambots.meta.api.methods.updatingmessages.EditMessageText;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardButton;

/**
 * Fields used here but not declared here (sender, gameService, ycGameService, accountService,
 * transactionService, sysConfigService, random, gameLink, disableWebPreview) are inherited. This
 * class supplies the roulette-specific keyboards, the storage format for picks, the win tests and
 * the settlement arithmetic.
 */
@Component
public class M36Game extends BaseGameOnGroup implements Game {
    private static final Logger log = LoggerFactory.getLogger(M36Game.class);


    /**
     * Maps each inside-bet button value to its bet type key: 38 straight-up values (0, 00, 1 to
     * 36), then splits, streets, corners and six-lines. Outside bets (odd, even, big, small, red,
     * black, columns, dozens, five-number) are deliberately absent. When such a button is tapped,
     * handleCallBackOnChoose falls back to using the value itself as the type.
     * displayFromTypeAndValue uses membership in this map to decide whether the concrete value is
     * printed after the label.
     */
    private Map<String, String> valueToTypeMap = new HashMap<String, String>() {
        {
            // 单注
            put(M_THREE_SIX_ZERO_ZERO.getValue(), M_THREE_SIX_STRAIGHT_UP.getValue());
            put(M_THREE_SIX_ZERO.getValue(), M_THREE_SIX_STRAIGHT_UP.getValue());
            put(M_THREE_SIX_ONE.getValue(), M_THREE_SIX_STRAIGHT_UP.getValue());
            put(M_THREE_SIX_TWO.getValue(), M_THREE_SIX_STRAIGHT_UP.getValue());
            put(M_THREE_SIX_THREE.getValue(), M_THREE_SIX_STRAIGHT_UP.getValue());
            put(M_THREE_SIX_FOUR.getValue(), M_THREE_SIX_STRAIGHT_UP.getValue());
            put(M_THREE_SIX_FIVE.getValue(), M_THREE_SIX_STRAIGHT_UP.getValue());
            put(M_THREE_SIX_SIX.getValue(), M_THREE_SIX_STRAIGHT_UP.getValue());
            put(M_THREE_SIX_SEVEN.getValue(), M_THREE_SIX_STRAIGHT_UP.getValue());
            put(M_THREE_SIX_EIGHT.getValue(), M_THREE_SIX_STRAIGHT_UP.getValue());
            put(M_THREE_SIX_NINE.getValue(), M_THREE_SIX_STRAIGHT_UP.getValue());
            put(M_THREE_SIX_TEN.getValue(), M_THREE_SIX_STRAIGHT_UP.getValue());
            put(M_THREE_SIX_ELEVEN.getValue(), M_THREE_SIX_STRAIGHT_UP.getValue());
            put(M_THREE_SIX_TWELVE.getValue(), M_THREE_SIX_STRAIGHT_UP.getValue());
            put(M_THREE_SIX_THIRTEEN.getValue(), M_THREE_SIX_STRAIGHT_UP.getValue());
            put(M_THREE_SIX_FOURTEEN.getValue(), M_THREE_SIX_STRAIGHT_UP.getValue());
            put(M_THREE_SIX_FIFTEEN.getValue(), M_THREE_SIX_STRAIGHT_UP.getValue());
            put(M_THREE_SIX_SIXTEEN.getValue(), M_THREE_SIX_STRAIGHT_UP.getValue());
            put(M_THREE_SIX_SEVENTEEN.getValue(), M_THREE_SIX_STRAIGHT_UP.getValue());
            put(M_THREE_SIX_EIGHTEEN.getValue(), M_THREE_SIX_STRAIGHT_UP.getValue());
            put(M_THREE_SIX_NINETEEN.getValue(), M_THREE_SIX_STRAIGHT_UP.getValue());
            put(M_THREE_SIX_TWENTY.getValue(), M_THREE_SIX_STRAIGHT_UP.getValue());
            put(M_THREE_SIX_TWENTY_ONE.getValue(), M_THREE_SIX_STRAIGHT_UP.getValue());
            put(M_THREE_SIX_TWENTY_TWO.getValue(), M_THREE_SIX_STRAIGHT_UP.getValue());
            put(M_THREE_SIX_TWENTY_THREE.getValue(), M_THREE_SIX_STRAIGHT_UP.getValue());
            put(M_THREE_SIX_TWENTY_FOUR.getValue(), M_THREE_SIX_STRAIGHT_UP.getValue());
            put(M_THREE_SIX_TWENTY_FIVE.getValue(), M_THREE_SIX_STRAIGHT_UP.getValue());
            put(M_THREE_SIX_TWENTY_SIX.getValue(), M_THREE_SIX_STRAIGHT_UP.getValue());
            put(M_THREE_SIX_TWENTY_SEVEN.getValue(), M_THREE_SIX_STRAIGHT_UP.getValue());
            put(M_THREE_SIX_TWENTY_NINE.getValue(), M_THREE_SIX_STRAIGHT_UP.getValue());
            put(M_THREE_SIX_THIRTY.getValue(), M_THREE_SIX_STRAIGHT_UP.getValue());
            put(M_THREE_SIX_THIRTY_ONE.getValue(), M_THREE_SIX_STRAIGHT_UP.getValue());
            put(M_THREE_SIX_THIRTY_TWO.getValue(), M_THREE_SIX_STRAIGHT_UP.getValue());
            put(M_THREE_SIX_THIRTY_THREE.getValue(), M_THREE_SIX_STRAIGHT_UP.getValue());
            put(M_THREE_SIX_THIRTY_FOUR.getValue(), M_THREE_SIX_STRAIGHT_UP.getValue());
            put(M_THREE_SIX_THIRTY_FIVE.getValue(), M_THREE_SIX_STRAIGHT_UP.getValue());
            put(M_THREE_SIX_TWENTY_EIGHT.getValue(), M_THREE_SIX_STRAIGHT_UP.getValue());
            put(M_THREE_SIX_THIRTY_SIX.getValue(), M_THREE_SIX_STRAIGHT_UP.getValue());

            // 拆分
            put(M_THREE_SIX_0_1.getValue(), M_THREE_SIX_SPLIT_BET.getValue());
            put(M_THREE_SIX_0_2.getValue(), M_THREE_SIX_SPLIT_BET.getValue());
            put(M_THREE_SIX_00_2.getValue(), M_THREE_SIX_SPLIT_BET.getValue());
            put(M_THREE_SIX_00_3.getValue(), M_THREE_SIX_SPLIT_BET.getValue());
            put(M_THREE_SIX_1_2.getValue(), M_THREE_SIX_SPLIT_BET.getValue());
            put(M_THREE_SIX_1_4.getValue(), M_THREE_SIX_SPLIT_BET.getValue());
            put(M_THREE_SIX_2_3.getValue(), M_THREE_SIX_SPLIT_BET.getValue());
            put(M_THREE_SIX_2_5.getValue(), M_THREE_SIX_SPLIT_BET.getValue());
            put(M_THREE_SIX_3_6.getValue(), M_THREE_SIX_SPLIT_BET.getValue());
            put(M_THREE_SIX_4_5.getValue(), M_THREE_SIX_SPLIT_BET.getValue());
            put(M_THREE_SIX_4_7.getValue(), M_THREE_SIX_SPLIT_BET.getValue());
            put(M_THREE_SIX_5_6.getValue(), M_THREE_SIX_SPLIT_BET.getValue());
            put(M_THREE_SIX_5_8.getValue(), M_THREE_SIX_SPLIT_BET.getValue());
            put(M_THREE_SIX_6_9.getValue(), M_THREE_SIX_SPLIT_BET.getValue());
            put(M_THREE_SIX_7_8.getValue(), M_THREE_SIX_SPLIT_BET.getValue());
            put(M_THREE_SIX_7_10.getValue(), M_THREE_SIX_SPLIT_BET.getValue());
            put(M_THREE_SIX_8_9.getValue(), M_THREE_SIX_SPLIT_BET.getValue());
            put(M_THREE_SIX_8_11.getValue(), M_THREE_SIX_SPLIT_BET.getValue());
            put(M_THREE_SIX_9_12.getValue(), M_THREE_SIX_SPLIT_BET.getValue());
            put(M_THREE_SIX_10_11.getValue(), M_THREE_SIX_SPLIT_BET.getValue());
            put(M_THREE_SIX_10_13.getValue(), M_THREE_SIX_SPLIT_BET.getValue());
            put(M_THREE_SIX_11_12.getValue(), M_THREE_SIX_SPLIT_BET.getValue());
            put(M_THREE_SIX_11_14.getValue(), M_THREE_SIX_SPLIT_BET.getValue());
            put(M_THREE_SIX_12_15.getValue(), M_THREE_SIX_SPLIT_BET.getValue());
            put(M_THREE_SIX_13_14.getValue(), M_THREE_SIX_SPLIT_BET.getValue());
            put(M_THREE_SIX_13_16.getValue(), M_THREE_SIX_SPLIT_BET.getValue());
            put(M_THREE_SIX_14_15.getValue(), M_THREE_SIX_SPLIT_BET.getValue());
            put(M_THREE_SIX_14_17.getValue(), M_THREE_SIX_SPLIT_BET.getValue());
            put(M_THREE_SIX_15_18.getValue(), M_THREE_SIX_SPLIT_BET.getValue());
            put(M_THREE_SIX_16_17.getValue(), M_THREE_SIX_SPLIT_BET.getValue());
            put(M_THREE_SIX_16_19.getValue(), M_THREE_SIX_SPLIT_BET.getValue());
            put(M_THREE_SIX_17_18.getValue(), M_THREE_SIX_SPLIT_BET.getValue());
            put(M_THREE_SIX_17_20.getValue(), M_THREE_SIX_SPLIT_BET.getValue());
            put(M_THREE_SIX_18_21.getValue(), M_THREE_SIX_SPLIT_BET.getValue());
            put(M_THREE_SIX_19_20.getValue(), M_THREE_SIX_SPLIT_BET.getValue());
            put(M_THREE_SIX_19_22.getValue(), M_THREE_SIX_SPLIT_BET.getValue());
            put(M_THREE_SIX_20_21.getValue(), M_THREE_SIX_SPLIT_BET.getValue());
            put(M_THREE_SIX_20_23.getValue(), M_THREE_SIX_SPLIT_BET.getValue());
            put(M_THREE_SIX_21_24.getValue(), M_THREE_SIX_SPLIT_BET.getValue());
            put(M_THREE_SIX_22_23.getValue(), M_THREE_SIX_SPLIT_BET.getValue());
            put(M_THREE_SIX_22_25.getValue(), M_THREE_SIX_SPLIT_BET.getValue());
            put(M_THREE_SIX_23_24.getValue(), M_THREE_SIX_SPLIT_BET.getValue());
            put(M_THREE_SIX_23_26.getValue(), M_THREE_SIX_SPLIT_BET.getValue());
            put(M_THREE_SIX_24_27.getValue(), M_THREE_SIX_SPLIT_BET.getValue());
            put(M_THREE_SIX_25_26.getValue(), M_THREE_SIX_SPLIT_BET.getValue());
            put(M_THREE_SIX_25_28.getValue(), M_THREE_SIX_SPLIT_BET.getValue());
            put(M_THREE_SIX_26_27.getValue(), M_THREE_SIX_SPLIT_BET.getValue());
            put(M_THREE_SIX_26_29.getValue(), M_THREE_SIX_SPLIT_BET.getValue());
            put(M_THREE_SIX_27_30.getValue(), M_THREE_SIX_SPLIT_BET.getValue());
            put(M_THREE_SIX_28_29.getValue(), M_THREE_SIX_SPLIT_BET.getValue());
            put(M_THREE_SIX_28_31.getValue(), M_THREE_SIX_SPLIT_BET.getValue());
            put(M_THREE_SIX_29_30.getValue(), M_THREE_SIX_SPLIT_BET.getValue());
            put(M_THREE_SIX_29_32.getValue(), M_THREE_SIX_SPLIT_BET.getValue());
            put(M_THREE_SIX_30_33.getValue(), M_THREE_SIX_SPLIT_BET.getValue());
            put(M_THREE_SIX_31_32.getValue(), M_THREE_SIX_SPLIT_BET.getValue());
            put(M_THREE_SIX_31_34.getValue(), M_THREE_SIX_SPLIT_BET.getValue());
            put(M_THREE_SIX_32_33.getValue(), M_THREE_SIX_SPLIT_BET.getValue());
            put(M_THREE_SIX_32_35.getValue(), M_THREE_SIX_SPLIT_BET.getValue());
            put(M_THREE_SIX_33_36.getValue(), M_THREE_SIX_SPLIT_BET.getValue());
            put(M_THREE_SIX_34_35.getValue(), M_THREE_SIX_SPLIT_BET.getValue());
            put(M_THREE_SIX_35_36.getValue(), M_THREE_SIX_SPLIT_BET.getValue());

            // 街注
            put(M_THREE_SIX_0_1_2.getValue(), M_THREE_SIX_STREET_BET.getValue());
            put(M_THREE_SIX_0_00_2.getValue(), M_THREE_SIX_STREET_BET.getValue());
            put(M_THREE_SIX_00_2_3.getValue(), M_THREE_SIX_STREET_BET.getValue());
            put(M_THREE_SIX_1_2_3.getValue(), M_THREE_SIX_STREET_BET.getValue());
            put(M_THREE_SIX_4_5_6.getValue(), M_THREE_SIX_STREET_BET.getValue());
            put(M_THREE_SIX_7_8_9.getValue(), M_THREE_SIX_STREET_BET.getValue());
            put(M_THREE_SIX_10_11_12.getValue(), M_THREE_SIX_STREET_BET.getValue());
            put(M_THREE_SIX_13_14_15.getValue(), M_THREE_SIX_STREET_BET.getValue());
            put(M_THREE_SIX_16_17_18.getValue(), M_THREE_SIX_STREET_BET.getValue());
            put(M_THREE_SIX_19_20_21.getValue(), M_THREE_SIX_STREET_BET.getValue());
            put(M_THREE_SIX_22_23_24.getValue(), M_THREE_SIX_STREET_BET.getValue());
            put(M_THREE_SIX_25_26_27.getValue(), M_THREE_SIX_STREET_BET.getValue());
            put(M_THREE_SIX_28_29_30.getValue(), M_THREE_SIX_STREET_BET.getValue());
            put(M_THREE_SIX_31_32_33.getValue(), M_THREE_SIX_STREET_BET.getValue());
            put(M_THREE_SIX_34_35_36.getValue(), M_THREE_SIX_STREET_BET.getValue());


            // 角注
            put(M_THREE_SIX_1_2_4_5.getValue(), M_THREE_SIX_CORNER_BET.getValue());
            put(M_THREE_SIX_2_3_5_6.getValue(), M_THREE_SIX_CORNER_BET.getValue());
            put(M_THREE_SIX_4_5_7_8.getValue(), M_THREE_SIX_CORNER_BET.getValue());
            put(M_THREE_SIX_5_6_8_9.getValue(), M_THREE_SIX_CORNER_BET.getValue());
            put(M_THREE_SIX_7_8_10_11.getValue(), M_THREE_SIX_CORNER_BET.getValue());
            put(M_THREE_SIX_8_9_11_12.getValue(), M_THREE_SIX_CORNER_BET.getValue());
            put(M_THREE_SIX_10_11_13_14.getValue(), M_THREE_SIX_CORNER_BET.getValue());
            put(M_THREE_SIX_11_12_14_15.getValue(), M_THREE_SIX_CORNER_BET.getValue());
            put(M_THREE_SIX_13_14_16_17.getValue(), M_THREE_SIX_CORNER_BET.getValue());
            put(M_THREE_SIX_14_15_17_18.getValue(), M_THREE_SIX_CORNER_BET.getValue());
            put(M_THREE_SIX_16_17_19_20.getValue(), M_THREE_SIX_CORNER_BET.getValue());
            put(M_THREE_SIX_17_18_20_21.getValue(), M_THREE_SIX_CORNER_BET.getValue());
            put(M_THREE_SIX_19_20_22_23.getValue(), M_THREE_SIX_CORNER_BET.getValue());
            put(M_THREE_SIX_20_21_23_24.getValue(), M_THREE_SIX_CORNER_BET.getValue());
            put(M_THREE_SIX_22_23_25_26.getValue(), M_THREE_SIX_CORNER_BET.getValue());
            put(M_THREE_SIX_23_24_26_27.getValue(), M_THREE_SIX_CORNER_BET.getValue());
            put(M_THREE_SIX_25_26_28_29.getValue(), M_THREE_SIX_CORNER_BET.getValue());
            put(M_THREE_SIX_26_27_29_30.getValue(), M_THREE_SIX_CORNER_BET.getValue());
            put(M_THREE_SIX_28_29_31_32.getValue(), M_THREE_SIX_CORNER_BET.getValue());
            put(M_THREE_SIX_29_30_32_33.getValue(), M_THREE_SIX_CORNER_BET.getValue());
            put(M_THREE_SIX_31_32_34_35.getValue(), M_THREE_SIX_CORNER_BET.getValue());
            put(M_THREE_SIX_32_33_35_36.getValue(), M_THREE_SIX_CORNER_BET.getValue());


            // 双街注
            put(M_THREE_SIX_1_2_3_4_5_6.getValue(), M_THREE_SIX_SIX_LINE_BET.getValue());
            put(M_THREE_SIX_4_5_6_7_8_9.getValue(), M_THREE_SIX_SIX_LINE_BET.getValue());
            put(M_THREE_SIX_7_8_9_10_11_12.getValue(), M_THREE_SIX_SIX_LINE_BET.getValue());
            put(M_THREE_SIX_10_11_12_13_14_15.getValue(), M_THREE_SIX_SIX_LINE_BET.getValue());
            put(M_THREE_SIX_13_14_15_16_17_18.getValue(), M_THREE_SIX_SIX_LINE_BET.getValue());
            put(M_THREE_SIX_16_17_18_19_20_21.getValue(), M_THREE_SIX_SIX_LINE_BET.getValue());
            put(M_THREE_SIX_19_20_21_22_23_24.getValue(), M_THREE_SIX_SIX_LINE_BET.getValue());
            put(M_THREE_SIX_22_23_24_25_26_27.getValue(), M_THREE_SIX_SIX_LINE_BET.getValue());
            put(M_THREE_SIX_25_26_27_28_29_30.getValue(), M_THREE_SIX_SIX_LINE_BET.getValue());
            put(M_THREE_SIX_28_29_30_31_32_33.getValue(), M_THREE_SIX_SIX_LINE_BET.getValue());
            put(M_THREE_SIX_31_32_33_34_35_36.getValue(), M_THREE_SIX_SIX_LINE_BET.getValue());
        }
    };

    /**
     * Payout multiple per bet type, kept as strings so they can be fed to
     * MoneyUtils.multiplyDecimal. A winning pick's win is its stake times this multiple; the stake
     * itself is added back separately by Summary.addBack. For example, a straight-up stake s
     * produces 35 times s before discountMoney is applied. Any type that can reach settlement
     * needs an entry here and in typeToJudgeFunctionMap.
     */
    private Map<String, String> typeToMultipleMap = new HashMap<String, String>() {
        {
            put(M_THREE_SIX_STRAIGHT_UP.getValue(), "35");
            put(M_THREE_SIX_SPLIT_BET.getValue(), "17");
            put(M_THREE_SIX_STREET_BET.getValue(), "11");
            put(M_THREE_SIX_CORNER_BET.getValue(), "8");
            put(M_THREE_SIX_FIVE_BET.getValue(), "6");
            put(M_THREE_SIX_SIX_LINE_BET.getValue(), "5");
            put(M_THREE_SIX_ODD.getValue(), "1");
            put(M_THREE_SIX_EVEN.getValue(), "1");
            put(M_THREE_SIX_BIG.getValue(), "1");
            put(M_THREE_SIX_SMALL.getValue(), "1");
            put(M_THREE_SIX_RED.getValue(), "1");
            put(M_THREE_SIX_BLACK.getValue(), "1");
            put(M_THREE_SIX_FIRST_COLUMN.getValue(), "2");
            put(M_THREE_SIX_SECOND_COLUMN.getValue(), "2");
            put(M_THREE_SIX_THIRD_COLUMN.getValue(), "2");
            put(M_THREE_SIX_FIRST_DOZEN.getValue(), "2");
            put(M_THREE_SIX_SECOND_DOZEN.getValue(), "2");
            put(M_THREE_SIX_THIRD_DOZEN.getValue(), "2");
        }
    };

    /**
     * Labels used whenever picks are listed, both in the running-round message and the final
     * settlement message. Inside-bet labels are followed by the concrete value, while outside-bet
     * labels stand alone.
     */
    private Map<String, String> typeToDisplayMap = new HashMap<String, String>() {
        {
            put(M_THREE_SIX_STRAIGHT_UP.getValue(), "单注");
            put(M_THREE_SIX_SPLIT_BET.getValue(), "拆分");
            put(M_THREE_SIX_STREET_BET.getValue(), "街注");
            put(M_THREE_SIX_CORNER_BET.getValue(), "角注");
            put(M_THREE_SIX_SIX_LINE_BET.getValue(), "双街注");
            put(M_THREE_SIX_FIVE_BET.getValue(), "五数投注 [0,00,1,2,3]");
            put(M_THREE_SIX_ODD.getValue(), "奇");
            put(M_THREE_SIX_EVEN.getValue(), "偶");
            put(M_THREE_SIX_BIG.getValue(), "大");
            put(M_THREE_SIX_SMALL.getValue(), "小");
            put(M_THREE_SIX_RED.getValue(), "\uD83D\uDD34");
            put(M_THREE_SIX_BLACK.getValue(), "\u26AB\uFE0F");
            put(M_THREE_SIX_FIRST_COLUMN.getValue(), "1列 [1~34]");
            put(M_THREE_SIX_SECOND_COLUMN.getValue(), "2列 [2~35]");
            put(M_THREE_SIX_THIRD_COLUMN.getValue(), "3列 [3~36]");
            put(M_THREE_SIX_FIRST_DOZEN.getValue(), "1打 [1~12]");
            put(M_THREE_SIX_SECOND_DOZEN.getValue(), "2打 [13~24]");
            put(M_THREE_SIX_THIRD_DOZEN.getValue(), "3打 [25~36]");
        }
    };

    /**
     * Win test per bet type, called as apply(betValue, result), where result is the drawn string
     * "0" to "36" or "00". Straight-up compares strings exactly, so "0" and "00" remain distinct
     * outcomes. The numeric tests parse the result, which turns "00" into 0. Odd then fails (0 % 2
     * == 0), even and small exclude 0 explicitly, big needs 19 or more, and dozens need 1 or more.
     * As a result, 0 and 00 lose every outside bet except the five-number bet.
     */
    private Map<String, BiFunction<String, String, Boolean>> typeToJudgeFunctionMap = new HashMap<String, BiFunction<String, String, Boolean>>() {
        {
            // 单注
            put(M_THREE_SIX_STRAIGHT_UP.getValue(), String::equals);

            // 拆分
            put(M_THREE_SIX_SPLIT_BET.getValue(), (choose, target) -> toValueList(choose).contains(target));

            // 街注
            put(M_THREE_SIX_STREET_BET.getValue(), (choose, target) -> toValueList(choose).contains(target));

            // 角注
            put(M_THREE_SIX_CORNER_BET.getValue(), (choose, target) -> toValueList(choose).contains(target));

            // 双街注
            put(M_THREE_SIX_SIX_LINE_BET.getValue(), (choose, target) -> toValueList(choose).contains(target));

            // 五数投注
            put(M_THREE_SIX_FIVE_BET.getValue(), (choose, target) -> {
                // The five-number bet ignores the stored value entirely and wins on exactly these
                // five results.
                List<String> fiveBetList = Lists.newArrayList("0", "00", "1", "2", "3");
                return fiveBetList.contains(target);
            });

            // 奇
            put(M_THREE_SIX_ODD.getValue(), (choose, target) -> Integer.parseInt(target) % 2 != 0);

            // 偶
            put(M_THREE_SIX_EVEN.getValue(), (choose, target) -> Integer.parseInt(target) % 2 == 0 && Integer.parseInt(target) != 0);

            // 大
            put(M_THREE_SIX_BIG.getValue(), (choose, target) -> Integer.parseInt(target) >= 19);

            // 小
            put(M_THREE_SIX_SMALL.getValue(), (choose, target) -> Integer.parseInt(target) <= 18 && Integer.parseInt(target) != 0);

            // 红
            put(M_THREE_SIX_RED.getValue(), (choose, target) -> {
                // Red numbers as strings, compared against the raw result string, so "0" and "00"
                // never match.
                List<String> redList = Lists.newArrayList("1", "3", "5", "7", "9", "12", "14", "16", "18", "19", "21", "23", "25", "27", "30", "32", "34", "36");
                return redList.contains(target);
            });

            // 黑
            put(M_THREE_SIX_BLACK.getValue(), (choose, target) -> {
                // Black numbers; disjoint from the red list, and together the two lists cover 1 to
                // 36 exactly once.
                List<String> blackList = Lists.newArrayList("2", "4", "6", "8", "10", "11", "13", "15", "17", "20", "22", "24", "26", "28", "29", "31", "33", "35");
                return blackList.contains(target);
            });

            // 第一列
            put(M_THREE_SIX_FIRST_COLUMN.getValue(), (choose, target) -> {
                // First column, i.e. numbers whose remainder mod 3 is 1. They are listed
                // explicitly, so zero results can never match.
                List<String> firstColumnList = Lists.newArrayList("1", "4", "7", "10", "13", "16", "19", "22", "25", "28", "31", "34");
                return firstColumnList.contains(target);
            });

            // 第二列
            put(M_THREE_SIX_SECOND_COLUMN.getValue(), (choose, target) -> {
                // Second column, numbers whose remainder mod 3 is 2.
                List<String> secondColumnList = Lists.newArrayList("2", "5", "8", "11", "14", "17", "20", "23", "26", "29", "32", "35");
                return secondColumnList.contains(target);
            });

            // 第三列
            put(M_THREE_SIX_THIRD_COLUMN.getValue(), (choose, target) -> {
                // Third column, multiples of 3 from 3 to 36.
                List<String> thirdColumnList = Lists.newArrayList("3", "6", "9", "12", "15", "18", "21", "24", "27", "30", "33", "36");
                return thirdColumnList.contains(target);
            });

            // 第一打 [1~12]
            put(M_THREE_SIX_FIRST_DOZEN.getValue(), (choose, target) -> Integer.parseInt(target) >= 1 && Integer.parseInt(target) <= 12);

            // 第二打
            put(M_THREE_SIX_SECOND_DOZEN.getValue(), (choose, target) -> Integer.parseInt(target) >= 13 && Integer.parseInt(target) <= 24);

            // 第三打
            put(M_THREE_SIX_THIRD_DOZEN.getValue(), (choose, target) -> Integer.parseInt(target) >= 25 && Integer.parseInt(target) <= 36);
        }
    };

    /**
     * The end-of-round text takes six arguments in this order: game name, drawn result, player
     * settlement list, number of history entries, space-joined history, and advertise link. It is
     * filled by buildEditMessageForEnd and rendered with HTML parse mode.
     */
    private String endTemplate = "<b>『%s』</b> 本场结算\n\n" +
            "开奖结果： <b>%s</b> \n\n" +
            "玩家列表：\n" +
            "%s\n" +
            "最近%s场历史：\n" +
            "%s\n\n" +
            "『推送』 %s";

    /**
     * Parses an inside-bet value as a JSON array of strings via GsonUtils. It is used only by the
     * split, street, corner and six-line judges, which then test whether the drawn result appears
     * in the list.
     */
    private List<String> toValueList(String value) {
        return GsonUtils.fromJson(new TypeToken<ArrayList<String>>() {
        }.getType(), value);
    }

    /**
     * Starts a round from a command message. It sets the header, sends the roulette picture,
     * attaches the common keyboard and sends the text. It then records the game with the id of the
     * sent message, so later callbacks and edits can address it. Language comes from getLang for
     * this user and chat.
     */
    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        // The same uuid is handed to both the keyboard builder and createGame, which links button
        // callbacks to the stored game row.
        String uuid = UuidUtils.generateUUID();
        User user = update.getMessage().getFrom();
        Long chatId = update.getMessage().getChatId();
        Long userId = user.getId();
        Locale lang = getLang(userId, chatId);

        setHeaderInfo(responseMsg, lang);
        // A failure sending the picture is only logged at warn level, so the round still starts
        // without it.
        try {
            sender.sendPhoto(chatId, getClass().getClassLoader().getResourceAsStream("mlun36.jpg"), chineseName(lang));
        } catch (Exception e) {
            log.warn("send 36 picture occurs error: ", e);
        }
        responseMsg.setReplyMarkup(buildCommonKeyBord(uuid, lang));

        // The text message must be sent before createGame, because the game row stores this
        // messageId for later edits.
        Message sendMessage = sender.send(responseMsg);
        Integer messageId = sendMessage.getMessageId();

        gameService.createGame(userId, uuid, gameType().getType(), chatId, messageId, lang);
    }

    /**
     * Same start sequence as extraProcess, but driven by a callback context instead of an incoming
     * message. Sending and createGame run inside one transactionalCall. Any exception is logged
     * with the uuid and rethrown wrapped in a RuntimeException.
     */
    @Override
    protected void preStartExtraProcess(SendMessage responseMsg, GameCallBackContext gameCallBackContext) {
        String uuid = gameCallBackContext.getUuid();
        Locale locale = gameCallBackContext.getLocale();
        responseMsg.setReplyMarkup(buildCommonKeyBord(uuid, locale));
        long userId = gameCallBackContext.getUserModel().getUserId();
        long chatId = gameCallBackContext.getChatId();

        // As in extraProcess, picture failures are swallowed after logging and do not stop the
        // start.
        try {
            sender.sendPhoto(chatId, getClass().getClassLoader().getResourceAsStream("mlun36.jpg"), chineseName(locale));
        } catch (Exception e) {
            log.warn("send m36 picture occurs error: ", e);
        }

        try {
            transactionService.transactionalCall(() -> {
                Message messageBody = sender.send(responseMsg);
                gameService.createGame(userId, uuid, gameType().getType(), chatId, messageBody.getMessageId(), locale);
            });
        } catch (Exception e) {
            log.error("error occurs while prestart game of uuid = " + uuid, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds one block per player for the running-round message: a linked title, the names, the
     * current picks, and the stake per pick. When the stored title is blank, it is derived by
     * SystemTitle from the cached account cash.
     */
    @Override
    protected String buildUserChooseListInfo(List<YcGameExtModel> gameModels, Locale locale) {
        StringBuilder sb = new StringBuilder();
        for (YcGameExtModel gameModel : gameModels) {
            Long userId = gameModel.getUserId();
            String firstName = StringUtils.defaultString(gameModel.getFirstName(), "");
            String lastName = StringUtils.defaultString(gameModel.getLastName(), "");
            String title = gameModel.getTitle();
            if (StringUtils.isBlank(title)) {
                AccountModel accountModel = accountService.queryAccountWithCache(userId);
                title = SystemTitle.getTitle(accountModel.getCash());
            }

            // Names and title are HTML-escaped because the text is sent with HTML parse mode and
            // these values are inserted into markup.
            firstName = TgHtmlUtil.htmlEscape(firstName);
            lastName = TgHtmlUtil.htmlEscape(lastName);
            title = TgHtmlUtil.htmlEscape(title);

            String choose = gameModel.getChoose();
            String totalBetCash = gameModel.getBetCash();

            // Defaults cover a player with no picks: chooseNum stays 1 and the whole bet is shown
            // as the single stake.
            int chooseNum = 1;
            String singleBetMoney = totalBetCash;
            if (StringUtils.isNotBlank(choose) && !fromChoose(choose).isEmpty()) {
                Map<Pair<String, String>, Integer> countMap = toChooseCountMap(choose);
                chooseNum = countMap.values().stream().mapToInt(Integer::intValue).sum();
                // Example: a bet of "90" with picks odd, odd, 17 gives counts 2 and 1, so
                // chooseNum is 3 and singleBetMoney is floorDivideInt("90","3"). This is the same
                // division settlement uses, so the displayed stake matches the settled one.
                singleBetMoney = MoneyUtils.floorDivideInt(totalBetCash, chooseNum + "");
            }

            sb.append(String.format("【%s】%s %s：\n%s\n单项押注：$%s\n\n",
                    "<a href=\"" + gameLink + "\">" + title + "</a>",
                    firstName, lastName,
                    translateFromChoose(choose, locale), MoneyUtils.formatMoney(singleBetMoney)));
        }
        return sb.toString();
    }

    /**
     * Collapses repeated picks into counts keyed by (type, value), discarding tap order. Example:
     * two taps on the odd button plus one on straight-up 17 give two keys, with counts 2 and 1.
     * sortChooseList later restores a deterministic order for display and settlement.
     */
    private Map<Pair<String, String>, Integer> toChooseCountMap(String choose) {
        List<Map<String, String>> chooseMapList = fromChoose(choose);
        Map<Pair<String, String>, Integer> countMap = new HashMap<>();
        for (Map<String, String> chooseMap : chooseMapList) {
            String type = chooseMap.get("type");
            String value = chooseMap.get("value");
            countMap.put(Pair.of(type, value), countMap.getOrDefault(Pair.of(type, value), 0) + 1);
        }
        return countMap;
    }

    /**
     * Returns the player's pick list as HTML lines, or a clock symbol plus the localized
     * not-selected text when choose is blank or parses to an empty list. Distinct picks appear
     * once each, sorted, with a repeat suffix added by displayFromTypeAndValue.
     */
    private String translateFromChoose(String choose, Locale locale) {
        if (StringUtils.isBlank(choose)) {
            return "\uD83D\uDD52 " + I18nUtils.getMessage(LanCode.NOT_SELECTED, locale);
        }
        List<Map<String, String>> chooseMapList = fromChoose(choose);
        if (CollectionUtils.isEmpty(chooseMapList)) {
            return "\uD83D\uDD52 " + I18nUtils.getMessage(LanCode.NOT_SELECTED, locale);
        }

        Map<Pair<String, String>, Integer> countMap = toChooseCountMap(choose);

        StringBuilder sb = new StringBuilder();
        sortChooseList(countMap, (pair, count) -> {
            String type = pair.getLeft();
            String value = pair.getRight();
            sb.append(displayFromTypeAndValue(type, value, count));
        });

        return sb.toString();
    }

    /**
     * Builds one display line per distinct pick. Example: value "17" is in valueToTypeMap, so with
     * count 2 it renders as "✅ <b>label: 17</b> (x2)". An outside pick such as odd renders as just
     * the bold label. A count of 1 adds no suffix.
     */
    private String displayFromTypeAndValue(String type, String value, int count) {
        StringBuilder sb = new StringBuilder();
        if (valueToTypeMap.containsKey(value)) {
            sb.append("✅ <b>" + typeToDisplayMap.get(type) + ": " + value + "</b>");
            if (count > 1) {
                sb.append(" ").append("(x").append(count).append(")");
            }
            sb.append("\n");
        } else {
            sb.append("✅ <b>" + typeToDisplayMap.get(type) + "</b>");
            if (count > 1) {
                sb.append(" ").append("(x").append(count).append(")");
            }
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Orders picks by type, then by value, using String.compareTo, so ordering is lexicographic:
     * value "10" sorts before "2". The consumer is called once per distinct pick with its count.
     * Both translateFromChoose and settlement use this order, so settlement summaries line up with
     * the displayed pick list.
     */
    private void sortChooseList(Map<Pair<String, String>, Integer> countMap, BiConsumer<Pair<String, String>, Integer> consumer) {
        countMap.keySet().stream().sorted(new Comparator<Pair<String, String>>() {
                    @Override
                    public int compare(Pair<String, String> o1, Pair<String, String> o2) {
                        int i = o1.getLeft().compareTo(o2.getLeft());
                        if (i != 0) {
                            return i;
                        }
                        return o1.getRight().compareTo(o2.getRight());
                    }
                })
                .forEach(pair -> {
                    Integer count = countMap.get(pair);
                    consumer.accept(pair, count);
                });
    }

    /**
     * Sorts the result rows in place by id ascending and joins their results with single spaces.
     * An empty or null list yields "". Example: ids 9, 4, 7 holding "2", "00", "31" produce "00 31
     * 2".
     */
    @Override
    protected String buildHistoryListInfo(List<YcResultModel> ycResultModels, Locale locale) {
        String resultsString = "";
        if (CollectionUtils.isNotEmpty(ycResultModels)) {
            ycResultModels.sort(Comparator.comparing(YcResultModel::getId));
            resultsString = ycResultModels.stream()
                    .map(YcResultModel::getResult)
                    .collect(Collectors.joining(" "));
        }
        return resultsString;
    }

    /**
     * Main betting keyboard. The straight-up, split, street, corner and six-line buttons only open
     * a sub-keyboard, as handled in handleCallBackOnChoose. The column, dozen, five-number, odd,
     * even, colour and big/small buttons place a bet directly. Revert and end game follow on their
     * own rows, and the end button's text is its name plus the localized settle label.
     */
    @Override
    protected InlineKeyboardMarkup buildChooseKeyBord(String uuid, Locale locale) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        rowsInline.add(createButtonRow(M_THREE_SIX_STRAIGHT_UP.generatePairWithUuid(uuid),
                M_THREE_SIX_SPLIT_BET.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(M_THREE_SIX_STREET_BET.generatePairWithUuid(uuid),
                M_THREE_SIX_CORNER_BET.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(M_THREE_SIX_SIX_LINE_BET.generatePairWithUuid(uuid),
                M_THREE_SIX_FIVE_BET.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(M_THREE_SIX_FIRST_COLUMN.generatePairWithUuid(uuid),
                M_THREE_SIX_SECOND_COLUMN.generatePairWithUuid(uuid),
                M_THREE_SIX_THIRD_COLUMN.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(M_THREE_SIX_FIRST_DOZEN.generatePairWithUuid(uuid),
                M_THREE_SIX_SECOND_DOZEN.generatePairWithUuid(uuid),
                M_THREE_SIX_THIRD_DOZEN.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(M_THREE_SIX_ODD.generatePairWithUuid(uuid),
                M_THREE_SIX_EVEN.generatePairWithUuid(uuid),
                M_THREE_SIX_RED.generatePairWithUuid(uuid),
                M_THREE_SIX_BLACK.generatePairWithUuid(uuid),
                M_THREE_SIX_BIG.generatePairWithUuid(uuid),
                M_THREE_SIX_SMALL.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(M_THREE_SIX_REVERT.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(END_GAME.generatePair(END_GAME.getName() + I18nUtils.getMessage(LanCode.SETTLE_GAME, locale), uuid)));

        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    /**
     * Handles a keyboard tap during a round. Checks run in this order: finished, not running,
     * player not in game, then navigation buttons. After those come the time limit, the tap cap
     * and the stage switch. Finally the tap is either a revert or a new pick appended to the
     * stored list.
     */
    @Override
    protected void handleCallBackOnChoose(Update update, GameCallBackContext gameCallBackContext) {
        GameModel gameModel = gameCallBackContext.getGameModel();
        String callbackDataId = gameCallBackContext.getCallbackDataId();
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        InlineKeyboardMarkup replyMarkup = update.getCallbackQuery().getMessage().getReplyMarkup();
        int messageId = update.getCallbackQuery().getMessage().getMessageId();
        String chooseValue = gameCallBackContext.getChooseValue();
        UserModel userModel = gameCallBackContext.getUserModel();
        Long userId = userModel.getUserId();

        String uuid = gameModel.getUuid();
        Locale lang = gameModel.getLang();

        // A finished game and any other non-RUNNING status get different answers. Either way
        // nothing is stored.
        if (StringUtils.equals(gameModel.getStatus(), GameStatus.FINISHED.name())) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.GAME_FINISHED, lang), callbackDataId));
            return;
        }

        if (!StringUtils.equals(gameModel.getStatus(), GameStatus.RUNNING.name())) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.GAME_NOT_RUN, lang), callbackDataId));
            return;
        }

        // Only a player with a bet row for this uuid may pick; when queryGameBet returns null, the
        // tap is rejected.
        YcGameModel ycGameModel = ycGameService.queryGameBet(userId, uuid);
        if (ycGameModel == null) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.NOT_IN_GAME, lang), callbackDataId));
            return;
        }

        // Navigation taps (back and the five category buttons) only swap the keyboard via
        // EditMessageReplyMarkup, leaving the text unchanged. They are handled before the
        // time-limit, cap and stage checks, so they never change stored picks and still respond
        // after time has run out.
        if (M_THREE_SIX_BACK.getValue().equals(chooseValue)) {
            sender.editKeyBoard(buildReplayMarkUp(chatId, messageId, buildChooseKeyBord(uuid, lang)));
            return;
        }

        if (M_THREE_SIX_STRAIGHT_UP.getValue().equals(chooseValue)) {
            sender.editKeyBoard(buildReplayMarkUp(chatId, messageId, buildSingleKeyBord(uuid, lang)));
            return;
        }

        if (M_THREE_SIX_SPLIT_BET.getValue().equals(chooseValue)) {
            sender.editKeyBoard(buildReplayMarkUp(chatId, messageId, buildSplitKeyBord(uuid, lang)));
            return;
        }

        if (M_THREE_SIX_STREET_BET.getValue().equals(chooseValue)) {
            sender.editKeyBoard(buildReplayMarkUp(chatId, messageId, buildStreetKeyBord(uuid, lang)));
            return;
        }

        if (M_THREE_SIX_CORNER_BET.getValue().equals(chooseValue)) {
            sender.editKeyBoard(buildReplayMarkUp(chatId, messageId, buildCornerKeyBord(uuid, lang)));
            return;
        }

        if (M_THREE_SIX_SIX_LINE_BET.getValue().equals(chooseValue)) {
            sender.editKeyBoard(buildReplayMarkUp(chatId, messageId, buildDoubleStreetKeyBord(uuid, lang)));
            return;
        }

        // The version read here is passed to updateChooseOnChooseStage as the expected value,
        // together with oldVersion + 1. A false return from that update is treated as a failed
        // tap.
        Integer oldVersion = ycGameModel.getVersion();
        String oldChoose = ycGameModel.getChoose();

        // The time limit is measured from the game's modifyTime. Example: 45,500 ms elapsed
        // against the 120 s limit leaves (120000 - 45500) / 1000 = 74 seconds. Integer division
        // truncates, so the shown countdown can read 0 while a tap is still accepted.
        Long modifyTime = gameModel.getModifyTime();
        long nowTime = System.currentTimeMillis();
        long timeElapsed = nowTime - modifyTime;
        if (timeElapsed >= chooseTimeLimitInSecond() * 1000L) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.ALREADY_END, lang), callbackDataId));
            return;
        }

        // 计算倒计时时间
        long countDown = ((chooseTimeLimitInSecond() * 1000L) - timeElapsed) / 1000;


        // The cap compares the stored version, not the length of the pick list. Both the append
        // path and the revert path pass oldVersion + 1, so each successful tap of either kind
        // counts toward the 36.
        if (oldVersion >= 36) {
            sender.answer(buildAnswer(String.format(I18nUtils.getMessage(LanCode.ONLY_CHOOSE_LIMIT, lang), 36), callbackDataId));
            return;
        }

        // A player whose stage is BET_FINISH is switched through updateStagesByUuid with CHOOSE
        // and BET_FINISH before the choose-stage update below runs. If that switch returns false,
        // the tap stops with CHOOSE_FAILED.
        if (StringUtils.equals(ycGameModel.getStage(), YcGameStage.BET_FINISH.name())) {
            if (!ycGameService.updateStagesByUuid(userId, uuid, YcGameStage.CHOOSE, YcGameStage.BET_FINISH)) {
                sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.CHOOSE_FAILED, lang), callbackDataId));
                return;
            }
        }

        // Revert removes the most recent pick, which is the last list element. With a blank or
        // empty list, the method returns without touching storage.
        if (M_THREE_SIX_REVERT.getValue().equals(chooseValue)) {
            if (StringUtils.isBlank(oldChoose)) {
                return;
            }
            List<Map<String, String>> chooseList = fromChoose(oldChoose);
            if (CollectionUtils.isEmpty(chooseList)) {
                return;
            }
            chooseList.remove(chooseList.size() - 1);
            String newChoose = GsonUtils.toJsonString(chooseList);
            // The shortened list is saved with the same version arguments as an append. A false
            // return is answered with the revert-failed message, and the message is not refreshed.
            if (!ycGameService.updateChooseOnChooseStage(userId, uuid, newChoose, oldVersion + 1, oldVersion)) {
                sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.THREE_SIX_REVERT_FAILED, lang), callbackDataId));
                return;
            }

            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.THREE_SIX_REVERT_SUCCESS, lang), callbackDataId));

            // The refresh passes the keyboard currently on the message, so a player who reverted
            // from a sub-keyboard stays on it.
            sender.editAsync(buildEditMessageV2(chatId, messageId, uuid, String.valueOf(countDown), replyMarkup));

            return;
        }

        // A new pick stores both value and type. For outside bets the type falls back to the value
        // itself; for example, tapping odd stores the odd button value in both fields, which is
        // the key typeToJudgeFunctionMap and typeToMultipleMap expect.
        Map<String, String> map = new HashMap<>();
        map.put("value", chooseValue);
        map.put("type", valueToTypeMap.getOrDefault(chooseValue, chooseValue));

        List<Map<String, String>> chooseList = fromChoose(oldChoose);
        chooseList.add(map);
        // On a false return or an exception, the failure is logged with the uuid and the method
        // returns without refreshing the message.
        try {
            if (!ycGameService.updateChooseOnChooseStage(userId, uuid, GsonUtils.toJsonString(chooseList), oldVersion + 1, oldVersion)) {
                throw new RuntimeException("选择yc game失败");
            }
        } catch (Exception e) {
            log.error("选择yc game(" + uuid + ")失败：", e);
            return;
        }

        sender.editAsync(buildEditMessageV2(chatId, messageId, uuid, String.valueOf(countDown), replyMarkup));
    }


    /**
     * Rebuilds the full running-round text for a uuid: player blocks sorted by bet row id, the
     * recent-result history, the countdown text and the main keyboard. Checks.checkArgument throws
     * IllegalArgumentException when no bet rows exist. History is taken globally or per chat
     * according to sysConfigService.useGlobalHistory, limited by getResultLimit.
     */
    @Override
    protected EditMessageText buildEditMessage(long chatId, int messageId, String uuidStr, String leftTimeInSeconds) {
        List<YcGameExtModel> gameModels = ycGameService.listAllByUuid(uuidStr);
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(gameModels), "下注信息为空");
        gameModels.sort(Comparator.comparing(YcGameModel::getId));

        EditMessageText editMessageText = new EditMessageText();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);

        Locale lang = getLang(uuidStr);
        String userBetListInfo = buildUserChooseListInfo(gameModels, lang);

        List<YcResultModel> ycResultModels;
        if (sysConfigService.useGlobalHistory()) {
            ycResultModels = ycGameService.chooseLatestBetResult(gameType().getType(), getResultLimit());
        } else {
            ycResultModels = ycGameService.chooseLatestBetResult(gameType().getType(), chatId, getResultLimit());
        }
        int size = CollectionUtils.isEmpty(ycResultModels) ? 0 : ycResultModels.size();
        String resultsString = buildHistoryListInfo(ycResultModels, lang);
        // GAME_PLAY_TEMPLATE receives name, seconds left, player list, history count, history
        // string and advertise link, in that order.
        String newText = String.format(I18nUtils.getMessage(LanCode.GAME_PLAY_TEMPLATE, lang),
                chineseName(lang), leftTimeInSeconds, userBetListInfo, size, resultsString, getAdvertiseLink(lang));
        editMessageText.setText(newText);
        editMessageText.setParseMode("HTML");
        editMessageText.setDisableWebPagePreview(disableWebPreview);
        editMessageText.setReplyMarkup(buildChooseKeyBord(uuidStr, lang));
        return editMessageText;
    }

    /**
     * Same text as buildEditMessage, but with the keyboard replaced by the caller's, so a tap on a
     * sub-keyboard does not snap back to the main keyboard.
     */
    protected EditMessageText buildEditMessageV2(long chatId, int messageId, String uuidStr, String leftTimeInSeconds, InlineKeyboardMarkup replyMarkup) {
        EditMessageText editMessageText = buildEditMessage(chatId, messageId, uuidStr, leftTimeInSeconds);
        editMessageText.setReplyMarkup(replyMarkup);
        return editMessageText;
    }


    /**
     * Settles a round. It draws the result, then holds the per-uuid lock and, inside one
     * transactional call, performs these steps in order: store the result; compute each player's
     * summaries and credit their balance; update their play record and bet row; end the game row;
     * edit the message with retry; and send the end reply. Game activity is sent after the lock is
     * released.
     */
    @Override
    protected void endGame(String uuid, List<YcGameExtModel> gameExtModels, Update update) {
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        Integer messageId = update.getCallbackQuery().getMessage().getMessageId();

        // The result is drawn before the lock is taken, so it is discarded when the settlement
        // below returns early.
        String randomResult = getRandomItem();

        Map<Long, ResultDetails> detailsMap = new HashMap<>();

        // isUuidEnd is checked while holding GameLock for this uuid. A second end request for the
        // same round therefore waits, and then returns without settling again once the first has
        // finished.
        GameLock.syncCall(uuid, () -> {
            if (isUuidEnd(uuid)) {
                return;
            }

            transactionService.transactionalCall(() -> {
                // 1、创建结果数据
                ycGameService.createGameResult(uuid, randomResult);

                // Sorted in place by user id, so account and bet-row updates happen in ascending
                // user-id order.
                gameExtModels.sort(Comparator.comparing(YcGameModel::getUserId));

                for (YcGameExtModel ycGameExtModel : gameExtModels) {
                    Long betUserId = ycGameExtModel.getUserId();
                    String betCash = ycGameExtModel.getBetCash();
                    ResultDetails resultDetails = new ResultDetails();
                    List<Summary> summaries = new ArrayList<>();
                    resultDetails.setSummaries(summaries);
                    // detailsMap is filled here and read later by buildEditMessageForEnd. Every
                    // player listed for the uuid is expected to have an entry.
                    detailsMap.put(betUserId, resultDetails);
                    // 玩家本局的总下注金额
                    resultDetails.setTotalBet(betCash);

                    String choose = ycGameExtModel.getChoose();
                    // A player who joined but chose nothing is marked REVERT: the full bet is
                    // recorded as the transfer and credited back.
                    if (fromChoose(choose).isEmpty()) {
                        Summary summary = new Summary();
                        summary.setBet(betCash);
                        summary.setWin("0");
                        summary.setStatus(YcResultStatus.REVERT);
                        summaries.add(summary);
                        resultDetails.setTotalStatus(YcResultStatus.REVERT);
                    } else {
                        // Picks are collapsed and ordered exactly as in the running display.
                        // Example: odd, odd, 17 gives totalCount 3, and summaries are built per
                        // distinct pick, with odd carrying count 2.
                        Map<Pair<String, String>, Integer> countMap = toChooseCountMap(choose);

                        int totalCount = countMap.values().stream().mapToInt(Integer::intValue).sum();

                        // One equal stake per individual tap, obtained with floorDivideInt on the
                        // player's whole bet.
                        String singleBet = MoneyUtils.floorDivideInt(betCash, totalCount + "");

                        sortChooseList(countMap, (pair, count) -> {
                            String type = pair.getLeft();
                            String value = pair.getRight();

                            Summary summary = new Summary();
                            // A distinct pick's stake is the per-tap stake times its count. For
                            // example, a per-tap stake of 30 with count 2 puts 60 on that pick.
                            String currentSingleBet = MoneyUtils.multiplyInt(singleBet, count + "");
                            summary.setBet(MoneyUtils.multiplyInt(singleBet, count + ""));
                            summary.setCount(count);
                            summary.setType(type);
                            summary.setValue(value);

                            // Judges the pick as apply(storedValue, drawnResult); the stored type
                            // selects which test runs.
                            if (typeToJudgeFunctionMap.get(type).apply(value, randomResult)) {
                                summary.setStatus(YcResultStatus.WIN);
                                String multi = typeToMultipleMap.get(type);
                                // The win is the pick's stake times the type's multiple, passed
                                // through discountMoney with "0.01" and keeping the left part of
                                // the pair. The stake itself is not included in this figure.
                                String winMoney = MoneyUtils.discountMoney(MoneyUtils.multiplyDecimal(currentSingleBet, multi), "0.01").getLeft();
                                summary.setWin(winMoney);
                            } else {
                                summary.setStatus(YcResultStatus.LOSE);
                                summary.setWin("0");
                            }
                            summaries.add(summary);
                        });
                    }

                    // totalAddBack is the stake plus win of every winning pick, or the whole bet
                    // for REVERT. The balance is written only when this is positive, so a player
                    // who lost every pick gets no account update.
                    String totalAddBack = resultDetails.totalAddBack();
                    if (MoneyUtils.isBigThan(totalAddBack, "0")) {
                        //账户余额更新
                        AccountModel accountModel = accountService.queryAccount(betUserId);
                        String oldCash = accountModel.getCash();
                        String newCash = MoneyUtils.add(oldCash, totalAddBack);
                        if (!accountService.updateAccount(betUserId, newCash, oldCash)) {
                            throw new RuntimeException("更新用户账户失败");
                        }
                    }

                    // Derived after all summaries are in. It is WIN only when the amount added
                    // back exceeds the total bet, so a partial hit that returns less than the bet
                    // counts as LOSE.
                    YcResultStatus totalStatus = resultDetails.getTotalStatus();
                    // 更新个人作战记录
                    updatePlayCount(betUserId, totalStatus);

                    // yc_game 结算
                    if (!ycGameService.endGame(betUserId, uuid, totalStatus, resultDetails.getTotalMoneyTransfer())) {
                        throw new RuntimeException("结束yc game bet失败");
                    }
                }

                // game 结算
                if (!gameService.endGame(uuid)) {
                    throw new RuntimeException("结束yc game失败");
                }

                // The final message edit is retried via RetryUtil and runs inside the
                // transactional call, before the end reply is sent.
                RetryUtil.executeWithDefaultRetry(() -> sender.editSync(buildEditMessageForEnd(chatId, messageId, uuid, randomResult + "", detailsMap)));
                sendReplyToEndGame(chatId, messageId, uuid);
            });
        });

        // Runs after the lock is released, and also when the settlement returned early because the
        // round had already ended.
        sendGameActivity(chatId, messageId, uuid);
    }

    // 0~36 加上 00，共 38 个结果，37 表示 00
    private String getRandomItem() {
        int i = random.nextInt(38);
        if (i == 37) {
            return "00";
        }
        return String.valueOf(i);
    }

    /**
     * Builds the settlement message: player results from detailsMap, the drawn result, recent
     * history and the end keyboard. It raises IllegalArgumentException when the uuid has no bet
     * rows. History is selected globally or per chat, the same way as during the round.
     */
    private EditMessageText buildEditMessageForEnd(long chatId, int messageId, String uuidStr, String randomResult, Map<Long, ResultDetails> detailsMap) {
        List<YcGameExtModel> gameModels = ycGameService.listAllByUuid(uuidStr);
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(gameModels), "下注信息为空");
        gameModels.sort(Comparator.comparing(YcGameModel::getId));

        EditMessageText editMessageText = new EditMessageText();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);

        Locale lang = getLang(uuidStr);

        String userEndListInfo = buildUserEndListInfo(gameModels, detailsMap, lang);

        List<YcResultModel> ycResultModels;
        if (sysConfigService.useGlobalHistory()) {
            ycResultModels = ycGameService.chooseLatestBetResult(gameType().getType(), getResultLimit());
        } else {
            ycResultModels = ycGameService.chooseLatestBetResult(gameType().getType(), chatId, getResultLimit());
        }

        int size = CollectionUtils.isEmpty(ycResultModels) ? 0 : ycResultModels.size();
        // Same ordering and joining as buildHistoryListInfo: sorted in place by id and
        // space-joined, with "" when there is no history.
        String resultsString = "";
        if (CollectionUtils.isNotEmpty(ycResultModels)) {
            ycResultModels.sort(Comparator.comparing(YcResultModel::getId));
            resultsString = ycResultModels.stream()
                    .map(YcResultModel::getResult)
                    .collect(Collectors.joining(" "));
        }
        String newText = String.format(endTemplate,
                chineseName(lang), randomResult, userEndListInfo, size, resultsString, getAdvertiseLink(lang));
        editMessageText.setText(newText);
        editMessageText.setParseMode("HTML");
        editMessageText.setDisableWebPagePreview(disableWebPreview);
        editMessageText.setReplyMarkup(buildEndKeyBord(lang));
        return editMessageText;
    }

    /**
     * Renders each player's settlement block in bet-row-id order. Titles and escaping are handled
     * as in the running list. detailsMap.get must find every listed user, otherwise resultDetails
     * is null.
     */
    private String buildUserEndListInfo(List<YcGameExtModel> gameModels, Map<Long, ResultDetails> detailsMap, Locale locale) {
        StringBuilder sb = new StringBuilder();
        for (YcGameExtModel gameModel : gameModels) {
            Long userId = gameModel.getUserId();
            String firstName = StringUtils.defaultString(gameModel.getFirstName(), "");
            String lastName = StringUtils.defaultString(gameModel.getLastName(), "");
            String title = gameModel.getTitle();
            if (StringUtils.isBlank(title)) {
                AccountModel accountModel = accountService.queryAccountWithCache(userId);
                title = SystemTitle.getTitle(accountModel.getCash());
            }

            firstName = TgHtmlUtil.htmlEscape(firstName);
            lastName = TgHtmlUtil.htmlEscape(lastName);
            title = TgHtmlUtil.htmlEscape(title);

            String choose = gameModel.getChoose();
            ResultDetails resultDetails = detailsMap.get(userId);

            // A REVERT player is shown with their pick text and the whole bet returned.
            if (resultDetails.getTotalStatus() == YcResultStatus.REVERT) {
                sb.append(String.format("【%s】%s %s：\n%s\n押注：<b>[回退]</b> +$%s\n",
                        "<a href=\"" + gameLink + "\">" + title + "</a>",
                        firstName, lastName,
                        translateFromChoose(choose, locale), MoneyUtils.formatMoney(resultDetails.getTotalBet())));
            } else {
                List<Summary> summaries = resultDetails.getSummaries();
                StringBuilder itemDetailsBuilder = new StringBuilder();
                // Each summary shows its pick line, then its stake. A win shows the stake with a
                // plus sign plus the win amount; a loss shows the stake with a minus sign.
                for (Summary summary : summaries) {
                    String type = summary.getType();
                    String value = summary.getValue();
                    int count = summary.getCount();
                    itemDetailsBuilder.append(displayFromTypeAndValue(type, value, count));

                    YcResultStatus status = summary.getStatus();
                    if (status == YcResultStatus.WIN) {
                        itemDetailsBuilder.append(String.format("单项押注：+$%s", MoneyUtils.formatMoney(summary.getBet()))).append("\n");
                        itemDetailsBuilder.append(String.format("赢：+$%s", MoneyUtils.formatMoney(summary.getWin())));
                    } else {
                        itemDetailsBuilder.append(String.format("单项押注：-$%s", MoneyUtils.formatMoney(summary.getBet())));
                    }
                    itemDetailsBuilder.append("\n");
                }

                // The total line depends on the derived status. LOSE shows totalBet minus the
                // amount added back, struck through. WIN shows the full amount added back, stake
                // included. Example: bet 90, one winning pick returning 120: WIN with +120;
                // returning 60: LOSE with -30.
                if (YcResultStatus.LOSE == resultDetails.getTotalStatus()) {
                    sb.append(String.format("【%s】%s %s：\n%s\n<b>总计输：</b><del>-$%s</del>\n\n",
                            "<a href=\"" + gameLink + "\">" + title + "</a>",
                            firstName, lastName,
                            itemDetailsBuilder,
                            MoneyUtils.formatMoney(resultDetails.getTotalMoneyTransfer())));
                } else {
                    sb.append(String.format("【%s】%s %s：\n%s\n<b>总计赢：</b>+$%s\n\n",
                            "<a href=\"" + gameLink + "\">" + title + "</a>",
                            firstName, lastName,
                            itemDetailsBuilder,
                            MoneyUtils.formatMoney(resultDetails.getTotalMoneyTransfer())));
                }
            }
        }
        return sb.toString();
    }

    /**
     * Straight-up keyboard: 0 and 00 first, then 1 to 36 in rows of six in ascending order,
     * followed by back, revert and end rows. Each number button places a bet immediately.
     */
    protected InlineKeyboardMarkup buildSingleKeyBord(String uuid, Locale locale) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        rowsInline.add(createButtonRow(M_THREE_SIX_ZERO.generatePairWithUuid(uuid),
                M_THREE_SIX_ZERO_ZERO.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(M_THREE_SIX_ONE.generatePairWithUuid(uuid),
                M_THREE_SIX_TWO.generatePairWithUuid(uuid),
                M_THREE_SIX_THREE.generatePairWithUuid(uuid),
                M_THREE_SIX_FOUR.generatePairWithUuid(uuid),
                M_THREE_SIX_FIVE.generatePairWithUuid(uuid),
                M_THREE_SIX_SIX.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(M_THREE_SIX_SEVEN.generatePairWithUuid(uuid),
                M_THREE_SIX_EIGHT.generatePairWithUuid(uuid),
                M_THREE_SIX_NINE.generatePairWithUuid(uuid),
                M_THREE_SIX_TEN.generatePairWithUuid(uuid),
                M_THREE_SIX_ELEVEN.generatePairWithUuid(uuid),
                M_THREE_SIX_TWELVE.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(M_THREE_SIX_THIRTEEN.generatePairWithUuid(uuid),
                M_THREE_SIX_FOURTEEN.generatePairWithUuid(uuid),
                M_THREE_SIX_FIFTEEN.generatePairWithUuid(uuid),
                M_THREE_SIX_SIXTEEN.generatePairWithUuid(uuid),
                M_THREE_SIX_SEVENTEEN.generatePairWithUuid(uuid),
                M_THREE_SIX_EIGHTEEN.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(M_THREE_SIX_NINETEEN.generatePairWithUuid(uuid),
                M_THREE_SIX_TWENTY.generatePairWithUuid(uuid),
                M_THREE_SIX_TWENTY_ONE.generatePairWithUuid(uuid),
                M_THREE_SIX_TWENTY_TWO.generatePairWithUuid(uuid),
                M_THREE_SIX_TWENTY_THREE.generatePairWithUuid(uuid),
                M_THREE_SIX_TWENTY_FOUR.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(M_THREE_SIX_TWENTY_FIVE.generatePairWithUuid(uuid),
                M_THREE_SIX_TWENTY_SIX.generatePairWithUuid(uuid),
                M_THREE_SIX_TWENTY_SEVEN.generatePairWithUuid(uuid),
                M_THREE_SIX_TWENTY_EIGHT.generatePairWithUuid(uuid),
                M_THREE_SIX_TWENTY_NINE.generatePairWithUuid(uuid),
                M_THREE_SIX_THIRTY.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(M_THREE_SIX_THIRTY_ONE.generatePairWithUuid(uuid),
                M_THREE_SIX_THIRTY_TWO.generatePairWithUuid(uuid),
                M_THREE_SIX_THIRTY_THREE.generatePairWithUuid(uuid),
                M_THREE_SIX_THIRTY_FOUR.generatePairWithUuid(uuid),
                M_THREE_SIX_THIRTY_FIVE.generatePairWithUuid(uuid),
                M_THREE_SIX_THIRTY_SIX.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(M_THREE_SIX_BACK.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(M_THREE_SIX_REVERT.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(END_GAME.generatePair(END_GAME.getName() + I18nUtils.getMessage(LanCode.SETTLE_GAME, locale), uuid)));

        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    /**
     * Split keyboard: the zero splits (0-1, 0-2, 00-2, 00-3) and 1-2, 1-4, 2-3 on the first row,
     * then the remaining adjacent pairs six per row, ending with back, revert and end.
     */
    protected InlineKeyboardMarkup buildSplitKeyBord(String uuid, Locale locale) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        rowsInline.add(createButtonRow(M_THREE_SIX_0_1.generatePairWithUuid(uuid),
                M_THREE_SIX_0_2.generatePairWithUuid(uuid),
                M_THREE_SIX_00_2.generatePairWithUuid(uuid),
                M_THREE_SIX_00_3.generatePairWithUuid(uuid),
                M_THREE_SIX_1_2.generatePairWithUuid(uuid),
                M_THREE_SIX_1_4.generatePairWithUuid(uuid),
                M_THREE_SIX_2_3.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(M_THREE_SIX_2_5.generatePairWithUuid(uuid),
                M_THREE_SIX_3_6.generatePairWithUuid(uuid),
                M_THREE_SIX_4_5.generatePairWithUuid(uuid),
                M_THREE_SIX_4_7.generatePairWithUuid(uuid),
                M_THREE_SIX_5_6.generatePairWithUuid(uuid),
                M_THREE_SIX_5_8.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(M_THREE_SIX_6_9.generatePairWithUuid(uuid),
                M_THREE_SIX_7_8.generatePairWithUuid(uuid),
                M_THREE_SIX_7_10.generatePairWithUuid(uuid),
                M_THREE_SIX_8_9.generatePairWithUuid(uuid),
                M_THREE_SIX_8_11.generatePairWithUuid(uuid),
                M_THREE_SIX_9_12.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(M_THREE_SIX_10_11.generatePairWithUuid(uuid),
                M_THREE_SIX_10_13.generatePairWithUuid(uuid),
                M_THREE_SIX_11_12.generatePairWithUuid(uuid),
                M_THREE_SIX_11_14.generatePairWithUuid(uuid),
                M_THREE_SIX_12_15.generatePairWithUuid(uuid),
                M_THREE_SIX_13_14.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(M_THREE_SIX_13_16.generatePairWithUuid(uuid),
                M_THREE_SIX_14_15.generatePairWithUuid(uuid),
                M_THREE_SIX_14_17.generatePairWithUuid(uuid),
                M_THREE_SIX_15_18.generatePairWithUuid(uuid),
                M_THREE_SIX_16_17.generatePairWithUuid(uuid),
                M_THREE_SIX_16_19.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(M_THREE_SIX_17_18.generatePairWithUuid(uuid),
                M_THREE_SIX_17_20.generatePairWithUuid(uuid),
                M_THREE_SIX_18_21.generatePairWithUuid(uuid),
                M_THREE_SIX_19_20.generatePairWithUuid(uuid),
                M_THREE_SIX_19_22.generatePairWithUuid(uuid),
                M_THREE_SIX_20_21.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(M_THREE_SIX_20_23.generatePairWithUuid(uuid),
                M_THREE_SIX_21_24.generatePairWithUuid(uuid),
                M_THREE_SIX_22_23.generatePairWithUuid(uuid),
                M_THREE_SIX_22_25.generatePairWithUuid(uuid),
                M_THREE_SIX_23_24.generatePairWithUuid(uuid),
                M_THREE_SIX_23_26.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(M_THREE_SIX_24_27.generatePairWithUuid(uuid),
                M_THREE_SIX_25_26.generatePairWithUuid(uuid),
                M_THREE_SIX_25_28.generatePairWithUuid(uuid),
                M_THREE_SIX_26_27.generatePairWithUuid(uuid),
                M_THREE_SIX_26_29.generatePairWithUuid(uuid),
                M_THREE_SIX_27_30.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(M_THREE_SIX_28_29.generatePairWithUuid(uuid),
                M_THREE_SIX_28_31.generatePairWithUuid(uuid),
                M_THREE_SIX_29_30.generatePairWithUuid(uuid),
                M_THREE_SIX_29_32.generatePairWithUuid(uuid),
                M_THREE_SIX_30_33.generatePairWithUuid(uuid),
                M_THREE_SIX_31_32.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(M_THREE_SIX_31_34.generatePairWithUuid(uuid),
                M_THREE_SIX_32_33.generatePairWithUuid(uuid),
                M_THREE_SIX_32_35.generatePairWithUuid(uuid),
                M_THREE_SIX_33_36.generatePairWithUuid(uuid),
                M_THREE_SIX_34_35.generatePairWithUuid(uuid),
                M_THREE_SIX_35_36.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(M_THREE_SIX_BACK.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(M_THREE_SIX_REVERT.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(END_GAME.generatePair(END_GAME.getName() + I18nUtils.getMessage(LanCode.SETTLE_GAME, locale), uuid)));


        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    /**
     * Street keyboard: the three zero streets first, then the twelve rows of three numbers, three
     * per keyboard row, with the usual trailing back, revert and end rows.
     */
    protected InlineKeyboardMarkup buildStreetKeyBord(String uuid, Locale locale) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        rowsInline.add(createButtonRow(M_THREE_SIX_0_1_2.generatePairWithUuid(uuid),
                M_THREE_SIX_0_00_2.generatePairWithUuid(uuid),
                M_THREE_SIX_00_2_3.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(M_THREE_SIX_1_2_3.generatePairWithUuid(uuid),
                M_THREE_SIX_4_5_6.generatePairWithUuid(uuid),
                M_THREE_SIX_7_8_9.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(M_THREE_SIX_10_11_12.generatePairWithUuid(uuid),
                M_THREE_SIX_13_14_15.generatePairWithUuid(uuid),
                M_THREE_SIX_16_17_18.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(M_THREE_SIX_19_20_21.generatePairWithUuid(uuid),
                M_THREE_SIX_22_23_24.generatePairWithUuid(uuid),
                M_THREE_SIX_25_26_27.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(M_THREE_SIX_28_29_30.generatePairWithUuid(uuid),
                M_THREE_SIX_31_32_33.generatePairWithUuid(uuid),
                M_THREE_SIX_34_35_36.generatePairWithUuid(uuid)));


        rowsInline.add(createButtonRow(M_THREE_SIX_BACK.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(M_THREE_SIX_REVERT.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(END_GAME.generatePair(END_GAME.getName() + I18nUtils.getMessage(LanCode.SETTLE_GAME, locale), uuid)));

        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    /**
     * Six-line keyboard, two per row, with the last six-line (31 to 36) alone on its row.
     */
    protected InlineKeyboardMarkup buildDoubleStreetKeyBord(String uuid, Locale locale) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        rowsInline.add(createButtonRow(M_THREE_SIX_1_2_3_4_5_6.generatePairWithUuid(uuid),
                M_THREE_SIX_4_5_6_7_8_9.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(M_THREE_SIX_7_8_9_10_11_12.generatePairWithUuid(uuid),
                M_THREE_SIX_10_11_12_13_14_15.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(M_THREE_SIX_13_14_15_16_17_18.generatePairWithUuid(uuid),
                M_THREE_SIX_16_17_18_19_20_21.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(M_THREE_SIX_19_20_21_22_23_24.generatePairWithUuid(uuid),
                M_THREE_SIX_22_23_24_25_26_27.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(M_THREE_SIX_25_26_27_28_29_30.generatePairWithUuid(uuid),
                M_THREE_SIX_28_29_30_31_32_33.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(M_THREE_SIX_31_32_33_34_35_36.generatePairWithUuid(uuid)));


        rowsInline.add(createButtonRow(M_THREE_SIX_BACK.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(M_THREE_SIX_REVERT.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(END_GAME.generatePair(END_GAME.getName() + I18nUtils.getMessage(LanCode.SETTLE_GAME, locale), uuid)));

        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    /**
     * Corner keyboard, two per row, covering every 2-by-2 block from 1-2-4-5 to 32-33-35-36.
     */
    protected InlineKeyboardMarkup buildCornerKeyBord(String uuid, Locale locale) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        rowsInline.add(createButtonRow(M_THREE_SIX_1_2_4_5.generatePairWithUuid(uuid),
                M_THREE_SIX_2_3_5_6.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(M_THREE_SIX_4_5_7_8.generatePairWithUuid(uuid),
                M_THREE_SIX_5_6_8_9.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(M_THREE_SIX_7_8_10_11.generatePairWithUuid(uuid),
                M_THREE_SIX_8_9_11_12.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(M_THREE_SIX_10_11_13_14.generatePairWithUuid(uuid),
                M_THREE_SIX_11_12_14_15.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(M_THREE_SIX_13_14_16_17.generatePairWithUuid(uuid),
                M_THREE_SIX_14_15_17_18.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(M_THREE_SIX_16_17_19_20.generatePairWithUuid(uuid),
                M_THREE_SIX_17_18_20_21.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(M_THREE_SIX_19_20_22_23.generatePairWithUuid(uuid),
                M_THREE_SIX_20_21_23_24.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(M_THREE_SIX_22_23_25_26.generatePairWithUuid(uuid),
                M_THREE_SIX_23_24_26_27.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(M_THREE_SIX_25_26_28_29.generatePairWithUuid(uuid),
                M_THREE_SIX_26_27_29_30.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(M_THREE_SIX_28_29_31_32.generatePairWithUuid(uuid),
                M_THREE_SIX_29_30_32_33.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(M_THREE_SIX_31_32_34_35.generatePairWithUuid(uuid),
                M_THREE_SIX_32_33_35_36.generatePairWithUuid(uuid)));

        rowsInline.add(createButtonRow(M_THREE_SIX_BACK.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(M_THREE_SIX_REVERT.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(END_GAME.generatePair(END_GAME.getName() + I18nUtils.getMessage(LanCode.SETTLE_GAME, locale), uuid)));

        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    /**
     * Wraps a keyboard into an EditMessageReplyMarkup, which replaces only the buttons of the
     * given message and leaves its text unchanged.
     */
    private EditMessageReplyMarkup buildReplayMarkUp(long chatId, int messageId, InlineKeyboardMarkup inlineKeyboardMarkup) {
        EditMessageReplyMarkup editMessageText = new EditMessageReplyMarkup();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);
        editMessageText.setReplyMarkup(inlineKeyboardMarkup);
        return editMessageText;
    }

    /**
     * Parses the stored pick list. A blank string gives a new empty ArrayList, and otherwise the
     * requested type is ArrayList of HashMap. Callers rely on the result being mutable: the append
     * path adds to it and the revert path removes its last element.
     */
    private List<Map<String, String>> fromChoose(String chooseValue) {
        if (StringUtils.isBlank(chooseValue)) {
            return new ArrayList<>();
        }
        return GsonUtils.fromJson(new TypeToken<ArrayList<HashMap<String, String>>>() {
        }.getType(), chooseValue);
    }

    @Override
    protected int chooseTimeLimitInSecond() {
        // Pick window in seconds. handleCallBackOnChoose converts it to milliseconds for both the
        // cut-off and the countdown.
        return 120;
    }

    @Override
    protected GameType gameType() {
        return GameType.M_THREE_SIX;
    }

    @Override
    protected ButtonMsg chooseButton() {
        return M_THREE_SIX_BACK;
    }

    @Data
    private static class ResultDetails {
        /**
         * Settlement only ever stores REVERT here; WIN and LOSE are computed on read.
         */
        private YcResultStatus totalStatus;
        private String totalBet;
        private List<Summary> summaries;
        /**
         * Cache filled by totalAddBack. The Lombok getter getTotalAddBak returns null until
         * totalAddBack has run once, and later changes to summaries are not reflected after the
         * cache is filled.
         */
        private String totalAddBak;

        /**
         * Example: total bet 90, and summaries returning 60 and 0. totalAddBack is 60, which is
         * not bigger than 90, so the status is LOSE. If the returns were 120 and 0, the status
         * would be WIN.
         */
        public YcResultStatus getTotalStatus() {
            if (totalStatus == YcResultStatus.REVERT) {
                return totalStatus;
            }
            String totalAddBack = totalAddBack();
            if (MoneyUtils.isBigThan(totalAddBack, totalBet)) {
                return YcResultStatus.WIN;
            }
            return YcResultStatus.LOSE;
        }

        /**
         * Returns the stake plus winnings that go back to the player's account; for REVERT, the
         * stake.
         */
        public String totalAddBack() {
            if (totalStatus == YcResultStatus.REVERT) {
                return totalBet;
            }

            if (StringUtils.isNotBlank(totalAddBak)) {
                return totalAddBak;
            }

            // Only positive per-pick returns are summed, so losing picks (which return "0") add
            // nothing.
            String sum = "0";
            for (Summary summary : summaries) {
                String addBack = summary.addBack();
                if (MoneyUtils.isBigThan(addBack, "0")) {
                    sum = MoneyUtils.add(sum, addBack);
                }
            }
            totalAddBak = sum;

            return sum;
        }

        /**
         * For WIN this returns the full amount added back, and for LOSE the net loss, totalBet
         * minus that amount. The getTotalStatus call runs totalAddBack first, which fills
         * totalAddBak before getTotalAddBak reads it on either path.
         */
        public String getTotalMoneyTransfer() {
            if (totalStatus == YcResultStatus.REVERT) {
                return totalBet;
            }

            if (getTotalStatus() == YcResultStatus.WIN) {
                return getTotalAddBak();
            }

            return MoneyUtils.subtract(totalBet, getTotalAddBak());
        }
    }


    /**
     * One distinct pick within a player's settlement: its type, value, tap count, stake for all of
     * those taps, outcome, and win amount excluding the stake.
     */
    @Data
    private static class Summary {
        private String type;
        private String value;
        private int count;
        private YcResultStatus status;
        private String win;
        private String bet;

        public String getMoneyTransfer() {
            if (status == YcResultStatus.WIN) {
                return MoneyUtils.add(bet, win);
            }
            return bet;
        }

        /**
         * Amount credited back for this pick: the stake for REVERT, the stake plus the win for
         * WIN, and "0" otherwise.
         */
        public String addBack() {
            if (status == YcResultStatus.REVERT) {
                return bet;
            }
            if (status == YcResultStatus.WIN) {
                return MoneyUtils.add(bet, win);
            }
            return "0";
        }
    }
}

/*
 * Runs a European roulette round (numbers 0 to 36) in a Telegram group chat, as one game built on
 * BaseGameOnGroup. A round opens with a wheel picture and an inline keyboard. Players who already
 * have a bet row tap buttons to add picks to a JSON list stored on that row, using sub-keyboards
 * for inside bets, and the status message is redrawn after each change. At the end a number is
 * drawn and each player's stake is split evenly across their picks. Each pick is then judged and
 * paid from the lookup tables, accounts are credited and the message is edited, all under a
 * per-round lock and inside a transaction. The four lookup maps, keyed by ButtonMsg values, are
 * the shared state that every stage reads.
 */
package com.brabevia.game_bot.games.impl;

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
import com.brabevia.game_bot.models.AccountModel;
import com.brabevia.game_bot.models.GameModel;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.models.YcGameExtModel;
import com.brabevia.game_bot.models.YcGameModel;
import com.brabevia.game_bot.models.YcResultModel;
import com.brabevia.game_bot.utils.GsonUtils;
import com.brabevia.game_bot.utils.LinkUtil;
import com.brabevia.game_bot.utils.MoneyUtils;
import com.brabevia.game_bot.utils.SystemTitle;
import com.brabevia.game_bot.utils.UuidUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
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
import org.springframework.beans.factory.annotation.Value;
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
 * A Spring component. The sender, the services (game, yc game, account, transaction, sysConfig),
 * random, gameLink and the keyboard helpers used below are inherited, since none is declared here.
 */
@Component
public class ThirtySixGame extends BaseGameOnGroup implements Game {

    private static final Logger log = LoggerFactory.getLogger(ThirtySixGame.class);


    /**
     * Configured rule-link target. It passes through getGameRuleLink before being wrapped as an
     * HTML link.
     */
    @Value("${thirtysix.rule.link}")
    private String thirtySixRuleLink;

    /**
     * Builds the rule-link footer that ends the opening, choosing and settlement messages.
     */
    private String getGameRuleAddress() {
        return LinkUtil.wrapLink("[游戏玩法及规则介绍]",
                getGameRuleLink(thirtySixRuleLink));
    }

    /**
     * Maps every inside-bet button value (single numbers, splits, streets, corners, trios,
     * six-lines) to its bet-type value. Outside bets such as odd, red, a column or a dozen are
     * absent on purpose. For them the choose handler stores the value itself as the type, and
     * displayFromTypeAndValue uses membership here to decide whether to print the picked numbers.
     * A new inside-bet button needs an entry here and on its sub-keyboard. Otherwise it is stored
     * under its own value as type, which has no entry in the judge or multiplier maps.
     */
    private Map<String, String> valueToTypeMap = new HashMap<String, String>() {
        {
            // Straight-up values are parsed with Integer.parseInt when judged, so each must be a
            // plain decimal number string.
            put(ButtonMsg.THREE_SIX_ZERO.getValue(), ButtonMsg.THREE_SIX_STRAIGHT_UP.getValue());
            put(ButtonMsg.THREE_SIX_ONE.getValue(), ButtonMsg.THREE_SIX_STRAIGHT_UP.getValue());
            put(ButtonMsg.THREE_SIX_TWO.getValue(), ButtonMsg.THREE_SIX_STRAIGHT_UP.getValue());
            put(ButtonMsg.THREE_SIX_THREE.getValue(), ButtonMsg.THREE_SIX_STRAIGHT_UP.getValue());
            put(ButtonMsg.THREE_SIX_FOUR.getValue(), ButtonMsg.THREE_SIX_STRAIGHT_UP.getValue());
            put(ButtonMsg.THREE_SIX_FIVE.getValue(), ButtonMsg.THREE_SIX_STRAIGHT_UP.getValue());
            put(ButtonMsg.THREE_SIX_SIX.getValue(), ButtonMsg.THREE_SIX_STRAIGHT_UP.getValue());
            put(ButtonMsg.THREE_SIX_SEVEN.getValue(), ButtonMsg.THREE_SIX_STRAIGHT_UP.getValue());
            put(ButtonMsg.THREE_SIX_EIGHT.getValue(), ButtonMsg.THREE_SIX_STRAIGHT_UP.getValue());
            put(ButtonMsg.THREE_SIX_NINE.getValue(), ButtonMsg.THREE_SIX_STRAIGHT_UP.getValue());
            put(ButtonMsg.THREE_SIX_TEN.getValue(), ButtonMsg.THREE_SIX_STRAIGHT_UP.getValue());
            put(ButtonMsg.THREE_SIX_ELEVEN.getValue(), ButtonMsg.THREE_SIX_STRAIGHT_UP.getValue());
            put(ButtonMsg.THREE_SIX_TWELVE.getValue(), ButtonMsg.THREE_SIX_STRAIGHT_UP.getValue());
            put(ButtonMsg.THREE_SIX_THIRTEEN.getValue(), ButtonMsg.THREE_SIX_STRAIGHT_UP.getValue());
            put(ButtonMsg.THREE_SIX_FOURTEEN.getValue(), ButtonMsg.THREE_SIX_STRAIGHT_UP.getValue());
            put(ButtonMsg.THREE_SIX_FIFTEEN.getValue(), ButtonMsg.THREE_SIX_STRAIGHT_UP.getValue());
            put(ButtonMsg.THREE_SIX_SIXTEEN.getValue(), ButtonMsg.THREE_SIX_STRAIGHT_UP.getValue());
            put(ButtonMsg.THREE_SIX_SEVENTEEN.getValue(), ButtonMsg.THREE_SIX_STRAIGHT_UP.getValue());
            put(ButtonMsg.THREE_SIX_EIGHTEEN.getValue(), ButtonMsg.THREE_SIX_STRAIGHT_UP.getValue());
            put(ButtonMsg.THREE_SIX_NINETEEN.getValue(), ButtonMsg.THREE_SIX_STRAIGHT_UP.getValue());
            put(ButtonMsg.THREE_SIX_TWENTY.getValue(), ButtonMsg.THREE_SIX_STRAIGHT_UP.getValue());
            put(ButtonMsg.THREE_SIX_TWENTY_ONE.getValue(), ButtonMsg.THREE_SIX_STRAIGHT_UP.getValue());
            put(ButtonMsg.THREE_SIX_TWENTY_TWO.getValue(), ButtonMsg.THREE_SIX_STRAIGHT_UP.getValue());
            put(ButtonMsg.THREE_SIX_TWENTY_THREE.getValue(), ButtonMsg.THREE_SIX_STRAIGHT_UP.getValue());
            put(ButtonMsg.THREE_SIX_TWENTY_FOUR.getValue(), ButtonMsg.THREE_SIX_STRAIGHT_UP.getValue());
            put(ButtonMsg.THREE_SIX_TWENTY_FIVE.getValue(), ButtonMsg.THREE_SIX_STRAIGHT_UP.getValue());
            put(ButtonMsg.THREE_SIX_TWENTY_SIX.getValue(), ButtonMsg.THREE_SIX_STRAIGHT_UP.getValue());
            put(ButtonMsg.THREE_SIX_TWENTY_SEVEN.getValue(), ButtonMsg.THREE_SIX_STRAIGHT_UP.getValue());
            put(ButtonMsg.THREE_SIX_TWENTY_NINE.getValue(), ButtonMsg.THREE_SIX_STRAIGHT_UP.getValue());
            put(ButtonMsg.THREE_SIX_THIRTY.getValue(), ButtonMsg.THREE_SIX_STRAIGHT_UP.getValue());
            put(ButtonMsg.THREE_SIX_THIRTY_ONE.getValue(), ButtonMsg.THREE_SIX_STRAIGHT_UP.getValue());
            put(ButtonMsg.THREE_SIX_THIRTY_TWO.getValue(), ButtonMsg.THREE_SIX_STRAIGHT_UP.getValue());
            put(ButtonMsg.THREE_SIX_THIRTY_THREE.getValue(), ButtonMsg.THREE_SIX_STRAIGHT_UP.getValue());
            put(ButtonMsg.THREE_SIX_THIRTY_FOUR.getValue(), ButtonMsg.THREE_SIX_STRAIGHT_UP.getValue());
            put(ButtonMsg.THREE_SIX_THIRTY_FIVE.getValue(), ButtonMsg.THREE_SIX_STRAIGHT_UP.getValue());
            put(ButtonMsg.THREE_SIX_TWENTY_EIGHT.getValue(), ButtonMsg.THREE_SIX_STRAIGHT_UP.getValue());
            put(ButtonMsg.THREE_SIX_THIRTY_SIX.getValue(), ButtonMsg.THREE_SIX_STRAIGHT_UP.getValue());
            // Split values are judged through toValueList, so each must parse as a JSON array of
            // integers. There are 60 of them, matching buildSplitKeyBord.
            put(ButtonMsg.THREE_SIX_0_1.getValue(), ButtonMsg.THREE_SIX_SPLIT_BET.getValue());
            put(ButtonMsg.THREE_SIX_0_2.getValue(), ButtonMsg.THREE_SIX_SPLIT_BET.getValue());
            put(ButtonMsg.THREE_SIX_0_3.getValue(), ButtonMsg.THREE_SIX_SPLIT_BET.getValue());
            put(ButtonMsg.THREE_SIX_1_2.getValue(), ButtonMsg.THREE_SIX_SPLIT_BET.getValue());
            put(ButtonMsg.THREE_SIX_1_4.getValue(), ButtonMsg.THREE_SIX_SPLIT_BET.getValue());
            put(ButtonMsg.THREE_SIX_2_3.getValue(), ButtonMsg.THREE_SIX_SPLIT_BET.getValue());
            put(ButtonMsg.THREE_SIX_2_5.getValue(), ButtonMsg.THREE_SIX_SPLIT_BET.getValue());
            put(ButtonMsg.THREE_SIX_3_6.getValue(), ButtonMsg.THREE_SIX_SPLIT_BET.getValue());
            put(ButtonMsg.THREE_SIX_4_5.getValue(), ButtonMsg.THREE_SIX_SPLIT_BET.getValue());
            put(ButtonMsg.THREE_SIX_4_7.getValue(), ButtonMsg.THREE_SIX_SPLIT_BET.getValue());
            put(ButtonMsg.THREE_SIX_5_6.getValue(), ButtonMsg.THREE_SIX_SPLIT_BET.getValue());
            put(ButtonMsg.THREE_SIX_5_8.getValue(), ButtonMsg.THREE_SIX_SPLIT_BET.getValue());
            put(ButtonMsg.THREE_SIX_6_9.getValue(), ButtonMsg.THREE_SIX_SPLIT_BET.getValue());
            put(ButtonMsg.THREE_SIX_7_8.getValue(), ButtonMsg.THREE_SIX_SPLIT_BET.getValue());
            put(ButtonMsg.THREE_SIX_7_10.getValue(), ButtonMsg.THREE_SIX_SPLIT_BET.getValue());
            put(ButtonMsg.THREE_SIX_8_9.getValue(), ButtonMsg.THREE_SIX_SPLIT_BET.getValue());
            put(ButtonMsg.THREE_SIX_8_11.getValue(), ButtonMsg.THREE_SIX_SPLIT_BET.getValue());
            put(ButtonMsg.THREE_SIX_9_12.getValue(), ButtonMsg.THREE_SIX_SPLIT_BET.getValue());
            put(ButtonMsg.THREE_SIX_10_11.getValue(), ButtonMsg.THREE_SIX_SPLIT_BET.getValue());
            put(ButtonMsg.THREE_SIX_10_13.getValue(), ButtonMsg.THREE_SIX_SPLIT_BET.getValue());
            put(ButtonMsg.THREE_SIX_11_12.getValue(), ButtonMsg.THREE_SIX_SPLIT_BET.getValue());
            put(ButtonMsg.THREE_SIX_11_14.getValue(), ButtonMsg.THREE_SIX_SPLIT_BET.getValue());
            put(ButtonMsg.THREE_SIX_12_15.getValue(), ButtonMsg.THREE_SIX_SPLIT_BET.getValue());
            put(ButtonMsg.THREE_SIX_13_14.getValue(), ButtonMsg.THREE_SIX_SPLIT_BET.getValue());
            put(ButtonMsg.THREE_SIX_13_16.getValue(), ButtonMsg.THREE_SIX_SPLIT_BET.getValue());
            put(ButtonMsg.THREE_SIX_14_15.getValue(), ButtonMsg.THREE_SIX_SPLIT_BET.getValue());
            put(ButtonMsg.THREE_SIX_14_17.getValue(), ButtonMsg.THREE_SIX_SPLIT_BET.getValue());
            put(ButtonMsg.THREE_SIX_15_18.getValue(), ButtonMsg.THREE_SIX_SPLIT_BET.getValue());
            put(ButtonMsg.THREE_SIX_16_17.getValue(), ButtonMsg.THREE_SIX_SPLIT_BET.getValue());
            put(ButtonMsg.THREE_SIX_16_19.getValue(), ButtonMsg.THREE_SIX_SPLIT_BET.getValue());
            put(ButtonMsg.THREE_SIX_17_18.getValue(), ButtonMsg.THREE_SIX_SPLIT_BET.getValue());
            put(ButtonMsg.THREE_SIX_17_20.getValue(), ButtonMsg.THREE_SIX_SPLIT_BET.getValue());
            put(ButtonMsg.THREE_SIX_18_21.getValue(), ButtonMsg.THREE_SIX_SPLIT_BET.getValue());
            put(ButtonMsg.THREE_SIX_19_20.getValue(), ButtonMsg.THREE_SIX_SPLIT_BET.getValue());
            put(ButtonMsg.THREE_SIX_19_22.getValue(), ButtonMsg.THREE_SIX_SPLIT_BET.getValue());
            put(ButtonMsg.THREE_SIX_20_21.getValue(), ButtonMsg.THREE_SIX_SPLIT_BET.getValue());
            put(ButtonMsg.THREE_SIX_20_23.getValue(), ButtonMsg.THREE_SIX_SPLIT_BET.getValue());
            put(ButtonMsg.THREE_SIX_21_24.getValue(), ButtonMsg.THREE_SIX_SPLIT_BET.getValue());
            put(ButtonMsg.THREE_SIX_22_23.getValue(), ButtonMsg.THREE_SIX_SPLIT_BET.getValue());
            put(ButtonMsg.THREE_SIX_22_25.getValue(), ButtonMsg.THREE_SIX_SPLIT_BET.getValue());
            put(ButtonMsg.THREE_SIX_23_24.getValue(), ButtonMsg.THREE_SIX_SPLIT_BET.getValue());
            put(ButtonMsg.THREE_SIX_23_26.getValue(), ButtonMsg.THREE_SIX_SPLIT_BET.getValue());
            put(ButtonMsg.THREE_SIX_24_27.getValue(), ButtonMsg.THREE_SIX_SPLIT_BET.getValue());
            put(ButtonMsg.THREE_SIX_25_26.getValue(), ButtonMsg.THREE_SIX_SPLIT_BET.getValue());
            put(ButtonMsg.THREE_SIX_25_28.getValue(), ButtonMsg.THREE_SIX_SPLIT_BET.getValue());
            put(ButtonMsg.THREE_SIX_26_27.getValue(), ButtonMsg.THREE_SIX_SPLIT_BET.getValue());
            put(ButtonMsg.THREE_SIX_26_29.getValue(), ButtonMsg.THREE_SIX_SPLIT_BET.getValue());
            put(ButtonMsg.THREE_SIX_27_30.getValue(), ButtonMsg.THREE_SIX_SPLIT_BET.getValue());
            put(ButtonMsg.THREE_SIX_28_29.getValue(), ButtonMsg.THREE_SIX_SPLIT_BET.getValue());
            put(ButtonMsg.THREE_SIX_28_31.getValue(), ButtonMsg.THREE_SIX_SPLIT_BET.getValue());
            put(ButtonMsg.THREE_SIX_29_30.getValue(), ButtonMsg.THREE_SIX_SPLIT_BET.getValue());
            put(ButtonMsg.THREE_SIX_29_32.getValue(), ButtonMsg.THREE_SIX_SPLIT_BET.getValue());
            put(ButtonMsg.THREE_SIX_30_33.getValue(), ButtonMsg.THREE_SIX_SPLIT_BET.getValue());
            put(ButtonMsg.THREE_SIX_31_32.getValue(), ButtonMsg.THREE_SIX_SPLIT_BET.getValue());
            put(ButtonMsg.THREE_SIX_31_34.getValue(), ButtonMsg.THREE_SIX_SPLIT_BET.getValue());
            put(ButtonMsg.THREE_SIX_32_33.getValue(), ButtonMsg.THREE_SIX_SPLIT_BET.getValue());
            put(ButtonMsg.THREE_SIX_32_35.getValue(), ButtonMsg.THREE_SIX_SPLIT_BET.getValue());
            put(ButtonMsg.THREE_SIX_33_36.getValue(), ButtonMsg.THREE_SIX_SPLIT_BET.getValue());
            put(ButtonMsg.THREE_SIX_34_35.getValue(), ButtonMsg.THREE_SIX_SPLIT_BET.getValue());
            put(ButtonMsg.THREE_SIX_35_36.getValue(), ButtonMsg.THREE_SIX_SPLIT_BET.getValue());

            // 街注
            put(ButtonMsg.THREE_SIX_1_2_3.getValue(), ButtonMsg.THREE_SIX_STREET_BET.getValue());
            // Streets are judged by the same array-membership test. The 12 entries here match
            // buildStreetKeyBord.
            put(ButtonMsg.THREE_SIX_4_5_6.getValue(), ButtonMsg.THREE_SIX_STREET_BET.getValue());
            put(ButtonMsg.THREE_SIX_7_8_9.getValue(), ButtonMsg.THREE_SIX_STREET_BET.getValue());
            put(ButtonMsg.THREE_SIX_10_11_12.getValue(), ButtonMsg.THREE_SIX_STREET_BET.getValue());
            put(ButtonMsg.THREE_SIX_13_14_15.getValue(), ButtonMsg.THREE_SIX_STREET_BET.getValue());
            put(ButtonMsg.THREE_SIX_16_17_18.getValue(), ButtonMsg.THREE_SIX_STREET_BET.getValue());
            put(ButtonMsg.THREE_SIX_19_20_21.getValue(), ButtonMsg.THREE_SIX_STREET_BET.getValue());
            put(ButtonMsg.THREE_SIX_22_23_24.getValue(), ButtonMsg.THREE_SIX_STREET_BET.getValue());
            put(ButtonMsg.THREE_SIX_25_26_27.getValue(), ButtonMsg.THREE_SIX_STREET_BET.getValue());
            put(ButtonMsg.THREE_SIX_28_29_30.getValue(), ButtonMsg.THREE_SIX_STREET_BET.getValue());
            put(ButtonMsg.THREE_SIX_31_32_33.getValue(), ButtonMsg.THREE_SIX_STREET_BET.getValue());
            put(ButtonMsg.THREE_SIX_34_35_36.getValue(), ButtonMsg.THREE_SIX_STREET_BET.getValue());

            // 角注
            put(ButtonMsg.THREE_SIX_0_1_2_3.getValue(), ButtonMsg.THREE_SIX_CORNER_BET.getValue());
            // Corners, including the 0-1-2-3 entry just above, use the array test as well. There
            // are 23 in all, matching buildCornerKeyBord.
            put(ButtonMsg.THREE_SIX_1_2_4_5.getValue(), ButtonMsg.THREE_SIX_CORNER_BET.getValue());
            put(ButtonMsg.THREE_SIX_2_3_5_6.getValue(), ButtonMsg.THREE_SIX_CORNER_BET.getValue());
            put(ButtonMsg.THREE_SIX_4_5_7_8.getValue(), ButtonMsg.THREE_SIX_CORNER_BET.getValue());
            put(ButtonMsg.THREE_SIX_5_6_8_9.getValue(), ButtonMsg.THREE_SIX_CORNER_BET.getValue());
            put(ButtonMsg.THREE_SIX_7_8_10_11.getValue(), ButtonMsg.THREE_SIX_CORNER_BET.getValue());
            put(ButtonMsg.THREE_SIX_8_9_11_12.getValue(), ButtonMsg.THREE_SIX_CORNER_BET.getValue());
            put(ButtonMsg.THREE_SIX_10_11_13_14.getValue(), ButtonMsg.THREE_SIX_CORNER_BET.getValue());
            put(ButtonMsg.THREE_SIX_11_12_14_15.getValue(), ButtonMsg.THREE_SIX_CORNER_BET.getValue());
            put(ButtonMsg.THREE_SIX_13_14_16_17.getValue(), ButtonMsg.THREE_SIX_CORNER_BET.getValue());
            put(ButtonMsg.THREE_SIX_14_15_17_18.getValue(), ButtonMsg.THREE_SIX_CORNER_BET.getValue());
            put(ButtonMsg.THREE_SIX_16_17_19_20.getValue(), ButtonMsg.THREE_SIX_CORNER_BET.getValue());
            put(ButtonMsg.THREE_SIX_17_18_20_21.getValue(), ButtonMsg.THREE_SIX_CORNER_BET.getValue());
            put(ButtonMsg.THREE_SIX_19_20_22_23.getValue(), ButtonMsg.THREE_SIX_CORNER_BET.getValue());
            put(ButtonMsg.THREE_SIX_20_21_23_24.getValue(), ButtonMsg.THREE_SIX_CORNER_BET.getValue());
            put(ButtonMsg.THREE_SIX_22_23_25_26.getValue(), ButtonMsg.THREE_SIX_CORNER_BET.getValue());
            put(ButtonMsg.THREE_SIX_23_24_26_27.getValue(), ButtonMsg.THREE_SIX_CORNER_BET.getValue());
            put(ButtonMsg.THREE_SIX_25_26_28_29.getValue(), ButtonMsg.THREE_SIX_CORNER_BET.getValue());
            put(ButtonMsg.THREE_SIX_26_27_29_30.getValue(), ButtonMsg.THREE_SIX_CORNER_BET.getValue());
            put(ButtonMsg.THREE_SIX_28_29_31_32.getValue(), ButtonMsg.THREE_SIX_CORNER_BET.getValue());
            put(ButtonMsg.THREE_SIX_29_30_32_33.getValue(), ButtonMsg.THREE_SIX_CORNER_BET.getValue());
            put(ButtonMsg.THREE_SIX_31_32_34_35.getValue(), ButtonMsg.THREE_SIX_CORNER_BET.getValue());
            put(ButtonMsg.THREE_SIX_32_33_35_36.getValue(), ButtonMsg.THREE_SIX_CORNER_BET.getValue());

            // 三人注
            put(ButtonMsg.THREE_SIX_0_1_2.getValue(), ButtonMsg.THREE_SIX_TRIO_BETS.getValue());
            // Only these two trios exist, and both contain 0.
            put(ButtonMsg.THREE_SIX_0_2_3.getValue(), ButtonMsg.THREE_SIX_TRIO_BETS.getValue());

            // 六线注
            put(ButtonMsg.THREE_SIX_1_2_3_4_5_6.getValue(), ButtonMsg.THREE_SIX_SIX_LINE_BET.getValue());
            // Six-line values cover two adjacent streets. The 11 entries match
            // buildDoubleStreetKeyBord.
            put(ButtonMsg.THREE_SIX_4_5_6_7_8_9.getValue(), ButtonMsg.THREE_SIX_SIX_LINE_BET.getValue());
            put(ButtonMsg.THREE_SIX_7_8_9_10_11_12.getValue(), ButtonMsg.THREE_SIX_SIX_LINE_BET.getValue());
            put(ButtonMsg.THREE_SIX_10_11_12_13_14_15.getValue(), ButtonMsg.THREE_SIX_SIX_LINE_BET.getValue());
            put(ButtonMsg.THREE_SIX_13_14_15_16_17_18.getValue(), ButtonMsg.THREE_SIX_SIX_LINE_BET.getValue());
            put(ButtonMsg.THREE_SIX_16_17_18_19_20_21.getValue(), ButtonMsg.THREE_SIX_SIX_LINE_BET.getValue());
            put(ButtonMsg.THREE_SIX_19_20_21_22_23_24.getValue(), ButtonMsg.THREE_SIX_SIX_LINE_BET.getValue());
            put(ButtonMsg.THREE_SIX_22_23_24_25_26_27.getValue(), ButtonMsg.THREE_SIX_SIX_LINE_BET.getValue());
            put(ButtonMsg.THREE_SIX_25_26_27_28_29_30.getValue(), ButtonMsg.THREE_SIX_SIX_LINE_BET.getValue());
            put(ButtonMsg.THREE_SIX_28_29_30_31_32_33.getValue(), ButtonMsg.THREE_SIX_SIX_LINE_BET.getValue());
            put(ButtonMsg.THREE_SIX_31_32_33_34_35_36.getValue(), ButtonMsg.THREE_SIX_SIX_LINE_BET.getValue());

        }
    };

    /**
     * Payout multiplier per bet type, held as decimal strings for MoneyUtils. endGame multiplies a
     * pick's stake by it to get the win before discountMoney, and on a win the stake itself is
     * also returned. For example, a 10 stake on straight-up at "36" gives a win of 360 before
     * discount, plus the 10 back. Outside types are keyed by their own button value, because that
     * is the type stored for them.
     */
    private Map<String, String> typeToMultipleMap = new HashMap<String, String>() {
        {
            put(ButtonMsg.THREE_SIX_STRAIGHT_UP.getValue(), "36");
            put(ButtonMsg.THREE_SIX_SPLIT_BET.getValue(), "17");
            put(ButtonMsg.THREE_SIX_STREET_BET.getValue(), "11");
            put(ButtonMsg.THREE_SIX_CORNER_BET.getValue(), "8");
            put(ButtonMsg.THREE_SIX_SIX_LINE_BET.getValue(), "5");
            put(ButtonMsg.THREE_SIX_TRIO_BETS.getValue(), "11");
            put(ButtonMsg.THREE_SIX_ODD.getValue(), "1");
            put(ButtonMsg.THREE_SIX_EVEN.getValue(), "1");
            put(ButtonMsg.THREE_SIX_BIG.getValue(), "1");
            put(ButtonMsg.THREE_SIX_SMALL.getValue(), "1");
            put(ButtonMsg.THREE_SIX_RED.getValue(), "1");
            put(ButtonMsg.THREE_SIX_BLACK.getValue(), "1");
            put(ButtonMsg.THREE_SIX_FIRST_COLUMN.getValue(), "2");
            put(ButtonMsg.THREE_SIX_SECOND_COLUMN.getValue(), "2");
            put(ButtonMsg.THREE_SIX_THIRD_COLUMN.getValue(), "2");
            put(ButtonMsg.THREE_SIX_FIRST_DOZEN.getValue(), "2");
            put(ButtonMsg.THREE_SIX_SECOND_DOZEN.getValue(), "2");
            put(ButtonMsg.THREE_SIX_THIRD_DOZEN.getValue(), "2");
        }
    };

    /**
     * Labels used in both player lists, keyed like typeToMultipleMap. For inside bets
     * displayFromTypeAndValue appends the picked value after the label. For outside bets the label
     * is the whole line text.
     */
    private Map<String, String> typeToDisplayMap = new HashMap<String, String>() {
        {
            put(ButtonMsg.THREE_SIX_STRAIGHT_UP.getValue(), "单注");
            put(ButtonMsg.THREE_SIX_SPLIT_BET.getValue(), "拆分");
            put(ButtonMsg.THREE_SIX_STREET_BET.getValue(), "街注");
            put(ButtonMsg.THREE_SIX_CORNER_BET.getValue(), "角注");
            put(ButtonMsg.THREE_SIX_SIX_LINE_BET.getValue(), "双街注");
            put(ButtonMsg.THREE_SIX_TRIO_BETS.getValue(), "三人注");
            put(ButtonMsg.THREE_SIX_ODD.getValue(), "奇");
            put(ButtonMsg.THREE_SIX_EVEN.getValue(), "偶");
            put(ButtonMsg.THREE_SIX_BIG.getValue(), "大");
            put(ButtonMsg.THREE_SIX_SMALL.getValue(), "小");
            put(ButtonMsg.THREE_SIX_RED.getValue(), "\uD83D\uDD34");
            put(ButtonMsg.THREE_SIX_BLACK.getValue(), "⚫\uFE0F");
            put(ButtonMsg.THREE_SIX_FIRST_COLUMN.getValue(), "1列 [ 1 ~ 34 ]");
            put(ButtonMsg.THREE_SIX_SECOND_COLUMN.getValue(), "2列 [ 2 ~ 35 ]");
            put(ButtonMsg.THREE_SIX_THIRD_COLUMN.getValue(), "3列 [ 3 ~ 36 ]");
            put(ButtonMsg.THREE_SIX_FIRST_DOZEN.getValue(), "1打 [ 1 ~ 12 ]");
            put(ButtonMsg.THREE_SIX_SECOND_DOZEN.getValue(), "2打 [ 13 ~ 24 ]");
            put(ButtonMsg.THREE_SIX_THIRD_DOZEN.getValue(), "3打 [ 25 ~ 36 ]");
        }
    };

    /**
     * Judge functions take the stored pick value and the drawn number (0 to 36) and report whether
     * the pick wins. Inside bets read the value, while outside bets ignore it and test only the
     * number. A draw of 0 wins only straight-up 0 and the groups that list 0: splits 0-1 to 0-3,
     * the 0-1-2-3 corner and both trios. Odd fails because 0 % 2 is 0, even and small exclude 0
     * explicitly, big needs 19 or more, and 0 appears in no colour, column or dozen list.
     */
    private Map<String, BiFunction<String, Integer, Boolean>> typeToJudgeFunctionMap = new HashMap<String, BiFunction<String, Integer, Boolean>>() {
        {
            // Example: pick "17" with draw 17 wins. A value that is not a plain integer would
            // throw NumberFormatException during settlement.
            put(ButtonMsg.THREE_SIX_STRAIGHT_UP.getValue(), (BiFunction<String, Integer, Boolean>) (choose, target) -> (Integer.parseInt(choose) == target));
            // A split whose value parses to [8, 11] wins when either 8 or 11 is drawn. The four
            // lines below apply the same membership test to longer arrays.
            put(ButtonMsg.THREE_SIX_SPLIT_BET.getValue(), (BiFunction<String, Integer, Boolean>) (choose, target) -> toValueList(choose).contains(target));
            put(ButtonMsg.THREE_SIX_STREET_BET.getValue(), (BiFunction<String, Integer, Boolean>) (choose, target) -> toValueList(choose).contains(target));
            put(ButtonMsg.THREE_SIX_CORNER_BET.getValue(), (BiFunction<String, Integer, Boolean>) (choose, target) -> toValueList(choose).contains(target));
            put(ButtonMsg.THREE_SIX_SIX_LINE_BET.getValue(), (BiFunction<String, Integer, Boolean>) (choose, target) -> toValueList(choose).contains(target));
            put(ButtonMsg.THREE_SIX_TRIO_BETS.getValue(), (BiFunction<String, Integer, Boolean>) (choose, target) -> toValueList(choose).contains(target));
            // Draws are never negative, since getRandomItem uses nextInt, so only 0 needs special
            // care in the parity and range tests.
            put(ButtonMsg.THREE_SIX_ODD.getValue(), (BiFunction<String, Integer, Boolean>) (choose, target) -> target % 2 != 0);
            put(ButtonMsg.THREE_SIX_EVEN.getValue(), (BiFunction<String, Integer, Boolean>) (choose, target) -> target % 2 == 0 && (target != 0));
            put(ButtonMsg.THREE_SIX_BIG.getValue(), (BiFunction<String, Integer, Boolean>) (choose, target) -> target >= 19);
            put(ButtonMsg.THREE_SIX_SMALL.getValue(), (BiFunction<String, Integer, Boolean>) (choose, target) -> target <= 18 && (target != 0));
            // The colour and column tests build a fresh list on each call and check membership.
            // Each colour list holds 18 numbers, each column list holds 12, and none holds 0.
            put(ButtonMsg.THREE_SIX_RED.getValue(), (BiFunction<String, Integer, Boolean>) (choose, target) -> Lists.newArrayList(1, 3, 5, 7, 9, 12, 14, 16, 18, 19, 21, 23, 25, 27, 30, 32, 34, 36).contains(target));
            put(ButtonMsg.THREE_SIX_BLACK.getValue(), (BiFunction<String, Integer, Boolean>) (choose, target) -> Lists.newArrayList(2, 4, 6, 8, 10, 11, 13, 15, 17, 20, 22, 24, 26, 28, 29, 31, 33, 35).contains(target));
            put(ButtonMsg.THREE_SIX_FIRST_COLUMN.getValue(), (BiFunction<String, Integer, Boolean>) (choose, target) -> Lists.newArrayList(1, 4, 7, 10, 13, 16, 19, 22, 25, 28, 31, 34).contains(target));
            put(ButtonMsg.THREE_SIX_SECOND_COLUMN.getValue(), (BiFunction<String, Integer, Boolean>) (choose, target) -> Lists.newArrayList(2, 5, 8, 11, 14, 17, 20, 23, 26, 29, 32, 35).contains(target));
            put(ButtonMsg.THREE_SIX_THIRD_COLUMN.getValue(), (BiFunction<String, Integer, Boolean>) (choose, target) -> Lists.newArrayList(3, 6, 9, 12, 15, 18, 21, 24, 27, 30, 33, 36).contains(target));
            // Dozens are closed ranges 1-12, 13-24 and 25-36, so 0 falls in none of them.
            put(ButtonMsg.THREE_SIX_FIRST_DOZEN.getValue(), (BiFunction<String, Integer, Boolean>) (choose, target) -> target >= 1 && target <= 12);
            put(ButtonMsg.THREE_SIX_SECOND_DOZEN.getValue(), (BiFunction<String, Integer, Boolean>) (choose, target) -> target >= 13 && target <= 24);
            put(ButtonMsg.THREE_SIX_THIRD_DOZEN.getValue(), (BiFunction<String, Integer, Boolean>) (choose, target) -> target >= 25 && target <= 36);
        }
    };

    /**
     * Parses a pick value as a JSON integer array through Gson for the group judges. The string is
     * parsed again on every call.
     */
    private List<Integer> toValueList(String value) {
        return GsonUtils.fromJson(new TypeToken<ArrayList<Integer>>() {
        }.getType(), value);
    }

    @Override
    protected String generateGameBeginHeadInfo(String innerContent) {
        // Text of the opening betting message: bold game name, the body supplied by the caller,
        // then the advertise link and the rule link.
        return String.format("<b>『%s』</b> 正在投注\n%s\n[推送] %s\n%s",
                chineseName(), innerContent, getAdvertiseLink(), getGameRuleAddress());
    }

    @Override
    public String command() {
        // Chat command that opens this game.
        return "/36";
    }


    /**
     * Opens a round from a typed command. It makes the round uuid and embeds it in the keyboard's
     * callback data, sends the wheel picture, then the betting message, and records the game with
     * that message's id. createGame must come after send because it needs the message id.
     */
    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        String uuid = UuidUtils.generateUUID();
        responseMsg.setReplyMarkup(buildCommonKeyBord(uuid));
        User user = update.getMessage().getFrom();
        Long chatId = update.getMessage().getChatId();
        Long userId = user.getId();
        // The picture is best effort. Any exception, including a missing lun36.jpg on the
        // classpath, is only logged and the round still opens.
        try {
            sender.sendPhoto(chatId, getClass().getClassLoader().getResourceAsStream("lun36.jpg"), chineseName());
        } catch (Exception e) {
            log.warn("send 36 picture occurs error: ", e);
        }
        Message sendMessage = sender.send(responseMsg);
        Integer messageId = sendMessage.getMessageId();
        gameService.createGame(userId, uuid, gameType().getType(), chatId, messageId);
    }

    /**
     * Same opening as extraProcess, but for a prestarted round whose uuid, user and chat come from
     * the callback context. The picture is again best effort.
     */
    @Override
    protected void preStartExtraProcess(SendMessage responseMsg, GameCallBackContext gameCallBackContext) {
        String uuid = gameCallBackContext.getUuid();
        responseMsg.setReplyMarkup(buildCommonKeyBord(uuid));
        long userId = gameCallBackContext.getUserModel().getUserId();
        long chatId = gameCallBackContext.getChatId();
        try {
            sender.sendPhoto(chatId, getClass().getClassLoader().getResourceAsStream("lun36.jpg"), chineseName());
        } catch (Exception e) {
            log.warn("send 36 picture occurs error: ", e);
        }
        // Sending the message and creating the game run in one transactionalCall. Any failure is
        // logged with the uuid and rethrown wrapped in RuntimeException, so the caller does not
        // see a half-opened round as started.
        try {
            transactionService.transactionalCall(() -> {
                Message messageBody = sender.send(responseMsg);
                gameService.createGame(userId, uuid, gameType().getType(), chatId, messageBody.getMessageId());
            });
        } catch (Exception e) {
            log.error("error occurs while prestart game of uuid = " + uuid, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    protected String buildUserChooseListInfo(List<YcGameExtModel> gameModels) {
        StringBuilder sb = new StringBuilder();
        for (YcGameExtModel gameModel : gameModels) {
            Long userId = gameModel.getUserId();
            String firstName = escapeHtmlText(StringUtils.defaultString(gameModel.getFirstName(), ""));
            String lastName = escapeHtmlText(StringUtils.defaultString(gameModel.getLastName(), ""));
            String title = gameModel.getTitle();
            if (StringUtils.isBlank(title)) {
                AccountModel accountModel = accountService.queryAccountWithCache(userId);
                title = SystemTitle.getTitle(accountModel.getCash());
            }
            String choose = gameModel.getChoose();
            String totalBetCash = gameModel.getBetCash();
            // Per-pick stake is the total stake floor-divided by the number of picks, counting
            // repeats. For example, 100 over picks [red, red, 17] counts 3 and shows 33. With no
            // picks, the whole stake is shown.
            int chooseNum = 1;
            String singleBetMoney = totalBetCash;
            // Blank text and a stored empty array both leave chooseNum at 1, so the division never
            // uses zero. An empty array can remain after every pick has been reverted.
            if (StringUtils.isNotBlank(choose) && !fromChoose(choose).isEmpty()) {
                Map<Pair<String, String>, Integer> countMap = toChooseCountMap(choose);
                chooseNum = countMap.values().stream().mapToInt(Integer::intValue).sum();
                singleBetMoney = MoneyUtils.floorDivideInt(totalBetCash, chooseNum + "");
            }

            sb.append(String.format("【%s】%s %s：\n%s\n单项押注：$%s\n\n", "<a href=\"" + gameLink
                    + "\">" + title + "</a>", firstName, lastName, translateFromChoose(choose), MoneyUtils.formatMoney(singleBetMoney)));
        }
        return sb.toString();
    }

    /**
     * Escapes user-provided names before they enter an HTML-parse-mode message. The ampersand is
     * replaced first; doing it later would turn the entities just produced into sequences like
     * &amp;lt;. Single quotes are left unchanged.
     */
    private static String escapeHtmlText(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Groups the stored pick list by (type, value) into counts, so repeated taps on one button
     * become one entry. For example, picks [red, 17, red] give {(red, red): 2, (straight-up, 17):
     * 1}. Display and settlement both start from this map, so tap order is lost and only the
     * counts remain.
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
     * Turns stored picks into one HTML line per distinct pick, in sortChooseList order. Blank text
     * or an empty list gives the clock-emoji "not chosen" line. The JSON is parsed twice: once
     * here for the emptiness test and again inside toChooseCountMap.
     */
    private String translateFromChoose(String choose) {
        if (StringUtils.isBlank(choose)) {
            return "\uD83D\uDD52 未选择";
        }
        List<Map<String, String>> chooseMapList = fromChoose(choose);
        if (CollectionUtils.isEmpty(chooseMapList)) {
            return "\uD83D\uDD52 未选择";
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
     * Formats one pick line with a check mark and bold text. Values listed in valueToTypeMap
     * (inside bets) print the label and the value. Other values print only the label, since for
     * outside bets the value equals the type. A count above one adds a "(xN)" suffix.
     */
    private String displayFromTypeAndValue(String type, String value, int count) {
        StringBuilder sb = new StringBuilder();
        if (valueToTypeMap.containsKey(value)) {
            sb.append("✅ <b>").append(typeToDisplayMap.get(type)).append(": ").append(value).append("</b>");
            if (count > 1) {
                sb.append(" ").append("(x").append(count).append(")");
            }
            sb.append("\n");
            return sb.toString();
        } else {
            sb.append("✅ <b>").append(typeToDisplayMap.get(type)).append("</b>");
            if (count > 1) {
                sb.append(" ").append("(x").append(count).append(")");
            }
            sb.append("\n");
            return sb.toString();
        }
    }

    /**
     * Feeds each distinct pick to the consumer in a fixed order: by type string, then by value
     * string, both compared lexicographically, so "10" sorts before "9". Display and settlement
     * both use this order, so the summaries in the end message line up with the running list. Each
     * key of the map is visited once, with its count.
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
        }).forEach(pair -> {
            Integer count = countMap.get(pair);
            consumer.accept(pair, count);
        });
    }

    @Override
    protected String buildHistoryListInfo(List<YcResultModel> ycResultModels) {
        String resultsString = "";
        if (CollectionUtils.isNotEmpty(ycResultModels)) {
            ycResultModels.sort(Comparator.comparing(YcResultModel::getId));
            resultsString = ycResultModels.stream().map(YcResultModel::getResult).collect(Collectors.joining(" "));
        }
        return resultsString;
    }

    @Override
    protected InlineKeyboardMarkup buildChooseKeyBord(String uuid) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        rowsInline.add(createButtonRow(ButtonMsg.THREE_SIX_STRAIGHT_UP.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_SPLIT_BET.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.THREE_SIX_STREET_BET.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_CORNER_BET.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.THREE_SIX_SIX_LINE_BET.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_TRIO_BETS.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.THREE_SIX_FIRST_COLUMN.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_SECOND_COLUMN.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_THIRD_COLUMN.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.THREE_SIX_FIRST_DOZEN.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_SECOND_DOZEN.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_THIRD_DOZEN.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.THREE_SIX_ODD.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_EVEN.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_RED.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_BLACK.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_BIG.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_SMALL.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.THREE_SIX_REVERT.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.END_GAME.generatePair(uuid)));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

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
        if (StringUtils.equals(gameModel.getStatus(), GameStatus.FINISHED.name())) {
            sender.answer(buildAnswer("游戏已经结束", callbackDataId));
            return;
        }
        if (!StringUtils.equals(gameModel.getStatus(), GameStatus.RUNNING.name())) {
            sender.answer(buildAnswer("游戏未开始", callbackDataId));
            return;
        }

        YcGameModel ycGameModel = ycGameService.queryGameBet(userId, uuid);
        if (ycGameModel == null) {
            sender.answer(buildAnswer("您未参与到该游戏中，请先押注后再操作", callbackDataId));
            return;
        }

        // THREE_SIX_BACK returns to the main keyboard, and each category button opens its
        // sub-keyboard. Only the markup is edited through buildReplayMarkUp, so the text and
        // stored picks stay the same. No callback answer is sent on these paths.
        if (ButtonMsg.THREE_SIX_BACK.getValue().equals(chooseValue)) {
            sender.editKeyBoard(buildReplayMarkUp(chatId, messageId, buildChooseKeyBord(uuid)));
            return;
        } else if (ButtonMsg.THREE_SIX_STRAIGHT_UP.getValue().equals(chooseValue)) {
            sender.editKeyBoard(buildReplayMarkUp(chatId, messageId, buildSingleKeyBord(uuid)));
            return;
        } else if (ButtonMsg.THREE_SIX_SPLIT_BET.getValue().equals(chooseValue)) {
            sender.editKeyBoard(buildReplayMarkUp(chatId, messageId, buildSplitKeyBord(uuid)));
            return;
        } else if (ButtonMsg.THREE_SIX_STREET_BET.getValue().equals(chooseValue)) {
            sender.editKeyBoard(buildReplayMarkUp(chatId, messageId, buildStreetKeyBord(uuid)));
            return;
        } else if (ButtonMsg.THREE_SIX_CORNER_BET.getValue().equals(chooseValue)) {
            sender.editKeyBoard(buildReplayMarkUp(chatId, messageId, buildCornerKeyBord(uuid)));
            return;
        } else if (ButtonMsg.THREE_SIX_SIX_LINE_BET.getValue().equals(chooseValue)) {
            sender.editKeyBoard(buildReplayMarkUp(chatId, messageId, buildDoubleStreetKeyBord(uuid)));
            return;
        } else if (ButtonMsg.THREE_SIX_TRIO_BETS.getValue().equals(chooseValue)) {
            sender.editKeyBoard(buildReplayMarkUp(chatId, messageId, buildTrioKeyBord(uuid)));
            return;
        }

        // Version and picks are read once from the row fetched above. The write below is built
        // from that snapshot and given this version as the old one.
        Integer oldVersion = ycGameModel.getVersion();
        String oldChoose = ycGameModel.getChoose();

        // The window runs from the game row's modifyTime, not from the player's row. Once 360000
        // ms or more have passed, every change is refused.
        Long modifyTime = gameModel.getModifyTime();
        long nowTime = System.currentTimeMillis();
        long timeElapsed = nowTime - modifyTime;
        if (timeElapsed >= chooseTimeLimitInSecond() * 1000L) {
            sender.answer(buildAnswer("选择阶段已经结束，请尽快结算本局游戏", callbackDataId));
            return;
        }
        // Example: modifyTime 100 seconds ago gives timeElapsed 100000 ms and countDown (360000 -
        // 100000) / 1000 = 260 seconds. This value is shown in the refreshed message.
        long countDown = (chooseTimeLimitInSecond() * 1000L - timeElapsed) / 1000L;
        // Every pick or revert write passes oldVersion + 1 as the new version, so reverts use up
        // this allowance too. A row that has reached version 36 can make no further changes.
        if (oldVersion >= 3 * 12) {
            sender.answer(buildAnswer(String.format("选择最多只能更改%s次，此次更改失败", 3 * 12), callbackDataId));
            return;
        }
        // A player still in BET_FINISH is moved to the CHOOSE stage before the first change. If
        // the service reports false, the tap is refused and nothing is written.
        if (StringUtils.equals(ycGameModel.getStage(), YcGameStage.BET_FINISH.name())) {
            if (!ycGameService.updateStagesByUuid(userId, uuid, YcGameStage.CHOOSE, YcGameStage.BET_FINISH)) {
                sender.answer(buildAnswer("选择失败，请重试", callbackDataId));
                return;
            }
        }
        // Revert removes the most recent pick in tap order, not the last line shown, because the
        // stored list is unsorted. With no stored picks it returns without answering the callback.
        // The current markup is reused, so the player stays on the same sub-keyboard.
        if (ButtonMsg.THREE_SIX_REVERT.getValue().equals(chooseValue)) {
            if (StringUtils.isBlank(oldChoose)) {
                return;
            }
            List<Map<String, String>> chooseList = fromChoose(oldChoose);
            if (CollectionUtils.isEmpty(chooseList)) {
                return;
            }
            chooseList.remove(chooseList.size() - 1);
            String newChoose = GsonUtils.toJsonString(chooseList);
            if (!ycGameService.updateChooseOnChooseStage(userId, uuid, newChoose, oldVersion + 1, oldVersion)) {
                sender.answer(buildAnswer("撤销失败，请重试", callbackDataId));
                return;
            }
            sender.answer(buildAnswer("撤销成功", callbackDataId));
            sender.editAsync(buildEditMessageV2(chatId, messageId, uuid, String.valueOf(countDown), replyMarkup));
            return;
        }

        // A new pick is stored as a map holding "value" as tapped and "type" from valueToTypeMap,
        // falling back to the value itself for outside bets. For example, the red button becomes a
        // map whose value and type are both the red button value. Tapping the same button twice
        // stores two entries, later counted as x2.
        Map<String, String> map = new HashMap<>();
        map.put("value", chooseValue);
        map.put("type", valueToTypeMap.getOrDefault(chooseValue, chooseValue));
        List<Map<String, String>> chooseList = fromChoose(oldChoose);
        chooseList.add(map);
        // A failed write, whether reported as false or thrown, is only logged. The tap gets no
        // answer and the message is not refreshed.
        try {
            if (!ycGameService.updateChooseOnChooseStage(userId, uuid, GsonUtils.toJsonString(chooseList), oldVersion + 1, oldVersion)) {
                throw new RuntimeException("选择yc game失败");
            }
        } catch (Exception e) {
            log.error("选择yc game(" + uuid + ")失败：", e);
            return;
        }
        // After a successful pick the message is redrawn asynchronously with the new list and
        // countdown. Passing replyMarkup keeps the keyboard the player is currently on.
        sender.editAsync(buildEditMessageV2(chatId, messageId, uuid, String.valueOf(countDown), replyMarkup));
    }

    /**
     * Wraps buildEditMessage and replaces its main keyboard with the given markup, so a refresh
     * does not pull the player back out of a sub-keyboard.
     */
    protected EditMessageText buildEditMessageV2(long chatId, int messageId, String uuidStr, String leftTimeInSeconds, InlineKeyboardMarkup replyMarkup) {
        EditMessageText editMessageText = buildEditMessage(chatId, messageId, uuidStr, leftTimeInSeconds);
        editMessageText.setReplyMarkup(replyMarkup);
        return editMessageText;
    }

    @Override
    protected EditMessageText buildEditMessage(long chatId, int messageId, String uuidStr, String leftTimeInSeconds) {
        List<YcGameExtModel> gameModels = ycGameService.listAllByUuid(uuidStr);
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(gameModels), "下注信息为空");
        // sort by id
        gameModels.sort(Comparator.comparing(YcGameModel::getId));
        EditMessageText editMessageText = new EditMessageText();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);
        String userBetListInfo = buildUserChooseListInfo(gameModels);

        List<YcResultModel> ycResultModels;
        if (sysConfigService.useGlobalHistory()) {
            ycResultModels = ycGameService.chooseLatestBetResult(gameType().getType(), getResultLimit());
        } else {
            ycResultModels = ycGameService.chooseLatestBetResult(gameType().getType(), chatId, getResultLimit());
        }
        // The count shown is the number of results actually returned, which can be below the limit
        // in a new chat.
        int size = CollectionUtils.isEmpty(ycResultModels) ? 0 : ycResultModels.size();
        String resultsString = buildHistoryListInfo(ycResultModels);
        // Placeholders in order: game name, seconds left, player list, history count, history,
        // advertise link, rule link.
        String newText = String.format("<b>『%s』</b> 选择中(%s)\n\n玩家列表：\n%s\n最近%s场历史：\n%s\n\n[推送] %s\n%s",
                chineseName(), leftTimeInSeconds, userBetListInfo, size, resultsString, getAdvertiseLink(), getGameRuleAddress());
        editMessageText.setText(newText);
        editMessageText.setParseMode("HTML");
        editMessageText.setDisableWebPagePreview(disableWebPreview);
        editMessageText.setReplyMarkup(buildChooseKeyBord(uuidStr));
        return editMessageText;
    }

    @Override
    protected void endGame(String uuid, List<YcGameExtModel> gameExtModels, Update update) {
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        Integer messageId = update.getCallbackQuery().getMessage().getMessageId();
        int randomResult = getRandomItem();
        // Filled inside the locked block and read by buildEditMessageForEnd, one entry per bettor
        // keyed by user id.
        Map<Long, ResultDetails> detailsMap = new HashMap<>();
        GameLock.syncCall(uuid, () -> {
            transactionService.transactionalCall(() -> {
                ycGameService.createGameResult(uuid, String.valueOf(randomResult));
                // sort by user id
                gameExtModels.sort(Comparator.comparing(YcGameModel::getUserId));
                for (YcGameExtModel ycGameExtModel : gameExtModels) {
                    Long betUserId = ycGameExtModel.getUserId();
                    String betCash = ycGameExtModel.getBetCash();

                    ResultDetails resultDetails = new ResultDetails();
                    List<Summary> summaries = new ArrayList<>();
                    resultDetails.setSummaries(summaries);
                    detailsMap.put(betUserId, resultDetails);
                    resultDetails.setTotalBet(betCash);

                    String choose = ycGameExtModel.getChoose();
                    // A bettor with blank picks gets a single REVERT summary and REVERT total
                    // status. totalAddBack returns "0" for REVERT, so no account update happens in
                    // this method. ycGameService.endGame instead receives REVERT with the full
                    // stake as the transfer.
                    if (StringUtils.isBlank(choose)) {
                        // revert
                        Summary summary = new Summary();
                        summary.setBet(betCash);
                        summary.setWin("0");
                        summary.setStatus(YcResultStatus.REVERT);
                        summaries.add(summary);

                        resultDetails.setTotalStatus(YcResultStatus.REVERT);
                    } else {
                        // 结算
                        Map<Pair<String, String>, Integer> countMap = toChooseCountMap(choose);
                        // 总结算同等注数
                        int totalCount = countMap.values().stream().mapToInt(Integer::intValue).sum();
                        // Stake per pick unit is the total stake floor-divided by the pick count,
                        // counting repeats; a pick tapped n times gets n units. For example, stake
                        // 100 over [red, red, 17] gives 33 per unit: red 66, 17 33. The leftover 1
                        // belongs to no pick but stays in totalBet.
                        String singleBet = MoneyUtils.floorDivideInt(betCash, totalCount + "");
                        sortChooseList(countMap, (pair, count) -> {
                            String type = pair.getLeft();
                            String value = pair.getRight();
                            Summary summary = new Summary();
                            // The win is this stake times the type's multiplier, passed through
                            // discountMoney with "0.01", keeping the left element of the returned
                            // pair. For example, 33 on straight-up 17 with draw 17 gives 33 x 36 =
                            // 1188 before discountMoney.
                            String currentSingleBet = MoneyUtils.multiplyInt(singleBet, count + "");

                            summary.setBet(MoneyUtils.multiplyInt(singleBet, count + ""));
                            summary.setCount(count);
                            summary.setType(type);
                            summary.setValue(value);
                            // The judge is looked up by the stored type, so every type that can be
                            // stored needs an entry in typeToJudgeFunctionMap and
                            // typeToMultipleMap.
                            if (typeToJudgeFunctionMap.get(type).apply(value, randomResult)) {
                                summary.setStatus(YcResultStatus.WIN);
                                String multi = typeToMultipleMap.get(type);
                                // 先算赢的钱
                                String winMoney = MoneyUtils.discountMoney(MoneyUtils.multiplyDecimal(currentSingleBet, multi), "0.01").getLeft();
                                summary.setWin(winMoney);
                            } else {
                                summary.setStatus(YcResultStatus.LOSE);
                                summary.setWin("0");
                            }
                            summaries.add(summary);
                        });
                    }

                    // The account is credited only when something comes back. The new cash is
                    // current cash plus totalAddBack, and updateAccount is given both new and old
                    // cash; a false result aborts the whole settlement.
                    String totalAddBack = resultDetails.totalAddBack();
                    if (MoneyUtils.isBigThan(totalAddBack, "0")) {
                        AccountModel accountModel = accountService.queryAccount(betUserId);
                        String oldCash = accountModel.getCash();
                        String newCash = MoneyUtils.add(oldCash, totalAddBack);
                        if (!accountService.updateAccount(betUserId, newCash, oldCash)) {
                            throw new RuntimeException("更新用户账户失败");
                        }
                    }
                    // This call derives the outcome (WIN only when add-back exceeds the stake)
                    // unless the status is REVERT. It also fills the add-back cache that
                    // getTotalMoneyTransfer reads next.
                    YcResultStatus totalStatus = resultDetails.getTotalStatus();
                    // 更新打码量
                    updatePlayCount(betUserId, totalStatus);
                    if (!ycGameService.endGame(betUserId, uuid, totalStatus, resultDetails.getTotalMoneyTransfer())) {
                        throw new RuntimeException("结束yc game bet失败");
                    }
                }
                // The game row is closed only after every bet row. The end-message edit is queued
                // inside the same block, so it is built from the settled data.
                if (!gameService.endGame(uuid)) {
                    throw new RuntimeException("结束yc game失败");
                }
                sender.editAsync(buildEditMessageForEnd(chatId, messageId, uuid, randomResult + "", detailsMap));
            });
        });
        // Runs after the lock and the transactional call have returned.
        sendReplyToEndGame(chatId, messageId, uuid);
    }

    /**
     * nextInt(37) yields 0 to 36 inclusive, one value per wheel number.
     */
    private int getRandomItem() {
        return random.nextInt(37);
    }

    /**
     * Per-bettor settlement result. totalStatus is set only for REVERT; otherwise it stays null
     * and getTotalStatus derives the outcome. The Lombok getter getTotalAddBak returns only the
     * cache, so it is null until totalAddBack or getTotalStatus has run.
     */
    @Data
    private static class ResultDetails {
        private YcResultStatus totalStatus;
        private String totalBet;
        private List<Summary> summaries;

        /**
         * WIN needs add-back strictly greater than the stake, so breaking even counts as LOSE.
         * Example: stake 100 on red and black, 50 each, with draw 17 (black): red returns 0 and
         * black returns 50 plus its win. If that totals exactly 100, the status is LOSE.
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
         * Adds up the add-backs of all summaries above zero, stores the sum in totalAddBak and
         * returns the cache on later calls. REVERT returns "0" without caching. Summaries must be
         * set before the first call.
         */
        public String totalAddBack() {
            if (totalStatus == YcResultStatus.REVERT) {
                return "0";
            }
            if (StringUtils.isNotBlank(totalAddBak)) {
                return totalAddBak;
            }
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
         * Amount handed to ycGameService.endGame. It is the full stake for REVERT, the whole
         * add-back (stakes returned plus wins) for WIN, and stake minus add-back for LOSE. For
         * example, stake 100 with add-back 99 gives LOSE and 1, while add-back 150 gives WIN and
         * 150. getTotalStatus runs first and fills the cache that getTotalAddBak then reads.
         */
        public String getTotalMoneyTransfer() {
            if (totalStatus == YcResultStatus.REVERT) {
                return totalBet;
            }
            if (getTotalStatus() == YcResultStatus.WIN) {
                // 赢的，返回加的钱
                return getTotalAddBak();
            }
            // 输的，返回减的钱
            return MoneyUtils.subtract(totalBet, getTotalAddBak());
        }

        /**
         * Cache for totalAddBack. It is declared after the methods but shared by all of them.
         */
        private String totalAddBak;
    }

    @Data
    private static class Summary {
        private String type;
        private String value;
        private int count;
        private YcResultStatus status;
        private String win;
        private String bet;

        /**
         * Stake plus win when the pick won, otherwise just the stake.
         */
        public String getMoneyTransfer() {
            if (status == YcResultStatus.WIN) {
                return MoneyUtils.add(bet, win);
            }
            return bet;
        }

        /**
         * Money returned for this pick: stake plus win on WIN, the stake on REVERT, "0" otherwise.
         * The REVERT summary made in endGame is never summed here, because
         * ResultDetails.totalAddBack returns "0" for REVERT before reaching the summaries.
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

    /**
     * Settlement counterpart of buildEditMessage. It uses endTemplate, the drawn number, the
     * per-pick results from detailsMap and buildEndKeyBord. It runs inside endGame's transactional
     * block after every row has been closed. History is sorted and joined here the same way as in
     * buildHistoryListInfo.
     */
    private EditMessageText buildEditMessageForEnd(long chatId, int messageId, String uuidStr, String randomResult, Map<Long, ResultDetails> detailsMap) {
        List<YcGameExtModel> gameModels = ycGameService.listAllByUuid(uuidStr);
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(gameModels), "下注信息为空");
        // sort by id
        gameModels.sort(Comparator.comparing(YcGameModel::getId));
        EditMessageText editMessageText = new EditMessageText();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);
        String userEndListInfo = buildUserEndListInfo(gameModels, detailsMap);
        List<YcResultModel> ycResultModels;
        if (sysConfigService.useGlobalHistory()) {
            ycResultModels = ycGameService.chooseLatestBetResult(gameType().getType(), getResultLimit());
        } else {
            ycResultModels = ycGameService.chooseLatestBetResult(gameType().getType(), chatId, getResultLimit());
        }
        int size = CollectionUtils.isEmpty(ycResultModels) ? 0 : ycResultModels.size();
        String resultsString = "";
        if (CollectionUtils.isNotEmpty(ycResultModels)) {
            ycResultModels.sort(Comparator.comparing(YcResultModel::getId));
            resultsString = ycResultModels.stream().map(YcResultModel::getResult).collect(Collectors.joining(" "));
        }
        String newText = String.format(endTemplate, chineseName(), randomResult, userEndListInfo, size, resultsString, getAdvertiseLink(), getGameRuleAddress());
        editMessageText.setText(newText);
        editMessageText.setParseMode("HTML");
        editMessageText.setDisableWebPagePreview(disableWebPreview);
        editMessageText.setReplyMarkup(buildEndKeyBord());
        return editMessageText;
    }

    /**
     * Seven placeholders, in the order buildEditMessageForEnd passes them: game name, drawn
     * number, player list, history count, history, advertise link, rule link.
     */
    private String endTemplate = "<b>『%s』</b> 本场结算\n\n开奖结果： <b>%s</b> \n\n玩家列表：\n%s\n最近%s场历史：\n%s\n\n[推送] %s\n%s";


    /**
     * Lists every bet row sorted by id, using that user's ResultDetails from detailsMap, so each
     * listed user must have been settled in endGame. REVERT rows show the picks and the refunded
     * stake. Other rows list each pick with its outcome, then a total line.
     */
    private String buildUserEndListInfo(List<YcGameExtModel> gameModels, Map<Long, ResultDetails> detailsMap) {
        StringBuilder sb = new StringBuilder();
        for (YcGameExtModel gameModel : gameModels) {
            Long userId = gameModel.getUserId();
            String firstName = escapeHtmlText(StringUtils.defaultString(gameModel.getFirstName(), ""));
            String lastName = escapeHtmlText(StringUtils.defaultString(gameModel.getLastName(), ""));
            String title = gameModel.getTitle();
            if (StringUtils.isBlank(title)) {
                AccountModel accountModel = accountService.queryAccountWithCache(userId);
                title = SystemTitle.getTitle(accountModel.getCash());
            }
            String choose = gameModel.getChoose();
            ResultDetails resultDetails = detailsMap.get(userId);

            if (resultDetails.getTotalStatus() == YcResultStatus.REVERT) {
                sb.append(String.format("【%s】%s %s：\n%s\n押注：<b>[回退]</b> +$%s\n",
                        "<a href=\"" + gameLink
                                + "\">" + title + "</a>", firstName, lastName, translateFromChoose(choose), MoneyUtils.formatMoney(resultDetails.getTotalBet())));
            } else {
                // 依次计算
                List<Summary> summaries = resultDetails.getSummaries();
                StringBuilder itemDetailsBuilder = new StringBuilder();
                // Summaries arrive in sortChooseList order, the same as the running list. A
                // winning pick shows its stake with + and then the win; a losing pick shows its
                // stake with a minus sign.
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
                // LOSE shows the net loss (stake minus add-back) struck through. WIN shows the
                // whole add-back, stakes included, as the gain.
                if (YcResultStatus.LOSE == resultDetails.getTotalStatus()) {
                    sb.append(String.format("【%s】%s %s：\n%s\n<b>总计输：</b><del>-$%s</del>\n\n",
                            "<a href=\"" + gameLink
                                    + "\">" + title + "</a>", firstName, lastName, itemDetailsBuilder, MoneyUtils.formatMoney(resultDetails.getTotalMoneyTransfer())));
                } else {
                    sb.append(String.format("【%s】%s %s：\n%s\n<b>总计赢：</b>+$%s\n\n",
                            "<a href=\"" + gameLink
                                    + "\">" + title + "</a>", firstName, lastName, itemDetailsBuilder, MoneyUtils.formatMoney(resultDetails.getTotalMoneyTransfer())));
                }
            }
        }
        return sb.toString();
    }

    /**
     * Straight-up sub-keyboard: 0 alone, then 1 to 36 in six rows of six in ascending order. It
     * ends with the back, revert and end-game rows that every sub-keyboard shares.
     */
    protected InlineKeyboardMarkup buildSingleKeyBord(String uuid) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        rowsInline.add(createButtonRow(ButtonMsg.THREE_SIX_ZERO.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.THREE_SIX_ONE.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_TWO.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_THREE.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_FOUR.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_FIVE.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_SIX.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.THREE_SIX_SEVEN.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_EIGHT.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_NINE.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_TEN.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_ELEVEN.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_TWELVE.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.THREE_SIX_THIRTEEN.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_FOURTEEN.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_FIFTEEN.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_SIXTEEN.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_SEVENTEEN.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_EIGHTEEN.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.THREE_SIX_NINETEEN.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_TWENTY.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_TWENTY_ONE.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_TWENTY_TWO.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_TWENTY_THREE.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_TWENTY_FOUR.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.THREE_SIX_TWENTY_FIVE.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_TWENTY_SIX.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_TWENTY_SEVEN.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_TWENTY_EIGHT.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_TWENTY_NINE.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_THIRTY.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.THREE_SIX_THIRTY_ONE.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_THIRTY_TWO.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_THIRTY_THREE.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_THIRTY_FOUR.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_THIRTY_FIVE.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_THIRTY_SIX.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.THREE_SIX_BACK.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.THREE_SIX_REVERT.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.END_GAME.generatePair(uuid)));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    /**
     * Trio sub-keyboard with the two three-number groups that contain 0.
     */
    protected InlineKeyboardMarkup buildTrioKeyBord(String uuid) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        rowsInline.add(createButtonRow(ButtonMsg.THREE_SIX_0_1_2.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_0_2_3.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.THREE_SIX_BACK.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.THREE_SIX_REVERT.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.END_GAME.generatePair(uuid)));

        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    /**
     * Split sub-keyboard: 60 adjacent pairs, six per row, matching the split entries of
     * valueToTypeMap one for one.
     */
    protected InlineKeyboardMarkup buildSplitKeyBord(String uuid) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        rowsInline.add(createButtonRow(ButtonMsg.THREE_SIX_0_1.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_0_2.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_0_3.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_1_2.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_1_4.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_2_3.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.THREE_SIX_2_5.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_3_6.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_4_5.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_4_7.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_5_6.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_5_8.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.THREE_SIX_6_9.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_7_8.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_7_10.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_8_9.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_8_11.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_9_12.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.THREE_SIX_10_11.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_10_13.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_11_12.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_11_14.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_12_15.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_13_14.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.THREE_SIX_13_16.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_14_15.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_14_17.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_15_18.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_16_17.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_16_19.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.THREE_SIX_17_18.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_17_20.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_18_21.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_19_20.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_19_22.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_20_21.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.THREE_SIX_20_23.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_21_24.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_22_23.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_22_25.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_23_24.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_23_26.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.THREE_SIX_24_27.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_25_26.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_25_28.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_26_27.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_26_29.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_27_30.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.THREE_SIX_28_29.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_28_31.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_29_30.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_29_32.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_30_33.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_31_32.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.THREE_SIX_31_34.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_32_33.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_32_35.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_33_36.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_34_35.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_35_36.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.THREE_SIX_BACK.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.THREE_SIX_REVERT.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.END_GAME.generatePair(uuid)));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    /**
     * Street sub-keyboard: 12 rows of three numbers, laid out three buttons per row.
     */
    protected InlineKeyboardMarkup buildStreetKeyBord(String uuid) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        rowsInline.add(createButtonRow(ButtonMsg.THREE_SIX_1_2_3.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_4_5_6.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_7_8_9.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.THREE_SIX_10_11_12.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_13_14_15.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_16_17_18.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.THREE_SIX_19_20_21.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_22_23_24.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_25_26_27.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.THREE_SIX_28_29_30.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_31_32_33.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_34_35_36.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.THREE_SIX_BACK.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.THREE_SIX_REVERT.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.END_GAME.generatePair(uuid)));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    /**
     * Six-line sub-keyboard: 11 buttons, two per row, with the last one alone.
     */
    protected InlineKeyboardMarkup buildDoubleStreetKeyBord(String uuid) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        rowsInline.add(createButtonRow(ButtonMsg.THREE_SIX_1_2_3_4_5_6.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_4_5_6_7_8_9.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.THREE_SIX_7_8_9_10_11_12.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_10_11_12_13_14_15.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.THREE_SIX_13_14_15_16_17_18.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_16_17_18_19_20_21.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.THREE_SIX_19_20_21_22_23_24.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_22_23_24_25_26_27.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.THREE_SIX_25_26_27_28_29_30.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_28_29_30_31_32_33.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.THREE_SIX_31_32_33_34_35_36.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.THREE_SIX_BACK.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.THREE_SIX_REVERT.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.END_GAME.generatePair(uuid)));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    /**
     * Corner sub-keyboard: 0-1-2-3 on its own row, then the 22 other corners in pairs.
     */
    protected InlineKeyboardMarkup buildCornerKeyBord(String uuid) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        rowsInline.add(createButtonRow(ButtonMsg.THREE_SIX_0_1_2_3.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.THREE_SIX_1_2_4_5.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_2_3_5_6.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.THREE_SIX_4_5_7_8.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_5_6_8_9.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.THREE_SIX_7_8_10_11.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_8_9_11_12.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.THREE_SIX_10_11_13_14.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_11_12_14_15.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.THREE_SIX_13_14_16_17.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_14_15_17_18.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.THREE_SIX_16_17_19_20.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_17_18_20_21.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.THREE_SIX_19_20_22_23.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_20_21_23_24.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.THREE_SIX_22_23_25_26.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_23_24_26_27.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.THREE_SIX_25_26_28_29.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_26_27_29_30.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.THREE_SIX_28_29_31_32.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_29_30_32_33.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.THREE_SIX_31_32_34_35.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_32_33_35_36.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.THREE_SIX_BACK.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.THREE_SIX_REVERT.generatePairWithUuid(uuid)));
        rowsInline.add(createButtonRow(ButtonMsg.END_GAME.generatePair(uuid)));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    /**
     * Edits only the inline keyboard of an existing message and leaves its text unchanged; used
     * for navigation taps.
     */
    private EditMessageReplyMarkup buildReplayMarkUp(long chatId, int messageId, InlineKeyboardMarkup inlineKeyboardMarkup) {
        EditMessageReplyMarkup editMessageText = new EditMessageReplyMarkup();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);
        editMessageText.setReplyMarkup(inlineKeyboardMarkup);
        return editMessageText;
    }

    /**
     * Parses stored picks into a mutable list of string maps, so callers can append or remove
     * entries before writing it back. Blank input gives a new empty ArrayList without parsing.
     */
    private List<Map<String, String>> fromChoose(String chooseValue) {
        if (StringUtils.isBlank(chooseValue)) {
            return new ArrayList<>();
        } else {
            return GsonUtils.fromJson(new TypeToken<ArrayList<HashMap<String, String>>>() {
            }.getType(), chooseValue);
        }
    }

    @Override
    protected int chooseTimeLimitInSecond() {
        // Six minutes; the choose handler turns this into the 360000 ms window and the countdown.
        return 60 * 6;
    }

    @Override
    protected String chineseName() {
        return "欧式轮盘36";
    }

    @Override
    protected GameType gameType() {
        return GameType.THREE_SIX;
    }

    /**
     * Reports THREE_SIX_BACK to the base class as this game's choose button.
     */
    @Override
    protected ButtonMsg chooseButton() {
        return ButtonMsg.THREE_SIX_BACK;
    }
}

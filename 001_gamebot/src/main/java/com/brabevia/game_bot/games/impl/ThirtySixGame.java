/*
 * Runs a 37-pocket wheel betting game, with results 0 to 36, in a Telegram group chat driven by
 * inline keyboards. A round opens in extraProcess or preStartExtraProcess, which post a picture
 * and a message with a keyboard and register the game against that message id. Each later button
 * press reaches handleCallBackOnChoose, which either swaps sub-keyboards or appends the pick to
 * the player's stored JSON choose list under a version check, then redraws the message through
 * buildEditMessage. endGame draws the result and, under a per-uuid lock, splits each stake evenly
 * over the picks, judges each distinct pick with typeToJudgeFunctionMap, pays through
 * typeToMultipleMap, and keeps a ResultDetails per player for buildEditMessageForEnd to render.
 * The three type-keyed maps share the button value strings as keys, so a bet type needs an entry
 * in each to be judged, paid and labelled.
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

@Component
public class ThirtySixGame extends BaseGameOnGroup implements Game {
    private static final Logger log = LoggerFactory.getLogger(ThirtySixGame.class);

    /**
     * Maps the button value of every specific-number pick to the bet type it belongs to: single
     * numbers to straight-up, two-number buttons to split, three to street, four to corner, the
     * two zero trios to trio, and six to six-line. Outside bets such as odd, red, column or dozen
     * have no entry, so callers use getOrDefault(value, value) and the button value itself then
     * serves as the type. displayFromTypeAndValue also relies on membership here to decide whether
     * to print the value next to the type label.
     */
    private Map<String, String> valueToTypeMap = new HashMap<String, String>() {{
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

        // Split picks: the judge for this type parses the button value with toValueList, so each
        // of these values must be a JSON integer array, and the pick wins when the drawn number is
        // one of its elements.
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

        // Street picks, twelve in all, judged the same way as splits by testing whether the draw
        // is in the parsed value list.
        put(ButtonMsg.THREE_SIX_1_2_3.getValue(), ButtonMsg.THREE_SIX_STREET_BET.getValue());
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

        // The one corner that includes zero; it is also offered on its own row at the top of
        // buildCornerKeyBord.
        put(ButtonMsg.THREE_SIX_0_1_2_3.getValue(), ButtonMsg.THREE_SIX_CORNER_BET.getValue());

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

        // The two trio picks that include zero; they pay through the trio multiplier, which is the
        // same as the street multiplier.
        put(ButtonMsg.THREE_SIX_0_1_2.getValue(), ButtonMsg.THREE_SIX_TRIO_BETS.getValue());
        put(ButtonMsg.THREE_SIX_0_2_3.getValue(), ButtonMsg.THREE_SIX_TRIO_BETS.getValue());

        // Six-line picks, eleven overlapping groups of six numbers, each judged by list membership
        // like the other grouped bets.
        put(ButtonMsg.THREE_SIX_1_2_3_4_5_6.getValue(), ButtonMsg.THREE_SIX_SIX_LINE_BET.getValue());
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
    }};

    /**
     * Payout multiplier per bet type, held as strings because MoneyUtils works on decimal strings.
     * In endGame the stake on a winning pick is multiplied by this value to get the win, and
     * Summary.addBack then adds the stake back on top. Example: a stake of 30 on a straight-up
     * that hits gives 30 × 36 = 1080 before the discountMoney step, and an add-back of 30 plus
     * that win. A type without an entry here would pass null into the multiplication when it wins.
     */
    private Map<String, String> typeToMultipleMap = new HashMap<String, String>() {{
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
    }};

    /**
     * Label shown for each bet type by displayFromTypeAndValue in both the live and the settlement
     * messages; a type missing here prints as "null". The red and black labels are given as
     * escaped Unicode strings rather than words.
     */
    private Map<String, String> typeToDisplayMap = new HashMap<String, String>() {{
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
    }};

    /**
     * Decides whether a pick wins, given the stored pick value and the drawn number from
     * getRandomItem (0 to 36). Straight-up parses the value as a plain integer, the grouped bets
     * parse it as a JSON integer array via toValueList, and the outside bets ignore the value and
     * test only the draw. handleCallBackOnChoose also uses this key set to reject button values
     * whose resolved type has no judge, so a new bet type must be registered here before it can be
     * picked at all.
     */
    private Map<String, BiFunction<String, Integer, Boolean>> typeToJudgeFunctionMap =
            new HashMap<String, BiFunction<String, Integer, Boolean>>() {{
        // Example: a value of "7" wins only on a draw of 7; a value that is not a plain integer
        // string makes parseInt throw during settlement.
        put(ButtonMsg.THREE_SIX_STRAIGHT_UP.getValue(),
                (BiFunction<String, Integer, Boolean>) (choose, target) -> Integer.parseInt(choose) == target);
        // Example: if a split value is stored as the JSON text [8,11], a draw of 11 matches
        // because the parsed list contains it. The list is re-parsed on every call.
        put(ButtonMsg.THREE_SIX_SPLIT_BET.getValue(),
                (BiFunction<String, Integer, Boolean>) (choose, target) -> toValueList(choose).contains(target));
        put(ButtonMsg.THREE_SIX_STREET_BET.getValue(),
                (BiFunction<String, Integer, Boolean>) (choose, target) -> toValueList(choose).contains(target));
        put(ButtonMsg.THREE_SIX_CORNER_BET.getValue(),
                (BiFunction<String, Integer, Boolean>) (choose, target) -> toValueList(choose).contains(target));
        put(ButtonMsg.THREE_SIX_SIX_LINE_BET.getValue(),
                (BiFunction<String, Integer, Boolean>) (choose, target) -> toValueList(choose).contains(target));
        put(ButtonMsg.THREE_SIX_TRIO_BETS.getValue(),
                (BiFunction<String, Integer, Boolean>) (choose, target) -> toValueList(choose).contains(target));

        // Zero loses both: 0 % 2 is 0, so ODD rejects it, and EVEN excludes it explicitly. The
        // draw is never negative, so the remainder test needs no sign handling.
        put(ButtonMsg.THREE_SIX_ODD.getValue(),
                (BiFunction<String, Integer, Boolean>) (choose, target) -> target % 2 != 0);
        put(ButtonMsg.THREE_SIX_EVEN.getValue(),
                (BiFunction<String, Integer, Boolean>) (choose, target) -> target % 2 == 0 && target != 0);
        // With draws capped at 36, BIG covers 19 to 36 and SMALL covers 1 to 18, zero again
        // excluded from both.
        put(ButtonMsg.THREE_SIX_BIG.getValue(),
                (BiFunction<String, Integer, Boolean>) (choose, target) -> target >= 19);
        put(ButtonMsg.THREE_SIX_SMALL.getValue(),
                (BiFunction<String, Integer, Boolean>) (choose, target) -> target <= 18 && target != 0);
        // Each colour list has 18 numbers and zero is in neither, so a zero draw loses both colour
        // bets. A new list is built on every call.
        put(ButtonMsg.THREE_SIX_RED.getValue(),
                (BiFunction<String, Integer, Boolean>) (choose, target) -> Lists.newArrayList(1,3,5,7,9,12,14,16,18,19,21,23,25,27,30,32,34,36).contains(target));
        put(ButtonMsg.THREE_SIX_BLACK.getValue(),
                (BiFunction<String, Integer, Boolean>) (choose, target) -> Lists.newArrayList(2,4,6,8,10,11,13,15,17,20,22,24,26,28,29,31,33,35).contains(target));

        // Columns group numbers by position in rows of three: 1, 4, 7 … 34 in the first, then 2 …
        // 35 and 3 … 36. For example, 34 wins only the first column. Zero is in no column.
        put(ButtonMsg.THREE_SIX_FIRST_COLUMN.getValue(),
                (BiFunction<String, Integer, Boolean>) (choose, target) -> Lists.newArrayList(1,4,7,10,13,16,19,22,25,28,31,34).contains(target));
        put(ButtonMsg.THREE_SIX_SECOND_COLUMN.getValue(),
                (BiFunction<String, Integer, Boolean>) (choose, target) -> Lists.newArrayList(2,5,8,11,14,17,20,23,26,29,32,35).contains(target));
        put(ButtonMsg.THREE_SIX_THIRD_COLUMN.getValue(),
                (BiFunction<String, Integer, Boolean>) (choose, target) -> Lists.newArrayList(3,6,9,12,15,18,21,24,27,30,33,36).contains(target));

        // Dozens are inclusive ranges 1–12, 13–24 and 25–36, so zero wins none of them.
        put(ButtonMsg.THREE_SIX_FIRST_DOZEN.getValue(),
                (BiFunction<String, Integer, Boolean>) (choose, target) -> target >= 1 && target <= 12);
        put(ButtonMsg.THREE_SIX_SECOND_DOZEN.getValue(),
                (BiFunction<String, Integer, Boolean>) (choose, target) -> target >= 13 && target <= 24);
        put(ButtonMsg.THREE_SIX_THIRD_DOZEN.getValue(),
                (BiFunction<String, Integer, Boolean>) (choose, target) -> target >= 25 && target <= 36);
    }};

    /**
     * Settlement message layout with six %s slots, filled in order by buildEditMessageForEnd: game
     * name, drawn number, player list, history count, history text, advertise link. The bold tags
     * need the HTML parse mode set on the edit.
     */
    private String endTemplate = "<b>『%s』</b> 本场结算\n\n开奖结果： <b>%s</b> \n\n玩家列表：\n%s\n最近%s场历史：\n%s\n\n『推送』 %s";

    /**
     * Parses a grouped-bet value such as a JSON integer array into a list of integers; the
     * anonymous TypeToken subclass keeps the generic element type for Gson. Only the judge
     * functions call it, once per judgement.
     */
    private List<Integer> toValueList(String value) {
        return GsonUtils.fromJson(
                new TypeToken<ArrayList<Integer>>() {}.getType(),
                value);
    }

    /**
     * Opens a round from a plain message: makes a fresh uuid, posts the wheel picture, posts the
     * game message with the common keyboard, and records the game with the id of that message so
     * later callbacks can edit it. createGame must come after send because it needs the returned
     * message id.
     */
    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        String uuid = UuidUtils.generateUUID();
        User user = update.getMessage().getFrom();
        Long chatId = update.getMessage().getChatId();
        Long userId = user.getId();
        // Language is resolved from both the user and the chat, and the same locale is stored with
        // the game so later redraws use it.
        Locale lang = getLang(userId, chatId);
        setHeaderInfo(responseMsg,lang);
        // The picture is best-effort: any exception while loading the classpath resource or
        // sending it is only logged, and the round still opens.
        try {
            sender.sendPhoto(chatId,
                    getClass().getClassLoader().getResourceAsStream("lun36.jpg"), chineseName(lang));
        } catch (Exception e) {
            log.warn("send 36 picture occurs error: ", e);
        }
        responseMsg.setReplyMarkup(buildCommonKeyBord(uuid, lang));
        Message sendMessage = sender.send(responseMsg);
        Integer messageId = sendMessage.getMessageId();
        gameService.createGame(userId, uuid, gameType().getType(), chatId, messageId, lang);
    }

    /**
     * Opens a round from a callback, taking the uuid, locale, user and chat from the context
     * instead of creating them. As in extraProcess, the picture failure is only logged, but the
     * message send and createGame run together inside transactionService.transactionalCall; any
     * failure there is logged with the uuid and rethrown as a RuntimeException so the caller sees
     * it.
     */
    @Override
    protected void preStartExtraProcess(SendMessage responseMsg, GameCallBackContext gameCallBackContext) {
        String uuid = gameCallBackContext.getUuid();
        Locale locale = gameCallBackContext.getLocale();
        responseMsg.setReplyMarkup(buildCommonKeyBord(uuid, locale));
        long userId = gameCallBackContext.getUserModel().getUserId();
        long chatId = gameCallBackContext.getChatId();
        // 发送图片
        try {
            sender.sendPhoto(chatId,
                    getClass().getClassLoader().getResourceAsStream("lun36.jpg"),
                    chineseName(locale));
        } catch (Exception e) {
            log.warn("send 36 picture occurs error: ", e);
        }
        // 发送新游戏
        try {
            // The message is sent first so its id can be stored by createGame in the same call.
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
     * Builds the live list shown while picks are open, one block per player in the order given.
     * The stake per pick is the total bet divided by the number of picks, duplicates included.
     * Example: total 90 with picks ODD, 7, ODD gives a count of 3 and 30 per pick. A player with
     * no picks keeps chooseNum 1, so the full stake is shown.
     */
    @Override
    protected String buildUserChooseListInfo(List<YcGameExtModel> gameModels, Locale locale) {
        StringBuilder sb = new StringBuilder();
        for (YcGameExtModel gameModel : gameModels) {
            Long userId = gameModel.getUserId();
            String firstName = StringUtils.defaultString(gameModel.getFirstName(), "");
            String lastName = StringUtils.defaultString(gameModel.getLastName(), "");
            String title = gameModel.getTitle();
            // A player without a stored title gets one derived from account cash through the
            // cached account lookup.
            if (StringUtils.isBlank(title)) {
                AccountModel accountModel = accountService.queryAccountWithCache(userId);
                title = SystemTitle.getTitle(accountModel.getCash());
            }
            // Escaping comes after the title fallback so that both stored and derived titles are
            // escaped; names and title are placed into an HTML-parsed message, the title inside an
            // anchor.
            firstName = TgHtmlUtil.htmlEscape(firstName);
            lastName = TgHtmlUtil.htmlEscape(lastName);
            title = TgHtmlUtil.htmlEscape(title);
            String choose = gameModel.getChoose();
            String totalBetCash = gameModel.getBetCash();
            int chooseNum = 1;
            String singleBetMoney = totalBetCash;
            // Both a blank string and a JSON list with no entries leave the defaults, which avoids
            // dividing by a zero count.
            if (StringUtils.isNotBlank(choose) && !fromChoose(choose).isEmpty()) {
                Map<Pair<String, String>, Integer> countMap = toChooseCountMap(choose);
                chooseNum = countMap.values().stream().mapToInt(Integer::intValue).sum();
                singleBetMoney = MoneyUtils.floorDivideInt(totalBetCash, chooseNum + "");
            }
            // Slots: linked title, first and last name, the picks rendered by translateFromChoose,
            // and the formatted per-pick stake.
            sb.append(String.format("【%s】%s %s：\n%s\n单项押注：$%s\n\n",
                    "<a href=\"" + gameLink + "\">" + title + "</a>",
                    firstName, lastName, translateFromChoose(choose, locale),
                    MoneyUtils.formatMoney(singleBetMoney)
                    ));
        }
        return sb.toString();
    }

    /**
     * Groups the stored choose entries by their (type, value) pair and counts repeats. Example:
     * entries ODD, straight-up 7, ODD give {(ODD, ODD): 2, (straight-up, 7): 1}. The counts always
     * sum to the number of entries, which is what the even stake split relies on.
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
     * Renders a player's picks for display, one line per distinct pick in sortChooseList order. A
     * blank string and an empty list both fall back to the localized not-selected text with a
     * clock marker.
     */
    private String translateFromChoose(String choose, Locale locale) {
        if (StringUtils.isBlank(choose)) {
            return "🕒 " + I18nUtils.getMessage(LanCode.NOT_SELECTED, locale);
        }
        List<Map<String, String>> chooseMapList = fromChoose(choose);
        if (CollectionUtils.isEmpty(chooseMapList)) {
            return "🕒 " + I18nUtils.getMessage(LanCode.NOT_SELECTED, locale);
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
     * Formats one distinct pick. Numbered picks are found in valueToTypeMap and show "label:
     * value"; outside bets are not, and since their value equals their type only the label is
     * shown. A count above 1 appends " (xN)", so ODD picked twice shows its label followed by
     * (x2).
     */
    private String displayFromTypeAndValue(String type, String value, int count) {
        StringBuilder sb = new StringBuilder();
        if (valueToTypeMap.containsKey(value)) {
            sb.append("✅ <b>" + typeToDisplayMap.get(type) + ": " + value + "</b>");
            if (count > 1) {
                sb.append(" ").append("(x").append(count).append(")");
            }
            sb.append("\n");
            return sb.toString();
        }
        sb.append("✅ <b>" + typeToDisplayMap.get(type) +"</b>");
        if (count > 1) {
            sb.append(" ").append("(x").append(count).append(")");
        }
        sb.append("\n");
        return sb.toString();
    }

    /**
     * Orders distinct picks by type, then by value, using String.compareTo, so the order is
     * lexicographic: the straight-up value "10" sorts before "7". This fixes both the display
     * order and, in endGame, the order in which summaries are appended and therefore printed at
     * settlement.
     */
    private void sortChooseList(Map<Pair<String, String>, Integer> countMap, BiConsumer<Pair<String, String>, Integer> consumer) {
        countMap.keySet().stream()
                .sorted(new Comparator<Pair<String, String>>() {
                    @Override
                    public int compare(Pair<String, String> o1, Pair<String, String> o2) {
                        int i = o1.getLeft().compareTo(o2.getLeft());
                        if (i != 0) {
                            return i;
                        }
                        return o1.getRight().compareTo(o2.getRight());
                    }
                })
                .forEach((pair -> {
                    Integer count  = countMap.get(pair);
                    consumer.accept(pair, count);
                }));
    }

    /**
     * Sorts the results in place by id ascending and joins their result strings with single
     * spaces; a null or empty list yields an empty string.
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
     * Main menu keyboard. The six grouped bet types open sub-keyboards in handleCallBackOnChoose
     * and record nothing; the column, dozen and outside-bet buttons are recorded as picks
     * directly. The last two rows hold revert and end-game.
     */
    @Override
    protected InlineKeyboardMarkup buildChooseKeyBord(String uuid, Locale locale) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();

        rowsInline.add(createButtonRow(
                ButtonMsg.THREE_SIX_STRAIGHT_UP.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_SPLIT_BET.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.THREE_SIX_STREET_BET.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_CORNER_BET.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.THREE_SIX_SIX_LINE_BET.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_TRIO_BETS.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.THREE_SIX_FIRST_COLUMN.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_SECOND_COLUMN.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_THIRD_COLUMN.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.THREE_SIX_FIRST_DOZEN.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_SECOND_DOZEN.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_THIRD_DOZEN.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.THREE_SIX_ODD.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_EVEN.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_RED.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_BLACK.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_BIG.generatePairWithUuid(uuid),  ButtonMsg.THREE_SIX_SMALL.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.THREE_SIX_REVERT.generatePairWithUuid(uuid)
        ));
        // The end-game button label is the button's own name followed by the localized settle
        // text.
        rowsInline.add(createButtonRow(
                ButtonMsg.END_GAME.generatePair(ButtonMsg.END_GAME.getName() + I18nUtils.getMessage(LanCode.SETTLE_GAME, locale), uuid)
        ));

        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    /**
     * Handles every button press during a round. Checks run in a fixed order: game finished, game
     * not running, caller not joined, navigation buttons, unknown values, time window, pick cap,
     * stage, and then revert or add. Each rejection answers the callback with a localized message
     * and returns, so nothing after it runs.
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
        // Finished and not-yet-running games are told apart so the player gets a specific message;
        // any status other than RUNNING stops here.
        if (StringUtils.equals(gameModel.getStatus(), GameStatus.FINISHED.name())) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.GAME_FINISHED, lang), callbackDataId));
            return;
        }
        if (!StringUtils.equals(gameModel.getStatus(), GameStatus.RUNNING.name())) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.GAME_NOT_RUN, lang), callbackDataId));
            return;
        }

        // Only players who already have a bet row for this uuid can pick.
        YcGameModel ycGameModel = ycGameService.queryGameBet(userId, uuid);
        if (ycGameModel == null) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.NOT_IN_GAME, lang), callbackDataId));
            return;
        }

        // Navigation buttons only swap the keyboard through an EditMessageReplyMarkup and return
        // without answering the callback or checking the time. They must be tested before the
        // value check below: the bet-type values are keys of typeToJudgeFunctionMap, so they would
        // otherwise be stored as picks whose value then fails to parse at settlement.
        if (ButtonMsg.THREE_SIX_BACK.getValue().equals(chooseValue)) {
            sender.editKeyBoard(buildReplayMarkUp(chatId, messageId, buildChooseKeyBord(uuid, lang)));
            return;
        }

        if (ButtonMsg.THREE_SIX_STRAIGHT_UP.getValue().equals(chooseValue)) {
            sender.editKeyBoard(buildReplayMarkUp(chatId, messageId, buildSingleKeyBord(uuid, lang)));
            return;
        }
        if (ButtonMsg.THREE_SIX_SPLIT_BET.getValue().equals(chooseValue)) {
            sender.editKeyBoard(buildReplayMarkUp(chatId, messageId, buildSplitKeyBord(uuid, lang)));
            return;
        }
        if (ButtonMsg.THREE_SIX_STREET_BET.getValue().equals(chooseValue)) {
            sender.editKeyBoard(buildReplayMarkUp(chatId, messageId, buildStreetKeyBord(uuid, lang)));
            return;
        }
        if (ButtonMsg.THREE_SIX_CORNER_BET.getValue().equals(chooseValue)) {
            sender.editKeyBoard(buildReplayMarkUp(chatId, messageId, buildCornerKeyBord(uuid, lang)));
            return;
        }
        if (ButtonMsg.THREE_SIX_SIX_LINE_BET.getValue().equals(chooseValue)) {
            sender.editKeyBoard(buildReplayMarkUp(chatId, messageId, buildDoubleStreetKeyBord(uuid, lang)));
            return;
        }
        if (ButtonMsg.THREE_SIX_TRIO_BETS.getValue().equals(chooseValue)) {
            sender.editKeyBoard(buildReplayMarkUp(chatId, messageId, buildTrioKeyBord(uuid, lang)));
            return;
        }

        // A value is accepted only if its resolved type (the mapped type for numbered picks, the
        // value itself for outside bets) has a judge function. REVERT is exempt because it is
        // handled separately below.
        if (!ButtonMsg.THREE_SIX_REVERT.getValue().equals(chooseValue)
                && !typeToJudgeFunctionMap.containsKey(valueToTypeMap.getOrDefault(chooseValue, chooseValue))) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.CHOOSE_FAILED, lang), callbackDataId));
            return;
        }

        // The pick window is measured from the game's modifyTime. Example: 45 500 ms elapsed gives
        // countDown = (120 000 − 45 500) / 1000 = 74 seconds, as the integer division drops the
        // fraction; at 120 000 ms or more the pick is refused.
        Integer oldVersion = ycGameModel.getVersion();
        String oldChoose = ycGameModel.getChoose();
        Long modifyTime = gameModel.getModifyTime();
        long nowTime = System.currentTimeMillis();
        long timeElapsed = nowTime - modifyTime;
        if (timeElapsed >= chooseTimeLimitInSecond() * 1000L) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.ALREADY_END, lang), callbackDataId));
            return;
        }
        long countDown = (chooseTimeLimitInSecond() * 1000L - timeElapsed) / 1000;
        // Every successful add or revert stores oldVersion + 1, so the version counts changes,
        // reverts included, and no change is accepted once it reaches 36.
        if (oldVersion >= 36) {
            sender.answer(buildAnswer(String.format(I18nUtils.getMessage(LanCode.ONLY_CHOOSE_LIMIT, lang), 36), callbackDataId));
            return;
        }

        // A player in BET_FINISH has the stage changed through updateStagesByUuid with CHOOSE and
        // BET_FINISH before the choose list is written; if that call reports false, the pick is
        // refused.
        if (StringUtils.equals(ycGameModel.getStage(), YcGameStage.BET_FINISH.name())) {
            if (!ycGameService.updateStagesByUuid(userId, uuid, YcGameStage.CHOOSE, YcGameStage.BET_FINISH)) {
                sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.CHOOSE_FAILED, lang), callbackDataId));
                return;
            }
        }

        // Revert drops the most recent entry only. With nothing to remove it returns silently,
        // without answering the callback.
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
            // The write is version-checked: it receives the version read above and the next one,
            // and a false result is reported to the player as a failed revert.
            if (!ycGameService.updateChooseOnChooseStage(userId, uuid, newChoose, oldVersion + 1, oldVersion)) {
                sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.THREE_SIX_REVERT_FAILED, lang), callbackDataId));
                return;
            }
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.THREE_SIX_REVERT_SUCCESS, lang), callbackDataId));
            // The redraw passes the current keyboard so the player stays on the sub-keyboard they
            // were using.
            sender.editAsync(
                    buildEditMessageV2(chatId, messageId, uuid, String.valueOf(countDown), replyMarkup));
            return;
        }

        // Each stored entry uses the keys "value" and "type", which toChooseCountMap reads back;
        // the type is resolved the same way as in the validation above.
        Map<String, String> map = new HashMap<>();
        map.put("value", chooseValue);
        map.put("type", valueToTypeMap.getOrDefault(chooseValue, chooseValue));
        // fromChoose returns a mutable list even for a blank string, so the first pick can be
        // appended here.
        List<Map<String, String>> chooseList = fromChoose(oldChoose);
        chooseList.add(map);

        // A failed or rejected write is thrown, caught and logged, and the method returns without
        // answering the callback or redrawing.
        try {
            if (!ycGameService.updateChooseOnChooseStage(userId, uuid, GsonUtils.toJsonString(chooseList), oldVersion + 1, oldVersion)) {
                throw new RuntimeException("选择yc game失败");
            }
        } catch (Exception e) {
            log.error("选择yc game("+ uuid + ")失败：", e);
            return;
        }

        sender.editAsync(
                buildEditMessageV2(chatId, messageId, uuid, String.valueOf(countDown), replyMarkup)
        );
    }

    /**
     * Builds the same text as buildEditMessage, then swaps the main menu keyboard it sets for the
     * given one, so a redraw after a pick keeps the player on the sub-keyboard they were using.
     */
    protected EditMessageText buildEditMessageV2(long chatId, int messageId, String uuidStr, String leftTimeInSeconds, InlineKeyboardMarkup replyMarkup) {
        EditMessageText editMessageText = buildEditMessage(chatId, messageId, uuidStr, leftTimeInSeconds);
        editMessageText.setReplyMarkup(replyMarkup);
        return editMessageText;
    }

    /**
     * Redraws the live round message. Preconditions throws IllegalArgumentException when the uuid
     * has no bet rows. Players are listed in id order, and history comes either from all chats or
     * from this chat alone, according to sysConfigService. The localized template receives, in
     * order: game name, seconds left, player list, history count, history text, advertise link.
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
        // History count is 0 when the query returns null or an empty list.
        int size = CollectionUtils.isEmpty(ycResultModels)? 0: ycResultModels.size();
        String resultsString = buildHistoryListInfo(ycResultModels, lang);
        String newText = String.format(I18nUtils.getMessage(LanCode.GAME_PLAY_TEMPLATE, lang),
                chineseName(lang), leftTimeInSeconds, userBetListInfo, size, resultsString, getAdvertiseLink(lang));
        editMessageText.setText(newText);
        editMessageText.setParseMode("HTML");
        editMessageText.setDisableWebPagePreview(disableWebPreview);
        editMessageText.setReplyMarkup(buildChooseKeyBord(uuidStr, lang));
        return editMessageText;
    }

    /**
     * Settles a round. The draw happens first, then the per-uuid lock and the isUuidEnd check make
     * sure only one settlement per round does any work. Inside a transactional call it stores the
     * result, credits each winning account, ends each player's bet row and the game, and edits the
     * message with retries. Any failed update throws out of the transactional block and stops the
     * loop at that player.
     */
    @Override
    protected void endGame(String uuid, List<YcGameExtModel> gameExtModels, Update update) {
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        Integer messageId = update.getCallbackQuery().getMessage().getMessageId();
        // Drawn before taking the lock; if the round was already settled the value is simply not
        // used.
        int randomResult = getRandomItem();
        Map<Long, ResultDetails> detailsMap = new HashMap<>();
        GameLock.syncCall(uuid, () -> {
            // A second settlement request for the same uuid returns here, so nobody is paid twice;
            // the activity message at the end is still sent.
            if (isUuidEnd(uuid)) {
                return;
            }
            transactionService.transactionalCall(() -> {
                ycGameService.createGameResult(uuid, String.valueOf(randomResult));
                // Sorts the caller's list in place, so players are always settled in ascending
                // user id order.
                gameExtModels.sort(Comparator.comparing(YcGameModel::getUserId));
                for (YcGameExtModel ycGameExtModel : gameExtModels) {
                    Long betUserId = ycGameExtModel.getUserId();
                    String betCash = ycGameExtModel.getBetCash();
                    ResultDetails resultDetails = new ResultDetails();
                    List<Summary> summaries = new ArrayList<>();
                    resultDetails.setSummaries(summaries);
                    // detailsMap is keyed by user id and is later read by buildEditMessageForEnd,
                    // so each settled player has exactly one entry.
                    detailsMap.put(betUserId, resultDetails);
                    resultDetails.setTotalBet(betCash);

                    String choose = ycGameExtModel.getChoose();
                    // A player with no picks gets a single REVERT summary and a REVERT total, so
                    // totalAddBack returns the full stake.
                    if (fromChoose(choose).isEmpty()) {
                        Summary summary = new Summary();
                        summary.setBet(betCash);
                        summary.setWin("0");
                        summary.setStatus(YcResultStatus.REVERT);
                        summaries.add(summary);
                        resultDetails.setTotalStatus(YcResultStatus.REVERT);
                    } else {
                        // Stake split example: bet 90 with picks ODD, ODD and straight-up 7 gives
                        // totalCount 3 and singleBet 30. ODD then carries 30 × 2 = 60, and
                        // straight-up 7 carries 30.
                        Map<Pair<String, String>, Integer> countMap = toChooseCountMap(choose);
                        int totalCount = countMap.values().stream().mapToInt(Integer::intValue).sum();
                        String singleBet = MoneyUtils.floorDivideInt(betCash, totalCount + "");
                        sortChooseList(countMap, (pair, count) -> {
                            String type = pair.getLeft();
                            String value = pair.getRight();
                            Summary summary = new Summary();
                            String currentSingleBet = MoneyUtils.multiplyInt(singleBet, count + "");
                            summary.setBet(MoneyUtils.multiplyInt(singleBet, count + ""));
                            summary.setCount(count);
                            summary.setType(type);
                            summary.setValue(value);

                            // The drawn number is judged against the stored value. A winner's win
                            // is stake × multiplier passed through discountMoney with "0.01",
                            // keeping the left element of the returned pair. With a draw of 7 in
                            // the example above, ODD wins on 60 × 1 and the straight-up wins on 30
                            // × 36, each before that step.
                            if (typeToJudgeFunctionMap.get(type).apply(value, randomResult)) {
                                summary.setStatus(YcResultStatus.WIN);
                                String multi = typeToMultipleMap.get(type);
                                String winMoney = MoneyUtils.discountMoney(
                                        MoneyUtils.multiplyDecimal(currentSingleBet, multi),
                                        "0.01").getLeft();
                                summary.setWin(winMoney);
                            } else {
                                summary.setStatus(YcResultStatus.LOSE);
                                summary.setWin("0");
                            }
                            summaries.add(summary);
                        });
                    }

                    // Only a positive add-back touches the account. The update is given the cash
                    // read here, and if it reports false the settlement aborts by throwing.
                    String totalAddBack = resultDetails.totalAddBack();
                    if (MoneyUtils.isBigThan(totalAddBack, "0")) {
                        AccountModel accountModel = accountService.queryAccount(betUserId);
                        String oldCash = accountModel.getCash();
                        String newCash = MoneyUtils.add(oldCash, totalAddBack);
                        if (!accountService.updateAccount(betUserId, newCash, oldCash)) {
                            throw new RuntimeException("更新用户账户失败");
                        }
                    }
                    // Computing the status also fills the cached add-back. WIN needs the add-back
                    // to be strictly greater than the stake, so getting exactly 90 back on a 90
                    // stake counts as LOSE.
                    YcResultStatus totalStatus = resultDetails.getTotalStatus();
                    updatePlayCount(betUserId, totalStatus);
                    if (!ycGameService.endGame(betUserId, uuid, totalStatus, resultDetails.getTotalMoneyTransfer())) {
                        throw new RuntimeException("结束yc game bet失败");
                    }
                }
                // The game row is ended only after every player's bet row has been closed.
                if (!gameService.endGame(uuid)) {
                    throw new RuntimeException("结束yc game失败");
                }
                // The result message is built and edited while still inside the lock and the
                // transactional call, so it reads the settled rows; RetryUtil retries the
                // synchronous edit.
                RetryUtil.executeWithDefaultRetry(() -> sender.editSync(
                        buildEditMessageForEnd(chatId, messageId, uuid, randomResult + "", detailsMap)
                ));

                // The reply announcing the end is sent after the edit, still inside the locked
                // block.
                sendReplyToEndGame(chatId, messageId, uuid);
            });
        });

        // Runs outside the lock, so it is sent even when this call found the round already
        // settled.
        sendGameActivity(chatId, messageId, uuid);
    }

    /**
     * nextInt(37) yields 0 to 36 inclusive, one value for each pocket that the judge functions
     * cover.
     */
    private int getRandomItem() {
        return random.nextInt(37);
    }

    /**
     * Renders the settlement message with endTemplate. Like buildEditMessage it requires bet rows
     * and sorts them by id, then builds the history text inline in the same way as
     * buildHistoryListInfo. The keyboard is replaced by the end keyboard, so no more picks can be
     * made from this message.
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
        int size = CollectionUtils.isEmpty(ycResultModels)? 0: ycResultModels.size();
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
     * Renders each player's settlement block. Every row listed here must have an entry in
     * detailsMap, because the result is dereferenced without a null check. REVERT players show
     * their picks and the stake returned; everyone else gets one line per summary, in the
     * sortChooseList order from endGame, followed by the total won or lost.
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
            if (resultDetails.getTotalStatus() == YcResultStatus.REVERT) {
                sb.append(String.format("【%s】%s %s：\n%s\n押注：<b>[回退]</b> +$%s\n",
                        "<a href=\"" + gameLink + "\">" + title + "</a>",
                        firstName, lastName,
                        translateFromChoose(choose, locale),
                        MoneyUtils.formatMoney(resultDetails.getTotalBet())));
                continue;
            }
            List<Summary> summaries = resultDetails.getSummaries();
            StringBuilder itemDetailsBuilder = new StringBuilder();
            for (Summary summary : summaries) {
                String type = summary.getType();
                String value = summary.getValue();
                int count = summary.getCount();
                itemDetailsBuilder.append(displayFromTypeAndValue(type, value, count));
                YcResultStatus status = summary.getStatus();
                if (status == YcResultStatus.WIN) {
                    // A winning pick shows both its stake and its win, each with a plus sign; a
                    // losing pick shows only its stake with a minus sign.
                    itemDetailsBuilder.append(String.format("单项押注：+$%s", MoneyUtils.formatMoney(summary.getBet()))).append("\n");
                    itemDetailsBuilder.append(String.format("赢：+$%s", MoneyUtils.formatMoney(summary.getWin())));
                } else {
                    itemDetailsBuilder.append(String.format("单项押注：-$%s", MoneyUtils.formatMoney(summary.getBet())));
                }
                itemDetailsBuilder.append("\n");
            }
            // For a LOSE total the transfer is stake minus add-back, shown struck through; for a
            // WIN it is the whole add-back.
            if (YcResultStatus.LOSE == resultDetails.getTotalStatus()) {
                sb.append(String.format("【%s】%s %s：\n%s\n<b>总计输：</b><del>-$%s</del>\n\n",
                        "<a href=\"" + gameLink + "\">" + title + "</a>", firstName, lastName, itemDetailsBuilder,
                        MoneyUtils.formatMoney(resultDetails.getTotalMoneyTransfer())
                ));
            } else {
                sb.append(String.format("【%s】%s %s：\n%s\n<b>总计赢：</b>+$%s\n\n",
                        "<a href=\"" + gameLink + "\">" + title + "</a>", firstName, lastName, itemDetailsBuilder,
                        MoneyUtils.formatMoney(resultDetails.getTotalMoneyTransfer())
                ));
            }
        }
        return sb.toString();
    }

    /**
     * Per-player settlement record built in endGame: the total stake, one Summary per distinct
     * pick, an optional forced REVERT status, and a cached add-back. The status and transfer
     * amounts are computed from these fields rather than stored, except when REVERT has been set.
     */
    private static class ResultDetails {
        private YcResultStatus totalStatus;
        private String totalBet;
        private List<Summary> summaries;
        private String totalAddBak;

        /**
         * REVERT is returned as set; any other stored status is ignored and recomputed from the
         * add-back against the stake.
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
         * Sums the returns of winning items and caches the sum in totalAddBak. Later calls return
         * the cached value even if summaries change. A REVERT player gets the stake back.
         */
        public String totalAddBack() {
            // A reverted player gets exactly the stake back, whatever the summaries hold.
            if (totalStatus == YcResultStatus.REVERT) {
                return totalBet;
            }
            // Once computed the sum is reused, so summaries must be complete before the first call
            // to getTotalStatus, totalAddBack, equals, hashCode or toString.
            if (StringUtils.isNotBlank(totalAddBak)) {
                return totalAddBak;
            }
            String sum = "0";
            for (Summary summary : summaries) {
                String addBack = summary.addBack();
                // Only positive add-backs are summed, so losing summaries returning "0" contribute
                // nothing.
                if (MoneyUtils.isBigThan(addBack, "0")) {
                    sum = MoneyUtils.add(sum, addBack);
                }
            }
            totalAddBak = sum;
            return sum;
        }

        /**
         * Amount shown as the player's total result and passed to ycGameService.endGame. Example:
         * stake 90 with an add-back of 1200 is a WIN and returns 1200; an add-back of 60 is a LOSE
         * and returns 90 − 60 = 30. getTotalStatus runs first and fills the cache, which is why
         * the plain getTotalAddBak getter is not null when read here.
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

        public ResultDetails() {
        }

        public String getTotalBet() {
            return totalBet;
        }

        public List<Summary> getSummaries() {
            return summaries;
        }

        public String getTotalAddBak() {
            return totalAddBak;
        }

        public void setTotalStatus(final YcResultStatus totalStatus) {
            this.totalStatus = totalStatus;
        }

        public void setTotalBet(final String totalBet) {
            this.totalBet = totalBet;
        }

        public void setSummaries(final List<Summary> summaries) {
            this.summaries = summaries;
        }

        public void setTotalAddBak(final String totalAddBak) {
            this.totalAddBak = totalAddBak;
        }

        @Override
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof ResultDetails)) return false;
            final ResultDetails other = (ResultDetails) o;
            if (!other.canEqual(this)) return false;
            // Compares the computed status rather than the raw field, so calling equals (and
            // likewise hashCode or toString) also fills the add-back cache and needs totalBet set.
            final Object this$totalStatus = this.getTotalStatus();
            final Object other$totalStatus = other.getTotalStatus();
            if (this$totalStatus == null ? other$totalStatus != null : !this$totalStatus.equals(other$totalStatus))
                return false;
            final Object this$totalBet = this.getTotalBet();
            final Object other$totalBet = other.getTotalBet();
            if (this$totalBet == null ? other$totalBet != null : !this$totalBet.equals(other$totalBet)) return false;
            final Object this$summaries = this.getSummaries();
            final Object other$summaries = other.getSummaries();
            if (this$summaries == null ? other$summaries != null : !this$summaries.equals(other$summaries)) return false;
            final Object this$totalAddBak = this.getTotalAddBak();
            final Object other$totalAddBak = other.getTotalAddBak();
            if (this$totalAddBak == null ? other$totalAddBak != null : !this$totalAddBak.equals(other$totalAddBak))
                return false;
            return true;
        }

        protected boolean canEqual(final Object other) {
            return other instanceof ResultDetails;
        }

        @Override
        public int hashCode() {
            // Combines the same four values as equals, with 59 as the multiplier and 43 standing
            // in for null, so equal objects give equal hashes.
            final int PRIME = 59;
            int result = 1;
            final Object $totalStatus = this.getTotalStatus();
            result = result * PRIME + ($totalStatus == null ? 43 : $totalStatus.hashCode());
            final Object $totalBet = this.getTotalBet();
            result = result * PRIME + ($totalBet == null ? 43 : $totalBet.hashCode());
            final Object $summaries = this.getSummaries();
            result = result * PRIME + ($summaries == null ? 43 : $summaries.hashCode());
            final Object $totalAddBak = this.getTotalAddBak();
            result = result * PRIME + ($totalAddBak == null ? 43 : $totalAddBak.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "ThirtySixGame.ResultDetails(totalStatus=" + this.getTotalStatus() + ", totalBet=" + this.getTotalBet() + ", summaries=" + this.getSummaries() + ", totalAddBak=" + this.getTotalAddBak() + ")";
        }
    }

    /**
     * One distinct pick in a settlement: its type and value, how many times it was picked, the
     * stake on it (per-pick stake × count), its status, and its win, which excludes the stake.
     */
    private static class Summary {
        private String type;
        private String value;
        private int count;
        private YcResultStatus status;
        private String win;
        private String bet;

        /**
         * Stake plus win for a winning pick, otherwise the stake alone.
         */
        public String getMoneyTransfer() {
            if (status == YcResultStatus.WIN) {
                return MoneyUtils.add(bet, win);
            }
            return bet;
        }

        /**
         * Amount returned to the player for this pick: the stake on REVERT, stake plus win on WIN,
         * and "0" on LOSE, which is skipped when ResultDetails sums add-backs.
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

        public Summary() {
        }

        public String getType() {
            return type;
        }

        public String getValue() {
            return value;
        }

        public int getCount() {
            return count;
        }

        public YcResultStatus getStatus() {
            return status;
        }

        public String getWin() {
            return win;
        }

        public String getBet() {
            return bet;
        }

        public void setType(final String type) {
            this.type = type;
        }

        public void setValue(final String value) {
            this.value = value;
        }

        public void setCount(final int count) {
            this.count = count;
        }

        public void setStatus(final YcResultStatus status) {
            this.status = status;
        }

        public void setWin(final String win) {
            this.win = win;
        }

        public void setBet(final String bet) {
            this.bet = bet;
        }

        @Override
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof Summary)) return false;
            final Summary other = (Summary) o;
            if (!other.canEqual(this)) return false;
            if (this.getCount() != other.getCount()) return false;
            final Object this$type = this.getType();
            final Object other$type = other.getType();
            if (this$type == null ? other$type != null : !this$type.equals(other$type)) return false;
            final Object this$value = this.getValue();
            final Object other$value = other.getValue();
            if (this$value == null ? other$value != null : !this$value.equals(other$value)) return false;
            final Object this$status = this.getStatus();
            final Object other$status = other.getStatus();
            if (this$status == null ? other$status != null : !this$status.equals(other$status)) return false;
            final Object this$win = this.getWin();
            final Object other$win = other.getWin();
            if (this$win == null ? other$win != null : !this$win.equals(other$win)) return false;
            final Object this$bet = this.getBet();
            final Object other$bet = other.getBet();
            if (this$bet == null ? other$bet != null : !this$bet.equals(other$bet)) return false;
            return true;
        }

        protected boolean canEqual(final Object other) {
            return other instanceof Summary;
        }

        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            result = result * PRIME + this.getCount();
            final Object $type = this.getType();
            result = result * PRIME + ($type == null ? 43 : $type.hashCode());
            final Object $value = this.getValue();
            result = result * PRIME + ($value == null ? 43 : $value.hashCode());
            final Object $status = this.getStatus();
            result = result * PRIME + ($status == null ? 43 : $status.hashCode());
            final Object $win = this.getWin();
            result = result * PRIME + ($win == null ? 43 : $win.hashCode());
            final Object $bet = this.getBet();
            result = result * PRIME + ($bet == null ? 43 : $bet.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "ThirtySixGame.Summary(type=" + this.getType() + ", value=" + this.getValue() + ", count=" + this.getCount() + ", status=" + this.getStatus() + ", win=" + this.getWin() + ", bet=" + this.getBet() + ")";
        }
    }

    /**
     * Straight-up sub-keyboard: zero alone, then 1 to 36 in six rows of six, followed by back,
     * revert and end-game rows like every sub-keyboard.
     */
    protected InlineKeyboardMarkup buildSingleKeyBord(String uuid, Locale locale) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        rowsInline.add(createButtonRow(
                ButtonMsg.THREE_SIX_ZERO.generatePairWithUuid(uuid)
        ));

        rowsInline.add(createButtonRow(
                ButtonMsg.THREE_SIX_ONE.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_TWO.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_THREE.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_FOUR.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_FIVE.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_SIX.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.THREE_SIX_SEVEN.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_EIGHT.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_NINE.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_TEN.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_ELEVEN.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_TWELVE.generatePairWithUuid(uuid)
        ));

        rowsInline.add(createButtonRow(
                ButtonMsg.THREE_SIX_THIRTEEN.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_FOURTEEN.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_FIFTEEN.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_SIXTEEN.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_SEVENTEEN.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_EIGHTEEN.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.THREE_SIX_NINETEEN.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_TWENTY.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_TWENTY_ONE.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_TWENTY_TWO.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_TWENTY_THREE.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_TWENTY_FOUR.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.THREE_SIX_TWENTY_FIVE.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_TWENTY_SIX.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_TWENTY_SEVEN.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_TWENTY_EIGHT.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_TWENTY_NINE.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_THIRTY.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.THREE_SIX_THIRTY_ONE.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_THIRTY_TWO.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_THIRTY_THREE.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_THIRTY_FOUR.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_THIRTY_FIVE.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_THIRTY_SIX.generatePairWithUuid(uuid)
        ));
        // BACK returns to the main menu in handleCallBackOnChoose without recording anything.
        rowsInline.add(createButtonRow(
                ButtonMsg.THREE_SIX_BACK.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.THREE_SIX_REVERT.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.END_GAME.generatePair(ButtonMsg.END_GAME.getName() + I18nUtils.getMessage(LanCode.SETTLE_GAME, locale), uuid)
        ));

        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    /**
     * Trio sub-keyboard with the two zero trios on one row.
     */
    protected InlineKeyboardMarkup buildTrioKeyBord(String uuid, Locale locale) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        rowsInline.add(createButtonRow(
                ButtonMsg.THREE_SIX_0_1_2.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_0_2_3.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.THREE_SIX_BACK.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.THREE_SIX_REVERT.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.END_GAME.generatePair(ButtonMsg.END_GAME.getName() + I18nUtils.getMessage(LanCode.SETTLE_GAME, locale), uuid)
        ));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    /**
     * Split sub-keyboard: sixty split buttons in ten rows of six, ordered by their first number.
     */
    protected InlineKeyboardMarkup buildSplitKeyBord(String uuid, Locale locale) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();

        rowsInline.add(createButtonRow(
                ButtonMsg.THREE_SIX_0_1.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_0_2.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_0_3.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_1_2.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_1_4.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_2_3.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.THREE_SIX_2_5.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_3_6.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_4_5.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_4_7.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_5_6.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_5_8.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.THREE_SIX_6_9.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_7_8.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_7_10.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_8_9.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_8_11.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_9_12.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.THREE_SIX_10_11.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_10_13.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_11_12.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_11_14.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_12_15.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_13_14.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.THREE_SIX_13_16.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_14_15.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_14_17.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_15_18.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_16_17.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_16_19.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.THREE_SIX_17_18.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_17_20.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_18_21.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_19_20.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_19_22.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_20_21.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.THREE_SIX_20_23.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_21_24.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_22_23.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_22_25.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_23_24.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_23_26.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.THREE_SIX_24_27.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_25_26.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_25_28.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_26_27.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_26_29.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_27_30.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.THREE_SIX_28_29.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_28_31.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_29_30.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_29_32.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_30_33.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_31_32.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.THREE_SIX_31_34.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_32_33.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_32_35.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_33_36.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_34_35.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_35_36.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.THREE_SIX_BACK.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.THREE_SIX_REVERT.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.END_GAME.generatePair(ButtonMsg.END_GAME.getName() + I18nUtils.getMessage(LanCode.SETTLE_GAME, locale), uuid)
        ));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    /**
     * Street sub-keyboard: the twelve streets in four rows of three.
     */
    protected InlineKeyboardMarkup buildStreetKeyBord(String uuid, Locale locale) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        rowsInline.add(createButtonRow(
                ButtonMsg.THREE_SIX_1_2_3.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_4_5_6.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_7_8_9.generatePairWithUuid(uuid)
        ));

        rowsInline.add(createButtonRow(
                ButtonMsg.THREE_SIX_10_11_12.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_13_14_15.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_16_17_18.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.THREE_SIX_19_20_21.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_22_23_24.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_25_26_27.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.THREE_SIX_28_29_30.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_31_32_33.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_34_35_36.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.THREE_SIX_BACK.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.THREE_SIX_REVERT.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.END_GAME.generatePair(ButtonMsg.END_GAME.getName() + I18nUtils.getMessage(LanCode.SETTLE_GAME, locale), uuid)
        ));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    /**
     * Six-line sub-keyboard: eleven groups in rows of two, with the last group alone on its row.
     */
    protected InlineKeyboardMarkup buildDoubleStreetKeyBord(String uuid, Locale locale) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();

        rowsInline.add(createButtonRow(
                ButtonMsg.THREE_SIX_1_2_3_4_5_6.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_4_5_6_7_8_9.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.THREE_SIX_7_8_9_10_11_12.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_10_11_12_13_14_15.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.THREE_SIX_13_14_15_16_17_18.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_16_17_18_19_20_21.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.THREE_SIX_19_20_21_22_23_24.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_22_23_24_25_26_27.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.THREE_SIX_25_26_27_28_29_30.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_28_29_30_31_32_33.generatePairWithUuid(uuid)
        ));

        rowsInline.add(createButtonRow(
                ButtonMsg.THREE_SIX_31_32_33_34_35_36.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.THREE_SIX_BACK.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.THREE_SIX_REVERT.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.END_GAME.generatePair(ButtonMsg.END_GAME.getName() + I18nUtils.getMessage(LanCode.SETTLE_GAME, locale), uuid)
        ));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    /**
     * Corner sub-keyboard: the zero corner alone, then twenty-two corners in rows of two.
     */
    protected InlineKeyboardMarkup buildCornerKeyBord(String uuid, Locale locale) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();

        rowsInline.add(createButtonRow(
                ButtonMsg.THREE_SIX_0_1_2_3.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.THREE_SIX_1_2_4_5.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_2_3_5_6.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.THREE_SIX_4_5_7_8.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_5_6_8_9.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.THREE_SIX_7_8_10_11.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_8_9_11_12.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.THREE_SIX_10_11_13_14.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_11_12_14_15.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.THREE_SIX_13_14_16_17.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_14_15_17_18.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.THREE_SIX_16_17_19_20.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_17_18_20_21.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.THREE_SIX_19_20_22_23.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_20_21_23_24.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.THREE_SIX_22_23_25_26.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_23_24_26_27.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.THREE_SIX_25_26_28_29.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_26_27_29_30.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.THREE_SIX_28_29_31_32.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_29_30_32_33.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.THREE_SIX_31_32_34_35.generatePairWithUuid(uuid),
                ButtonMsg.THREE_SIX_32_33_35_36.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.THREE_SIX_BACK.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.THREE_SIX_REVERT.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.END_GAME.generatePair(ButtonMsg.END_GAME.getName() + I18nUtils.getMessage(LanCode.SETTLE_GAME, locale), uuid)
        ));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    /**
     * Replaces only the keyboard of an existing message and leaves its text unchanged; used for
     * moving between menus.
     */
    private EditMessageReplyMarkup buildReplayMarkUp(long chatId, int messageId, InlineKeyboardMarkup inlineKeyboardMarkup) {
        EditMessageReplyMarkup editMessageText = new EditMessageReplyMarkup();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);
        editMessageText.setReplyMarkup(inlineKeyboardMarkup);
        return editMessageText;
    }

    /**
     * Parses a stored choose string into its list of {"type", "value"} entries. A blank string
     * yields a new empty list, and parsing targets ArrayList and HashMap types, so callers can
     * append to or remove from the result.
     */
    private List<Map<String, String>> fromChoose(String chooseValue) {
        if (StringUtils.isBlank(chooseValue)) {
            return new ArrayList<>();
        }
        return GsonUtils.fromJson(
                new TypeToken<ArrayList<HashMap<String, String>>>() {}.getType(),
                chooseValue);
    }

    @Override
    protected int chooseTimeLimitInSecond() {
        // Length in seconds of the pick window that handleCallBackOnChoose measures from the
        // game's modifyTime and counts down in redraws.
        return 120;
    }

    @Override
    protected GameType gameType() {
        return GameType.THREE_SIX;
    }

    @Override
    protected ButtonMsg chooseButton() {
        // Reports the back button value as this game's choose button.
        return ButtonMsg.THREE_SIX_BACK;
    }
}

/*
 * Recharge options offered as buttons. Each constant copies its text from a matching ButtonMsg.
 * Incoming text is resolved back to a constant by name or by that text.
 */
package com.brabevia.game_bot.models.pay;

import com.brabevia.game_bot.constants.ButtonMsg;

import org.apache.commons.lang3.StringUtils;

/**
 * usdt的充值选择
 */
public enum BuyChoice {

    BUY_10U(ButtonMsg.RECHARGE_10U.getValue(), ButtonMsg.RECHARGE_10U),
    BUY_15U(ButtonMsg.RECHARGE_15U.getValue(), ButtonMsg.RECHARGE_15U),
    BUY_20U(ButtonMsg.RECHARGE_20U.getValue(), ButtonMsg.RECHARGE_20U),
    BUY_30U(ButtonMsg.RECHARGE_30U.getValue(), ButtonMsg.RECHARGE_30U),
    BUY_50U(ButtonMsg.RECHARGE_50U.getValue(), ButtonMsg.RECHARGE_50U),
    BUY_70U(ButtonMsg.RECHARGE_70U.getValue(), ButtonMsg.RECHARGE_70U),
    BUY_90U(ButtonMsg.RECHARGE_90U.getValue(), ButtonMsg.RECHARGE_90U),
    BUY_100U(ButtonMsg.RECHARGE_100U.getValue(), ButtonMsg.RECHARGE_100U),
    BUY_CANCEL(ButtonMsg.RECHARGE_CANCEL.getValue(), ButtonMsg.RECHARGE_CANCEL);

    private String value;

    private ButtonMsg buttonMsg;

    BuyChoice(String value, ButtonMsg buttonMsg) {
        this.value = value;
        this.buttonMsg = buttonMsg;
    }

    /**
     * Returns null for blank input or when nothing matches. Matching ignores case and checks
     * constants in declaration order, so "buy_10u" resolves to BUY_10U by name.
     */
    public static BuyChoice fromCode(String code) {
        if (StringUtils.isBlank(code)) {
            return null;
        }

        for (BuyChoice value : values()) {
            if (
                value.name().equalsIgnoreCase(code) ||
                    value.getValue().equalsIgnoreCase(code)
            ) {
                return value;
            }
        }
        return null;
    }


    public boolean isMoneyBuy() {
        // Every option except BUY_CANCEL counts as a paid purchase, so a new non-payment option
        // must also be excluded here.
        return this != BUY_CANCEL;
    }

    public String getValue() {
        return value;
    }

    public ButtonMsg getButtonMsg() {
        return buttonMsg;
    }
}

package com.brabevia.game_bot.models.pay;

import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.utils.GsonUtils;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Locale;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class OrderCreateResult {

    /**
     * Field names use snake_case so they match the payment response keys during JSON mapping.
     */
    private String address;
    private String app_name;
    private String attach;
    private String cashier_qrcode;
    private String cashier_url;
    private String currency_rate;
    private String currency_type;
    private String expire_time;
    private String legal_tender_money;
    private String locale;
    private String order_money;
    private String order_no;
    private String order_timestamp;
    private String out_order_no;
    private String pay_money;
    private String pay_status;
    private String pay_type;

    /**
     * The attach field holds JSON that parses into AttachInfo, so both display builders depend on
     * it being well formed and present.
     */
    public AttachInfo toAttachInfo() {
        return GsonUtils.fromJson(AttachInfo.class, attach);
    }

    public String buildOrderDisplay(UserModel userModel, Locale locale) {
        final AttachInfo attachInfo = toAttachInfo();
        // The amount is shown twice: once from the attach data, formatted for the locale, and once
        // as the raw pay_money with a USDT suffix.
        return LanCode.ORDER_INFO.stringify(locale, getOut_order_no(), attachInfo.getFormattedMoney(locale) + " " + getApp_name(), userModel.getAtUserName(userModel.buildFullName()), pay_money + " USDT");
    }

    public String buildOrderToPayDisplay(Locale locale) {
        // Backticks make the address and amount show as inline code, which keeps them easy to copy
        // exactly.
        return LanCode.TOP_UP_NOTICE.stringify(locale, "@example_helpdesk", "`" + address + "`", "`" + pay_money + "`");
    }
}

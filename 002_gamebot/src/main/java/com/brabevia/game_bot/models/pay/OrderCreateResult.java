package com.brabevia.game_bot.models.pay;

import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.utils.GsonUtils;
import com.brabevia.game_bot.utils.LocaleUtil;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Locale;
import java.util.stream.Collectors;

import static com.brabevia.game_bot.utils.MarkdownV2EscapeUtil.escapeMarkdown;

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
        return LanCode.TOP_UP_NOTICE.stringify(locale, escapeMarkdown("@example_helpdesk"), "`" + address + "`", "`" + pay_money + "`");
    }

    /**
     * The same in the default language, as the pay screens show it.
     */
    public String buildOrderToPayDisplay() {
        return buildOrderToPayDisplay(LocaleUtil.getDefault());
    }

    /**
     * MarkdownV2 caption of a premium order once the user chose to pay it by USDT.
     */
    public String buildPremiumOrderGeneratedDisplay(UserModel userModel) {
        AttachInfo info = toAttachInfo();
        return String.format("✅ 订单已生成\n\n订单编号：`%s`\n开通用户：%s\n开通会员时长：%s 个月\n支付金额：`%s` USDT",
                out_order_no, escapeMarkdown(recipients(info, userModel)), info.getMonth(), pay_money);
    }

    /**
     * MarkdownV2 text of a premium purchase the balance cannot pay: the order to pay instead.
     */
    public String buildPremiumOrderInsufficientDisplay(UserModel userModel) {
        AttachInfo info = toAttachInfo();
        return String.format("⚠️ 余额不足，请使用 USDT 支付\n\n开通用户：%s\n开通会员时长：%s 个月\n支付金额：`%s` USDT\n当前订单号：`%s`\n\n👉 请选择支付方式：",
                escapeMarkdown(recipients(info, userModel)), info.getMonth(), pay_money, out_order_no);
    }

    /**
     * MarkdownV2 text of a stars purchase the balance cannot pay: the order to pay instead.
     */
    public String buildStarsOrderInsufficientDisplay(UserModel userModel) {
        AttachInfo info = toAttachInfo();
        return String.format("⚠️ 余额不足，请使用 USDT 支付\n\n充值用户：%s\n星星数量：%s 个\n支付金额：`%s` USDT\n当前订单号：`%s`\n\n👉 请选择支付方式：",
                escapeMarkdown(recipients(info, userModel)), info.getStarQuantity(), pay_money, out_order_no);
    }

    /**
     * The recipients' @names (kept without the @), one a line; the buyer's own when the order is for themselves.
     */
    private static String recipients(AttachInfo info, UserModel userModel) {
        return info.getUserNames() == null ? userModel.getAtUserName("") : info.getUserNames().stream().map(name -> "@" + name).collect(Collectors.joining("\n"));
    }
}

package com.brabevia.game_bot.models.pay;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 创建支付订单的请求参数
 */
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Data
public class CreateOrderModel {

    /**
     * 订单金额
     */
    private Double legal_tender_money;

    /**
     * 币种类型
     */
    private String currency_type;

    /**
     * 商户交易流水号
     */
    private String out_order_no;

    /**
     * 收款地址
     */
    private String address;

    /**
     * 支付结果推送的url
     */
    private String notify_url;

    /**
     * 支付成功之后的跳转地址
     */
    private String redirect;

    /**
     * 支付返回时带回的商家参数数据
     */
    private String attach;

    /**
     * 应用名称
     */
    private String app_name;

}

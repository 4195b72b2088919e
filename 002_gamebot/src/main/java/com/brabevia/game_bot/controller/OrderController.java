/*
 * Handles payment top-up orders under /order: it creates an order through the inherited
 * gamblePayService, pages a user's order history, and looks up a single order. Each result is
 * mapped from OrderModel to the OrderEntity view by convert. Creation asks the pay service for an
 * order, then reads it back through orderService by the returned out_order_no, so the response is
 * built from the stored model rather than the pay result. Failures in create and in single lookup
 * are logged and returned as failure responses carrying the exception message.
 */
package com.brabevia.game_bot.controller;

import com.brabevia.game_bot.controller.entity.OrderEntity;
import com.brabevia.game_bot.controller.entity.PageModel;
import com.brabevia.game_bot.controller.entity.ResponseModel;
import com.brabevia.game_bot.models.orders.OrderModel;
import com.brabevia.game_bot.models.orders.OrderState;
import com.brabevia.game_bot.models.pay.OrderCreateResult;
import com.brabevia.game_bot.utils.ListUtils;
import com.brabevia.game_bot.utils.MoneyUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "支付订单接口", description = "支付订单接口")
@RestController
@RequestMapping("/order")
public class OrderController extends BaseController {
    private static final Logger log = LoggerFactory.getLogger(OrderController.class);

    @Operation(summary = "创建支付订单", description = "创建支付订单")
    @PostMapping("/create/{userId}/{money}")
    public ResponseModel<OrderEntity> createOrder(
            @PathVariable("userId") Long userId,
            @PathVariable("money") String money) {
        try {
            // money stays a decimal string throughout and is compared as a decimal by MoneyUtils
            // before any order is created.
            if (MoneyUtils.isDecimalSmallThan(money, "0")) {
                return failRep("充值金额必须大于0");
            }
            OrderCreateResult order = gamblePayService.createOrder(money, userId);
            String outOrderNo = order.getOut_order_no();
            // If no stored order matches out_order_no, convert dereferences null and the resulting
            // exception is caught below as a failure response.
            OrderModel orderModel = orderService.queryByOrderId(outOrderNo);
            return successRep(convert(orderModel));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return failRep(e.getMessage());
        }
    }

    @Operation(summary = "查询支付历史订单", description = "查询支付历史订单")
    @GetMapping("/history/{userId}/{pageIndex}/{pageSize}")
    public ResponseModel<PageModel<OrderEntity>> pageQueryOrder(@PathVariable("userId") Long userId,
                                                                @PathVariable("pageIndex") int pageIndex,
                                                                @PathVariable("pageSize") int pageSize) {

        // Clamps as elsewhere: a pageIndex below 1 becomes 1, and a pageSize outside 1 to 100
        // becomes 10.
        if (pageIndex <= 0) pageIndex = 1;
        if (pageSize <= 0 || pageSize > 100) pageSize = 10;
        List<OrderModel> orderModels = orderService.queryHistory(userId, pageIndex, pageSize);
        int totalCount = orderService.totalHistoryCount(userId);
        // Each OrderModel on the page is mapped through convert before paging is applied to the
        // response.
        return successRep(PageModel.toPage(ListUtils.convert(orderModels, this::convert), totalCount, pageIndex, pageSize));
    }

    @Operation(summary = "查询支付订单", description = "查询支付订单")
    @GetMapping("/query/{userId}/{orderNo}")
    public ResponseModel<OrderEntity> queryOrder(@PathVariable("userId") Long userId, @PathVariable("orderNo") String orderNo) {
        try {
            OrderModel orderModel = orderService.queryByOrderId(orderNo);

            // An order owned by a different user is answered exactly like a missing one, with a
            // successful response and a null body.
            if (orderModel == null
                    || !orderModel.getUserId().equals(userId)) {
                return successRep(null);
            }

            return successRep(convert(orderModel));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return failRep(e.getMessage());
        }
    }

    /**
     * Copies the stored fields directly, turns state into display text, and takes the payment QR
     * code, address and app name from the model's OrderCreateResult.
     */
    private OrderEntity convert(OrderModel orderModel) {
        OrderEntity orderEntity = new OrderEntity();
        orderEntity.setOrderId(orderModel.getOrderId());
        orderEntity.setUserId(orderModel.getUserId());
        orderEntity.setModifyTime(orderModel.getModifyTime());
        orderEntity.setMoney(orderModel.getMoney());
        orderEntity.setCreateTime(orderModel.getCreateTime());
        orderEntity.setState(toDisplayName(orderModel.getState()));
        OrderCreateResult orderCreateResult = orderModel.toOrderCreateResult();
        orderEntity.setPayImageUrl(orderCreateResult.getCashier_qrcode());
        orderEntity.setPayAddress(orderCreateResult.getAddress());
        orderEntity.setOrderName(orderCreateResult.getApp_name());
        return orderEntity;
    }

    /**
     * FINISHED maps to the completed label, TIMEOUT to the timeout label, and any other state,
     * including null, to the not-completed label.
     */
    private String toDisplayName(OrderState state) {
        if (state == OrderState.FINISHED) {
            return "已完成";
        } else if (state == OrderState.TIMEOUT) {
            return "超时";
        }

        return "未完成";
    }
}

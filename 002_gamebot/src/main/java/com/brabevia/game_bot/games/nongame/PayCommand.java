package com.brabevia.game_bot.games.nongame;

import com.brabevia.game_bot.games.PrivateOnlyGame;
import com.brabevia.game_bot.service.ActionService;
import com.brabevia.game_bot.service.OrderService;
import com.brabevia.game_bot.service.PayService;
import com.brabevia.game_bot.service.PreOrderService;
import com.brabevia.game_bot.service.PremiumReqService;
import com.brabevia.game_bot.service.PremiumService;
import com.brabevia.game_bot.service.TonService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;

/**
 * The private pay screens (/premium, /stars, /recharge): the services they pay and deliver through.
 * The input steps (ActionService) call back into these commands, so that one is injected lazily.
 */
public abstract class PayCommand extends PrivateOnlyGame {

    @Autowired
    protected PremiumService premiumService;

    @Autowired
    protected PayService payService;

    @Autowired
    protected OrderService orderService;

    /**
     * Lazy, because ActionService calls back into these commands; Spring resolves the proxy on
     * first use, which breaks the creation cycle.
     */
    @Autowired
    @Lazy
    protected ActionService actionService;

    @Autowired
    protected PreOrderService preOrderService;

    @Autowired
    protected PremiumReqService premiumReqService;

    @Autowired
    protected TonService tonService;

    /**
     * Shown when the user has no Telegram username, which these screens rely on.
     */
    protected String hintNoSet = "⚠️请先在 Telegram 设置中设置用户名！";
}

/*
 * Servlet filter that guards request URIs starting with the listed prefixes whenever the
 * should_auth_check setting reads "true". For such requests it reads the Telegram initData header,
 * parses the user from it, and answers 403 for blacklisted users. Users on the skip-validation
 * list pass without a signature check, and everyone else must pass TelegramAuthVerifier with the
 * bot token or gets 401. Every user who passes goes through initUserCash, which registers them
 * through UserService and gives a newly created user a configured starting balance. Anything not
 * rejected continues down the chain.
 */
package com.brabevia.game_bot.filter;

import com.brabevia.game_bot.models.AccountModel;
import com.brabevia.game_bot.service.AccountService;
import com.brabevia.game_bot.service.SysConfigService;
import com.brabevia.game_bot.service.UserService;
import com.brabevia.game_bot.utils.MoneyUtils;
import com.brabevia.game_bot.utils.TelegramAuthVerifier;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.User;

@Component
public  class  TelegramAuthFilter implements Filter {
    private static final Logger log = LoggerFactory.getLogger(TelegramAuthFilter.class);

    @Value("${bot.gamble.token}")
    private String botToken;

    /**
     * Only used as the default for the should_auth_check config lookup; checks run only when the
     * resulting value equals "true", ignoring case.
     */
    @Value("${bot.gamble.auth.check}")
    private String authCheck;


    @Autowired
    private UserService userService;

    @Autowired
    private AccountService accountService;

    @Autowired
    private SysConfigService configService;


    /**
     * Matched with startsWith, so "/dice/roll" is covered, and so is any longer path such as
     * "/users" or "/orders".
     */
    private static final List<String> PROTECTED_PATHS = List.of(
            "/dice",
            "/user",
            "/account",
            "/address",
            "/order"
    );

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest httpReq = (HttpServletRequest) request;
        HttpServletResponse httpRes = (HttpServletResponse) response;
        String path = httpReq.getRequestURI();
        // 判断是否需要鉴权
        boolean needCheck = PROTECTED_PATHS.stream().anyMatch(path::startsWith);
        // Read from SysConfigService on every request, so auth checking can be switched without
        // changing the property.
        String realAuthCheck = configService.getStringValue("should_auth_check",this.authCheck);
        if ("true".equalsIgnoreCase(realAuthCheck) &&  needCheck) {
            String initData = httpReq.getHeader("initData");
            if (initData == null || initData.isEmpty()) {
                httpRes.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                httpRes.getWriter().write("Missing initData header");
                return;
            }
            // userInfo may be null; in that case the blacklist and skip-list checks are bypassed
            // and the request falls through to signature verification.
            User userInfo = TelegramAuthVerifier.toUserInfo(initData);
            /**
              验证条件判断流程：

                从 initData 中取出user_info
              ↓
            检查user是否在黑名单
              ↘（在黑名单）→ 请求直接 403，不进后续逻辑
              ↓（不在黑名单）
            检查user是否免验证规则白名单
              ↘（在免验证白名单）→ 直接放行，不进后续验证逻辑
              ↓（不在白名单 → 执行验证逻辑）
            验证 init data
              ↘（验证失败）→ 401
              ↓（验证成功） → 正常流程
            */
            if (userInfo != null &&  configService.isUserInBlackList(userInfo.getId())) {
                log.error("user is forbidden");
                httpRes.setStatus(HttpServletResponse.SC_FORBIDDEN);
                httpRes.getWriter().write("User is forbidden");
                return;
            } else {
                if (userInfo != null && configService.isUserInSkipValidateList(userInfo.getId())) {
                    initUserCash(userInfo);
                } else {
                    // Runs for every user not on the skip list, including requests whose user
                    // could not be parsed.
                    boolean valid = TelegramAuthVerifier.verifyInitData(initData, botToken);
                    /**
                     *  initData 放在 header 里，取出进行验证
                     */
                    if (!valid) {
                        log.error("init data is invalid");
                        httpRes.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                        httpRes.getWriter().write("Invalid Telegram signature");
                        return;
                    } else {
                        // A null userInfo that still passed verification is let through without
                        // any account setup, because initUserCash ignores null.
                        initUserCash(userInfo);
                    }
                }
            }
        }
        // Reached when checking is off, the path is unprotected, or the user passed the blacklist
        // and validation steps.
        chain.doFilter(request, response);
    }


    /**
     * 初始化用户体验金
     * @param userInfo 用户信息
     */
    public void initUserCash(User userInfo) {
        // 初始化用户账户金额
        if (userInfo != null) {
            // The starting balance is granted only when initUser reports a newly created user, so
            // returning users are never credited again.
            boolean isNewUser = userService.initUser(userInfo);
            if (isNewUser) {
                AccountModel accountModel = accountService.queryAccount(userInfo.getId());
                if (accountModel != null) {
                    String oldCash = accountModel.getCash();
                    // Falls back to "2" when no INIT_USER_CASH value is supplied. For example, an
                    // existing cash of "0" becomes the sum of "0" and "2".
                    String initUserCash = configService.getStringValue("INIT_USER_CASH","2");
                    String newCash = MoneyUtils.addDecimal(oldCash,initUserCash);
                    // Both the new and the previous cash are passed to the update; a false result
                    // only skips the log line and is not retried.
                    boolean updateIsOk = accountService.updateAccount(userInfo.getId(),newCash, oldCash);
                    if (updateIsOk) {
                        log.info("init user cash is {}, user id = {}", newCash,userInfo.getId());
                    }
                }
            }
        }
    }



}

/*
 * Exposes a single POST endpoint, /user/init/, that reads a Telegram User from the JSON body,
 * passes it to userService.initUser and returns that boolean; any exception is logged and turned
 * into a failure response carrying its message.
 */
package com.brabevia.game_bot.controller;

import com.brabevia.game_bot.controller.entity.ResponseModel;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.telegram.telegrambots.meta.api.objects.User;

@Tag(name = "用户接口", description = "用户信息")
@RestController
@RequestMapping("/user")
public class UserController extends BaseController {
    private static final Logger log = LoggerFactory.getLogger(UserController.class);

    @Operation(summary = "初始化用户信息", description = "初始化用户信息")
    @PostMapping("/init/")
    public ResponseModel<Boolean> init(@RequestBody User user) {
        try {
            // A false result from initUser is still wrapped as a successful response, so callers
            // can tell a false return apart from a thrown error only by the payload.
            boolean success = userService.initUser(user);
            return successRep(success);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return failRep(e.getMessage());
        }
    }
}

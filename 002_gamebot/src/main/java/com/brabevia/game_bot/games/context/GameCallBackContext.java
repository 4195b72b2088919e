/*
 * Holds the per-callback state, built with Lombok's builder: the chosen and real bet values, the
 * game and user, callback identifiers, and the earlier message and chat ids.
 */
package com.brabevia.game_bot.games.context;

import com.brabevia.game_bot.models.GameModel;
import com.brabevia.game_bot.models.UserModel;
import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class GameCallBackContext {
    private String realBetValue;
    private String chooseValue;
    //游戏信息
    private GameModel gameModel;
    //当前用户信息
    private UserModel userModel;
    private String callbackDataId;
    private String callbackCmd;
    private String uuid;
    //之前的消息id
    private Integer messageId;
    //聊天室id
    private Long chatId;
}

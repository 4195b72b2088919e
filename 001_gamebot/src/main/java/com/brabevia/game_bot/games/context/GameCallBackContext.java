/*
 * Lombok generates the accessors, equals/hashCode and a builder, so one game callback's state
 * travels as one value: bet, chosen option, game and user models, message and chat identifiers,
 * locale and a payload of type T that each game chooses.
 */
package com.brabevia.game_bot.games.context;

import com.brabevia.game_bot.models.GameModel;
import com.brabevia.game_bot.models.UserModel;

import java.util.Locale;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class GameCallBackContext<T> {

    /**
     * 本轮真实赌注
     */
    private String realBetValue;
    /**
     * 本轮选项
     */
    private String chooseValue;
    /**
     * 游戏信息
     */
    private GameModel gameModel;
    /**
     * 用户信息
     */
    private UserModel userModel;
    /**
     * 缓存id
     */
    private String callbackDataId;
    private String callbackCmd;
    private String uuid;
    private Integer messageId;
    private Long chatId;
    /**
     * 语言
     */
    private Locale locale;
    /**
     * 附加数据
     */
    private T extraData;

}

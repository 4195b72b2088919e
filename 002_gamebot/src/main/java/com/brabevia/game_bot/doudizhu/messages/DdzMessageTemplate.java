/*
 * Chat texts the bot sends for Doudizhu tables, kept as string constants. Those without
 * placeholders are sent as they are. The rest are format strings whose %s and %d slots the caller
 * fills in the order they appear, so changing a template's slots means changing every call that
 * formats it.
 */
package com.brabevia.game_bot.doudizhu.messages;

public class DdzMessageTemplate {
    public static final String CREATE_SUCCESS = "游戏创建成功，等待玩家加入游（5分钟内有效）";
    /**
     * Arguments in order: player list, current count, players still needed; with one player seated
     * the two numbers are 1 and 2. Each \s is a space that stops the text block from stripping
     * trailing whitespace.
     */
    public static final String DDZ_WAIT_TEMPLATE = """
            🎉 欢迎来到【斗地主】 🎉
            
            🃏 游戏玩家加入中... 🃏
            
            👥 玩家列表：
            %s
            
            ⏳ 当前人数：%d / 3 \s
            📌 还差 %d 位玩家即可开始游戏，请耐心等待~
            """;

    /**
     * The count is fixed at 3 / 3, so only the player list is filled in.
     */
    public static final String DDZ_WAIT_COMPLETE_TEMPLATE = """
            🎉 欢迎来到【斗地主】 🎉
            
            🃏 游戏即将开始！ 🃏
            
            👥 玩家列表：
            %s
            
            ✅ 当前人数：3 / 3 \s
            🚀 人员已到齐，点击【开始叫分】进入游戏！
            """;

    /**
     * The closing quotes sit on the last line, which leaves no newline after the player list.
     */
    public static final String DDZ_CALL_TEMPLATE = """
            🃏 【斗地主 - 叫分阶段】 🃏
            
            👥 玩家列表：
            %s""";

    /**
     * Thirteen slots in order: base score, landlord, three per seat for three seats ending in
     * remaining cards, then whose turn it is and the cards played.
     */
    public static final String DDZ_PLAY_TEMPLATE = """
            \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500 \u2660\ufe0f 斗地主对局开始 \u2663\ufe0f \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500
            💰 底分：%s\s
            👑 地主：%s \s
            
            🧾 玩家座位：
            \ufe0f\u20e3 👤 (%s): %s\u3000🂡 剩余牌数：%s \s
            \ufe0f\u20e3 👤 (%s): %s\u3000🂢 剩余牌数：%s \s
            \ufe0f\u20e3 👤 (%s): %s  🂣 剩余牌数：%s \s
            
            
            🔔 当前出牌：%s \s
            🎯 出牌区域：[ %s ]
            
            """;

    public static final String DUP_JOIN_IN_GAME = "您以加入游戏，不能重复进入";

    public static final String MOST_THREE_IN_GAME = "加入的玩家人数已满";

    public static final String CREATE_DUPLICATE = "您已创建游戏，不能重复创建";

    public static final String ALREADY_IN_GAME = "您正在进行游戏，不能创建";

    public static final String CAN_NOT_GAME_OVER = "您尚未加入任何一局游戏，或您所在的棋局由于超过5分钟无人操作，已被销毁";

    /**
     * The %s is the anchor's link target; it renders as a link only when the message is sent with
     * HTML parsing.
     */
    public static final String NO_ONE_CREATE_GAME = "无人创建游戏，请使用 <a href=\"%s\">/create_cf</a> 命令创建游戏";

    public static final String CHOOSE_ONE_FROM_BELOW = "请从下面等待玩家中选择一个开始游戏（按钮 20s 内有效）";
    public static final String NOT_YOUR_BUSINESS = "雨女无瓜";
    /**
     * The %s is the hand, which the \r\n puts on its own line.
     */
    public static final String YOUR_HANDS = "您当前的手牌为：\r\n%s";
    public static final String CALLING_BET_CANT_START_GAME = "当前还有玩家正在叫分，待叫分结束后即可开始游戏";
    public static final String NO_ONE_BET_GAME_END = "无人跟注，游戏结束";
    public static final String LROD_HAS_CHOOSEN_START_GAME_NOW = "地主已经选出，请开始游戏";
    public static final String NOT_YOUR_TURN_TO_CALL = "还未到您叫分，请耐心等待";
    public static final String CALL_BET_AT_LEAST_CURRENT_MAX = "叫分至少需要大于当前最大叫分";
    public static final String NOT_ENOUGH_PARTICIPANT = "玩家人数还未凑齐，暂时无法开启";
    public static final String NOT_ENOUGH_SCORE = "玩家 【%s】 分数太低，暂时无法开启游戏";
    public static final String HURRY_UP = "@%s 快点吧，等得我花都谢了";
    public static final String COLOR_CHANGE_SUCCESS = "棋盘颜色切换成功";
    public static final String CANT_PLAY_WHIT_YOURSELF = "禁止自娱自乐";
    public static final String ITEM_EXPIRED = "选项已过期";
    public static final String GAME_NOT_EXISTS = "当前对局游戏不存在";
    public static final String NOT_VALID_STEP = "落子不合法";
    public static final String NOT_IN_ANY_GAME = "您尚未加入任何一局游戏，或您所在的棋局由于超过5分钟无人操作，已被销毁";
    public static final String UNDO_HINT_INFO = "%s 对手触发了悔棋指令，是否允许(按钮 20s 内有效，超时默认不允许)";
    public static final String NOT_YOUR_TURN = "当前为对手回合";

    public static final String RETRY = "请重试";
    public static final String CONFIRM_END_GAME = "确定结束游戏? （按钮 20s 内有效）";
    public static final String CALL_IT_EVEN = "%s 对手触发了求和指令，是否允许(按钮 20s 内有效，超时默认不允许)";
    public static final String BEFORE_CHOOSE_COLOR = "@%s 游戏即将开始，请加入者选择想持有的棋子颜色（黑棋先手，按钮 20s 内有效）";
    public static final String JOIN_GAME_SUCCESS = "成功加入游戏";
    public static final String EXIT_GAME_SUCCESS = "成功退出游戏";
}

/*
 * Collects the fixed reply texts for the chess-flip game. Constants containing %s are format
 * patterns that need their argument filled in, for example with String.format, before they are
 * sent.
 */
package com.brabevia.game_bot.chessflip.messages;

/**
 * 游戏模板常量
 */
public class ChessFlipMessageTemplate {
    public static final String CREATE_SUCCESS = "游戏创建成功，等待玩家加入游（5分钟内有效）";
    public static final String CREATE_DUPLICATE = "您已创建游戏，不能重复创建";
    public static final String ALREADY_IN_GAME = "您正在进行游戏，不能创建";
    public static final String CAN_NOT_GAME_OVER = "您尚未加入任何一局游戏，或您所在的棋局由于超过5分钟无人操作，已被销毁";
    /**
     * The %s sits inside a quoted href attribute, so the argument is a link target. The text
     * becomes a clickable link only where the message is treated as HTML.
     */
    public static final String NO_ONE_CREATE_GAME = "无人创建游戏，请使用 <a href=\"%s\">/create_cf</a> 命令创建游戏";
    public static final String CHOOSE_ONE_FROM_BELOW = "请从下面等待玩家中选择一个开始游戏（按钮 20s 内有效）";
    public static final String NOT_YOUR_BUSINESS = "雨女无瓜";
    /**
     * The %s follows an @ sign, so the argument is the name that gets mentioned.
     */
    public static final String HURRY_UP = "@%s 快点吧，等得我花都谢了";
    public static final String COLOR_CHANGE_SUCCESS = "棋盘颜色切换成功";
    public static final String CANT_PLAY_WHIT_YOURSELF = "禁止自娱自乐";
    public static final String ITEM_EXPIRED = "选项已过期";
    public static final String GAME_NOT_EXISTS = "当前对局游戏不存在";
    public static final String NOT_VALID_STEP = "落子不合法";
    /**
     * Same wording as CAN_NOT_GAME_OVER.
     */
    public static final String NOT_IN_ANY_GAME = "您尚未加入任何一局游戏，或您所在的棋局由于超过5分钟无人操作，已被销毁";
    /**
     * Takes one %s argument, which is placed before the opponent's request.
     */
    public static final String UNDO_HINT_INFO = "%s 对手触发了悔棋指令，是否允许(按钮 20s 内有效，超时默认不允许)";
    public static final String NOT_YOUR_TURN = "当前为对手回合";
    public static final String RETRY = "请重试";
    public static final String CONFIRM_END_GAME = "确定结束游戏? （按钮 20s 内有效）";
    public static final String CALL_IT_EVEN = "%s 对手触发了求和指令，是否允许(按钮 20s 内有效，超时默认不允许)";
    public static final String BEFORE_CHOOSE_COLOR = "@%s 游戏即将开始，请加入者选择想持有的棋子颜色（黑棋先手，按钮 20s 内有效）";
}

/*
 * Holds the user-facing reply texts of the game bot as string constants, mostly Chinese, grouped
 * loosely by game or feature. Many contain %s placeholders and are meant to be filled positionally
 * with String.format, so the argument order at each call must match the order of the placeholders.
 * Several embed HTML tags such as b, del and a href, so they only render as intended when the
 * message is sent with HTML parsing. String.format inserts values raw, so a stray angle bracket or
 * ampersand in a substituted name becomes part of that markup.
 */
package com.brabevia.game_bot.constants;

/**
 * The class has only public static final fields and no methods, so it is used purely as a
 * namespace for compile-time String constants.
 */
public class TextTemplate {
    /**
     * Constants without placeholders, like these first ones, are complete replies that can be sent
     * as they stand.
     */
    public static final String THREE_SIX_REVERT_SUCCESS = "撤销成功";
    public static final String THREE_SIX_REVERT_FAILED = "撤销失败，请重试";
    public static final String JOIN_SUCCESS = "加入成功";
    public static final String JOIN_FAILED = "加入失败";
    public static final String TOO_MANY_PEOPLE_JOIN = "参与人数已达上限";
    public static final String DUPLICATE_JOIN = "您已参与游戏，请勿重复加入";
    /**
     * Takes one argument, the refunded amount, which lands right after the dollar sign; formatting
     * with "25" gives "...退回 $25 至您的存款...".
     */
    public static final String REVERT_UNFINISHED_GAME = "您之前参与的游戏存在未结算的场次，现已退回 $%s 至您的存款，可通过私聊 /qk 命令提取";
    public static final String RED_PACK_ALL_BEEN_TOKEN = "红包已经被抢完";
    /**
     * The 150-second lock period is literal text, not a placeholder, so changing the figure means
     * editing this string.
     */
    public static final String START_GAME_RESTRICTED = "sorry！\n本次开局受限！\n上一局游戏结束或150秒后解锁";

    public static final String REVERT_RED_PACK = "您之前派发的红包未抢完，现已退回 $%s 至您的存款，可通过私聊 /qk 命令提取";

    public static final String IS_UPDATING = "【%s】正在升级中，敬请期待！！！";
    /**
     * The first %s goes inside the 【】 brackets and the second inside the href attribute, so
     * swapping the arguments would break the link.
     */
    public static final String SPECIFIC_CHAT_ID_VALID = "【%s】当前仅对特定群组开放，<a href=\"%s\">欢迎进群试玩！！！</a>";
    public static final String COMMAND_SPECIFIC_CHAT_ID_VALID = "该功能当前仅对特定群组开放，<a href=\"%s\">欢迎进群试玩！！！</a>";
    public static final String GAME_SPECIFIC_CHAT_ID_VALID = "该游戏当前仅对特定群组开放，<a href=\"%s\">可联系作者解除限制(%s)！！！</a>";
    /**
     * Takes three arguments in order: the href of the bot link, the href of the contact link, and
     * the label shown in parentheses.
     */
    public static final String GAME_SHOULD_PULL_GAME_BOT_IN_GROUP = "该游戏暂时仅在指定群组中可用～请先将<a href=\"%s\">游戏机器人</a>添加进群，并授予管理员权限即可解除限制！如有疑问欢迎<a href=\"%s\">联系作者（%s）</a>～";
    public static final String GAME_SHOULD_SET_GAME_BOT_ADMIN_IN_GROUP = "请将<a href=\"%s\">游戏机器人</a>授予管理员权限即可解除限制！如有疑问欢迎<a href=\"%s\">联系作者（%s）</a>～";
    public static final String COMMAND_UPDATING = "该功能正在升级中，敬请期待！！！";
    public static final String GAME_PRE_BEGIN_TEMPLATE = "<b>游戏选择中...</b>";
    /**
     * Takes three arguments; the WITH_RULE variant below is identical except for a fourth %s
     * appended on its own line.
     */
    public static final String GAME_BEGIN_TEMPLATE = "<b>『%s』</b> 正在投注\n%s\n[推送] %s";
    public static final String GAME_BEGIN_TEMPLATE_WITH_RULE = "<b>『%s』</b> 正在投注\n%s\n[推送] %s\n%s";
    public static final String GAME_BEGIN_TEMPLATE_V2 = "<b>『%s』</b> 正在加入中\n%s\n[推送] %s";
    /**
     * The del tag renders the abort notice struck through; the second %s is the player count
     * placed before 人.
     */
    public static final String GAME_ABORT_TEMPLATE = "<b>『%s』</b> <del>玩家人数不足%s人，本局结束</del>\n[推送] %s";
    public static final String GAME_NOE_ENOUGH_PEOPLE_PARTICIPATE = "玩家不足%s人, %s秒后游戏结算";
    public static final String GAME_NOE_ENOUGH_PEOPLE_REVERT_MONEY = "本场因玩家不足%s人无法开始，现已退回$%s\n欢迎下次参加";
    public static final String GAME_NOE_ENOUGH_PEOPLE = "本场因玩家不足%s人无法开始\n欢迎下次参加";
    /**
     * Takes four arguments: amount granted, new total balance, and the period text that completes
     * 每...可再次点签到领取.
     */
    public static final String SIGN_MONEY_SUCCESS = "签到成功\n系统赠送了您：$%s\n当前总余额：$%s\n梭哈一时爽，请理性游戏~\n每%s可再次点签到领取";
    public static final String SIGN_TIME_LIMIT = "%s内限定签到一次";
    public static final String SIGN_FAILED = "签到领取失败，请重试";
    public static final String SIGN_ON_ENOUGH_MONEY = "您当前的资金充足，不可签到";

    public static final String GAME_FINISHED = "游戏已经结束";
    public static final String BET_FAILED = "下注失败，请重试";
    /**
     * The second %s follows a blank line and carries the whole winner list, which can be built
     * from SUB_CONGRATULATIONS lines.
     */
    public static final String CONGRATULATIONS = "🎉🎉🎉祝贺本场『%s』 大赢家\n\n%s";
    public static final String CONGRATULATIONS_V2 = "🎉🎉🎉祝贺本场『%s』 彩金获得者(连胜5场)\n\n%s";
    /**
     * Takes four arguments, with the last one placed after +$; for example the fourth argument 80
     * ends the line with "赢 +$80".
     */
    public static final String SUB_CONGRATULATIONS = "【%s】%s %s：赢 +$%s";
    public static final String SUB_CONGRATULATIONS_V2 = "【%s】%s %s：彩金 +$%s";
    /**
     * Ends with a trailing newline, and the 6-second wait is literal text rather than a
     * placeholder.
     */
    public static final String BET_SUCCESS = "下注成功\n您当前下注总额：\n$%s\n请在无人跟注6s后点击开始游戏！\n";
    public static final String NO_ONE_BETS = "目前没有用户下注，请等待用户下注后开始";
    public static final String NO_ONE_JOINS = "目前没有用户参与，请等待用户参与后开始";
    public static final String WAIT_FOR_EVERYONE = "所有用户无操作6s后才能开始游戏";
    public static final String START_FAILED = "游戏开始失败，请重试";
    /**
     * Takes six arguments in this order: title, value in parentheses, player list, history count,
     * history lines, push text; the WITH_RULE variant adds a seventh at the end.
     */
    public static final String PLAY_TEMPLATE = "<b>『%s』</b> 选择中(%s)\n\n玩家列表：\n%s\n最近%s场历史：\n%s\n\n[推送] %s";
    public static final String PLAY_TEMPLATE_WITH_RULE = "<b>『%s』</b> 选择中(%s)\n\n玩家列表：\n%s\n最近%s场历史：\n%s\n\n[推送] %s\n%s";

    /**
     * Takes seven arguments: title, remaining seconds, stage, shared cards, pool amount, current
     * stage maximum stake, player list; unlike PLAY_TEMPLATE it has no push line.
     */
    public static final String DZ_PLAY_TEMPLATE = "<b>『%s』</b> 对局中(剩余时间 %s s)\n\n当前阶段：\n<b>%s</b>\n\n公共牌：\n<b>%s</b>\n\n奖金池：\n<b>$%s</b>\n\n当前阶段最大押注金额：\n$%s\n\n玩家列表：\n%s\n";

    public static final String DZ_PLAY_END_TEMPLATE = "<b>『%s』</b> 本场结算\n\n当前阶段：\n<b>%s</b>\n\n公共牌：\n<b>%s</b>\n\n奖金池：\n<b>$%s</b>\n\n玩家列表：\n%s\n\n[推送] %s";

    /**
     * Same as PLAY_TEMPLATE except that an extra block is inserted as the third argument, shifting
     * every later argument by one position.
     */
    public static final String PLAY_TEMPLATE_WITH_HOSTS = "<b>『%s』</b> 选择中(%s)\n\n%s\n\n玩家列表：\n%s\n最近%s场历史：\n%s\n\n[推送] %s";
    public static final String PLAY_TEMPLATE_WITH_HOSTS_WITH_RULE = "<b>『%s』</b> 选择中(%s)\n\n%s\n\n玩家列表：\n%s\n最近%s场历史：\n%s\n\n[推送] %s\n%s";
    public static final String ONLY_PLAYER_PLAY_TEMPLATE = "<b>『%s』</b> 等待结算(%s)\n\n玩家列表：\n%s\n[推送] %s";
    public static final String GAME_NOT_RUN = "游戏未开始";
    public static final String ONLY_CHOOSE_THREE = "选择最多只能更改3次，此次更改失败";
    /**
     * The limit is a placeholder here, while ONLY_CHOOSE_THREE and ONLY_CHOOSE_FIVE hard-code 3
     * and 5.
     */
    public static final String ONLY_CHOOSE_LIMIT = "选择最多只能更改%s次，此次更改失败";
    public static final String ONLY_CHOOSE_FIVE = "选择最多只能更改5次，此次更改失败";
    public static final String CHOOSE_FAILED = "选择失败，请重试";
    public static final String ALREADY_END = "选择阶段已经结束，请尽快结算本局游戏";
    public static final String NOT_IN_GAME = "您未参与到该游戏中，请先押注后再操作";
    public static final String BOT_NOT_IN_GAME = "庄家未参与到该游戏中，请重启游戏后再操作";
    public static final String BOT_CHOOSE_WRONG = "庄家手牌异常，请联系管理员";
    public static final String BUTTON_NOT_EXISTS = "当前按键不支持，请重试";
    public static final String WAIT_FOR_EVERYONE_TO_END = "所有用户无操作6s后才能结算游戏";
    public static final String WAIT_FOR_EVERY_TO_END = "当前没有用户做出选择，请等待用户选择或者选择阶段结束后结束游戏";
    public static final String END_FAILED = "游戏结算失败，请重试";

    public static final String FQ_CHOOSE_HINT = "结算时，若压中目标动物，将根据您选择动物的数量按比例结算奖励";
    public static final String SGJ_CHOOSE_HINT = "结算时，若压中目标水果，将根据您选择水果的数量按比例结算奖励";

    public static final String FQ_DUPLICATE_CHOOSE = "该动物已经被选择过了";
    public static final String SGJ_TEN_TIMES_CHOOSE = "最多押注10次，此次押注失败";


    public static final String MLYXX_OVER_CHOOSE = "最多只能选择3个";


    public static final String ZJH_DUP_CHOOSE = "加注次数超过2次，不允许再加注";
    public static final String ZJH_CASH_NOT_ENOUGH = "加注余额不足";
    public static final String ZJH_CASH_RE_BET_SUCCESS = "加注成功，当前押注总额为$%s";
    public static final String ZJH_CHECK_CARDS = "您当前炸金花的底牌为：%s\n押注金额为$%s";
    public static final String ZJH_THREE_CARDS_MOST_SUCCESS = "手牌已满3张";
    public static final String ZJH_GOT_NEW_CARD_SUCCESS = "获得手牌: %s";

    public static final String HAVE_STOP_CARD_SUCCESS = "您已停牌，当前手牌无法再次获得新的手牌";

    public static final String HAVE_FORMED_CARD_SUCCESS = "您已成牌，当前手牌无法再次获得新的手牌";

    public static final String HAVE_DOUBLED_BET_SUCCESS = "您已加倍，请勿重复加倍";

    public static final String HAVE_STOP_CARD_CANT_PROTECT = "无法执行保险操作";

    public static final String HAVE_PROTECT_CARD = "您已保牌";


    /**
     * The TWENTY_ONE constants below are fixed texts except the WANT_SUCCESS one, which takes the
     * card text.
     */
    public static final String TWENTY_ONE_DOUBLE_RULE = "当前手中只有2张牌时才可加倍";

    public static final String TWENTY_ONE_STOP_CANT_SPLIT = "玩家已经停牌，无法切牌";

    public static final String TWENTY_ONE_SPLIT_MONEY_NOT_ENOUGH = "余额不足，无法切牌";

    public static final String TWENTY_ONE_CURRENT_CANT_SPLIT = "玩家当前手牌无法进行切牌操作";

    public static final String TWENTY_ONE_CANT_PROTECT = "庄家手牌非A，无法保牌";

    public static final String TWENTY_ONE_FIVE_CARD_MOST = "最多只能有5张牌";

    public static final String JSDZ_WAIT_EVERY_ONE_TO_STOP = "游戏结束前，需等待所有玩家成牌";

    public static final String TWENTY_ONE_WAIT_EVERY_ONE_TO_STOP = "游戏结束前，需等待所有玩家停牌";

    public static final String TWENTY_ONE_PROTECT_MONEY_NOT_ENOUGH = "余额不足，无法保牌";

    public static final String JSDZ_DOUBLE_MONEY_NOT_ENOUGH = "余额不足，无法加倍";

    /**
     * Same text as JSDZ_DOUBLE_MONEY_NOT_ENOUGH; these are separate constants, so editing one
     * leaves the other unchanged.
     */
    public static final String TWENTY_ONE_DOUBLE_MONEY_NOT_ENOUGH = "余额不足，无法加倍";

    /**
     * Identical text also appears in ZJH_GOT_NEW_CARD_SUCCESS and TB_NN_WANT_SUCCESS, each kept as
     * its own constant.
     */
    public static final String TWENTY_ONE_WANT_SUCCESS = "获得手牌: %s";

    public static final String TWENTY_ONE_WANT_FAILED = "要牌失败";

    public static final String JSDZ_DOUBLE_SUCCESS = "加倍成功";

    public static final String TWENTY_ONE_DOUBLE_SUCCESS = "加倍成功";

    public static final String TWENTY_ONE_SPLIT_SUCCESS = "切牌成功";

    public static final String TWENTY_ONE_DOUBLE_FAILED = "加倍失败";

    public static final String TWENTY_ONE_PROTECT_SUCCESS = "保牌成功";

    public static final String TWENTY_ONE_PROTECT_FAILED = "保牌失败";

    public static final String STOP_CARD_FAILED = "停牌失败，请重试";
    public static final String SG_WAIT_EVERY_ONE_TO_STOP = "请等待所有玩家拿够三张手牌，或游戏结束后进行结算";

    public static final String SG_THREE_CARDS_TAKE = "三张牌已拿完，请等待结算";

    public static final String SG_WANT_SUCCESS = "您获得新手牌: %s";

    public static final String SG_WANT_FAILED = "要牌失败, 请重试";
    
    public static final String SDB_WANT_FAILED = "要牌失败, 请重试";

    public static final String SDB_ALREADY_STOP = "您已停牌无法，获取新的手牌";


    public static final String SDB_STOP_SUCCESS = "停牌完成，请稍后结算游戏";

    public static final String SDB_STOP_FAILED = "停牌失败，请重试";

    public static final String SDB_WANT_SUCCESS = "您获得新手牌: %s";

    public static final String SDB_WAIT_EVERY_ONE_TO_STOP = "请等待所有玩家停牌，或游戏结束后进行结算";

    public static final String TB_NN_BUTTON_EXCEPTION = "通比牛牛按键异常";

    public static final String TB_NN_CARD_MOST = "五张牌已拿完，等待结算";
    public static final String TB_NN_WANT_FAILED = "要牌失败";

    public static final String TB_NN_WANT_SUCCESS = "获得手牌: %s";

    public static final String TB_NN_WAIT_EVERY_ONE_TO_STOP = "请等待所有用户拿够五张牌，或游戏结束后进行结算";

    /**
     * The two literals are joined at compile time into one constant with a single %s, the total
     * extra amount to pay.
     */
    public static final String DZ_CASH_NOT_ENOUGH = "当前余额不足，请查看余额后再选择加注金额\n" + "本次追加押注金额总共需要支付$%s";

    /**
     * Takes three amounts: new total stake, amount actually added now, stake for the current
     * stage; for example 300, 100, 200 fill them in that order.
     */
    public static final String DZ_CASH_RE_BET_SUCCESS = "加注成功，当前押注总额为：$%s\n本次实际追加金额为：$%s\n当前阶段押注金额为：$%s";

    public static final String DZ_UNABLE_TO_PASS = "本轮已有玩家押注，无法过牌，可选择跟注，加注或弃牌";

    public static final String DZ_CASH_FOLLOW_BET_SUCCESS = "跟注成功，当前押注总额为$%s\n本次实际追加金额为$%s\n当前阶段押注金额为$%s";

    public static final String DZ_CHECK_CARDS = "您当前德州扑克的底牌为：%s";

    public static final String DZ_NOT_YOUR_TURN = "当前还未轮到您进行押注，请耐心等待";

    public static final String DZ_IN_SHOWDOWN_STAGE_CANT_CHOOSE = "当前为摊牌阶段，请尽快结算游戏";

    public static final String DZ_NO_ONE_BET_NOW_THIS_TURN = "本轮无人押注，可选择：【过牌】 或 【加注】";

    /**
     * The single %s is the number of seconds before the message is deleted; the one-minute timeout
     * inside the bold text is literal.
     */
    public static final String DZ_PLEASE_BET = "当前由您进行选择，请结合您的手牌合理选择 (该消息 %s s后删除)：\n<b>【跟注】 【过牌】 【加注】 或 【弃牌】，注意：超时1分钟未操作将视为自动放弃</b>";
    // 自动放弃命令执行
    public static final String DZ_AUTO_GIVE_UP = "由于您长时间未进行<b>【跟注】 【过牌】 或 【加注】</b>操作，系统自动将你的操作判定为弃牌 (该消息 %s s后删除)";

    /**
     * Like DZ_PLEASE_BET, its single %s is the seconds before the message is deleted.
     */
    public static final String DZ_PLEASE_END = "游戏已进入结算阶段，请玩家点击<b>【结算游戏】</b> (该消息 %s s后删除)";

    public static final String DZ_NOT_SHOW_DOWN_STAGE = "还未到摊牌阶段，暂时无法结算游戏";

    /**
     * Takes eight arguments: two leading name parts, total amount, remaining amount, pack count,
     * remaining count, a free line, push text.
     */
    public static final String redPackTemplate = "%s %s\n发了个 #红包\n红包金额：$%s\n剩余金额：$%s\n红包个数：%s\n红包剩余个数：%s\n%s\n[推送] %s";
    /**
     * Has no placeholder and contains a literal percent sign before 手续费; String.format would read
     * that as a conversion and throw, so this text is sent without formatting.
     */
    public static final String transferMoneyErrorTemplate = "格式错误\n请回复需要转账对象的消息，然后输入转账指令：\n/zz 转账数额\n每笔转账需要扣除10%手续费";

    public static final String UNFREEZE_SUCCESS = "解冻资金成功";
    public static final String FREEZE_SUCCESS = "冻结资金成功";


    public static final String forbidTransferToBot = "不能给机器人转账";
    public static final String transferNotEnough = "余额不足，转账数额：%s";
    public static final String transferFailed = "转账失败";
    /**
     * Takes two amounts in order: the sum actually credited, then the fee.
     */
    public static final String transferSuccess = "转账成功，实际到账：%s，手续费：%s";

    public static final String chargeMoneyErrorTemplate = "格式错误\n请回复需要充值对象的消息，然后输入充值指令：\n/recharge 充值数额";

    public static final String forbidRechargeToBot = "不能给机器人充值";
    public static final String rechargeFailed = "充值失败";
    /**
     * The single %s is the recharged amount, shown without a currency sign.
     */
    public static final String rechargeSuccess = "充值成功，到账：%s";
}

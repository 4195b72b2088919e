/*
 * Holds the fixed reply strings the bot sends for its admin commands. These are usage hints shown
 * when a command is malformed, plus success and failure notices. Entries containing %s are filled
 * with String.format-style arguments in placeholder order. All fields are public static final and
 * the class has no methods, so callers read the constants directly.
 */
package com.brabevia.game_bot.constants;

/**
 * 文本模板
 *
 */
public class TextTemplate {
	
	/**
	 * Four %s slots in this order: username, cash, deposit and frozen funds; formatting with fewer
	 * arguments throws MissingFormatArgumentException.
	 */
	public static final String QUERY_ACCOUNT_TEMPLATE = "用户名：%s\n现金：%s\n存款：%s\n冻结资金：%s";

	/**
	 * The text tells the user that /unban takes exactly one user id.
	 */
	public static final String unforbidErrorTemplate = "发送消息指令格式如下：\n/unban 用户id";
	
	public static final String cannotUnForbidAdmin = "管理员不可解除封禁";

	public static final String unforbidFailed = "解除禁止玩家失败";

	public static final String unforbidUserSuccess = "解除禁止玩家 %s 成功";


	public static final String forbidErrorTemplate = "发送消息指令格式如下：\n/ban 用户id";

	public static final String cannotForbidAdmin = "管理员不可封禁";
	
	public static final String userToForbidNotExists = "用户id不存在";

	public static final String forbidFailed = "禁止玩家失败";


	public static final String keywordsErrorTemplate = "发送消息指令格式如下：\n/keywords 用户id";

	/**
	 * The single %s receives the current keyword list, placed on its own line after the header
	 * text.
	 */
	public static final String setKeywordsSuccess = "设置关键字成功！！！\n当前关键字如下所示：\n%s";

	public static final String clearKeywordsSuccess = "清除关键字成功";

	public static final String clearKeywordsFailed = "清除关键字失败";

	public static final String forbidUserSuccess = "禁止玩家 %s 成功";

	public static final String UNFREEZE_SUCCESS = "解冻资金成功";

	public static final String FREEZE_SUCCESS = "冻结资金成功";

	public static final String botSendMessageToChatIdFailed = "机器人发送消息到群组失败，可能机器人已经没有管理权限或机器人已被移除出该群组";

	public static final String botSendMessageToUserFailed = "机器人发送消息给个人失败，可能机器人被玩家阻止";

	/**
	 * Three counts in the order total, succeeded and failed; for example, 10, 8 and 2 fill the
	 * three lines.
	 */
	public static final String botSendMessageToChatIdSummary = "机器人发送私人消息情况：\n总发送人数：%s\n发送成功人数：%s\n发送失败人数：%s";

	/**
	 * Unlike the /recharge hint below, this form names the target by user id and also takes an
	 * amount.
	 */
	public static final String charge2MoneyErrorTemplate = "格式错误\n请回复需要充值对象的消息，然后输入充值指令：\n/recharge2 用户id 充值数额";

	public static final String queryUserInfoErrorTemplate = "查询用户信息指令格式如下：\n/queryUsers <用户名称前缀>";

	public static final String queryAccountErrorTemplate = "查询账户信息指令格式如下：\n/queryAccount <用户id>";
	
	public static final String queryAccountTransferErrorTemplate = "查询账户转账信息指令格式如下：\n/queryTransfer <用户id>";
	
	public static final String queryAccountBeTransferredErrorTemplate = "查询账户被转账信息指令格式如下：\n/queryBeTransferred <用户id>";

	public static final String chargeMoneyErrorTemplate = "格式错误\n请回复需要充值对象的消息，然后输入充值指令：\n/recharge 充值数额";

	/**
	 * The text describes two forms. With a trailing group id, the rate applies to that group;
	 * without one, it applies to all groups. The rate is a decimal between 0 and 1, and the string
	 * ends with a newline.
	 */
	public static final String chargeWinRateErrorTemplate = "格式错误\n请回复需要设置胜率的消息，然后输入调整胜率指令：\n针对特定群设置胜率  /setWinRate 游戏指令(如: /sd) 胜率(如: 0.5, 0-1之间的小数) 群id\n针对所有群设置胜率  /setWinRate 游戏指令(如: /sd) 胜率(如: 0.5, 0-1之间的小数)\n";

	public static final String sendMessageToErrorTemplate = "发送消息指令格式如下：\n/send <群组id>";
	public static final String inviteMessageToErrorTemplate = "发送消息指令格式如下：\n/invite <群组id>";
	public static final String playCountMessageToErrorTemplate = "发送消息指令格式如下：\n/playCount <用户id>";
	public static final String inviteAllMessageToErrorTemplate = "发送消息指令格式如下：\n/inviteAll";

	public static final String sendMessageToAllErrorTemplate = "发送消息指令格式如下：\n/sendAll";
	public static final String sendMessageToAllUsersErrorTemplate = "发送消息指令格式如下：\n/sendAllUsers";
	public static final String sendMessageToUsersErrorTemplate = "发送消息指令格式如下：\n/sendUser";
	public static final String uncharge2MoneyErrorTemplate = "格式错误\n请回复需要扣分对象的消息，然后输入扣分指令：\n/unrecharge2 用户id 扣分数额";

	public static final String undeposit2MoneyErrorTemplate = "格式错误\n请回复需要扣分对象的消息，然后输入扣分指令：\n/undeposit2 用户id 扣分数额";

	public static final String autoredpackErrorTemplate = "格式错误\n输入添加自动红包派发指令：\n/autoredpack 群id";
	public static final String userNotExistsError = "用户不存在";

	/**
	 * Unlike the other entries, this usage hint is written in Vietnamese rather than Chinese.
	 */
	public static final String unautoredpackErrorTemplate = "Lỗi định dạng\nNhập lệnh để hủy bỏ việc phát phong bao lì xì tự động：\n/unautoredpack nhómid";
	
	/**
	 * Both forms state an amount of at least 10000 and a count from 1 to 100; the second form adds
	 * a leading group id.
	 */
	public static final String defaultAutoredpackErrorTemplate = "格式错误, 支持2种格式\n1) 输入设置默认红包和红包数量派发指令：\n/setredpack 红包数额(大于等于10000) 红包数量(大于0，小于等于100)\n2) 输入设置指定群组红包和红包数量派发指令：\n/setredpack 群组id 红包数额(大于等于10000) 红包数量(大于0，小于等于100)";

	public static final String allAutoredpackErrorTemplate = "格式错误\n/setAllredpack 红包数额(大于等于10000) 红包数量(大于0，小于等于100)";
	public static final String unsetAutoredpackErrorTemplate = "格式错误\n撤销红包和红包数量指令：\n/unsetredpack 群组id";

	public static final String clearTemplate = "格式错误\n清分指令：\n/clear 减分长度(大于0)";

	/**
	 * The %s takes the exception message from the failed clear.
	 */
	public static final String clearError = "清理出现异常，异常信息：%s";

	public static final String UNSET_RED_PACK_SUCCESS = "红包数额和数量删除成功";
	public static final String SET_RED_PACK_SUCCESS = "红包数额和数量设置成功";
	public static final String AUTO_RED_PACK_SUCCESS = "红包定时派发设置成功";
	/**
	 * Two slots: the game command first, then the rate that was set.
	 */
	public static final String WIN_RATE_SET_SUCCESS = "游戏 %s 胜率设置成功, 当前设置的胜率为 %s";
	/**
	 * The %s is the elapsed time in milliseconds.
	 */
	public static final String CLEAR_CASH_SUCCESS = "资金清理成功, 耗时 %s ms";
	public static final String CLEAR_CASH_ON_GOING = "正在对资金进行清理中，请勿重复操作";
	public static final String UN_AUTO_RED_PACK_SUCCESS = "红包定时派发撤销成功";
	public static final String userToRechargeNotExists = "被充值的用户id不存在";
	public static final String forbidRechargeToBot = "不能给机器人充值";
	public static final String rechargeFailed = "充值失败";
	/**
	 * The %s is the amount credited.
	 */
	public static final String rechargeSuccess = "充值成功，到账：%s";
	public static final String unrechargeFailed = "扣分失败";
	/**
	 * The %s is the user's cash remaining after the deduction.
	 */
	public static final String unrechargeSuccess = "扣分成功，当前用户账户现金：%s";
	/**
	 * The %s is the user's bank deposit remaining after the deduction.
	 */
	public static final String unDepositSuccess = "扣分成功，当前用户银行存款：%s";
}

/*
 * Shared base for post-game bonus activities. Subclasses find a round's qualifying winners, credit
 * each a share of their win through retryAddBonus, then announce them with buildTextMessage and
 * sendMessage. Crediting hands updateAccount both the new balance and the balance it read. The
 * announcement is escaped HTML sent as a reply on a background thread. registerMessageSender must
 * run before any send.
 */
package com.brabevia.game_bot.gameactive;

import com.brabevia.game_bot.client.MessageSender;
import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.models.AccountModel;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.service.AccountService;
import com.brabevia.game_bot.service.GameService;
import com.brabevia.game_bot.service.SysConfigService;
import com.brabevia.game_bot.service.TransactionService;
import com.brabevia.game_bot.service.UserService;
import com.brabevia.game_bot.service.YcGameService;
import com.brabevia.game_bot.utils.MoneyUtils;
import com.brabevia.game_bot.utils.RetryUtil;
import com.brabevia.game_bot.utils.SystemTitle;
import com.brabevia.game_bot.utils.TgHtmlUtil;
import com.brabevia.game_bot.utils.ThreadPoolUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;

public abstract class BaseActivity implements Activity {

	@Value("${disable.web.preview}")
	protected Boolean disableWebPreview;

	@Value("${game_link}")
	protected String gameLink;

	@Autowired
	protected GameService gameService;

	@Autowired
	protected SysConfigService sysConfigService;

	@Autowired
	protected YcGameService ycGameService;

	@Autowired
	protected UserService userService;

	@Autowired
	protected AccountService accountService;

	@Autowired
	protected TransactionService transactionService;

	/**
	 * Set only through registerMessageSender; until then it is null and sendMessage has nothing to
	 * send with.
	 */
	protected MessageSender messageSender;

	protected boolean isActivityOpen() {
		return sysConfigService.isActivityOpen(getType());
	}

	@Override
	public void registerMessageSender(MessageSender messageSender) {
		this.messageSender = messageSender;
	}

	protected <K, V> Map<K, V> buildMap(K key, V value) {
		Map<K, V> map = new HashMap<>();
		map.put(key, value);
		return map;
	}

	/**
	 * Returns at once: the send runs on the message-sender pool under RetryUtil's default retry,
	 * so send errors never reach the caller. HTML parse mode is why buildTextMessage escapes user
	 * text.
	 */
	protected void sendMessage(String text, int messageId, long chatId) {
		ThreadPoolUtils.getThreadPoolForMessageSender().execute(() -> {
			SendMessage message = new SendMessage();
			message.setChatId(chatId);
			message.setText(text);
			message.setParseMode("HTML");
			message.setDisableWebPagePreview(disableWebPreview);
			message.setReplyToMessageId(messageId);
			RetryUtil.executeWithDefaultRetry(() -> {
				messageSender.send(message);
			});
		});
	}

	protected String buildTextMessage(LanCode activityNameCode, List<UserModel> userModels, Map<Long, String> bonus, Locale locale) {
		return buildTextMessage(activityNameCode, userModels, bonus, locale, false, null);
	}

	/**
	 * For each user, builds a BONUS_DETAIL line from the game link, title, names and localized
	 * bonus, optionally preceded by that user's multiplier from multiMap. The joined lines and the
	 * localized activity name then fill the ACTIVITY_BONUS_BROADCAST template. A blank title is
	 * derived from the user's cached account cash.
	 */
	protected String buildTextMessage(LanCode activityNameCode, List<UserModel> userModels, Map<Long, String> bonus, Locale locale, boolean withRandomMulti, Map<Long, Integer> multiMap) {
		String messageTemplate = I18nUtils.getMessage(LanCode.ACTIVITY_BONUS_BROADCAST, locale);
		String activityName = I18nUtils.getMessage(activityNameCode, locale);
		StringBuilder sb = new StringBuilder();
		for (UserModel userModel : userModels) {
			Long userId = userModel.getUserId();
			String firstName = StringUtils.defaultString(userModel.getFirstName(), "");
			String lastName = StringUtils.defaultString(userModel.getLastName(), "");
			String title = userModel.getTitle();
			if (StringUtils.isBlank(title)) {
				AccountModel accountModel = accountService.queryAccountWithCache(userId);
				title = SystemTitle.getTitle(accountModel.getCash());
			}
			title = TgHtmlUtil.htmlEscape(title);     // 转义title
			firstName = TgHtmlUtil.htmlEscape(firstName);  // 转义firstName
			lastName = TgHtmlUtil.htmlEscape(lastName);   // 转义lastName
			if (withRandomMulti) {
				sb.append(String.format(I18nUtils.getMessage(LanCode.RANDOM_DICE_MULTIPLIER, locale), multiMap.get(userId))).append("\n");
			}
			sb.append(String.format(I18nUtils.getMessage(LanCode.BONUS_DETAIL, locale)
					, gameLink, title, firstName, lastName, MoneyUtils.formatMoney(bonus.get(userId), locale)));
		}
		// Drops the last character of the joined details; an empty user list leaves nothing to
		// drop, so callers pass only non-empty lists.
		sb.deleteCharAt(sb.length() - 1);
		return String.format(messageTemplate, activityName, sb);
	}

	/**
	 * A failed balance update throws inside the retry wrapper; bonusMap and matchedUsers are
	 * filled only after an update succeeds.
	 */
	protected void retryAddBonus(UserModel currentUserModel, String betCash, String percent, Map<Long, String> bonusMap, List<UserModel> matchedUsers) {
		RetryUtil.executeWithDefaultRetry(() -> {
			addBonus(currentUserModel, betCash, percent, bonusMap, matchedUsers);
		});
	}

	/**
	 * Bonus is betCash times percent, e.g. 20 and "0.1" give 2, added to the balance just read. A
	 * false result from updateAccount throws, so no bonus is recorded unless it was written.
	 */
	protected void addBonus(UserModel currentUserModel, String betCash, String percent, Map<Long, String> bonusMap, List<UserModel> matchedUsers) {
		Long currentUserId = currentUserModel.getUserId();
		String bonus = MoneyUtils.multiplyDecimal(betCash, percent);
		AccountModel accountModel = accountService.queryAccount(currentUserId);
		String cash = accountModel.getCash();
		String newCash = MoneyUtils.add(cash, bonus);
		if (!accountService.updateAccount(currentUserId, newCash, cash)) {
			throw new RuntimeException("更新资金失败");
		}
		bonusMap.put(currentUserId, bonus);
		matchedUsers.add(currentUserModel);
	}

	/**
	 * Only the chat ids listed here pass; every other chat gets false and the activity does
	 * nothing.
	 */
	protected boolean canInvoke(long chatId) {
		// 只有设定的群组才能使用活动
		if (-1001840463233L == chatId) {
			return true;
		}
		if (-1001897307641L == chatId) {
			return true;
		}
		if (-1001619693507L == chatId) {
			return true;
		}
		if (-1002513771930L == chatId) {
			return true;
		}
		if (-1002603812840L == chatId) {
			return true;
		}
		return false;
	}
}

/*
 * Common base for chat games driven by Telegram updates. execute runs a fixed chain of checks,
 * then hands a prepared, header-filled message to subclass hooks. The helpers build betting
 * keyboards, callback alerts and end-of-game announcements. Subclasses supply accept,
 * setRejectInfo and command, and may override chineseName, isGameOnPlaying and the hooks that do
 * nothing by default. Spring injects the services and configuration values, but the MessageSender
 * must be registered before execute or any announcement helper runs, because every outgoing
 * message goes through it.
 */
package com.brabevia.game_bot.games;

import com.brabevia.game_bot.client.MessageSender;
import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.enums.YcResultStatus;
import com.brabevia.game_bot.models.AccountModel;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.models.YcGameExtModel;
import com.brabevia.game_bot.service.AccountService;
import com.brabevia.game_bot.service.AdService;
import com.brabevia.game_bot.service.GameService;
import com.brabevia.game_bot.service.SysConfigService;
import com.brabevia.game_bot.service.TransactionService;
import com.brabevia.game_bot.service.UserService;
import com.brabevia.game_bot.service.YcGameService;
import com.brabevia.game_bot.utils.MoneyUtils;
import com.brabevia.game_bot.utils.SystemTitle;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.telegram.telegrambots.meta.api.methods.AnswerCallbackQuery;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Chat;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardButton;

public abstract class BaseGame implements Game{
	private static final Logger log = LoggerFactory.getLogger(BaseGame.class);
	
	@Value("${disable.web.preview}")
	protected Boolean disableWebPreview;
	
	@Autowired
	protected UserService userService;
	
	@Autowired
	protected SysConfigService sysConfigService;
	@Autowired
	protected GameService gameService;
	
	@Autowired
	protected YcGameService ycGameService;

	@Autowired
	protected AccountService accountService;
	
	@Autowired
	protected TransactionService transactionService;

	@Autowired
	protected AdService adService;

	/**
	 * Set by registerMessageSender, not injected, so it stays null until that call.
	 */
	protected MessageSender sender;

	/**
	 * Target of the link wrapped around each player's title in the end-of-game announcements.
	 */
	@Value("${game_link}")
	protected String gameLink;
	
	@Override
	public void registerMessageSender(MessageSender messageSender) {
		sender = messageSender;
	}

	/**
	 * Fills the opening bet message with header text from generateGameBeginHeadInfo, HTML parse
	 * mode and the configured preview setting.
	 */
	protected void setHeaderInfo(SendMessage responseMsg) {
		responseMsg.setText(generateGameBeginHeadInfo());
		responseMsg.setParseMode("HTML");
		responseMsg.setDisableWebPagePreview(disableWebPreview);
	}

	/**
	 * Decides from the Telegram chat type, such as private or group, whether the game may run
	 * there. Returning false sends execute into the reject branch.
	 */
	protected abstract boolean accept(String chatType);

	protected abstract void setRejectInfo(SendMessage responseMsg);

	protected int participantsLimit() {
		return 50;
	}
	
	/**
	 * Runs inside the per-chat lock after the header is set. execute never sends responseMsg on
	 * this path, so anything the game posts must happen here.
	 */
	protected void extraProcess(SendMessage responseMsg, Update update) {
		
	}
	
	/**
	 * Runs after setRejectInfo and before the reject message is sent, so it can still change
	 * responseMsg.
	 */
	protected void extraProcessOnReject(SendMessage responseMsg, Update update) {
		
	}
	
	
	/**
	 * Called after an exception raised inside execute has been logged. It does nothing by default.
	 */
	protected void exceptionHandle(Update update) {
		
	}
	
	
	protected String getAdvertiseLink() {
		return adService.queryAdStringByType(command());
	}

	protected String getGameRuleLink(String defaultValue) {
		return adService.queryGameRuleLinkByType(command(), defaultValue);
	}

	/**
	 * The empty default makes the maintenance and restricted-chat notices in execute use their
	 * wording without a game name.
	 */
	protected String chineseName() {
		return "";
	}
	
	protected String generateGameBeginHeadInfo() {
		return generateGameBeginHeadInfo("");
	}

	/**
	 * Builds three lines: the bold game name with a betting notice, then innerContent, then the
	 * push line with the ad text. With name "X", empty content and ad "Y", the middle line is
	 * empty and the last reads the push tag followed by Y.
	 */
	protected String generateGameBeginHeadInfo(String innerContent) {
		return String.format("<b>『%s』</b> 正在投注\n%s\n[推送] %s", chineseName(), innerContent, getAdvertiseLink());
	}
	
	/**
	 * Reads update.getMessage().getFrom(), so the update must carry a message with a sender.
	 */
	protected boolean ignore(Update update) {
		User from = update.getMessage().getFrom();
		if(from.getIsBot()) {
			//所有bot触发的消息，不处理
			return true;
		}
		
		return false;
	}
	
	@Override
	public void execute(Update update) {
		try {
			Message message = update.getMessage();
			Chat chat = message.getChat();
			Long chatId = chat.getId();
			String chatType = chat.getType();
			SendMessage responseMsg = new SendMessage();
			responseMsg.setChatId(chatId);
			
			// Bot messages are dropped silently, before any chat-type check or reply.
			if(ignore(update)) {
				return;
			}
			
			//permit情况
			if (!accept(chatType)) {
				//reject情况
				setRejectInfo(responseMsg);
				extraProcessOnReject(responseMsg, update);
				sender.send(responseMsg);
				return;
			}

			//游戏维护中...
			if(!gameService.isGameOn(command())) {
				// The game is switched off for this command, so the chat is told and execution
				// stops. A blank chineseName selects the nameless wording.
				String name = chineseName();
				if(StringUtils.isBlank(name)) {
					responseMsg.setText("该功能正在升级中，敬请期待！！！");
				}else {
					responseMsg.setText(String.format("【%s】正在升级中，敬请期待！！！", name));
				}

				sender.send(responseMsg);
				return;
			}

			//只支持指定的chatId游戏
			if(!gameService.isGameOpenToSpecificChatId(command(), chatId)) {
				// The game is open only to certain chats and this one is not among them. The reply
				// invites users to MAIN_GROUP_LINK from system config, or to the built-in default
				// link when that key is unset.
				String name = chineseName();

				String main_group_link = sysConfigService.getStringValue("MAIN_GROUP_LINK", "https://t.me/example_main_group");

				if(StringUtils.isBlank(name)) {
					responseMsg.setText(String.format("该功能当前仅对特定群组开放，<a href=\"%s\">欢迎进群试玩！！！</a>", main_group_link));
				}else {
					responseMsg.setText(String.format("【%s】当前仅对特定群组开放，<a href=\"%s\">欢迎进群试玩！！！</a>", name, main_group_link));
				}

				// HTML mode is required because the text embeds an anchor tag.
				responseMsg.setParseMode("html");
				responseMsg.setDisableWebPagePreview(disableWebPreview);
				sender.send(responseMsg);
				return;
			}
			//开始游戏
			synchronized (chatId.toString().intern()) {			
				//判断当前是否有游戏在进行
				if(isGameOnPlaying(chatId)) {
					// This check runs inside a lock on the interned chat-id string, and equal
					// strings intern to one object. So within this JVM only one thread at a time
					// can run the check and start a game for a given chat. Two quick start
					// commands can both pass only if the game's playing state is not yet recorded
					// by the time the lock is released.
					responseMsg.setText("sorry！\n本次开局受限！\n上一局游戏结束或150秒后解锁");
					sender.send(responseMsg);
					return;
				}
				
				// The header is set first, so extraProcess receives a message that already carries
				// its text, parse mode and preview flag.
				setHeaderInfo(responseMsg);
				extraProcess(responseMsg, update);
				
			}
		}catch(Exception e) {
			// Exceptions from any step above are logged and passed to exceptionHandle, not
			// rethrown.
			log.error("unexpected error occurs: ", e);
			exceptionHandle(update);
		}
		
	}
	
	/**
	 * Without an override this always returns false, so the lock check never blocks a new game.
	 */
	protected boolean isGameOnPlaying(Long chatId) {
		return false;
	}
	
	/**
	 * Builds seven rows of six amount buttons followed by a row of three. The uuid goes into every
	 * amount button and into START_GAME, while CHECK_BALANCE and SIGN_MONEY are built without it.
	 */
	protected InlineKeyboardMarkup buildCommonKeyBord(String uuid){
		InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
		List<List<InlineKeyboardButton>> rowsInline = new ArrayList<List<InlineKeyboardButton>>();
		//第一行5%~50%
		rowsInline.add(createButtonRow(ButtonMsg.FIVE_PERCENT.generatePairWithUuid(uuid), ButtonMsg.TEN_PERCENT.generatePairWithUuid(uuid), 
				ButtonMsg.TWENTY_PERCENT.generatePairWithUuid(uuid), ButtonMsg.THIRTY_PERCENT.generatePairWithUuid(uuid), 
				ButtonMsg.FORTY_PERCENT.generatePairWithUuid(uuid), ButtonMsg.FIFTY_PERCENT.generatePairWithUuid(uuid)));
		//第二行60%~梭哈
		rowsInline.add(createButtonRow(ButtonMsg.SIXTY_PERCENT.generatePairWithUuid(uuid), ButtonMsg.SEVENTY_PERCENT.generatePairWithUuid(uuid), 
				ButtonMsg.EIGHTY_PERCENT.generatePairWithUuid(uuid), ButtonMsg.NINETY_PERCENT.generatePairWithUuid(uuid), 
				ButtonMsg.NINETY_FIVE_PERCENT.generatePairWithUuid(uuid), ButtonMsg.SHOW_HAND.generatePairWithUuid(uuid)));
		//第三行固定金额 ONE_W~FIVE_HUNDRED_W
		rowsInline.add(createButtonRow(ButtonMsg.ONE_W.generatePairWithUuid(uuid), ButtonMsg.FIVE_W.generatePairWithUuid(uuid), 
				ButtonMsg.TEN_W.generatePairWithUuid(uuid), ButtonMsg.FIFTY_W.generatePairWithUuid(uuid), 
				ButtonMsg.TWO_HUNDRED_W.generatePairWithUuid(uuid), ButtonMsg.FIVE_HUNDRED_W.generatePairWithUuid(uuid)));
		//第四行固定金额 TWO_K_W~FIFTY_E
		rowsInline.add(createButtonRow(ButtonMsg.TWO_K_W.generatePairWithUuid(uuid), ButtonMsg.FIVE_K_W.generatePairWithUuid(uuid), 
				ButtonMsg.TWO_E.generatePairWithUuid(uuid), ButtonMsg.FIVE_E.generatePairWithUuid(uuid), 
				ButtonMsg.TWENTY_E.generatePairWithUuid(uuid), ButtonMsg.FIFTY_E.generatePairWithUuid(uuid)));
		//第五行固定金额 TWO_HUNDRED_E~FIVE_W_E
		rowsInline.add(createButtonRow(ButtonMsg.TWO_HUNDRED_E.generatePairWithUuid(uuid), ButtonMsg.FIVE_HUNDRED_E.generatePairWithUuid(uuid), 
				ButtonMsg.TWO_K_E.generatePairWithUuid(uuid), ButtonMsg.FIVE_K_E.generatePairWithUuid(uuid), 
				ButtonMsg.TWO_W_E.generatePairWithUuid(uuid), ButtonMsg.FIVE_W_E.generatePairWithUuid(uuid)));
		//第六行固定金额 TWENTY_W_E~FIVE_K_W_E
		rowsInline.add(createButtonRow(ButtonMsg.TWENTY_W_E.generatePairWithUuid(uuid), ButtonMsg.FIFTY_W_E.generatePairWithUuid(uuid), 
				ButtonMsg.TWO_HUNDRED_W_E.generatePairWithUuid(uuid), ButtonMsg.FIVE_HUNDRED_W_E.generatePairWithUuid(uuid), 
				ButtonMsg.TWO_K_W_E.generatePairWithUuid(uuid), ButtonMsg.FIVE_K_W_E.generatePairWithUuid(uuid)));
		//第七行固定金额 TWO_E_E~NINETY_NINE_E
		rowsInline.add(createButtonRow(ButtonMsg.TWO_E_E.generatePairWithUuid(uuid), ButtonMsg.FIVE_E_E.generatePairWithUuid(uuid), 
				ButtonMsg.TEM_E_E.generatePairWithUuid(uuid), ButtonMsg.THIRTY_E_E.generatePairWithUuid(uuid), 
				ButtonMsg.FIFTY_E_E.generatePairWithUuid(uuid), ButtonMsg.NINETY_NINE_E.generatePairWithUuid(uuid)));
		//第八行开始游戏/查询余额
		rowsInline.add(createButtonRow(ButtonMsg.START_GAME.generatePair(uuid), ButtonMsg.CHECK_BALANCE.generatePair(), 
				ButtonMsg.SIGN_MONEY.generatePair()));

		inlineKeyboardMarkup.setKeyboard(rowsInline);
		return inlineKeyboardMarkup;
	}
	
	/**
	 * Each pair becomes one button, with the left value as its label and the right value as its
	 * callback data. Argument order sets the left-to-right order in the row.
	 */
	protected List<InlineKeyboardButton> createButtonRow(Pair<String, String>... buttonTexts){
		List<InlineKeyboardButton> rowInline = new ArrayList<InlineKeyboardButton>();
		for(Pair<String, String> pair : buttonTexts) {
			InlineKeyboardButton button = new InlineKeyboardButton();
			button.setText(pair.getLeft());
			button.setCallbackData(pair.getRight());
			rowInline.add(button);
		}
		return rowInline;
	}
	
	
	/**
	 * showAlert makes the client display the text as a modal alert instead of a brief notice.
	 */
	protected AnswerCallbackQuery buildAnswer(String text, String callbackQueryId) {
		AnswerCallbackQuery answer = new AnswerCallbackQuery();
		answer.setCallbackQueryId(callbackQueryId);
		answer.setText(text);
		answer.setShowAlert(true);
		return answer;
	}

	/**
	 * 发送游戏结束前，大赢单回复
	 *
	 * @param chatId
	 * @param messageId
	 * @param uuid
	 */
	protected void sendReplyToEndGame(Long chatId, Integer messageId, String uuid) {
		List<YcGameExtModel> ycGameExtModels = ycGameService.listAllByUuid(uuid);
		// Only entries with a positive user id are considered.
		ycGameExtModels = ycGameExtModels.stream().filter(model -> model.getUserId() > 0).collect(Collectors.toList());
		// Winners are WIN entries with a non-blank moneyTransfer. If there are none, nothing is
		// sent.
		List<YcGameExtModel> winResults = ycGameExtModels.stream().filter(model -> (
				YcResultStatus.WIN.name().equals((model.getResultStatus()))
						&& StringUtils.isNotBlank(model.getMoneyTransfer())
		)).collect(Collectors.toList());
		if (winResults.size() <= 0) {
			return;
		}

		// Sorts largest first by moneyTransfer parsed as BigInteger, so every value must be an
		// integer string. For example "500", "20000" and "300" end up as 20000, 500, 300, whereas
		// plain string order would rank "500" above "20000".
		winResults.sort((x,y) -> {
			return (new BigInteger(y.getMoneyTransfer()).compareTo(new BigInteger(x.getMoneyTransfer())));
		});

		StringBuilder sb = new StringBuilder();

		for(int i = 0; i < winResults.size(); i++) {
			YcGameExtModel bigWinner = winResults.get(i);
			Long userId = bigWinner.getUserId();

			// Uses the stored title, or when it is blank derives one from the account's cash
			// through SystemTitle.
			UserModel userModel = userService.queryUser(userId);
			String title = userModel.getTitle();
			if(StringUtils.isBlank(title)) {
				AccountModel accountModel = accountService.queryAccountWithCache(userId);
				title = SystemTitle.getTitle(accountModel.getCash());
			}

			// Names are escaped because the message is sent in HTML mode, so markup characters in
			// a name show as text.
			String firstName = escapeHtml(userModel.getFirstName());
			String lastName = escapeHtml(userModel.getLastName());
			String moneyTransfer = MoneyUtils.formatMoney(bigWinner.getMoneyTransfer());

			String text = String.format("【%s】%s %s：赢 +$%s", "<a href=\"" + gameLink + "\">" + title + "</a>", firstName, lastName, moneyTransfer);
			sb.append(text).append("\n");
		}

		String text =  String.format("🎉🎉🎉祝贺本场『%s』 大赢家\n\n%s", chineseName(), sb.toString());

		SendMessage message = new SendMessage();
		message.setChatId(chatId);
		message.setText(text);
		message.setParseMode("HTML");
		message.setDisableWebPagePreview(disableWebPreview);
		message.setReplyToMessageId(messageId);

		sender.send(message);
	}

	/**
	 * 发送游戏结束前，本场彩金获得者(连胜5场）回复
	 * @param chatId
	 * @param messageId
	 * @param bonusMap
	 */
	protected void sendBounsReplyToEndGame(Long chatId, Integer messageId, Map<Long, String> bonusMap) {
		// MapUtils.isEmpty covers both a null and an empty map, and either one sends nothing.
		if (MapUtils.isEmpty(bonusMap)) {
			return;
		}

		StringBuilder sb = new StringBuilder();
		Set<Long> userIds = bonusMap.keySet();
		// Lines follow the map's key iteration order, not bonus size.
		for (Long userId : userIds) {
			UserModel userModel = userService.queryUser(userId);
			String title = userModel.getTitle();
			if(StringUtils.isBlank(title)) {
				AccountModel accountModel = accountService.queryAccountWithCache(userId);
				title = SystemTitle.getTitle(accountModel.getCash());
			}

			String firstName = escapeHtml(userModel.getFirstName());
			String lastName = escapeHtml(userModel.getLastName());
			String bonus = MoneyUtils.formatMoney(bonusMap.get(userId));

			String text = String.format("【%s】%s %s：彩金 +$%s", "<a href=\"" + gameLink + "\">" + title + "</a>", firstName, lastName, bonus);
			sb.append(text).append("\n");
		}

		String text =  String.format("🎉🎉🎉祝贺本场『%s』 彩金获得者(连胜5场)\n\n%s", chineseName(), sb.toString());

		SendMessage message = new SendMessage();
		message.setChatId(chatId);
		message.setText(text);
		message.setParseMode("HTML");
		message.setDisableWebPagePreview(disableWebPreview);
		message.setReplyToMessageId(messageId);

		sender.send(message);

	}

	/**
	 * Null passes through and prints as the text null in String.format. Ampersands are replaced
	 * first so the entities added later are not escaped again: "a<b" becomes "a&lt;b", whereas
	 * replacing & last would give "a&amp;lt;b".
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

}

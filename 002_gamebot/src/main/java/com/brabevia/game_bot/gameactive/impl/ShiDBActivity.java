/*
 * Pays a bonus after a finished SDB round in an allowed chat. It loads the chat's latest finished
 * SDB games since the last clear and the bet rows of each. It then credits every winning player of
 * the current round whose cards pass SdbUtils.isFiveSmall with 5% of their win. Unlike the
 * result-based check, this judges only each player's own cards. The winners are announced in one
 * reply, in the round's language.
 */
package com.brabevia.game_bot.gameactive.impl;

import com.brabevia.game_bot.enums.GameType;
import com.brabevia.game_bot.enums.YcResultStatus;
import com.brabevia.game_bot.gameactive.BaseActivity;
import com.brabevia.game_bot.games.entity.sdb.SdbPlayerExtraInfo;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.models.GameModel;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.models.YcGameExtModel;
import com.brabevia.game_bot.models.YcGameModel;
import com.brabevia.game_bot.utils.SdbUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ShiDBActivity extends BaseActivity {

	private static final Logger log = LoggerFactory.getLogger(ShiDBActivity.class);

	@Override
	public void invoke(long chatId, Integer messageId, String uuid) {
		if (!canInvoke(chatId)) {
			return;
		}
		long clearTime = sysConfigService.getLastClearTime();
		List<GameModel> games = gameService.queryLatestFinishedGames(chatId, getType(), clearTime, 2);
		// The round named by uuid must be among the fetched games, otherwise a warning is logged
		// and nothing is paid; the findFirst().get() below relies on this.
		if (games.stream().noneMatch(gameModel -> gameModel.getUuid().equals(uuid))) {
			log.warn("no current game uuid was found for uuid = {}", uuid);
			return;
		}
		games.sort(Comparator.comparing(GameModel::getId).reversed());
		Map<String, List<YcGameExtModel>> uuid2GamesMap = new HashMap<>();
		Map<Long, UserModel> cacheUsers = new HashMap<>();
		for (GameModel game : games) {
			List<YcGameExtModel> ycGameExtModels = ycGameService.listAllByUuid(game.getUuid());
			uuid2GamesMap.put(game.getUuid(), ycGameExtModels);
		}
		// 获取当前局的语言
		GameModel currentGame = games.stream().filter(game -> game.getUuid().equals(uuid)).findFirst().get();
		Locale lang = currentGame.getLang();
		// 当前局
		List<YcGameExtModel> currentYcGameModels = uuid2GamesMap.get(uuid);
		// Keyed by user id; Collectors.toMap throws if one user has two rows in the round.
		Map<Long, YcGameExtModel> currentYcGameModelsMap = currentYcGameModels.stream().filter(ycGameExtModel -> ycGameExtModel.getUserId() > 0).collect(Collectors.toMap(YcGameModel::getUserId, Function.identity()));

		List<UserModel> currentUsers = new ArrayList<>();
		Map<Long, YcResultStatus> currentUsersStatus = new HashMap<>();
		Map<Long, String> currentUsersBet = new HashMap<>();
		for (YcGameExtModel currentYcGameModel : currentYcGameModels) {
			Long userId = currentYcGameModel.getUserId();
			// Rows with a negative user id are skipped and get no bonus.
			if (userId < 0) {
				continue;
			}
			// cacheUsers makes each user id queried at most once within this call.
			currentUsers.add(cacheUsers.computeIfAbsent(userId, uId -> userService.queryUser(uId)));
			currentUsersStatus.put(userId, currentYcGameModel.toResultStatus());
			currentUsersBet.put(userId, currentYcGameModel.getBetCash());
		}

		List<UserModel> matchedUsersFor5long = new ArrayList<>();
		Map<Long, String> bonusMapFor5long = new HashMap<>();
		for (UserModel currentUser : currentUsers) {
			Long userId = currentUser.getUserId();
			YcGameExtModel ycGameExtModel = currentYcGameModelsMap.get(userId);
			if (ycGameExtModel.isWin()) {
				SdbPlayerExtraInfo sdbPlayerExtraInfo = ycGameExtModel.getSdbPlayerExtraInfo();
				// The cards come from the player's SdbPlayerExtraInfo and are checked only for
				// winners.
				if (SdbUtils.isFiveSmall(sdbPlayerExtraInfo.getPokers())) {
					// The bonus is 0.05 of moneyTransfer, e.g. a transfer of 40 gives 2.
					retryAddBonus(currentUser, ycGameExtModel.getMoneyTransfer(), "0.05", bonusMapFor5long, matchedUsersFor5long);
				}
			}
		}
		// 发送五龙活动消息
		if (CollectionUtils.isNotEmpty(matchedUsersFor5long)) {
			// No message is sent when nobody matched, which also keeps buildTextMessage from
			// receiving an empty list.
			sendMessage(buildTextMessage(LanCode.FIVE_DRAGON_VICTORY_JACKPOT, matchedUsersFor5long, bonusMapFor5long, lang), messageId, chatId);
		}
	}

	@Override
	public GameType getType() {
		return GameType.SDB;
	}
}

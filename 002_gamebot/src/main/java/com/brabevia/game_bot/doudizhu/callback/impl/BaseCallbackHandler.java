/*
 * Shared base for the doudizhu callback handlers, holding the injected services, a per-key lock
 * helper and the builders of the game's message texts and inline keyboard. The text builders cover
 * joining, bidding and play, and the keyboard builder covers bidding. Each text builder first
 * sorts the game's item list by id in place, so seat numbers 1 to 3 follow item id order, then
 * looks up each seat's user and score through the services. Subclasses wrap their game actions in
 * lockRun so that only one caller at a time works under a given key.
 */
package com.brabevia.game_bot.doudizhu.callback.impl;

import com.google.common.collect.Lists;
import com.brabevia.game_bot.client.DdzMessageSender;
import com.brabevia.game_bot.doudizhu.callback.CallbackHandler;
import com.brabevia.game_bot.doudizhu.enums.DdzRole;
import com.brabevia.game_bot.doudizhu.model.DdzGameItemModel;
import com.brabevia.game_bot.doudizhu.model.DdzGameModel;
import com.brabevia.game_bot.doudizhu.model.DdzScoreModel;
import com.brabevia.game_bot.doudizhu.service.DdzGameService;
import com.brabevia.game_bot.doudizhu.service.DdzScoreService;
import com.brabevia.game_bot.doudizhu.utils.ButtonFactory;
import com.brabevia.game_bot.doudizhu.utils.LockUtils;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.service.SysConfigService;
import com.brabevia.game_bot.service.TransactionService;
import com.brabevia.game_bot.service.UserService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardButton;

public abstract class BaseCallbackHandler<T> implements CallbackHandler<T> {
    private final static Logger log = LoggerFactory.getLogger(BaseCallbackHandler.class);

    /**
     * Bound from the disable.web.preview property and left for subclasses to read.
     */
    @Value("${disable.web.preview}")
    protected boolean disablePreview;

    @Autowired
    protected UserService userService;
    @Autowired
    protected SysConfigService sysConfigService;
    @Autowired
    protected DdzScoreService ddzScoreService;
    @Autowired
    protected DdzMessageSender ddzMessageSender;
    @Autowired
    protected DdzGameService ddzGameService;
    @Autowired
    protected TransactionService transactionService;

    /**
     * Seat labels keyed 1 to 3, looked up with loop index plus one; a fourth seat would get null,
     * which StringBuilder appends as the text "null".
     */
    protected Map<Integer, String> indexMap = new HashMap<Integer, String>() {{
        put(1, "1\uFE0F\u20E3 \uD83D\uDC64：");
        put(2, "2\uFE0F\u20E3 \uD83D\uDC64：");
        put(3, "3\uFE0F\u20E3 \uD83D\uDC64：");
    }};

    /**
     * Runs the task only if LockUtils.tryLock grants the key; if the key is already held the call
     * returns at once and the task is dropped, not queued.
     */
    protected void lockRun(String key, Runnable runnable) {
        if (!LockUtils.tryLock(key)) {
            return;
        }
        try {
            runnable.run();
        } catch (Exception e) {
            log.error("error occurs while playing ddz game");
        } finally {
            // Reached only after a successful tryLock, so the lock is released on both normal and
            // failed runs.
            LockUtils.unlock(key);
        }
    }

    /**
     * 构建对局进行中的消息文本
     */
    protected String buildRunningMessageText(DdzGameModel ddzGameModel) {
        StringBuilder sb = new StringBuilder();
        DdzGameItemModel lordItem = ddzGameModel.getLordItem();
        UserModel user = lordItem.getUser();
        int betScore = lordItem.getBetScore();
        // Sorting reorders the model's own list, not a copy, and the three gets below need at
        // least three items or they throw.
        ddzGameModel.getItems().sort(Comparator.comparing(DdzGameItemModel::getId));
        DdzGameItemModel ddzGameItemModel1 = ddzGameModel.getItems().get(0);
        DdzGameItemModel ddzGameItemModel2 = ddzGameModel.getItems().get(1);
        DdzGameItemModel ddzGameItemModel3 = ddzGameModel.getItems().get(2);
        for (int i = 0; i < ddzGameModel.getItems().size(); i++) {
            DdzGameItemModel ddzGameItemModel = ddzGameModel.getItems().get(i);
            Long userId = ddzGameItemModel.getUserId();
            UserModel userModel = userService.queryUser(userId);
            DdzScoreModel ddzScoreModel = ddzScoreService.queryScoreInfos(userId);
            sb.append(indexMap.get((i + 1))).append(userModel.buildHtmlFullName()).append("\n");
            sb.append("分数：").append(ddzScoreModel.getScore()).append("\n");
            sb.append("----").append("\n");
        }
        // The base score shown is the landlord item's bet score, and each seat line shows its role
        // emoji, full name and the size of its remaining hand.
        return String.format(
                "\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500 \u2660\uFE0F 斗地主对局开始 \u2663\uFE0F \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n" +
                        "💰 底分：%s \n" +
                        "👑 地主：%s  \n\n" +
                        "🧾 玩家座位：\n" +
                        "\uFE0F\u20E3 \uD83D\uDC64 (%s): %s\u3000\uD83C\uDCA1 剩余牌数：%s  \n" +
                        "\uFE0F\u20E3 \uD83D\uDC64 (%s): %s\u3000\uD83C\uDCA2 剩余牌数：%s  \n" +
                        "\uFE0F\u20E3 \uD83D\uDC64 (%s): %s  \uD83C\uDCA3 剩余牌数：%s  \n\n\n" +
                        "\uD83D\uDD14 当前出牌：%s  \n" +
                        "\uD83C\uDFAF 出牌区域：[ %s ]\n\n",
                betScore,
                user.buildFullName(),
                ddzGameItemModel1.getRole().getEmoji(), ddzGameItemModel1.getUser().buildFullName(), ddzGameItemModel1.getCards().size(),
                ddzGameItemModel2.getRole().getEmoji(), ddzGameItemModel2.getUser().buildFullName(), ddzGameItemModel2.getCards().size(),
                ddzGameItemModel3.getRole().getEmoji(), ddzGameItemModel3.getUser().buildFullName(), ddzGameItemModel3.getCards().size(),
                // The landlord plays first.
                user.buildFullName(),
                ddzGameModel.buildOutAreasDisplay(false));
    }

    /**
     * 构建等待玩家加入的开局消息文本
     */
    protected String buildStartMessageText(DdzGameModel ddzGameModel) {
        StringBuilder sb = new StringBuilder();

        // Same in-place id sort as the other builders, so a player keeps the same seat number in
        // every stage's message.
        ddzGameModel.getItems().sort(Comparator.comparing(DdzGameItemModel::getId));
        for (int i = 0; i < ddzGameModel.getItems().size(); i++) {
            DdzGameItemModel ddzGameItemModel = ddzGameModel.getItems().get(i);
            Long userId = ddzGameItemModel.getUserId();
            UserModel userModel = userService.queryUser(userId);
            DdzScoreModel ddzScoreModel = ddzScoreService.queryScoreInfos(userId);
            sb.append(indexMap.get((i + 1))).append(userModel.buildFullName()).append("\n");
            sb.append("分数：").append(ddzScoreModel.getScore()).append("\n");
            sb.append("----").append("\n");
        }

        // Free seats are derived from a fixed table of three; for example, two joined items give
        // "2 / 3" and a request for one more player.
        int existsNum = ddzGameModel.getItems().size();
        int leftNum = 3 - existsNum;
        // Only exactly three items reach the ready text that invites players to start bidding.
        if (leftNum != 0) {
            return String.format(
                    "🎉 欢迎来到【斗地主】 🎉\n\n" +
                            "🃏 游戏玩家加入中... 🃏\n\n" +
                            "👥 玩家列表：\n%s\n\n" +
                            "⏳ 当前人数：%d / 3  \n" +
                            "📌 还差 %d 位玩家即可开始游戏，请耐心等待~\n",
                    sb,
                    existsNum,
                    leftNum
            );
        }
        return String.format(
                "🎉 欢迎来到【斗地主】 🎉\n\n" +
                        "🃏 游戏即将开始！ 🃏\n\n" +
                        "👥 玩家列表：\n%s\n\n" +
                        "✅ 当前人数：3 / 3  \n" +
                        "🚀 人员已到齐，点击【开始叫分】进入游戏！\n",
                sb
        );
    }

    /**
     * 构建叫分阶段的消息文本
     */
    protected String buildCallMessageText(DdzGameModel ddzGameModel) {
        // Sorting first makes each index i match the seat number shown as i + 1 below.
        ddzGameModel.getItems().sort(Comparator.comparing(DdzGameItemModel::getId));
        StringBuilder sb = new StringBuilder();
        // 用户列表
        List<UserModel> userList = new ArrayList<>();
        // user映射关系
        Map<Long, Integer> userIdToIndexMap = new HashMap<>();
        // 构建玩家列表信息
        for (int i = 0; i < ddzGameModel.getItems().size(); i++) {
            DdzGameItemModel ddzGameItemModel = ddzGameModel.getItems().get(i);
            Long userId = ddzGameItemModel.getUserId();
            DdzRole role = ddzGameItemModel.getRole();
            UserModel userModel = userService.queryUser(userId);
            userList.add(userModel);
            // The map turns a user id from the model back into a list index, so the later branches
            // reuse the user already fetched here instead of querying again.
            userIdToIndexMap.put(userId, i);
            String fullName = userModel.buildFullName();
            String prefix = indexMap.get((i + 1));
            sb.append(role.getEmoji())
                    .append(" ")
                    .append(prefix)
                    .append(fullName).append(" - ")
                    .append(ddzGameItemModel.buildCallInfoString()).append("\n");
        }

        String format = String.format(
                "🃏 【斗地主 - 叫分阶段】 🃏\n\n" +
                        "👥 玩家列表：\n%s", sb);

        // 计算下一个操作人
        Long nextFollowUserId = ddzGameModel.calculateCurrentFollower();
        // The model returns no next bidder once all three players have declared, which leads to
        // either game over or a named landlord.
        if (nextFollowUserId == null) {
            // 已经三个人都表态了
            if (ddzGameModel.hasNoFollowers()) {
                // 没有人下注
                String format1 = "🎯 当前没有玩家进行叫分，游戏结束";
                return format + format1;
            } else {
                // 有人下注
                DdzGameItemModel currentMaxBet = ddzGameModel.getCurrentMaxBet();
                Long userId = currentMaxBet.getUserId();
                UserModel userModel = userList.get(userIdToIndexMap.get(userId));
                String format1 = String
                        .format("👑 地主：*%s*  \n" +
                                "🎮 游戏即将开始！", "@" + userModel.getAtUserName());
                return format + format1;
            }
        } else {
            // Example: if the next bidder is the second item by id, targetIndex is 1 and the text
            // names seat 2, with the @ name between asterisks.
            int targetIndex = userIdToIndexMap.get(nextFollowUserId);
            String format1 = String
                    .format("🎯 当前轮到第 %s 位玩家：*%s* 进行叫分", (targetIndex + 1), "@" + userList.get(targetIndex).getAtUserName());
            return format + format1;
        }
    }

    /**
     * 构建叫分按钮
     */
    protected InlineKeyboardMarkup buildCallKeyBord(DdzGameModel ddzGameModel, int baseScore) {
        // Builds four rows: view hand, the three bid options, pass, and start game; each button
        // carries callback data built by the matching callback class.
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        rowsInline.add(ButtonFactory.callbackList("🔎 查看手牌", CheckCallback.buildData(ddzGameModel)));
        rowsInline.add(
                ButtonFactory.callbackList(
                        Lists.newArrayList(
                                Pair.of("叫" + baseScore + "分", FollowCallback.buildData(ddzGameModel.getId(), baseScore)),
                                Pair.of("叫" + baseScore * 2 + "分", FollowCallback.buildData(ddzGameModel.getId(), baseScore * 2)),
                                Pair.of("叫" + baseScore * 3 + "分", FollowCallback.buildData(ddzGameModel.getId(), baseScore * 3)))));

        // Passing and starting the game each get a row of their own, below the bid row.
        rowsInline.add(ButtonFactory.callbackList("💰 不叫", NotFollowCallback.buildData(ddzGameModel)));
        rowsInline.add(ButtonFactory.callbackList("🕹 开始游戏", StartGameCallback.buildData(ddzGameModel.getId())));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }


}

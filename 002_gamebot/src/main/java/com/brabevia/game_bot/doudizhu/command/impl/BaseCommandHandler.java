/*
 * Shared base for command handlers. It holds the injected services and empty default entry points
 * that subclasses override for the chat types they serve. It also builds the lobby text listing
 * joined players and rows of inline buttons, and wraps tasks in a per-key lock. The game handlers
 * build on the lobby text and lockRun.
 */
package com.brabevia.game_bot.doudizhu.command.impl;

import com.brabevia.game_bot.client.DdzMessageSender;
import com.brabevia.game_bot.doudizhu.command.CommandHandler;
import com.brabevia.game_bot.doudizhu.model.DdzGameItemModel;
import com.brabevia.game_bot.doudizhu.model.DdzGameModel;
import com.brabevia.game_bot.doudizhu.model.DdzScoreModel;
import com.brabevia.game_bot.doudizhu.service.DdzGameService;
import com.brabevia.game_bot.doudizhu.service.DdzScoreService;
import com.brabevia.game_bot.doudizhu.utils.LockUtils;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.service.AdService;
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
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardButton;

public abstract class BaseCommandHandler implements CommandHandler {
    private static final Logger log = LoggerFactory.getLogger(BaseCommandHandler.class);
    @Value("${disable.web.preview}")
    protected boolean disablePreview;
    @Value("${ddz.bot.username}")
    protected String botUsername;
    @Autowired
    protected DdzMessageSender ddzMessageSender;
    @Autowired
    protected UserService userService;
    @Autowired
    protected SysConfigService sysConfigService;
    @Autowired
    protected DdzGameService ddzGameService;
    @Autowired
    protected DdzScoreService ddzScoreService;
    @Autowired
    protected TransactionService transactionService;
    @Autowired
    protected AdService adService;
    /**
     * Prefix for each player line, keyed by one-based slot number 1 to 3.
     */
    protected Map<Integer, String> indexMap = new HashMap<Integer, String>() {
        {
            put(1, "1️⃣ \uD83D\uDC64：");
            put(2, "2️⃣ \uD83D\uDC64：");
            put(3, "3️⃣ \uD83D\uDC64：");
        }
    };

    /**
     * Left as a no-op so a subclass that only serves private chats needs no group code;
     * handlePrivate below works the same way.
     */
    @Override
    public void handleGroup(Update update) {
    }

    @Override
    public void handlePrivate(Update update) {
    }

    protected String buildStartMessageText(DdzGameModel ddzGameModel) {
        StringBuilder sb = new StringBuilder();
        // Sorts the model's own item list in place by id, so the caller's game model sees the new
        // order too and slots are numbered by ascending id.
        ddzGameModel.getItems().sort(Comparator.comparing(DdzGameItemModel::getId));
        for(int i = 0; i < ddzGameModel.getItems().size(); i++) {
            DdzGameItemModel ddzGameItemModel = ddzGameModel.getItems().get(i);
            Long userId = ddzGameItemModel.getUserId();
            // Each player costs one user lookup and one score lookup, and yields three lines:
            // name, score and a separator.
            UserModel userModel= userService.queryUser(userId);
            DdzScoreModel ddzScoreModel = ddzScoreService.queryScoreInfos(userId);
            sb.append(indexMap.get(i + 1)).append(userModel.buildFullName()).append("\n");
            sb.append("分数：").append(ddzScoreModel.getScore()).append("\n");
            sb.append("----").append("\n");
        }

        int existsNum = ddzGameModel.getItems().size();
        // Counts the seats left out of three. For example, two players give '2 / 3' with 1 still
        // needed, while three players select the full-table text instead.
        int leftNum = 3 - existsNum;
        String text;
        if(leftNum != 0) {
            // The \s escape keeps a trailing space on that line that the text block would
            // otherwise strip.
            text = """
                    🎉 欢迎来到【斗地主】 🎉
                    
                    🃏 游戏玩家加入中... 🃏
                    
                    👥 玩家列表：
                    %s
                    
                    ⏳ 当前人数：%d / 3 \s
                    📌 还差 %d 位玩家即可开始游戏，请耐心等待~
                    """;
            text = String.format(text, sb, existsNum, leftNum);
        } else {
            text = """
                    🎉 欢迎来到【斗地主】 🎉
                    
                    🃏 游戏即将开始！ 🃏
                    
                    👥 玩家列表：
                    %s
                    
                    ✅ 当前人数：3 / 3 \s
                    🚀 人员已到齐，点击【开始叫分】进入游戏！
                    """;
            // The full-table template has only one placeholder, so only the player list is passed.
            text = String.format(text, sb);
        }
        return text;
    }

    /**
     * Turns each (label, callback data) pair into one button, all in a single row in list order;
     * an empty list yields an empty row.
     */
    protected List<InlineKeyboardButton> createRowButtons(List<Pair<String, String>> pairs) {
        List<InlineKeyboardButton> rowInline = new ArrayList<>();
        for(Pair<String, String> pair : pairs) {
            InlineKeyboardButton button = new InlineKeyboardButton();
            button.setText(pair.getLeft());
            button.setCallbackData(pair.getRight());
            rowInline.add(button);
        }
        return rowInline;
    }

    /**
     * Runs the task only if LockUtils grants the key; a busy key means the task is skipped
     * silently, not queued or retried. Any exception from the task is caught and logged without
     * being rethrown. The key is released in finally whether the task returns or throws.
     */
    protected void lockRun(String key, Runnable runnable) {
        if(!LockUtils.tryLock(key)) {
            return;
        }

        try {
            runnable.run();
        } catch (Exception e) {
            log.error("error occurs while playing ddz game");
        } finally {
            LockUtils.unlock(key);
        }
    }
}

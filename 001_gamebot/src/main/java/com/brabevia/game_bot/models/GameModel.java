package com.brabevia.game_bot.models;

import com.google.common.reflect.TypeToken;
import com.brabevia.game_bot.enums.GameStatus;
import com.brabevia.game_bot.games.entity.DzGameExtraInfo;
import com.brabevia.game_bot.games.entity.jsdz.JsdzGameExtraInfo;
import com.brabevia.game_bot.games.entity.mlyxx.MlyxxGameExtraInfo;
import com.brabevia.game_bot.games.entity.qzdz.QzdzGameExtraInfo;
import com.brabevia.game_bot.games.entity.qznn.QznnGameExtraInfo;
import com.brabevia.game_bot.games.entity.qzsdb.QzsdbGameExtraInfo;
import com.brabevia.game_bot.games.entity.slot.SlotGameExtra;
import com.brabevia.game_bot.games.entity.twentyone.TwentyOneGameExtraInfo;
import com.brabevia.game_bot.games.entity.ybys.YbYsGameExtra;
import com.brabevia.game_bot.utils.GsonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

/**
 * The game row as the service sees it. lang is a Locale and endPageRefresh a flag rather than
 * GameDO's count.
 */
@Data
public class GameModel {

    private Long id;

    /**
     * 开局用户Id
     */
    private Long userId;

    /**
     * 游戏类型，GameType 的 type
     */
    private String type;

    private String uuid;

    /**
     * 游戏状态，GameStatus 的 name
     */
    private String status;

    private Long createTime;

    private Long modifyTime;

    /**
     * 参与人数
     */
    private Integer participants;

    /**
     * 游戏附加信息，json
     */
    private String extraInfo;

    private Long chatId;

    private Integer messageId;

    /**
     * 结束页是否已刷新
     */
    private boolean endPageRefresh;

    /**
     * May be null; unlike UserModel, there is no default locale to fall back on here.
     */
    private Locale lang;

    /**
     * The status as an enum; null when the stored text names no GameStatus.
     */
    public GameStatus getGameStatusEnum() {
        return GameStatus.fromCode(status);
    }

    /**
     * True once the game is FINISHED.
     */
    public boolean isEnd() {
        // Compared against the enum constant, so a null or unknown status reads as not ended
        // instead of throwing.
        return GameStatus.FINISHED == getGameStatusEnum();
    }

    /**
     * Every to*Extra reads the same extraInfo json as a different type; the caller picks the one
     * matching this game's type.
     */
    public DzGameExtraInfo toDzExtra() {
        // The result is parsed from the text, so changing it leaves extraInfo as it was until the
        // json is written back.
        return GsonUtils.fromJson(DzGameExtraInfo.class, extraInfo);
    }

    public JsdzGameExtraInfo toJsDzExtra() {
        return GsonUtils.fromJson(JsdzGameExtraInfo.class, extraInfo);
    }

    public MlyxxGameExtraInfo toMlyxxExtra() {
        return GsonUtils.fromJson(MlyxxGameExtraInfo.class, extraInfo);
    }

    public QzdzGameExtraInfo toQzdzExtra() {
        return GsonUtils.fromJson(QzdzGameExtraInfo.class, extraInfo);
    }

    public QznnGameExtraInfo toQznnExtra() {
        return GsonUtils.fromJson(QznnGameExtraInfo.class, extraInfo);
    }

    public QzsdbGameExtraInfo toQzsdbExtra() {
        return GsonUtils.fromJson(QzsdbGameExtraInfo.class, extraInfo);
    }

    public SlotGameExtra toSlotGameExtra() {
        return GsonUtils.fromJson(SlotGameExtra.class, extraInfo);
    }

    public TwentyOneGameExtraInfo to21Extra() {
        return GsonUtils.fromJson(TwentyOneGameExtraInfo.class, extraInfo);
    }

    public YbYsGameExtra toYbYsGameExtra() {
        return GsonUtils.fromJson(YbYsGameExtra.class, extraInfo);
    }

    /**
     * 十点半的牌堆
     */
    public List<String> toSdbPokers() {
        // The four card games store their deck the same way, so these all read one list. Which one
        // is called only documents the game.
        return toPokers();
    }

    /**
     * 三公的牌堆
     */
    public List<String> toSgPokers() {
        return toPokers();
    }

    /**
     * 炸金花的牌堆
     */
    public List<String> toZjhPokers() {
        return toPokers();
    }

    /**
     * 通比牛牛的牌堆
     */
    public List<String> toTbnnPokers() {
        return toPokers();
    }

    /**
     * The card games store their remaining deck as a json list of cards; a blank extraInfo gives a
     * new empty mutable list.
     */
    private List<String> toPokers() {
        if (StringUtils.isBlank(extraInfo)) {
            return new ArrayList<>(0);
        }
        // The TypeToken keeps the List<String> element type through erasure, so Gson builds
        // strings rather than a raw list.
        return GsonUtils.fromJson(new TypeToken<List<String>>() {}.getType(), extraInfo);
    }
}

/*
 * Holds one stored game row for a player: identifiers, timestamps, the bet, the stage and result
 * as strings, the chosen cards as a JSON array and per-game extra data as JSON text. Each helper
 * parses or compares these string fields on every call and caches nothing. The same extraInfo
 * string is read by one getter per game type, so callers must pick the getter that matches the
 * row's game.
 */
package com.brabevia.game_bot.models;

import com.google.common.reflect.TypeToken;
import com.brabevia.game_bot.enums.YcGameStage;
import com.brabevia.game_bot.enums.YcResultStatus;
import com.brabevia.game_bot.games.entity.DzPlayerExtraInfo;
import com.brabevia.game_bot.games.entity.ggl.GglGameExtraInfo;
import com.brabevia.game_bot.games.entity.jsdz.JsdzHostExtraInfo;
import com.brabevia.game_bot.games.entity.jsdz.JsdzPlayerExtraInfo;
import com.brabevia.game_bot.games.entity.mlyxx.MlyxxPlayerExtraInfo;
import com.brabevia.game_bot.games.entity.qzdz.QzdzPlayerExtraInfo;
import com.brabevia.game_bot.games.entity.qznn.QznnPlayerExtraInfo;
import com.brabevia.game_bot.games.entity.qzsdb.QzsdbPlayerExtraInfo;
import com.brabevia.game_bot.games.entity.sdb.SdbPlayerExtraInfo;
import com.brabevia.game_bot.games.entity.sg.SgPlayerExtraInfo;
import com.brabevia.game_bot.games.entity.twentyone.TwentyOneHostExtraInfo;
import com.brabevia.game_bot.games.entity.twentyone.TwentyOnePlayerExtraInfo;
import com.brabevia.game_bot.games.entity.ybys.YbYsPlayerExtra;
import com.brabevia.game_bot.utils.Base64Utils;
import com.brabevia.game_bot.utils.Card;
import com.brabevia.game_bot.utils.GsonUtils;
import com.brabevia.game_bot.utils.PokerGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

/**
 * Lombok generates accessors, equals, hashCode and toString, but skips getChoose because it is
 * written by hand below.
 */
@Data
public class YcGameModel {

    private Long id;
    private Long userId;
    private String uuid;
    private Long createTime;
    private Long modifyTime;
    private String betCash;
    private Integer version;
    private String choose;
    /**
     * Holds a YcGameStage name, or null before a stage has been set.
     */
    private String stage;
    private String resultStatus;
    private String moneyTransfer;
    private String extraInfo;

    public YcResultStatus toResultStatus() {
        return YcResultStatus.fromCode(resultStatus);
    }
    /**
     * Returns "" instead of null; the parsing methods below read the raw field and check it with
     * isBlank instead.
     */
    public String getChoose() {
        return StringUtils.defaultString(choose, "");
    }

    /**
     * 玩家所选的牌，以隐藏形式显示
     */
    public String toDzChoosePokerHideDisplay() {
        // Emits one hidden placeholder per chosen card, so the number of cards shows but not their
        // values; three cards give three placeholders joined by ", ".
        final List<String> choosePokers = toChoosePokers();
        return choosePokers
                .stream().map(x -> PokerGenerator.toDisplayHidePoker())
                .collect(Collectors.joining(", "));
    }
    public String toDzChoosePokerDisplay() {
        final List<String> choosePokers = toChoosePokers();
        return choosePokers
                .stream().map(PokerGenerator::toDisplayPoker)
                .collect(Collectors.joining(", "));
    }
    public List<String> toChoosePokers() {
        // A null or blank choose yields an empty mutable list without calling Gson.
        if (StringUtils.isBlank(choose)) {
            return new ArrayList<>(0);
        }
        // choose must be a JSON array of strings, such as the value toDzChoosePokersAsCard also
        // reads.
        return GsonUtils.fromJson(new TypeToken<List<String>>() {}.getType(), choose);
    }

    /**
     * 将玩家所选的牌解析为 Card 列表
     */
    public List<Card> toDzChoosePokersAsCard() {
        if (StringUtils.isBlank(choose)) {
            return new ArrayList<>(0);
        }
        final List<String> list = GsonUtils.fromJson(
                new TypeToken<List<String>>() {}.getType(), choose);
        // Reads the same JSON as toChoosePokers, then turns each string into a Card.
        return list.stream().map(Card::of).collect(Collectors.toList());
    }

    /**
     * 玩家附加信息 对象
     */
    public DzPlayerExtraInfo getDzPlayerExtraInfo() {
        // Deserializes extraInfo again on each call; the returned object is separate from the
        // string, so edits to it are lost unless serialized back into extraInfo.
        return GsonUtils.fromJson(DzPlayerExtraInfo.class, extraInfo);
    }

    /**
     * jsdz的游戏附加数据
     */
    public JsdzPlayerExtraInfo getJsDzPlayerExtraInfo() {
        return GsonUtils.fromJson(JsdzPlayerExtraInfo.class, extraInfo);
    }
    public JsdzHostExtraInfo getJsDzHostExtraInfo() {
        return GsonUtils.fromJson(JsdzHostExtraInfo.class, extraInfo);
    }

    public MlyxxPlayerExtraInfo getMlyxxPlayerExtraInfo() {
        return GsonUtils.fromJson(MlyxxPlayerExtraInfo.class, extraInfo);
    }

    public SdbPlayerExtraInfo getSdbPlayerExtraInfo() {
        return GsonUtils.fromJson(SdbPlayerExtraInfo.class, extraInfo);
    }

    /**
     * 抢庄牛牛
     */
    public QznnPlayerExtraInfo getQznnPlayerExtraInfo() {
        return GsonUtils.fromJson(QznnPlayerExtraInfo.class, extraInfo);
    }
    public QzdzPlayerExtraInfo getQzdzPlayerExtraInfo() {
        return GsonUtils.fromJson(QzdzPlayerExtraInfo.class, extraInfo);
    }
    public SgPlayerExtraInfo getSgPlayerExtraInfo() {
        return GsonUtils.fromJson(SgPlayerExtraInfo.class, extraInfo);
    }
    /**
     * 刮刮乐
     */
    public GglGameExtraInfo getGglExtraInfo() {
        // Only this getter Base64-decodes extraInfo before parsing, so rows for this game store
        // encoded text that the other getters cannot read as JSON.
        return GsonUtils.fromJson(
                GglGameExtraInfo.class, Base64Utils.decodeFromBase64(extraInfo));
    }
    public TwentyOnePlayerExtraInfo get21PlayerExtraInfo() {
        return GsonUtils.fromJson(TwentyOnePlayerExtraInfo.class, extraInfo);
    }
    public TwentyOneHostExtraInfo get21HostExtraInfo() {
        return GsonUtils.fromJson(TwentyOneHostExtraInfo.class, extraInfo);
    }
    public QzsdbPlayerExtraInfo getQzsdbPlayerExtraInfo() {
        return GsonUtils.fromJson(QzsdbPlayerExtraInfo.class, extraInfo);
    }
    public YbYsPlayerExtra getYbYsPlayerExtraInfo() {
        return GsonUtils.fromJson(YbYsPlayerExtra.class, extraInfo);
    }


    /**
     * A null stage, BET or BET_FINISH returns true; any other stage returns false.
     */
    public boolean canRevertMoneyIfGameNotFinished() {
        if (stage == null) {
            return true;
        }
        return StringUtils.equals(stage, YcGameStage.BET_FINISH.name())
                || StringUtils.equals(stage, YcGameStage.BET.name());
    }

    /**
     * Exact match on the enum name; when resultStatus is null, isWin, isRevert and isLose all
     * return false.
     */
    public boolean isWin() {
        return YcResultStatus.WIN.name().equals(resultStatus);
    }

    public boolean isRevert() {
        return YcResultStatus.REVERT.name().equals(resultStatus);
    }

    public boolean isLose() {
        return YcResultStatus.LOSE.name().equals(resultStatus);
    }

}

/*
 * Holds one player's state in a Dou Dizhu game and keeps it in step with storage. Each update
 * method reads one timestamp, writes the change through gameItemService, and then copies the same
 * values into the fields, so the object and the stored row share a modifyTime. gameItemService
 * must be set before any update call, and userService before getUser.
 */
package com.brabevia.game_bot.doudizhu.model;

import com.brabevia.game_bot.doudizhu.enums.DdzCallStatus;
import com.brabevia.game_bot.doudizhu.enums.DdzResult;
import com.brabevia.game_bot.doudizhu.enums.DdzRole;
import com.brabevia.game_bot.doudizhu.service.DdzGameItemService;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.service.UserService;

import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Data;

/**
 * 斗地主玩家对局信息的实体.
 */
@Data
public class DdzGameItemModel {
    private Long id;
    private Long userId;
    private DdzRole role;
    private DdzCallStatus callStatus;
    private int betScore;
    private DdzResult result;
    private List<Card> cards;
    private List<Card> onBoardCards;
    /**
     * 是否进行过牌检查.
     */
    private boolean checked = false;
    /**
     * 是否你的轮次.
     */
    private boolean yourTurn = false;
    /**
     * 死牌.
     */
    private List<Card> deadCards;
    private Long createTime;
    private Long modifyTime;
    private DdzGameItemService gameItemService;

    // 引用关系.
    private UserService userService;


    /**
     * The fields are assigned only after the service call returns, so if it throws, the object
     * keeps its old values.
     */
    public void updateCardInfo(List<Card> thisCards) {
        long now = System.currentTimeMillis();
        gameItemService.updateCardInfoById(this.id, thisCards, now);
        this.cards = thisCards;
        this.modifyTime = now;
    }

    public void updateRoleInfo(DdzRole ddzRole) {
        long now = System.currentTimeMillis();
        gameItemService.updateRoleInfo(this.id, ddzRole, now);
        this.role = ddzRole;
        this.modifyTime = now;
    }

    public void updateCallInfo(DdzCallStatus ddzCallStatus) {
        long now = System.currentTimeMillis();
        gameItemService.updateCallInfo(this.id, ddzCallStatus, now);
        this.callStatus = ddzCallStatus;
        this.modifyTime = now;
    }


    /**
     * WAITING and NOT_FOLLOW get fixed labels; any other status, null included, shows the score,
     * e.g. betScore 3 gives "叫 3 分".
     */
    public String buildCallInfoString() {
        if (this.callStatus == DdzCallStatus.WAITING) {
            return "待叫分";
        }
        if (this.callStatus == DdzCallStatus.NOT_FOLLOW) {
            return "不叫";
        }
        return "叫 " + this.betScore + " 分";
    }

    public String buildCardCheckDisplayString() {
        // 排序
        cards.sort(Comparator.comparing(Function.identity()));
        return cards.stream().map(Card::toDisplay).collect(Collectors.joining(" - "));
    }

    /**
     * Status and score are written as two separate service calls with the same timestamp, and the
     * fields change only after both return.
     */
    public void follow(int score) {
        long now = System.currentTimeMillis();
        gameItemService.updateCallInfo(this.id, DdzCallStatus.FOLLOW, now);
        gameItemService.updateBetScore(this.id, score, now);
        this.callStatus = DdzCallStatus.FOLLOW;
        this.betScore = score;
        this.modifyTime = now;
    }

    public void unfollow() {
        long now = System.currentTimeMillis();
        gameItemService.updateCallInfo(this.id, DdzCallStatus.NOT_FOLLOW, now);
        this.callStatus = DdzCallStatus.NOT_FOLLOW;
        this.modifyTime = now;
    }

    /**
     * Asks userService on each call instead of keeping the result.
     */
    public UserModel getUser() {
        return userService.queryUser(userId);
    }
}

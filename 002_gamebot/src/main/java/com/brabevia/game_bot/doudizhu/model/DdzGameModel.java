/*
 * Keeps one Dou Dizhu game in memory: three per-player items, extra data holding the base call and
 * three reserved cards, the game status and the cards in the out area. Status, extra data and
 * hands are saved through gameService, or through the items inside a transactionService call.
 * During bidding, the helpers read each item's call status and bet score to find the next bidder
 * and the highest bid. electAsLord then gives the reserved cards to the winner. Display helpers
 * turn the out area into text and the whole game into an image.
 */
package com.brabevia.game_bot.doudizhu.model;

import com.brabevia.game_bot.doudizhu.enums.DdzCallStatus;
import com.brabevia.game_bot.doudizhu.enums.DdzGameStatus;
import com.brabevia.game_bot.doudizhu.enums.DdzRole;
import com.brabevia.game_bot.doudizhu.service.DdzGameService;
import com.brabevia.game_bot.doudizhu.utils.DdzImageUtil;
import com.brabevia.game_bot.service.TransactionService;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.CollectionUtils;

@Slf4j
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class DdzGameModel {
    private Long id;
    /**
     * Per-player entries; the update methods use positions 0 to 2, so at least three items are
     * needed, and calculateCurrentFollower sorts this list by id in place.
     */
    private List<DdzGameItemModel> items;
    private Long userId;
    /**
     * getBaseCall, calculateCurrentFollower and electAsLord read this without a null check, so it
     * must be set first, for example by updateBaseCallAndThreeCards.
     */
    private DdzExtraModel extraModel;
    private Long createTime;
    private Long modifyTime;
    private DdzGameStatus status;
    private String chatId;
    private List<Card> outAreas;

    /**
     * Collaborators that save changes; they must be set before any update method runs.
     */
    private DdzGameService gameService;
    private TransactionService transactionService;

    public boolean isWaitStatus() {
        return this.status == DdzGameStatus.WAIT;
    }

    public boolean isCallStatus() {
        return this.status == DdzGameStatus.CALL;
    }

    /**
     * True only in CALL or RUNNING, so players can view their hands from the start of bidding
     * through play.
     */
    public boolean canCheckCardStatus() {
        return this.status == DdzGameStatus.CALL || this.status == DdzGameStatus.RUNNING;
    }

    /**
     * Each status update writes by id through gameService and leaves this object's status field as
     * it was, so the is-checks here still report the old status until it is set.
     */
    public void updateToCallStatus() {
        gameService.updateStatus(this.id, DdzGameStatus.CALL);
    }

    public void updateToRunningStatus() {
        gameService.updateStatus(this.id, DdzGameStatus.RUNNING);
    }

    public void updateToFinishStatus() {
        gameService.updateStatus(this.id, DdzGameStatus.FINISHED);
    }

    public int getBaseCall() {
        return this.extraModel.getBaseCall();
    }

    /**
     * Creates the extra model on first use, so a new game can receive its base call and reserved
     * cards; the whole model is then saved as JSON.
     */
    public void updateBaseCallAndThreeCards(int baseCall, Card one, Card two, Card three) {
        if (this.extraModel == null) {
            this.extraModel = DdzExtraModel.init();
        }
        extraModel.setBaseCall(baseCall);
        extraModel.setOne(one);
        extraModel.setTwo(two);
        extraModel.setThree(three);
        gameService.updateExtra(this.id, extraModel.toJson());
    }

    /**
     * Hands are assigned in list order, and all three writes run inside one transactionalCall.
     */
    public void updatePlayersCards(List<Card> player1, List<Card> player2, List<Card> player3) {
        transactionService.transactionalCall(() -> {
            items.get(0).updateCardInfo(player1);
            items.get(1).updateCardInfo(player2);
            items.get(2).updateCardInfo(player3);
        });
    }

    public void initPlayersRoleInfo(DdzRole ddzRole) {
        transactionService.transactionalCall(() -> {
            items.get(0).updateRoleInfo(ddzRole);
            items.get(1).updateRoleInfo(ddzRole);
            items.get(2).updateRoleInfo(ddzRole);
        });
    }

    public void initPlayersCallInfo(DdzCallStatus ddzCallStatus) {
        transactionService.transactionalCall(() -> {
            items.get(0).updateCallInfo(ddzCallStatus);
            items.get(1).updateCallInfo(ddzCallStatus);
            items.get(2).updateCallInfo(ddzCallStatus);
        });
    }

    /**
     * Returns null when no item has this userId; follow, unfollow and electAsLord call the result
     * directly.
     */
    public DdzGameItemModel getTargetItem(Long userId) {
        return items.stream().filter(item -> item.getUserId().equals(userId)).findFirst().orElse(null);
    }

    /**
     * Returns null once someone bids three times the base call. Otherwise it returns the first
     * WAITING player in id order, or else the player after the highest bidder.
     */
    public Long calculateCurrentFollower() {
        // 按id排序
        this.getItems().sort(Comparator.comparing(DdzGameItemModel::getId));
        // 如果有人叫三分，则返回空
        DdzGameItemModel topCaller = this.getItems().stream()
            .filter(item -> item.getCallStatus() == DdzCallStatus.FOLLOW
                && item.getBetScore() == this.extraModel.getBaseCall() * 3)
            .findFirst()
            .orElse(null);
        // For a base call of 2, a FOLLOW item with betScore 6 matches here and ends the bidding.
        if (topCaller != null) {
            return null;
        }
        DdzGameItemModel waiter = this.getItems().stream()
            .filter(item -> item.getCallStatus() == DdzCallStatus.WAITING)
            .findFirst()
            .orElse(null);
        // Nobody is waiting; with fewer than two followers there is no next bidder, so null is
        // returned.
        if (waiter == null) {
            // 逆时针取值
            List<DdzGameItemModel> followers = this.getItems().stream()
                .filter(item -> item.getCallStatus() == DdzCallStatus.FOLLOW).collect(Collectors.toList());
            if (followers.size() >= 2) {
                int maxBetIndex = -1;
                int maxBetScore = -1;
                for (int i = 0; i < followers.size(); i++) {
                    DdzGameItemModel ddzGameItemModel = followers.get(i);
                    // Strict greater-than keeps the first of tied bids in id order.
                    if (ddzGameItemModel.getBetScore() > maxBetScore) {
                        maxBetScore = ddzGameItemModel.getBetScore();
                        maxBetIndex = i;
                    }
                }
                // Wraps to the next follower; bets 1 and 2 give maxBetIndex 1, and (1+1)%2 = 0
                // picks the first follower.
                return followers.get((maxBetIndex + 1) % followers.size()).getUserId();
            }
            return null;
        } else {
            return waiter.getUserId();
        }
    }

    public int getCurrentMaxBetScore() {
        DdzGameItemModel ddzGameItemModel = this.getCurrentMaxBet();
        // Returns 0 when nobody has followed.
        if (ddzGameItemModel == null) {
            return 0;
        }
        return ddzGameItemModel.getBetScore();
    }

    public DdzGameItemModel getCurrentMaxBet() {
        return this.items.stream().filter(item -> item.getCallStatus() == DdzCallStatus.FOLLOW)
            .max(Comparator.comparing(DdzGameItemModel::getBetScore))
            .orElse(null);
    }

    public boolean hasNoFollowers() {
        return this.items
            .stream()
            .noneMatch(item -> item.getCallStatus() == DdzCallStatus.FOLLOW);
    }

    public void follow(Long followUserId, int betScore) {
        this.getTargetItem(followUserId).follow(betScore);
    }

    public void unfollow(Long unfollowUserId) {
        this.getTargetItem(unfollowUserId).unfollow();
    }

    public void electAsLord(Long lordUserId) {
        DdzGameItemModel targetItem = this.getTargetItem(lordUserId);
        // Marks the landlord and puts the three reserved cards before the current hand, then saves
        // the new hand through the item.
        targetItem.updateRoleInfo(DdzRole.LANDLORD);
        List<Card> cards = targetItem.getCards();
        List<Card> threeCards = this.extraModel.getCards();
        List<Card> newHands = new ArrayList<>();
        newHands.addAll(threeCards);
        newHands.addAll(cards);
        targetItem.updateCardInfo(newHands);
    }

    public String buildOutAreasDisplay(boolean hide) {
        if (CollectionUtils.isEmpty(this.outAreas)) {
            return "";
        }
        // When hide is set, every card shows as the same fixed symbol, so only the number of cards
        // can be seen.
        return this.outAreas.stream().map(card -> hide ? "\uD83C\uDCCF" : card.toDisplay()).collect(Collectors.joining(" "));
    }

    public DdzGameItemModel getLordItem() {
        // The first LANDLORD item in list order, or null if there is none.
        return this.getItems().stream().filter(item -> item.getRole() == DdzRole.LANDLORD).findFirst().orElse(null);
    }

    public BufferedImage getBackgroundImage() {
        // The image is read from the classpath on each call; a read failure is logged and rethrown
        // unchecked.
        try {
            InputStream is = getClass().getResourceAsStream("/doudizhu/background3.png");
            return ImageIO.read(is);
        } catch (IOException e) {
            log.error("error occurs: ", e);
            throw new RuntimeException(e);
        }
    }

    public InputStream generatePic() throws Exception {
        return DdzImageUtil.generate(this);
    }
}

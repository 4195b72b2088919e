package com.brabevia.game_bot.models.premium;

import com.brabevia.game_bot.service.PremiumReqService;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * A stars request sent to the gift API: who pays (userId), who receives (actUserId), its status and the
 * message that shows it. Read through PremiumReqService, which it keeps to update its message id.
 */
@Data
public class StarsReqModel {

    private Long id;

    private String reqId;

    private Integer month;

    private Long userId;

    private Long actUserId;

    private String levelKey;

    private String name;

    private Integer messageId;

    private String status;

    private Integer version;

    private Long createTime;

    private Long modifyTime;

    /**
     * Transient and left out of toString, equals and hashCode; PremiumReqServiceImpl sets it when
     * converting a row.
     */
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private transient PremiumReqService premiumReqService;

    /**
     * Updates the stars table through updateStarsMessageId; false when no row with reqId changed.
     */
    public boolean updateMessageId(Integer messageId) {
        this.messageId = messageId;
        return premiumReqService.updateStarsMessageId(reqId, messageId);
    }
}

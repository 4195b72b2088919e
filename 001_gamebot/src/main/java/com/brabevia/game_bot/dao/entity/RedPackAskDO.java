package com.brabevia.game_bot.dao.entity;

import com.brabevia.game_bot.utils.Base64Utils;
import lombok.Data;
import org.apache.commons.lang3.StringUtils;

/**
 * One claim of a red pack share; the names come from the claimer's user row, plain or Base64,
 * and the name getters return the readable text.
 */
@Data
public class RedPackAskDO {

    private Long id;
    private Long userId;
    private String uuid;
    /**
     * 抢到的金额
     */
    private String redPack;
    private Long createTime;
    private String firstName;
    private String base64FirstName;
    private String lastName;
    private String base64LastName;

    /**
     * The plain name wins; otherwise the decoded Base64 one is used. A blank Base64 value is
     * returned undecoded.
     */
    public String getFirstName() {
        return readable(firstName, base64FirstName);
    }

    public String getLastName() {
        return readable(lastName, base64LastName);
    }

    /**
     * A null Base64 value passes the blank check, so it comes back as null without decoding.
     */
    private static String readable(String plain, String base64) {
        if (plain != null) {
            return plain;
        }
        if (StringUtils.isBlank(base64)) {
            return base64;
        }
        return Base64Utils.decodeFromBase64(base64);
    }
}

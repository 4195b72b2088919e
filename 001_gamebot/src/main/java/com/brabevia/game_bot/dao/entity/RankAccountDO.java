/*
 * Holds one user's ranking row: balance and total deposit as strings, bet and win counts, and a
 * first and last name that may be stored plain or Base64-encoded. Lombok @Data generates the other
 * accessors, and the two explicit name getters take the place of the generated ones so callers
 * receive a readable name.
 */
package com.brabevia.game_bot.dao.entity;

import com.brabevia.game_bot.utils.Base64Utils;
import lombok.Data;

@Data
public class RankAccountDO {

    /**
     * id
     */
    private Long id;
    /**
     * 用户id
     */
    private Long userId;

    /**
     * 姓名
     */
    private String firstName;
    /**
     * base64 编码的名字
     */
    private String base64FirstName;
    /**
     * lastName名字
     */
    private String lastName;
    private String base64LastName;
    /**
     * 余额
     */
    private String cash;
    /**
     * 充值总额
     */
    private String deposit;
    /**
     * 总下注次数
     */
    private int totalCount;
    /**
     * 总中奖次数
     */
    private int winCount;

    /**
     * The plain value takes priority over the encoded one. When both are null the result is null.
     */
    public String getFirstName() {
        if (firstName != null) {
            return firstName;
        }
        if (base64FirstName != null) {
            return Base64Utils.decodeFromBase64(base64FirstName);
        }
        return null;
    }

    public String getLastName() {
        if (lastName != null) {
            return lastName;
        }
        if (base64LastName != null) {
            return Base64Utils.decodeFromBase64(base64LastName);
        }
        return null;
    }
}

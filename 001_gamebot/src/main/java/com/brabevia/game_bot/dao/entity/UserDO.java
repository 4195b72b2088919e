package com.brabevia.game_bot.dao.entity;

import com.brabevia.game_bot.utils.Base64Utils;
import lombok.Data;
import org.apache.commons.lang3.StringUtils;

/**
 * A Telegram user. Names may be stored plain (older rows) or Base64-encoded; the name getters
 * below return the readable text, so the plain and base64 fields are set only by the mapper.
 */
@Data
public class UserDO {

    /**
     * Lombok writes the other accessors, so the generated getBase64* getters return the raw stored
     * text. The name getters below return readable text.
     */
    private Long id;
    /**
     * Telegram 用户Id
     */
    private Long userId;
    private String username;
    private String base64Username;
    private String firstName;
    private String base64FirstName;
    private String lastName;
    private String base64LastName;
    private String title;
    private String base64Title;
    /**
     * 上次签到时间（毫秒）
     */
    private Long lastSign;
    private Long totalCount;
    private Long winCount;
    private Long createTime;
    private Long modifyTime;

    /**
     * Plain username first, then the decoded Base64 copy, otherwise null.
     */
    public String getUsername() {
        return readable(username, base64Username);
    }

    public String getFirstName() {
        return readable(firstName, base64FirstName);
    }

    public String getLastName() {
        return readable(lastName, base64LastName);
    }

    /**
     * Unlike the names, the Base64 title wins over the plain one whenever it is non-null.
     */
    public String getTitle() {
        if (base64Title != null) {
            return decode(base64Title);
        }
        return title;
    }

    /**
     * An empty plain name still wins over Base64. Only a null plain field lets the Base64 copy be
     * read, and both null give null.
     */
    private static String readable(String plain, String base64) {
        if (plain != null) {
            return plain;
        }
        if (base64 != null) {
            return decode(base64);
        }
        return null;
    }

    /**
     * Blank values (stored when a name was blank) are returned as they are rather than decoded.
     */
    private static String decode(String base64) {
        if (StringUtils.isBlank(base64)) {
            return base64;
        }
        return Base64Utils.decodeFromBase64(base64);
    }
}

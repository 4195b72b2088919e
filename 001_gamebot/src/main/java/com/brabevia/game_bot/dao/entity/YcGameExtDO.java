/*
 * Extends the YcGameDO record with the player's name and a title, each kept in a plain field and a
 * Base64 field, and the getters choose which copy to return. Because callSuper is false, equals
 * and hashCode compare only the fields declared here and not the parent's.
 */
package com.brabevia.game_bot.dao.entity;

import com.brabevia.game_bot.utils.Base64Utils;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class YcGameExtDO extends YcGameDO {
    private String firstName;
    private String base64FirstName;
    private String lastName;
    private String base64LastName;
    private String title;
    private String base64Title;


    /**
     * Unlike the name getters, this checks the encoded title first, so a set base64Title hides any
     * plain title.
     */
    public String getTitle() {
        if (base64Title != null) {
            return Base64Utils.decodeFromBase64(base64Title);
        }
        if (title != null) {
            return title;
        }
        return null;
    }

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

/*
 * Row of the rank list for one user, holding first and last names in plain and Base64 form, cash
 * as text, and total and winning game counts. Lombok @Data generates the other accessors; the two
 * name getters are written by hand so that they fall back to the Base64 copies.
 */
package com.brabevia.game_bot.dao.entity;

import com.brabevia.game_bot.utils.Base64Utils;
import lombok.Data;

@Data
public class RankAccountDO {
    private Long id;
    private Long userId;
    private String firstName;
    private String base64FirstName;
    private String lastName;
    private String base64LastName;
    private String cash;
    private int totalCount;
    private int winCount;


    /**
     * The plain name wins when it is non-null; otherwise the Base64 copy is decoded, and null
     * comes back only when both are null.
     */
    public String getFirstName() {
        if (this.firstName != null) {
            return firstName;
        }

        if (this.base64FirstName != null) {
            return Base64Utils.decodeFromBase64(base64FirstName);
        }
        return null;
    }

    public String getLastName() {
        if (this.lastName != null) {
            return lastName;
        }

        if (this.base64LastName != null) {
            return Base64Utils.decodeFromBase64(base64LastName);
        }
        return null;
    }
}

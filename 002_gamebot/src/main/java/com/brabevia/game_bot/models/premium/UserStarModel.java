package com.brabevia.game_bot.models.premium;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A recipient of a Telegram Stars as the gift API finds it: its recipient key, display name and photo url.
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class UserStarModel {

    /**
     * The gift API's key for this recipient, kept apart from its display name.
     */
    private String recipient;

    private String name;

    private String url;
}

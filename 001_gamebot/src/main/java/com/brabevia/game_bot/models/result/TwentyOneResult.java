/*
 * Empty result type; with no fields, @Data generates no getters or setters.
 */
package com.brabevia.game_bot.models.result;

import lombok.Data;

@Data
public class TwentyOneResult {
}

/*
 * Adds first name, last name and title to YcGameModel; equality includes inherited fields.
 */
package com.brabevia.game_bot.models;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class YcGameExtModel extends YcGameModel {

    private String firstName;

    private String lastName;

    private String title;
}

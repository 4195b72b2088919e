/*
 * Enumerates four member states, ADMIN, MEMBER, NOT_IN and ERROR, with no attached data.
 */
package com.brabevia.game_bot.enums;

public enum MemberStatus {
	ADMIN,
	MEMBER,
	NOT_IN,
	ERROR
}

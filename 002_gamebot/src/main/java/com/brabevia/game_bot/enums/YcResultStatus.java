/*
 * Result states WIN, LOSE and REVERT, each with a Chinese label in desc. fromCode matches text
 * case-insensitively against the constant names only, not the labels, and returns null for blank
 * or unknown input.
 */
package com.brabevia.game_bot.enums;

import org.apache.commons.lang3.StringUtils;

public enum YcResultStatus {
	WIN("赢"),
	LOSE("输"),
	REVERT("回退");
	
	private String desc;
	
	YcResultStatus(String desc){
		this.desc = desc;
	}
	
	public static YcResultStatus fromCode(String code) {
		if(StringUtils.isBlank(code)) {
			return null;
		}
		for(YcResultStatus value : values()) {
			if(StringUtils.equalsIgnoreCase(code, value.name())) {
				return value;
			}
		}
		
		return null;
	}

	public String getDesc() {
		return desc;
	}
	
}

/*
 * Lists the bot's games. Each constant carries a short type code, a Chinese display name and a
 * slash command, and fromCode maps text back to a game.
 */
package com.brabevia.game_bot.enums;

import org.apache.commons.lang3.StringUtils;

public enum GameType {
	
	YC("YC","十二生肖","/yc"),
	TWO_EIGHT("TWO_EIGHT","幸运28","/28"),
	BJL("BJ","百家乐","/bj"),
	FQ("FQ","飞禽走兽","/fq"),
	HH("HH","红黑大战","/hh"),
	JSSH("JSSH","极速梭哈","/suoha"),
	LHD("LHD","龙虎斗","/dt"),
	SG("SG","三公","/sg"),
	SGJ("SGJ","水果机","/bg"),
	SDB("SDB","十点半","/sd"),
	QPNN("QPNN","通比牛牛","/nn"),
	TWENTY_ONE("TWENTY_ONE","二十一点","/21"),
	XYLP("LP","幸运轮盘","/lp"),
	YGNN("YG","勇敢牛牛","/pj"),
	YXX("YX","鱼虾蟹","/yx"),
	MLYXX("MLYX","马来版鱼虾蟹","/mlyx"),
	ZJH("ZJH","炸金花","/zjh"),
	DZ("DZ","德州扑克","/dz"),
	JSDZ("JSDZ","极速德州","/jsdz"),
	THREE_SIX("THREE_SIX","欧式轮盘36","/36"),
	M_THREE_SIX("M_THREE_SIX","美式轮盘36","/m36"),
	;
	
	GameType(String type,String name, String cmd) {
		this.type = type;
		this.name = name;
		this.cmd = cmd;
	}
	
	/**
	 * Compares the input case-insensitively with each constant's name, cmd and type, and returns
	 * the first constant in declaration order that matches any of them. Blank or unmatched input
	 * gives null. For example "bjl", "/BJ" and "bj" all resolve to BJL, through its name, cmd and
	 * type.
	 */
	public static GameType fromCode(String code) {
		if(StringUtils.isBlank(code)) {
			return null;
		}
		for(GameType value : GameType.values()) {
			if(StringUtils.equalsIgnoreCase(value.name(), code) 
					|| StringUtils.equalsIgnoreCase(value.getCmd(), code)
					|| StringUtils.equalsIgnoreCase(value.getType(), code)) {
				return value;
			}
		}
		
		return null;
	}
	
	private String type;
	private String name;
	private String cmd;

	public String getType() {
		return type;
	}

	/**
	 * Returns the display label given to the constructor, not the constant identifier that
	 * Enum.name() returns.
	 */
	public String getName() {
		return name;
	}

	public String getCmd() {
		return cmd;
	}
}

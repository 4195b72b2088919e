/*
 * Loads TrueType fonts from the classpath once, during class initialization, sizes each to 15
 * points, registers them with the local graphics environment and indexes them by locale so getFont
 * can pick one per language. All state is static and is filled by the static block before getFont
 * can be reached. Any missing or unreadable font file makes the block throw, so class
 * initialization fails and every later use of the class fails as well.
 */
package com.brabevia.game_bot.font;

import com.brabevia.game_bot.utils.LocaleUtil;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.InputStream;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;

public class FontFactory {

	private static final Logger log = LoggerFactory.getLogger(FontFactory.class);
	/**
	 * Shared by both the simplified and the traditional Chinese locale entries.
	 */
	private static Font font;

	private static Font JP_FONT;

	private static Font KR_FONT;

	private static Font COMMON_FONT;

	private static Font VN_FONT;

	private static Font TH_FONT;

	private static Font EN_FONT;

	/**
	 * Written only in the static block, then read by getFont, so lookups need no locking.
	 */
	private static Map<Locale, Font> fontMap = new ConcurrentHashMap<>();

	static {
		try {
			InputStream fontStream = new ClassPathResource("fonts/SIMYOU.TTF").getInputStream();
			font = Font.createFont(Font.TRUETYPE_FONT, fontStream);
			// 设置字体大小
			font = font.deriveFont(15f);

			InputStream fontStreamJP = new ClassPathResource("fonts/ZenOldMincho-Regular.ttf").getInputStream();
			JP_FONT = Font.createFont(Font.TRUETYPE_FONT, fontStreamJP).deriveFont(15f);

			InputStream fontStreamKR = new ClassPathResource("fonts/NanumMyeongjo-Regular.ttf").getInputStream();
			KR_FONT = Font.createFont(Font.TRUETYPE_FONT, fontStreamKR).deriveFont(15f);

			InputStream fontStreamALL = new ClassPathResource("fonts/NotoSans-VariableFont_wdth,wght.ttf")
					.getInputStream();
			COMMON_FONT = Font.createFont(Font.TRUETYPE_FONT, fontStreamALL).deriveFont(15f);

			InputStream fontStreamVN = new ClassPathResource("fonts/Tinos-Regular.ttf").getInputStream();
			VN_FONT = Font.createFont(Font.TRUETYPE_FONT, fontStreamVN).deriveFont(15f);

			InputStream fontStreamTH = new ClassPathResource("fonts/Taviraj-Regular.ttf").getInputStream();
			TH_FONT = Font.createFont(Font.TRUETYPE_FONT, fontStreamTH).deriveFont(15f);

			InputStream fontStreamEN = new ClassPathResource("fonts/Sansation-Regular.ttf").getInputStream();
			EN_FONT = Font.createFont(Font.TRUETYPE_FONT, fontStreamEN).deriveFont(15f);

			// Registering makes each font's family name known to the graphics environment, so code
			// that creates a Font by name can find it.
			GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			ge.registerFont(font);
			ge.registerFont(JP_FONT);
			ge.registerFont(KR_FONT);
			ge.registerFont(COMMON_FONT);
			ge.registerFont(VN_FONT);
			ge.registerFont(TH_FONT);
			ge.registerFont(EN_FONT);

			fontMap.put(LocaleUtil.getSimpleCN(), font);
			fontMap.put(LocaleUtil.getTradCN(), font);
			fontMap.put(LocaleUtil.getJapan(), JP_FONT);
			// COMMON_FONT is mapped here for the Russian locale only.
			fontMap.put(LocaleUtil.getRussian(), COMMON_FONT);
			fontMap.put(LocaleUtil.getKorea(), KR_FONT);
			fontMap.put(LocaleUtil.getThailand(), TH_FONT);
			fontMap.put(LocaleUtil.getVietnamese(), VN_FONT);
			fontMap.put(LocaleUtil.getEnglish(), EN_FONT);
		} catch (Exception e) {
			log.error("error occurs: ", e);
			throw new RuntimeException("wuzi image cant find");
		}

	}

	/**
	 * Matching uses Locale.equals, so a locale with the right language but a different country or
	 * variant misses the exact entry. That miss returns the font mapped to
	 * LocaleUtil.getDefault(), which is looked up on every call.
	 */
	public static Font getFont(Locale locale) {
		return fontMap.getOrDefault(locale, fontMap.get(LocaleUtil.getDefault()));
	}
}

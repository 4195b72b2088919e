/*
 * Declares lookups of ad text by type, plain or Markdown, each with a Locale overload.
 */
package com.brabevia.game_bot.service;

import java.util.Locale;

/**
 * @description 广告文案相关
 */
public interface AdService {

    String queryAdStringByType(String type);

    String queryAdStringByType(String type, Locale locale);

    String queryAdStringByTypeOfMarkDown(String type);

    String queryAdStringByTypeOfMarkDown(String type, Locale locale);
}

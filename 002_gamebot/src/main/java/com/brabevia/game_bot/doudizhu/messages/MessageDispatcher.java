/*
 * Routes each Telegram update to a MessageHandler chosen by the message's exact text. Spring
 * injects every handler bean, and afterPropertiesSet must build the map before dispatch can find
 * anything.
 */
package com.brabevia.game_bot.doudizhu.messages;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.Update;

@Component
public class MessageDispatcher implements InitializingBean {

    private static final Logger log = LoggerFactory.getLogger(MessageDispatcher.class);

    @Autowired
    private List<MessageHandler> messageHandlers;

    private final Map<String, MessageHandler> handlers = new HashMap<>();

    public void dispatch(Update update) {
        String text = update.getMessage().getText();
        MessageHandler handler = handlers.getOrDefault(text, null);
        if (handler != null) {
            handler.handle(update);
            return;
        }
        // 未匹配到命令时交给默认处理器（text() 返回 null 的处理器）
        handlers.get(null).handle(update);
    }


    @Override
    public void afterPropertiesSet() throws Exception {
        for (MessageHandler messageHandler : messageHandlers) {
            // HashMap allows a null key, so a fallback handler whose text() returns null is stored
            // like the others; a repeated text overwrites the earlier handler.
            handlers.put(messageHandler.text(), messageHandler);
        }
    }
}

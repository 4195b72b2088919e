/*
 * Routes incoming command messages to the CommandHandler beans by their first word. It then calls
 * the group or private entry point, depending on the chat type and the handler's accept flags. The
 * lookup map is filled once at startup, before any dispatch.
 */
package com.brabevia.game_bot.doudizhu.command;

import com.brabevia.game_bot.utils.ChatUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;

@Component
public class CommandDispatcher implements InitializingBean {
    private static final Logger log = LoggerFactory.getLogger(CommandDispatcher.class);

    @Autowired
    private List<CommandHandler> commandHandlers;
    @Value("${ddz.bot.username}")
    private String botUsername;

    /**
     * Filled by afterPropertiesSet, with each handler stored under two keys.
     */
    private final Map<String, CommandHandler> handlers = new HashMap<>();

    public void dispatch(Update update) {
        Message message = update.getMessage();
        String chatType = message.getChat().getType();
        // Only the first whitespace-separated token is the command, so '/create_ddz extra words'
        // looks up '/create_ddz'.
        String text = message.getText().split("\\s")[0];
        CommandHandler handler = handlers.getOrDefault(text, null);
        if (handler != null) {
            if (ChatUtil.isPrivateChat(chatType) && handler.acceptPrivate()) {
                handler.handlePrivate(update);
            }else if (ChatUtil.isGroupChat(chatType) && handler.acceptGroup()) {
                handler.handleGroup(update);
            }
            // Returning here means a known command in a chat type the handler does not accept is
            // dropped without logging.
            return;
        }
        log.info("unhandled command {}", text);
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        for (CommandHandler commandHandler : commandHandlers) {
            handlers.put(commandHandler.command(), commandHandler);
            // Group clients send commands as '/cmd@botname', and this second key lets those match.
            // If two handlers return the same command, the later one in the list replaces the
            // earlier.
            handlers.put(commandHandler.command() + "@" + botUsername, commandHandler);
        }
    }
}

package com.brabevia.game_bot.doudizhu.callback;

import com.brabevia.game_bot.games.entity.JsonFy;
import com.brabevia.game_bot.utils.GsonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.Update;

/**
 * Routes a button press by the type its callback data (the JSON of a {@link CommonData}) names to
 * the handler of that type, which gets the data read as its own entity.
 */
@Component
public class CallbackDispatcher implements InitializingBean {
    private static final Logger log = LoggerFactory.getLogger(CallbackDispatcher.class);

    @Autowired
    private List<CallbackHandler<?>> callbackHandlers;

    private final Map<String, CallbackHandler<?>> handlers = new HashMap<>();

    /**
     * The data is parsed twice: once as CommonData to learn the type, then as the handler's own
     * entity.
     */
    public void dispatch(Update update) {
        String data = update.getCallbackQuery().getData();
        CommonData commonData = GsonUtils.fromJson(CommonData.class, data);
        // Data that does not parse, or that names no registered type, is only logged and never
        // raised.
        CallbackHandler<?> handler = commonData == null ? null : handlers.get(commonData.getType());
        if (handler == null) {
            log.info("unhandled callback {}", data);
            return;
        }
        handle(handler, update, data);
    }

    /**
     * A typed helper, so the handler's T and the entity read through getDataType line up.
     */
    private <T> void handle(CallbackHandler<T> handler, Update update, String data) {
        handler.handle(update, GsonUtils.fromJson(handler.getDataType(), data));
    }

    @Override
    public void afterPropertiesSet() {
        // Types must be unique, because a later handler with the same type() replaces the earlier
        // one.
        for (CallbackHandler<?> callbackHandler : callbackHandlers) {
            handlers.put(callbackHandler.type(), callbackHandler);
        }
    }

    /**
     * Callback data: the entities name their handler's type through getType, which toJson writes
     * into the type field that the dispatcher reads back.
     */
    @Data
    public static class CommonData extends JsonFy {
        private String type;

        @Override
        public String toJson() {
            // The field is filled from the overridden getType just before serialising, so the JSON
            // always names the subclass's type.
            this.type = getType();
            return super.toJson();
        }
    }
}

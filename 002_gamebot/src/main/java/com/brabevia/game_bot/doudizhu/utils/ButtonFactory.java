/*
 * Builds Telegram inline keyboards. Static helpers make single buttons of the callback, link,
 * inline-query and pay kinds, and an instance gathers buttons row by row into a keyboard or
 * markup. buildJoinKeyBord puts together the three-row join, exit and start-calling keyboard for a
 * game, using callback data built by each handler class.
 */
package com.brabevia.game_bot.doudizhu.utils;

import com.google.common.collect.Lists;
import com.brabevia.game_bot.doudizhu.callback.impl.ExitGameCallback;
import com.brabevia.game_bot.doudizhu.callback.impl.JoinGameCalllback;
import com.brabevia.game_bot.doudizhu.callback.impl.StartCallGameCallback;
import com.brabevia.game_bot.doudizhu.model.DdzGameModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardButton;

/**
 * 功能描述: 用于构建多种类型的内联键盘按钮，支持链式调用
 */
public class ButtonFactory {

    /**
     * Each inner list is one row, in the order that row was called.
     */
    private final List<List<InlineKeyboardButton>> keyboard = new ArrayList<>();

    private ButtonFactory() {
    }

    public static ButtonFactory create() {
        return new ButtonFactory();
    }

    public ButtonFactory row(InlineKeyboardButton... buttons) {
        // Arrays.asList wraps the varargs array as a fixed-size list, so the row cannot grow or
        // shrink later.
        keyboard.add(Arrays.asList(buttons));
        return this;
    }

    public List<List<InlineKeyboardButton>> build() {
        // Returns the builder's own list, not a copy, so later row calls still change what the
        // caller holds.
        return keyboard;
    }

    public InlineKeyboardMarkup toMarkup() {
        InlineKeyboardMarkup markup = new InlineKeyboardMarkup();
        // The markup shares the same list, so rows added after this call also appear in it.
        markup.setKeyboard(keyboard);
        return markup;
    }

    // -------------------- Builders for common button types --------------------
    public static InlineKeyboardButton callback(String text, String callbackData) {
        InlineKeyboardButton b = new InlineKeyboardButton();
        b.setText(text);
        // The Bot API limits callback data to 1–64 bytes, so callers must keep the encoded data
        // within that.
        b.setCallbackData(callbackData);
        return b;
    }

    public static List<InlineKeyboardButton> callbackList(String text, String callbackData) {
        return Lists.newArrayList(callback(text, callbackData));
    }

    /**
     * Makes one row of callback buttons, one per pair in list order, with the left value as the
     * label and the right value as the callback data.
     */
    public static List<InlineKeyboardButton> callbackList(List<Pair<String,String>> textCallbackList) {
        return textCallbackList.stream().map(textCallback->{
            return callback(textCallback.getLeft(),textCallback.getRight());
        }).collect(Collectors.toList());
    }

    public static InlineKeyboardButton url(String text, String url) {
        InlineKeyboardButton b = new InlineKeyboardButton();
        b.setText(text);
        b.setUrl(url);
        return b;
    }

    public static List<InlineKeyboardButton> urlList(String text, String url) {
        return Lists.newArrayList(url(text, url));
    }

    public static InlineKeyboardButton switchInline(String text, String query) {
        InlineKeyboardButton b = new InlineKeyboardButton();
        b.setText(text);
        // Makes the client pick a chat and prefill it with the bot's username and this query; the
        // current-chat variant below does the same in the chat where the button appears.
        b.setSwitchInlineQuery(query);
        return b;
    }

    public static InlineKeyboardButton switchInlineCurrent(String text, String query) {
        InlineKeyboardButton b = new InlineKeyboardButton();
        b.setText(text);
        b.setSwitchInlineQueryCurrentChat(query);
        return b;
    }

    public static InlineKeyboardButton pay(String text) {
        InlineKeyboardButton b = new InlineKeyboardButton();
        b.setText(text);
        b.setPay(true);
        return b;
    }

    /**
     * Each button gets its own row, so the three are stacked vertically; all their callback data
     * is built from the same game.
     */
    public static InlineKeyboardMarkup buildJoinKeyBord(DdzGameModel gameModel) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        List<InlineKeyboardButton> joinGame = ButtonFactory.callbackList("🎲 加入游戏", JoinGameCalllback.buildData(gameModel));
        rowsInline.add(joinGame);
        List<InlineKeyboardButton> exitGame = ButtonFactory.callbackList( "🔙 退出游戏", ExitGameCallback.buildData(gameModel));
        rowsInline.add(exitGame);
        List<InlineKeyboardButton> startGame = ButtonFactory.callbackList(  "🕹 开始叫分", StartCallGameCallback.buildData(gameModel));
        rowsInline.add(startGame);
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }
}

/*
 * Offers a language picker and stores the chosen language for a user or a group. On the command,
 * setHeaderInfo writes a prompt in four languages, and extraProcess attaches one button per
 * language. In a private chat these are personal buttons keyed by the sender's id; elsewhere they
 * are group buttons keyed by the chat id. When a button is pressed, handleCallBack gets a
 * LanguageModel as extra data, deletes the picker message, saves the language through
 * sysConfigService and posts the matching confirmation from responseMap.
 */
package com.brabevia.game_bot.games.nongame;

import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.games.BaseGame;
import com.brabevia.game_bot.games.Game;
import com.brabevia.game_bot.games.context.GameCallBackContext;
import com.brabevia.game_bot.models.language.LanguageModel;
import com.brabevia.game_bot.utils.ChatUtil;
import com.brabevia.game_bot.utils.RetryUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Chat;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardButton;

@Component
public class SetLanCommand extends BaseGame implements Game {

    // 定义响应映射，key是ButtonMsg，value是要返回的消息
    private static Map<ButtonMsg, String> responseMap = new HashMap<ButtonMsg, String>() {
        {

            // 中文（简体）
            put(ButtonMsg.LAN_CHINESE_SIMP_G, String.format(
                    "🌐 群语言设置成功！\n" +
                            "该群的默认语言已设置为：%s\n" +
                            "🛠 所有群内的游戏将优先使用此语言。",
                    ButtonMsg.LAN_CHINESE_SIMP_G.getName()));

            // Group entries (_G) speak of the chat's default language and personal entries (_P) of
            // the user's own preference. Each of the four languages has one of each, eight keys in
            // all, and %s is filled once, at class load, with the button's getName().
            put(ButtonMsg.LAN_CHINESE_SIMP_P, String.format(
                    "🌍 语言偏好设置成功！\n" +
                            "您的默认语言已设置为：%s\n" +
                            "🤖 之后您收到的消息或创建的游戏机器人将优先使用该语言。",
                    ButtonMsg.LAN_CHINESE_SIMP_P.getName()));

            // 中文（繁体）
            put(ButtonMsg.LAN_CHINESE_TRAD_G, String.format(
                    "🌐 群語言設定成功！\n" +
                            "此群組的預設語言已設為：%s\n" +
                            "🛠 所有群內的遊戲將優先使用此語言。",
                    ButtonMsg.LAN_CHINESE_TRAD_G.getName()));

            put(ButtonMsg.LAN_CHINESE_TRAD_P, String.format(
                    "🌍 語言偏好設定成功！\n" +
                            "您的預設語言已設為：%s\n" +
                            "🤖 您之後收到的消息或創建的遊戲機器人將優先使用該語言。",
                    ButtonMsg.LAN_CHINESE_TRAD_P.getName()));

            // 英文
            put(ButtonMsg.LAN_ENGLISH_G, String.format(
                    "🌐 Group language has been set!\n" +
                            "The default language for this group is now: %s\n" +
                            "🛠 All games in this group will prefer this language.",
                    ButtonMsg.LAN_ENGLISH_G.getName()));

            put(ButtonMsg.LAN_ENGLISH_P, String.format(
                    "🌍 Language preference saved!\n" +
                            "Your default language has been set to: %s\n" +
                            "🤖 Future messages or bots you create will use this language by default.",
                    ButtonMsg.LAN_ENGLISH_P.getName()));

            // 越南语
            put(ButtonMsg.LAN_VIETNAMESE_G, String.format(
                    "🌐 Ngôn ngữ của nhóm đã được thiết lập!\n" +
                            "Ngôn ngữ mặc định của nhóm này là: %s\n" +
                            "🛠 Tất cả trò chơi trong nhóm sẽ ưu tiên sử dụng ngôn ngữ này.",
                    ButtonMsg.LAN_VIETNAMESE_G.getName()));

            put(ButtonMsg.LAN_VIETNAMESE_P, String.format(
                    "🌍 Đã lưu tùy chọn ngôn ngữ!\n" +
                            "Ngôn ngữ mặc định của bạn đã được đặt là: %s\n" +
                            "🤖 Các tin nhắn hoặc bot bạn tạo sau này sẽ sử dụng ngôn ngữ này theo mặc định.",
                    ButtonMsg.LAN_VIETNAMESE_P.getName()));
        }
    };

    /**
     * Prints to standard output the toString() form of the locales for simplified Chinese,
     * traditional Chinese, US English and Vietnamese.
     */
    public static void main(String[] args) {

        System.out.println(Locale.SIMPLIFIED_CHINESE.toString());
        System.out.println(Locale.TRADITIONAL_CHINESE.toString());
        System.out.println(Locale.US.toString());

        // Locale has no Vietnamese constant, so this locale is built from language "vi" and
        // country "VN".
        Locale vietnamese = new Locale("vi", "VN");
        System.out.println(vietnamese.toString());

    }

    /**
     * Returning true lets the picker open in private and group chats alike; extraProcess then
     * picks personal or group buttons from the chat type.
     */
    @Override
    protected boolean accept(String chatType) {
        // 任意位置可以进行语言设置
        return true;
    }

    @Override
    protected boolean isGameOnPlaying(Long chatId) {
        return false;
    }

    @Override
    protected void setHeaderInfo(SendMessage responseMsg, Locale locale) {
        // The locale argument is ignored. The prompt always has simplified Chinese, traditional
        // Chinese, English and Vietnamese lines, in the same order as the button rows.
        StringBuilder sb = new StringBuilder();
        sb.append("请选择你偏好的语言").append("\n");
        sb.append("請選擇你偏好的語言").append("\n");
        sb.append("Please select your preferred language").append("\n");
        sb.append("Vui lòng chọn ngôn ngữ ưa thích của bạn");
        responseMsg.setText(sb.toString());
    }

    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        User from = update.getMessage().getFrom();
        Long userId = from.getId();
        Chat chat = update.getMessage().getChat();
        Long chatId = chat.getId();
        String chatType = chat.getType();
        // In a private chat the buttons carry the user id, so the choice becomes a personal
        // preference; in a group they carry the chat id, so it becomes the group default.
        responseMsg.setReplyMarkup(buildGroupButtons(ChatUtil.isPrivateChat(chatType), String.valueOf(userId), String.valueOf(chatId)));
        // The keyboard message is sent through RetryUtil with 3 and 2000L, so a failed send can be
        // repeated.
        RetryUtil.executeWithRetry(() -> {
            sender.send(responseMsg);
        }, 3, 2000L);
    }

    /**
     * Builds four rows of one button each. Every row is chosen by the same isPrivate flag, so one
     * keyboard never mixes _P and _G buttons.
     */
    private InlineKeyboardMarkup buildGroupButtons(boolean isPrivate, String userId, String chatId) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();

        rowsInline.add(
                createButtonRow(isPrivate ? ButtonMsg.LAN_CHINESE_SIMP_P.generatePairWithUuid(userId) : ButtonMsg.LAN_CHINESE_SIMP_G.generatePairWithUuid(chatId))

        );
        rowsInline.add(
                createButtonRow(isPrivate ? ButtonMsg.LAN_CHINESE_TRAD_P.generatePairWithUuid(userId) : ButtonMsg.LAN_CHINESE_TRAD_G.generatePairWithUuid(chatId))

        );

        rowsInline.add(
                createButtonRow(isPrivate ? ButtonMsg.LAN_ENGLISH_P.generatePairWithUuid(userId) : ButtonMsg.LAN_ENGLISH_G.generatePairWithUuid(chatId))

        );

        rowsInline.add(
                createButtonRow(isPrivate ? ButtonMsg.LAN_VIETNAMESE_P.generatePairWithUuid(userId) : ButtonMsg.LAN_VIETNAMESE_G.generatePairWithUuid(chatId))

        );

        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    @Override
    public void handleCallBack(Update update, GameCallBackContext gameCallBackContext) {
        // 设置群组或者个人的语言偏好
        LanguageModel languageModel = (LanguageModel)gameCallBackContext.getExtraData();
        Long chatId = gameCallBackContext.getChatId();
        Integer messageId = gameCallBackContext.getMessageId();

        // 尝试删除当前的操作
        RetryUtil.executeWithDefaultRetry(() -> {
            // The picker message is removed before the preference is saved, so its buttons stop
            // being offered once one is pressed.
            sender.deleteMessage(chatId, messageId);

        });

        // 设置偏好信息
        if (languageModel.isPrivate()) {
            // 个人偏好
            String userId = languageModel.getUserId();
            // isPrivate selects where the language is stored: a personal choice under the user id,
            // a group choice under the group id. Both ids come from the LanguageModel, not from
            // the update.
            sysConfigService.setUserLan(userId, languageModel.getLanguage());
        } else {
            String groupId = languageModel.getGroupId();
            sysConfigService.setGroupLan(groupId, languageModel.getLanguage());
        }

        SendMessage lanSetSuccess = new SendMessage();
        lanSetSuccess.setChatId(chatId);
        // The text is looked up by the pressed button, so a _P button yields the personal text and
        // a _G button the group text, in the chosen language. A ButtonMsg outside the eight keys
        // gives null text.
        lanSetSuccess.setText(responseMap.get(languageModel.getButtonMsg()));
        RetryUtil.executeWithDefaultRetry(() -> {
            sender.send(lanSetSuccess);
        });
    }

    @Override
    public String command() {
        return "/setlanguage";
    }

    @Override
    public String cmdDesc(Locale locale) {
        // The description is a fixed Chinese string whatever locale is passed.
        return "设置语言";
    }

    @Override
    public boolean tryMatch(String command) {
        // A space must follow the command: "/setlanguage x" matches, while a bare "/setlanguage"
        // does not. Null input gives false from StringUtils.startsWith.
        return StringUtils.startsWith(command, command() + " ");
    }
}

/*
 * Holds the Dou Di Zhu bot's fixed texts, with each constant pairing a resource-bundle key with
 * the same text in eight languages. Through the StringFy defaults, the key is first looked up in
 * the messages bundle for the requested locale. The simplified Chinese text returned by getMessage
 * is used only when that lookup yields a blank value. The per-language getters return one stored
 * translation directly, with no bundle lookup at all.
 */
package com.brabevia.game_bot.i18n;

public enum DdzLanCode implements StringFy{
    /**
     * Multi-line welcome text in Markdown style, where asterisks mark bold phrases and the
     * [label](target) form makes links. Each translation keeps the same layout and link targets,
     * so only the wording changes between languages. It holds no % format specifiers, so stringify
     * with arguments leaves this fallback text as written; a literal percent sign added later
     * would need to be written as %% for String.format.
     */
    DDZ_WELCOME("ddz.welcome",
            "嗨：[42](https://t.me/example_user)！\n\n" +
                    "🦋 *斗地主游戏机器人* 可在群组中通过指令启动游戏。\n\n" +
                    "📢 *游戏娱乐群组和频道：*\n" +
                    "[游戏频道](https://t.me/example_channel)\n" +
                    "[群组1](https://t.me/example_group_one)\n" +
                    "[群组2](https://t.me/example_group_two)\n\n" +
                    "⚙️ 请将我添加到 超级群组 并赋予 管理员权限，这样我才能正常操作！\n\n" +
                    "📖 点击 /help 查看所有指令及使用方法。\n\n" +
                    "✉️ 如有疑问，请联系 [机器人管理员](https://t.me/example_admin_bot)",
            "嗨：[42](https://t.me/example_user)！\n\n" +
                    "🦋 *鬥地主遊戲機器人* 可在群組中通過指令啟動遊戲。\n\n" +
                    "📢 *遊戲娛樂群組和頻道：*\n" +
                    "[遊戲頻道](https://t.me/example_channel)\n" +
                    "[群組1](https://t.me/example_group_one)\n" +
                    "[群組2](https://t.me/example_group_two)\n\n" +
                    "⚙️ 請將我添加到 超級群組 並賦予 管理員權限，這樣我才能正常操作！\n\n" +
                    "📖 點擊 /help 查看所有指令及使用方法。\n\n" +
                    "✉️ 如有疑問，請聯繫 [機器人管理員](https://t.me/example_admin_bot)",

            "Hi: [42](https://t.me/example_user)!\n\n" +
                    "🦋 *Dou Di Zhu Game Bot* can be started in a group chat with commands.\n\n" +
                    "📢 *Game groups and channels:*\n" +
                    "[Game Channel](https://t.me/example_channel)\n" +
                    "[Group 1](https://t.me/example_group_one)\n" +
                    "[Group 2](https://t.me/example_group_two)\n\n" +
                    "⚙️ Please add me to a *supergroup* and grant *admin privileges* so I can function properly!\n\n" +
                    "📖 Click /help to view all commands and usage instructions.\n\n" +
                    "✉️ For questions, contact the [Bot Administrator](https://t.me/example_admin_bot)",

            "Xin chào: [42](https://t.me/example_user)!\n\n" +
                    "🦋 *Bot chơi Đấu Địa Chủ* có thể được khởi động trong nhóm bằng lệnh.\n\n" +
                    "📢 *Nhóm và kênh trò chơi:*\n" +
                    "[Kênh trò chơi](https://t.me/example_channel)\n" +
                    "[Nhóm 1](https://t.me/example_group_one)\n" +
                    "[Nhóm 2](https://t.me/example_group_two)\n\n" +
                    "⚙️ Vui lòng thêm tôi vào *siêu nhóm* và cấp quyền *quản trị viên* để tôi có thể hoạt động bình thường!\n\n" +
                    "📖 Nhấn /help để xem tất cả lệnh và hướng dẫn sử dụng.\n\n" +
                    "✉️ Nếu có thắc mắc, vui lòng liên hệ [Quản trị viên bot](https://t.me/example_admin_bot)",

            "สวัสดี: [42](https://t.me/example_user)!\n\n" +
                    "🦋 *บอทเกม Dou Di Zhu* สามารถเริ่มในกลุ่มได้ด้วยคำสั่ง\n\n" +
                    "📢 *กลุ่มและช่องเกม:*\n" +
                    "[ช่องเกม](https://t.me/example_channel)\n" +
                    "[กลุ่ม 1](https://t.me/example_group_one)\n" +
                    "[กลุ่ม 2](https://t.me/example_group_two)\n\n" +
                    "⚙️ โปรดเพิ่มฉันใน *ซุปเปอร์กรุ๊ป* และให้สิทธิ์ *ผู้ดูแลระบบ* เพื่อให้ฉันทำงานได้ตามปกติ!\n\n" +
                    "📖 คลิก /help เพื่อดูคำสั่งทั้งหมดและวิธีใช้งาน\n\n" +
                    "✉️ หากมีคำถาม โปรดติดต่อ [ผู้ดูแลบอท](https://t.me/example_admin_bot)",

            "こんにちは：[42](https://t.me/example_user)！\n\n" +
                    "🦋 *ドウディーズーゲームボット* はグループチャットでコマンドを使って起動できます。\n\n" +
                    "📢 *ゲームグループとチャンネル：*\n" +
                    "[ゲームチャンネル](https://t.me/example_channel)\n" +
                    "[グループ1](https://t.me/example_group_one)\n" +
                    "[グループ2](https://t.me/example_group_two)\n\n" +
                    "⚙️ 私を *スーパーグループ* に追加し、*管理者権限* を付与してください。正常に動作するために必要です！\n\n" +
                    "📖 /help をクリックしてすべてのコマンドと使用方法を確認してください。\n\n" +
                    "✉️ ご不明な点がある場合は、[ボット管理者](https://t.me/example_admin_bot) にお問い合わせください。",

            "안녕하세요: [42](https://t.me/example_user)!\n\n" +
                    "🦋 *도우디주 게임 봇*은 그룹 채팅에서 명령어로 시작할 수 있습니다.\n\n" +
                    "📢 *게임 그룹 및 채널:*\n" +
                    "[게임 채널](https://t.me/example_channel)\n" +
                    "[그룹 1](https://t.me/example_group_one)\n" +
                    "[그룹 2](https://t.me/example_group_two)\n\n" +
                    "⚙️ 저를 *슈퍼그룹*에 추가하고 *관리자 권한*을 부여해야 정상적으로 작동할 수 있습니다!\n\n" +
                    "📖 /help를 클릭하면 모든 명령어와 사용 방법을 볼 수 있습니다.\n\n" +
                    "✉️ 문의 사항이 있으면 [봇 관리자](https://t.me/example_admin_bot)에게 연락하세요.",

            "Привет: [42](https://t.me/example_user)!\n\n" +
                    "🦋 *Игровой бот Dou Di Zhu* можно запустить в группе с помощью команд.\n\n" +
                    "📢 *Игровые группы и каналы:*\n" +
                    "[Игровой канал](https://t.me/example_channel)\n" +
                    "[Группа 1](https://t.me/example_group_one)\n" +
                    "[Группа 2](https://t.me/example_group_two)\n\n" +
                    "⚙️ Пожалуйста, добавьте меня в *супергруппу* и дайте *права администратора*, чтобы я мог работать корректно!\n\n" +
                    "📖 Нажмите /help, чтобы просмотреть все команды и инструкции по использованию.\n\n" +
                    "✉️ Если есть вопросы, свяжитесь с [Администратором бота](https://t.me/example_admin_bot)"
    ),
    /**
     * Short one-line label framed by plus signs. Like the constant above, it passes exactly nine
     * strings, and the semicolon after it ends the constant list before the fields.
     */
    ADD_ME_TO_GROUP("ddz.add.me.to.group",
            "➕ 添加我到群组中 ➕",
            "➕ 將我新增到群組中 ➕",
            "➕ Add me to group ➕",
            "➕ Thêm tôi vào nhóm ➕",
            "➕ เพิ่มฉันเข้ากลุ่ม ➕",
            "➕ グループに追加する ➕",
            "➕ 그룹에 나를 추가 ➕",
            "➕ Добавить меня в группу ➕");

    /**
     * Bundle key such as ddz.welcome. The key must exist in the messages bundle, because
     * ResourceBundle.getString throws MissingResourceException for a missing key rather than
     * returning the fallback.
     */
    String code;
    /**
     * Simplified Chinese text; this is the value StringFy falls back to when the bundle entry is
     * blank.
     */
    String message;
    /**
     * This and the following fields hold, in order, the traditional Chinese, English, Vietnamese,
     * Thai, Japanese, Korean and Russian translations.
     */
    String messageTrad;
    String messageUs;
    String messageVn;
    String messageTailand;
    String messageJapan;
    String messageKorean;
    String messageRussia;

    /**
     * All arguments are positional Strings, so the compiler cannot catch a translation passed in
     * the wrong slot. Each constant must list them in field order, simplified Chinese first and
     * Russian last.
     */
    DdzLanCode(String code, String message, String messageTrad, String messageUs,String messageVn, String messageTailand, String messageJapan, String messageKorean, String messageRussia) {
        this.code = code;
        this.message = message;
        this.messageTrad = messageTrad;
        this.messageUs = messageUs;
        this.messageVn = messageVn;
        this.messageTailand = messageTailand;
        this.messageJapan = messageJapan;
        this.messageKorean = messageKorean;
        this.messageRussia = messageRussia;
    }

    /**
     * Implements StringFy.getCode and supplies the key that I18nUtils looks up in the bundle.
     */
    public String getCode() {
        return code;
    }

    /**
     * Implements StringFy.getMessage; I18nUtils returns this simplified Chinese text when the
     * bundle value is blank, whatever locale was requested.
     */
    public String getMessage() {
        return message;
    }

    public String getMessageTrad() {
        return messageTrad;
    }

    /**
     * Each per-language getter returns its stored translation as is, skipping the bundle and any
     * locale fallback.
     */
    public String getMessageUs() {
        return messageUs;
    }
    public String getMessageVn() {
        return messageVn;
    }
    public String getMessageTailand() {
        return messageTailand;
    }
    public String getMessageJapan() {
        return messageJapan;
    }
    public String getMessageKorean() {
        return messageKorean;
    }

    public String getMessageRussia() {
        return messageRussia;
    }
}

/*
 * Holds one constant: a bilingual hint asking to be added to a group as admin.
 */
package com.brabevia.game_bot.gomoku.messages;

public class MessageTemplate {

    public static final String START_HINT = "🎮 Gomoku Bot 小提示  \n先邀请我进群并让我当个管理员吧～这样我才能陪大家一起玩 😄  \n\n🎮 Gomoku Bot Tip\nAdd me to your group and make me an admin so I can join the fun! 😄";
}

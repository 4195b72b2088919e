/*
 * Replies to the ChessFlip rules command by posting a fixed rules text to the chat the command
 * came from.
 */
package com.brabevia.game_bot.chessflip;

import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;

@Component("ruleGame_ChessFlip")
public class RuleGame extends BaseChessFlipHandler implements ChessFlipHandler{

    /**
     * User-facing Chinese text on piece ranking and captures, the flip command (f plus a
     * case-insensitive coordinate such as f1a), the move command (two coordinates such as 1a1b),
     * the five-minute inactivity loss and the draw after 200 steps. The field is private and only
     * sent by execute, so editing it changes the message alone; keep it in line with what the game
     * enforces.
     */
    private static String rules = "象棋翻翻棋是由象棋变化而来，游戏时，所有的棋子都会翻过来置于半个象棋棋盘上，成为暗棋。"  + "\n\n"
                                  + "玩法：" + "\n"
                                  + "2人对战游戏，当你把对方的棋子全部吃掉，或使得对手的棋子无法再移动且棋盘上已无暗棋的情况下，则可判定为胜利，胜者得2分，负者扣2分。" + "\n\n"
                                  + "吃法说明:" + "\n"
                                  + "棋子由大到小排列：帥(將) > 士(仕) > 相(象) > 車(俥) > 馬(傌) > 砲(炮) > 兵(卒)。" + "\n"
                                  + "较大的棋子可以吃掉较小的棋子，但是帥(將)不能吃兵(卒)，反而被兵(卒)吃，兵(卒) > 帥(將)。" + "\n"
                                  + "同级别的棋子可以互吃，比如黑棋的(士)和红棋的(仕)此时相邻，如果此时黑棋先下，那么黑棋的(士)可以吃红棋的(仕)，反之红棋的(仕)可以吃黑棋的(士)。" + "\n"
                                  + "其中一方的棋子包括：帥(將)一个，士(仕)，相(象)，馬(傌)，車(俥)，砲(炮)，均为2个，兵(卒)为5个。" + "\n\n"

                                  + "棋子走法：" + "\n"
                                  + "砲(炮)只能隔子吃，即中间必须隔一个子的情况下可以吃棋子。" + "\n"
                                  + "如果被吃的棋子是暗棋，砲(炮)可以无视棋子的大小吃掉任何暗棋，注意，由于打的是暗棋，所以此时砲(炮)可能吃掉的是自己的棋子也有可能是对方的棋子。" + "\n"
                                  + "如果被吃的棋子是明棋，砲(炮)可以无视棋子的大小吃掉对方的任何棋子，但此时是不能吃自己的棋子。" + "\n"
                                  + "如果砲(炮)在无棋可吃的情况下只一格一格移动且不能吃任何棋子。" + "\n"
                                  + "其他棋子只能横竖方向移动一格或横竖方向吃子。" + "\n\n"

                                  + "翻开暗棋指令使用：" + "\n"
                                  + "翻棋指令格式(f<坐标>)，如：f1a或f1A或F1a或F1A，其中1A或1a为棋子在棋盘上的坐标位置，坐标位不区分大小写。" + "\n\n"

                                  + "移动棋子或吃子指令使用：" + "\n"
                                  + "比如坐标位1a的棋子要走到1b的位置或要吃掉1b的棋子，格式为(<坐标1><坐标>)，如：使用1a1b或1A1B，坐标位不区分大小写。" + "\n\n"

                                  + "超时说明：" + "\n"
                                  + "任何一方玩家超时5分钟没有任何操作，判负，扣2分，对方得2分。" + "\n\n"

                                  + "步数说明：" + "\n"
                                  + "双方对局超过200步(包括翻棋，移动，吃子)仍未决出胜负，则判定和局，双方各得0分。";

    @Override
    public void execute(Update update) {
        Message message = update.getMessage();
        Long chatId = message.getChatId();

        // No message id is passed here, unlike the other handlers in this package, which reply to
        // the command message.
        messageSender.send(messageSender.buildSend(rules, chatId.toString()));
    }

    @Override
    public String cmd() {
        return "/rule_cf";
    }
}

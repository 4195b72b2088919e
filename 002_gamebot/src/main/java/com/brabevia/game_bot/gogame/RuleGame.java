/*
 * Replies to the /rule_go command by sending one fixed Chinese text to the chat the command came
 * from; the text covers Go rules, the move and pass commands, and the timeout rule.
 */
package com.brabevia.game_bot.gogame;

import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;

@Component("ruleGame_Go")
public class RuleGame extends BaseGoHandler implements GoHandler {


    /**
     * Built once when the class loads and never changed. It describes board sizes, capturing, the
     * suicide and ko bans, and area-plus-captures scoring with komi. It also gives the
     * case-insensitive "GO D16" move syntax, passing, and the five-minute timeout loss.
     */
    private static String rules = "围棋是一种源自中国的古老棋类游戏，棋盘通常为19×19的交叉点（也可使用13×13或9×9等作为简化版本）。棋子分为黑白两色，黑先白后，轮流在棋盘的交叉点落子。\n"
            +"\n"
            +"玩法：\n"
            +"2人对战游戏，双方通过落子围地、吃子来争夺地盘。当双方连续停着表示均无棋可下时，对局结束。通过数地与提子判定胜负，目数多者获胜。\n" +"\n"
            +"基本规则说明:\n"
            +"1. 棋子一旦落下便不能移动，但可能因被提子而被拿掉。\n"
            +"2. 棋子周围上下左右的空点称为“气”。当一颗或一块棋的所有气都被对方占满时，该棋就被提走。\n"
            +"3. 禁止自杀：落子后如果使自己一块棋无气，则该步为禁手，除非此步能立刻提掉对方棋子。\n"
            +"4. 打劫：若双方在同一点反复提子会造成循环，规则禁止立即提回，必须在别处下子后才能再提回。\n"
            +"\n"
            +"胜负判定：\n"
            +"1. 以数地为基础：地是被自己棋子完全包围的空点。\n"
            +"2. 提子计入：吃掉的对方棋子数也计入目数。\n"
            +"3. 黑棋先行有先手优势，因此白棋终局时需加上贴目（通常为6.5或7.5目）。\n"
            +"4. 双方目数相同则为和局。\n"
            +"\n"
            +"落子指令使用：\n"
            +"坐标由数字和字母组成，例如在棋盘19路上，使用 GO D16 表示第16行D列的交叉点。输入格式为(<坐标>)，如：GO D16 或 go d16，坐标字母不区分大小写。\n"
            +"\n"
            +"停着指令使用：\n"
            +"当一方认为无棋可下时，可以选择停着(pass)，若双方连续停着，则对局立即结束并进入数子阶段。\n"
            +"\n"
            +"超时说明：\n"
            +"任何一方玩家超时5分钟未落子，判负，对方胜利。";

    @Override
    public void execute(Update update) {
        Message message = update.getMessage();
        Long chatId = message.getChatId();

        // Only the rules text and chat id go to buildSend, so the reply is a plain chat message
        // and does not quote the user's command.
        messageSender.send(messageSender.buildSend(rules, chatId.toString()));
    }


    @Override
    public String cmd() {
        // The command text returned to the GoHandler contract for this handler.
        return "/rule_go";
    }
}

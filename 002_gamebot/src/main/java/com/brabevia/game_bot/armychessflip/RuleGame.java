/*
 * Answers the rules command for the flip army chess game by sending one fixed rules text back to
 * the chat the command came from. Spring registers it under its own bean name, and the handler
 * reports the command string it serves through cmd. No game state is read or changed, so it works
 * whether or not a game is running.
 */
package com.brabevia.game_bot.armychessflip;

import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;

@Component("ruleGame_ArmyChessFlip")
public class RuleGame extends BaseChessFlipHandler implements ArmyChessFlipHandler {

    /**
     * The whole rules text is sent as a single message. It covers play, board, piece counts and
     * ranks, win and draw conditions, the flip and move command formats, the five-minute timeout
     * and the 300-step draw.
     */
    private static String rules = "1.玩法介绍：\n" +
            "2人参与游戏，开始游戏后，2人轮流将棋盘上的棋子翻起，并与对方的棋子展开厮杀，最后吃掉对方军旗或吃光对方所有可活动的棋子者为赢家\n" +
            "\n" +
            "2.棋盘介绍\n" +
            "行走路线：包括公路线和铁路线，显示较细的是公路线，任何棋子在公路线上只能一次移动走一步，显示为粗的为铁路线，铁路上只要没有障碍时，工兵可在铁路线上任意行走，其它棋子可以在铁路线上横竖移动一步或多步，不能转直角弯； " +
            "棋子落点：包括兵站、行营，行营是个安全岛，进入以后，敌方棋子不能吃行营中棋子。\n" +
            "\n" +
            "棋子布局\n" +
            "游戏开始前，棋子分布均由系统随机放置，且均背向玩家，行营无棋子放置。除地雷和军旗外，其余棋子均可移动来改变初始放置位置。\n" +
            "\n" +
            "3.棋子介绍\n" +
            "分为两色，一共50颗棋子，每方各有25个棋子，分别是：\n" +
            "3个工兵，3个排长，3个连长，2个营长，2个团长，2个旅长，2个师长，1个军长，1个司令，2个炸弹，3个地雷，1个军旗\n" +
            "大小：司令 > 军长 > 师长 > 旅长 > 团长 > 营长 > 连长 > 排长 > 工兵\n" +
            "地雷：地雷不能移动。工兵能挖地雷或者炸弹能炸地雷，其他棋子都不能干掉地雷。\n" +
            "军旗：不能移动。当对方3个地雷全被挖后，可以用本方任何棋子去吃掉军旗，任意一方的军旗一旦先被吃掉则判负。\n" +
            "炸弹：可以移动。能炸掉对方任何棋子（同归于尽），若对方地雷未被挖光，则无法炸掉对方军旗。其他可以移动棋子可以主动碰触炸弹以同时消失。\n" +
            "\n" +
            "4：胜负判定\n" +
            "只要将对方的地雷挖光，并且用我方任意的棋子吃掉对方的军旗即胜利；\n" +
            "其他胜负情况如下：\n" +
            "1.玩家无棋可走，没有任何棋子可以移动，即为输棋；\n" +
            "2.超时5分钟，自动输棋；\n" +
            "3.一方满足条件后提出认输并自己确定，则提出认输方判负；\n" +
            "4.一方满足条件后提出求和，对方同意，则棋局判和；\n" +
            "5.双方总步数达到300步，自动判和；\n" +
            "\n" +
            "翻开军棋指令使用：\n" +
            "翻棋指令格式(f<坐标>)，如：faa或fAA或Fab或FAB，其中aa或AB为棋子在棋盘上的坐标位置，坐标位不区分大小写。\n" +
            "\n" +
            "移动棋子或吃子指令使用：\n" +
            "比如坐标位aa的棋子要走到ab的位置或要吃掉ab的棋子，格式为(<坐标1><坐标>)，如：使用aaab或者AAAB，坐标位不区分大小写。\n" +
            "\n" +
            "超时说明：\n" +
            "任何一方玩家超时5分钟没有任何操作，判负，扣2分，对方得2分。\n" +
            "\n" +
            "步数说明：\n" +
            "双方对局超过300步(包括翻棋，移动，吃子)仍未决出胜负，则判定和局，双方各得0分。";

    @Override
    public void execute(Update update) {
        Message message = update.getMessage();
        Long chatId = message.getChatId();
        // No message id is passed here, unlike the other handlers' replies, so the rules go to the
        // chat as a plain message.
        messageSender.send(messageSender.buildSend(rules, chatId.toString()));
    }

    @Override
    public String cmd() {
        // The rules command string this handler reports.
        return "/rule_jq";
    }
}

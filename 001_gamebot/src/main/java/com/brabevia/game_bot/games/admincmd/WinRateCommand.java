/*
 * Handles the admin command that sets a game's automatic win rate, either for one group or, when
 * no group id is given, for all groups. validateFormat checks the game code against GameType, the
 * rate's 0 to 1 range and the optional id. parseCmd then maps the code to its game type and builds
 * the triple passed to the config service. Only the service call is inside the try, and both a
 * rejected format and a service error send the usage text.
 */
package com.brabevia.game_bot.games.admincmd;

import com.google.common.base.Throwables;
import com.brabevia.game_bot.enums.GameType;
import com.brabevia.game_bot.games.Game;

import java.util.Locale;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Update;

@Component
@Slf4j
public class WinRateCommand extends AdminBaseCommand implements Game {

    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        String text = update.getMessage().getText();
        // 校验格式
        if (!validateFormat(text)) {
            responseMsg.setText("格式错误\n" +
                    "请回复需要设置胜率的消息，然后输入调整胜率指令：\n" +
                    "针对特定群设置胜率  /setWinRate 游戏指令(如: /sd) 胜率(如: 0.5, 0-1之间的小数) 群id\n" +
                    "针对所有群设置胜率  /setWinRate 游戏指令(如: /sd) 胜率(如: 0.5, 0-1之间的小数)\n");
            sender.send(responseMsg);
            return;
        }

        // 解析指令
        Triple<String, Double, Long> triple = parseCmd(text);
        String cmd = triple.getLeft();
        Double rate = triple.getMiddle();
        Long chatId = triple.getRight();
        try {
            // 调用存储服务
            sysConfigService.setGameAutoChangeWinRate(cmd, chatId, rate);
        } catch (Exception e) {
            log.error("给 {} 设置胜率失败: {}", chatId, Throwables.getStackTraceAsString(e));
            responseMsg.setText("格式错误\n" +
                    "请回复需要设置胜率的消息，然后输入调整胜率指令：\n" +
                    "针对特定群设置胜率  /setWinRate 游戏指令(如: /sd) 胜率(如: 0.5, 0-1之间的小数) 群id\n" +
                    "针对所有群设置胜率  /setWinRate 游戏指令(如: /sd) 胜率(如: 0.5, 0-1之间的小数)\n");
            sender.send(responseMsg);
            return;
        }

        // 响应结果
        responseMsg.setText(String.format("游戏 %s 胜率设置成功, 当前设置的胜率为 %s", cmd, rate));
        sender.send(responseMsg);
    }

    /**
     * For example, "/setWinRate /sd 0.5" passes if /sd is a known code, while "/setWinRate /sd
     * 1.5" fails the range check; the bounds 0 and 1 themselves are allowed.
     */
    private boolean validateFormat(String text) {
        String trimd = StringUtils.trim(StringUtils.substringAfter(text, command()));
        if (StringUtils.isBlank(trimd)) {
            return false;
        }
        String[] split = trimd.split("\\s+");
        // 两个或三个分割段
        // 游戏指令 游戏胜率 群id
        // 游戏指令 游戏胜率
        if (split.length != 2 && split.length != 3) {
            return false;
        }
        String cmd = split[0];
        if (GameType.fromCode(cmd) == null) {
            return false;
        }

        // 不是数字
        String rate = split[1];
        if (!NumberUtils.isNumber(rate)) {
            return false;
        }
        double rateValue = Double.parseDouble(rate);
        if (rateValue < 0 || rateValue > 1) {
            return false;
        }

        // 不是数字
        if (split.length == 3) {
            String chatId = split[2];
            if (!NumberUtils.isNumber(chatId)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 返回 游戏、胜率、群id
     */
    private Triple<String, Double, Long> parseCmd(String text) {
        String trimd = StringUtils.trim(StringUtils.substringAfter(text, command()));
        String[] split = trimd.split("\\s+");
        if (split.length == 2) {
            String cmd = GameType.fromCode(split[0]).getType();
            Double rate = Double.parseDouble(split[1]);
            return Triple.of(cmd, rate, null);
        }
        String cmd = GameType.fromCode(split[0]).getType();
        Double rate = Double.parseDouble(split[1]);
        Long chatId = Long.parseLong(split[2]);
        return Triple.of(cmd, rate, chatId);
    }

    @Override
    public String command() {
        return "/setWinRate";
    }

    @Override
    public String cmdDesc(Locale locale) {
        return "设置胜率";
    }
}

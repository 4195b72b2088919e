/*
 * Sets the two special numbers from an admin message that carries two integers, then replies with
 * the pair read back from config. Parsing and storing run in one try block, so bad input is only
 * logged and the admin gets no reply.
 */
package com.brabevia.game_bot.games.admincmd;

import com.google.common.base.Throwables;
import com.brabevia.game_bot.games.Game;

import java.util.Locale;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Update;

@Slf4j
@Component
public class SpecialNumberSetCommand extends AdminBaseCommand implements Game {
    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        try {
            String text = update.getMessage().getText();
            Pair<String, String> pair = parseTwo(text);

            // Integer.parseInt throws NumberFormatException for an argument that is not an
            // integer, so for example "/setSpecialNumbers 5 x" stores nothing and sends nothing.
            sysConfigService.setTwentyEightActivitySpecial(Integer.parseInt(pair.getLeft()), Integer.parseInt(pair.getRight()));
            // The reply echoes the values read back from config, not the parsed arguments.
            Pair<Integer, Integer> twelveEightActivityNumbers = sysConfigService.getTwelveEightActivityNumbers();
            responseMsg.setText("设置幸运28特码活动成功，当前设置的特码号为：" + twelveEightActivityNumbers.getLeft() + "和" + twelveEightActivityNumbers.getRight());
            sender.send(responseMsg);
        } catch (Exception e) {
            log.error("解冻资金失败: {}", Throwables.getStackTraceAsString(e));
        }
    }

    @Override
    public String command() {
        return "/setSpecialNumbers";
    }

    @Override
    public String cmdDesc(Locale locale) {
        return "设置幸运28特码";
    }

}

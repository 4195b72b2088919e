/*
 * Handles /setSpecialAnimal <value>. It takes the single argument through parseOne, stores it as
 * the special animal for the twelve-zodiac activity, then reads the setting back and reports what
 * is now stored. Exceptions are only logged, so on failure the admin gets no reply.
 */
package com.brabevia.game_bot.games.admincmd;

import com.google.common.base.Throwables;
import com.brabevia.game_bot.games.Game;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Update;

/**
 * 设置十二生肖活动特肖
 */
@Component
public class SpecialAnimalSetCommand extends AdminBaseCommand implements Game {

    private static final Logger log = LoggerFactory.getLogger(SpecialAnimalSetCommand.class);

    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        try {
            String text = update.getMessage().getText();
            String animalSpecial = parseOne(text);
            sysConfigService.setTwelveSxActivitySpecial(animalSpecial);
            // Reading the value back, rather than echoing the input, shows what the config service
            // actually holds after the write.
            String twelveSxActivitySpecial = sysConfigService.getTwelveSxActivitySpecial();
            responseMsg.setText("设置十二生肖特肖活动成功，当前设置的特肖为："+ twelveSxActivitySpecial);
            sender.send(responseMsg);

        } catch (Exception e) {
            log.error("解冻资金失败: {}", Throwables.getStackTraceAsString(e));
        }
    }

    @Override
    public String command() {
        return "/setSpecialAnimal";
    }

    @Override
    public String cmdDesc(Locale locale) {
        return "设置十二生肖活动特肖动物";
    }

}

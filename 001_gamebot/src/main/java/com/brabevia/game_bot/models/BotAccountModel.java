/*
 * Describes a bot's account for one chat and type: its cash string, display texts and game counts.
 * The two update methods write through the held BotAccountMapper, sending the new and the current
 * values, and report success when the mapper returns a positive row count.
 */
package com.brabevia.game_bot.models;

import com.brabevia.game_bot.dao.BotAccountMapper;
import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.utils.MoneyUtils;

import java.util.Locale;

import lombok.Data;

@Data
public class BotAccountModel {

    private Long id;

    private Long chatId;

    /**
     * "bot"现金余额
     */
    private String cash;

    private String type;


    public String getDisplayName() {
        return displayName;
    }

    public String getDisplayName(Locale locale) {
        // Adds a fixed emoji prefix to the localized banker title.
        return "\uD83D\uDE08" + I18nUtils.getMessage(LanCode.TOP_BANKER,locale);
    }

    public String getDisplayNameIcon() {
        return "\uD83E\uDD16";
    }

    public String getDisplayNameTitle() {
        return displayNameTitle;
    }

    public String getDisplayNameTitle(Locale locale) {
        return I18nUtils.getMessage(LanCode.TOP_PLAYER,locale);
    }

    public String calculateWinRatio() {
        String percent = "0%";
        // With no games counted, the method returns "0%" and skips the division.
        if(totalCount > 0){
            percent = MoneyUtils.divideToPercentFormat(String.valueOf(winCount),String.valueOf(totalCount));
        }
        return percent;
    }

    private String displayName;
    private String displayNameTitle;
    private String displayNameIcon;
    private Long totalCount;
    private Long winCount;

    public boolean updateBotAccount(String newCash, String oldCash) {
        return botAccountMapper.updateBotCash(this.chatId,this.type,newCash,oldCash) > 0;
    }

    public boolean updateWinCount(String winMoney) {
        if(MoneyUtils.isBigThan(winMoney,"0")){
            // The total always goes up by one, and wins go up only when winMoney is above zero.
            // The fields on this object keep their old counts, so reload it before calling again.
            return botAccountMapper.updateBotCount(this.chatId,this.type,totalCount+1,winCount+1,totalCount,winCount) > 0;
        }else {
            return botAccountMapper.updateBotCount(this.chatId,this.type,totalCount+1,winCount,totalCount,winCount) > 0;
        }
    }


    /**
     * Must be set through the generated setter before either update method is called.
     */
    private BotAccountMapper botAccountMapper;


}

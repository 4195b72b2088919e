package com.brabevia.game_bot.games.admincmd;

import com.brabevia.game_bot.games.nongame.RankCommand;
import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.scheduler.model.UserRankModel;
import com.brabevia.game_bot.utils.LocaleUtil;

import java.math.BigInteger;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Update;

@Component
public class DepositRankCommand extends AdminBaseCommand {
    private static final Logger log = LoggerFactory.getLogger(DepositRankCommand.class);

    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        List<UserRankModel> userRanks = accountService.getCopiedUserRanks();

        if (CollectionUtils.isEmpty(userRanks)) {
            responseMsg.setText("用户账户信息为空");
            sender.send(responseMsg);
            return;
        }

        // 按照存款金额从大到小排序
        userRanks.sort((o1, o2) -> {
            // Comparing o2 with o1 puts the largest deposit first. Deposits are parsed as
            // BigInteger, so values of any size order correctly, but a non-numeric one throws. The
            // returned list is sorted in place.
            BigInteger b1 = new BigInteger(o2.getDeposit());
            BigInteger b2 = new BigInteger(o1.getDeposit());
            return b1.compareTo(b2);
        });
        StringBuilder sb = new StringBuilder();
        int rank;
        String medal;

        // At most 40 lines are listed. Ranks found in RankCommand's medal map get their medal, and
        // all others get the default.
        for (int i = 0; i < Math.min(40, userRanks.size()); i++) {
            rank = i + 1;
            medal = RankCommand.getMedalMap().getOrDefault(rank, RankCommand.getDefaultMedal());
            sb.append(medal).append(rank).append(". ");
            sb.append(userRanks.get(i).buildLine(true, false));
            sb.append("\n");
        }

        // The message format receives the title "管理员", the built list and 0.
        responseMsg.setText(String.format(I18nUtils.getMessage(LanCode.RANK_MESSAGE, LocaleUtil.getDefault()), "管理员", sb, 0));
        responseMsg.setParseMode("html");
        responseMsg.setDisableWebPagePreview(disableWebPreview);
        sender.send(responseMsg);


    }

    @Override
    public String command() {
        return "/depositRank";
    }

    @Override
    public String cmdDesc(Locale locale) {
        return "存款排行榜";
    }



}

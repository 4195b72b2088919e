/*
 * Handles the admin command /queryTransfer <user id>. It checks the argument, loads the user, and
 * then replies with up to two messages built on the same SendMessage: first the user's recent
 * "/zz" transfers with each receiver's escaped name and amount, then the red packs the user
 * recently sent. validateFormat must pass before parseCmd runs, because parseCmd assumes exactly
 * one numeric token. The services and the sender come from AdminBaseCommand. An exception after
 * parsing is logged and answered with the usage text.
 */
package com.brabevia.game_bot.games.admincmd;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.brabevia.game_bot.models.MoneyTransferModel;
import com.brabevia.game_bot.models.RedPackModel;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.utils.TgHtmlUtil;
import com.brabevia.game_bot.utils.TimeUtils;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Update;

/**
 * 查询账户转账记录信息
 */
@Component
public class QueryZhuanCommand extends AdminBaseCommand {

    private static final Logger log = LoggerFactory.getLogger(QueryZhuanCommand.class);

    /**
     * Replies to the admin with the user's last 20 "/zz" transfers, then, as a second message, the
     * last 20 red packs the user sent.
     */
    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        String text = update.getMessage().getText();
        // validateFormat rejects a missing argument, more than one token, or a non-numeric token.
        // In each case the usage text is sent and nothing is queried.
        if(!validateFormat(text)) {
            responseMsg.setText("查询账户转账信息指令格式如下：\n/queryTransfer <用户id>");
            sender.send(responseMsg);
            return;
        }

        // This runs only after validateFormat has passed; for example "/queryTransfer 12345" gives
        // 12345. A token that NumberUtils accepts but Long.parseLong rejects, such as "1.5",
        // throws NumberFormatException here, before the try block begins.
        long chatId = parseCmd(text);
        try {
            UserModel userModel = userService.queryUser(chatId);
            if (userModel == null) {
                responseMsg.setText("用户不存在");
                sender.send(responseMsg);
                return;
            }

            // The escaped name is computed once and reused in both message headers.
            String fullName = TgHtmlUtil.htmlEscape(userModel.buildFullName());

            // Only transfers recorded under the "/zz" type are fetched, and the service call caps
            // them at 20.
            List<MoneyTransferModel> transferModels =
                    accountService.queryTransferHistory(chatId, "/zz", 20);

            if (CollectionUtils.isEmpty(transferModels)) {
                responseMsg.setText("无转账记录");
                sender.send(responseMsg);
            } else {
                // Collecting receiver ids into a set removes duplicates, so one batch lookup
                // covers every row. For example, ten transfers to two people query only two users.
                Set<Long> beTransferedIds = transferModels.stream()
                        .map(MoneyTransferModel::getBeTransferedUserId)
                        .collect(Collectors.toSet());
                List<UserModel> userModels = userService.queryUsers(Lists.newArrayList(beTransferedIds));
                // toMap throws IllegalStateException if queryUsers returns two models with the
                // same id, and the catch below turns that into the usage reply.
                Map<Long, UserModel> beTransferedMap
                        = userModels.stream().collect(Collectors.toMap(UserModel::getUserId, Function.identity()));

                StringBuilder sb = new StringBuilder();
                sb.append(String.format("用户：%s 历史转账信息(最近100条转账信息)", fullName)).append("\n");
                sb.append("--------------------").append("\n");
                for (int i = 0; i < transferModels.size(); i++) {
                    MoneyTransferModel transferModel = transferModels.get(i);
                    long createTime = transferModel.getCreateTime();
                    sb.append("时间").append("：")
                            .append(TimeUtils.formatTime(createTime)).append("\n");

                    // If a receiver is missing from the batch result, only the receiver line is
                    // left out and the row is still printed.
                    UserModel beTransferedUser = beTransferedMap.get(transferModel.getBeTransferedUserId());
                    if (beTransferedUser != null) {
                        sb.append("被转账人").append("：")
                                .append(TgHtmlUtil.htmlEscape(beTransferedUser.buildFullName())).append("\n");
                    }
                    sb.append("转账金额").append("：").append(transferModel.getMoney()).append("\n");
                    sb.append("--------------------").append("\n");
                }
                // responseMsg is reused for the red-pack reply below, so its text is overwritten
                // after this send.
                responseMsg.setText(sb.toString());
                sender.send(responseMsg);
            }

            // This runs whether or not transfers were found, so every path that gets here sends a
            // second message.
            List<RedPackModel> redPackModels = redPackService.listRedPacksById(chatId, 20);
            if (CollectionUtils.isEmpty(redPackModels)) {
                responseMsg.setText("无红包发送记录");
                sender.send(responseMsg);
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append(String.format("用户：%s 历史红包发送信息(最近100条转账信息)", fullName)).append("\n");
                sb.append("--------------------").append("\n");
                for (int i = 0; i < redPackModels.size(); i++) {
                    RedPackModel redPackModel = redPackModels.get(i);
                    long createTime = redPackModel.getCreateTime();
                    sb.append("时间").append("：")
                            .append(TimeUtils.formatTime(createTime)).append("\n");
                    // The sender of every listed red pack is the queried user, so the name comes
                    // from userModel rather than from a lookup per row.
                    sb.append("发红包人").append("：")
                            .append(TgHtmlUtil.htmlEscape(userModel.buildFullName())).append("\n");
                    sb.append("红包金额").append("：").append(redPackModel.getOriginalRedPack()).append("\n");
                    sb.append("--------------------").append("\n");
                }
                responseMsg.setText(sb.toString());
                sender.send(responseMsg);
            }
        } catch (Exception e) {
            // Failures after parsing, including service errors, are logged with the full stack
            // trace and answered with the usage hint.
            log.error("查询用户 {} 账户转账信息信息失败: {}", chatId, Throwables.getStackTraceAsString(e));
            responseMsg.setText("查询账户转账信息指令格式如下：\n/queryTransfer <用户id>");
            sender.send(responseMsg);
        }
    }

    /**
     * Checks the text after the command name. "/queryTransfer 42" passes, while "/queryTransfer",
     * "/queryTransfer 42 7" and "/queryTransfer abc" fail.
     */
    private boolean validateFormat(String text) {
        String trimd = StringUtils.trim(StringUtils.substringAfter(text, command()));
        if (StringUtils.isBlank(trimd)) {
            return false;
        }

        String[] split = trimd.split("\\s+");
        if (split.length != 1) {
            return false;
        }

        String chatId = split[0];
        if (!NumberUtils.isNumber(chatId)) {
            return false;
        }
        return true;
    }

    /**
     * Repeats the trimming and splitting done in validateFormat and returns the first token as a
     * long. It assumes the text has already been validated.
     */
    private Long parseCmd(String text) {
        String trimd = StringUtils.trim(StringUtils.substringAfter(text, command()));
        String[] split = trimd.split("\\s+");
        String chatId = split[0];
        return Long.parseLong(chatId);
    }

    @Override
    public String command() {
        return "/queryTransfer";
    }

    @Override
    public String cmdDesc(Locale locale) {
        return "查询账户转账信息";
    }
}

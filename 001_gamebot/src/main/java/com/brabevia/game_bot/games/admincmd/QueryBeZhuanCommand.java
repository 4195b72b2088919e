/*
 * Shows an admin two histories for one user id: transfers received and red packs received. The id
 * is validated and parsed the same way as in the other single-id commands, and the user must
 * exist. Each history is fetched with a limit of 20 and sent as its own message, or as a 'no
 * records' message when it is empty. For each history, the ids of the paying side are gathered
 * into a set, resolved in one batch, and looked up per record. An exception during the lookups
 * logs the stack trace and replies with the usage text.
 */
package com.brabevia.game_bot.games.admincmd;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.brabevia.game_bot.models.MoneyTransferModel;
import com.brabevia.game_bot.models.RedPackAskModel;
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
 * 查询被转赠的情况
 */
@Component
public class QueryBeZhuanCommand extends AdminBaseCommand {
    private static final Logger log = LoggerFactory.getLogger(QueryBeZhuanCommand.class);


    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        String text = update.getMessage().getText();
        if (!validateFormat(text)) {
            responseMsg.setText("查询账户被转账信息指令格式如下：\n/queryBeTransferred <用户id>");
            sender.send(responseMsg);
            return;
        }
        // Parsing happens after validation and outside the try, so only the data lookups below are
        // covered by the catch.
        long chatId = parseCmd(text);
        try {
            UserModel userModel = userService.queryUser(chatId);
            if (userModel == null) {
                responseMsg.setText("用户不存在");
                sender.send(responseMsg);
                return;
            }
            String fullName = TgHtmlUtil.htmlEscape(userModel.buildFullName());


            // Fetches at most 20 received transfers tagged '/zz'. Below, each record's getUserId
            // is shown as the transferring user.
            List<MoneyTransferModel> transferModels = accountService.queryBeTransferredHistory(chatId, "/zz", 20);
            if (CollectionUtils.isEmpty(transferModels)) {
                responseMsg.setText("无被转账记录");
                sender.send(responseMsg);
            } else {
                // The ids go into a Set, so a sender who appears in several records is requested
                // only once in the batch query.
                Set<Long> transferedIds = transferModels.stream().map(MoneyTransferModel::getUserId).collect(Collectors.toSet());
                List<UserModel> userModels = userService.queryUsers(Lists.newArrayList(transferedIds));
                Map<Long, UserModel> transferedMap = userModels.stream().collect(Collectors.toMap(UserModel::getUserId, Function.identity()));

                StringBuilder sb = new StringBuilder();
                sb.append(String.format("用户：%s 历史被转账信息(最近100条转账信息)", fullName)).append("\n");
                sb.append("--------------------").append("\n");
                // Each record becomes one block: the formatted time, the sender's escaped name,
                // the amount, then a separator.
                for (int i = 0; i < transferModels.size(); i++) {
                    MoneyTransferModel transferModel = transferModels.get(i);
                    long createTime = transferModel.getCreateTime();
                    sb.append("时间：").append(TimeUtils.formatTime(createTime)).append("\n");
                    UserModel transferUser = transferedMap.get(transferModel.getUserId());
                    // A sender missing from the batch result drops only the name line; the time
                    // and amount are still shown.
                    if (transferUser != null) {
                        sb.append("转账人：").append(TgHtmlUtil.htmlEscape(transferUser.buildFullName())).append("\n");
                    }
                    sb.append("收入金额：").append(transferModel.getMoney()).append("\n");
                    sb.append("--------------------").append("\n");
                }
                responseMsg.setText(sb.toString());
                sender.send(responseMsg);
            }

            // This runs whether or not transfers were found, and it reuses responseMsg with new
            // text, so a second message follows the first.
            List<RedPackAskModel> redPackAskModels = redPackService.listRedPackAsksById(chatId, 20);
            if (CollectionUtils.isEmpty(redPackAskModels)) {
                responseMsg.setText("无红包被转账记录");
                sender.send(responseMsg);
            } else {
                // Finding the red pack sender takes two hops: from the ask's uuid to the red pack,
                // then from the red pack's user id to the user.
                Set<String> redPackUuids = redPackAskModels.stream()
                    .map(RedPackAskModel::getUuid)
                    .collect(Collectors.toSet());
                List<RedPackModel> redPackModels = redPackService.queryByUUIDs(Lists.newArrayList(redPackUuids));
                Map<String, RedPackModel> redPackModelMap = redPackModels.stream().collect(Collectors.toMap(RedPackModel::getUuid, Function.identity()));
                // The sender ids come only from red packs that were actually found, so an ask
                // whose uuid matched no red pack adds no id.
                Set<Long> userIds = redPackModels.stream().map(RedPackModel::getUserId).collect(Collectors.toSet());
                List<UserModel> userModels = userService.queryUsers(Lists.newArrayList(userIds));
                Map<Long, UserModel> userModelMap = userModels.stream()
                    .collect(Collectors.toMap(UserModel::getUserId, Function.identity()));

                StringBuilder sb = new StringBuilder();
                sb.append(String.format("用户：%s 历史接收红包信息(最近100条转账信息)", fullName)).append("\n");
                sb.append("--------------------").append("\n");
                for (int i = 0; i < redPackAskModels.size(); i++) {
                    RedPackAskModel redPackAskModel = redPackAskModels.get(i);
                    String redPack = redPackAskModel.getRedPack();
                    Long createTime = redPackAskModel.getCreateTime();
                    String uuid = redPackAskModel.getUuid();
                    sb.append("时间：").append(TimeUtils.formatTime(createTime)).append("\n");

                    // If either hop misses, the '发红包人' line is omitted, but the time and the red
                    // pack amount are still appended.
                    RedPackModel redPackModel = redPackModelMap.get(uuid);
                    if (redPackModel != null) {
                        Long userId = redPackModel.getUserId();
                        UserModel sendRedPackUser = userModelMap.get(userId);
                        if (sendRedPackUser != null) {
                            sb.append("发红包人：").append(TgHtmlUtil.htmlEscape(sendRedPackUser.buildFullName())).append("\n");
                        }
                    }
                    sb.append("红包收入：").append(redPack).append("\n");
                    sb.append("--------------------").append("\n");
                }
                responseMsg.setText(sb.toString());
                sender.send(responseMsg);
            }
        } catch (Exception e) {
            log.error("查询用户 {} 账户被转账信息信息失败: {}", chatId, Throwables.getStackTraceAsString(e));
            responseMsg.setText("查询账户被转账信息指令格式如下：\n/queryBeTransferred <用户id>");
            sender.send(responseMsg);
        }
    }


    /**
     * The rules match the other single-id commands: exactly one whitespace-separated token after
     * the command, which NumberUtils.isNumber must accept.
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
     * This reads split[0] unchecked, so it is only called after validateFormat returned true.
     */
    private Long parseCmd(String text) {
        String trimd = StringUtils.trim(StringUtils.substringAfter(text, command()));
        String[] split = trimd.split("\\s+");
        String chatId = split[0];
        return Long.parseLong(chatId);
    }

    @Override
    public String command() {
        return "/queryBeTransferred";
    }

    @Override
    public String cmdDesc(Locale locale) {
        return "查询账户转账信息";
    }
}

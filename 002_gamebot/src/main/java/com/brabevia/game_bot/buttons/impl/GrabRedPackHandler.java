/*
 * Handles a tap on a red-pack button. It reads the pack id that follows the button prefix and a
 * caret, rejects a repeat claim, and draws a share from RedPackCache. One transactional call then
 * marks the claim, credits the claimer's cash and debits the pack's remaining amount, each through
 * an update against the old value. On success the user gets a popup with the amount, and the chat
 * message is rewritten with the pack totals and a ranked list of claimers. Any failure between the
 * cache draw and the commit hands the drawn amount back to the cache, and the user gets a matching
 * error popup.
 */
package com.brabevia.game_bot.buttons.impl;

import com.google.common.base.Preconditions;
import com.google.common.html.HtmlEscapers;
import com.brabevia.game_bot.buttons.BaseCallBackHandler;
import com.brabevia.game_bot.buttons.CallBackHandler;
import com.brabevia.game_bot.cache.RedPackCache;
import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.models.AccountModel;
import com.brabevia.game_bot.models.RedPackAskModel;
import com.brabevia.game_bot.models.RedPackModel;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.service.RedPackService;
import com.brabevia.game_bot.utils.MoneyUtils;

import java.math.BigInteger;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.updatingmessages.EditMessageText;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;

@Component
public class GrabRedPackHandler   extends BaseCallBackHandler implements CallBackHandler {

    private static final Logger log = LoggerFactory.getLogger(GrabRedPackHandler.class);

    @Autowired
    private RedPackCache redPackCache;
    @Autowired
    private RedPackService redPackService;
    @Value("${disable.web.preview}")
    private Boolean disableWebPreview;

    private String noMoreRedPack = "红包已经抢完！";
    private String failOnRedPack = "抢红包失败！";
    private String duplicateAsk = "您已经抢过这个红包，无法再次领取";
    private String successMsg = "恭喜你，抢到 $%s";


    @Override
    public void execute(Update update) {
        Preconditions.checkArgument(update.hasCallbackQuery(), "should be call back query");
        String callbackData = update.getCallbackQuery().getData();
        User user = update.getCallbackQuery().getFrom();
        InlineKeyboardMarkup replyMarkup = update.getCallbackQuery().getMessage().getReplyMarkup();
        Integer messageId = update.getCallbackQuery().getMessage().getMessageId();
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        Long userIdAskForRedPack = user.getId();
        String callbackQueryId = update.getCallbackQuery().getId();
        // For data "X^abc", where X is callbackData(), uuidStr becomes "abc"; without the caret
        // separator substringAfter yields an empty string.
        String uuidStr = StringUtils.substringAfter(callbackData, callbackData() + "^");
        // Non-null only while a cache amount is held but not yet committed, so the catch blocks
        // can tell whether money must go back to the cache.
        BigInteger moneyYouGet = null;
        // This repeat check is a fast path; a second claim that gets past it and raises
        // DuplicateKeyException is answered with the same repeat-claim message below.
        try {
            // 首先判断有没有抢过这一个红包
            if (redPackService.hasAskedRedPack(userIdAskForRedPack, uuidStr)) {
                sender.answer(buildAnswer(duplicateAsk, callbackQueryId));
                return;
            }

            // 1. 先要判断有没有redpack messageId，没有的话要更新上messageId
            if (redPackService.redPackMessageIdIsNull(uuidStr)) {
                // Stores this chat and message id against the pack only when none is stored yet,
                // so the first tap fixes them.
                redPackService.updateRedPackMessageId(uuidStr, chatId, messageId);
            }

            // 2. 缓存中没有该红包时恢复
            redPackCache.recoverIfAbsent(uuidStr);

            // 3. 开始抢红包
            moneyYouGet = redPackCache.askForRedPack(uuidStr);
            // A null draw means the cache has nothing left for this pack; nothing was taken, so
            // nothing needs returning.
            if (moneyYouGet == null) {
                sender.answer(buildAnswer(noMoreRedPack, callbackQueryId));
                return;
            }
            // The lambda needs an effectively final copy because moneyYouGet is reassigned after
            // the transactional call.
            final BigInteger moneyYouGetToUse = moneyYouGet;
            // 3. 更新抢红包者 账户余额
            // 4. 更新 总共的红包 remain 红包
            transactionService.transactionalCall(() -> {

                // 1. 标记已经被领取
                redPackService.markForHaveAsked(userIdAskForRedPack, moneyYouGetToUse.toString(), uuidStr);
                // 3. 更新抢红包者 账户余额
                AccountModel accountModel = accountService.queryAccount(userIdAskForRedPack);
                String oldCash = accountModel.getCash();
                String newCash = MoneyUtils.add(oldCash, moneyYouGetToUse.toString());
                // updateAccount gets oldCash so the write applies only if the balance is
                // unchanged; a concurrent change makes it return false, and the exception aborts
                // the transactional call so the outer catch returns the drawn amount.
                boolean success = accountService.updateAccount(userIdAskForRedPack, newCash, oldCash);
                if (!success) {
                    throw new RuntimeException("乐观更新抢红包者" + userIdAskForRedPack + "的账户余额失败");
                }
                // 4. 更新 总共的红包 remain 红包
                RedPackModel redPackModel = redPackService.queryByUUID(uuidStr);
                String oldRedPack = redPackModel.getRedPack();
                // Refuses to debit a pack whose stored remaining amount is already zero or below,
                // even if the cache still handed out a share.
                if (MoneyUtils.isLessAndEqThanZero(oldRedPack)) {
                    throw new RuntimeException("当前红包" + uuidStr + "已经为0或小于0，无法再抢");
                }
                // Example: with 500 remaining and a draw of 120, newRedPack is 380, written only
                // if the row still holds 500.
                String newRedPack = MoneyUtils.subtract(oldRedPack, moneyYouGetToUse.toString());
                success = redPackService.updateRedPack(uuidStr, newRedPack, oldRedPack);
                if (!success) {
                    throw new RuntimeException("乐观更新红包" + uuidStr + "的账户余额失败");
                }
            });
            // Cleared after the commit, so a failure in the popup or message edit below no longer
            // returns money to the cache, since that money is already booked.
            moneyYouGet = null;

            // 4. 发送响应消息
            sender.answer(buildAnswer(String.format(successMsg, MoneyUtils.formatMoney(moneyYouGetToUse.toString())), callbackQueryId));

            // 5. 修改聊天消息，加上抢红包榜单
            sender.editAsync(buildEditMessage(chatId, messageId, uuidStr, replyMarkup));

        } catch (IllegalArgumentException e) {
            log.error("illegal argument occurs: ", e);
            // 返回红包
            returnTheRedPack(uuidStr, moneyYouGet);
            sender.answer(buildAnswer(noMoreRedPack, callbackQueryId));
            // Only an IllegalArgumentException carrying this exact message deletes the pack
            // message; a failed delete is only logged, so the user still gets the popup.
            if (e.getMessage().equals("红包已经被抢完")) {
                try {
                    sender.deleteMessage(chatId, messageId);
                } catch (Exception ex) {
                    log.error("delete red pack info occurs error: ", ex);
                }
            }
        } catch (DuplicateKeyException e) {
            log.error("duplicate ask for red pack occurs: ", e);
            // 返回红包
            returnTheRedPack(uuidStr, moneyYouGet);
            // Any drawn amount goes back to the cache first, because the claim for this user was
            // not recorded.
            sender.answer(buildAnswer(duplicateAsk, callbackQueryId));
        } catch (Exception e) {
            log.error("error occurs: ", e);
            // 返回红包
            returnTheRedPack(uuidStr, moneyYouGet);
            // Any other failure, including a failed compare-and-set update or a zero pack, lands
            // here with the drawn amount returned.
            sender.answer(buildAnswer(failOnRedPack, callbackQueryId));
        }
    }

    /**
     * Rebuilds the pack message from stored data as HTML and keeps the original keyboard so the
     * button stays. Claims are sorted by id, and remaining count is total minus claims made, e.g.
     * total 10 with 3 claims shows 7.
     */
    private EditMessageText buildEditMessage(long chatId, int messageId, String uuidStr, InlineKeyboardMarkup replyMarkup) {
        List<RedPackAskModel> redPackAskModels = redPackService.listAllRedPackAsk(uuidStr);
        redPackAskModels.sort(Comparator.comparing(RedPackAskModel::getId));
        RedPackModel redPackModel = redPackService.queryByUUID(uuidStr);
        Long userId = redPackModel.getUserId();
        UserModel userModel = userService.queryUser(userId);
        // Names are HTML-escaped because the message uses HTML parse mode; a "<" in a name would
        // otherwise break the markup. Null names become empty.
        String firstName = HtmlEscapers.htmlEscaper().escape(StringUtils.defaultString(userModel.getFirstName(), ""));
        String lastName = HtmlEscapers.htmlEscaper().escape(StringUtils.defaultString(userModel.getLastName(), ""));
        String originalRedPack = redPackModel.getOriginalRedPack();
        String currentRedPack = redPackModel.getRedPack();
        Integer total = redPackModel.getTotal();
        final int size = redPackAskModels.size();
        EditMessageText editMessageText = new EditMessageText();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);
        String newText = String.format("%s %s\n发了个 #红包\n" +
                "红包金额：$%s\n剩余金额：$%s\n红包个数：%s\n红包剩余个数：%s\n" +
                "%s\n" +
                "[推送] %s", firstName, lastName, MoneyUtils.formatMoney(originalRedPack), MoneyUtils.formatMoney(currentRedPack)
                , total, total - size, buildRankInfo(redPackAskModels), adService.queryAdStringByType("/hb"));
        editMessageText.setText(newText);
        editMessageText.setReplyMarkup(replyMarkup);
        editMessageText.setParseMode("HTML");
        editMessageText.setDisableWebPagePreview(disableWebPreview);
        return editMessageText;
    }

    /**
     * Starts with a newline, then one line per claim numbered from 1: escaped first name, a space
     * (even when a name is empty), escaped last name and the formatted amount.
     */
    private String buildRankInfo(List<RedPackAskModel> redPackAskModels) {
        StringBuilder sb = new StringBuilder();
        sb.append("\n");
        int index = 1;
        for (RedPackAskModel redPackAskModel : redPackAskModels) {
            sb.append(index++).append(". ");
            sb.append(HtmlEscapers.htmlEscaper().escape(StringUtils.defaultString(redPackAskModel.getFirstName(), "")));
            sb.append(" ");
            sb.append(HtmlEscapers.htmlEscaper().escape(StringUtils.defaultString(redPackAskModel.getLastName(), "")));
            sb.append(" 抢得: $");
            sb.append(MoneyUtils.formatMoney(redPackAskModel.getRedPack()));
            sb.append("\n");
        }
        return sb.toString();
    }

    private void returnTheRedPack(String uuid, BigInteger moneyYouGet) {
        // Returns money only when a pack id was parsed and a draw is still outstanding; with
        // moneyYouGet null (before a draw or after commit) nothing happens.
        if (StringUtils.isNoneBlank(uuid) && moneyYouGet != null) {
           redPackCache.backRedPack(uuid, moneyYouGet);
        }
    }


    @Override
    public String callbackData() {
        return ButtonMsg.RED_PACK.getId();
    }

    @Override
    public boolean tryMatch(String callbackData) {
        // Matches non-blank data of at most 100 characters that starts with the red-pack button
        // id; the pack-id suffix rules out an exact comparison.
        if (StringUtils.isNoneBlank(callbackData) && callbackData.length() <= 100) {
            if (StringUtils.startsWith(callbackData, callbackData())) {
                return true;
            }
        }
        return false;
    }


}

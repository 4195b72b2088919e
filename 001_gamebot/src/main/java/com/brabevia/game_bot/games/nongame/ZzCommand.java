/*
 * Handles "/zz", a balance transfer in a group made by replying to the recipient's message. It
 * rejects a missing reply or a bot recipient, makes sure the recipient has a user record,
 * validates the amount and checks the sender's cash. The sender is debited the full amount and the
 * recipient credited the adjusted amount from MoneyUtils.discountRealMoney. Both account updates
 * and the transfer record run in one transactional call, and any exception there leads to a
 * failure reply. Every reply is sent as a reply to the command message.
 */
package com.brabevia.game_bot.games.nongame;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.brabevia.game_bot.games.Game;
import com.brabevia.game_bot.games.GroupPlayOnlyGame;
import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.service.AccountService;
import com.brabevia.game_bot.service.TransactionService;
import com.brabevia.game_bot.service.UserService;
import com.brabevia.game_bot.utils.MoneyUtils;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;

@Component
public class ZzCommand extends GroupPlayOnlyGame implements Game {

    private static final Logger log = LoggerFactory.getLogger(ZzCommand.class);

    @Autowired
    private UserService userService;

    @Autowired
    private AccountService accountService;

    @Autowired
    private TransactionService transactionService;

    /**
     * Supplies no keyboard and returns null.
     */
    @Override
    protected InlineKeyboardMarkup buildCommonKeyBord(String uuid,Locale locale) {
        return null;
    }

    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {

        Message message = update.getMessage();
        Long chatId = message.getChat().getId();
        User user = message.getFrom();
        Long initiateUserId = user.getId();
        Locale lang = this.sysConfigService.getLang(initiateUserId, chatId);
        Integer messageId = message.getMessageId();
        // Set once up front, so every reply below, success or error, quotes the command message.
        responseMsg.setReplyToMessageId(messageId);

        Message replyToMessage = message.getReplyToMessage();
        // The recipient is identified only through the replied-to message; without one, the format
        // error text is sent.
        if (replyToMessage == null) {
            responseMsg.setText(I18nUtils.getMessage(LanCode.TRANSFER_MONEY_ERROR_TEMPLATE, lang));
            sender.send(responseMsg);
            return;
        }
        User transfer2User = replyToMessage.getFrom();
        // Transfers to bot accounts are refused before the recipient is initialised or the format
        // is checked.
        if (transfer2User.getIsBot()){
            responseMsg.setText(I18nUtils.getMessage(LanCode.TRANSFER_FORBID_TO_BOT, lang));
            sender.send(responseMsg);
            return;
        }
        // 初始化收款用户
        this.userService.initUser(transfer2User);
        // initUser runs before validation, so the recipient gets a user record even when the
        // command is then rejected.
        String text = update.getMessage().getText();

        // 检查格式
        if (!this.validateFormat(text)) {
            responseMsg.setText(I18nUtils.getMessage(LanCode.TRANSFER_MONEY_ERROR_TEMPLATE, lang));
            sender.send(responseMsg);
            return;
        }

        // Only the first token, the amount, is used; an optional second token is accepted by
        // validateFormat but ignored here.
        String trimmed = StringUtils.trim(StringUtils.substringAfter(text, this.command()));
        String[] split = trimmed.split("\\s+");
        String transferMoney = split[0];

        // Both users are loaded before the transaction, and their cash values become the old
        // values passed to updateAccount.
        UserModel userModel = this.userService.queryUser(initiateUserId);
        UserModel userModel2 = this.userService.queryUser(transfer2User.getId());

        String cash = userModel.getAccount().getCash();
        // 钱不够
        if (MoneyUtils.isSmallThan(cash,transferMoney)){
            responseMsg.setText(String.format(I18nUtils.getMessage(LanCode.TRANSFER_NOT_ENOUGH,lang),MoneyUtils.formatMoney(transferMoney)));
            sender.send(responseMsg);
            return;
        }
        // Called with the fixed argument "0.1". Left is the amount credited, middle the real
        // discount, and right the discount shown in the success text.
        Triple<String, String,String> ret = MoneyUtils.discountRealMoney(transferMoney, "0.1");

        String realTransferMoney = ret.getLeft();
        String realDiscountMoney = ret.getMiddle();
        String displayDiscountMoney = ret.getRight();

        List<UserModel> users = Lists.newArrayList(userModel, userModel2);
        // Sorting by user id makes both account updates happen in the same order whichever way the
        // money moves.
        users.sort(Comparator.comparing(UserModel::getUserId));
        try {
            transactionService.transactionalCall(()->{
                for (UserModel model : users) {
                    Long userId = model.getUserId();
                    String oldCash = model.getAccount().getCash();
                    String newCash;
                    // The sender is matched by id. The sender loses the full transferMoney, while
                    // the recipient gains only realTransferMoney.
                    if (Objects.equals(userModel.getUserId(), userId)) {
                        // 支出金额
                        newCash = MoneyUtils.subtract(oldCash, transferMoney);
                    } else {
                        // 收到金额
                        newCash = MoneyUtils.add(oldCash, realTransferMoney);
                    }
                    // Throwing here abandons the transactional call, and the catch below turns it
                    // into the failure reply.
                    if (!accountService.updateAccount(userId,newCash,oldCash)) {
                        throw new RuntimeException("转账失败");
                    }
                }

                // Records both the requested and the credited amount, tagged with the "/zz"
                // command.
                accountService.createTransferMoneyItem(userModel.getUserId(),userModel2.getUserId(),transferMoney,realTransferMoney, command());

            });
        } catch (Exception e) {
            // Any exception from the transactional call is logged with its stack trace, the user
            // gets TRANSFER_FAILED, and the success text is skipped.
            log.error("{} 给 {} 转账失败: {}",userModel.getUserId(),userModel2.getUserId(), Throwables.getStackTraceAsString(e) );
            responseMsg.setText(I18nUtils.getMessage(LanCode.TRANSFER_FAILED,lang));
            sender.send(responseMsg);
            return;
        }

        // 转账成功
        responseMsg.setText(String.format(I18nUtils.getMessage(LanCode.TRANSFER_SUCCESS,lang),
                MoneyUtils.formatMoney(realTransferMoney), MoneyUtils.formatMoney(displayDiscountMoney)));
        // The success text shows the credited amount and the display discount.
        sender.send(responseMsg);
    }



    /**
     * @Description 检查指令是否格式正确
     **/
    private boolean validateFormat(String text) {
        String trimd = StringUtils.trim(StringUtils.substringAfter(text, this.command()));
        if (StringUtils.isBlank(trimd)) {
            return false;
        }
        String[] split = trimd.split("\\s+");
        // One or two tokens are allowed; only the first is validated. For example, "100" passes,
        // while "0" and "-5" fail the positivity check.
        if (split.length != 1 && split.length !=2) {
            return false;
        }
        String money = split[0];
        if (!MoneyUtils.isNumber(money) || !NumberUtils.isNumber(money)) {
            return false;
        }
        // Zero and negative amounts are rejected.
        if (MoneyUtils.isLessAndEqThanZero(money)) {
            return false;
        }
        return true;
    }


    @Override
    public String command() {
        return "/zz";
    }

    @Override
    public String cmdDesc(Locale locale) {
        return "转账";
    }

    /**
     * The command matches only when followed by a space and shorter than 500 characters, so a bare
     * "/zz" is not handled here.
     */
    @Override
    public boolean tryMatch(String command) {
        if (StringUtils.isNotEmpty(command)
                && command.length() < 500
                && StringUtils.startsWith(command, this.command() + " ")) {
            return true;
        }
        return false;
    }

}

/*
 * Handles a press on a red-packet button. It finds the packet from the UUID in the callback data
 * and takes an amount from RedPackCache. In one transaction it then records the grab, credits the
 * grabber's account and debits the packet, each write passing both old and new values. After
 * success it answers with the amount and asynchronously edits the packet message with the grab
 * list. On a failure after an amount was taken, it puts that amount back into the cache and
 * answers with an error text.
 */
package com.brabevia.game_bot.buttons.impl;

import com.google.common.base.Preconditions;
import com.brabevia.game_bot.buttons.BaseCallBackHandler;
import com.brabevia.game_bot.buttons.CallBackHandler;
import com.brabevia.game_bot.cache.RedPackCache;
import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.models.AccountModel;
import com.brabevia.game_bot.models.RedPackAskModel;
import com.brabevia.game_bot.models.RedPackModel;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.models.enums.RedPackMode;
import com.brabevia.game_bot.service.GameService;
import com.brabevia.game_bot.service.RedPackService;
import com.brabevia.game_bot.utils.MoneyUtils;
import com.brabevia.game_bot.utils.TgHtmlUtil;

import java.math.BigInteger;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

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
public class GrabRedPackHandler extends BaseCallBackHandler implements CallBackHandler {

    private static final Logger log = LoggerFactory.getLogger(GrabRedPackHandler.class);

    @Autowired
    private RedPackCache redPackCache;

    @Autowired
    private RedPackService redPackService;

    @Autowired
    private GameService gameService;
    /**
     * Passed to the edited message to turn link previews on or off.
     */
    @Value("${disable.web.preview}")
    private Boolean disableWebPreview;
    @Override
    public void execute(Update update) {
        // While the app is switched off, presses are ignored with no answer at all.
        if (!gameService.isAppOn()) {
            return;
        }
        Preconditions.checkArgument(update.hasCallbackQuery(), "should be call back query");
        String callbackData = update.getCallbackQuery().getData();
        User user = update.getCallbackQuery().getFrom();
        InlineKeyboardMarkup replyMarkup = update.getCallbackQuery().getMessage().getReplyMarkup();
        Integer messageId = update.getCallbackQuery().getMessage().getMessageId();
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        Long userIdAskForRedPack = user.getId();
        String callbackQueryId = update.getCallbackQuery().getId();
        // Callback data has the form key^uuid, so the UUID is whatever follows the key and caret;
        // with no caret the result is an empty string.
        String uuidStr = StringUtils.substringAfter(callbackData, callbackData() + "^");
        // The reply language comes from the packet, not from the user who pressed.
        Locale lang = redPackService.queryByUUID(uuidStr).getLang();
        // Non-null only while an amount has been taken from the cache but not yet committed; the
        // catch blocks use it to decide whether to give money back.
        BigInteger moneyYouGet = null;
        try {
            // A repeat grab by the same user is refused before the cache is touched.
            if (redPackService.hasAskedRedPack(userIdAskForRedPack, uuidStr)) {
                sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.MONEY_DUP_GRAB, lang), callbackQueryId));
                return;
            }
            // Stores the chat and message id the first time a press arrives for this packet.
            if (redPackService.redPackMessageIdIsNull(uuidStr)) {
                redPackService.updateRedPackMessageId(uuidStr, chatId, messageId);
            }
            redPackCache.recoverIfAbsent(uuidStr); // 尝试装载，如果有的话
            moneyYouGet = redPackCache.askForRedPack(uuidStr);
            // Null from the cache means nothing is left to hand out.
            if (moneyYouGet == null) {
                sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.MONEY_GRAB_OUT, lang), callbackQueryId));
                return;
            }

            //  transactional operations
            final BigInteger moneyYouGetToUse = moneyYouGet;
            // Any exception inside rolls back all three writes together; a DuplicateKeyException
            // raised here is answered below as a repeat grab.
            transactionService.transactionalCall(() -> {
                redPackService.markForHaveAsked(userIdAskForRedPack, moneyYouGetToUse.toString(), uuidStr);
                AccountModel accountModel = accountService.queryAccount(userIdAskForRedPack);
                String oldCash = accountModel.getCash();
                String newCash = MoneyUtils.add(oldCash, moneyYouGetToUse.toString());
                // The update is given both the new and the old balance, e.g. old 500 plus 120
                // gives 620; a false result throws and aborts the whole transaction.
                boolean success = accountService.updateAccount(userIdAskForRedPack, newCash, oldCash);
                if (!success) {
                    throw new RuntimeException("乐观更新抢红包者" + userIdAskForRedPack + "的账户余额失败");
                }

                RedPackModel redPackModel = redPackService.queryByUUID(uuidStr);
                String oldRedPack = redPackModel.getRedPack();
                // Refuses to debit a packet whose stored balance is already zero or below.
                if (MoneyUtils.isLessAndEqThanZero(oldRedPack)) {
                    throw new RuntimeException("当前红包" + uuidStr + "已经为0或小于0，无法再抢");
                }
                String newRedPack = MoneyUtils.subtract(oldRedPack, moneyYouGetToUse.toString());
                // Same old/new check for the packet balance: 1000 minus 120 writes 880, and a
                // false result rolls everything back.
                success = redPackService.updateRedPack(uuidStr, newRedPack, oldRedPack);
                if (!success) {
                    throw new RuntimeException("乐观更新红包" + uuidStr + "的账户余额失败");
                }
            });
            // Cleared once committed, so a later failure while answering or editing does not
            // return money that was already paid out.
            moneyYouGet = null;

            sender.answer(buildAnswer(String.format(I18nUtils.getMessage(LanCode.MONEY_CONGRATULATE_GRAB, lang), MoneyUtils.formatMoney(moneyYouGetToUse.toString())), callbackQueryId));
            // update edit message
            sender.editAsync(buildEditMessage(chatId, messageId, uuidStr, replyMarkup));
        } catch (IllegalArgumentException e) {
            log.error("illegal argument occurs: ", e);
            // The taken amount goes back to the cache before the user is told the packet is empty.
            returnTheRedPack(uuidStr, moneyYouGet);
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.MONEY_GRAB_OUT, lang), callbackQueryId));

            // When the exception message equals the grab-out code, the packet message itself is
            // deleted; a failed delete is only logged.
            if (e.getMessage().equals(LanCode.MONEY_GRAB_OUT.getCode())) {
                try {
                    sender.deleteMessage(chatId, messageId);
                } catch (Exception ex) {
                    log.error("delete red pack info occurs error: ", ex);
                }
            }
        } catch (DuplicateKeyException e) {
            log.error("duplicate ask for red pack occurs: ", e);
            // The same user grabbing twice: the amount goes back and the duplicate text is shown.
            returnTheRedPack(uuidStr, moneyYouGet);
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.MONEY_DUP_GRAB, lang), callbackQueryId));
        } catch (Exception e) {
            // Any other failure also returns the amount and answers with a generic failure text.
            log.error("error occurs: ", e);
            returnTheRedPack(uuidStr, moneyYouGet);
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.MONEY_GRAB_FAILED, lang), callbackQueryId));
        }
    }

    /**
     * Rebuilds the packet message from the stored packet and its grabs, keeping the original
     * keyboard so the button stays usable.
     */
    private EditMessageText buildEditMessage(long chatId, int messageId, String uuidStr, InlineKeyboardMarkup replyMarkup) {
        List<RedPackAskModel> redPackAskModels = redPackService.listAllRedPackAsk(uuidStr);
        // Grabs are listed in ascending id order.
        redPackAskModels.sort(Comparator.comparing(RedPackAskModel::getId));

        RedPackModel redPackModel = redPackService.queryByUUID(uuidStr);

        Long userId = redPackModel.getUserId();
        UserModel userModel = userService.queryUser(userId);
        String firstName = StringUtils.defaultString(userModel.getFirstName(), "");
        String lastName = StringUtils.defaultString(userModel.getLastName(), "");
        // Names are HTML-escaped because the message is sent with HTML parse mode.
        firstName = TgHtmlUtil.htmlEscape(firstName);
        lastName = TgHtmlUtil.htmlEscape(lastName);

        String originalRedPack = redPackModel.getOriginalRedPack();
        String currentRedPack = redPackModel.getRedPack();
        Integer total = redPackModel.getTotal();
        RedPackMode mode = redPackModel.getMode();
        Locale lang = redPackModel.getLang();
        String packModeName = mode.getI18Name(lang);

        int size = redPackAskModels.size();

        EditMessageText editMessageText = new EditMessageText();

        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);
        // The remaining count is total minus grabs so far: 10 shares with 3 grabbed shows 7.
        String newText = String.format(I18nUtils.getMessage(LanCode.MONEY_RED_PACKET_TEMPLATE, lang), firstName, lastName,
                packModeName, MoneyUtils.formatMoney(originalRedPack), MoneyUtils.formatMoney(currentRedPack),
                total, total - size, buildRankInfo(redPackAskModels, total, mode, lang), adService.queryAdStringByType("/hb", lang));
        editMessageText.setText(newText);
        editMessageText.setReplyMarkup(replyMarkup);
        editMessageText.setParseMode("HTML");
        editMessageText.setDisableWebPagePreview(disableWebPreview);

        return editMessageText;
    }

    /**
     * Builds a numbered list of grabbers with their amounts, in the list's current order; for
     * modes other than EVEN it may add a line naming the largest grab.
     */
    private String buildRankInfo(List<RedPackAskModel> redPackAskModels, int total, RedPackMode mode, Locale lang) {
        StringBuilder sb = new StringBuilder();
        sb.append("\n");
        int index = 1;
        for (RedPackAskModel redPackAskModel : redPackAskModels) {
            sb.append(index++).append(". ");
            sb.append(TgHtmlUtil.htmlEscape(StringUtils.defaultString(redPackAskModel.getFirstName(), "")));
            sb.append(" ");
            sb.append(TgHtmlUtil.htmlEscape(StringUtils.defaultString(redPackAskModel.getLastName(), "")));
            sb.append(" " + I18nUtils.getMessage(LanCode.MONEY_GRAB, lang) + ": +$");
            sb.append(MoneyUtils.formatMoney(redPackAskModel.getRedPack()));
            sb.append("\n");
        }

        // EVEN mode gets only the list.
        if (mode == RedPackMode.EVEN) {
            return sb.toString();
        }

        int size = redPackAskModels.size();
        // The luckiest line appears for a single-share packet, or once at least two grabs exist:
        // total 5 with one grab shows none, with two grabs it shows one.
        if (total == 1 || (total > 1 && size > 1)) {
            // Sorting by amount in descending order puts the largest at index 0; the list text is
            // already built, so its order is unaffected.
            redPackAskModels.sort(new Comparator<RedPackAskModel>() {
                @Override
                public int compare(RedPackAskModel o1, RedPackAskModel o2) {
                    return MoneyUtils.compareTo(o2.getRedPack(), o1.getRedPack());
                }
            });

            sb.append("\n");
            RedPackAskModel maxRedPack = redPackAskModels.get(0);
            sb.append("<b>\uD83C\uDF89\uD83C\uDF89\uD83C\uDF89『" + I18nUtils.getMessage(LanCode.MONEY_LUCKIEST_RED_PACKET, lang) + "』: ");
            sb.append(TgHtmlUtil.htmlEscape(StringUtils.defaultString(maxRedPack.getFirstName(), "")));
            sb.append(" ");
            sb.append(TgHtmlUtil.htmlEscape(StringUtils.defaultString(maxRedPack.getLastName(), ""))).append("</b>");
            sb.append("\n");
        }

        return sb.toString();
    }

    /**
     * Puts money back into the cache only when the UUID is not blank and an amount was taken.
     */
    private void returnTheRedPack(String uuid, BigInteger moneyYouGet) {
        if (!StringUtils.isNoneBlank(uuid) || moneyYouGet == null) {
            return;
        }

        redPackCache.backRedPack(uuid, moneyYouGet);
    }

    @Override
    public String callbackData() {
        return ButtonMsg.RED_PACK.getId();
    }

    @Override
    public boolean tryMatch(String callbackData) {
        // Blank data or data longer than 100 characters never matches; otherwise any data that
        // starts with the key matches, which lets key^uuid through.
        if (!StringUtils.isNoneBlank(callbackData) || callbackData.length() > 100) {
            return false;
        }

        if (StringUtils.startsWith(callbackData, callbackData())) {
            return true;
        }

        return false;
    }
}

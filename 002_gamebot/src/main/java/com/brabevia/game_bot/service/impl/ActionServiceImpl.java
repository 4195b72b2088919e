/*
 * Keeps one pending command per user in storage and reads that user's next text message according
 * to it. initCommand inserts or overwrites the row, clearCommand blanks it, and queryAction
 * converts it back to a model. handleAction dispatches on the command: gift Premium or Stars to a
 * list of usernames by creating a pre-order and showing package buttons, turn a USDT amount into a
 * payment order with a QR code, or ask to confirm a custom Stars count. The two recharge branches
 * leave the command in place on invalid input so the user can try again.
 */
package com.brabevia.game_bot.service.impl;

import com.brabevia.game_bot.client.MessageSender;
import com.brabevia.game_bot.dao.ActionMapper;
import com.brabevia.game_bot.dao.entity.ActionDO;
import com.brabevia.game_bot.games.nongame.PremiumCommand;
import com.brabevia.game_bot.games.nongame.StarsCommand;
import com.brabevia.game_bot.models.UserInfoModel;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.models.action.ActionEnum;
import com.brabevia.game_bot.models.action.ActionExtraModel;
import com.brabevia.game_bot.models.action.ActionModel;
import com.brabevia.game_bot.models.orders.PreOrderType;
import com.brabevia.game_bot.models.pay.AttachInfo;
import com.brabevia.game_bot.models.pay.OrderCreateResult;
import com.brabevia.game_bot.models.preorder.MultiPremiumBuy;
import com.brabevia.game_bot.models.preorder.MultiStarBuy;
import com.brabevia.game_bot.service.ActionService;
import com.brabevia.game_bot.service.PayService;
import com.brabevia.game_bot.service.PreOrderService;
import com.brabevia.game_bot.service.PremiumService;
import com.brabevia.game_bot.service.TransactionService;
import com.brabevia.game_bot.service.UserService;
import com.brabevia.game_bot.utils.GsonUtils;
import com.brabevia.game_bot.utils.MoneyUtils;
import com.brabevia.game_bot.utils.RetryUtil;
import com.brabevia.game_bot.utils.TgHtmlUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.methods.send.SendPhoto;
import org.telegram.telegrambots.meta.api.objects.InputFile;

@Service
public class ActionServiceImpl implements ActionService {
    private static final Logger log = LoggerFactory.getLogger(ActionServiceImpl.class);
    @Autowired
    private ActionMapper actionMapper;
    @Autowired
    private PremiumService premiumService;
    @Autowired
    private UserService userService;
    @Autowired
    private PremiumCommand premiumCommand;
    @Autowired
    private StarsCommand starsCommand;
    @Autowired
    private PreOrderService preOrderService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private PayService payService;
    /**
     * Not required at injection; registerMessageSender can supply it later, and handleAction needs
     * a sender from one of the two before it sends anything.
     */
    @Autowired(required = false)
    private MessageSender sender;
    private String multiOpenFormat = "开通数量：%s\n\n👉 请选择为这些用户购买的Telegram Premium会员套餐：\n%s";
    private String multiOpenStarsFormat = "赠送人数：%s\n\n👉 请选择赠送这些用户Telegram Stars的数量：\n%s";

    @Override
    public void registerMessageSender(MessageSender messageSender) {
        this.sender = messageSender;
    }

    @Override
    public void handleAction(Long userId, String text) {
        // No row, or a row blanked by clearCommand, means no message is awaited, so the text is
        // ignored.
        ActionModel actionModel = this.queryAction(userId);
        if (actionModel == null || actionModel.getCommand() == null) {
            return;
        }
        if (actionModel.getCommand() == ActionEnum.BUY_PREMIUM_FOR_OTHER) {
            // The command is cleared before parsing, so even if no name is found or a lookup
            // fails, the next message is not read as a username list again.
            clearCommand(userId);
            // 尝试将 text 转为 @username集合
            List<String> userNames = TgHtmlUtil.splitToUserNames(text);
            if (CollectionUtils.isEmpty(userNames)) {
                return;
            }
            List<UserModel> userModels = new ArrayList<>();
            // A name repeated in the text is looked up only once.
            Set<String> unique = new HashSet<>();
            for (String userName : userNames) {
                if (!unique.add(userName)) {
                    continue;
                }
                try {
                    // Each name goes through the gift-recipient search, then a profile lookup;
                    // only normal users are created locally and added to the recipient list.
                    premiumService.searchPremiumGiftRecipient(userName);
                    UserInfoModel userInfoModel = premiumService.queryUserInfoByUserName(userName);
                    if (userInfoModel.isNormalUser()) {
                        userService.initUser(userInfoModel.transferUser());
                        userModels.add(userService.queryUser(userInfoModel.getId()));
                    }
                } catch (Exception e) {
                    log.error("error occurs while query username of " + userName, e);
                    String message = e.getMessage();
                    // These three error messages stop the whole batch with a warning to the buyer
                    // naming that user; any other failure is logged and only that name is skipped.
                    if ("This account is already subscribed to Telegram Premium.".equals(message)) {
                        RetryUtil.executeWithDefaultRetry(
                                () -> this.sender.sendSimpleMessages(userId, "⚠️ 此用户 (@" + userName + ") 已订阅 Telegram Premium，请在订阅到期后再充值"));
                        return;
                    } else if ("Please enter a username assigned to a user.".equals(message)) {
                        RetryUtil.executeWithDefaultRetry(
                                () -> this.sender.sendSimpleMessages(userId, "⚠️ 此用户 (@" + userName + ") 为非普通账户，请确认用户名"));
                        return;
                    } else if ("No Telegram users found.".equals(message)) {
                        RetryUtil.executeWithDefaultRetry(
                                () -> this.sender.sendSimpleMessages(userId, "⚠️ 此用户 (@" + userName + ") 不存在"));
                        return;
                    }
                }
            }
            // With no recipient resolved, nothing is sent to the buyer; the case is only logged.
            if (CollectionUtils.isEmpty(userModels)) {
                log.warn("there is no user info are found");
                return;
            }
            // The pre-order payload holds the recipients' user ids, and its id is put into the
            // package buttons so a later button press can find these recipients.
            transactionService.transactionalCall(() -> {
                MultiPremiumBuy build =
                        MultiPremiumBuy.builder().userIds(userModels.stream().map(UserModel::getUserId).collect(Collectors.toList()))
                                .build();
                Long preOrderId = preOrderService.create(userId, PreOrderType.MULTI_USERS_PREMIUM_BUY, build.toJson());
                SendMessage sendMessage = new SendMessage();
                sendMessage.setChatId(userId);
                // The button prices are built for the recipient count, for example three resolved
                // users give buttons for three Premium subscriptions.
                sendMessage.setReplyMarkup(premiumCommand.buildUsdtSellButtons(userModels.size(), preOrderId));
                String allUserNames = userModels.stream().map(userModel -> userModel.getAtUserName("")).collect(Collectors.joining("\n"));
                sendMessage.setText(String.format(multiOpenFormat, userModels.size(), allUserNames));
                RetryUtil.executeWithDefaultRetry(() -> sender.send(sendMessage));
            });
        } else if (actionModel.getCommand() == ActionEnum.BUY_STARS_FOR_OTHER) {
            clearCommand(userId);
            // 尝试将 text 转为 @username集合
            List<String> userNames = TgHtmlUtil.splitToUserNames(text);
            if (CollectionUtils.isEmpty(userNames)) {
                return;
            }
            List<UserModel> userModels = new ArrayList<>();
            Set<String> unique = new HashSet<>();
            for (String userName : userNames) {
                if (!unique.add(userName)) {
                    continue;
                }
                try {
                    // Unlike the Premium branch, every lookup failure here is only logged and the
                    // name skipped; the buyer gets no per-name warning.
                    premiumService.searchStarRecipient(userName);
                    UserInfoModel userInfoModel = premiumService.queryUserInfoByUserName(userName);
                    if (userInfoModel.isNormalUser()) {
                        userService.initUser(userInfoModel.transferUser());
                        userModels.add(userService.queryUser(userInfoModel.getId()));
                    }
                } catch (Exception e) {
                    log.error("error occurs while query username of " + userName, e);
                }
            }
            if (CollectionUtils.isEmpty(userModels)) {
                log.warn("there is no user info are found");
                return;
            }
            transactionService.transactionalCall(() -> {
                MultiStarBuy.builder().build();
                MultiStarBuy build =
                        MultiStarBuy.builder().userIds(userModels.stream().map(UserModel::getUserId).collect(Collectors.toList()))
                                .build();
                Long preOrderId = preOrderService.create(userId, PreOrderType.MULTI_USERS_STARS_BUY, build.toJson());
                SendMessage sendMessage = new SendMessage();
                sendMessage.setChatId(userId);
                sendMessage.setReplyMarkup(starsCommand.buildUsdtSellButtons(userModels.size(), preOrderId));
                String allUserNames = userModels.stream().map(userModel -> userModel.getAtUserName("")).collect(Collectors.joining("\n"));
                sendMessage.setText(String.format(multiOpenStarsFormat, userModels.size(), allUserNames));
                RetryUtil.executeWithDefaultRetry(() -> sender.send(sendMessage));
            });
        } else if (actionModel.getCommand() == ActionEnum.RECHARGE_USDT_MONEY) {
            // 尝试解析 text 为 数量
            if (NumberUtils.isParsable(text) && !MoneyUtils.isDecimalSmallThan(text, "1")) {
                clearCommand(userId);

                // The attach info carries the user, the recharge type and the amount text into the
                // payment order, so the order can be matched to this user when it comes back.
                AttachInfo attachInfo = AttachInfo.builder().userId(userId).type(PreOrderType.RECHARGE_USDT).usdt(text).build();
                try {
                    // Any failure in creating the order or building the photo lands in the catch
                    // below; the command is already cleared, so the user must start the recharge
                    // again.
                    OrderCreateResult orderCreateResult = this.payService.createOrder(text, attachInfo);

                    SendPhoto sendPhoto = new SendPhoto();
                    sendPhoto.setChatId(userId);
                    sendPhoto.setParseMode("MarkdownV2");
                    sendPhoto.setPhoto(new InputFile(orderCreateResult.getCashier_qrcode()));
                    sendPhoto.setCaption(orderCreateResult.buildOrderToPayDisplay());
                    sendPhoto.setReplyMarkup(premiumCommand.buildCancelButtons());
                    RetryUtil.executeWithDefaultRetry(() -> sender.sendPhoto(sendPhoto));
                } catch (Exception e) {
                    log.error("pay order occurs error: ", e);
                    SendMessage sendMessage = new SendMessage();
                    sendMessage.setChatId(userId);
                    sendMessage.setText("⚠️ 创建订单异常，请联系管理员");
                    sendMessage.setReplyMarkup(premiumCommand.buildPureCancelButtons());
                    RetryUtil.executeWithDefaultRetry(() -> sender.send(sendMessage));
                }
                return;
            }
            // Invalid amount: the command is not cleared, so the user's next message is parsed as
            // an amount again.
            SendMessage sendMessage = new SendMessage();
            sendMessage.setChatId(userId);
            sendMessage.setText("⚠️ 金额错误，请重新检查后入正确，不小于1U：");
            sendMessage.setReplyMarkup(premiumCommand.buildPureCancelButtons());
            RetryUtil.executeWithDefaultRetry(() -> sender.send(sendMessage));
        } else if (actionModel.getCommand() == ActionEnum.RECHARGE_STARS_COUNT) {
            // Accepted is a whole number from 50 to 1000000 inclusive; for example "49", "60.5" and
            // "1000001" all fall through to the error message.
            if (NumberUtils.isDigits(text) && !MoneyUtils.isSmallThan(text, "50") && !MoneyUtils.isBigThan(text, "1000000")) {
                clearCommand(userId);

                // Reads the message id and pre-order id stored as extra info with the command, so
                // this branch depends on initCommand having been given that JSON.
                ActionExtraModel actionExtraModel = actionModel.getExtraInfo();
                Integer messageId = actionExtraModel.getMessageId();
                Long preOrderId = actionExtraModel.getPreOrderId();

                try {
                    SendMessage sendMessage = new SendMessage();
                    sendMessage.setChatId(userId);
                    sendMessage.setParseMode("MarkdownV2");
                    sendMessage.setText(starsCommand.buildStarsConfirmToPayDisplay(text));
                    // The buttons carry the pre-order id and the chosen count; nothing is charged
                    // here, this only asks the user to confirm.
                    sendMessage.setReplyMarkup(starsCommand.buildConfirmAndCancelButtons(preOrderId, text));
                    sendMessage.setReplyToMessageId(messageId);
                    RetryUtil.executeWithDefaultRetry(() -> sender.send(sendMessage));
                } catch (Exception e) {
                    log.error("confirm stars order occurs error: ", e);
                    SendMessage sendMessage = new SendMessage();
                    sendMessage.setChatId(userId);
                    sendMessage.setText("⚠️ 自定义星星数量发送异常，请联系管理员");
                    sendMessage.setReplyMarkup(premiumCommand.buildPureCancelButtons());
                    RetryUtil.executeWithDefaultRetry(() -> sender.send(sendMessage));
                }
                return;
            }
            // The command stays in place here too, so a corrected count can be sent in the next
            // message.
            SendMessage sendMessage = new SendMessage();
            sendMessage.setChatId(userId);
            sendMessage.setText("⚠️ 星星数量错误，请重新检查后入正确，大于等于50且小于等于1000000");
            sendMessage.setReplyMarkup(premiumCommand.buildPureCancelButtons());
            RetryUtil.executeWithDefaultRetry(() -> sender.send(sendMessage));
        }

    }

    @Override
    public void initCommand(Long userId, ActionEnum command, String extraInfo) {
        // Upsert by user: the first command inserts a row, later ones overwrite command and extra
        // info, so a user has at most one pending command at a time.
        ActionDO actionDO = this.actionMapper.queryAction(userId);
        if (actionDO == null) {
            actionMapper.insert(userId, command.name(), extraInfo, System.currentTimeMillis());
        } else {
            actionMapper.updateCommand(userId, command.name(), extraInfo, System.currentTimeMillis());
        }
    }

    @Override
    public ActionModel queryAction(Long userId) {
        return convert(actionMapper.queryAction(userId));
    }

    @Override
    public void clearCommand(Long userId) {
        // The row is kept with empty strings rather than deleted; convert turns a blank command
        // into a null one, which handleAction ignores.
        actionMapper.updateCommand(userId, "", "", System.currentTimeMillis());
    }

    /**
     * A blank command leaves the model's command null, while a non-blank name that matches no
     * ActionEnum constant makes valueOf throw IllegalArgumentException; non-blank extra info is
     * parsed from JSON into ActionExtraModel.
     */
    private ActionModel convert(ActionDO actionDO) {
        if (actionDO == null) {
            return null;
        }
        ActionModel actionModel = new ActionModel();
        if (!StringUtils.isBlank(actionDO.getCommand())) {
            actionModel.setCommand(ActionEnum.valueOf(actionDO.getCommand()));
        }
        actionModel.setCreateTime(actionDO.getCreateTime());
        String extraInfo = actionDO.getExtraInfo();
        if (StringUtils.isNotBlank(extraInfo)) {
            actionModel.setExtraInfo(GsonUtils.fromJson(ActionExtraModel.class, extraInfo));
        }
        actionModel.setId(actionDO.getId());
        actionModel.setModifyTime(actionDO.getModifyTime());
        actionModel.setUserId(actionDO.getUserId());
        return actionModel;
    }
}

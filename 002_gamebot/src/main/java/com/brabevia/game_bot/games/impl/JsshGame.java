/*
 * Runs a one-die big/small betting round in a Telegram group. endGame rolls 1 to 6 and then, under
 * a lock keyed by the game uuid, stores the roll as JSON and settles every bet in the caller's
 * list. Blank choices are refunded, and a correct choice credits a payout. Each bet row gets its
 * status and amount, the game is marked ended, and the edited result message is queued before a
 * reply is sent. The rendering helpers share a title fallback and HTML escaping, and the remaining
 * overrides give the base class its keyboards, time spans, command and display name.
 */
package com.brabevia.game_bot.games.impl;

import com.google.common.base.Preconditions;
import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.enums.GameType;
import com.brabevia.game_bot.enums.YcResultStatus;
import com.brabevia.game_bot.games.Game;
import com.brabevia.game_bot.games.lock.GameLock;
import com.brabevia.game_bot.models.AccountModel;
import com.brabevia.game_bot.models.YcGameExtModel;
import com.brabevia.game_bot.models.YcGameModel;
import com.brabevia.game_bot.models.YcResultModel;
import com.brabevia.game_bot.models.result.ShResult;
import com.brabevia.game_bot.utils.GsonUtils;
import com.brabevia.game_bot.utils.MoneyUtils;
import com.brabevia.game_bot.utils.SystemTitle;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.updatingmessages.EditMessageText;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardButton;

@Component
public class JsshGame extends BaseGameOnGroup implements Game {

    /**
     * Five %s slots filled in order: the roll header, player lines, the number of history results,
     * the history string and the advertise link. The text is sent in HTML parse mode, so the b
     * tags render as bold.
     */
    private String endTemplate = "<b>『极速梭哈￥』</b> 本场结算\n\n%s\n\n玩家列表：\n%s\n最近%s场历史：\n%s\n\n[推送] %s";

    private int getRandomItem(){
        // nextInt(6) yields 0 to 5, so adding one gives 1 to 6. endGame maps 4, 5 and 6 to big and
        // 1, 2 and 3 to small, so each side covers three faces.
        return random.nextInt(6) + 1;
    }

    /**
     * The ampersand is replaced first so the entities added by later replacements are not escaped
     * a second time; for example "<a&b>" becomes "&lt;a&amp;b&gt;". Applied to first and last
     * names before they are placed in HTML messages.
     */
    private static String escapeHtml(String text) {
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    /**
     * endGame
     *
     * @param uuid uuid
     * @param gameExtModels gameExtModels
     * @param update update
     */
    @Override
    protected void endGame(String uuid, List<YcGameExtModel> gameExtModels, Update update) {
        // 获取文字信息
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        // These calls require the update to carry a callback query. The chat and message ids pick
        // the message that is edited inside the lock and replied to afterwards.
        Integer messageId = update.getCallbackQuery().getMessage().getMessageId();

        // The die is rolled before the lock is taken, so the outcome is fixed before any stored
        // state is touched.
        int randomSix = this.getRandomItem();
        // 大小
        String result = randomSix >= 4? "大" : "小";

        // key相同保证进入顺序
        GameLock.syncCall(uuid, () -> transactionService.transactionalCall(() -> {
            // 1【存】投注结果
            String resultJson = this.jsonResult(randomSix);
            // The roll is saved through jsonResult before any payout. Later history lines read
            // this stored value back.
            ycGameService.createGameResult(uuid, resultJson);
            // 排序
            gameExtModels.sort(Comparator.comparing(YcGameModel::getUserId));
            // 2【转移】开奖算钱
            for (YcGameExtModel ycGameExtModel : gameExtModels) {
                // The list was just sorted in place by user id, so bets are settled in a fixed
                // user order. The sort also changes the caller's list.
                Long betUserId = ycGameExtModel.getUserId();
                String betCash = ycGameExtModel.getBetCash();
                String choose = ycGameExtModel.getChoose();

                YcResultStatus resultStatus;
                String moneyTransfer;
                // A blank choice is REVERT and refunds the stake. A matching choice is WIN and
                // credits the left part of discountMoney applied to twice the bet at rate 0.01.
                // For example, a bet of 100 doubles to 200 before that discount.
                if (StringUtils.isBlank(choose)) {
                    // 未选择则退回投注
                    resultStatus = YcResultStatus.REVERT;
                    moneyTransfer = betCash;
                } else if (result.equals(choose)) {
                    resultStatus = YcResultStatus.WIN;
                    // 这里去除1%税率
                    moneyTransfer = MoneyUtils.discountMoney(
                            MoneyUtils.multiplyInt(betCash, "2"),
                            "0.01"
                    ).getLeft();
                } else {
                    // A loss changes no account here. Only the bet record stores the stake as its
                    // amount.
                    resultStatus = YcResultStatus.LOSE;
                    moneyTransfer = betCash;
                }

                // 3 处理用户钱的问题
                if (resultStatus == YcResultStatus.REVERT || resultStatus == YcResultStatus.WIN) {
                    // step1 更新账户
                    AccountModel accountModel = accountService.queryAccount(betUserId);
                    // The balance is read, the transfer is added, and both the new and old values
                    // are passed to the update. A false result throws, which leaves
                    // transactionalCall and syncCall with an exception, so sendReplyToEndGame
                    // below is never reached.
                    String oldCash = accountModel.getCash();
                    String newCash = MoneyUtils.add(oldCash, moneyTransfer);
                    if (!accountService.updateAccount(betUserId, newCash, oldCash)) {
                        throw new RuntimeException("更新用户账户失败");
                    }
                }
                // 统计变更
                this.updatePlayCount(betUserId, resultStatus);

                // 4 更新bet结果
                if (!ycGameService.endGame(betUserId, uuid, resultStatus, moneyTransfer)) {
                    // The status and moneyTransfer written here are what buildUserEndListInfo
                    // later reads back to render each player's line.
                    throw new RuntimeException("结束yc game bet失败");
                }
            }

            // 5 更新游戏结束
            if (!gameService.endGame(uuid)) {
                // The game is marked ended only after every bet has been settled. The message edit
                // queued next is built while still inside the lock, so it reads the rows written
                // above.
                throw new RuntimeException("结束yc game失败");
            }
            // 6 修改消息
            sender.editAsync(this.buildEditMessageForEnd(chatId, messageId, uuid, randomSix, result));
        }));
        // 7 回复消息
        this.sendReplyToEndGame(chatId, messageId, uuid);
    }

    /**
     * Rereads the bets by uuid instead of using the settled list, and sorts them by id rather than
     * by user. An empty result fails checkArgument with an IllegalArgumentException.
     */
    private EditMessageText buildEditMessageForEnd(long chatId, int messageId, String uuidStr, int randomSix, String result) {
        // 取出投注信息
        List<YcGameExtModel> gameModels = ycGameService.listAllByUuid(uuidStr);
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(gameModels), "下注信息为空");
        gameModels.sort(Comparator.comparing(YcGameModel::getId));
        EditMessageText editMessageText = new EditMessageText();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);

        // 投注信息
        String userEndListInfo = this.buildUserEndListInfo(gameModels);
        // 最近的开奖结果
        List<YcResultModel> ycResultModels;
        // The history is either global for this game type or limited to this chat, and in both
        // cases it is capped by getResultLimit.
        if (sysConfigService.useGlobalHistory()) {
            ycResultModels = ycGameService.chooseLatestBetResult(this.gameType().getType(), this.getResultLimit());
        } else {
            ycResultModels = ycGameService.chooseLatestBetResult(this.gameType().getType(), chatId, this.getResultLimit());
        }
        // The count shown is the number of results actually returned, which can be below the
        // limit. It is 0 for a null or empty list.
        int size = CollectionUtils.isEmpty(ycResultModels)? 0 : ycResultModels.size();
        // 历史结果
        String resultsString = "";
        if (CollectionUtils.isNotEmpty(ycResultModels)) {
            // 按id升序排列
            ycResultModels.sort(Comparator.comparing(YcResultModel::getId));
            // Results are joined in ascending id order with spaces, for example "3 5 1". This is
            // the same formatting buildHistoryListInfo uses.
            resultsString = ycResultModels.stream().map(x -> x.getShResult().getResult()).collect(Collectors.joining(" "));
        }

        // 开奖信息
        StringBuilder stringBuilder = new StringBuilder();
        // Produces a header such as "🎲骰子: 5 (大)".
        stringBuilder.append("🎲骰子").append(": ").append(randomSix).append(" (").append(result).append(")");
        String headInfo = stringBuilder.toString();
        // 模版文字
        String newText = String.format(endTemplate,
                headInfo, userEndListInfo, size, resultsString, this.getAdvertiseLink());

        editMessageText.setText(newText);
        editMessageText.setParseMode("HTML");
        editMessageText.setDisableWebPagePreview(disableWebPreview);
        // The end keyboard replaces the betting keyboard on the edited message.
        editMessageText.setReplyMarkup(this.buildEndKeyBord());
        return editMessageText;
    }

    /**
     * build用户的结束列表信息
     *
     * @param gameModels gameModels
     * @return string
     */
    private String buildUserEndListInfo(List<YcGameExtModel> gameModels) {
        StringBuilder sb = new StringBuilder();
        for (YcGameExtModel gameModel : gameModels) {
            Long userId = gameModel.getUserId();
            String firstName = escapeHtml(StringUtils.defaultString(gameModel.getFirstName(), ""));
            String lastName = escapeHtml(StringUtils.defaultString(gameModel.getLastName(), ""));
            String title = gameModel.getTitle();
            // When no title is stored, one is derived from the cached account's cash through
            // SystemTitle.
            if (StringUtils.isBlank(title)) {
                AccountModel accountModel = accountService.queryAccountWithCache(userId);
                title = SystemTitle.getTitle(accountModel.getCash());
            }
            String choose = gameModel.getChoose();
            String moneyTransfer = gameModel.getMoneyTransfer();
            // 获取游戏结果
            YcResultStatus resultStatus = YcResultStatus.fromCode(gameModel.getResultStatus());

            //【头衔】用户名用户：选的 结果 值
            if (YcResultStatus.LOSE == resultStatus) {
                // A LOSE line shows the amount struck through with a minus sign. WIN and REVERT
                // both fall to the else branch and show a plus.
                sb.append(String.format("【%s】%s %s：%s <b>%s</b> <del>-$%s</del>\n",
                        "<a href=\"" + gameLink + "\">" + title + "</a>", firstName, lastName, choose,
                        resultStatus.getDesc(), MoneyUtils.formatMoney(moneyTransfer)));
            } else {
                sb.append(String.format("【%s】%s %s：%s <b>%s</b> +$%s\n",
                        "<a href=\"" + gameLink + "\">" + title + "</a>", firstName, lastName, choose,
                        resultStatus.getDesc(), MoneyUtils.formatMoney(moneyTransfer)));
            }
        }
        return sb.toString();
    }

    /**
     * 数字1-6
     *
     * @param result result
     * @return string
     */
    private String jsonResult(int result) {
        ShResult resultObj = new ShResult();
        // The roll becomes a string, for example 4 becomes "4". It is wrapped in ShResult and
        // serialized, and history rendering later reads it back through getShResult().getResult().
        resultObj.setResult(result + "");
        return GsonUtils.toJsonString(resultObj);
    }

    /**
     * 构建用户列表信息
     *
     * @param gameModels gameModels
     * @return string
     */
    @Override
    protected String buildUserChooseListInfo(List<YcGameExtModel> gameModels) {
        // Builds the player lines shown while betting is open. Each line carries the title link,
        // the escaped names and the choice rendered by translateFromChoose.
        StringBuilder sb = new StringBuilder();
        for (YcGameExtModel gameModel : gameModels) {
            Long userId = gameModel.getUserId();
            String firstName = escapeHtml(StringUtils.defaultString(gameModel.getFirstName(), ""));
            String lastName = escapeHtml(StringUtils.defaultString(gameModel.getLastName(), ""));
            String title = gameModel.getTitle();
            if (StringUtils.isBlank(title)) {
                AccountModel accountModel = accountService.queryAccountWithCache(userId);
                title = SystemTitle.getTitle(accountModel.getCash());
            }
            String choose = gameModel.getChoose();
            // 【xx】用户名：选择大
            sb.append(String.format("【%s】%s %s：%s\n",
                     "<a href=\"" + gameLink + "\">" + title + "</a>", firstName, lastName, this.translateFromChoose(choose)));
        }

        return sb.toString();
    }

    private String translateFromChoose(String choose) {
        // A blank or null choice shows as waiting; any other choice shows with a check mark.
        if (StringUtils.isBlank(choose)) {
            return "🕒 未选择";
        }
        return "✅ " + choose;
    }

    /**
     * 构建历史列表信息
     *
     * @param ycResultModels ycResultModels
     * @return string
     */
    @Override
    protected String buildHistoryListInfo(List<YcResultModel> ycResultModels) {
        // Sorts the caller's list in place by id. A null or empty list gives an empty string.
        String resultsString = "";
        if (CollectionUtils.isNotEmpty(ycResultModels)) {
            // 按id升序排列
            ycResultModels.sort(Comparator.comparing(YcResultModel::getId));
            resultsString = ycResultModels.stream().map(x -> x.getShResult().getResult()).collect(Collectors.joining(" "));
        }
        return resultsString;
    }

    /**
     * buildChooseKeyBord
     *
     * @param uuid uuid
     * @return inlineKeyboardMarkup
     */
    @Override
    protected InlineKeyboardMarkup buildChooseKeyBord(String uuid) {
        // Two rows: the big and small buttons carrying the uuid, then the end-game button.
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        rowsInline.add(createButtonRow(
                ButtonMsg.SH_BIG.generatePairWithUuid(uuid),
                ButtonMsg.SH_SMALL.generatePairWithUuid(uuid)));

        rowsInline.add(createButtonRow(
                ButtonMsg.END_GAME.generatePair(uuid)));

        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    /**
     * 开始投注時間
     *
     * @return long
     */
    @Override
    protected Long timeSpanOfStart() {
        // The start and end spans both return 1000; the base class decides how this value is used.
        return 1000L;
    }

    /**
     * 结束投注时间
     *
     * @return long
     */
    @Override
    protected Long timeSpanOfEnd() {
        return 1000L;
    }

    @Override
    protected InlineKeyboardMarkup buildCommonKeyBord(String uuid) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        // The first two rows hold eleven percentage buttons plus show-hand, all tied to the uuid.
        // The third row holds start-game, balance check and sign-money.
        rowsInline.add(createButtonRow(
                ButtonMsg.FIVE_PERCENT.generatePairWithUuid(uuid),
                ButtonMsg.TEN_PERCENT.generatePairWithUuid(uuid),
                ButtonMsg.TWENTY_PERCENT.generatePairWithUuid(uuid),
                ButtonMsg.THIRTY_PERCENT.generatePairWithUuid(uuid),
                ButtonMsg.FORTY_PERCENT.generatePairWithUuid(uuid),
                ButtonMsg.FIFTY_PERCENT.generatePairWithUuid(uuid)));

        rowsInline.add(createButtonRow(
                ButtonMsg.SIXTY_PERCENT.generatePairWithUuid(uuid),
                ButtonMsg.SEVENTY_PERCENT.generatePairWithUuid(uuid),
                ButtonMsg.EIGHTY_PERCENT.generatePairWithUuid(uuid),
                ButtonMsg.NINETY_PERCENT.generatePairWithUuid(uuid),
                ButtonMsg.NINETY_FIVE_PERCENT.generatePairWithUuid(uuid),
                ButtonMsg.SHOW_HAND.generatePairWithUuid(uuid)));

        rowsInline.add(createButtonRow(
                ButtonMsg.START_GAME.generatePair(uuid),
                ButtonMsg.CHECK_BALANCE.generatePair(),
                ButtonMsg.SIGN_MONEY.generatePair()));

        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    @Override
    protected ButtonMsg chooseButton() {
        // Hands the SH_SMALL button constant to the base class.
        return ButtonMsg.SH_SMALL;
    }

    @Override
    protected GameType gameType() {
        return GameType.JSSH;
    }

    @Override
    public String command() {
        // The chat command that this game answers to.
        return "/suoha";
    }

    @Override
    protected String chineseName() {
        return "极速梭哈￥";
    }
}

/*
 * Runs a three-card betting game in Telegram group chats on top of BaseGameOnGroup, with balances,
 * bets and the deck kept through the account, game and bet services. Opening a game stores a
 * generated card list as JSON in the game's extra info. A start click deals one card per bettor
 * from the front of that list and writes the rest back. Choose clicks then let each player draw up
 * to three cards, raise once, or privately view their hand. Settling runs under a per-uuid lock:
 * it ranks the three-card hands, moves capped stakes to the winner, refunds any excess and
 * rewrites the chat message with the results. Each card is a string whose first two characters are
 * a suit name and whose remainder is the rank.
 */
package com.brabevia.game_bot.games.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.reflect.TypeToken;
import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.enums.GameStatus;
import com.brabevia.game_bot.enums.GameType;
import com.brabevia.game_bot.enums.YcGameStage;
import com.brabevia.game_bot.enums.YcResultStatus;
import com.brabevia.game_bot.games.Game;
import com.brabevia.game_bot.games.context.GameCallBackContext;
import com.brabevia.game_bot.games.lock.GameLock;
import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.models.AccountModel;
import com.brabevia.game_bot.models.GameModel;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.models.YcGameExtModel;
import com.brabevia.game_bot.models.YcGameModel;
import com.brabevia.game_bot.models.YcResultModel;
import com.brabevia.game_bot.utils.GsonUtils;
import com.brabevia.game_bot.utils.MoneyUtils;
import com.brabevia.game_bot.utils.PokerGenerator;
import com.brabevia.game_bot.utils.RetryUtil;
import com.brabevia.game_bot.utils.SystemTitle;
import com.brabevia.game_bot.utils.TgHtmlUtil;
import com.brabevia.game_bot.utils.UuidUtils;
import com.brabevia.game_bot.utils.ZjhComparator;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.methods.updatingmessages.EditMessageText;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardButton;

/**
 * A Spring component whose only own fields are the icon map and the end template below. The shown
 * code fills them once and afterwards only reads them. All per-game state lives in the services,
 * keyed by the game uuid.
 */
@Component
public class ZjhGame extends BaseGameOnGroup implements Game {

    private static final Logger log = LoggerFactory.getLogger(ZjhGame.class);

    /**
     * Keys are the two-character suit prefix of a card string. Every display path takes
     * substring(0, 2) of a card, looks it up here and appends substring(2), the rank. The entry
     * under 王 is used only as the mask for face-down cards in translateFromChoose. Because the
     * anonymous subclass fills the map in its initializer, it is complete before any method can
     * read it.
     */
    private Map<String, String> nameToIconMap = new HashMap<String, String>(){{
        put("红桃", "❤️");
        put("梅花", "♣️");
        put("黑桃", "♠️");
        put("方片", "♦️");

        put("王", "\uD83C\uDCCF");
    }};

    /**
     * Takes two placeholders: the per-player result block built by buildUserEndListInfo and the
     * advertise link. buildEditMessageForEnd fills it and sends it with HTML parse mode, so the
     * bold tags are rendered.
     */
    private String endTemplate = "<b>『炸金花』</b> 本场结算\n" +
            "\n" +
            "玩家列表：\n" +
            "%s\n" +
            "『推送』 %s";

    /**
     * Handles the command that opens a game. It creates a fresh uuid, serializes a new card list
     * as the deck, and sends the opening message with the common keyboard. It then records the
     * game together with the sent message's id, so that later callbacks can edit that same
     * message. The send has to come before createGame, because the record needs the message id.
     */
    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        // The uuid goes into the keyboard's callback data, which is how later button presses find
        // this game.
        String uuid = UuidUtils.generateUUID();

        // 创建游戏
        User user = update.getMessage().getFrom();
        Long userId = user.getId();

        Long chatId = update.getMessage().getChatId();
        // The language is resolved from the user and the chat, and then stored with the game,
        // where getLang(uuid) reads it later.
        Locale lang = this.getLang(userId, chatId);
        this.setHeaderInfo(responseMsg, lang);

        // 生成一副牌
        List<String> allPokers = PokerGenerator.generate52Pokers();
        // The deck is stored as a JSON list. Later it is read back through gameModel.toZjhPokers
        // and consumed from index 0.
        String extraInfos = GsonUtils.toJsonString(allPokers);

        responseMsg.setReplyMarkup(buildCommonKeyBord(uuid, lang));
        Message send = sender.send(responseMsg);

        // The id of the message just sent becomes the message that every later edit of this game
        // targets.
        Integer messageId = send.getMessageId();
        // 记录游戏的信息
        gameService.createGame(userId, uuid, this.gameType().getType(), extraInfos, chatId, messageId, lang);
    }

    /**
     * Does the same work as extraProcess, but starts from a callback context instead of a command.
     * Here sending the message and creating the game record run inside one transactional call. Any
     * exception is logged and rethrown wrapped in a RuntimeException.
     */
    @Override
    protected void preStartExtraProcess(SendMessage responseMsg, GameCallBackContext gameCallBackContext) {
        Locale locale = gameCallBackContext.getLocale();
        String uuid = gameCallBackContext.getUuid();
        // The keyboard is attached before the send, so the message appears with its buttons
        // already in place.
        responseMsg.setReplyMarkup(buildCommonKeyBord(uuid, locale));

        long userId = gameCallBackContext.getUserModel().getUserId();
        long chatId = gameCallBackContext.getChatId();
        try {
            transactionService.transactionalCall(() -> {
                // 生成一副牌
                List<String> allPokers = PokerGenerator.generate52Pokers();
                String extraInfos = GsonUtils.toJsonString(allPokers);

                // The message is sent inside the transactional call because createGame needs its
                // id.
                Message messageBody = sender.send(responseMsg);
                // 记录游戏的信息
                gameService.createGame(userId, uuid, this.gameType().getType(), extraInfos, chatId, messageBody.getMessageId(), locale);
            });
        } catch (Exception e) {
            // The uuid is logged so that a failed prestart can be matched to its game. The wrapped
            // rethrow then passes the failure on to the caller.
            log.error("error occurs while prestart game of uuid = " + uuid, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Settles a game. Everything runs inside GameLock.syncCall for the uuid, and the isUuidEnd
     * check makes a repeated settle click a no-op. If no bettor holds exactly three cards, every
     * stake is refunded. Otherwise the best hand wins the other stakes, each capped at the
     * winner's own stake, and losers get back anything above that cap. revertMap is created
     * outside the lock so that both the settlement lambdas and the message builder see the same
     * loser-to-refund entries.
     */
    @Override
    protected void endGame(String uuid, List<YcGameExtModel> gameExtModels, Update update) {
        // The chat and message ids come from the pressed button's message. That message is the one
        // rewritten to the end state.
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        Integer messageId = update.getCallbackQuery().getMessage().getMessageId();

        Map<Long, String> revertMap = new HashMap<>();
        GameLock.syncCall(uuid, () -> {
            // The check runs inside the lock, so two concurrent settle requests cannot both pass
            // it.
            if (this.isUuidEnd(uuid)) {
                return;
            }

            // 按照userId排序, 避免死锁
            gameExtModels.sort(Comparator.comparing(YcGameModel::getUserId));

            // 先筛选出来正常选择的
            // 过滤掉没有拿满3张牌的
            List<YcGameExtModel> validGames = gameExtModels.stream()
                    .filter(x -> StringUtils.isNotBlank(x.getChoose())) // 底注了, 但是却没选牌
                    .filter(x ->  {
                        // Each player's choose JSON is parsed, and only lists of exactly three
                        // cards qualify for ranking. Players dropped here remain in gameExtModels.
                        // In the ranking branch below they are therefore settled as losers, paying
                        // up to the winner's stake.
                        List<String> list = GsonUtils.fromJson(new TypeToken<List<String>>(){}.getType(), x.getChoose());
                        return  list.size() == 3;
                    }) // 底注了, 也选了3张牌
                    .collect(Collectors.toList());

            // 如果都是异常的, 那么所有的游戏都是REVERT
            if (CollectionUtils.isEmpty(validGames)) {
                // 回退用户的现金
                transactionService.transactionalCall(() -> {
                    // This is the refund path. Every bettor gets the full stake added back, is
                    // counted with REVERT status, and has the bet row closed with moneyTransfer
                    // equal to the stake. revertMap stays empty, so the end message shows no
                    // refund lines.
                    for (YcGameExtModel ycGameExtModel : gameExtModels) {
                        Long betUserId = ycGameExtModel.getUserId();
                        String betCash = ycGameExtModel.getBetCash();
                        YcResultStatus resultStatus = YcResultStatus.REVERT;
                        // 改变金额
                        AccountModel accountModel = accountService.queryAccount(betUserId);
                        String oldCash = accountModel.getCash();
                        String newCash = MoneyUtils.add(oldCash, betCash);
                        if (!accountService.updateAccount(betUserId, newCash, oldCash)) {
                            throw new RuntimeException("更新用户账户失败");
                        }

                        // 更新下注次数
                        updatePlayCount(betUserId, resultStatus);

                        // 结束游戏
                        if (!ycGameService.endGame(betUserId, uuid, resultStatus, betCash)) {
                            throw new RuntimeException("结束yc game bet失败");
                        }
                    }

                    // The game row is closed only after every bet row has been closed, and inside
                    // the same transaction.
                    if (!gameService.endGame(uuid)) {
                        throw new RuntimeException("结束yc game失败");
                    }

                    // 刷新页面到结束状态
                    RetryUtil.executeWithDefaultRetry(() -> {
                        // The end message is built from the bet rows as re-read after the endGame
                        // writes above, so it shows their final status and amounts.
                        sender.editSync(this.buildEditMessageForEnd(chatId, messageId, uuid, revertMap));
                    });

                    // This follows the message edit, still inside the transactional call.
                    this.sendReplyToEndGame(chatId, messageId, uuid);
                });

            } else {
                // Sorts ascending by hand strength. For each player, the comparator reparses both
                // card lists, splits each card into its suit prefix (the first two characters) and
                // its rank (the rest), and lets ZjhComparator.compareHands decide. The JSON is
                // parsed again on every comparison.
                validGames.sort(new Comparator<YcGameExtModel>() {
                    @Override
                    public int compare(YcGameExtModel o1, YcGameExtModel o2) {
                        String choose1 = o1.getChoose();
                        String choose2 = o2.getChoose();

                        List<String> list1 = GsonUtils.fromJson(new TypeToken<List<String>>(){}.getType(), choose1);
                        List<String> list2 = GsonUtils.fromJson(new TypeToken<List<String>>(){}.getType(), choose2);

                        String pokerInfo1 = list1.get(0);
                        Pair<String, String> card1 = Pair.of(pokerInfo1.substring(0, 2), pokerInfo1.substring(2));
                        String pokerInfo2 = list1.get(1);
                        Pair<String, String> card2 = Pair.of(pokerInfo2.substring(0, 2), pokerInfo2.substring(2));
                        String pokerInfo3 = list1.get(2);
                        Pair<String, String> card3 = Pair.of(pokerInfo3.substring(0, 2), pokerInfo3.substring(2));

                        String pokerInfo4 = list2.get(0);
                        Pair<String, String> card4 = Pair.of(pokerInfo4.substring(0, 2), pokerInfo4.substring(2));
                        String pokerInfo5 = list2.get(1);
                        Pair<String, String> card5 = Pair.of(pokerInfo5.substring(0, 2), pokerInfo5.substring(2));
                        String pokerInfo6 = list2.get(2);
                        Pair<String, String> card6 = Pair.of(pokerInfo6.substring(0, 2), pokerInfo6.substring(2));

                        return ZjhComparator.compareHands(card1, card2, card3, card4, card5, card6);
                    }
                });
                // After the ascending sort the strongest hand is last. List.sort is stable, and
                // validGames keeps the userId order from the earlier sort. So if compareHands
                // returns 0 for the top hands, the tied player with the larger userId is taken.
                // With a single valid player, that player wins.
                YcGameExtModel winnerItem = validGames.get(validGames.size() - 1);
                // The winner's stake is the cap applied to every other player's contribution in
                // the loop below.
                Long winUserId = winnerItem.getUserId();
                String winnerBetCash = winnerItem.getBetCash();

                // 计算总共盈利多少钱
                String sumWin = "0";
                // Every non-winner contributes the smaller of their stake and the winner's stake.
                // Any excess goes into revertMap. Example: the winner staked 10, A staked 6 and B
                // staked 25. A adds 6, B adds 10, so sumWin is 16 and revertMap holds B -> 15.
                // Players without a valid hand are included here too.
                for (YcGameExtModel gameExtModel : gameExtModels) {
                    String betCash = gameExtModel.getBetCash();
                    Long betUserId = gameExtModel.getUserId();

                    if (!Objects.equals(betUserId, winUserId)) {
                        // 当前的比较小, 则取的是当前的值
                        if (MoneyUtils.isSmallOrEqual(betCash, winnerBetCash)) {
                            sumWin = MoneyUtils.add(sumWin, betCash);
                        } else {
                            // 把winner的赚进去
                            sumWin = MoneyUtils.add(sumWin, winnerBetCash);
                            // 当前人回退差值部分
                            String revertMoney = MoneyUtils.subtract(betCash, winnerBetCash);
                            // The refund amount is the player's stake minus the winner's stake.
                            revertMap.put(betUserId, revertMoney);
                        }
                    }
                }

                // The total is copied into a separate local variable, which the transactional
                // lambda below reads.
                String allWin = sumWin;
                transactionService.transactionalCall(() -> {
                    // Balances and bet rows are updated in ascending userId order. Any false
                    // result from a service throws and rolls back the whole settlement.
                    for (YcGameExtModel ycGameExtModel : gameExtModels) {
                        Long betUserId = ycGameExtModel.getUserId();
                        String betCash = ycGameExtModel.getBetCash();

                        // 改变金额
                        AccountModel accountModel = accountService.queryAccount(betUserId);
                        String oldCash = accountModel.getCash();
                        // By default the balance stays unchanged. Only the winner and refunded
                        // losers get a balance write.
                        String newCash = oldCash;
                        boolean updateDB = true;

                        YcResultStatus resultStatus;
                        String moneyTransfer;
                        // The winner receives their own stake back plus the whole pot. In the
                        // example that is 10 + 16 = 26. The stake itself is assumed to have left
                        // the balance when it was placed, as the raise path in
                        // handleCallBackOnChoose does.
                        if (Objects.equals(betUserId, winUserId)) {
                            resultStatus = YcResultStatus.WIN;
                            // 本金返回+总的赢钱
                            moneyTransfer = MoneyUtils.add(betCash, allWin);
                            newCash = MoneyUtils.add(oldCash, moneyTransfer);
                        } else {
                            resultStatus = YcResultStatus.LOSE;
                            // 有回退的, 输掉的是押注减去回退的部分
                            if (revertMap.containsKey(betUserId)) {
                                // A refunded loser gets the excess credited, and the recorded loss
                                // becomes the stake minus the refund. For B in the example that is
                                // 25 - 15 = 10, which equals the winner's stake.
                                newCash = MoneyUtils.add(oldCash, revertMap.get(betUserId));
                                moneyTransfer = MoneyUtils.subtract(betCash, revertMap.get(betUserId));
                            } else {
                                // Without a refund the stake is already gone from the balance. The
                                // account is not touched, and the whole stake is recorded as the
                                // loss.
                                updateDB = false;
                                moneyTransfer = betCash;
                            }
                        }

                        // The balance write is skipped for losers without a refund, but play count
                        // and bet row updates still run for every player.
                        if (updateDB
                                && !accountService.updateAccount(betUserId, newCash, oldCash)) {
                            throw new RuntimeException("更新用户账户失败");
                        }

                        // 更新下注次数
                        updatePlayCount(betUserId, resultStatus);

                        // 结束游戏
                        if (!ycGameService.endGame(betUserId, uuid, resultStatus, moneyTransfer)) {
                            throw new RuntimeException("结束yc game bet失败");
                        }
                    }

                    // As in the refund branch, the game row closes last inside the transaction.
                    if (!gameService.endGame(uuid)) {
                        throw new RuntimeException("结束yc game失败");
                    }

                    // 刷新页面到结束状态
                    RetryUtil.executeWithDefaultRetry(() -> {
                        // This is the same end-message edit as in the refund path, now carrying
                        // the filled revertMap so that refund lines can be shown.
                        sender.editSync(this.buildEditMessageForEnd(chatId, messageId, uuid, revertMap));
                    });

                    // The end reply follows the edit, as in the refund branch.
                    this.sendReplyToEndGame(chatId, messageId, uuid);
                });
            }
        });
    }

    /**
     * Builds the edit that turns the game message into the results view. It re-reads all bet rows
     * for the uuid, orders them by row id and fills endTemplate with the player block and the
     * advertise link. It also swaps the keyboard for the end keyboard. An empty bet list fails the
     * precondition with IllegalArgumentException.
     */
    private EditMessageText buildEditMessageForEnd(long chatId, int messageId, String uuidStr, Map<Long, String> revertMap) {
        List<YcGameExtModel> gameModels = ycGameService.listAllByUuid(uuidStr);

        Preconditions.checkArgument(CollectionUtils.isNotEmpty(gameModels), "下注信息为空");
        // The display is ordered by row id, unlike the userId order used during settlement.
        gameModels.sort(Comparator.comparing(YcGameModel::getId));

        EditMessageText editMessageText = new EditMessageText();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);

        // The language comes from the stored game rather than from whoever pressed the button.
        Locale lang = this.getLang(uuidStr);

        // The refund lines depend on the in-memory revertMap, not on the stored rows.
        String userEndListInfo = buildUserEndListInfo(gameModels, revertMap, lang);
        String newText = String.format(endTemplate, userEndListInfo, getAdvertiseLink(lang));
        editMessageText.setText(newText);
        editMessageText.setParseMode("HTML");
        editMessageText.setDisableWebPagePreview(disableWebPreview);
        editMessageText.setReplyMarkup(this.buildEndKeyBord(lang));

        return editMessageText;
    }

    /**
     * Produces one block per player: their title-linked name, cards with hand type, stake and
     * outcome. There are three formats. A loss with a refund shows the struck-through loss plus a
     * refund line. A loss without a refund shows only the struck-through loss. Any other status,
     * such as WIN or REVERT, shows the plain moneyTransfer amount. Names and title are
     * HTML-escaped before being inserted, because the message is sent with HTML parse mode.
     */
    private String buildUserEndListInfo(List<YcGameExtModel> gameModels, Map<Long, String> revertMap, Locale locale) {
        StringBuilder sb = new StringBuilder();
        for (YcGameExtModel gameModel : gameModels) {
            Long betUserId = gameModel.getUserId();
            // A null name part becomes an empty string, so the format never prints "null" for it.
            String firstName = StringUtils.defaultString(gameModel.getFirstName(), "");
            String lastName = StringUtils.defaultString(gameModel.getLastName(), "");
            String title = gameModel.getTitle();
            // Without a stored title, one is derived from the player's cached account balance
            // through SystemTitle.
            if (StringUtils.isBlank(title)) {
                AccountModel accountModel = accountService.queryAccountWithCache(betUserId);
                title = SystemTitle.getTitle(accountModel.getCash());
            }

            // 避免html泄漏
            firstName = TgHtmlUtil.htmlEscape(firstName);
            // Escaping happens after the title fallback, so a derived title is escaped as well.
            lastName = TgHtmlUtil.htmlEscape(lastName);
            title = TgHtmlUtil.htmlEscape(title);

            String betCash = gameModel.getBetCash();
            String choose = gameModel.getChoose();
            // The key of the pair is the hand type and the value is the display string, as built
            // by fromChoose.
            Pair<String, String> pair = fromChoose(choose);
            String displayPokers = pair.getValue();
            String cardType = pair.getKey();

            String moneyTransfer = gameModel.getMoneyTransfer();
            // The status stored by endGame decides which of the three formats is used.
            YcResultStatus resultStatus = YcResultStatus.fromCode(gameModel.getResultStatus());

            // 输的情况下
            if (YcResultStatus.LOSE == resultStatus) {
                // 有回退的情况下, 额外显示回退的金额
                if (revertMap.containsKey(betUserId)) {
                    // For losers in revertMap, moneyTransfer holds the stake minus this refund, so
                    // the two numbers shown add up to the stake.
                    String revertMoney = revertMap.get(betUserId);
                    sb.append(String.format("【%s】%s %s：\n" +
                            "牌面：%s [%s]\n" +
                            "底注：$%s\n" +
                            "<b>%s</b> <del>-$%s</del>\n" +
                            "<b>回退</b> $%s\n" +
                            "\n",
                            "<a href=\"" + gameLink + "\">" +title +"</a>",
                            firstName,
                            lastName,
                            displayPokers,
                            cardType,
                            MoneyUtils.formatMoney(betCash),
                            resultStatus.getDesc(locale),
                            MoneyUtils.formatMoney(moneyTransfer),
                            MoneyUtils.formatMoney(revertMoney)
                    ));
                } else {
                    // This is the loss format without a refund line, used when the player is not
                    // in revertMap, for example every loser whose stake was at most the winner's.
                    sb.append(String.format("【%s】%s %s：\n" +
                                    "牌面：%s [%s]\n" +
                                    "底注：$%s\n" +
                                    "<b>%s</b> <del>-$%s</del>\n" +
                                    "\n",
                            "<a href=\"" + gameLink + "\">" +title +"</a>",
                            firstName,
                            lastName,
                            displayPokers,
                            cardType,
                            MoneyUtils.formatMoney(betCash),
                            resultStatus.getDesc(locale),
                            MoneyUtils.formatMoney(moneyTransfer)
                    ));
                }
            } else {
                // This format covers WIN and every non-LOSE status, including REVERT from the
                // refund path. It prints moneyTransfer without a minus sign.
                sb.append(String.format("【%s】%s %s：\n" +
                                "牌面：%s [%s]\n" +
                                "底注：$%s\n" +
                                "<b>%s</b> $%s\n" +
                                "\n",
                        "<a href=\"" + gameLink + "\">" +title +"</a>",
                        firstName,
                        lastName,
                        displayPokers,
                        cardType,
                        MoneyUtils.formatMoney(betCash),
                        resultStatus.getDesc(locale),
                        MoneyUtils.formatMoney(moneyTransfer)
                ));
            }
        }

        return sb.toString();
    }

    /**
     * Turns a stored choose JSON into a pair of hand type and display text. A blank value yields
     * type 无 and an icon followed by 未要牌. Otherwise all cards are shown face up, joined by spaces.
     * The hand type is computed only when exactly three cards are present; shorter hands keep 无 as
     * their type.
     */
    private Pair<String, String> fromChoose(String choose) {
        String cardType = "无";

        if (StringUtils.isBlank(choose)) {
            return Pair.of(cardType, "\uD83D\uDD52 " + "未要牌");
        } else {
            List<String> list = GsonUtils.fromJson(new TypeToken<List<String>>(){}.getType(), choose);
            // A two-card hand skips this block, so its type stays 无 even though both cards are
            // still displayed.
            if (list.size() == 3) {
                String pokerInfo1 = list.get(0);
                Pair<String, String> card1 = Pair.of(pokerInfo1.substring(0, 2), pokerInfo1.substring(2));

                String pokerInfo2 = list.get(1);
                Pair<String, String> card2 = Pair.of(pokerInfo2.substring(0, 2), pokerInfo2.substring(2));

                String pokerInfo3 = list.get(2);
                Pair<String, String> card3 = Pair.of(pokerInfo3.substring(0, 2), pokerInfo3.substring(2));

                // Each card is split into its suit prefix and rank, the same way as in the
                // settlement comparator.
                cardType = ZjhComparator.checkCardType(card1, card2, card3);
            }


            // Unlike translateFromChoose, every card is revealed here, because this path only
            // feeds the end-of-game view.
            return Pair.of(cardType,
                    list.stream().map(pokerInfo -> {
                            String typeName = pokerInfo.substring(0, 2);
                            String poker = pokerInfo.substring(2);
                            String firstIcon = nameToIconMap.get(typeName);

                            return firstIcon + poker;
                        })
                            .collect(Collectors.joining(" "))
            );
        }
    }

    /**
     * Handles the start button. If nobody has bet, the user gets a hint. Within 6 s of the latest
     * bet-row change the click is refused. With fewer than playersLimitBeforeStart bettors, the
     * user is told how long remains until 30 s have passed; after that the game is aborted and all
     * stakes are refunded. Otherwise one card is dealt per bettor and the game moves from WAIT to
     * RUNNING. Exceptions from both paths are logged and answered with the start-failed hint.
     */
    @Override
    protected void handleCallBackOnStart(Update update, GameCallBackContext gameCallBackContext) {
        GameModel gameModel = gameCallBackContext.getGameModel();
        Locale lang = gameModel.getLang();

        String callbackDataId = gameCallBackContext.getCallbackDataId();
        Long currentUserId = gameCallBackContext.getUserModel().getUserId();
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        int messageId = update.getCallbackQuery().getMessage().getMessageId();
        String uuid = gameModel.getUuid();
        // Participants is passed as both the new and the expected value, so the count stays
        // unchanged. On the dealing path it must also equal the number of bet rows moved.
        Integer participants = gameModel.getParticipants();
        List<YcGameExtModel> ycGameExtModels = ycGameService.listAllByUuid(uuid);
        if (CollectionUtils.isEmpty(ycGameExtModels)) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.HINT_NO_ONE_BETS, lang), callbackDataId));
            return;
        }

        // Time is measured from the most recent modify time among the bet rows, not from game
        // creation. Example: the last bet changed at t; a click at t+4000 gets the wait reply,
        // while one at t+7000 goes on. The stream's get() cannot fail, because an empty list
        // already returned above.
        long now = System.currentTimeMillis();
        YcGameExtModel ycGameExtModel = ycGameExtModels.stream()
                .max(Comparator.comparing(YcGameModel::getModifyTime)).get();
        long lastModifyTime = ycGameExtModel.getModifyTime();
        long timeElapsed = now - lastModifyTime;

        // 前6秒禁止点击, 让大家都参与
        if (timeElapsed <= 6000) {
            sender.answer(buildAnswer(String.format(I18nUtils.getMessage(LanCode.WAIT_FOR_EVERYONE_TO_START, lang),
                    MoneyUtils.divideToFormat(timeSpanOfEnd(), 1000L)), callbackDataId));
        } else {
            try {
                // 在游戏启动之前检查人数, 人数不够退回
                if (ycGameExtModels.size() < this.playersLimitBeforeStart()) {
                    // 保证至少有两个人再进行下去
                    // 等待时间为30秒
                    if (timeElapsed <= 30000) {
                        // Remaining seconds use integer division. Example: an elapsed time of
                        // 12500 ms gives (30000 - 12500) / 1000 = 17.
                        sender.answer(buildAnswer(String.format(I18nUtils.getMessage(LanCode.GAME_NOE_ENOUGH_PEOPLE_PARTICIPATE, lang),
                                this.playersLimitBeforeStart(),
                                (30000 - timeElapsed) / 1000), callbackDataId));
                    } else {
                        // The abort runs in one transaction. The status changes from WAIT to
                        // FINISHED, the bet stages move from BET to CHOOSE_FINISH, and every stake
                        // is added back to its owner's balance.
                        transactionService.transactionalCall(() -> {
                            GameStatus oldStatus = GameStatus.WAIT;
                            GameStatus newStatus = GameStatus.FINISHED;
                            // The compare-and-set on WAIT means that a second click, after another
                            // click has already started or aborted the game, fails here. It then
                            // throws into the catch below.
                            if (!gameService.updateStatusAndParticipants(uuid, newStatus, oldStatus, participants, participants)) {
                                throw new RuntimeException("更新yc游戏状态失败：" + uuid);
                            }

                            // 更新游戏的状态
                            ycGameService.updateStagesByUuid(uuid, YcGameStage.CHOOSE_FINISH, YcGameStage.BET);

                            // 按照userId排序, 避免死锁
                            ycGameExtModels.sort(Comparator.comparing(YcGameModel::getUserId));
                            // 修改用户的金额
                            for (YcGameExtModel gameExtModel : ycGameExtModels) {
                                // Each bettor gets their full stake back, in ascending userId
                                // order. A failed balance update aborts the whole abort
                                // transaction.
                                String betCash = gameExtModel.getBetCash();
                                Long betUserId = gameExtModel.getUserId();

                                // 加上钱
                                AccountModel accountModel = accountService.queryAccount(betUserId);
                                String oldCash = accountModel.getCash();
                                String newCash = MoneyUtils.add(oldCash, betCash);
                                if (!accountService.updateAccount(betUserId, newCash, oldCash)) {
                                    throw new RuntimeException("回退userId = " + betUserId + "押注的钱失败");
                                }
                            }
                        });

                        // Only a clicker who had a bet is told how much was refunded; a clicker
                        // without a bet gets no answer on this path.
                        Optional<YcGameExtModel> revertedGameItem = ycGameExtModels.stream()
                                .filter(x -> x.getUserId().equals(currentUserId))
                                .findFirst();
                        revertedGameItem.ifPresent(item -> sender.answer(buildAnswer(String.format(I18nUtils.getMessage(LanCode.GAME_NOE_ENOUGH_PEOPLE_REVERT_MONEY, lang),
                                this.playersLimitBeforeStart(),
                                MoneyUtils.formatMoney(item.getBetCash())), callbackDataId)));

                        // 刷新到游戏中止
                        String newText = String.format(I18nUtils.getMessage(LanCode.GAME_ABORT_TEMPLATE, lang),
                                this.chineseName(lang),
                                this.playersLimitBeforeStart(), this.getAdvertiseLink(lang));
                        // The game message is rewritten to the abort text with the end keyboard.
                        // This happens asynchronously and after the transaction has committed.
                        EditMessageText editMessageText = new EditMessageText();
                        editMessageText.setChatId(chatId);
                        editMessageText.setMessageId(messageId);
                        editMessageText.setText(newText);
                        editMessageText.setParseMode("HTML");
                        editMessageText.setDisableWebPagePreview(disableWebPreview);
                        editMessageText.setReplyMarkup(this.buildEndKeyBord(lang));
                        sender.editAsync(editMessageText);
                    }
                } else {
                    // 发牌
                    String oldExtraInfo = gameModel.getExtraInfo();
                    // The deck comes from the game row loaded with this callback. The first N
                    // cards go to the N bettors. Example: a 52-card deck with 3 bettors deals
                    // cards 0 to 2 and stores the other 49 back.
                    List<String> pokers = gameModel.toZjhPokers();
                    int pokersNum = ycGameExtModels.size();
                    // Both sublists are views of pokers; they are only read and serialized here.
                    List<String> toBeAssignedPokers = pokers.subList(0, pokersNum);
                    List<String> leftPokers = pokers.subList(pokersNum, pokers.size());
                    String newExtraInfo = GsonUtils.toJsonString(leftPokers);

                    transactionService.transactionalCall(() -> {
                        GameStatus oldStatus = GameStatus.WAIT;
                        GameStatus newStatus = GameStatus.RUNNING;
                        // Status moves from WAIT to RUNNING only if it is still WAIT. Without
                        // this, a second start click could deal twice.
                        if (!gameService.updateStatusAndParticipants(uuid, newStatus, oldStatus, participants, participants)) {
                            throw new RuntimeException("更新yc游戏状态失败：" + uuid);
                        }

                        // 保存剩下的牌库
                        if (!gameService.updateExtraInfo(uuid, newExtraInfo, oldExtraInfo)) {
                            // The deck write compares against the extra info loaded earlier, so a
                            // concurrent change to the deck makes this fail and rolls everything
                            // back.
                            throw new RuntimeException("更新炸金花游戏Poker信息失败：" + uuid);
                        }

                        // 改变下注的状态
                        int size = ycGameExtModels.size();
                        // Every bet row must move from BET to BET_FINISH. The row count must match
                        // both the listed rows and the game's participants, otherwise
                        // checkArgument throws and the transaction rolls back.
                        int updateCount = ycGameService.updateStagesByUuid(uuid, YcGameStage.BET_FINISH, YcGameStage.BET);
                        Preconditions.checkArgument(size == updateCount, "更新yc游戏状态到投注结束失败：" + uuid);
                        Preconditions.checkArgument(participants == updateCount, "更新yc游戏状态到投注结束失败：" + uuid);

                        // 给每个玩家发第一张牌
                        for (int i = 0; i < ycGameExtModels.size(); i++) {
                            // Card i goes to the i-th row in the order listAllByUuid returned
                            // them.
                            YcGameExtModel extModel = ycGameExtModels.get(i);
                            
                            // Each row is written with its version raised by one. A failed write,
                            // for example because the stored version has changed, aborts the
                            // transaction.
                            Integer oldVersion = extModel.getVersion();
                            Integer newVersion = oldVersion + 1;
                            Long betUserId = extModel.getUserId();
                            String pokerInfo = toBeAssignedPokers.get(i);
                            // The initial choose becomes a one-element JSON list holding the dealt
                            // card.
                            if (!ycGameService.updateChooseOnBetFinishedStage(betUserId, uuid, GsonUtils.toJsonString(Lists.newArrayList(pokerInfo)), newVersion, oldVersion)) {
                                throw new RuntimeException("游戏启动的时候初始化每个押注信息中的扑克牌信息失败");
                            }
                        }
                        
                        // 发牌完毕之后就可以刷新页面了
                        RetryUtil.executeWithDefaultRetry(() -> {
                            // The message is edited inside the transaction to the choose view,
                            // showing the full time limit in seconds as the countdown.
                            sender.editSync(this.buildEditMessage(chatId, messageId, uuid, this.chooseTimeLimitInSecond() + ""));
                        });
                    });
                }
            } catch (Exception e) {
                // Both the abort and the dealing failures end up here. The user gets a generic
                // start-failed hint.
                log.error("zjh game start failed: ", e);
                sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.HINT_START_FAILED, lang), callbackDataId));
            }
        }
    }

    /**
     * Handles every in-game button. Guards reject clicks on finished or non-running games, from
     * users without a bet, and after the choose time limit. A user's first action moves their bet
     * stage from BET_FINISH to CHOOSE. The three raise buttons add to the stake once per game. The
     * other buttons either reveal the user's own cards or draw the next card from the deck, up to
     * three cards.
     */
    @Override
    protected void handleCallBackOnChoose(Update update, GameCallBackContext gameCallBackContext) {
        GameModel gameModel = gameCallBackContext.getGameModel();
        Locale lang = gameModel.getLang();
        String callbackDataId = gameCallBackContext.getCallbackDataId();
        Long chatId = update.getCallbackQuery().getMessage().getChatId();
        int messageId = update.getCallbackQuery().getMessage().getMessageId();
        String chooseValue = gameCallBackContext.getChooseValue();

        UserModel userModel = gameCallBackContext.getUserModel();
        // 游戏状态检查
        Long userId = userModel.getUserId();

        String uuid = gameModel.getUuid();
        // A finished game is checked before the running check, so its players get the more
        // specific message.
        if (StringUtils.equals(gameModel.getStatus(), GameStatus.FINISHED.name())) {
            // 游戏已经结束
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.GAME_FINISHED, lang), callbackDataId));
            return;
        }

        if (!StringUtils.equals(gameModel.getStatus(), GameStatus.RUNNING.name())) {
            // 游戏未开始
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.GAME_NOT_RUN, lang), callbackDataId));
            return;
        }

        // 没有押注的用户不在游戏中
        YcGameModel ycGameModel = ycGameService.queryGameBet(userId, uuid);
        // The lookup is by user and uuid, so only bettors can act.
        if (ycGameModel == null) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.NOT_IN_GAME, lang), callbackDataId));
            return;
        }

        // 游戏最后变更的时间
        Long modifyTime = gameModel.getModifyTime();

        // 超过2分钟则取消, 使用系统新的时间
        long nowTime = System.currentTimeMillis();
        // The limit is measured from the game row's modify time. Example: an elapsed time of 45000
        // ms against the 120 s limit leaves a countdown of (120000 - 45000) / 1000 = 75 s. At
        // 120000 ms or more the click is refused.
        long timeElapsed = nowTime - modifyTime;
        if (timeElapsed >= (1000 * this.chooseTimeLimitInSecond())) {
            // 游戏已经结束了
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.ALREADY_END, lang), callbackDataId));
            return;
        }

        // 剩余的时间
        long countDown = ((1000 * this.chooseTimeLimitInSecond()) - timeElapsed) / 1000;

        // 处于下注结束的阶段时, 先切换到选择阶段
        if (StringUtils.equals(ycGameModel.getStage(), YcGameStage.BET_FINISH.name())) {
            // 用户状态变更
            if (!ycGameService.updateStagesByUuid(userId, uuid, YcGameStage.CHOOSE, YcGameStage.BET_FINISH)) {
                // 游戏状态更新失败
                sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.CHOOSE_FAILED, lang), callbackDataId));
                return;
            }
        }
        // The version is read from the row loaded above. Both the raise and the draw writes use it
        // as the expected version and write version + 1.
        Integer oldVersion = ycGameModel.getVersion();
        // A raise is allowed once per bet. The marker is a BET_AGAIN key in the row's extraInfo
        // JSON map, written in the same transaction as the money change.
        if (ButtonMsg.ZJH_ONE_TIME.getValue().equals(chooseValue)
            || ButtonMsg.ZJH_TWO_TIME.getValue().equals(chooseValue)
                || ButtonMsg.ZJH_SHOW_HAND.getValue().equals(chooseValue)) {
            // 只能加注一次: 我们通过extraInfo的Map进行判断
            Map<String, String> extraInfo = fromExtraInfo(ycGameModel.getExtraInfo());
            // Any earlier raise of any of the three kinds blocks a further one.
            if (extraInfo.containsKey("BET_AGAIN")) {
                sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.ZJH_DUP_CHOOSE, lang), callbackDataId));
                return;
            }

            // 没有重复操作
            extraInfo.put("BET_AGAIN", "1");

            // 变更用户的本金并且记录, 加入到extraInfo中
            String oldBetCash = ycGameModel.getBetCash();
            // The balance is read fresh and later passed as the expected old value of the update.
            AccountModel accountModel = accountService.queryAccount(userId);
            String oldCash = accountModel.getCash();

            String needCash;
                    // A one-times raise adds the current stake again, a two-times raise adds twice
                    // the stake, and show hand adds the whole balance. Example with a stake of 10
                    // and a balance of 50: one times gives stake 20 and balance 40; two times
                    // gives 30 and 30; show hand gives 60 and 0.
                    if (ButtonMsg.ZJH_ONE_TIME.getValue().equals(chooseValue)) {
                        needCash = oldBetCash;
                    } else if (ButtonMsg.ZJH_TWO_TIME.getValue().equals(chooseValue)) {
                        needCash = MoneyUtils.multiplyInt(oldBetCash, "2");
                    } else {
                        needCash = oldCash; // 直接all in
                    }

            // Show hand always passes this check, because what it needs equals the balance.
            if (MoneyUtils.isSmallThan(oldCash, needCash)) {
                sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.MONEY_NOT_ENOUGH, lang), callbackDataId));
                return;
            }

            // The new stake and the new balance always change by the same amount.
            String newCash = MoneyUtils.subtract(oldCash, needCash);
            // 修改总押注金额
            String newBetCash = MoneyUtils.add(oldBetCash, needCash);

            // Three conditional writes are made: the balance against its old value, the stake
            // against its old value while in the choose stage, and the extra info with the version
            // bump. Any false result throws and rolls all three back. That exception is not caught
            // in this method.
            transactionService.transactionalCall(() -> {
                if (!accountService.updateAccount(userId, newCash, oldCash)) {
                    throw new RuntimeException("变更账户余额失败");
                }

                if (!ycGameService.updateBetCashOnChooseStage(userId, uuid, newBetCash, oldBetCash)) {
                    throw new RuntimeException("变更游戏押注金额失败");
                }

                if (!ycGameService.updateExtraInfoOnChooseStage(userId, uuid, GsonUtils.toJsonString(extraInfo), oldVersion + 1, oldVersion)) {
                    throw new RuntimeException("变更游戏押注的额外信息失败");
                }
            });
            
            // The chat message is refreshed with the remaining seconds, and the user is told their
            // new total stake.
            sender.editAsync(buildEditMessage(chatId, messageId, uuid, String.valueOf(countDown)));
            sender.answer(buildAnswer(String.format(I18nUtils.getMessage(LanCode.ZJH_CASH_RE_BET_SUCCESS, lang),
                    MoneyUtils.formatMoney(newBetCash)), callbackDataId));
        } else {
            String oldChoose = ycGameModel.getChoose();

            // A blank choose gives a new empty list, so adding a card below works even before the
            // first draw.
            List<String> chosenList = fromChooseValue(oldChoose);
            // Reveals all of the user's cards only in the private callback answer; the chat
            // message keeps all but the first card masked. The stake is shown unformatted, and
            // nothing is written.
            if (ButtonMsg.ZJH_WATCH_CARDS.getValue().equals(chooseValue)) {
                String chooseInfoDisplay = chosenList.stream()
                        .map(pokerInfo -> {
                            String typeName = pokerInfo.substring(0, 2);
                            String poker = pokerInfo.substring(2);
                            String firstIcon = nameToIconMap.get(typeName);

                            return firstIcon + poker;
                        }).collect(Collectors.joining(" "));

                sender.answer(buildAnswer(String.format(I18nUtils.getMessage(LanCode.ZJH_CHECK_CARDS, lang), chooseInfoDisplay, ycGameModel.getBetCash()), callbackDataId));
                return;
            }

            // At three cards the draw is refused, so a hand never grows beyond what settlement
            // ranks.
            if (chosenList.size() >= 3) {
                sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.ZJH_THREE_CARDS_MOST_SUCCESS, lang), callbackDataId));
                return;
            }

            // The deck and its old value come from the game row loaded with this callback.
            String oldExtraInfo = gameModel.getExtraInfo();
            // 发牌
            List<String> allPokers = gameModel.toZjhPokers();
            // 剩下的牌分配
            List<String> leftPokers = allPokers.subList(1, allPokers.size());
            // The top card is drawn and the rest of the list becomes the new deck.
            String newPoker = allPokers.get(0);
            chosenList.add(newPoker);
            String newChooseValue = GsonUtils.toJsonString(chosenList);
            // 获取一张新的牌
            try {
                // The deck write compares against the extra info loaded at the start. If another
                // player drew since then, it fails and this user gets CHOOSE_FAILED and must press
                // again. The two writes here do not share a transactional call.
                if (!gameService.updateExtraInfo(uuid, GsonUtils.toJsonString(leftPokers), oldExtraInfo)) {
                    // 游戏状态更新失败
                    throw new RuntimeException("更新炸金花扑克牌库信息失败");
                }

                // The user's card list is written only in the choose stage and with the version
                // check.
                if (!ycGameService.updateChooseOnChooseStage(userId, uuid, newChooseValue, oldVersion + 1, oldVersion)) {
                    throw new RuntimeException("选择yc game失败");
                }
            } catch (Exception e) {
                // Both write failures are logged with the uuid and answered with the same
                // CHOOSE_FAILED hint.
                log.error("选择yc game(" + uuid + ")失败：", e);
                // 游戏状态更新失败
                sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.CHOOSE_FAILED, lang), callbackDataId));
                return;
            }

            sender.editAsync(buildEditMessage(chatId, messageId, uuid, String.valueOf(countDown)));
            // The answer shows only the newly drawn card, formatted by toDisplayPoker.
            sender.answer(buildAnswer(String.format(I18nUtils.getMessage(LanCode.GAME_GOT_NEW_CARD_SUCCESS, lang), toDisplayPoker(newPoker)), callbackDataId));
        }
    }

    /**
     * Builds the in-game player list. Each block shows the title-linked name, the first card face
     * up with the other cards masked, and the stake. The title falls back to one derived from the
     * cached balance, and names and title are HTML-escaped for the HTML message.
     */
    @Override
    protected String buildUserChooseListInfo(List<YcGameExtModel> gameModels, Locale locale) {
        StringBuilder sb = new StringBuilder();
        for (YcGameExtModel gameModel : gameModels) {
            Long userId = gameModel.getUserId();
            String firstName = StringUtils.defaultString(gameModel.getFirstName(), "");
            String lastName = StringUtils.defaultString(gameModel.getLastName(), "");
            String title = gameModel.getTitle();
            String betCash = gameModel.getBetCash();

            if (StringUtils.isBlank(title)) {
                AccountModel accountModel = accountService.queryAccountWithCache(userId);
                title = SystemTitle.getTitle(accountModel.getCash());
            }

            // 避免html泄漏
            firstName = TgHtmlUtil.htmlEscape(firstName);
            lastName = TgHtmlUtil.htmlEscape(lastName);
            title = TgHtmlUtil.htmlEscape(title);

            String choose = gameModel.getChoose();
            // Players who have not been dealt a card yet get an empty list, which
            // translateFromChoose shows as not selected.
            List<String> pokerList = this.fromChooseValue(choose);
            sb.append(String.format("【%s】%s %s：\n" +
                            "牌面: %s\n" +
                            "押注: $%s\n" +
                            "\n",
                    "<a href=\"" + gameLink + "\">" +title +"</a>",
                    firstName,
                    lastName,
                    this.translateFromChoose(pokerList, locale),
                    MoneyUtils.formatMoney(betCash)));
        }

        return sb.toString();
    }

    /**
     * Masks a hand for the group view. An empty hand gives an icon and the localized not-selected
     * text. Otherwise the first card is shown with its suit icon and rank, and each further card
     * is replaced by the icon under 王. Example: three cards give the first card followed by two
     * masks, separated by spaces.
     */
    private String translateFromChoose(List<String> pokerList, Locale locale) {
        if (CollectionUtils.isEmpty(pokerList)) {
            return "\uD83D\uDD52 " + I18nUtils.getMessage(LanCode.NOT_SELECTED, locale);
        } else {
            String firstPokerInfo = pokerList.get(0);
            String typeName = firstPokerInfo.substring(0, 2);
            String poker = firstPokerInfo.substring(2);
            String firstIcon = nameToIconMap.get(typeName);

            String chooseInfo = firstIcon + poker;

            // 只有第一张牌明着显示
            if (pokerList.size() == 1) {
                return chooseInfo;
            } else {
                // 其余的牌用王代替显示
                return chooseInfo + " " + IntStream.range(0, pokerList.size() - 1)
                        .mapToObj(x -> nameToIconMap.get("王"))
                        .collect(Collectors.joining(" "));
            }
        }


    }

    /**
     * Parses a bet row's extraInfo into a map. A blank value gives a new empty HashMap, so the
     * first raise can add its BET_AGAIN marker; the caller modifies the returned map with put.
     */
    private Map<String, String> fromExtraInfo(String extraInfo) {
        if (StringUtils.isBlank(extraInfo)) {
            return new HashMap<>();
        }

        Type mapType = new com.google.common.reflect.TypeToken<HashMap<String, Integer>>() {
        }.getType();
        return GsonUtils.fromJson(mapType, extraInfo);
    }

    /**
     * Parses a stored choose value into a list. A blank value gives a new empty ArrayList, which
     * the draw path appends to.
     */
    private List<String> fromChooseValue(String chooseValue) {
        if (StringUtils.isBlank(chooseValue)) {
            return new ArrayList<>();
        }

        Type listType = new com.google.common.reflect.TypeToken<ArrayList<String>>() {
        }.getType();
        return GsonUtils.fromJson(listType, chooseValue);
    }

    /**
     * Formats one card as its suit icon followed by its rank; used for the newly drawn card.
     */
    private String toDisplayPoker(String pokerInfo) {
        String pokerType = pokerInfo.substring(0,  2);

        return nameToIconMap.get(pokerType) +
                pokerInfo.substring(2);
    }

    /**
     * Builds the in-game edit. It re-reads the bet rows, sorts them by id, and fills the localized
     * template with the game name, the remaining seconds, the masked player list and the advertise
     * link. The choose keyboard is attached, so the buttons stay active. It is called after
     * dealing and after each raise or draw.
     */
    @Override
    protected EditMessageText buildEditMessage(long chatId, int messageId, String uuidStr, String leftTimeInSeconds) {
        List<YcGameExtModel> gameModels = ycGameService.listAllByUuid(uuidStr);

        // An empty bet list throws IllegalArgumentException before any message is built.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(gameModels), "下注信息为空");
        gameModels.sort(Comparator.comparing(YcGameModel::getId));

        EditMessageText editMessageText = new EditMessageText();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);

        Locale lang = this.getLang(uuidStr);

        String userBetListInfo = buildUserChooseListInfo(gameModels, lang);
        String newText = String.format(I18nUtils.getMessage(LanCode.ONLY_PLAYER_PLAY_TEMPLATE, lang),
                this.chineseName(lang),
                leftTimeInSeconds,
                userBetListInfo,
                this.getAdvertiseLink(lang)
        );
        editMessageText.setText(newText);
        editMessageText.setParseMode("HTML");
        editMessageText.setDisableWebPagePreview(disableWebPreview);
        editMessageText.setReplyMarkup(this.buildChooseKeyBord(uuidStr, lang));

        return editMessageText;
    }

    @Override
    protected int chooseTimeLimitInSecond() {
        // 120 s. handleCallBackOnChoose compares this limit against the time since the game row's
        // modify time, and dealing shows it as the first countdown.
        return 2 * 60;
    }

    @Override
    protected int participantsLimit() {
        // Sixteen players drawing three cards each need 48 cards, which fits within a 52-card
        // deck.
        return 16;
    }

    @Override
    protected String buildHistoryListInfo(List<YcResultModel> ycResultModels, Locale locale) {
        // This game builds no history text and always returns an empty string.
        return "";
    }

    /**
     * Builds four rows of buttons: the one-times and two-times raises; draw and show hand; view
     * cards and check balance; and settle. Every button except check balance carries the uuid, so
     * handleCallBackOnChoose and endGame can find the game.
     */
    @Override
    protected InlineKeyboardMarkup buildChooseKeyBord(String uuid, Locale locale) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();

        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();

        rowsInline.add(createButtonRow(
                ButtonMsg.ZJH_ONE_TIME.generatePairWithUuid(uuid),
                ButtonMsg.ZJH_TWO_TIME.generatePairWithUuid(uuid))
        );

        rowsInline.add(createButtonRow(
                ButtonMsg.ZJH_WANT.generatePairWithUuid(uuid),
                ButtonMsg.ZJH_SHOW_HAND.generatePairWithUuid(uuid))
        );

        rowsInline.add(createButtonRow(
                ButtonMsg.ZJH_WATCH_CARDS.generatePairWithUuid(uuid),
                ButtonMsg.CHECK_BALANCE.generatePairWithName(ButtonMsg.CHECK_BALANCE.getName() + I18nUtils.getMessage(LanCode.CHECK_BALANCE, locale))
        ));

        // 结算游戏
        rowsInline.add(createButtonRow(
                ButtonMsg.END_GAME.generatePair(ButtonMsg.END_GAME.getName() + I18nUtils.getMessage(LanCode.SETTLE_GAME, locale), uuid)
        ));

        inlineKeyboardMarkup.setKeyboard(rowsInline);

        return inlineKeyboardMarkup;
    }

    @Override
    protected ButtonMsg chooseButton() {
        return ButtonMsg.ZJH_ONE_TIME;
    }

    @Override
    protected GameType gameType() {
        return GameType.ZJH;
    }

    /**
     * The minimum number of bettors needed to deal. The start handler uses it for its check and
     * prints it in the wait and abort messages.
     */
    private int playersLimitBeforeStart() {
        return 2;
    }
}

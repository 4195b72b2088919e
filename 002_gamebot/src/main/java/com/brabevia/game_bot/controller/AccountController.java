/*
 * Exposes REST endpoints under /account for reading a user's balance, crediting it, withdrawing
 * USDT to the user's default address and paging the withdrawal history. Balances travel as decimal
 * strings, and all arithmetic on them goes through MoneyUtils. Each balance write calls
 * accountService.updateAccount with both the new cash and the cash that was read earlier. A
 * withdrawal combines the fee from SysConfigService, the default address from AddressService, a
 * TransactionService callback and a TridentService transfer.
 */
package com.brabevia.game_bot.controller;

import com.brabevia.game_bot.controller.entity.PageModel;
import com.brabevia.game_bot.controller.entity.ResponseModel;
import com.brabevia.game_bot.models.AccountModel;
import com.brabevia.game_bot.service.SysConfigService;
import com.brabevia.game_bot.service.entity.AddressEntity;
import com.brabevia.game_bot.service.entity.MoneyTakeEntity;
import com.brabevia.game_bot.utils.MoneyUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 账户的接口
 */
@Tag(name = "账户接口", description = "账户信息")
@RestController
@RequestMapping("/account")
public class AccountController extends BaseController {

  private static final Logger log = LoggerFactory.getLogger(AccountController.class);

  /**
   * Passed as the fallback to configService.getStringValue for the USDT_TAKE_FEE key in takeUsdt.
   */
  @Value("${usdt.fee}")
  private String usdtFee;

  @Autowired
  private SysConfigService configService;

  @Operation(summary = "查看用户的账户余额", description = "查看用户的账户余额")
  @GetMapping("/query/{userId}")
  public ResponseModel<AccountModel> queryAccount(@PathVariable("userId") String userId) {
    // A non-numeric id and an unknown account both answer success with AccountModel.empty() rather
    // than a failure.
    if (!NumberUtils.isNumber(userId)) return successRep(AccountModel.empty());
    AccountModel accountModel = accountService.queryAccount(Long.valueOf(userId));
    if (accountModel == null) return successRep(AccountModel.empty());
    return successRep(accountModel);
  }

  // 充值的接口
  @Operation(summary = "给账户余额充值", description = "给账户余额充值")
  @GetMapping("/recharge/{userId}/{money}")
  public ResponseModel<Boolean> recharge(@PathVariable("userId") Long userId, @PathVariable("money") String money) {
    // Unparsable or non-positive amounts are refused before the account is read.
    if (!NumberUtils.isParsable(money) || !MoneyUtils.isDecimalBigThan(money, "0")) {
      return failRep("充值的钱必须为大于0的数字");
    }
    AccountModel accountModel = accountService.queryAccount(userId);
    if (accountModel == null) return failRep("账户不存在");
    String cash = accountModel.getCash();

    // For example, cash "3.5" and money "2" give newCash "5.5". The flag returned by updateAccount
    // is sent back as success data even when it is false.
    String newCash = MoneyUtils.addDecimal(cash, money);
    boolean success = accountService.updateAccount(userId, newCash, cash);
    return successRep(success);
  }

  // 提款的接口 USDT提款
  @Operation(summary = "usdt提款", description = "usdt提款")
  @PostMapping("/take/usdt/{userId}/{money}")
  public ResponseModel<String> takeUsdt(@PathVariable("userId") Long userId, @PathVariable("money") String money) {
    if (!NumberUtils.isParsable(money) || MoneyUtils.isDecimalSmallThan(money, "5")) {
      return failRep("提款的钱必须为大于5的数字");
    }
    // The total debited is fee plus amount. With a fee of "1" and money "10", the balance must be
    // at least "11", and a cash of "20" is left at "9".
    String totalSubTractMoney = MoneyUtils.addDecimal(configService.getStringValue("USDT_TAKE_FEE", usdtFee), money);
    AccountModel accountModel = accountService.queryAccount(userId);
    if (accountModel == null) return failRep("账户不存在");
    String cash = accountModel.getCash();
    if (MoneyUtils.isDecimalSmallThan(cash, totalSubTractMoney)) {
      return failRep("余额不足，请确保余额大于等于 " + totalSubTractMoney);
    }

    // 查询默认钱包地址
    AddressEntity defaultAddress = addressService.getDefaultAddress(userId);
    // The default address is looked up before any money moves, so a user without one is refused
    // with the balance unchanged.
    if (defaultAddress == null) return failRep("请先设置默认提款地址");

    String newCash = MoneyUtils.subtractDecimal(cash, totalSubTractMoney);
    try {
      // Inside the transactionalCall callback the debit runs first, so a false result from
      // updateAccount throws before any transfer starts. A failed debit or a failed transfer
      // leaves the callback as an exception, which the outer catch turns into a fail response
      // carrying its message. The value returned by transferToken becomes the reply's transaction
      // id.
      String txId = this.transactionService.transactionalCall(() -> {

        // 扣款
        boolean success = accountService.updateAccount(userId, newCash, cash);
        if (!success) throw new RuntimeException("账户更新失败，请重试");

        // 发起提款
        String toAddress = defaultAddress.getAddress();
        try {
          return tridentService.transferToken(userId, toAddress, money);
        } catch (Exception e1) {
          log.error(e1.getMessage(), e1);
          throw new RuntimeException(e1);
        }
      });
      return successRep(txId);
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      return failRep(e.getMessage());
    }
  }

  // 查询提款记录
  @Operation(summary = "usdt提款记录", description = "usdt提款记录")
  @GetMapping("/take/history/usdt/{userId}/{pageIndex}/{pageSize}")
  public ResponseModel<PageModel<MoneyTakeEntity>> takeUsdtHistory(@PathVariable("userId") Long userId,
      @PathVariable("pageIndex") int pageIndex, @PathVariable("pageSize") int pageSize) {

    // Out-of-range paging values are corrected rather than refused. For example, pageIndex 0
    // becomes 1 and pageSize 500 becomes 10.
    if (pageIndex <= 0) pageIndex = 1;
    if (pageSize <= 0 || pageSize > 100) pageSize = 10;

    List<MoneyTakeEntity> takeEntities = moneyTakeService.queryHistory(userId, pageIndex, pageSize);
    // The total is counted separately from the page query so that PageModel.toPage can report the
    // full history size next to one page of rows.
    int totalCount = moneyTakeService.totalHistoryCount(userId);

    return successRep(PageModel.toPage(takeEntities, totalCount, pageIndex, pageSize));

  }

}

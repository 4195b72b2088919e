/*
 * Declares the remote steps of a purchase. It finds a recipient by numeric or string id, starts a
 * premium or stars request that returns a request id, then confirms that id into a TonTransModel.
 * Every method may throw Exception.
 */
package com.brabevia.game_bot.service;

import com.brabevia.game_bot.models.UserInfoModel;
import com.brabevia.game_bot.models.premium.TonTransModel;
import com.brabevia.game_bot.models.premium.UserRecipientModel;
import com.brabevia.game_bot.models.premium.UserStarModel;

import java.io.InputStream;

public interface PremiumService {
    UserRecipientModel searchPremiumGiftRecipient(Long userId) throws Exception;
    UserStarModel searchStarRecipient(Long userId) throws Exception;

    InputStream getImageInputStream(String showImageUrl) throws Exception;

    UserRecipientModel searchPremiumGiftRecipient(String userId) throws Exception;
    UserStarModel searchStarRecipient(String userId) throws Exception;

    String initGiftPremiumRequest(String recipient, int month) throws Exception;
    String initBuyStarsRequest(String recipient, int quantity) throws Exception;


    /**
     * The returned model is the type TonService.transferTon(model) accepts.
     */
    TonTransModel confirmRequest(String reqId) throws Exception;
    TonTransModel confirmStarsRequest(String reqId) throws Exception;

    Boolean checkRequest(String reqId) throws Exception;

    UserInfoModel queryUserInfoByUserName(String userName) throws Exception;
}

/*
 * Recipient lookups go through the program's own user records. The String overloads drop a leading
 * "@" and find the user id by name through UserMapper, then call the Long overloads. The Long
 * overloads load the user through UserService and pair its full name with a fixed classpath image
 * path. Every miss throws an Exception carrying NOT_FOUND. Request ids are random UUIDs that are
 * never stored, so the confirm and check methods depend only on the id they are given.
 */
package com.brabevia.game_bot.service.impl;

import com.brabevia.game_bot.dao.UserMapper;
import com.brabevia.game_bot.models.UserInfoModel;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.models.premium.TonTransModel;
import com.brabevia.game_bot.models.premium.UserRecipientModel;
import com.brabevia.game_bot.models.premium.UserStarModel;
import com.brabevia.game_bot.service.PremiumService;
import com.brabevia.game_bot.service.UserService;
import com.brabevia.game_bot.utils.Base64Utils;
import com.brabevia.game_bot.utils.UuidUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import java.io.InputStream;

/**
 * STAND-IN for the Telegram Premium / Stars gift API (a billing host, not rebuilt): recipients are
 * looked up among the users the program knows (by id, or by username in the users table, plain
 * or Base64 as UserService stores it), with a
 * blank placeholder photo; a request gets a fresh id and a TON transfer of nothing to nowhere, and it
 * never completes (checkRequest answers false). Nothing is bought.
 */
@Service
public class PremiumServiceImpl implements PremiumService {

    private static final String NOT_FOUND = "No Telegram users found.";

    /**
     * A path relative to the classpath root, so getImageInputStream can open the photo url handed
     * out with each recipient.
     */
    private static final String PHOTO = "doudizhu/poker/back.png";

    @Autowired
    private UserService userService;

    @Autowired
    private UserMapper userMapper;

    @Override
    public UserRecipientModel searchPremiumGiftRecipient(Long userId) throws Exception {
        UserModel user = knownUser(userId);
        return new UserRecipientModel(String.valueOf(userId), user.buildFullName(), PHOTO);
    }

    @Override
    public UserStarModel searchStarRecipient(Long userId) throws Exception {
        UserModel user = knownUser(userId);
        return new UserStarModel(String.valueOf(userId), user.buildFullName(), PHOTO);
    }

    @Override
    public InputStream getImageInputStream(String showImageUrl) {
        // ClassLoader.getResourceAsStream gives null when no resource has this path.
        return getClass().getClassLoader().getResourceAsStream(showImageUrl);
    }

    @Override
    public UserRecipientModel searchPremiumGiftRecipient(String userId) throws Exception {
        // The user is queried twice: once inside queryUserInfoByUserName and again by knownUser in
        // the Long overload. For example, "@alice" becomes "alice", that name becomes an id, and
        // the id becomes the recipient.
        return searchPremiumGiftRecipient(queryUserInfoByUserName(userId).getId());
    }

    @Override
    public UserStarModel searchStarRecipient(String userId) throws Exception {
        return searchStarRecipient(queryUserInfoByUserName(userId).getId());
    }

    @Override
    public String initGiftPremiumRequest(String recipient, int month) {
        return UuidUtils.generateUUID();
    }

    @Override
    public String initBuyStarsRequest(String recipient, int quantity) {
        return UuidUtils.generateUUID();
    }

    @Override
    public TonTransModel confirmRequest(String reqId) {
        // The transfer is built from the request id alone, so any id, even one never issued, gets
        // an answer.
        return new TonTransModel(reqId, reqId, "", "0");
    }

    @Override
    public TonTransModel confirmStarsRequest(String reqId) {
        // Stars confirmation shares the gift path unchanged.
        return confirmRequest(reqId);
    }

    @Override
    public Boolean checkRequest(String reqId) {
        return false;
    }

    @Override
    public UserInfoModel queryUserInfoByUserName(String userName) throws Exception {
        // Only one leading "@" is removed, so "@@bob" becomes "@bob"; a null name stays null.
        String name = StringUtils.removeStart(userName, "@");
        // The plain name and its Base64 form are both passed, so a row stored either way matches.
        Long userId = userMapper.queryUserIdByUserName(name, Base64Utils.encodeToBase64(name));
        if (userId == null) {
            throw new Exception(NOT_FOUND);
        }
        UserModel user = knownUser(userId);
        UserInfoModel info = new UserInfoModel();
        info.setId(user.getUserId());
        info.setFirstName(user.getFirstName());
        info.setLastName(user.getLastName());
        info.setUsername(user.getUserName());
        info.setBot(false);
        return info;
    }

    /**
     * Every lookup in this class turns a missing user into the same NOT_FOUND exception here.
     */
    private UserModel knownUser(Long userId) throws Exception {
        UserModel user = userService.queryUser(userId);
        if (user == null) {
            throw new Exception(NOT_FOUND);
        }
        return user;
    }
}

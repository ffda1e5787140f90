package com.milevo.mobill.api.model;

import android.text.TextUtils;

/**
 * The paying user: user id and channel. Travels inside the payload through Gson.
 */
public class UserSession {

    private String userId;

    private UserChannel userChannel;

    public UserSession(String userId) {
        this.userId = userId;
    }

    public UserSession(UserChannel userChannel) {
        this.userChannel = userChannel;
    }

    public UserSession(UserChannel userChannel, String userId) {
        this.userChannel = userChannel;
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public UserChannel getUserChannel() {
        return userChannel;
    }

    public void setUserChannel(UserChannel userChannel) {
        this.userChannel = userChannel;
    }

    /**
     * A user is registered once a non-empty id is set.
     */
    public boolean isRegisteredUser() {
        return !TextUtils.isEmpty(userId);
    }

    @Override
    public String toString() {
        return "UserSession{userId=" + userId + ", userChannel=" + userChannel + "}";
    }
}

/*
 * Mutable holder for a user's string id, name and server database id; SwingSingleton keeps one as
 * the current login.
 */
package com.syrorex.webapp.model;

public class UserInfoModel {
    private String userId;
    private String userName;
    private String userDbId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserDbId() {
        return userDbId;
    }

    public void setUserDbId(String userDbId) {
        this.userDbId = userDbId;
    }
}

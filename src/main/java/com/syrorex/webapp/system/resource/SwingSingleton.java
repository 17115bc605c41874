/*
 * Keeps one eagerly created, process-wide instance holding mutable references to the current
 * WebActivity, the logged-in user and the push device token. Callers reach it through getInstance.
 * Each field is null until its setter is called, and every later call overwrites it.
 */
package com.syrorex.webapp.system.resource;

import com.syrorex.webapp.WebActivity;
import com.syrorex.webapp.model.UserInfoModel;

/**
 * Shared app state: the started web activity, the logged-in user and the push service's device token.
 */
public class SwingSingleton {
    private static final SwingSingleton instance = new SwingSingleton();

    private WebActivity webActivity;
    private UserInfoModel userInfoModel;
    private String deviceToken;

    public static SwingSingleton getInstance() {
        return instance;
    }

    public WebActivity getWebActivity() {
        return webActivity;
    }

    public void setWebActivity(WebActivity webActivity) {
        this.webActivity = webActivity;
    }

    public UserInfoModel getUserInfoModel() {
        return userInfoModel;
    }

    public void setUserInfoModel(UserInfoModel userInfoModel) {
        this.userInfoModel = userInfoModel;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }
}

package com.syrorex.webapp.system.resource;

public class SwingVariable {
    // Text-only pushes are shown in a dialog while this is on.
    public static boolean IS_NOTIFICATION_SHOW_DIALOG_FOR_MSG = true;

    // Filled by WebActivity when it starts.
    public static String ANDROID_ID;
    public static String ANDROID_PACKAGE_NAME;

    // The API server's base URL, without a trailing slash.
    public static String SWING_API_SERVER_URL = "http://localhost:8080";

    public static String getSwingAPIServerHttpUrl(String path) {
        return SWING_API_SERVER_URL + path;
    }
}

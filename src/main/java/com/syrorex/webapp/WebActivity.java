/*
 * Builds the launcher screen as one WebView with JavaScript enabled, then publishes the activity,
 * the device's ANDROID_ID and the package name into shared static state so other code can reach
 * them. HandleIntent loads a given URL into that same WebView.
 */
package com.syrorex.webapp;

import android.app.Activity;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.WebView;

import com.syrorex.webapp.system.resource.SwingSingleton;
import com.syrorex.webapp.system.resource.SwingVariable;

/**
 * The launcher activity: its content is the main WebView, where links from pushes are loaded.
 */
public class WebActivity extends Activity {
    private WebView mainWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainWebView = new WebView(this);
        mainWebView.getSettings().setJavaScriptEnabled(true);
        setContentView(mainWebView);

        // Runs after setContentView, so code that reads this activity from SwingSingleton finds
        // its WebView already in place.
        SwingSingleton.getInstance().setWebActivity(this);
        SwingVariable.ANDROID_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        SwingVariable.ANDROID_PACKAGE_NAME = getPackageName();
    }

    public WebView getMainWebView() {
        return mainWebView;
    }

    public void HandleIntent(String url) {
        // Needs onCreate to have run first: before that mainWebView is null and this throws
        // NullPointerException.
        mainWebView.loadUrl(url);
    }
}

/*
 * Feeds push payloads, given as string maps, to SwingCommonClient.runPushNotification. Through
 * Robolectric shadows it checks what the main WebView loaded or evaluated, which dialog showed,
 * and the boolean returned. The expected return is false only for a plain link opened in place. It
 * is true for links with an external target, for menu-navigation links and for text-only pushes.
 */
package com.syrorex.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.syrorex.webapp.R;
import com.syrorex.webapp.WebActivity;
import com.syrorex.webapp.WebActivityTest;
import com.syrorex.webapp.system.resource.SwingVariable;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class SwingCommonClientPushTest {
    /**
     * Fixed menu-navigation page whose function and linkUrl query parameters pick the action.
     */
    private static final String MENU_NAVI = "https://pcdn2.swing2app.co.kr/swing_public_src/html/api/swing_menu_navi.html";

    private WebActivity activity;
    private ShadowWebView webView;

    @Before
    public void startApp() throws Exception {
        activity = WebActivityTest.startApp();
        webView = shadowOf(activity.getMainWebView());
    }

    private boolean pushLink(String linkUrl) {
        // Only linkUrl is set, so these pushes carry no title or body.
        HashMap<String, String> push = new HashMap<>();
        push.put("linkUrl", linkUrl);
        return SwingCommonClient.runPushNotification(push, activity);
    }

    @Test
    public void ordinaryLinkIsLoadedAndReportsExternalTarget() {
        assertFalse(pushLink("https://example.com/a"));
        assertEquals("https://example.com/a", webView.getLastLoadedUrl());
        assertTrue(pushLink("https://example.com/b#target=_system"));
        // A _blank link still loads into the WebView, as the next assertion shows; whether the
        // _system link loads is not checked.
        assertTrue(pushLink("https://example.com/c#target=_blank"));
        assertEquals("https://example.com/c#target=_blank", webView.getLastLoadedUrl());
    }

    @Test
    public void menuNaviLinkOpensAppPageOrRunsCommand() {
        // Uri.encode keeps the inner link's ? and = inside one parameter. The test expects the
        // link decoded back and loaded as it was.
        assertTrue(pushLink(MENU_NAVI + "?function=app_page&linkUrl=" + Uri.encode("https://example.com/page?id=7")));
        assertEquals("https://example.com/page?id=7", webView.getLastLoadedUrl());

        assertTrue(pushLink(MENU_NAVI + "?function=command&linkUrl=" + Uri.encode("open \"menu\"")));
        // The command reaches swingDeviceScript.handleCommand as a JavaScript string literal with
        // its quotes escaped. The last loaded URL stays the earlier app page, so a command loads
        // nothing.
        assertEquals("swingDeviceScript.handleCommand(\"open \\\"menu\\\"\")", webView.getLastEvaluatedJavascript());
        assertEquals("https://example.com/page?id=7", webView.getLastLoadedUrl());
    }

    @Test
    public void textPushShowsDialogOnlyWhenEnabled() {
        HashMap<String, String> push = new HashMap<>();
        push.put("title", "Notice");
        push.put("body", "Hello");

        assertTrue(SwingCommonClient.runPushNotification(push, activity));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Notice", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Hello", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(activity.getString(R.string.confirm), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Not cancelable, so the back key does not dismiss it; the confirm button is the way out.
        assertFalse(shadowOf((Dialog) dialog).isCancelable());
        // Clears the recorded dialog so that the null check below sees only what the second call
        // shows.
        ShadowDialog.reset();

        // The flag is static and shared across tests, so finally puts back the default true even
        // if an assertion fails.
        SwingVariable.IS_NOTIFICATION_SHOW_DIALOG_FOR_MSG = false;
        try {
            assertTrue(SwingCommonClient.runPushNotification(push, activity));
            assertNull(ShadowDialog.getLatestDialog());
        } finally {
            SwingVariable.IS_NOTIFICATION_SHOW_DIALOG_FOR_MSG = true;
        }
    }
}

/*
 * Boots the app under Robolectric as a launcher would. It checks that the activity shows its
 * WebView as the content view and publishes itself, the seeded ANDROID_ID and the package name
 * into shared state. The network tests start the app through startApp too, so each of them runs
 * with the same device id.
 */
package com.syrorex.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.ViewGroup;

import com.syrorex.v3.d61fe62a574984054846ba98c8928ab2f.BuildConfig;
import com.syrorex.webapp.system.resource.SwingSingleton;
import com.syrorex.webapp.system.resource.SwingVariable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    public static final String DEVICE_ID = "device-1";

    /** Starts the activity that the manifest's launch intent names, as the launcher does. */
    public static WebActivity startApp() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // Seeded before the activity starts, so that onCreate copies this id into
        // SwingVariable.ANDROID_ID; the account tests look up device keys under it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Takes the class from the manifest's launch intent instead of naming WebActivity, so if
        // another activity became the launcher, the cast below would fail with ClassCastException.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return (WebActivity) Robolectric.buildActivity(launcher, launch).setup().get();
    }

    @Test
    public void launcherShowsWebViewAndRegistersItself() throws Exception {
        WebActivity activity = startApp();

        ViewGroup content = activity.findViewById(android.R.id.content);
        assertSame(activity.getMainWebView(), content.getChildAt(0));
        assertSame(activity, SwingSingleton.getInstance().getWebActivity());
        assertEquals(DEVICE_ID, SwingVariable.ANDROID_ID);
        assertEquals(BuildConfig.APPLICATION_ID, SwingVariable.ANDROID_PACKAGE_NAME);
    }
}

/*
 * Drives SwingCommonClient's join, login and guest flows against an in-process HTTP API server on
 * a free port. Each test checks what ends up in shared preferences, in SwingSingleton's user and
 * in the device key the server stored. Before each test the app is started, then the user is
 * cleared and the token set to token-1. Server answers arrive later on the main looper, so the
 * assertions wait through await.
 */
package com.syrorex.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.syrorex.webapp.WebActivity;
import com.syrorex.webapp.WebActivityTest;
import com.syrorex.webapp.model.UserInfoModel;
import com.syrorex.webapp.system.resource.SwingSingleton;
import com.syrorex.webapp.system.resource.SwingVariable;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.SwingApiServer;

@RunWith(RobolectricTestRunner.class)
public class SwingCommonClientAccountTest {
    private SwingApiServer server;
    private WebActivity activity;
    private SharedPreferences prefs;

    @Before
    public void startAppAndServer() throws Exception {
        server = new SwingApiServer(0);
        // Port 0 above makes the system pick a free port, which is read back here so the client's
        // base URL points at this test's server.
        SwingVariable.SWING_API_SERVER_URL = "http://localhost:" + server.port();
        activity = WebActivityTest.startApp();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // SwingSingleton outlives each test, so a user left by an earlier test is cleared; the
        // last test relies on this when it asserts that user() stays null.
        SwingSingleton.getInstance().setUserInfoModel(null);
        // as the push service hands in a new token
        SwingSingleton.getInstance().setDeviceToken("token-1");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper, where Volley delivers responses, until done holds or 10 s pass. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // idle() runs only what is already queued on the looper, so it is repeated every 20 ms
        // until the response has been posted and done holds.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
        }
        throw new AssertionError("timed out");
    }

    private Map<String, String> deviceKey() {
        // Null until the server has had an update-device-key call whose uuid is this device's id.
        return server.deviceKeys.get(WebActivityTest.DEVICE_ID);
    }

    private UserInfoModel user() {
        return SwingSingleton.getInstance().getUserInfoModel();
    }

    private void joinAlice() throws InterruptedException {
        SwingCommonClient.makeUserToLogin(activity, "alice", "Alice", true);
        // Waits for user_db_id 1, which the server gives the first user to join, so this needs a
        // fresh server in each test.
        await(() -> deviceKey() != null && "1".equals(deviceKey().get("user_db_id")));
    }

    @Test
    public void joinLogsInAndBindsTokenToUserEvenWhenIdIsTaken() throws Exception {
        joinAlice();
        assertEquals("alice", prefs.getString("user_id", null));
        assertEquals("1", prefs.getString("user_db_id", null));
        assertEquals("1", user().getUserDbId());
        assertEquals("token-1", deviceKey().get("token"));

        // Joining alice again makes the server answer EXIST_USER_ID. The test still expects the
        // client to log in and resend the device key with token-2, bound to db id 1.
        SwingSingleton.getInstance().setDeviceToken("token-2");
        SwingCommonClient.makeUserToLogin(activity, "alice", "Alice", true);
        await(() -> "token-2".equals(deviceKey().get("token")));
        assertEquals("1", deviceKey().get("user_db_id"));
    }

    @Test
    public void refusedLoginFallsBackToGuest() throws Exception {
        joinAlice();
        // The test expects "wrong" not to match alice's stored password, so the server answers
        // success false. The client should then fall back to a GUEST login whose device key has no
        // user_db_id.
        SwingCommonClient.loginToUser(activity, "alice", "wrong", "YOUR_APP_ID", true);
        await(() -> !deviceKey().containsKey("user_db_id"));
        assertEquals("GUEST", prefs.getString("user_id", null));
        assertEquals("GUEST", user().getUserId());
    }

    @Test
    public void guestRegistersTokenWithoutUserAndNullTokenSendsNothing() throws Exception {
        SwingSingleton.getInstance().setDeviceToken(null);
        // With a null token, this guest login is expected to store the user at once (asserted
        // without await) and to log nothing under the Push Token tag.
        SwingCommonClient.guestUserToLogin(activity, "visitor", "Visitor", true);
        assertEquals("visitor", prefs.getString("user_id", null));
        assertNull(user().getUserDbId());
        assertTrue(ShadowLog.getLogsForTag("Push Token").isEmpty());

        SwingSingleton.getInstance().setDeviceToken("token-1");
        SwingCommonClient.guestUserToLogin(activity, "visitor", "Visitor", true);
        // The second guest login has a token, so a device key is expected with token-1 but without
        // user_db_id.
        await(() -> deviceKey() != null);
        assertEquals("token-1", deviceKey().get("token"));
        assertFalse(deviceKey().containsKey("user_db_id"));
    }

    /** Bodies that a proxy's error page or a failing server sends in place of the API's answer. */
    @Test
    public void unusableJoinOrLoginAnswerEndsTheCallWithoutCrash() throws Exception {
        // One-element array, so that the handler lambda, which must capture an effectively final
        // variable, sees each new body.
        String[] answer = new String[1];
        HttpServer other = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        other.createContext("/", exchange -> {
            byte[] bytes = answer[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        other.start();
        SwingVariable.SWING_API_SERVER_URL = "http://localhost:" + other.getAddress().getPort();
        try {
            // None of the three answers is usable: two are HTML, and one is a failure without an
            // errorCode. The text of the body decides whether login or join is called.
            for (String body : new String[] {"<html>join</html>", "{\"success\":false}", "<html>login</html>"}) {
                answer[0] = body;
                if (body.contains("login")) {
                    SwingCommonClient.loginToUser(activity, "alice", "pw", "YOUR_APP_ID", true);
                } else {
                    SwingCommonClient.makeUserToLogin(activity, "alice", "Alice", true);
                }
                // Waits until the client logs this exact body under the Ret: tag, so the call has
                // ended before the next body is set.
                await(() -> ShadowLog.getLogsForTag("Ret:").stream().anyMatch(log -> body.equals(log.msg)));
            }
        } finally {
            other.stop(0);
        }
        // None of the three answers may leave a user or a user_id behind. Setup cleared the user,
        // and Robolectric starts each test with empty preferences.
        assertNull(user());
        assertNull(prefs.getString("user_id", null));
    }
}

/*
 * Static helpers that route a push payload into the app's web activity and call an HTTP API server
 * through Volley. runPushNotification either hands a link to the activity held by SwingSingleton,
 * runs a JavaScript command in its main web view, or shows the title and body in a dialog, posting
 * each UI action with runOnUiThread. The login chain starts at makeUserToLogin, whose join result
 * leads to loginToUser, which stores the returned user or falls back to guestUserToLogin. Both
 * login outcomes end in updateDeviceTokenOperation, which reads the user model that was just set
 * on the singleton. Each network method builds its own RequestQueue and stops it once its request
 * has finished.
 */
package com.syrorex.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.syrorex.utils.SwingUtils;
import com.syrorex.webapp.R;
import com.syrorex.webapp.model.UserInfoModel;
import com.syrorex.webapp.system.resource.SwingSingleton;
import com.syrorex.webapp.system.resource.SwingVariable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SwingCommonClient {
    /**
     * The result depends on the branch. A payload without linkUrl returns true. A menu-navigation
     * URL also returns true. Any other link returns isExtRun, so "page.html#target=_blank" gives
     * true and "page.html" gives false. pushMap must not be null, and a linkUrl value must be a
     * String or the cast fails.
     */
    public static boolean runPushNotification(final HashMap pushMap, Context context) {
        if (pushMap.get("linkUrl") != null) {
            final String linkUrl = (String) pushMap.get("linkUrl");
            // This is computed up front but read only by the plain-link branch at the end.
            boolean isExtRun = linkUrl.indexOf("#target=_system") >= 0 || linkUrl.indexOf("#target=_blank") >= 0;
            // linkUrl 살펴 앱페이지 커맨드 동작하도록 분기.
            if (linkUrl.indexOf("pcdn2.swing2app.co.kr/swing_public_src/html/api/swing_menu_navi.html") >= 0) {
                // Parsing lets the nested function and linkUrl values be read as query parameters.
                // getQueryParameter returns them already URL-decoded.
                Uri naviUri = Uri.parse(linkUrl);
                //1.앱페이지 이동
                if ("app_page".equals(naviUri.getQueryParameter("function")) && naviUri.getQueryParameter("linkUrl") != null) {
                    final String linkCommand = naviUri.getQueryParameter("linkUrl");
                    // The nested linkUrl value, not the whole navigation URL, is what reaches
                    // HandleIntent.
                    SwingSingleton.getInstance().getWebActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SwingSingleton.getInstance().getWebActivity().HandleIntent(linkCommand);
                        }
                    });
                }
                //2.자바스크립트 커맨드
                else if ("command".equals(naviUri.getQueryParameter("function")) && naviUri.getQueryParameter("linkUrl") != null) {
                    final String linkCommand = naviUri.getQueryParameter("linkUrl");
                    // 링크 값을 자바스크립트 문자열 리터럴로 안전하게 감싼다.
                    final String runCommand = "swingDeviceScript.handleCommand(" + JSONObject.quote(linkCommand) + ")";
                    SwingSingleton.getInstance().getWebActivity().runOnUiThread(new Runnable() {
                        @SuppressLint("NewApi")
                        @Override
                        public void run() {
                            // evaluateJavascript exists only from API 19 (KitKat). On older
                            // devices the command is dropped without any fallback.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                SwingSingleton.getInstance().getWebActivity().getMainWebView().evaluateJavascript(runCommand, null);
                            }
                        }
                    });
                }
                // True is returned for every menu-navigation URL, including one whose function is
                // neither app_page nor command or that lacks linkUrl, in which case nothing is
                // run.
                return true;
            } else {
                // The whole link, including any #target fragment, is passed to HandleIntent.
                SwingSingleton.getInstance().getWebActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SwingSingleton.getInstance().getWebActivity().HandleIntent(linkUrl);
                    }
                });
            }
            return isExtRun;
        } else {
            // Without a link the payload is only shown, and only when
            // IS_NOTIFICATION_SHOW_DIALOG_FOR_MSG is set. With the flag off nothing happens, yet
            // the method still returns true.
            final String title = (String) pushMap.get("title");
            final String body = (String) pushMap.get("body");
            if (SwingVariable.IS_NOTIFICATION_SHOW_DIALOG_FOR_MSG) {
                SwingSingleton.getInstance().getWebActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Any exception from building or showing the dialog is swallowed, so a
                        // failed dialog does not escape the posted Runnable.
                        try {
                            // With setCancelable(false), the confirm button, whose listener does
                            // nothing, is the only way to close the dialog.
                            new AlertDialog.Builder(SwingSingleton.getInstance().getWebActivity()).setCancelable(false).setTitle(title).setMessage(body).setPositiveButton(SwingSingleton.getInstance().getWebActivity().getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }).create().show();
                        } catch (Exception ignore) {

                        }
                    }
                });
            }
        }
        return true;
    }

    /**
     * A null token returns before any request is built. Otherwise the token is posted as form
     * parameters and the response or error is only logged.
     */
    public static void updateDeviceTokenOperation(final String token, final Context context) {
        if (token == null) {
            return;
        }

        Log.i("Push Token", "updateDeviceTokenOperation");
        String updateDeviceKeyUrl = SwingVariable.getSwingAPIServerHttpUrl("/common/update-device-key");

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, updateDeviceKeyUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Display the response string.
                        Log.i("Ret:", response);
                        Log.i("Push Token", "updateDeviceTokenOperation Success");
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Handle error
                Log.i("Push Token", "updateDeviceTokenOperation Error : " + Arrays.toString(error.getStackTrace()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("token", token);
                params.put("platform", "android");
                params.put("flag", "ONS_V1");
                // user_db_id is sent only when a user model with a database id is on the
                // singleton. A guest model made by guestUserToLogin has no database id, so guest
                // registrations omit it.
                if (SwingSingleton.getInstance().getUserInfoModel() != null && SwingSingleton.getInstance().getUserInfoModel().getUserDbId() != null) {
                    params.put("user_db_id", SwingSingleton.getInstance().getUserInfoModel().getUserDbId());
                }
                // The app id goes out both as a form parameter here and as the app-id header
                // below.
                params.put("app_id", "YOUR_APP_ID");
                params.put("uuid", SwingVariable.ANDROID_ID);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("app-id", "YOUR_APP_ID");
                headers.put("uuid", SwingVariable.ANDROID_ID);
                headers.put("package_name", SwingVariable.ANDROID_PACKAGE_NAME);

                return headers;
            }
        };
        // Instantiate the RequestQueue.
        RequestQueue requestQueue = Volley.newRequestQueue(context);
        // The first attempt times out after 2000 ms, with up to 3 retries. With the default
        // multiplier of 1 each retry doubles the timeout, so the attempts wait 2000, 4000, 8000
        // and 16000 ms.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                2000,
                3,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Add the request to the RequestQueue.
        requestQueue.add(stringRequest);
        // Volley reports a request as finished on success, error or cancel, so this single-request
        // queue is stopped in every case.
        requestQueue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            @Override
            public void onRequestFinished(Request<Object> request) {
                requestQueue.stop();
            }
        });
    }

    /**
     * Posts a join request for userId with the fixed client password. isAutoLogin is only passed
     * on to loginToUser.
     */
    public static void makeUserToLogin(final Context context, final String userId, final String userName, final boolean isAutoLogin) {
        String joinUrl = SwingVariable.getSwingAPIServerHttpUrl("/user/join-client-user");

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, joinUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String strResponse) {
                        // Display the response string.
                        Log.i("Ret:", strResponse);
                        JSONObject response = null;
                        try {
                            // A parse failure leaves response null, which the check below treats
                            // like an empty reply.
                            response = new JSONObject(strResponse);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // An empty or unparseable response is logged and ends the join.
                        if (response == null || response.length() == 0) {
                            Log.d("EXT-LOGIN", "disconnect_server");
                            return;
                        }
                        try {
                            Map<String, Object> resultMap = SwingUtils.jsonObjectToMap(response);
                            Boolean success = (Boolean) resultMap.get("success");
                            if (success) {
                                // Login reuses the same fixed password that the join request sent,
                                // so the account just created can be logged into.
                                loginToUser(context, userId, "YOUR_CLIENT_PASSWORD", "YOUR_APP_ID", isAutoLogin);
                            } else {
                                // An existing id is treated like a successful join and logged
                                // into. Any other error code ends the flow with no login and no
                                // guest fallback.
                                String errorCode = (String) resultMap.get("errorCode");
                                if ("EXIST_USER_ID".equals(errorCode)) {
                                    loginToUser(context, userId, "YOUR_CLIENT_PASSWORD", "YOUR_APP_ID", isAutoLogin);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            // Network errors are ignored, so neither a login nor a guest fallback is attempted.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("user_string_id", userId);
                params.put("user_name", userName);
                params.put("password", "YOUR_CLIENT_PASSWORD");
                params.put("id_type", "I");
                params.put("app_id", "YOUR_APP_ID");
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("app-id", "YOUR_APP_ID");
                headers.put("uuid", SwingVariable.ANDROID_ID);
                headers.put("package_name", SwingVariable.ANDROID_PACKAGE_NAME);

                return headers;
            }
        };
        // Instantiate the RequestQueue.
        RequestQueue requestQueue = Volley.newRequestQueue(context);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                2000,
                3,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Add the request to the RequestQueue.
        requestQueue.add(stringRequest);
        requestQueue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            @Override
            public void onRequestFinished(Request<Object> request) {
                requestQueue.stop();
            }
        });
    }

    /**
     * Sets up a local guest session without a network login. userId is written to preferences with
     * a synchronous commit, and a model with only id and name is placed on the singleton. The
     * device token is then sent without a database id.
     */
    public static void guestUserToLogin(final Context context, final String userId, final String userName, final boolean isAutoLogin) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("user_id", userId);
        editor.commit();
        UserInfoModel userInfoModel = new UserInfoModel();
        // String.valueOf turns a null userId into the text "null" rather than failing.
        userInfoModel.setUserId(String.valueOf(userId));
        userInfoModel.setUserName(userName);
        SwingSingleton.getInstance().setUserInfoModel(userInfoModel);

        SwingCommonClient.updateDeviceTokenOperation(SwingSingleton.getInstance().getDeviceToken(), context);
    }

    /**
     * Posts userId and password to the login endpoint. The appId argument is not part of the
     * request, which always sends the fixed app id.
     */
    public static void loginToUser(final Context context, final String userId, final String password, String appId, final boolean isAutoLogin) {
        String loginUrl = SwingVariable.getSwingAPIServerHttpUrl("/user/login-client-user");

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, loginUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Display the response string.
                        Log.i("Ret:", response);
                        Map<String, Object> resultMap = null;
                        try {
                            resultMap = SwingUtils.jsonObjectToMap(new JSONObject(response));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // An unparseable answer leaves the user state unchanged, as a network
                            // error does.
                            return;
                        }
                        // A reply whose success is false sends the flow to the guest fallback.
                        Boolean success = (Boolean) resultMap.get("success");
                        if (success) {
                            Map<String, Object> map = null;
                            try {
                                // The code expects user_info to be held as a JSONObject inside
                                // resultMap, so it can be converted into its own map.
                                map = SwingUtils.jsonObjectToMap((JSONObject) resultMap.get("user_info"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                            SharedPreferences.Editor editor = prefs.edit();

                            UserInfoModel userInfoModel = new UserInfoModel();

                            // String.valueOf turns a missing key into the text "null", so a reply
                            // without userDbId stores "null" as the database id.
                            userInfoModel.setUserDbId(String.valueOf(map.get("userDbId")));
                            userInfoModel.setUserId(String.valueOf(map.get("userStringId")));
                            userInfoModel.setUserName(String.valueOf(map.get("userName")));
                            editor.putString("user_id", userInfoModel.getUserId());
                            editor.putString("user_db_id", userInfoModel.getUserDbId());
                            // commit writes the preferences synchronously, before the singleton is
                            // updated and the token is sent.
                            editor.commit();

                            SwingSingleton.getInstance().setUserInfoModel(userInfoModel);

                            // This runs after setUserInfoModel because getParams reads the
                            // singleton when the request executes. That way user_db_id is the id
                            // of the user who just logged in.
                            SwingCommonClient.updateDeviceTokenOperation(SwingSingleton.getInstance().getDeviceToken(), context);
                        } else {
                            /* 로그인에 실패하면 게스트로 접속 */
                            SwingCommonClient.guestUserToLogin(context, "GUEST", "손님", true);
                        }
                    }
                }, new Response.ErrorListener() {
            // Network errors are ignored, which leaves the stored user and the singleton
            // unchanged.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("user_string_id", userId);
                // The password comes from the caller, while makeUserToLogin always passes the
                // fixed client password.
                params.put("password", password);
                params.put("id_type", "I");
                params.put("app_id", "YOUR_APP_ID");
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("app-id", "YOUR_APP_ID");
                headers.put("uuid", SwingVariable.ANDROID_ID);
                headers.put("package_name", SwingVariable.ANDROID_PACKAGE_NAME);

                return headers;
            }
        };
        // Instantiate the RequestQueue.
        RequestQueue requestQueue = Volley.newRequestQueue(context);
        // The retry policy is the same as in the other requests: 2000 ms first timeout, 3 retries
        // and the default backoff multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                2000,
                3,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Add the request to the RequestQueue.
        requestQueue.add(stringRequest);
        // Stops this call's private queue once its one request has ended, whether it succeeded or
        // failed.
        requestQueue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            @Override
            public void onRequestFinished(Request<Object> request) {
                requestQueue.stop();
            }
        });
    }
}

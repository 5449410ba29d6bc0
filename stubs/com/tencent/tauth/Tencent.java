// Stand-in for the QQ Connect SDK's Tencent entry point (QQ sign-in and share, a service that can't
// be had here). There is no QQ account: sign-in, user info and share answer "not signed in"
// (listener onError) unless a test's own call has set an account with setTestAccount. No QQ screen
// is opened; listeners are called before the call returns.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class Tencent {
    public static final int ERROR_NOT_SIGNED_IN = -1;
    public static final int ERROR_BAD_REQUEST = -2;
    private static final long SESSION_SECONDS = 30L * 24 * 3600;

    private static final Map<String, Tencent> INSTANCES = new HashMap<>();
    private static String testOpenId;
    private static String testAccessToken;
    private static JSONObject testUserInfo;

    private String openId;
    private String accessToken;
    private long expiresAt;

    private Tencent() {
    }

    /** One instance per app id. */
    public static synchronized Tencent createInstance(String appId, Context context) {
        Tencent tencent = INSTANCES.get(appId);
        if (tencent == null) {
            tencent = new Tencent();
            INSTANCES.put(appId, tencent);
        }
        return tencent;
    }

    /**
     * Test-only: the QQ account that sign-in answers with, and the user info (e.g. nickname, gender,
     * figureurl) that getUserInfo answers with. A null openId signs everyone out again.
     */
    public static synchronized void setTestAccount(String openId, String accessToken, JSONObject userInfo) {
        testOpenId = openId;
        testAccessToken = accessToken;
        testUserInfo = userInfo;
        if (openId == null) {
            for (Tencent tencent : INSTANCES.values()) {
                tencent.logout(null);
            }
        }
    }

    /** Signs in: onComplete({ret, openid, access_token, expires_in}) with the test account, else onError. Returns 0 or ERROR_NOT_SIGNED_IN. */
    public int login(Activity activity, String scope, IUiListener listener) {
        String account;
        String token;
        synchronized (Tencent.class) {
            account = testOpenId;
            token = testAccessToken;
        }
        if (account == null) {
            listener.onError(notSignedIn());
            return ERROR_NOT_SIGNED_IN;
        }
        setOpenId(account);
        setAccessToken(token, String.valueOf(SESSION_SECONDS));
        try {
            JSONObject response = new JSONObject();
            response.put("ret", 0);
            response.put("openid", account);
            response.put("access_token", token);
            response.put("expires_in", SESSION_SECONDS);
            listener.onComplete(response);
        } catch (JSONException e) {
            listener.onError(new UiError(ERROR_BAD_REQUEST, "bad response", e.getMessage()));
        }
        return 0;
    }

    public void logout(Context context) {
        openId = null;
        accessToken = null;
        expiresAt = 0;
    }

    public boolean isSessionValid() {
        return openId != null && accessToken != null && System.currentTimeMillis() < expiresAt;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    /** expiresIn: seconds from now, as text. */
    public void setAccessToken(String accessToken, String expiresIn) {
        this.accessToken = accessToken;
        try {
            expiresAt = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
        } catch (NumberFormatException e) {
            expiresAt = 0;
        }
    }

    /** The signed-in account's user info (a JSONObject) when the session belongs to the test account, else onError. */
    public void getUserInfo(IUiListener listener) {
        JSONObject info;
        synchronized (Tencent.class) {
            info = isSessionValid() && openId.equals(testOpenId) && testUserInfo != null ? testUserInfo : null;
        }
        if (info == null) {
            listener.onError(notSignedIn());
            return;
        }
        try {
            listener.onComplete(new JSONObject(info.toString()));
        } catch (JSONException e) {
            listener.onError(new UiError(ERROR_BAD_REQUEST, "bad user info", e.getMessage()));
        }
    }

    /** Shares the params (any keys; an empty Bundle is refused): onComplete({ret: 0}) with the test account, else onError. */
    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        if (params == null || params.isEmpty()) {
            listener.onError(new UiError(ERROR_BAD_REQUEST, "nothing to share", "empty params"));
            return;
        }
        boolean signedIn;
        synchronized (Tencent.class) {
            signedIn = testOpenId != null;
        }
        if (!signedIn) {
            listener.onError(notSignedIn());
            return;
        }
        try {
            listener.onComplete(new JSONObject().put("ret", 0));
        } catch (JSONException e) {
            listener.onError(new UiError(ERROR_BAD_REQUEST, "bad response", e.getMessage()));
        }
    }

    /** No QQ screen is ever opened, so there is no QQ result to hand on: returns false, listener untouched. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }

    private static UiError notSignedIn() {
        return new UiError(ERROR_NOT_SIGNED_IN, "not signed in", "no QQ account on this device");
    }
}

/*
 * Wraps the QQ SDK for login, profile lookup and sharing a web page to QQ friends. Every call goes
 * through get, which lazily creates one shared Tencent instance on the application context. auth
 * stores the openid and token from a login response in that instance, and refreshUserInfo and
 * getOpenId read from it afterwards.
 */
package com.welvorio.third;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

/**
 * QQ登录、取用户资料与分享
 */
public class TencentHelper {
    /** QQ互联的AppID */
    public static final String APP_ID = "YOUR_QQ_APP_ID";

    private static Tencent tencent;

    /**
     * Synchronized so that concurrent first calls build only one instance. It uses the application
     * context so the instance does not hold an activity.
     */
    private static synchronized Tencent get(Context context) {
        if (tencent == null) {
            tencent = Tencent.createInstance(APP_ID, context.getApplicationContext());
        }
        return tencent;
    }

    /**
     * QQ授权登录；会话仍有效时直接回调成功
     */
    public static void auth(Activity activity, final IUiListener listener) {
        final Tencent qq = get(activity);
        // With a valid session no login screen appears, and the listener receives an empty
        // JSONObject instead of a login response.
        if (qq.isSessionValid()) {
            listener.onComplete(new JSONObject());
            return;
        }
        qq.login(activity, "all", new IUiListener() {
            @Override
            public void onComplete(Object response) {
                // The session is updated only when the response carries a non-empty openid, but
                // the listener receives the raw response either way.
                if (response instanceof JSONObject) {
                    JSONObject json = (JSONObject) response;
                    String openId = json.optString("openid");
                    if (!openId.isEmpty()) {
                        qq.setOpenId(openId);
                        qq.setAccessToken(json.optString("access_token"), json.optString("expires_in"));
                    }
                }
                listener.onComplete(response);
            }

            @Override
            public void onError(UiError error) {
                listener.onError(error);
            }

            @Override
            public void onCancel() {
                listener.onCancel();
            }
        });
    }

    /**
     * 取已登录QQ用户的资料（nickname、gender、figureurl 的JSON）
     */
    public static void refreshUserInfo(Activity activity, IUiListener listener) {
        get(activity).getUserInfo(listener);
    }

    /**
     * Returns null until some other method has created the instance; this method never creates one
     * itself.
     */
    public static String getOpenId() {
        return tencent == null ? null : tencent.getOpenId();
    }

    /**
     * 分享网页到QQ好友
     */
    public static void share(Activity activity, String url, String title, String summary, String img, IUiListener listener) {
        Bundle params = new Bundle();
        params.putString("targetUrl", url);
        params.putString("title", title);
        params.putString("summary", summary);
        params.putString("imageUrl", img);
        // appName is the label of the installed application.
        params.putString("appName", activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString());
        get(activity).shareToQQ(activity, params, listener);
    }
}

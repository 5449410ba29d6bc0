/*
 * Sends WeChat login requests and web-page shares through the WeChat open SDK. Each call builds an
 * IWXAPI through getApi, which registers the app id, and stops with a toast if WeChat is not
 * installed. send can load a thumbnail with Glide and shrink it through toThumb. Every one of its
 * branches ends in sendWebPage, which builds the message and picks the scene.
 */
package com.welvorio.third;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.welvorio.R;
import com.welvorio.utils.ToastUtils;

import java.io.ByteArrayOutputStream;

/**
 * 微信登录授权与网页分享；微信的回应由 wxapi.WXEntryActivity 接收
 */
public class WXManager {
    /** 微信开放平台的AppID（与VideoInfoActivity换取access_token时用的一致） */
    public static final String APP_ID = "YOUR_WX_APP_ID";
    /** 微信要求缩略图不超过32KB */
    private static final int THUMB_MAX_BYTES = 32 * 1024;
    /**
     * Pixel size of the Glide target for the thumbnail bitmap, applied before JPEG compression.
     */
    private static final int THUMB_SIZE = 120;

    public static IWXAPI getApi(Context context) {
        // Built on the application context so the API does not keep the caller's activity.
        IWXAPI api = WXAPIFactory.createWXAPI(context.getApplicationContext(), APP_ID, true);
        api.registerApp(APP_ID);
        return api;
    }

    /**
     * 请求微信授权，结果以 errCode/type=1/code 广播给页面
     */
    public static void startAuth(Context context) {
        IWXAPI api = getApi(context);
        if (!api.isWXAppInstalled()) {
            ToastUtils.showShort(context, context.getString(R.string.dialog_wx_not_installed));
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // Time-stamped so that each auth request carries its own state string.
        req.state = "login_" + System.currentTimeMillis();
        api.sendReq(req);
    }

    /**
     * 分享网页，scene 0 好友，1 朋友圈；imgUrl 的图片作为缩略图，加载不到时不带缩略图
     */
    public static void send(Activity activity, final int scene, final String url, final String title,
                            final String summary, String imgUrl) {
        // The application context is used because the Glide load may finish after the activity is
        // gone.
        final Context context = activity.getApplicationContext();
        final IWXAPI api = getApi(context);
        if (!api.isWXAppInstalled()) {
            ToastUtils.showShort(context, context.getString(R.string.dialog_wx_not_installed));
            return;
        }
        if (TextUtils.isEmpty(imgUrl)) {
            // Without an image URL, the page is shared at once with no thumbnail.
            sendWebPage(api, scene, url, title, summary, null);
            return;
        }
        Glide.with(context).load(imgUrl).asBitmap().into(new SimpleTarget<Bitmap>(THUMB_SIZE, THUMB_SIZE) {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                sendWebPage(api, scene, url, title, summary, toThumb(resource));
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                // A failed image load still shares the page, only without a thumbnail.
                sendWebPage(api, scene, url, title, summary, null);
            }
        });
    }

    private static void sendWebPage(IWXAPI api, int scene, String url, String title, String summary, byte[] thumb) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage message = new WXMediaMessage(webpage);
        message.title = title;
        message.description = summary;
        if (thumb != null) {
            message.thumbData = thumb;
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The time stamp gives each share request its own transaction id.
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = message;
        // Only scene 1 selects the timeline; 0 and any other value go to a single chat.
        req.scene = scene == 1 ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }

    /**
     * Re-encodes the bitmap as JPEG at quality 90, 70, 50, 30 and then 10 until the bytes fit in
     * THUMB_MAX_BYTES. For example, 40KB at quality 90 and 25KB at 70 returns the 70 result. If
     * even quality 10 is too large it returns null, and sendWebPage then sends no thumbnail.
     */
    private static byte[] toThumb(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 90;
        do {
            // reset drops the previous attempt's bytes, so size reflects only the current quality.
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            quality -= 20;
        } while (out.size() > THUMB_MAX_BYTES && quality > 0);
        return out.size() > THUMB_MAX_BYTES ? null : out.toByteArray();
    }
}

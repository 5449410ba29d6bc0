/*
 * Receives results from the WeChat SDK, forwards them to the rest of the app as a broadcast
 * limited to this package, and closes. Both onCreate and onNewIntent hand the intent to the SDK,
 * which calls onReq or onResp on this activity.
 */
package com.welvorio.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.welvorio.third.WXManager;

/**
 * 微信回调页：把授权/分享结果广播为 包名.weixinshare（errCode、type 1授权 2分享、授权时带code），然后关闭
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXManager.getApi(this);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the intent being handled.
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        // handleIntent returns false when the SDK cannot handle the intent, so the activity closes
        // at once.
        if (!api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        Intent broadcast = new Intent(getPackageName() + ".weixinshare");
        // setPackage limits delivery to receivers in this app.
        broadcast.setPackage(getPackageName());
        broadcast.putExtra("errCode", resp.errCode);
        broadcast.putExtra("type", resp.getType());
        // Only auth responses carry the authorization code; share responses send just errCode and
        // type.
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            broadcast.putExtra("code", ((SendAuth.Resp) resp).code);
        }
        sendBroadcast(broadcast);
        finish();
    }
}

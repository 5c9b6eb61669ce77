/*
 * Receives WeChat's answer through the OpenSDK and stores the login code in a static field that
 * loginWX reads. handleIntent calls onResp, and the activity then closes at once without showing
 * anything. Until an answer arrives, GetInfo returns null, and ClearInfo resets it to that state.
 */
package com.bravalix.beidiandanci.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.bravalix.beidiandanci.MyWebViewSettings.MyWebView;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

//微信回调页面：微信登录的结果由此交给 loginWX
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    /**
     * Volatile because onResp writes it on the main thread while loginWX reads it on another
     * thread.
     */
    private static volatile String info;

    public static String GetInfo() {
        return info;
    }

    public static void ClearInfo() {
        info = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // handleIntent passes the response to onResp during onCreate, so info is set before finish
        // runs.
        WXAPIFactory.createWXAPI(this, MyWebView.APP_ID, false).handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Responses of any other type leave info as it was.
        if (resp instanceof SendAuth.Resp) {
            //用户拒绝或取消时为空串，loginWX 不再等待
            info = resp.errCode == BaseResp.ErrCode.ERR_OK ? ((SendAuth.Resp) resp).code : "";
        }
    }
}

/*
 * Configures a WebView supplied by the caller for the app's web content and lets its JavaScript
 * reach native phone features through an object named zbz. The caller assigns webView and then
 * calls init with the hosting window and a context. init registers with the WeChat SDK, caches the
 * vibrator service, applies the WebView settings and the window styling, and installs the WebView
 * clients. AddOperations then attaches the bridge, whose methods read appContext, vibrator and
 * webView, so it must run after init. WeChat login hands off to WXEntryActivity and waits for the
 * result that activity stores.
 */
package com.bravalix.beidiandanci.MyWebViewSettings;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.bravalix.beidiandanci.wxapi.WXEntryActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Objects;

public class MyWebView {
  /**
   * Must be assigned before init or AddOperations is called, since both dereference it
   * immediately.
   */
  public WebView webView;

    Vibrator vibrator;
    /**
     * Set by init and read later by the bridge methods when they create WeChat API instances.
     */
    Context appContext;

    public void init(final Window window, final Context context) {
        appContext = context;
        // Runs before anything else so that the shared api field is registered under APP_ID before
        // any page script can trigger a WeChat request.
        regToWx();
        vibrator = (Vibrator)appContext.getSystemService(Context.VIBRATOR_SERVICE);
        final WebSettings settings = webView.getSettings();
        webView.setWebChromeClient(new WebChromeClient() {

        });
        webView.setFitsSystemWindows(true);
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setAppCachePath(context.getFilesDir().getAbsolutePath() +"cache/");
        settings.setAppCacheMaxSize(1024 * 1024 * 100);
        settings.setAppCacheEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }


        // Several settings below repeat earlier ones; because these calls come later, the 8 MB
        // limit and the context cache directory are the values left in effect.
        settings.setDatabaseEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setAppCacheMaxSize(1024 * 1024 * 8);
        settings.setAppCachePath(context.getCacheDir().getAbsolutePath());
        settings.setAllowFileAccess(true);
        settings.setAppCacheEnabled(true);
        settings.setSaveFormData(false);                 //不保存表单信息
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }

        };
        webView.setWebViewClient(webViewClient);
        window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(0xFFECF4F8);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // This client is later replaced by the one that setWebViewDebugInfoValid installs at the
        // end of init.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.d("MyApplication", consoleMessage.message() + " -- From line "
                        + consoleMessage.lineNumber() + " of "
                        + consoleMessage.sourceId());
                return true;
            }
        });


        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        // From Jelly Bean onward the setter is called directly; on older versions it is looked up
        // by reflection, and any lookup or invocation failure is only printed.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Jelly Bean+
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        } else {
            // 4.1-
            try {
                Method m = webView.getSettings().getClass().getMethod("setAllowUniversalAccessFromFileURLs", boolean.class);
                if (m != null) {
                    m.invoke(webView.getSettings(), false);
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        setWebViewDebugInfoValid(webView);

    }

    public void AddOperations(){



        webView.addJavascriptInterface(new Object() {

            @JavascriptInterface
            public void StartRecord() {


            }
            @JavascriptInterface
            public String contactWX() {
                IWXAPI api = WXAPIFactory.createWXAPI(appContext, APP_ID);
                WXOpenCustomerServiceChat.Req req = new WXOpenCustomerServiceChat.Req();
                req.corpId = "YOUR_CORP_ID"; // 企业ID
                req.url = "https://work.weixin.qq.com/kfid/YOUR_KF_ID"; // 客服URL
                api.sendReq(req);
                return "true";
            }

            @JavascriptInterface
            public String InputWordWrite() {
                // The cast requires webView to be a NoSuggestionsWebView, otherwise it throws
                // ClassCastException; this method stores 0 in its write field and InputNormalWrite
                // stores 1.
                NoSuggestionsWebView mywebview =  (NoSuggestionsWebView)webView;
                mywebview.write = 0;
                return "true";
            }
            @JavascriptInterface
            public String InputNormalWrite() {
                NoSuggestionsWebView mywebview =  (NoSuggestionsWebView)webView;
                mywebview.write = 1;
                return "true";
            }
            @JavascriptInterface
            public String onlineOCR(String base64) {
                return "ewq";
            }

            @JavascriptInterface
            public String loginWX() {
                IWXAPI api = WXAPIFactory.createWXAPI(appContext, APP_ID);
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "wechat_sdk_demo_test";
                // Clears the stored result before sending, so that the wait below cannot return a
                // result left over from an earlier login.
                WXEntryActivity.ClearInfo();
                if (!api.sendReq(req)) {
                    return "";
                }

                System.out.println(WXEntryActivity.GetInfo());
                String response = "none";
                Log.d("response", response);

                // wait (a minute at most) until WXEntryActivity has received the login result
                long deadline = System.currentTimeMillis() + 60 * 1000;
                // Polls every 100 ms and blocks the bridge call for up to 60 seconds. An interrupt
                // ends the wait early, and the result is then read as it stands.
                while (WXEntryActivity.GetInfo() == null && System.currentTimeMillis() < deadline) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                // A null result, meaning a timeout or an interrupt before any reply, becomes the
                // empty string.
                response = Objects.toString(WXEntryActivity.GetInfo(), "");
                Log.d("test","结束了，准备return"+response);



                return response;
            }
            @JavascriptInterface
            public void StartHappyVibrate()
            {

                // The pattern starts with no delay and then vibrates for 100 ms, and a repeat
                // index of -1 plays it once; the sad variant vibrates for 200 ms instead.
                long[] pattern={0,100};
                vibrator.vibrate(pattern,-1);
            }

            @JavascriptInterface
            public void OralEvaluation()
            {

            }
            @JavascriptInterface
            public void StartSadVibrate()
            {

                long[] pattern={0,200};
                vibrator.vibrate(pattern,-1);
            }

            @JavascriptInterface
            public void StopRecord() {


            }
            public void getPicFromAlbum() {


            }
        }, "zbz");


    }

    public static final String APP_ID = "YOUR_WECHAT_APP_ID";

    private IWXAPI api;
    public void setWebViewDebugInfoValid(WebView webView){
        // Installs the WebView's final chrome client, replacing both clients that init set
        // earlier.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // All three branches log the same way at error level, so every console message
                // reaches Logcat whatever its level.
                switch (consoleMessage.messageLevel()) {
                    case LOG:
                        Log.e("webview==",consoleMessage.message()+" level="+consoleMessage.messageLevel());
                        break;
                    case ERROR:
                        Log.e("webview==",consoleMessage.message()+" level="+consoleMessage.messageLevel());
                        break;

                    default:
                        Log.e("webview==",consoleMessage.message()+" level="+consoleMessage.messageLevel());
                        break;
                }
                // Returns the default result instead of true, so the console message is not marked
                // as consumed here.
                return super.onConsoleMessage(consoleMessage);
            }

        });
    }

    /**
     * Fills the api field used for registration; the bridge methods create their own instances
     * rather than reusing it.
     */
    private void regToWx() {
        //通过WXAPIFactory工厂，获取IWXAPI的实例
        api = WXAPIFactory.createWXAPI(appContext, APP_ID, false);
        //将应用的appId注册到微信
        api.registerApp(APP_ID);

    }


}

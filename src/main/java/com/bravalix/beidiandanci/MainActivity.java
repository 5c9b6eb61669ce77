/*
 * Sets a NoSuggestionsWebView as the whole screen, has MyWebView configure it and add its
 * operations, and loads the bundled index.html. It then fetches the update_url answer on a new
 * thread and passes the version code and APK URL to updateUtils.update on the UI thread. The
 * listener callbacks only log.
 */
package com.bravalix.beidiandanci;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.bravalix.beidiandanci.MyWebViewSettings.MyWebView;
import com.bravalix.beidiandanci.MyWebViewSettings.NoSuggestionsWebView;
import com.bravalix.beidiandanci.acord.HttpUtils;
import com.bravalix.beidiandanci.acord.UpdateUtils;

import org.json.JSONObject;

public class MainActivity extends Activity implements UpdateUtils.OnUpdateListener {
    private static final String TAG = "MainActivity";
    /**
     * Package-visible so that UpdateTest can call checkStatus and read the download progress
     * directly.
     */
    final UpdateUtils updateUtils = new UpdateUtils();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyWebView myWebView = new MyWebView();
        myWebView.webView = new NoSuggestionsWebView(this);
        setContentView(myWebView.webView);
        myWebView.init(getWindow(), this);
        myWebView.AddOperations();
        myWebView.webView.loadUrl("file:///android_asset/index.html");

        updateUtils.init(this, getPackageName() + ".fileprovider");
        updateUtils.setOnUpdateListener(this);
        // The HTTP request runs off the main thread; only the update call goes back to it.
        new Thread(() -> {
            JSONObject json = new HttpUtils().SendHttp(getString(R.string.update_url), null);
            // When the answer is empty or has no fields, for example because the server is down,
            // this passes -1 and "" to update.
            runOnUiThread(() -> updateUtils.update(this, json.optInt("new_version_code", -1), json.optString("apk_url")));
        }).start();
    }

    @Override
    public void onUpdate(boolean check_ok, boolean is_new_version, String error_message) {
        Log.d(TAG, "onUpdate:" + check_ok + "," + is_new_version + "," + error_message);
    }

    @Override
    public void downloaded(boolean ok, String filename) {
        Log.d(TAG, "downloaded:" + ok + "," + filename);
    }
}

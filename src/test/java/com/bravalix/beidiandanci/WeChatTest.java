/*
 * Runs loginWX and contactWX against the WeChatApp class installed on Robolectric's device. A
 * successful login returns WeChat's code. A login with WeChat missing or cancelled returns "", the
 * value WXEntryActivity stores on a failed answer. contactWX passes the app id, the corp id and
 * the chat URL to WeChat's provider.
 */
package com.bravalix.beidiandanci;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.bravalix.beidiandanci.MyWebViewSettings.MyWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import example.StartApp;
import stubs.WeChatApp;

@RunWith(RobolectricTestRunner.class)
public class WeChatTest {
    private MainActivity activity;

    @Before
    public void open() throws Exception {
        // WeChat is installed before the activity opens, in every test. The missing-WeChat test
        // removes it again.
        WeChatApp.install(RuntimeEnvironment.getApplication());
        activity = StartApp.open();
    }

    @Test
    public void loginReturnsTheCodeWeChatSent() throws Exception {
        assertEquals("081abcCODE", StartApp.loginWX(activity, "081abcCODE"));
        // A second login returns its own code, not the one stored by the first login.
        assertEquals("082defCODE", StartApp.loginWX(activity, "082defCODE"));
    }

    @Test
    public void aLoginWithoutWeChatReturnsAnEmptyString() throws Exception {
        // With no WeChat package nothing ever answers, so the call has to return "" on its own
        // within ten seconds. That is why answerLogin is not used here.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage(WeChatApp.PACKAGE);
        assertEquals("", CompletableFuture.supplyAsync(() -> {
            try {
                return StartApp.call(activity, "loginWX");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).get(10, TimeUnit.SECONDS));
    }

    @Test
    public void aCancelledLoginReturnsAnEmptyString() throws Exception {
        // A null code makes WeChatApp answer ERR_USER_CANCEL, which WXEntryActivity turns into "".
        assertEquals("", StartApp.loginWX(activity, null));
    }

    @Test
    public void contactOpensTheCustomerServiceChat() throws Exception {
        assertEquals("true", StartApp.call(activity, "contactWX"));
        // WeChatApp records the provider query's selectionArgs: the app id, the corp id and the
        // chat URL, in that order.
        assertArrayEquals(new String[]{MyWebView.APP_ID, "YOUR_CORP_ID", "https://work.weixin.qq.com/kfid/YOUR_KF_ID"},
                WeChatApp.customerServiceChat);
    }
}

package com.bravalix.beidiandanci;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.bravalix.beidiandanci.MyWebViewSettings.MyWebView;
import com.bravalix.beidiandanci.wxapi.WXEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import example.StartApp;
import stubs.WeChatApp;

@RunWith(RobolectricTestRunner.class)
public class WeChatTest {
    private MainActivity activity;

    @Before
    public void open() throws Exception {
        WeChatApp.install(RuntimeEnvironment.getApplication());
        // the login result is static: forget the one of an earlier test
        Field info = WXEntryActivity.class.getDeclaredField("info");
        info.setAccessible(true);
        info.set(null, null);
        activity = StartApp.open();
    }

    @Test
    public void loginReturnsTheCodeWeChatSent() throws Exception {
        assertEquals("081abcCODE", StartApp.loginWX(activity, "081abcCODE"));
    }

    @Test
    public void aCancelledLoginReturnsAnEmptyString() throws Exception {
        assertEquals("", StartApp.loginWX(activity, null));
    }

    @Test
    public void contactOpensTheCustomerServiceChat() throws Exception {
        assertEquals("true", StartApp.call(activity, "contactWX"));
        assertArrayEquals(new String[]{MyWebView.APP_ID, "YOUR_CORP_ID", "https://work.weixin.qq.com/kfid/YOUR_KF_ID"},
                WeChatApp.customerServiceChat);
    }
}

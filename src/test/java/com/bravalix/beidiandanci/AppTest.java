/*
 * Checks the page side of MainActivity: the loaded URL, the zbz bridge, the file-access settings,
 * how links and console messages are handled, the keyboard modes and the vibrations. Each test
 * opens a new activity through StartApp.open, which waits for the update check, and then drives
 * the bridge through StartApp.call.
 */
package com.bravalix.beidiandanci;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVibrator;

import example.StartApp;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private MainActivity activity;
    private WebView webView;

    @Before
    public void open() throws Exception {
        // Waiting for the update check first means its log lines and UI task are done before any
        // assertion runs.
        activity = StartApp.open();
        webView = StartApp.webView(activity);
    }

    @Test
    public void opensThePageWithTheBridge() throws Exception {
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(shadowOf(webView).getJavascriptInterface("zbz"));
        assertNotNull(activity.getAssets().open("index.html"));
        assertFalse(webView.getSettings().getAllowUniversalAccessFromFileURLs());
        assertFalse(webView.getSettings().getAllowFileAccessFromFileURLs());
    }

    @Test
    public void aFollowedLinkOpensOutside() {
        // Returning true means the web view does not load the link itself. Instead the activity
        // starts an ACTION_VIEW intent with that exact URI.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.com/word"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.com/word"), intent.getData());
    }

    @Test
    public void aConsoleMessageIsLoggedOnce() {
        shadowOf(webView).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("hello", "index.html", 3, ConsoleMessage.MessageLevel.LOG));
        // Exactly one log line is expected, so the message must be logged once, not twice, under
        // the tag "webview==".
        assertEquals(1, ShadowLog.getLogsForTag("webview==").stream().filter(item -> item.msg.startsWith("hello")).count());
    }

    @Test
    public void inputModesSwitchTheKeyboardsSuggestions() throws Exception {
        // With write at its default of 0, no suggestions are offered before any bridge call.
        assertTrue(noSuggestions());
        // The bridge answers with the string "true", not a boolean.
        assertEquals("true", StartApp.call(activity, "InputNormalWrite"));
        assertEquals(false, noSuggestions());
        assertEquals("true", StartApp.call(activity, "InputWordWrite"));
        assertTrue(noSuggestions());
    }

    private boolean noSuggestions() {
        EditorInfo info = new EditorInfo();
        webView.onCreateInputConnection(info);
        // Only the NO_SUGGESTIONS flag is tested, so the other bits of inputType do not matter
        // here.
        return (info.inputType & InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) != 0;
    }

    @Test
    public void happyAndSadVibrateOnceFor100And200Ms() throws Exception {
        ShadowVibrator vibrator = shadowOf(activity.getSystemService(Vibrator.class));
        StartApp.call(activity, "StartHappyVibrate");
        // The pattern {0, 100} means no delay and then 100 ms on. A repeat of -1 means it plays
        // once.
        assertArrayEquals(new long[]{0, 100}, vibrator.getPattern());
        assertEquals(-1, vibrator.getRepeat());
        StartApp.call(activity, "StartSadVibrate");
        assertArrayEquals(new long[]{0, 200}, vibrator.getPattern());
        assertEquals(-1, vibrator.getRepeat());
    }
}

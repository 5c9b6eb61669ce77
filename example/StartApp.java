/*
 * The README's start: opens the app under Robolectric and does the host's part, no more. It starts the
 * launcher activity (which asks the update server of update_url for the newest version), prints the page
 * it loaded and what the update check did, then calls the bridge zbz's methods named in -Dzbz as the page
 * would, printing what each returns or does. WeChat is played by stubs/WeChatApp; -Dwechat.code is the
 * code it sends back to loginWX (none: the user cancels).
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.Vibrator;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;

import com.bravalix.beidiandanci.MainActivity;
import com.bravalix.beidiandanci.acord.UpdateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import stubs.WeChatApp;

/**
 * Runs as a Robolectric test so that Android classes work on the JVM. open() drives the activity
 * and the main looper, webView() and call() reach the page's bridge through Robolectric's shadow,
 * and loginWX() pairs a bridge call on a worker thread with WeChatApp.answerLogin on the test
 * thread. The tests in AppTest, UpdateTest and WeChatTest reuse these helpers. start() asserts
 * nothing: system properties choose its work, and it prints what happened.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** Starts the launcher activity as Android does, and waits for its update check to be answered. */
    public static MainActivity open() throws InterruptedException {
        // setup() takes the activity through create, start and resume, so onCreate has already
        // started the update thread when this returns.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Polls up to 1000 times with 10 ms sleeps, about ten seconds, until UpdateUtils logs a
        // line starting "update:". Idling the main looper is what runs the runOnUiThread task that
        // the worker thread posts. If no such line ever appears, the method still returns after
        // the last try and does not fail.
        for (int i = 0; i < 1000 && ShadowLog.getLogsForTag(UpdateUtils.TAG).stream().noneMatch(item -> item.msg.startsWith("update:")); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    /**
     * MainActivity passes its NoSuggestionsWebView straight to setContentView, so it is child 0 of
     * the content frame.
     */
    public static WebView webView(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Calls zbz.name(args) as the page does. */
    public static Object call(Activity activity, String name, Object... args) throws Exception {
        // This is the object the activity registered under the name zbz. If none is registered,
        // this is null and getClass below throws NullPointerException.
        Object zbz = shadowOf(webView(activity)).getJavascriptInterface("zbz");
        // The first public method with a matching name is taken, so overloads are not told apart.
        // Arguments that don't fit its parameters make invoke throw IllegalArgumentException.
        for (Method method : zbz.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                // Without this, invoke from this package throws IllegalAccessException when the
                // bridge's class is not public.
                method.setAccessible(true);
                return method.invoke(zbz, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** loginWX waits for WeChat's answer: the page's call runs on a worker thread while WeChat answers. */
    public static Object loginWX(Activity activity, String code) throws Exception {
        // Supplier cannot throw checked exceptions, so a failure is wrapped here and get() below
        // reports it as an ExecutionException.
        CompletableFuture<Object> login = CompletableFuture.supplyAsync(() -> {
            try {
                return call(activity, "loginWX");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Runs on the calling thread while the worker is blocked inside loginWX, because
        // answerLogin builds the WXEntryActivity that delivers the code.
        WeChatApp.answerLogin(RuntimeEnvironment.getApplication(), code);
        // Throws TimeoutException if loginWX has not returned within ten seconds.
        return login.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WeChatApp.install(app);
        MainActivity activity = open();
        System.out.println("page: " + shadowOf(webView(activity)).getLastLoadedUrl());
        // ShadowLog holds every log line of this run, so these are the lines left by the update
        // check that open() waited for.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("HttpUtils") || item.tag.equals("UpdateUtils") || item.tag.equals("MainActivity")) {
                System.out.println("update check: " + item.msg);
            }
        }
        // Names are split on spaces or commas, so "-Dzbz=contactWX, StartHappyVibrate" gives
        // contactWX and StartHappyVibrate. A missing property splits to one empty string, and a
        // leading separator also gives an empty first name; both are skipped below.
        for (String name : System.getProperty("zbz", "").split("[ ,]+")) {
            if (name.isEmpty()) {
                continue;
            }
            // Without -Dwechat.code the code is null, which WeChatApp answers as a cancelled
            // login.
            Object result = name.equals("loginWX") ? loginWX(activity, System.getProperty("wechat.code")) : call(activity, name);
            // A void method, or one that returns null, prints only its name.
            System.out.println("zbz." + name + "()" + (result == null ? "" : " returned " + result));
            if (name.equals("contactWX")) {
                System.out.println("  WeChat opened the customer-service chat for " + Arrays.toString(WeChatApp.customerServiceChat));
            } else if (name.endsWith("Vibrate")) {
                // This is the pattern of the most recent vibrate call on the system vibrator.
                System.out.println("  vibrated " + Arrays.toString(shadowOf(app.getSystemService(Vibrator.class)).getPattern()));
            } else if (name.startsWith("Input")) {
                // The web view fills this EditorInfo exactly as it would for a real keyboard, so
                // inputType shows the mode the last Input call set.
                EditorInfo info = new EditorInfo();
                webView(activity).onCreateInputConnection(info);
                System.out.println("  keyboard input type 0x" + Integer.toHexString(info.inputType));
            }
        }
    }
}

/*
 * Tests the update flow against a local UpdateServer listening on the port of update_url. Each
 * test publishes a version file and opens the activity. It then checks what reached Robolectric's
 * DownloadManager, sends the completion broadcast itself, and looks for the installer intent or a
 * toast. HttpUtils.SendHttp is also tested on its own: the form encoding, the empty object it
 * returns for non-JSON or missing answers, and sha1.
 */
package com.bravalix.beidiandanci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.bravalix.beidiandanci.acord.HttpUtils;
import com.bravalix.beidiandanci.acord.UpdateUtils;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import example.StartApp;
import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The server's port, the version file's path and the APK's host all come from this one
     * resource, so the app and the tests always point at the same server.
     */
    private final Uri updateUrl = Uri.parse(app.getString(R.string.update_url));
    private final String apkUrl = "http://" + updateUrl.getAuthority() + "/app.apk";
    private File folder;
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        folder = temporaryFolder.newFolder();
        // The folder becomes the server's root, and publish writes files under the same path the
        // app requests.
        server = UpdateServer.start(folder, updateUrl.getPort());
        // FileProvider keeps the roots of an earlier test's files dir
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // Clearing the map makes the next getUriForFile build its roots again from this test's
        // application.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void publish(String path, String body) throws Exception {
        // A path starting with "/" such as updateUrl.getPath() still resolves inside the folder,
        // the same way UpdateServer resolves request paths.
        Files.write(new File(folder, path).toPath(), body.getBytes(StandardCharsets.UTF_8));
    }

    private void publishVersion(int versionCode) throws Exception {
        publish(updateUrl.getPath(), "{\"new_version_code\": " + versionCode + ", \"apk_url\": \"" + apkUrl + "\"}");
    }

    private DownloadManager downloadManager() {
        return app.getSystemService(DownloadManager.class);
    }

    /** The one download the app enqueued. */
    private ShadowDownloadManager.ShadowRequest download() {
        // An empty Query lists every download, and the test requires exactly one.
        Cursor cursor = downloadManager().query(new DownloadManager.Query());
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
        // The id from the cursor finds the Request, and the shadow of that Request gives access to
        // its URI, destination, status and sizes.
        return shadowOf(shadowOf(downloadManager()).getRequest(id));
    }

    private void finish(ShadowDownloadManager.ShadowRequest request, int status) {
        request.setStatus(status);
        // The status must be set before the broadcast, because the receiver reads it when handling
        // ACTION_DOWNLOAD_COMPLETE. Idling the main looper then runs that receiver.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, request.getId()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertInstallerOpened(MainActivity activity) {
        // The installer must get a FileProvider content URI under the app's authority, the APK
        // MIME type and read permission. A plain file URI is not enough for it.
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.bravalix.beidiandanci.fileprovider", install.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void aNewerVersionIsDownloadedThenInstalled() throws Exception {
        // Version 2 must be above the installed version code, or no download starts.
        publishVersion(2);
        MainActivity activity = StartApp.open();
        ShadowDownloadManager.ShadowRequest request = download();
        assertEquals(Uri.parse(apkUrl), request.getUri());
        // The APK is saved in the app's external Downloads directory under the name
        // app_<code>.apk, here app_2.apk.
        File apk = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "app_2.apk");
        assertEquals(Uri.fromFile(apk), request.getDestination());

        finish(request, DownloadManager.STATUS_SUCCESSFUL);
        assertInstallerOpened(activity);
    }

    @Test
    public void aVersionNotNewerStartsNoDownload() throws Exception {
        assertEquals("1.0", UpdateUtils.getVersionName(app));
        int current = UpdateUtils.getVersionCode(app);
        publishVersion(current);
        StartApp.open();
        // The log line shows that update received the published code and URL, but a code equal to
        // the installed one leads to no download.
        assertTrue(ShadowLog.getLogsForTag(UpdateUtils.TAG).stream().anyMatch(item -> item.msg.equals("update:" + current + "," + apkUrl)));
        assertEquals(0, downloadManager().query(new DownloadManager.Query()).getCount());
    }

    @Test
    public void anUpdateWithNoListenerSetDoesNotCrash() throws Exception {
        // open() runs the app's own check first, so this test adds two more UpdateUtils that have
        // no listener.
        MainActivity activity = StartApp.open();
        UpdateUtils updateUtils = new UpdateUtils();
        updateUtils.init(activity, "com.bravalix.beidiandanci.fileprovider");
        updateUtils.update(activity, 2, apkUrl);
        updateUtils.update(activity, -1, "");
        // A second class with the same simple name lives in this package, and it must handle the
        // same calls. Both get -1 and "", the values MainActivity passes when the server gives no
        // answer.
        com.bravalix.beidiandanci.UpdateUtils other = new com.bravalix.beidiandanci.UpdateUtils();
        other.init(activity, "com.bravalix.beidiandanci.fileprovider");
        other.update(activity, 2, apkUrl);
        other.update(activity, -1, "");
    }

    @Test
    public void anAlreadyDownloadedVersionIsInstalledAtOnce() throws Exception {
        File apk = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "app_2.apk");
        // The file holds only one byte; only its existence and the stored code matter to this
        // test.
        Files.write(apk.toPath(), new byte[]{1});
        // A stored downloadCode of 2 that matches the published version, together with an existing
        // downloadPath, makes update open the installer directly, with nothing enqueued.
        app.getSharedPreferences("UpdateUtils", Context.MODE_PRIVATE).edit()
                .putInt("downloadCode", 2).putString("downloadPath", apk.getAbsolutePath()).commit();
        publishVersion(2);
        MainActivity activity = StartApp.open();
        assertEquals(0, downloadManager().query(new DownloadManager.Query()).getCount());
        assertInstallerOpened(activity);
    }

    @Test
    public void aFailedDownloadIsShown() throws Exception {
        publishVersion(2);
        MainActivity activity = StartApp.open();
        finish(download(), DownloadManager.STATUS_FAILED);
        // A failed download shows the toast "下载失败" and starts no installer.
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Robolectric's download cursor has no getDouble, which UpdateUtils reads the bytes with: hand a full cursor. */
    @Implements(DownloadManager.class)
    public static class ShadowDownloadManagerWithFullCursor extends ShadowDownloadManager {
        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            // The default shadow's cursor is read here only through getInt and getLong, which it
            // supports.
            Cursor cursor = super.query(query);
            String[] sizes = {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR,
                    DownloadManager.COLUMN_TOTAL_SIZE_BYTES};
            // The columns are status, id, bytes so far and total size. MatrixCursor stores the
            // Long values, and its getDouble converts them, so UpdateUtils can read the sizes.
            MatrixCursor full = new MatrixCursor(new String[]{DownloadManager.COLUMN_STATUS, sizes[0], sizes[1], sizes[2]});
            // The cursor starts before the first row, so moveToNext visits every row, including
            // the first.
            while (cursor.moveToNext()) {
                full.addRow(new Object[]{cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)),
                        cursor.getLong(cursor.getColumnIndex(sizes[0])), cursor.getLong(cursor.getColumnIndex(sizes[1])),
                        cursor.getLong(cursor.getColumnIndex(sizes[2]))});
            }
            return full;
        }
    }

    @Test
    @Config(shadows = ShadowDownloadManagerWithFullCursor.class)
    public void progressFollowsARunningDownload() throws Exception {
        publishVersion(2);
        MainActivity activity = StartApp.open();
        ShadowDownloadManager.ShadowRequest request = download();
        request.setStatus(DownloadManager.STATUS_RUNNING);
        request.setTotalSize(3);
        request.setBytesSoFar(1);
        // Calls checkStatus directly instead of waiting, so each change of sizes is read right
        // away.
        activity.updateUtils.checkStatus();
        // 1 of 3 bytes gives 33.333…%, which is expected as the text "33.33%" and as bar value 33.
        // Below, 3 of 3 gives "100.0%", and the download counts as finished.
        assertEquals("33.33%", activity.updateUtils.getDownloadPercent());
        assertEquals(33, activity.updateUtils.getDownloadProgressBar());
        assertEquals(false, activity.updateUtils.getDownloadFinish());
        request.setBytesSoFar(3);
        activity.updateUtils.checkStatus();
        assertEquals("100.0%", activity.updateUtils.getDownloadPercent());
        assertEquals(true, activity.updateUtils.getDownloadFinish());
    }

    @Test
    public void withTheServerDownNothingIsDownloaded() throws Exception {
        publishVersion(2);
        // With the server stopped before open, the check gets no answer, so nothing is enqueued
        // and SendHttp gives an empty JSONObject.
        server.stop(0);
        StartApp.open();
        assertEquals(0, downloadManager().query(new DownloadManager.Query()).getCount());
        assertEquals(0, new HttpUtils().SendHttp(updateUrl.toString(), null).length());
    }

    @Test
    public void sendHttpPostsTheFormAndReturnsTheJsonAnswer() throws Exception {
        // Port 0 lets the system pick a free port. The handler echoes the request body and its
        // Content-Type back as JSON.
        HttpServer echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        echo.createContext("/", exchange -> {
            byte[] answer = ("{\"form\": \"" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                    + "\", \"type\": \"" + exchange.getRequestHeaders().getFirst("Content-Type") + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        echo.start();
        try {
            // A LinkedHashMap keeps insertion order, which the exact string compare below depends
            // on.
            Map<String, Object> form = new LinkedHashMap<>();
            form.put("word", "苹果 apple");
            form.put("level", 2);
            JSONObject json = new HttpUtils().SendHttp("http://127.0.0.1:" + echo.getAddress().getPort() + "/api", form);
            // The UTF-8 bytes of 苹果 are percent-encoded, the space becomes "+", the Integer 2 is
            // written as "2", and the fields are joined with "&" in map order.
            assertEquals("word=%E8%8B%B9%E6%9E%9C+apple&level=2", json.getString("form"));
            assertEquals("application/x-www-form-urlencoded", json.getString("type"));
        } finally {
            echo.stop(0);
        }
    }

    @Test
    public void answersThatAreNoJsonObjectGiveAnEmptyOne() throws Exception {
        publish("page.html", "<html></html>");
        String base = "http://" + updateUrl.getAuthority();
        // An HTML body and a 404 both give an empty object, not null or an exception.
        assertEquals(0, new HttpUtils().SendHttp(base + "/page.html", null).length());
        assertEquals(0, new HttpUtils().SendHttp(base + "/missing.json", null).length());
    }

    @Test
    public void sha1IsTheLowercaseHexDigest() {
        // sha1 returns 40 lowercase hex digits, with no separators.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", HttpUtils.sha1("abc"));
    }
}

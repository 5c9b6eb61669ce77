/*
 * Checks a version code from the caller against the installed one, downloads the newer APK with
 * the system DownloadManager into the app's external Downloads folder, then opens the package
 * installer. init must run first: it reads the installed version code and restores the last
 * finished download (code, path, URL) from SharedPreferences. update decides whether to download
 * or only notify the listener, and downloadApk enqueues the request and registers a completion
 * receiver. On completion checkStatus saves the download info and either installs or reports the
 * path through OnUpdateListener. installAPK clears the saved info before starting the installer.
 */
package com.bravalix.beidiandanci;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

public class UpdateUtils {
    /**
     * 设置自动下载
     */
    public boolean autoDownload = true;
    /**
     * 下载完成后自动安装
     */
    public boolean autoInstall = true;

    public static final String TAG = "UpdateUtils";
    private static final String SHARED_PREFERENCES = "UpdateUtils";

    /**
     * Filled with the new version code, so version 7 is saved as app_7.apk.
     */
    private static final String APP_FILE_NAME_FORMATOR = "app_%s.apk";
    private DownloadManager downloadManager;
    /**
     * Id returned by enqueue; checkStatus queries only this id, and it stays 0 until a download
     * has been enqueued.
     */
    private long downloadId;
    private Activity activity;
    private Context mContext;
    private String fileProviderAuthority;
    /**
     * -1 marks that init has not run yet, and update refuses to continue in that case.
     */
    private int currentVersionCode = -1;
    private String downloadPath = "";
    private String downloadURL = "";
    /**
     * -1 means no finished download is recorded, so downloadApk never reuses a file.
     */
    private int downloadCode = -1;
    private double downloadPercent = 0;
    private int new_version_code;
    private String apk_url;
    private String title;
    private String content;
    private String apk_md5;
    private OnUpdateListener onUpdateListener;
    /**
     * Destination of the download in progress; it is copied into downloadPath only on success, so
     * a partial file is never taken as finished.
     */
    private String pathstr;


    public UpdateUtils() {
    }


    public void init(Activity context, String authority) {
        activity = context;
        fileProviderAuthority = authority;

        currentVersionCode = getVersionCode(activity);
        Log.d(TAG, "currentVersionCode:" + currentVersionCode);

        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);

        // Missing keys keep the defaults (empty strings and -1), which makes the reuse check in
        // downloadApk fail.
        if (sp.contains("downloadPath")) {
            downloadPath = sp.getString("downloadPath", "");
            Log.d(TAG, "downloadPath:" + downloadPath);
        }
        if (sp.contains("downloadURL")) {
            downloadURL = sp.getString("downloadURL", "");
            Log.d(TAG, "downloadURL:" + downloadURL);
        }
        if (sp.contains("downloadCode")) {
            downloadCode = sp.getInt("downloadCode", -1);
            Log.d(TAG, "downloadCode:" + downloadCode);
        }
    }

    /**
     * 获取版本号
     */
    public static int getVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }


    /**
     * 获取版本号versionName
     */
    public static String getVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 检查更新
     */
    public void update(Activity context, int version_code, String apk_url) {
        Log.d(TAG, "update:" + version_code + "," + apk_url);
        if (currentVersionCode < 0) {
            if (onUpdateListener != null) onUpdateListener.onUpdate(false, false, "请在checkUpdate前先调用init");
            return;
        }
        if (context == null) {
            if (onUpdateListener != null) onUpdateListener.onUpdate(false, false, "请不要跨页面调用");
            return;
        }
        if (version_code < 0) {
            if (onUpdateListener != null) onUpdateListener.onUpdate(true, false, "");
            return;
        }
        if (apk_url == null || apk_url.length() == 0) {
            if (onUpdateListener != null) onUpdateListener.onUpdate(true, false, "");
            return;
        }

        // Replaces the activity from init, so saveDownloadInfo later uses this one.
        this.activity = context;

        this.apk_url = apk_url;
        this.new_version_code = version_code;

        if (currentVersionCode < new_version_code) {
            //判断是否绑定监听
            if (onUpdateListener != null) {
                if (autoDownload) {
                    downloadApk(context);
                } else {
                    onUpdateListener.onUpdate(true, true, null);
                }
            }
        } else if (onUpdateListener != null) {
            onUpdateListener.onUpdate(true, false, "");
        }
    }

    public void setOnUpdateListener(OnUpdateListener listener) {
        this.onUpdateListener = listener;
    }

    /**
     * 下载APK
     */
    public void downloadApk(Activity context) {
        Log.d(TAG, "downloadApk:" + new_version_code + "," + apk_url);
        this.mContext = context;

        String fileName = String.format(APP_FILE_NAME_FORMATOR, new_version_code);
        File destFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName);
        // Reuses a file only when the saved code and path both match this version, e.g. saved code
        // 7 with path .../app_7.apk, and the file still exists.
        if (new_version_code == downloadCode && destFile.getAbsolutePath().equals(downloadPath)) {
            if (destFile.exists()) {
                if (autoInstall) {
                    installAPK();
                } else {
                    if (onUpdateListener != null) {
                        onUpdateListener.downloaded(true, downloadPath);
                    }
                }
                return;
            }
        }
        // Any other file at the destination name is deleted before the request targets that same
        // name.
        if (destFile.exists()) {
            DeleteLocalFile(destFile.getAbsolutePath());

        }
        pathstr = destFile.getAbsolutePath();
        Uri uri = Uri.parse(apk_url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        //设置下载网络
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        //设置漫游状态下是否可以下载
        request.setAllowedOverRoaming(true);
        //设置文件类型
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        // Derived from the URL's extension; getMimeTypeFromExtension returns null for an extension
        // it does not know.
        String mimeString = mimeTypeMap.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(apk_url));
        request.setMimeType(mimeString);

        //设置通知栏
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        //在通知栏中显示
        request.setTitle("正在下载");
        request.setVisibleInDownloadsUi(true);
        // Same directory and file name as destFile, so pathstr matches where the download is
        // written.
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName);
        if (downloadManager == null) {
            downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        }
        if (downloadManager != null) {
            //将下载任务加入下载队列，否则不会进行下载
            //enqueue是非阻塞式的; 会开启一个后台线程来处理文件下载
            //download manager还可以处理http连接的错误和重定向，所以不用担心由谁来处理这些东西的问题。
            downloadId = downloadManager.enqueue(request);
        }

        //注册广播接收者，监听下载状态
        mContext.registerReceiver(receiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }


    //广播监听下载的各个状态
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every ACTION_DOWNLOAD_COMPLETE broadcast leads here, and checkStatus then looks only
            // at the stored downloadId.
            checkStatus();
        }
    };

    //检查下载状态
    public void checkStatus() {
        // Uses downloadManager from downloadApk, so it must not be called before a download has
        // been enqueued.
        DownloadManager.Query query = new DownloadManager.Query();
        //通过下载的id查找
        query.setFilterById(downloadId);
        Cursor c = downloadManager.query(query);
        if (c.moveToFirst()) {
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            switch (status) {
                //正在下载
                case DownloadManager.STATUS_RUNNING:
                    int bytes_downloaded = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    int bytes_total = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    System.out.println("已下载");
                    System.out.println(bytes_downloaded);
                    System.out.println("全部");
                    System.out.println(bytes_total);
                    // Long arithmetic with integer division, e.g. 1500 of 4000 bytes gives 150000
                    // / 4000 = 37. The total is -1 while the size is unknown, which makes the
                    // percent negative, and the getters show that as 100.
                    downloadPercent = bytes_downloaded * 100L / bytes_total;
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    // Success commits this download as the reusable one and persists it before
                    // installing or reporting.
                    downloadPath = pathstr;
                    downloadURL = apk_url;
                    downloadCode = new_version_code;
                    downloadPercent = 100;
                    saveDownloadInfo();

                    if (autoInstall) {
                        installAPK();
                    } else {
                        //回调
                        if (onUpdateListener != null) {
                            onUpdateListener.downloaded(true, downloadPath);
                        }
                    }
                    c.close();
                    // The receiver registered in downloadApk is removed only on success or
                    // failure, so a running status keeps it registered.
                    mContext.unregisterReceiver(receiver);
                    break;
                case DownloadManager.STATUS_FAILED:
                    // Failure only shows a toast; the listener is not called.
                    Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show();
                    c.close();
                    mContext.unregisterReceiver(receiver);
                    break;
            }
        }
        c.close();
    }

    /**
     * commit writes synchronously, so the values are stored before installation starts.
     */
    private void saveDownloadInfo() {
        SharedPreferences sp = activity.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("downloadCode", downloadCode);
        editor.putString("downloadPath", downloadPath);
        editor.putString("downloadURL", downloadURL);
        editor.commit();
    }

    /**
     * 安装apk
     */
    public void installAPK() {
        // The saved info is cleared before the installer starts, so the next downloadApk downloads
        // again instead of reusing this file.
        String path = downloadPath;
        downloadPath = "";
        downloadURL = "";
        downloadCode = -1;
        saveDownloadInfo();

        installAPK(mContext, fileProviderAuthority, path);
    }

    /**
     * 安装apk
     */
    public static void installAPK(Context context, String authority, String path) {
        Log.d(TAG, "installAPK:" + path);
        //判断是否是安卓7.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            setPermission(path);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri contentUri = FileProvider.getUriForFile(context, authority, new File(path));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            context.startActivity(intent);
        } else {
            setPermission(path);
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
            context.startActivity(intent);
        }
    }

    /**
     * Makes the APK readable by all users; a false result is only logged.
     */
    private static void setPermission(String filePath) {
        try {
            File file = new File(filePath);
            if (!file.setReadable(true, false)) {
                Log.w(TAG, "setReadable failed:" + filePath);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }


    /**
     * 删除硬盘中的文件
     */
    public static boolean DeleteLocalFile(String filePath) {
        try {
            File file = new File(filePath);
            if (!file.exists())
                return false;
            if (file.isFile()) {
                return file.delete();
            }
        } catch (Exception e) {
        }
        return false;
    }


    /**
     * onUpdate reports the outcome of update. downloaded is called with the file path when
     * autoInstall is off, either after a download or when a matching file is reused.
     */
    public interface OnUpdateListener {
        void onUpdate(boolean success, boolean hasNew, String message);

        void downloaded(boolean success, String path);
    }

    /**
     * A negative value is stored as 100 first, so 37.0 gives "37.0%" and -1 gives "100.0%".
     */
    public String getDownloadPercent() {
        if (downloadPercent < 0) downloadPercent = 100;
        return String.valueOf(downloadPercent) + "%";
    }

    /**
     * Same clamp as getDownloadPercent, with the fraction dropped for a progress bar.
     */
    public int getDownloadProgressBar() {
        if (downloadPercent < 0) downloadPercent = 100;
        return (int) downloadPercent;
    }
}

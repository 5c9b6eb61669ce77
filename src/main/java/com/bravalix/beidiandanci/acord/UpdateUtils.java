/*
 * Checks the installed version code against a newer one, downloads the APK through the system
 * DownloadManager, and installs it. Call init first: it reads the current version code and
 * restores the last finished download from SharedPreferences. Then update decides whether to
 * download, downloadApk enqueues the file and registers a receiver, and checkStatus, run on
 * completion, records the result and installs or notifies the listener. The download path, URL and
 * code are kept both in fields and in preferences, so a finished but uninstalled APK is reused
 * rather than downloaded again.
 */
package com.bravalix.beidiandanci.acord;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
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
import java.math.BigDecimal;

public class UpdateUtils {
    public static final String TAG = "UpdateUtils";
    //DownloadManager
    private DownloadManager downloadManager;
    /**
     * Set by downloadApk; checkStatus queries only this id, so completion broadcasts for other
     * downloads change nothing.
     */
    private long downloadId;			//下载项目的ID。

    private static final String APP_FILE_NAME_FORMATOR="app_%s.apk";

    private Context mContext;

    private OnUpdateListener onUpdateListener;

    private String apk_url;
    private String title;
    private String content;
    private String apk_md5;
    private int new_version_code;
    private Activity activity;
    private String fileProviderAuthority;

    /**
     * With autoDownload off, update only reports a new version; with autoInstall off, a finished
     * download is passed to downloaded instead of installed.
     */
    public boolean autoDownload=true;
    public boolean autoInstall=true;

    /**
     * Stays -1 until init; update uses a negative value to detect that init was not called, since
     * getVersionCode gives 0 or more.
     */
    private   int currentVersionCode = -1;



    private static final String SHARED_PREFERENCES = "UpdateUtils";

    private String downloadPath = "";
    private String downloadURL = "";
    /**
     * -1 means no finished download is recorded.
     */
    private int downloadCode = -1;
    private double downloadPercent = 0;

    public void init(Activity activity, String fileProviderAuthority) {
        this.activity = activity;
        this.fileProviderAuthority = fileProviderAuthority;
        // Must come before update, which rejects a negative code.
        currentVersionCode = getVersionCode(activity);
        Log.d(TAG,"currentVersionCode:"+currentVersionCode);

        SharedPreferences pre = activity.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);

        if(pre.contains("downloadPath")) {
            downloadPath = pre.getString("downloadPath","");
            Log.d(TAG,"downloadPath:"+downloadPath);
        }
        if(pre.contains("downloadURL")) {
            downloadURL = pre.getString("downloadURL","");
            Log.d(TAG,"downloadURL:"+downloadURL);
        }
        if(pre.contains("downloadCode")) {
            downloadCode = pre.getInt("downloadCode",-1);
            Log.d(TAG,"downloadCode:"+downloadCode);
        }
    }

    public static int getVersionCode(Context context){
        int verCode=0;
        try {
            verCode = context.getPackageManager().
                    getPackageInfo(context.getPackageName(),0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return verCode;
    }

    public static String getVersionName(Context context){
        String verName="";
        try{
            verName = context.getPackageManager().
                    getPackageInfo(context.getPackageName(),0).versionName;
        }catch(Exception e){
            e.printStackTrace();
        }
        return verName;
    }

    /**
     * Checks run in order and report through onUpdate(check_ok, is_new_version, message): init
     * missing or activity null gives check_ok false; a negative code or empty URL gives "no new
     * version". A newer version does nothing at all without a listener, even when autoDownload is
     * on.
     */
    public void update(Activity activity, int new_version_code,String apk_url){
        Log.d(TAG,"update:"+new_version_code+","+apk_url);
        if(currentVersionCode<0){
            if(onUpdateListener!=null) onUpdateListener.onUpdate(false,false,"请在checkUpdate前先调用init");
        }else if(activity==null){
            if(onUpdateListener!=null) onUpdateListener.onUpdate(false,false,"请不要跨页面调用");
        }else if(new_version_code<0){
            if(onUpdateListener!=null) onUpdateListener.onUpdate(true,false,"");
        }else if(apk_url==null||apk_url.length()==0) {
            if(onUpdateListener!=null) onUpdateListener.onUpdate(true,false,"");
        }else {
            this.activity=activity;
            this.apk_url=apk_url;
            this.new_version_code=new_version_code;
            if (currentVersionCode < new_version_code) {
                if (onUpdateListener != null) {
                    if(autoDownload)
                    {
                        downloadApk(activity);
                    }
                    else
                    {
                        onUpdateListener.onUpdate(true,true,null);
                    }
                }
            } else if (onUpdateListener != null) {
                onUpdateListener.onUpdate(true,false,"");
            }
        }
    }

    public interface OnUpdateListener {
        /**
         * is_new_version 是否有新版本
         */
        public void onUpdate(boolean check_ok,boolean is_new_version,String error_message);
        public void downloaded(boolean ok ,String filename);
    }

    public void setOnUpdateListener(OnUpdateListener listener){
        this.onUpdateListener = listener;
    }

    /**
     * The file name holds the target version, so version 12 becomes app_12.apk in the app's
     * external Downloads folder.
     */
    public void downloadApk(Activity context) {
        Log.d(TAG,"downloadApk:"+new_version_code+","+apk_url);
        mContext = context;
        String newFileName = String.format(APP_FILE_NAME_FORMATOR, new_version_code);
        File external = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);

        File file = new File(external, newFileName);
        // A download is reused only when the persisted code, the path and the file on disk all
        // match; otherwise any leftover file of that name is deleted so DownloadManager can write
        // it again.
        if(new_version_code==downloadCode&&file.getAbsolutePath().equals(downloadPath)&&file.exists())
        {
            if(autoInstall)
            {
                installAPK();
            }
            else {
                if(onUpdateListener!=null)
                {
                    onUpdateListener.downloaded(true,downloadPath);
                }
            }
            return;
        }
        if (file.exists()) {
            DeleteLocalFile(file.getAbsolutePath());//删除原有的o文件。
        }
        // Kept until success, when checkStatus copies it into downloadPath.
        pathstr = file.getAbsolutePath();

        Uri uri = Uri.parse(apk_url);

        DownloadManager.Request request = new DownloadManager.Request(uri);
        // 设置允许使用的网络类型，这里是移动网络和wifi都可以
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        request.setAllowedOverRoaming(true);
        // 设置下载文件的MIME类型
        request.setMimeType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(apk_url)));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // 设置显示名字
        request.setTitle("正在下载");
        request.setVisibleInDownloadsUi(true);
        // 设置下载的路径
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, newFileName);
        if (downloadManager == null) {
            downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        }

        if(downloadManager!=null){
            downloadId = downloadManager.enqueue(request);
        }
        // The receiver stays registered until checkStatus sees success or failure.
        mContext.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }
    private String pathstr;
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkStatus();
        }
    };

    /**
     * The completion broadcast lands here, but the method is public, so it can also be polled
     * while the download runs, which is the only way the RUNNING branch is reached.
     */
    public void checkStatus(){
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor c = downloadManager.query(query);
        if(c.moveToFirst()) {
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            switch(status) {
                case DownloadManager.STATUS_RUNNING:
                    double bytes_downloaded = c.getDouble(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    int bytes_total = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    System.out.println("已下载");
                    System.out.println(bytes_downloaded);
                    System.out.println("全部");
                    System.out.println(bytes_total);
                    // bytes_downloaded is a double, so this is floating-point division: 1 of 3
                    // bytes gives 33.333…, rounded HALF_UP to 33.33. A total reported as -1 gives
                    // a negative value, which the getters below treat as 100.
                    downloadPercent = bytes_downloaded*100/bytes_total;
                    BigDecimal b = new BigDecimal(downloadPercent);
                    downloadPercent = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    break;
                case DownloadManager.STATUS_SUCCESSFUL: //下载完毕
                    downloadPath = pathstr;
                    downloadURL = apk_url;
                    downloadCode = new_version_code;
                    downloadPercent = 100;
                    // Persisted before installing, so the APK can be found again after a restart
                    // if it is not installed now.
                    saveDownloadInfo();
                    if(autoInstall)
                    {
                        installAPK();
                    }
                    else {
                        if(onUpdateListener!=null)
                           onUpdateListener.downloaded(true,downloadPath);
                    }
                    c.close();
                    mContext.unregisterReceiver(receiver);
                    break;
                case DownloadManager.STATUS_FAILED: //下载失败
                    Toast.makeText(mContext,"下载失败",Toast.LENGTH_SHORT).show();
                    c.close();
                    mContext.unregisterReceiver(receiver);	//在失败后要逆注册。
                    break;
            }
        }
        c.close();
    }
    private void saveDownloadInfo()
    {
        // Uses the activity set by init or update; commit writes synchronously.
        SharedPreferences pre = activity.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pre.edit();
        edit.putInt("downloadCode",downloadCode);
        edit.putString("downloadPath",downloadPath);
        edit.putString("downloadURL",downloadURL);
        edit.commit();
    }
    //自动安装apk部分
    public void installAPK() {
        // The record is cleared before installing, so a later downloadApk for the same version
        // will download again. This overload uses mContext, which only downloadApk sets.
        String path = downloadPath;
        downloadPath = "";
        downloadURL = "";
        downloadCode = -1;
        saveDownloadInfo();
        installAPK(mContext,fileProviderAuthority,path);
    }
    /**
     * FilePath is passed to both chmod and the intent; the intent is started with NEW_TASK so a
     * non-activity context can launch the installer.
     */
    public static void installAPK(Context context, String fileProviderAuthority,String FilePath) {
        Log.d(TAG,"installAPK:"+FilePath);
        setPermission(FilePath);
        //安装
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        //判断是否是7.0及以上，如果是则使用FileProvider的方式并授予临时读取权限；
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            // getUriForFile的第二个参数为清单文件中provider的authorities
            Uri uri = FileProvider.getUriForFile(context, fileProviderAuthority, new File(FilePath));
            // 授予FileProvide临时读取权限
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // 设置intent的数据和打开类型，授予临时读取权限
            install.setDataAndType(uri, "application/vnd.android.package-archive");
        } else {
            install.setDataAndType(Uri.fromFile(new File(FilePath)),
                    "application/vnd.android.package-archive");
        }
        context.startActivity(install);
    }
    private static void setPermission(String filePath) {
        // exec does not wait for the process, and failure is only printed, so installation goes
        // ahead either way.
        String command = "chmod 777 " + filePath;
        Runtime runtime = Runtime.getRuntime();
        try {
            runtime.exec(command);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //删除文件部分
    public static boolean DeleteLocalFile(String filePath)
    {
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                return false;
            }else {
                if (file.isFile()) {
                    return file.delete();
                }
            }
        } catch (Exception e) {
        }
        return false;
    }
    /**
     * The value is formatted with String.valueOf(double), so 33.33 gives "33.33%" and 100 gives
     * "100.0%".
     */
    public String getDownloadPercent(){
        //负值按百分之百处理
        if(downloadPercent<0)
        {
            downloadPercent=100;
        }
        return String.valueOf(downloadPercent)+"%";
    }
    /**
     * Truncates toward zero: 99.99 gives 99.
     */
    public int getDownloadProgressBar(){
        //负值按百分之百处理
        if(downloadPercent<0)
        {
            downloadPercent=100;
        }
        return (int) downloadPercent;
    }
    /**
     * Does not normalize negatives itself, so a negative percent reads as unfinished until one of
     * the getters above sets it to 100.
     */
    public Boolean getDownloadFinish(){
        if(downloadPercent>=100) {
            return true;
        }
        return false;
    }
}

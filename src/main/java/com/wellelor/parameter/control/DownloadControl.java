/*
 * Starts a system DownloadManager download of the update APK as soon as it is constructed. The
 * file goes into the BaoYi folder of public external storage, under a name built from the app
 * name, the version code and the current time. Both that name and the returned download id are
 * stored in the shared preferences file, replacing any earlier ones, so that UpdateDialogActivity
 * can later find and check the file.
 */
package com.wellelor.parameter.control;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.wellelor.parameter.ParamsManager;
import com.wellelor.parameter.bean.VersionBean;

public class DownloadControl {
    public static final String DOWNLOAD_ID = "download_id";//下载任务id
    public static final String DOWNLOAD_FILES = "BaoYi";
    private Context context;
    private VersionBean versionBean;

    public DownloadControl(Context context, VersionBean versionBean) {
        this.context = context;
        this.versionBean = versionBean;
        init();
    }

    private void init() {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(versionBean.getUrl());
        DownloadManager.Request request = new DownloadManager.Request(uri);
        // For example, app name App, code 5 and a clock value of 123456 give App_5_123456.apk; the
        // time part keeps repeated downloads of one version from sharing a name.
        String apkName = apkNamePrefix(versionBean)+System.currentTimeMillis()+".apk";
        // The name is stored before the download is queued, so it is already in place by the time
        // the stored id points at this download.
        saveApkName(apkName);

        // This folder and name match the path UpdateDialogActivity builds from external storage,
        // DOWNLOAD_FILES and the stored name.
        request.setDestinationInExternalPublicDir(DOWNLOAD_FILES, apkName);
        //设置下载通知的描述
        request.setDescription(versionBean.getApp_name());
        //设置通知栏显示，下载完成后仍显示
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // 设置apk 文件类型
        request.setMimeType("application/vnd.android.package-archive");
        //让该下载项目可以被媒体扫描到
        request.allowScanningByMediaScanner();
        // 在系统下载列表中可见
        request.setVisibleInDownloadsUi(true);
        // 加入下载队列并保存下载id
        long id = downloadManager.enqueue(request);
        SharedPreferences preferences = context.getSharedPreferences(ParamsManager.PARAMS_FILE, Context.MODE_PRIVATE);
        // Only the latest download id is kept, and isDownloaded looks up this id to check the
        // download status.
        preferences.edit().putLong(DOWNLOAD_ID, id).commit();

    }
    /**
     * 下载文件名的开头：应用名和版本号，用来判断已下载的文件是哪个版本
     */
    public static String apkNamePrefix(VersionBean versionBean){
        return versionBean.getApp_name()+"_"+versionBean.getCode()+"_";
    }
    public void saveApkName(String apkName){
        // An empty name is ignored and the previously stored name remains.
        if (!TextUtils.isEmpty(apkName)){
            Log.i("ParamsLog","保存的文件名的 = " + apkName);
            SharedPreferences preferences = context.getSharedPreferences(ParamsManager.PARAMS_FILE, Context.MODE_PRIVATE);
            preferences.edit().putString("apk_name",apkName).commit();
        }

    }

}

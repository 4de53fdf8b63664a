/*
 * Screen without a title bar that shows an update prompt for the VersionBean passed under
 * UPDATE_KEY, and closes itself once the prompt is answered or dismissed. Confirming reuses an APK
 * already in the BaoYi folder of external storage, but only when the preferences show that the
 * recorded download finished and that its stored file name belongs to this version. Otherwise it
 * hands the version to DownloadControl for a new download.
 */
package com.wellelor.parameter;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.wellelor.parameter.bean.VersionBean;
import com.wellelor.parameter.control.DownloadControl;
import com.wellelor.parameter.dialog.GeneralDialog;
import com.wellelor.parameter.dialog.TextViewDialog;
import com.wellelor.parameter.util.SDCardUtils;
import com.wellelor.parameter.util.Util;

public class UpdateDialogActivity extends Activity {

    public static final String UPDATE_KEY = "update_info";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before any content is set, because window features cannot be requested once the
        // content exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        VersionBean version = (VersionBean) intent.getSerializableExtra(UPDATE_KEY);
        // Without a version there is nothing to show, so the activity ends at once.
        if (version != null) {
            showAlertDialog(version);
        } else {
            finish();
        }
    }

    public void showAlertDialog(final VersionBean version) {
        TextViewDialog dialog = new TextViewDialog(this, version.getApp_name(), version.getLog());
        // A failure to show is only logged; the button texts and listeners below are still set on
        // the dialog.
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        dialog.setConfirm("立刻升级");
        dialog.setCancel("稍后再说");
        dialog.setOnClickDialogListener(new GeneralDialog.OnClickDialogListener() {
            @Override
            public void onConfirm(View v) {
                // Both checks are needed: the file may exist from an older version, or the
                // recorded download may have succeeded while its file has since been removed.
                if (isDownloadApk() && isDownloaded(version)) {
                    Log.i("ParamsLog","已存在");
                    String apkPath = Environment.getExternalStorageDirectory() + "/" + DownloadControl.DOWNLOAD_FILES + "/" + getApkName();
                    Util.installApk(apkPath, UpdateDialogActivity.this);
                } else {
                    Log.i("ParamsLog","不存在");
                    new DownloadControl(UpdateDialogActivity.this, version);
                }
                // The activity finishes in either branch without waiting for the install or the
                // download.
                dofinish();
            }

            @Override
            public void onCancel(View v) {
                dofinish();
            }
        });
        // Tapping the background or pressing back also dismisses the dialog, and this listener
        // then ends the activity as well.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dofinish();
            }
        });
    }

    private void dofinish() {
        finish();
    }
    public String getApkName(){
        SharedPreferences preferences = getSharedPreferences(ParamsManager.PARAMS_FILE, MODE_PRIVATE);
        // Empty string when no download has been recorded.
        return preferences.getString("apk_name","");
    }
    /**
     * 判断文件是否还存在
     */
    public boolean isDownloadApk(){
        return SDCardUtils.isFileExistsInSDCard(Environment.getExternalStorageDirectory()+"/"+DownloadControl.DOWNLOAD_FILES,getApkName());
    }
    /**
     * 判断这个文件是否就是该版本，并且已经下载完成
     */
    public boolean isDownloaded(VersionBean version){
        // -1 stands for no recorded download. The status check passes only when the manager
        // returns a row for this id with STATUS_SUCCESSFUL.
        long id = getSharedPreferences(ParamsManager.PARAMS_FILE, MODE_PRIVATE).getLong(DownloadControl.DOWNLOAD_ID, -1);
        Cursor cursor = ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).query(new DownloadManager.Query().setFilterById(id));
        boolean successful = cursor.moveToFirst()
                && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
        cursor.close();
        // The prefix ends in an underscore, so for version code 5 a stored name such as
        // App_5_123456.apk matches App_5_, but a name made for code 50 does not.
        return successful && getApkName().startsWith(DownloadControl.apkNamePrefix(version));
    }
}

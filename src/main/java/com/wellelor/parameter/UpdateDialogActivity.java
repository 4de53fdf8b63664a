package com.wellelor.parameter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        VersionBean version = (VersionBean) intent.getSerializableExtra(UPDATE_KEY);
        if (version != null) {
            showAlertDialog(version);
        } else {
            finish();
        }
    }

    public void showAlertDialog(final VersionBean version) {
        TextViewDialog dialog = new TextViewDialog(this, version.getApp_name(), version.getLog());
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
                if (isDownloadApk()) {
                    Log.i("ParamsLog","已存在");
                    String apkPath = Environment.getExternalStorageDirectory() + "/" + DownloadControl.DOWNLOAD_FILES + "/" + getApkName();
                    Util.installApk(apkPath, UpdateDialogActivity.this);
                } else {
                    Log.i("ParamsLog","不存在");
                    new DownloadControl(UpdateDialogActivity.this, version);
                }
                dofinish();
            }

            @Override
            public void onCancel(View v) {
                dofinish();
            }
        });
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
        String apkName = preferences.getString("apk_name","");
        return apkName;
    }
    /**
     * 判断文件是否还存在
     */
    public boolean isDownloadApk(){
        return SDCardUtils.isFileExistsInSDCard(Environment.getExternalStorageDirectory()+"/BaoYi",getApkName());
    }
}

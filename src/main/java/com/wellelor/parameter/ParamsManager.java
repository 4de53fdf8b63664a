/*
 * Client for a remote parameter service. It builds request paths from the manifest key, the app's
 * version code and the stored config version, sends them with HttpUtils.doGetAsyn, and parses each
 * reply into a RequestBean. The reply's version part may launch UpdateDialogActivity and tells the
 * update listener whether an update exists. The config part is saved through ConfigControl and
 * then passed to the config-change listener as a name-to-value map. getLocalConfig reads what the
 * last save left in the shared preferences file, so it returns only values from an earlier
 * completed request.
 */
package com.wellelor.parameter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.wellelor.parameter.bean.ConfigBean;
import com.wellelor.parameter.bean.RequestBean;
import com.wellelor.parameter.bean.VersionBean;
import com.wellelor.parameter.control.ConfigControl;
import com.wellelor.parameter.listener.OnConfigChangeListener;
import com.wellelor.parameter.listener.OnUpdateListener;
import com.wellelor.parameter.util.HttpUtils;
import com.wellelor.parameter.util.ParserJsonUtils;
import com.wellelor.parameter.util.Util;

import java.util.HashMap;

public class ParamsManager {

    /**
     * Name of the shared preferences file; ConfigControl, DownloadControl and UpdateDialogActivity
     * all read and write their keys in this one file.
     */
    public static final String PARAMS_FILE = "params_mgr_config";
    public Context context;
    public ConfigControl configControl;
    private String url = null;
    private OnUpdateListener updateListener;
    private OnConfigChangeListener configChangeListener;

    public ParamsManager(Context context) {
        this.context = context;
        configControl = new ConfigControl(context);
        this.url = "https://paramserver.example/api/";
        // A missing key is only logged and the object is still built; later request paths then
        // carry the text null in the key's place.
        if (TextUtils.isEmpty(getAppKey(context))) {
            Log.i("ParamsLog", "baoyi_product_key是不是没有填写");
        }
    }

    /**
     * 获取app 升级信息以及配置信息
     */
    public void checkAllParameter() {
        StringBuilder url = new StringBuilder(this.url);
        // The path is check/key/versionCode/configVersion; for example, key abc, version code 12
        // and no saved config give check/abc/12/0 after the base address.
        url.append("check/").append(getAppKey(context)).append("/")
                .append(Util.getVerCode(context)).append("/")
                .append(configControl.getConfigVersion());
        HttpUtils.doGetAsyn(url.toString(), new HttpUtils.CallBack() {
            @Override
            public void onRequestComplete(String json) {
                // The reply goes straight to the parser. When a bean comes back, the update part
                // is handled before the config part, and each handler ignores a null part.
                RequestBean bean = ParserJsonUtils.fromJson(json, RequestBean.class);
                if (bean != null) {
                    handleUpdateRequest(bean.getVersion());
                    handleConfigRequest(bean.getConfig());
                }
            }
        });
    }

    /**
     * 只获取配置信息
     */
    public void checkConfigInfo() {
        StringBuilder url = new StringBuilder(this.url);
        // The stored config version is 0 until a config with a timestamp has been saved.
        url.append("config/").append(getAppKey(context)).append("/")
                .append(configControl.getConfigVersion());
        HttpUtils.doGetAsyn(url.toString(), new HttpUtils.CallBack() {
            @Override
            public void onRequestComplete(String json) {
                if (!TextUtils.isEmpty(json)) {
                    RequestBean bean = ParserJsonUtils.fromJson(json, RequestBean.class);
                    if (bean != null) {
                        handleConfigRequest(bean.getConfig());
                    }
                }
            }
        });
    }

    /**
     * 只获取升级信息
     */
    public void checkUpdate() {
        StringBuilder url = new StringBuilder(this.url);
        // Only the app's version code is sent; the config version is not part of this path.
        url.append("update/").append(getAppKey(context)).append("/")
                .append(Util.getVerCode(context));
        HttpUtils.doGetAsyn(url.toString(), new HttpUtils.CallBack() {
            @Override
            public void onRequestComplete(String json) {
                if (!TextUtils.isEmpty(json)) {
                    RequestBean bean = ParserJsonUtils.fromJson(json, RequestBean.class);
                    if (bean != null) {
                        handleUpdateRequest(bean.getVersion());
                    }
                }
            }
        });
    }

    /**
     * 获取在 Manifest 中定义的key
     */
    public String getAppKey(Context context) {
        try {
            // Reads the string meta-data entry baoyi_product_key from this package's manifest.
            // Null comes back when the application has no meta-data bundle, when that entry is
            // absent, or when the package lookup fails.
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = applicationInfo.metaData;
            return bundle == null ? null : bundle.getString("baoyi_product_key");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 从配置文件里面获取到所有的参数
     */
    public HashMap<String, Object> getLocalConfig() {
        if (configControl == null) {
            return new HashMap<String, Object>();
        } else {
            return configControl.getConfigMsg();
        }
    }

    /**
     * 根据key 获取配置文件中的值
     */
    public String getLocalConfig(String key) {
        // Values are stored as Object; an absent key or empty value becomes the empty string, so
        // this method never returns null.
        String getValue = (String) getLocalConfig().get(key);
        getValue = TextUtils.isEmpty(getValue) ? "" : getValue;
        return getValue;
    }

    /**
     * 升级检测回掉处理
     */
    private void handleUpdateRequest(VersionBean version) {
        // A null version part does nothing, and no listener call is made.
        if (version != null) {
            // An update is offered only when the remote code is strictly higher and a download URL
            // exists. For example, remote 5 against installed 4 opens the dialog, while 4 against
            // 4, or 5 with an empty URL, reports false.
            if (version.getCode() > Util.getVerCode(context) && !TextUtils.isEmpty(version.getUrl())) {
                if (updateListener != null) {
                    updateListener.update(true);
                }
                // FLAG_ACTIVITY_NEW_TASK lets the launch work from a non-Activity context. The
                // VersionBean travels as the UPDATE_KEY extra, which UpdateDialogActivity reads
                // back with getSerializableExtra.
                Intent intent = new Intent(context, UpdateDialogActivity.class);
                intent.putExtra(UpdateDialogActivity.UPDATE_KEY, version);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else {
                if (updateListener != null) {
                    updateListener.update(false);
                }
            }
        }
    }

    /**
     * 配置处理回掉处理
     */
    private void handleConfigRequest(ConfigBean config) {
        // A missing config part leaves the stored config and version untouched, so the branch of
        // save that resets storage on null is never reached from here.
        if (config == null) {
            return;
        }
        if (configControl != null) {
            // Saving first means the listener runs after the new values and timestamp are
            // committed, so getLocalConfig already returns the new values when it is notified.
            configControl.save(config);
            if (configChangeListener != null) {
                configChangeListener.ConfigChange(configControl.getConfigHash(config.getData()));
            }
        }
    }

    /**
     * 升级检查回掉设置，有升级就显示升级对话框，无升级就会调用这个回掉
     */
    public void setOnUpdateListener(OnUpdateListener updateListener) {
        // Only one listener is kept; a later call replaces it, and null stops the callbacks.
        this.updateListener = updateListener;
    }

    /**
     * 配置改变回掉设置
     */
    public void setOnConfigChangeListener(OnConfigChangeListener configChangeListener) {
        this.configChangeListener = configChangeListener;
    }
}

/*
 * Keeps the downloaded configuration in the shared preferences file: the parameter list as JSON
 * under config_msg, and its timestamp under timestamp. save writes both values. getConfigMsg
 * parses the JSON back into a name-to-value map. getConfigVersion supplies the timestamp that
 * ParamsManager sends with its config and combined requests.
 */
package com.wellelor.parameter.control;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.wellelor.parameter.ParamsManager;
import com.wellelor.parameter.bean.ConfigBean;
import com.wellelor.parameter.bean.ParamsBean;
import com.wellelor.parameter.util.ParserJsonUtils;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;

public class ConfigControl{

    public static final String CONFIG_VERSION = "timestamp";//配置信息版本号
    public static final String CONFIG_MSG = "config_msg";
    private SharedPreferences preferences;
    private Context context;
    public ConfigControl(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(ParamsManager.PARAMS_FILE, Context.MODE_PRIVATE);
    }

    public void save(ConfigBean config){
        if (config == null)  {
            // A null config resets storage to an empty string and version 0, so the next request
            // path carries version 0.
            saveConfigMsg("");
            saveConfigVersion(0);
        } else {
            saveConfigMsg(ParserJsonUtils.toJson(config.getData()));
            saveConfigVersion(config.getTimestamp());
        }
    }

    /**
     * 获取local配置信息
     */
    public HashMap<String, Object> getConfigMsg() {
        HashMap<String, Object> map = new HashMap<>();
        String configJson = preferences.getString(CONFIG_MSG, "");
        Log.i("ParamsLog","configJson = " + configJson);
        // An empty stored string, or a parse that returns null, both yield an empty map.
        if (!TextUtils.isEmpty(configJson)) {
            ArrayList<ParamsBean> paramsBeanArrayList = ParserJsonUtils.fromJson(configJson,new TypeToken<ArrayList<ParamsBean>>(){});
            if (paramsBeanArrayList != null) {
                map = getConfigHash(paramsBeanArrayList);
            }
        }
        return map;
    }
    public HashMap<String, Object> getConfigHash(ArrayList<ParamsBean> datas) {
        // When two entries share a name, the later one in the list wins, because put replaces the
        // earlier value.
        HashMap<String, Object> map = new HashMap<>();
        int size = datas.size();
        for (int i = 0; i < size; i++) {
            ParamsBean temp = datas.get(i);
            map.put(temp.getName(), temp.getValue());
        }
        return map;
    }

    /**
     * 初始化配置信息
     */
    public void initConfigMsg(){
        // Clears the whole preferences file, not just the config keys; that file also holds the
        // download id and APK name written by DownloadControl.
        preferences.edit().clear().commit();
    }

    /**
     * 保存配置信息
     */
    public void saveConfigMsg(String configMsg){
        Log.i("ParamsLog","保存 = " + configMsg);
        // commit writes synchronously, so a read right after this call sees the new value.
        preferences.edit().putString(CONFIG_MSG,configMsg).commit();
    }

    /**
     * 获取配置版本号
     */
    public long getConfigVersion(){
        // Returns 0 when no version was ever saved.
        return preferences.getLong(CONFIG_VERSION,0);
    }

    /**
     * 保存配置信息的版本号
     */
    public void saveConfigVersion(long version){
        preferences.edit().putLong(CONFIG_VERSION,version).commit();
    }


}

/*
 * Holds a config payload: a long timestamp and a list of ParamsBean entries, both filled by Gson
 * reflection.
 */
package com.wellelor.parameter.bean;

import java.util.ArrayList;

/**
 * 配置信息及其版本号
 */
public class ConfigBean {
    private long timestamp;
    private ArrayList<ParamsBean> data;

    public long getTimestamp() {
        return timestamp;
    }

    public ArrayList<ParamsBean> getData() {
        return data;
    }
}

/*
 * Gson fills these fields from JSON keys of the same names, such as app_name; implementing
 * Serializable lets ObjectOutputStream write it.
 */
package com.wellelor.parameter.bean;

import java.io.Serializable;

/**
 * 服务器上的最新版本
 */
public class VersionBean implements Serializable {
    private int code;
    private String url;
    private String app_name;
    private String log;

    public int getCode() {
        return code;
    }

    public String getUrl() {
        return url;
    }

    public String getApp_name() {
        return app_name;
    }

    public String getLog() {
        return log;
    }
}

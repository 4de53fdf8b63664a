/*
 * The parsed server reply; version and config are each null when the JSON lacks them.
 */
package com.wellelor.parameter.bean;

/**
 * 服务器的应答：升级信息和配置信息，各自可以没有
 */
public class RequestBean {
    private VersionBean version;
    private ConfigBean config;

    public VersionBean getVersion() {
        return version;
    }

    public ConfigBean getConfig() {
        return config;
    }
}

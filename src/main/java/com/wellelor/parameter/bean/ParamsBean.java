/*
 * One name/value pair of string configuration, filled by field reflection since it has no setters.
 */
package com.wellelor.parameter.bean;

/**
 * 一个配置参数
 */
public class ParamsBean {
    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}

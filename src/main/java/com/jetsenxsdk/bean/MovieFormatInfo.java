/*
 * Has no setters, so each field stays null unless deserialization fills it, and a key missing from
 * the reply gives a null getter.
 */
package com.jetsenxsdk.bean;

/**
 * 影片规格，由 Gson 按字段名从服务端的 specs 填充
 */
public class MovieFormatInfo {
    private String code;
    private String name;
    private String desc;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }
}

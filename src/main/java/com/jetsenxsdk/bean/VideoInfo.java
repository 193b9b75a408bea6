/*
 * url and specCode have only getters and come from the parsed reply. format and desc have setters
 * so labels can be added after parsing, and they stay null until then.
 */
package com.jetsenxsdk.bean;

/**
 * 播放地址，由 Gson 按字段名从服务端的 videoUrls 填充；format 和 desc 由 SdkClient.fillVideoFormats 设置
 */
public class VideoInfo {
    private String specCode;
    private String url;
    private String format;
    private String desc;

    public String getSpecCode() {
        return specCode;
    }

    public String getUrl() {
        return url;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}

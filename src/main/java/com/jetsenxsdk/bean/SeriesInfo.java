/*
 * Mutable holder for one program code, null until setProgram or deserialization sets it.
 */
package com.jetsenxsdk.bean;

/**
 * 免费剧集，SdkClient.seriesInfos 中的节目码由 getVideoUrls 转到 getFreeVideoUrls
 */
public class SeriesInfo {
    private String program;

    public String getProgram() {
        return program;
    }

    public void setProgram(String program) {
        this.program = program;
    }
}

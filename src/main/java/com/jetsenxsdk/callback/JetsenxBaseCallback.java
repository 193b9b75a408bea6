package com.jetsenxsdk.callback;

/**
 * SDK 回调的公共失败通知，由调用 SDK 的应用实现
 */
public interface JetsenxBaseCallback {
    void onFail(String code, String msg);
}

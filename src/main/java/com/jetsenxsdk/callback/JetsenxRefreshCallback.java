/*
 * Refresh outcome callback. Unlike the others, its failure carries no code or message.
 */
package com.jetsenxsdk.callback;

public interface JetsenxRefreshCallback {
    void onRefreshSuccess();

    void onRefreshFail();
}

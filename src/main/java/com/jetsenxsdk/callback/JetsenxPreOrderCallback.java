/*
 * Success callback carrying the new pre-order's code and its pre-time.
 */
package com.jetsenxsdk.callback;

public interface JetsenxPreOrderCallback extends JetsenxBaseCallback {
    void onCreatePreOrder(String orderCode, int preTime);
}

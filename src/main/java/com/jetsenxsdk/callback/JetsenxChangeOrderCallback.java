/*
 * Success callback for an order change: message, order code and fee.
 */
package com.jetsenxsdk.callback;

public interface JetsenxChangeOrderCallback extends JetsenxBaseCallback {
    void onChangeOrderDetail(String msg, String orderCode, int payFee);
}

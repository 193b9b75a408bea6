/*
 * Success callback carrying the payment code URL and QR-code URL.
 */
package com.jetsenxsdk.callback;

public interface JetsenxPayQrcodeCallback extends JetsenxBaseCallback {
    void onPayQrcode(String codeUrl, String qrcodeUrl);
}

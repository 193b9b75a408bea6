/*
 * Success callback for sign-in, carrying the member code.
 */
package com.jetsenxsdk.callback;

public interface JetsenxInitCallback extends JetsenxBaseCallback {
    void onInitSuccess(String memberCode);
}

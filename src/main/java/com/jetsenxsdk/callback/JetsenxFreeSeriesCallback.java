/*
 * Success callback carrying the free-series program codes as an array.
 */
package com.jetsenxsdk.callback;

public interface JetsenxFreeSeriesCallback extends JetsenxBaseCallback {
    void onSuccess(String[] codes);
}

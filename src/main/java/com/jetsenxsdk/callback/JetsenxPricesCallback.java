/*
 * Success callback carrying the asset prices as a raw, untyped List.
 */
package com.jetsenxsdk.callback;

import java.util.List;

public interface JetsenxPricesCallback extends JetsenxBaseCallback {
    void onAllAssetPrices(List prices);
}

/*
 * An abstract AdLoader subclass whose only code is a constructor passing every argument to
 * AdLoader unchanged and in the same order.
 */
package com.dalmeria.sdk.reload;

import android.content.Context;

import com.dalmeria.sdk.AdLoadCallback;
import com.dalmeria.sdk.AdRequest;
import com.dalmeria.sdk.config.SdkConfig;
import com.dalmeria.sdk.loader.AdLoadState;
import com.dalmeria.sdk.loader.AdLoader;
import com.dalmeria.sdk.net.NetworkClient;
import com.dalmeria.sdk.report.ResponseDispatcher;
import com.dalmeria.sdk.stats.EventReporter;
import com.dalmeria.sdk.url.UrlManager;

/** A loader that reloads a slot; it runs without the load timeout. */
public abstract class ReloadAdLoader extends AdLoader {
    public ReloadAdLoader(Context context, UrlManager cacheManager, ResponseDispatcher responseDispatcher,
                          EventReporter eventReporter, NetworkClient httpClient, SdkConfig config, long timeoutMillis,
                          AdLoadState adState, AdRequest request, AdLoadCallback loadCallback) {
        // timeoutMillis is forwarded as is, so whatever a reload does with a timeout is decided in
        // AdLoader, not in this class.
        super(context, cacheManager, responseDispatcher, eventReporter, httpClient, config, timeoutMillis, adState,
                request, loadCallback);
    }
}

/*
 * An AdLoader built on DalmeriaSDK's shared URL manager, dispatcher and reporter, with its
 * 10-second timeout. createRequest turns a response with an empty creative into a no-fill
 * AdLoadError with code 20007. Otherwise it hands onSuccess a DalmeriaAd and returns null.
 */
package com.dalmeria.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.dalmeria.sdk.ad.BaseAd;
import com.dalmeria.sdk.config.SdkConfig;
import com.dalmeria.sdk.core.AdLoadError;
import com.dalmeria.sdk.core.AdResponse;
import com.dalmeria.sdk.loader.AdLoadState;
import com.dalmeria.sdk.loader.AdLoader;
import com.dalmeria.sdk.net.NetworkClient;

/** The facade's loader: a response with a creative becomes a DalmeriaAd. */
final class DalmeriaAdLoader extends AdLoader {
    private AdResponse response;

    DalmeriaAdLoader(Context context, AdLoadState state, AdRequest request, AdLoadCallback callback) {
        super(context, DalmeriaSDK.URLS, DalmeriaSDK.DISPATCHER, DalmeriaSDK.REPORTER, NetworkClient.get(),
                SdkConfig.get(), DalmeriaSDK.NET_TIMEOUT_MILLIS, state, request, callback);
    }

    @Override
    public BaseAd buildResponse() {
        return new DalmeriaAd(state, response);
    }

    @Override
    public AdLoadError createRequest(AdResponse adResponse, long timestamp) {
        if (TextUtils.isEmpty(adResponse.data.html)) {
            return new AdLoadError("No ad fill", 20007, "ad without a creative");
        }
        // The response must be stored before buildResponse runs, because buildResponse reads this
        // field.
        response = adResponse;
        onSuccess(buildResponse());
        return null;
    }
}

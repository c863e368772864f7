/*
 * Wraps the load state and ad response of a finished load as a TrackableAd. Its extras are the
 * state's extras, and isRewarded compares the state's ad type with REWARDED. show hands the ad and
 * listener to AdActivity, which calls createView for fullscreen display. BSXAdView calls
 * createView directly for banners.
 */
package com.dalmeria.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalmeria.sdk.ad.TrackableAd;
import com.dalmeria.sdk.core.AdResponse;
import com.dalmeria.sdk.loader.AdLoadState;

import java.util.Map;

/** An ad the facade loaded: its load state and response; fullscreen ads show in AdActivity. */
public final class DalmeriaAd extends TrackableAd {
    /** Hears a fullscreen ad's display, on the main thread. */
    public interface ShowListener {
        void onAdShown();

        void onAdClicked();

        void onAdClosed();

        void onUserRewarded();
    }

    private final AdLoadState state;
    private final AdResponse response;

    DalmeriaAd(AdLoadState state, AdResponse response) {
        this.state = state;
        this.response = response;
    }

    @Override
    public AdLoadState getLoadState() {
        return state;
    }

    @Override
    public AdResponse getResponse() {
        return response;
    }

    @Override
    public Map<String, String> getExtras() {
        return state.extras;
    }

    public boolean isRewarded() {
        return state.adType == AdLoadState.REWARDED;
    }

    public void show(Activity activity, ShowListener listener) {
        AdActivity.start(activity, this, listener);
    }

    /** The creative's view: a click on a link opens it outside and is reported to [onClick]. */
    WebView createView(Context context, final Runnable onClick) {
        WebView view = new WebView(context);
        view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                onClick.run();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(request.getUrl().toString()));
                webView.getContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return true;
            }
        });
        // The creative's HTML is loaded as UTF-8 with no base URL.
        view.loadDataWithBaseURL(null, response.data.html, "text/html", "utf-8", null);
        return view;
    }
}

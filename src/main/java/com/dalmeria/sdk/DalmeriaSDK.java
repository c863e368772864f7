/*
 * Keeps the SDK's process-wide state in statics: the application context and the initialized flag
 * set by init, plus the URL manager, dispatcher, reporter and timeout that every DalmeriaAdLoader
 * shares. init posts the app id to the configured endpoint through NetworkClient.submit and
 * reports back on the main handler. Only a status of 1 stores the app id and load settings and
 * sets initialized. getToken and load check that flag first, so they fail with NOT_INITIALIZED
 * until an init has succeeded. Consents live in SharedPreferences and are read again for each
 * token.
 */
package com.dalmeria.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.dalmeria.sdk.config.SdkConfig;
import com.dalmeria.sdk.error.NetException;
import com.dalmeria.sdk.loader.AdLoadState;
import com.dalmeria.sdk.model.LoadSettings;
import com.dalmeria.sdk.net.NetworkClient;
import com.dalmeria.sdk.report.ResponseDispatcher;
import com.dalmeria.sdk.stats.EventReporter;
import com.dalmeria.sdk.thread.MainHandler;
import com.dalmeria.sdk.url.UrlManager;
import com.dalmeria.sdk.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The Dalmeria SDK's entry point: init with the app id (the ad server answers the load settings),
 * the user's consents, the bidding token, and the fullscreen loads. Callbacks run on the main thread.
 */
public final class DalmeriaSDK {
    public interface OnInitListener {
        void onInitialized();

        void onInitFailed(int code, String message);
    }

    /** The bidding token, or why there is none. */
    public static final class TokenResult {
        private final String token;
        private final AdError error;

        TokenResult(String token, AdError error) {
            this.token = token;
            this.error = error;
        }

        public String getToken() {
            return token;
        }

        public AdError getError() {
            return error;
        }
    }

    static final UrlManager URLS = new UrlManager();
    static final ResponseDispatcher DISPATCHER = new ResponseDispatcher();
    static final EventReporter REPORTER = new EventReporter(SdkConfig.get());
    /** Connect and read timeout of each request to the ad server. */
    static final long NET_TIMEOUT_MILLIS = 10_000;

    private static volatile Context appContext;
    /**
     * initialized is written inside the work given to NetworkClient.submit and read by callers on
     * other threads. volatile makes that write visible to them without a lock.
     */
    private static volatile boolean initialized;

    private DalmeriaSDK() {
    }

    public static String getVersionName() {
        return "1.9.2";
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /** Registers the app with the ad server ({endpoint}/init) and takes the load settings it answers. */
    public static void init(Context context, final String appId, final OnInitListener listener) {
        // The context is stored before the request and stays even if init fails, so a non-null
        // appContext alone does not mean the SDK is initialized.
        appContext = context.getApplicationContext();
        final SdkConfig config = SdkConfig.get();
        // The URL is built from the endpoint at call time, so changing the endpoint afterwards
        // does not redirect an init already started.
        final String url = config.endpoint + "/init";
        final byte[] body;
        try {
            body = StringUtils.toBytes(new JSONObject().put("appId", appId).put("sdkVersion", getVersionName()).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        NetworkClient.get().submit(() -> {
            int code;
            String message;
            try {
                // The 10 s timeout is narrowed to int. The answer must be JSON with an int status;
                // otherwise the JSONException branch reports code 800.
                JSONObject answer = new JSONObject(new String(NetworkClient.get().post(url, body, (int) NET_TIMEOUT_MILLIS), StandardCharsets.UTF_8));
                code = answer.getInt("status");
                message = answer.optString("message", null);
                // Only status 1 counts as success. Any other server status, like a NetException's
                // code, reaches onInitFailed unchanged.
                if (code == 1) {
                    config.appId = appId;
                    config.remote.current.set(LoadSettings.fromJson(answer.optJSONObject("settings")));
                    initialized = true;
                }
            } catch (NetException e) {
                code = e.code;
                message = e.getMessage();
            } catch (JSONException e) {
                code = 800;
                message = "unreadable init response: " + e.getMessage();
            }
            // Copies into effectively final locals so the main-thread lambda can capture them.
            final int status = code;
            final String text = message;
            // Both outcomes are reported on the main handler, never on the network thread.
            MainHandler.HANDLER.post(() -> {
                if (status == 1) listener.onInitialized();
                else listener.onInitFailed(status, text);
            });
        });
    }

    /**
     * The setter and getter share this preferences file, keyed by the enum names GDPR, CCPA and
     * COPPA.
     */
    private static SharedPreferences consents(Context context) {
        return context.getSharedPreferences("dalmeria_consent", Context.MODE_PRIVATE);
    }

    public static void setUserConsent(Context context, Consent consent, boolean granted) {
        // apply updates the in-memory preferences at once, so a getUserConsent right after sees
        // the new value.
        consents(context).edit().putBoolean(consent.name(), granted).apply();
    }

    /** The consent the user gave, or null when it is unknown. */
    public static Boolean getUserConsent(Context context, Consent consent) {
        SharedPreferences prefs = consents(context);
        // contains tells a consent never set apart from one refused, so the false default is never
        // returned for a missing key.
        return prefs.contains(consent.name()) ? prefs.getBoolean(consent.name(), false) : null;
    }

    /** The token a bidding request carries: the app, the SDK version and the consents, as Base64 JSON. */
    public static TokenResult getToken() {
        Context context = appContext;
        // Checks the same two conditions as load. A TokenResult carries either a token or an
        // error.
        if (!initialized || context == null) return new TokenResult(null, AdError.NOT_INITIALIZED);
        try {
            JSONObject json = new JSONObject().put("appId", SdkConfig.get().appId).put("sdkVersion", getVersionName());
            for (Consent consent : Consent.values()) {
                // putOpt skips null, so a consent never set is left out rather than written. With
                // only GDPR refused, the JSON is {"appId":…,"sdkVersion":"1.9.2","gdpr":false}.
                json.putOpt(consent.name().toLowerCase(Locale.ROOT), getUserConsent(context, consent));
            }
            // NO_WRAP keeps the token on a single line; the default flags would insert a line
            // break every 76 characters.
            return new TokenResult(Base64.encodeToString(StringUtils.toBytes(json.toString()), Base64.NO_WRAP), null);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Each pair of overloads differs only in bidResponse: without one the ad server is asked, with
     * one the ad comes from that payload.
     */
    public static void loadInterstitialAd(String unitId, MediationInfo mediationInfo, AdLoadCallback callback) {
        load(AdLoadState.INTERSTITIAL, unitId, null, mediationInfo, callback);
    }

    public static void loadInterstitialAd(String unitId, String bidResponse, MediationInfo mediationInfo, AdLoadCallback callback) {
        load(AdLoadState.INTERSTITIAL, unitId, bidResponse, mediationInfo, callback);
    }

    public static void loadRewordVideoAd(String unitId, MediationInfo mediationInfo, AdLoadCallback callback) {
        load(AdLoadState.REWARDED, unitId, null, mediationInfo, callback);
    }

    public static void loadRewordVideoAd(String unitId, String bidResponse, MediationInfo mediationInfo, AdLoadCallback callback) {
        load(AdLoadState.REWARDED, unitId, bidResponse, mediationInfo, callback);
    }

    /** Loads through an AdLoader: with a bid response the ad comes from it, else from the ad server. */
    static void load(int adType, String unitId, String bidResponse, MediationInfo mediationInfo, AdLoadCallback callback) {
        Context context = appContext;
        if (!initialized || context == null) {
            // The error is posted rather than called directly, so the callback runs after load
            // returns, as it does on the loader's path.
            MainHandler.HANDLER.post(() -> callback.onAdLoadError(AdError.NOT_INITIALIZED));
            return;
        }
        Map<String, String> extras = new HashMap<>();
        // The mediation extra is recorded only when mediationInfo is given, under its name.
        if (mediationInfo != null) extras.put("mediation", mediationInfo.name);
        AdRequest request = new AdRequest(bidResponse == null ? RequestTypes.REGULAR : RequestTypes.PAYLOAD,
                bidResponse, mediationInfo);
        // Each load gets a fresh random id, so two loads of one unit get distinct states.
        AdLoadState state = new AdLoadState(UUID.randomUUID().toString(), unitId, unitId, adType, extras);
        new DalmeriaAdLoader(context, state, request, callback).startLoad();
    }
}

/*
 * Connects AppLovin MAX mediation to the Solrivia mobile SDK for banner, interstitial and rewarded
 * ads. A static setInitParams call must come before initialize. initialize starts the SDK, reads
 * two remote flags and reports readiness to AppLovin once the optimistic-load flag has been read.
 * Each load runs inside UIThread.runOnUiThread: it replaces any earlier ad held under the same
 * placement key in a per-format map, routes the ad's events to the AppLovin listener and then
 * starts the load, and show finds the ad by that same key. A per-load copy of the optimistic flag
 * decides whether success is reported when the bid succeeds or when the creative loads, and the
 * destroyed flag set by onDestroy makes later callbacks report failure or stay silent.
 */
package com.solrivia.ads.adapter.applovin;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.adapter.MaxAdViewAdapter;
import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.MaxInterstitialAdapter;
import com.applovin.mediation.adapter.MaxRewardedAdapter;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.mediation.adapters.MediationAdapterBase;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkUtils;
import com.solrivia.mobile.SolriviaMobile;
import com.solrivia.mobile.InitFailure;
import com.solrivia.mobile.InitParams;
import com.solrivia.mobile.InitSuccess;
import com.solrivia.mobile.LoadParams;
import com.solrivia.mobile.ResponseData;
import com.solrivia.mobile.SdkPlugin;
import com.solrivia.mobile.ads.AdSize;
import com.solrivia.mobile.bannerads.BannerLoadFailure;
import com.solrivia.mobile.bannerads.BannerLoadSuccess;
import com.solrivia.mobile.bannerads.BannerView;
import com.solrivia.mobile.interstitialads.InterstitialAd;
import com.solrivia.mobile.interstitialads.InterstitialLoadFailure;
import com.solrivia.mobile.interstitialads.InterstitialLoadSuccess;
import com.solrivia.mobile.logger.LogSource;
import com.solrivia.mobile.rewardedads.RewardedAd;

import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;

/**
 * AppLovin builds each instance from its SDK handle. The three ad maps and the destroyed flag
 * belong to each instance, while the init params and the optimistic-load flag are static and
 * shared by every instance.
 */
public class SolriviaMediationAdapter extends MediationAdapterBase implements
        MaxAdViewAdapter,
        MaxInterstitialAdapter,
        MaxRewardedAdapter {

    private static final String TAG = "SolriviaMediationAdapter";

    /**
     * Returned to AppLovin by getAdapterVersion. It is separate from the Solrivia SDK version that
     * getSdkVersion reports.
     */
    public static final String ADAPTER_VERSION = "3.0.0";

    /**
     * Written by setInitParams and read by initialize and getLoadParams. It is volatile so a value
     * written on one thread is seen by the thread that reads it later. While it is still null,
     * initialize reports failure.
     */
    private static volatile InitParams initParams;
    /**
     * Stays false until the flag callback in initialize stores the remote value. Any load started
     * before then reports success when the creative loads. Each load copies this value once, so a
     * later change does not move the point at which a load already in flight reports.
     */
    private static volatile boolean applovinOptimisticLoad = false;

    /**
     * Flag names passed to SolriviaMobile.getFlag. Their values are parsed by
     * OptimisticMediationLoad.isFlagEnabled, which trims and lower-cases the value and accepts
     * only "1", "true", "yes" or "on"; null or any other text counts as off.
     */
    static final String FLAG_ALCS_LOG_ENABLED = "alcs_log_enabled";
    static final String FLAG_APPLOVIN_OPTIMISTIC_LOAD = "applovin_optimistic_load";

    /**
     * Keyed by placement id, or by DEFAULT_KEY when the id is null, so each format holds at most
     * one ad per key. In this class the three maps are read and written only inside
     * UIThread.runOnUiThread blocks, and onDestroy empties them.
     */
    private final Map<String, BannerView> bannerViewMap = new HashMap<>();
    private final Map<String, InterstitialAd> interstitialAdMap = new HashMap<>();
    private final Map<String, RewardedAd> rewardedAdMap = new HashMap<>();
    /**
     * Set once by onDestroy and never reset. Queued load runnables and ad callbacks check it so
     * that they stop reporting normally once the adapter is torn down.
     */
    private volatile boolean destroyed = false;

    /**
     * Trims the key and throws IllegalArgumentException if nothing is left, so "  " is rejected
     * and " abc " is stored as "abc". A fresh InitParams is built from the trimmed key with the
     * same privacy and custom props. A later call overwrites the stored value, which affects only
     * later initialize calls and later privacy overlays.
     */
    public static void setInitParams(InitParams params) {
        Log.i(TAG, "SolriviaMediationAdapter setInitParams");
        String key = params.getKey().trim();
        if (key.isEmpty()) {
            throw new IllegalArgumentException(
                    "App key is missing or empty. Provide it via InitParams(key, ...). "
                            + "You can find your app_key in your seller account at monetize.solrivia.com.");
        }

        SolriviaMediationAdapter.initParams = new InitParams(key, params.getPrivacyParams(), params.getCustomProps());
    }

    public SolriviaMediationAdapter(AppLovinSdk sdk) {
        super(sdk);
    }

    @Override
    public String getAdapterVersion() {
        return ADAPTER_VERSION;
    }

    @Override
    public String getSdkVersion() {
        return SolriviaMobile.getVERSION();
    }

    /**
     * AppLovin hears of success only from inside the optimistic-load flag callback, so completion
     * waits for both SDK init and that flag read. The logging flag read runs in parallel and does
     * not hold up completion. A result that is neither InitSuccess nor InitFailure is reported as
     * INITIALIZED_UNKNOWN.
     */
    @Override
    public void initialize(
            MaxAdapterInitializationParameters parameters,
            Activity activity,
            OnCompletionListener onCompletionListener
    ) {
        Log.i(TAG, "SolriviaMediationAdapter initialize");

        // Reads the volatile field once so the null check and the later use see the same value.
        InitParams params = SolriviaMediationAdapter.initParams;
        if (params == null) {
            Log.w(TAG, "InitParams are missing. Set them via SolriviaMediationAdapter.setInitParams(InitParams(...)) before AppLovin mediation setup.");
            onCompletionListener.onCompletion(
                    MaxAdapter.InitializationStatus.INITIALIZED_FAILURE,
                    "InitParams are missing. Set them via SolriviaMediationAdapter.setInitParams(InitParams(...)) before AppLovin mediation setup."
            );
            return;
        }

        // Marks the SDK as driven by AppLovin before initialize is called.
        SolriviaMobile.setSdkPlugin(SdkPlugin.APPLOVIN);
        // Uses the activity's application context when an activity is given, and the adapter's
        // application context otherwise.
        final Context context = contextFrom(activity, getApplicationContext());

        SolriviaMobile.initialize(
                context,
                params,
                result -> {
                    if (result instanceof InitSuccess) {
                        // Any Throwable from activating the logger is swallowed, so a logger
                        // problem cannot change the result that is reported.
                        SolriviaMobile.getFlag(FLAG_ALCS_LOG_ENABLED, flagValue -> {
                            if (OptimisticMediationLoad.isFlagEnabled(flagValue)) {
                                try {
                                    BUnityALCSLogger.INSTANCE.activate(context);
                                } catch (Throwable ignored) {
                                }
                            }
                            return Unit.INSTANCE;
                        });
                        // The flag value is stored before onCompletion runs, so any load that
                        // AppLovin starts after success reads the resolved setting.
                        SolriviaMobile.getFlag(FLAG_APPLOVIN_OPTIMISTIC_LOAD, flagValue -> {
                            applovinOptimisticLoad = OptimisticMediationLoad.isFlagEnabled(flagValue);
                            Log.i(TAG, FLAG_APPLOVIN_OPTIMISTIC_LOAD + "=" + applovinOptimisticLoad);
                            onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, "");
                            return Unit.INSTANCE;
                        });
                    } else if (result instanceof InitFailure) {
                        InitFailure error = (InitFailure) result;
                        onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_FAILURE, error.getError());
                    } else {
                        onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_UNKNOWN, "unknown error");
                    }

                    // The Kotlin callback type needs a Unit return, which is why every lambda here
                    // ends with Unit.INSTANCE.
                    return Unit.INSTANCE;
                }
        );
    }

    /**
     * The flag is set at once on the calling thread, so a load runnable queued earlier but not yet
     * run sees it and rejects the load. The cleanup itself is queued to run later. Each destroy
     * goes through destroySafely so that one throwing ad does not stop the others from being
     * destroyed. Each map is cleared only after its loop finishes.
     */
    @Override
    public void onDestroy() {
        destroyed = true;
        Log.i(TAG, "SolriviaMediationAdapter onDestroy");

        UIThread.runOnUiThread(() -> {
            for (Map.Entry<String, BannerView> entry : bannerViewMap.entrySet()) {
                BannerView bannerView = entry.getValue();
                destroySafely("BannerView", bannerView::destroy);
            }
            bannerViewMap.clear();

            for (Map.Entry<String, InterstitialAd> entry : interstitialAdMap.entrySet()) {
                InterstitialAd interstitialAd = entry.getValue();
                destroySafely("InterstitialAd", interstitialAd::destroy);
            }
            interstitialAdMap.clear();

            for (Map.Entry<String, RewardedAd> entry : rewardedAdMap.entrySet()) {
                RewardedAd rewardedAd = entry.getValue();
                destroySafely("RewardedAd", rewardedAd::destroy);
            }
            rewardedAdMap.clear();
        });
    }

    @Override
    public void loadAdViewAd(
            MaxAdapterResponseParameters parameters,
            MaxAdFormat maxAdFormat,
            Activity activity,
            MaxAdViewAdapterListener listener
    ) {
        Log.i(TAG, "SolriviaMediationAdapter loadAdViewAd");

        // Read on the calling thread. The interstitial and rewarded loads read it inside their
        // runnables instead.
        final String placementId = parameters.getThirdPartyAdPlacementId();
        logAdapterCall("adapter-load", "banner");

        UIThread.runOnUiThread(() -> {
            // Checked again inside the runnable, because onDestroy may have run between posting
            // this block and running it.
            if (destroyed) {
                logAdapterCall("adapter-load-rejected", "banner");
                listener.onAdViewAdLoadFailed(adapterDestroyedError());
                return;
            }
            // Null placement ids share DEFAULT_KEY, so two banner loads without a placement id
            // replace each other.
            final String key = placementId != null ? placementId : DEFAULT_KEY;

            BannerView old = bannerViewMap.get(key);

            // The earlier banner under this key is destroyed directly, not through destroySafely,
            // before the new one takes its slot.
            if (old != null) {
                old.destroy();
                bannerViewMap.remove(key);
            }

            // The AppLovin format size is copied into an AdSize of the same width and height for
            // BannerView.load.
            final AppLovinSdkUtils.Size formatSize = maxAdFormat.getSize();
            final AdSize size = new AdSize(formatSize.getWidth(), formatSize.getHeight());
            final Context context = contextFrom(activity, getApplicationContext());
            final BannerView bannerView = new BannerView(context);

            // Stored before load starts so that onDestroy can reach the banner even while its bid
            // is still pending.
            bannerViewMap.put(key, bannerView);

            bannerView.setOnClicked(() -> {
                listener.onAdViewAdClicked();
                return Unit.INSTANCE;
            });

            bannerView.setOnDisplayed(() -> {
                listener.onAdViewAdDisplayed();
                return Unit.INSTANCE;
            });

            bannerView.setOnClosed(() -> {
                listener.onAdViewAdHidden();
                return Unit.INSTANCE;
            });

            // A banner failure after load is reported as a display failure with code 99002. After
            // onDestroy it is only logged, and the listener is not called.
            bannerView.setOnFailed(errorMessage -> {
                if (destroyed) {
                    logAdapterCall("adapter-load-rejected", "banner");
                    return Unit.INSTANCE;
                }
                listener.onAdViewAdDisplayFailed(new MaxAdapterError(
                        MaxAdapterError.AD_DISPLAY_FAILED,
                        99002,
                        errorMessage
                ));
                return Unit.INSTANCE;
            });
            // A per-load copy of the flag, so the bid callback and the creative callback agree on
            // which of them reports success.
            final boolean optimistic = applovinOptimisticLoad;
            // A one-element array used as a mutable holder that the lambdas can capture. The bid
            // callback fills it and onLoaded reads it. If the creative loads before the bid result
            // arrives, the slot is still null and createExtraInfo leaves out the ids.
            final ResponseData[] loadedResponseData = new ResponseData[1];

            // In optimistic mode this does nothing, because success was already reported at bid
            // time. In the other mode it reports the load, or a destroyed error if onDestroy has
            // run.
            bannerView.setOnLoaded(() -> {
                if (destroyed) {
                    OptimisticMediationLoad.onCreativeLoaded(optimistic, () -> {
                        logAdapterCall("adapter-load-rejected", "banner");
                        listener.onAdViewAdLoadFailed(adapterDestroyedError());
                    });
                    return Unit.INSTANCE;
                }
                OptimisticMediationLoad.onCreativeLoaded(optimistic, () ->
                        listener.onAdViewAdLoaded(bannerView, createExtraInfo(loadedResponseData[0], placementId))
                );
                return Unit.INSTANCE;
            });

            LoadParams loadParams = getLoadParams(parameters, maxAdFormat);

            // A successful bid stores its response data and, only in optimistic mode, reports the
            // load at once. Any other result destroys the banner, removes it from the map and
            // reports NO_FILL with code 99001. A result that is not a BannerLoadFailure gets the
            // generic text "Error on load".
            bannerView.load(size, loadParams, loadResult -> {
                if (destroyed) {
                    logAdapterCall("adapter-load-rejected", "banner");
                    listener.onAdViewAdLoadFailed(adapterDestroyedError());
                    return Unit.INSTANCE;
                }
                if (loadResult instanceof BannerLoadSuccess) {
                    loadedResponseData[0] = ((BannerLoadSuccess) loadResult).getResponseData();
                    Log.i(TAG, "SolriviaMediationAdapter Banner bid success optimistic_load=" + optimistic);
                    OptimisticMediationLoad.onBidSuccess(optimistic, () ->
                            listener.onAdViewAdLoaded(bannerView, createExtraInfo(loadedResponseData[0], placementId))
                    );
                } else {
                    final String error = (loadResult instanceof BannerLoadFailure)
                            ? ((BannerLoadFailure) loadResult).getError()
                            : "Error on load";
                    destroySafely("BannerView", bannerView::destroy);
                    // Removes the entry only if it still holds this banner, because a newer load
                    // for the same key may already have replaced it.
                    removeIfSame(bannerViewMap, key, bannerView);
                    listener.onAdViewAdLoadFailed(new MaxAdapterError(
                            MaxAdapterError.NO_FILL,
                            99001,
                            error
                    ));
                }
                return Unit.INSTANCE;
            });
        });
    }

    @Override
    public void loadInterstitialAd(
            MaxAdapterResponseParameters parameters,
            Activity activity,
            MaxInterstitialAdapterListener listener
    ) {
        Log.i(TAG, "SolriviaMediationAdapter loadInterstitialAd");
        logAdapterCall("adapter-load", "interstitial");

        UIThread.runOnUiThread(() -> {
            if (destroyed) {
                logAdapterCall("adapter-load-rejected", "interstitial");
                listener.onInterstitialAdLoadFailed(adapterDestroyedError());
                return;
            }
            final String placementId = parameters.getThirdPartyAdPlacementId();
            // Null placement ids fall back to DEFAULT_KEY, the same way banners do.
            final String key = placementId != null ? placementId : DEFAULT_KEY;

            InterstitialAd old = interstitialAdMap.get(key);
            if (old != null) {
                old.destroy();
                interstitialAdMap.remove(key);
            }

            final Context context = contextFrom(activity, getApplicationContext());
            final InterstitialAd interstitialAd = new InterstitialAd(context);

            interstitialAdMap.put(key, interstitialAd);

            // Until showInterstitialAd replaces this handler, a failure is reported as a load
            // failure with INVALID_LOAD_STATE and code 99000.
            interstitialAd.setOnFailed(errorMessage -> {
                if (destroyed) {
                    logAdapterCall("adapter-load-rejected", "interstitial");
                    return Unit.INSTANCE;
                }
                listener.onInterstitialAdLoadFailed(new MaxAdapterError(
                        MaxAdapterError.INVALID_LOAD_STATE,
                        99000,
                        errorMessage
                ));
                return Unit.INSTANCE;
            });
            // Copied once for this load, as in the banner path, so the bid and creative callbacks
            // agree on who reports.
            final boolean optimistic = applovinOptimisticLoad;
            final ResponseData[] loadedResponseData = new ResponseData[1];

            interstitialAd.setOnLoaded(() -> {
                if (destroyed) {
                    OptimisticMediationLoad.onCreativeLoaded(optimistic, () -> {
                        logAdapterCall("adapter-load-rejected", "interstitial");
                        listener.onInterstitialAdLoadFailed(adapterDestroyedError());
                    });
                    return Unit.INSTANCE;
                }
                OptimisticMediationLoad.onCreativeLoaded(optimistic, () ->
                        listener.onInterstitialAdLoaded(createExtraInfo(loadedResponseData[0], placementId))
                );
                return Unit.INSTANCE;
            });

            // Uses the one-argument getLoadParams, which passes a null format to
            // LoadParamsBuilder.
            interstitialAd.load(getLoadParams(parameters), loadResult -> {
                if (destroyed) {
                    logAdapterCall("adapter-load-rejected", "interstitial");
                    listener.onInterstitialAdLoadFailed(adapterDestroyedError());
                    return Unit.INSTANCE;
                }
                if (loadResult instanceof InterstitialLoadSuccess) {
                    loadedResponseData[0] = ((InterstitialLoadSuccess) loadResult).getResponseData();
                    Log.i(TAG, "SolriviaMediationAdapter Interstitial bid success optimistic_load=" + optimistic);
                    OptimisticMediationLoad.onBidSuccess(optimistic, () ->
                            listener.onInterstitialAdLoaded(createExtraInfo(loadedResponseData[0], placementId))
                    );
                } else {
                    final String error = (loadResult instanceof InterstitialLoadFailure)
                            ? ((InterstitialLoadFailure) loadResult).getError()
                            : "Error on load";
                    destroySafely("InterstitialAd", interstitialAd::destroy);
                    // Removes the entry only if the map still holds this instance, so a newer
                    // interstitial under the same key is kept.
                    removeIfSame(interstitialAdMap, key, interstitialAd);
                    listener.onInterstitialAdLoadFailed(new MaxAdapterError(
                            MaxAdapterError.NO_FILL,
                            99001,
                            error
                    ));
                }
                return Unit.INSTANCE;
            });
        });
    }

    /**
     * The ad is looked up by the same key rule as the load and is left in the map after show, so
     * it is released only by a later load for that key or by onDestroy.
     */
    @Override
    public void showInterstitialAd(
            MaxAdapterResponseParameters parameters,
            Activity activity,
            MaxInterstitialAdapterListener listener
    ) {
        Log.i(TAG, "SolriviaMediationAdapter showInterstitialAd");
        logAdapterCall("adapter-show", "interstitial");

        UIThread.runOnUiThread(() -> {
            final String placementId = parameters.getThirdPartyAdPlacementId();
            final String key = placementId != null ? placementId : DEFAULT_KEY;

            final InterstitialAd interstitialAd = interstitialAdMap.get(key);

            // A missing ad and an adapter that has been destroyed both lead to AD_NOT_READY below.
            if (interstitialAd != null && !destroyed) {
                interstitialAd.setOnDisplayed(() -> {
                    listener.onInterstitialAdDisplayed();
                    return Unit.INSTANCE;
                });
                // Replaces the load-time failure handler, so failures from this point on are
                // reported as display failures with code 99002.
                interstitialAd.setOnFailed(errorMessage -> {
                    if (destroyed) {
                        logAdapterCall("adapter-load-rejected", "interstitial");
                        return Unit.INSTANCE;
                    }
                    listener.onInterstitialAdDisplayFailed(new MaxAdapterError(
                            MaxAdapterError.AD_DISPLAY_FAILED,
                            99002,
                            errorMessage
                    ));
                    return Unit.INSTANCE;
                });
                interstitialAd.setOnClicked(() -> {
                    listener.onInterstitialAdClicked();
                    return Unit.INSTANCE;
                });
                interstitialAd.setOnClosed(() -> {
                    listener.onInterstitialAdHidden();
                    return Unit.INSTANCE;
                });

                interstitialAd.show();
            } else {
                // AppLovin is told the ad is not ready when no interstitial is stored under this
                // key or the adapter has been destroyed.
                listener.onInterstitialAdDisplayFailed(MaxAdapterError.AD_NOT_READY);
            }
        });
    }

    /**
     * Follows the same flow as loadInterstitialAd: replace any ad under the key, copy the
     * optimistic flag, report at bid time or at creative load, and on a failed bid destroy the ad
     * and report NO_FILL.
     */
    @Override
    public void loadRewardedAd(
            MaxAdapterResponseParameters parameters,
            Activity activity,
            MaxRewardedAdapterListener listener
    ) {
        Log.i(TAG, "SolriviaMediationAdapter loadRewardedAd");
        logAdapterCall("adapter-load", "rewarded");

        UIThread.runOnUiThread(() -> {
            if (destroyed) {
                logAdapterCall("adapter-load-rejected", "rewarded");
                listener.onRewardedAdLoadFailed(adapterDestroyedError());
                return;
            }
            final String placementId = parameters.getThirdPartyAdPlacementId();
            final String key = placementId != null ? placementId : DEFAULT_KEY;

            RewardedAd old = rewardedAdMap.get(key);
            if (old != null) {
                old.destroy();
                rewardedAdMap.remove(key);
            }

            final Context context = contextFrom(activity, getApplicationContext());
            final RewardedAd rewardedAd = new RewardedAd(context);

            rewardedAdMap.put(key, rewardedAd);

            // As with interstitials, this handler reports load failures with code 99000 until
            // showRewardedAd installs its display-failure handler.
            rewardedAd.setOnFailed(errorMessage -> {
                if (destroyed) {
                    logAdapterCall("adapter-load-rejected", "rewarded");
                    return Unit.INSTANCE;
                }
                listener.onRewardedAdLoadFailed(new MaxAdapterError(
                        MaxAdapterError.INVALID_LOAD_STATE,
                        99000,
                        errorMessage
                ));
                return Unit.INSTANCE;
            });
            final boolean optimistic = applovinOptimisticLoad;
            final ResponseData[] loadedResponseData = new ResponseData[1];

            rewardedAd.setOnLoaded(() -> {
                if (destroyed) {
                    OptimisticMediationLoad.onCreativeLoaded(optimistic, () -> {
                        logAdapterCall("adapter-load-rejected", "rewarded");
                        listener.onRewardedAdLoadFailed(adapterDestroyedError());
                    });
                    return Unit.INSTANCE;
                }
                OptimisticMediationLoad.onCreativeLoaded(optimistic, () ->
                        listener.onRewardedAdLoaded(createExtraInfo(loadedResponseData[0], placementId))
                );
                return Unit.INSTANCE;
            });

            rewardedAd.load(getLoadParams(parameters), loadResult -> {
                if (destroyed) {
                    logAdapterCall("adapter-load-rejected", "rewarded");
                    listener.onRewardedAdLoadFailed(adapterDestroyedError());
                    return Unit.INSTANCE;
                }
                if (loadResult instanceof InterstitialLoadSuccess) {
                    loadedResponseData[0] = ((InterstitialLoadSuccess) loadResult).getResponseData();
                    Log.i(TAG, "SolriviaMediationAdapter Rewarded bid success optimistic_load=" + optimistic);
                    OptimisticMediationLoad.onBidSuccess(optimistic, () ->
                            listener.onRewardedAdLoaded(createExtraInfo(loadedResponseData[0], placementId))
                    );
                } else {
                    final String error = (loadResult instanceof InterstitialLoadFailure)
                            ? ((InterstitialLoadFailure) loadResult).getError()
                            : "Error on load";
                    destroySafely("RewardedAd", rewardedAd::destroy);
                    // Leaves the entry alone if a newer rewarded ad has already taken this key.
                    removeIfSame(rewardedAdMap, key, rewardedAd);
                    listener.onRewardedAdLoadFailed(new MaxAdapterError(
                            MaxAdapterError.NO_FILL,
                            99001,
                            error
                    ));
                }
                return Unit.INSTANCE;
            });
        });
    }

    /**
     * Same lookup and handler replacement as showInterstitialAd, with one more handler that
     * forwards the reward event to AppLovin.
     */
    @Override
    public void showRewardedAd(
            MaxAdapterResponseParameters parameters,
            Activity activity,
            MaxRewardedAdapterListener listener
    ) {
        Log.i(TAG, "SolriviaMediationAdapter showRewardedAd");
        logAdapterCall("adapter-show", "rewarded");

        UIThread.runOnUiThread(() -> {
            final String placementId = parameters.getThirdPartyAdPlacementId();
            final String key = placementId != null ? placementId : DEFAULT_KEY;

            final RewardedAd rewardedAd = rewardedAdMap.get(key);

            if (rewardedAd != null && !destroyed) {
                rewardedAd.setOnDisplayed(() -> {
                    listener.onRewardedAdDisplayed();
                    return Unit.INSTANCE;
                });
                rewardedAd.setOnFailed(errorMessage -> {
                    if (destroyed) {
                        logAdapterCall("adapter-load-rejected", "rewarded");
                        return Unit.INSTANCE;
                    }
                    listener.onRewardedAdDisplayFailed(new MaxAdapterError(
                            MaxAdapterError.AD_DISPLAY_FAILED,
                            99002,
                            errorMessage
                    ));
                    return Unit.INSTANCE;
                });
                rewardedAd.setOnClicked(() -> {
                    listener.onRewardedAdClicked();
                    return Unit.INSTANCE;
                });
                rewardedAd.setOnClosed(() -> {
                    listener.onRewardedAdHidden();
                    return Unit.INSTANCE;
                });
                rewardedAd.setOnRewarded(() -> {
                    // The reward passed to AppLovin always has amount 0 and an empty label,
                    // whatever the SDK's reward event carries.
                    listener.onUserRewarded(new MaxReward() {
                        @Override
                        public int getAmount() {
                            return 0;
                        }

                        @Override
                        public String getLabel() {
                            return "";
                        }
                    });
                    return Unit.INSTANCE;
                });

                rewardedAd.show();
            } else {
                // Reported when no rewarded ad is stored under the key or onDestroy has already
                // run.
                listener.onRewardedAdDisplayFailed(MaxAdapterError.AD_NOT_READY);
            }
        });
    }

    /**
     * Compares by reference. For example, if load A stores ad a under "p" and a later load stores
     * b, then a's failed bid finds b != a and leaves b in place.
     */
    private static <T> void removeIfSame(Map<String, T> map, String key, T expected) {
        if (map.get(key) == expected) {
            map.remove(key);
        }
    }

    /**
     * Code 99005 with INVALID_LOAD_STATE marks any load that is rejected or cut short because
     * onDestroy has run.
     */
    private static MaxAdapterError adapterDestroyedError() {
        return new MaxAdapterError(
                MaxAdapterError.INVALID_LOAD_STATE,
                99005,
                "adapter destroyed before load"
        );
    }

    /**
     * Runs the destroy call and catches any Throwable. It logs it and sends an
     * "adapter-destroy-failed" event with the ad type and error text, and never rethrows.
     */
    private static void destroySafely(String name, Runnable destroy) {
        try {
            destroy.run();
        } catch (Throwable t) {
            Log.e(TAG, name + " destroy on bid failure", t);
            HashMap<String, String> fields = new HashMap<>();
            fields.put("what", name);
            fields.put("error", t.toString());
            SolriviaMobile.sendEvent("adapter-destroy-failed", fields, LogSource.APPLOVIN_ADAPTER);
        }
    }

    /**
     * Sends an event carrying the AppLovin plugin name and the ad format. Every load and show
     * calls it before moving to the UI thread, and rejected paths call it again.
     */
    private static void logAdapterCall(String eventName, String format) {
        HashMap<String, String> fields = new HashMap<>();
        fields.put("mediation", SdkPlugin.APPLOVIN.getPluginName());
        fields.put("format", format);
        SolriviaMobile.sendEvent(eventName, fields, LogSource.APPLOVIN_ADAPTER);
    }

    /**
     * Returns the activity's application context, not the activity itself, when an activity is
     * given. With a null activity it returns the supplied fallback.
     */
    static Context contextFrom(Activity activity, Context applicationContext) {
        return activity != null ? activity.getApplicationContext() : applicationContext;
    }

    /**
     * When response data exists, creative_id joins the request and bid ids with a pipe, so request
     * "r1" and bid "b7" give "r1|b7". Without response data only placement_id is set, and that
     * value may itself be null.
     */
    private Bundle createExtraInfo(ResponseData responseData, String placementId) {
        Bundle bundle = new Bundle();
        if (responseData != null) {
            String requestId = responseData.getRequestId();
            String bidId = responseData.getBidId();
            bundle.putString("request_id", requestId);
            bundle.putString("bid_id", bidId);
            bundle.putString("creative_id", requestId + "|" + bidId);
        }
        bundle.putString("placement_id", placementId);
        return bundle;
    }

    /**
     * Used by the interstitial and rewarded loads, which pass no ad format.
     */
    private LoadParams getLoadParams(MaxAdapterResponseParameters params) {
        return getLoadParams(params, null);
    }

    /**
     * The SDK privacy params are refreshed before each load only when the SDK is initialized. If
     * no InitParams were set, the overlay gets null. The load params are built whether or not that
     * refresh happened.
     */
    private LoadParams getLoadParams(MaxAdapterResponseParameters params, MaxAdFormat maxAdFormat) {
        if (SolriviaMobile.isInitialized()) {
            InitParams initParams = SolriviaMediationAdapter.initParams;
            // AppLovin privacy values, overlaid with the ones given in InitParams
            SolriviaMobile.setPrivacyParams(LoadParamsBuilder.buildPrivacyParams(params)
                    .withOverlay(initParams != null ? initParams.getPrivacyParams() : null));
        } else {
            Log.w(TAG, "AppLovin privacy update skipped: SolriviaMobile is not initialized.");
        }
        return LoadParamsBuilder.build(params, maxAdFormat);
    }

    /**
     * Stands in for a null placement id in all three maps. As a static constant it is set before
     * any instance method reads it.
     */
    private static final String DEFAULT_KEY = "<default>";
}

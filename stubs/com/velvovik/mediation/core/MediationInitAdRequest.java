/*
 * Stand-in for the CAS mediation SDK's com.velvovik.mediation.core.MediationInitAdRequest (CAS is
 * not served): the host's request to initialize a network's adapter. Made for one adapter, it is
 * that adapter's init request; it records what the adapter reports in [events].
 */
package com.velvovik.mediation.core;

import android.app.Activity;
import android.content.Context;
import com.cleversolutions.ads.AdError;
import com.velvovik.mediation.MediationUserPrivacy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediationInitAdRequest {
    private final Context context;
    private final String appID;
    private final MediationUserPrivacy privacy;
    private final ContextService contextService;
    /** What the adapter reported: "success" or "failure AdError(code, message)". */
    public final List<String> events = new CopyOnWriteArrayList<>();
    /** The network's settings from the host's configuration, by name. */
    public final java.util.Map<String, String> parameters = new java.util.concurrent.ConcurrentHashMap<>();

    public MediationInitAdRequest(MediationRtbAdapter adapter, Context context, Activity activity,
                                  String appID, MediationUserPrivacy privacy) {
        this.context = context.getApplicationContext();
        this.appID = appID;
        this.privacy = privacy;
        this.contextService = new ContextService(activity);
        adapter.initRequest = this;
    }

    public Context getContext() {
        return context;
    }

    public String getAppID() {
        return appID;
    }

    /** The app id, or null after reporting the failure when the host has none for the network. */
    public String requireAppID() {
        if (appID == null || appID.isEmpty()) {
            onFailure(new AdError(AdError.CONFIGURATION_ERROR, "App ID is missing"));
            return null;
        }
        return appID;
    }

    public String getStrParameter(String name) {
        return parameters.get(name);
    }

    public MediationUserPrivacy getPrivacy() {
        return privacy;
    }

    public ContextService getContextService() {
        return contextService;
    }

    public void onSuccess() {
        events.add("success");
    }

    public void onFailure(AdError error) {
        events.add("failure " + error);
    }
}

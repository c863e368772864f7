/*
 * Stand-in for the CAS mediation SDK's com.velvovik.mediation.core.MediationAdSignalRequest (CAS is
 * not served): the host asks the adapter for the signals (bidding token) its server-side auction
 * sends to the network's bidder.
 */
package com.velvovik.mediation.core;

import com.cleversolutions.ads.AdError;

public interface MediationAdSignalRequest {
    void onSuccess(String signals);

    void onFailure(AdError error);
}

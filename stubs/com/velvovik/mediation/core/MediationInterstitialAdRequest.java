/*
 * Stand-in for the CAS mediation SDK's com.velvovik.mediation.core.MediationInterstitialAdRequest
 * (CAS is not served): a request for an interstitial ad.
 */
package com.velvovik.mediation.core;

public interface MediationInterstitialAdRequest extends MediationAdUnitRequest {
}

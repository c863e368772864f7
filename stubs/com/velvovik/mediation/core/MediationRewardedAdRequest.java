/*
 * Stand-in for the CAS mediation SDK's com.velvovik.mediation.core.MediationRewardedAdRequest (CAS
 * is not served): a request for a rewarded ad.
 */
package com.velvovik.mediation.core;

public interface MediationRewardedAdRequest extends MediationAdUnitRequest {
}

/*
 * Stand-in for the CAS mediation SDK's com.velvovik.mediation.core.MediationAdBidRequest (CAS is
 * not served): a request for a bid in the host's auction, of any format.
 */
package com.velvovik.mediation.core;

public interface MediationAdBidRequest extends MediationAdUnitRequest {
    /** The network's bid, at this price. */
    void onBidResponse(double cpm);
}

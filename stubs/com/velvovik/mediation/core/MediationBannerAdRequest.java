/*
 * Stand-in for the CAS mediation SDK's com.velvovik.mediation.core.MediationBannerAdRequest (CAS is
 * not served): a request for a banner of a size the host names by id.
 */
package com.velvovik.mediation.core;

import android.view.ViewGroup;

public interface MediationBannerAdRequest extends MediationAdUnitRequest {
    int getAdSizeId();

    /** Layout params of the banner's size in pixels (ids 0 320x50, 1 728x90, 2 300x250 dp; others wrap content). */
    ViewGroup.LayoutParams createAdLayout();
}

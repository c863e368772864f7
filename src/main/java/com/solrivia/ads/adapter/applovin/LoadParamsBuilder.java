package com.solrivia.ads.adapter.applovin;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.solrivia.mobile.LoadParams;
import com.solrivia.mobile.PrivacyParams;

/**
 * Maps what MAX hands a load to the SDK's {@link LoadParams} and {@link PrivacyParams}.
 */
final class LoadParamsBuilder {

    private LoadParamsBuilder() {
    }

    /**
     * The placement id goes out as the placement name and the ad-view format as its label. MAX's
     * test flag forces test ads only when on; off leaves the SDK's own choice. Interstitial and
     * rewarded loads pass no format.
     */
    static LoadParams build(MaxAdapterResponseParameters params, MaxAdFormat maxAdFormat) {
        return new LoadParams(
                null,
                params.getThirdPartyAdPlacementId(),
                params.isTesting() ? Boolean.TRUE : null,
                null,
                null,
                null,
                null,
                maxAdFormat != null ? maxAdFormat.getLabel() : null
        );
    }

    /**
     * PrivacyParams has no consent flag and MAX's yes/no is no TCF string, so consent sets whether
     * the GDPR limits apply: a user who consented is sent without them, one who refused with them.
     * Do-not-sell becomes the US privacy string with only the opt-out known ("1-Y-" or "1-N-").
     * Signals the app never set stay null.
     */
    static PrivacyParams buildPrivacyParams(MaxAdapterResponseParameters params) {
        final Boolean consent = params.hasUserConsent();
        final Boolean doNotSell = params.isDoNotSell();
        return new PrivacyParams(
                consent != null ? !consent : null,
                doNotSell != null ? (doNotSell ? "1-Y-" : "1-N-") : null,
                null
        );
    }
}

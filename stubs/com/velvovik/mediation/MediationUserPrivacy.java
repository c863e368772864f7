/*
 * Stand-in for the CAS mediation SDK's com.velvovik.mediation.MediationUserPrivacy (CAS is not
 * served): the user's privacy signals as the host knows them; null means unknown.
 */
package com.velvovik.mediation;

public class MediationUserPrivacy {
    private final Boolean appliesGDPR;
    private final Boolean appliesCOPPA;
    private final String usPrivacyString;
    private final String consentString;
    /** The user's consent per IAB vendor id, as the host's consent platform reports it. */
    public final java.util.Map<Integer, Boolean> vendorConsents = new java.util.concurrent.ConcurrentHashMap<>();

    public MediationUserPrivacy(Boolean appliesGDPR, Boolean appliesCOPPA, String usPrivacyString, String consentString) {
        this.appliesGDPR = appliesGDPR;
        this.appliesCOPPA = appliesCOPPA;
        this.usPrivacyString = usPrivacyString;
        this.consentString = consentString;
    }

    public Boolean isAppliesGDPR() {
        return appliesGDPR;
    }

    public Boolean isAppliesCOPPA() {
        return appliesCOPPA;
    }

    /** The IAB US privacy (CCPA) string, such as "1YNN". */
    public String getUSPrivacyString() {
        return usPrivacyString;
    }

    /** The IAB TCF consent string. */
    public String getConsentString() {
        return consentString;
    }

    /** Consent for an IAB vendor: true where GDPR does not apply, else the reported consent or null. */
    public Boolean hasConsent(int vendorId) {
        if (Boolean.FALSE.equals(appliesGDPR)) return true;
        return vendorConsents.get(vendorId);
    }

    /** Whether the user opted out of sale (the US privacy string's third character); null if unknown. */
    public Boolean isOptOutSaleUS() {
        if (usPrivacyString == null || usPrivacyString.length() < 3) return null;
        char optOut = usPrivacyString.charAt(2);
        return optOut == 'Y' ? Boolean.TRUE : optOut == 'N' ? Boolean.FALSE : null;
    }
}

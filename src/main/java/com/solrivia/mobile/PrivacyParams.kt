package com.solrivia.mobile

import kotlinx.serialization.Serializable

/**
 * Privacy signals sent with every load; absent values are null and sent as null.
 */
@Serializable
data class PrivacyParams @JvmOverloads constructor(
    val gdprApplies: Boolean? = null,
    val usPrivacy: String? = null,
    val iabConsentString: String? = null,
) {
    /** These values with [overlay]'s non-null ones put over them; a null overlay changes nothing. */
    fun withOverlay(overlay: PrivacyParams?): PrivacyParams = if (overlay == null) this else PrivacyParams(
        gdprApplies = overlay.gdprApplies ?: gdprApplies,
        usPrivacy = overlay.usPrivacy ?: usPrivacy,
        iabConsentString = overlay.iabConsentString ?: iabConsentString,
    )
}

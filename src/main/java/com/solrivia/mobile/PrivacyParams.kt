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
)

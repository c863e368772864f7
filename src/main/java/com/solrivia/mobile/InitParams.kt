/*
 * Init settings: a required key plus optional privacy and custom properties.
 */
package com.solrivia.mobile

data class InitParams @JvmOverloads constructor(
    val key: String,
    val privacyParams: PrivacyParams? = null,
    val customProps: Map<String, String>? = null,
)

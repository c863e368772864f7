/*
 * Holds device, operating system, network and advertising-identifier details as one serializable
 * value, with every property optional so partly known device data can still be built and
 * serialized.
 */
package com.solrivia.mobile.ads

import kotlinx.serialization.Serializable

/**
 * Every property is nullable and defaults to null, except limitAdTrackingEnabled, which defaults
 * to true, so a decoded input without that key reads as limited tracking.
 */
@Serializable
data class DeviceData(
    val pxRatio: Float? = null,
    val width: Int? = null,
    val height: Int? = null,
    val manufacturer: String? = null,
    val model: String? = null,
    val hardware: String? = null,
    val os: String? = null,
    val osVersion: String? = null,
    val language: String? = null,
    val userAgent: String? = null,
    val mccMnc: String? = null,
    val carrier: String? = null,
    val connectionType: Int? = null,
    val adId: String? = null,
    val limitAdTrackingEnabled: Boolean? = true,
    val publisherID: String? = null,
    val attStatus: Int? = null,
    val mediation: String? = null,
    val appSetId: String? = null,
    val appSetIdScope: Int? = null
)

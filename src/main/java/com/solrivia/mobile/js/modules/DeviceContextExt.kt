package com.solrivia.mobile.js.modules

import kotlinx.serialization.Serializable

/** Device state snapshot sent under `deviceContext.ext`; storage in MB, times in s (localTime) and ms (uptime). */
@Serializable
data class DeviceContextExt(
    val languages: List<String>? = null,
    val freeStorage: Double? = null,
    val totalStorage: Double? = null,
    val silentMode: Boolean? = null,
    val charging: Boolean? = null,
    val batteryLevel: Double? = null,
    val lowPowerMode: Boolean? = null,
    val darkMode: Boolean? = null,
    val airplaneMode: Boolean? = null,
    val doNotDisturb: Boolean? = null,
    val deviceName: String? = null,
    val localTime: Long? = null,
    val outputDevice: Boolean? = null,
    val outputDeviceName: String? = null,
    val brightness: Double? = null,
    val rooted: Boolean? = null,
    val uptime: Long? = null,
    val totalMemory: Long? = null,
    val sensorFingerprint: String? = null,
    val sensorTypes: String? = null,
    val accelResolution: Double? = null,
    val autoBrightness: Boolean? = null,
)

/*
 * Holds serializable device details, both parts optional and null by default.
 */
package com.solrivia.mobile.js.modules

import kotlinx.serialization.Serializable

@Serializable
data class DeviceContext(
	val ext: DeviceContextExt? = null,
	val appExt: Map<String, String>? = null,
)

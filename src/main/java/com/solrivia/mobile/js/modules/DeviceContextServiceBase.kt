/*
 * Answers device-context requests by encoding the subclass's deviceContext as JSON and passing it
 * to the caller's callback on a background scope. close cancels any pending requests.
 */
package com.solrivia.mobile.js.modules

import com.solrivia.mobile.js.defaultJson
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.serialization.encodeToString

abstract class DeviceContextServiceBase : DeviceContextService, ClosableModule {

	private val coroutineScope =
		CoroutineScope(
			Dispatchers.IO + CoroutineName("SolriviaDeviceContextService") + SupervisorJob() + bridgeModuleCrashHandler("deviceContextService")
		)

	override fun close() {
		coroutineScope.cancel("DeviceContextService closed")
	}

	override fun getDeviceContext(
		onPayload: suspend (payload: String) -> Unit,
	) {
		coroutineScope.bridgeLaunch(onPayload) {
			// deviceContext is read on each request, so a computed getter yields current values.
			// The object is wrapped under one deviceContext key.
			val payload = """{"deviceContext":${defaultJson.encodeToString(deviceContext)}}"""
			onPayload(payload)
		}
	}

	abstract val deviceContext: DeviceContext
}

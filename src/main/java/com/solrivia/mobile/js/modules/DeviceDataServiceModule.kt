package com.solrivia.mobile.js.modules

import com.solrivia.mobile.ads.DeviceData
import com.solrivia.mobile.ads.DeviceDataService
import com.solrivia.mobile.js.defaultJson
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * Bridge module exposing device data from a [DeviceDataService] as JSON.
 */
class DeviceDataServiceModule(
    private val deviceDataService: DeviceDataService,
) : ClosableModule {
    /**
     * SupervisorJob keeps one failed fetch from cancelling the scope, so later getDeviceData calls
     * still run; failures go to the crash handler.
     */
    private val coroutineScope = CoroutineScope(
        Dispatchers.IO + CoroutineName("SolriviaDeviceDataService") + SupervisorJob() + bridgeModuleCrashHandler("deviceDataService"),
    )

    override fun close() {
        // A cancelled scope cannot be reused, so this module is done after close.
        coroutineScope.cancel("DeviceDataServiceModule closed")
    }

    /**
     * Fetches the device data and delivers it to [onPayload] serialized as JSON.
     */
    fun getDeviceData(onPayload: suspend (String) -> Unit) {
        coroutineScope.bridgeLaunch(onPayload) {
            val result = deviceDataService.getDeviceData()
            onPayload(defaultJson.encodeToString(DeviceData.serializer(), result))
        }
    }
}

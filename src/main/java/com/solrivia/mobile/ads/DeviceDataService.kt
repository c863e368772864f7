package com.solrivia.mobile.ads

/** The device facts a bid request needs, and the screen size in dp. */
interface DeviceDataService {
    suspend fun getDeviceData(): DeviceData

    /** Screen width and height in dp, following the current configuration. */
    fun getScreenVirtualWidthAndHeight(): Pair<Int, Int>
}

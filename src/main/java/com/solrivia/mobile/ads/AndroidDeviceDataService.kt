/*
 * Builds a DeviceData snapshot from platform and Google Play services sources. getDeviceData first
 * runs two blocking lookups on the IO dispatcher, one after the other: the advertising ID, then
 * the app set ID. Each lookup sits in its own try block, so a failure only leaves its fields null
 * and does not stop the rest. It then reads the user agent, display metrics, build fields, locale
 * and telephony data. As a side effect, the advertising ID is also written to
 * InitParamsHolder.ifa. getScreenVirtualWidthAndHeight returns the screen size in dp rather than
 * pixels.
 */
package com.solrivia.mobile.ads

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.telephony.TelephonyManager
import android.webkit.WebSettings
import com.solrivia.ktx.nullIfEmpty
import com.solrivia.mobile.InitParamsHolder
import com.solrivia.mobile.SdkPlugin
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.appset.AppSet
import com.google.android.gms.tasks.Tasks
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AndroidDeviceDataService(
    internal val context: Context,
    private val sdkPlugin: SdkPlugin,
) : DeviceDataService {

    companion object {
        /**
         * Numeric codes that getConnectionType returns for the network in use.
         */
        const val CONNECTION_TYPE_WIFI = 2
        const val CONNECTION_TYPE_CELL_UNKNOWN_G = 3
    }

    /**
     * Returns null when the permission is missing or no network is connected. Wi-Fi maps to 2,
     * every mobile variant maps to 3, and any other connected type also maps to 2.
     */
    private fun getConnectionType(): Int? {
        val connectivityManager =
            context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // Reading activeNetworkInfo needs ACCESS_NETWORK_STATE, so without it the method gives
        // null instead of querying.
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            return null
        }

        val activeNetwork = connectivityManager.activeNetworkInfo
        return if (activeNetwork != null && activeNetwork.isConnected) {
            when (activeNetwork.type) {
                ConnectivityManager.TYPE_WIFI -> CONNECTION_TYPE_WIFI
                ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_MOBILE_DUN, ConnectivityManager.TYPE_MOBILE_HIPRI,
                ConnectivityManager.TYPE_MOBILE_MMS, ConnectivityManager.TYPE_MOBILE_SUPL -> CONNECTION_TYPE_CELL_UNKNOWN_G
                else -> CONNECTION_TYPE_WIFI
            }
        } else null
    }

    /**
     * The first three characters are taken as MCC and the rest as MNC, so "310260" becomes
     * "310-260"; strings of three characters or fewer give null.
     */
    private fun getMccMnc(telephonyManager: TelephonyManager): String? {
        val networkOperator = telephonyManager.networkOperator
        return if (networkOperator.isNotEmpty()) {
            if (networkOperator.length > 3) {
                val mcc = networkOperator.substring(0, 3)
                val mnc = networkOperator.substring(3)
                "$mcc-$mnc"
            } else null
        } else null
    }

    override suspend fun getDeviceData(): DeviceData {
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        var ifa: String? = null
        var lmtEnabled: Boolean? = null

        // getAdvertisingIdInfo blocks, so it runs on the IO dispatcher; on failure ifa and
        // lmtEnabled stay null.
        withContext(Dispatchers.IO) {
            try {
                val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                ifa = adInfo.id
                lmtEnabled = adInfo.isLimitAdTrackingEnabled
                // InitParamsHolder.ifa is written only when the lookup succeeds, with whatever id
                // it returned.
                InitParamsHolder.ifa = ifa
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }


        var appSetIdValue: String? = null
        var appSetIdScope: Int? = null

        withContext(Dispatchers.IO) {
            try{
                val client = AppSet.getClient(context)
                // Tasks.await blocks until the app set ID task completes and throws if it fails,
                // which leaves both app set fields null.
                val appSetId = Tasks.await(client.appSetIdInfo)
                appSetIdValue = appSetId.id
                appSetIdScope = appSetId.scope
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        // Get user agent
        val ua =
            try {
                // If the default WebView user agent cannot be read, a minimal string built from
                // the OS release is used.
                WebSettings.getDefaultUserAgent(context)
            } catch (e: Exception) {
                "Mozilla/5.0 (Linux; Android ${Build.VERSION.RELEASE})"
            }

        // Get display metrics
        val devicePixelRatio = context.getResources().displayMetrics.density
        // Width and height here are physical pixels, unlike the dp values returned by
        // getScreenVirtualWidthAndHeight.
        val width = context.getResources().displayMetrics.widthPixels
        val height = context.getResources().displayMetrics.heightPixels
        val make = Build.MANUFACTURER
        val model = Build.MODEL
        val hwv = Build.HARDWARE

        val OS = "android"
        val osv = Build.VERSION.RELEASE
        val language = Locale.getDefault().getLanguage()
        val carrier = telephonyManager.getNetworkOperatorName()?.nullIfEmpty()
        val mccmnc = getMccMnc(telephonyManager)
        val connectionType = getConnectionType()

        return DeviceData(
            pxRatio = devicePixelRatio,
            width = width,
            height = height,
            manufacturer = make,
            model = model,
            hardware = hwv,
            os = OS,
            osVersion = osv,
            language = language,
            userAgent = ua,
            carrier = carrier,
            mccMnc = mccmnc,
            connectionType = connectionType,

            // Identifiers
            adId = ifa,
            limitAdTrackingEnabled = lmtEnabled,
            appSetId = appSetIdValue,

            mediation = sdkPlugin.mediationSource,
            publisherID = appSetIdValue,
            appSetIdScope = appSetIdScope
        )
    }

    /**
     * Both values come from the current configuration in dp, so they can change with rotation or
     * other configuration changes.
     */
    override fun getScreenVirtualWidthAndHeight(): Pair<Int, Int> {
        val config = context.resources.configuration
        return Pair(config.screenWidthDp, config.screenHeightDp)
    }

}

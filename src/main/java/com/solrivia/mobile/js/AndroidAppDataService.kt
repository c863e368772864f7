package com.solrivia.mobile.js

import android.content.Context
import android.os.Build
import com.solrivia.mobile.InitParamsHolder
import com.solrivia.mobile.SDK_VERSION
import com.solrivia.mobile.js.modules.AppData
import com.solrivia.mobile.js.modules.AppDataService
import com.solrivia.mobile.logger.LogContext

/** App data from the package manager and the SDK's init params (app key, advertising id). */
class AndroidAppDataService(
    private val context: Context,
    private val paramsHolder: InitParamsHolder,
) : AppDataService {

    override fun appData(): AppData {
        val packageInfo = runCatching { context.packageManager.getPackageInfo(context.packageName, 0) }.getOrNull()
        return AppData(
            appKey = paramsHolder.params?.key,
            bundle = context.packageName,
            appName = runCatching { context.applicationInfo.loadLabel(context.packageManager).toString() }.getOrNull(),
            appVersion = packageInfo?.versionName,
            os = "android",
            osVersion = Build.VERSION.RELEASE,
            sdkVersion = SDK_VERSION,
            ifa = paramsHolder.ifa,
        )
    }

    override suspend fun getAppData(onPayload: suspend (String) -> Unit) {
        onPayload(defaultJson.encodeToString(AppData.serializer(), appData()))
    }
}

/** Log context read from [appData] at each call, so the app key and ifa set after start are included. */
fun logContextFromAppData(appData: AppDataService): () -> LogContext = {
    val data = appData.appData()
    LogContext(
        bundle = data.bundle,
        os = data.os,
        osv = data.osVersion,
        appKey = data.appKey,
        displayManagerVer = data.sdkVersion,
        appVersion = data.appVersion,
        ifa = data.ifa,
    )
}

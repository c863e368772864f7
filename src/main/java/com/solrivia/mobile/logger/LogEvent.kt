package com.solrivia.mobile.logger

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** One SDK log record as posted to the log collector. */
@Serializable
public data class LogEvent(
    val source: LogSource,
    val eventName: String,
    val timestamp: Long,
    val appKey: String? = null,
    val bundle: String? = null,
    val os: String? = null,
    val osv: String? = null,
    val ifa: String? = null,
    val uniqueId: String? = null,
    val displayManagerVer: String? = null,
    val appVersion: String? = null,
    val errorCode: Int? = null,
    val error: String? = null,
    val message: String? = null,
)

/** Sends a log request body to the collector. */
public interface LogTransport {
    public suspend fun post(url: String, headers: Map<String, String>, body: String)
}

/** JSON for log requests: absent fields are left out. */
internal val loggerJson: Json = Json {
    explicitNulls = false
    encodeDefaults = true
}

/** Wall-clock time in milliseconds for event timestamps. */
internal fun nowMillis(): Long = System.currentTimeMillis()

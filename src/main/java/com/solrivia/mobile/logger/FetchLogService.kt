package com.solrivia.mobile.logger

import java.util.concurrent.CancellationException
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * [LogService] that posts each event through a [LogTransport].
 *
 *   - Headers: `Content-Type: application/json`
 *   - Body: `{"log_list":[<event>]}`
 *   - Failures are swallowed; cancellation is rethrown.
 */
class FetchLogService(
    private val transport: LogTransport,
) : LogService {

    /**
     * Each request wraps exactly one event, so log_list always has size one.
     */
    @Serializable
    private data class SdkLogRequest(
        @SerialName("log_list") val logList: List<LogEvent>,
    )

    override suspend fun send(event: LogEvent) {
        post(event)
    }

    private suspend fun post(event: LogEvent) {
        try {
            transport.post(
                url = "https://sdklog.example/sdklog",
                headers = mapOf("Content-Type" to "application/json"),
                body = loggerJson.encodeToString(
                    SdkLogRequest.serializer(),
                    SdkLogRequest(listOf(event)),
                ),
            )
        } catch (e: CancellationException) {
            // Rethrown before the Throwable catch so coroutine cancellation still propagates;
            // otherwise a cancelled caller would resume as if the post had finished.
            throw e
        } catch (e: Throwable) {
            // Delivery errors are ignored.
        }
    }
}

package com.solrivia.mobile.logger

/**
 * Pluggable backend for shipping log events.
 */
public interface LogService {
    /**
     * FetchLogService posts each call as its own request and lets only cancellation escape, so
     * callers there need no handling for delivery errors.
     */
    public suspend fun send(event: LogEvent)

    /** Releases the service; no-op by default. */
    public suspend fun onDestroy() {}
}

/**
 * Kotlin-side bundle load error event, reported with error code 60001.
 */
public fun kotlinBundleLoadError(
    eventName: String,
    error: String?,
    ctx: LogContext = LogContext(),
): LogEvent = kotlinSdkEvent(eventName, error, ctx, 60001)

/**
 * Builds a [LogSource.KOTLIN] event stamped with the current time and the
 * fields of [ctx].
 */
public fun kotlinSdkEvent(
    eventName: String,
    error: String? = null,
    ctx: LogContext = LogContext(),
    errorCode: Int? = null,
    message: String? = null,
): LogEvent = LogEvent(
    LogSource.KOTLIN,
    eventName,
    nowMillis(),
    ctx.appKey,
    ctx.bundle,
    ctx.os,
    ctx.osv,
    ctx.ifa,
    ctx.uniqueId,
    ctx.displayManagerVer,
    ctx.appVersion,
    errorCode = errorCode,
    error = error,
    message = message,
)

package com.solrivia.mobile.js

/**
 * Engine-agnostic contract for a JavaScript runtime adapter.
 */
public interface JavaScriptEngine {

    /**
     * Evaluate [script] in the engine context.
     *
     * @param script the raw JavaScript source.
     * @return either [EvaluateSuccess] with the result of the script or
     *  [EvaluateFailure] with an error message.
     */
    public suspend fun evaluateJavaScript(script: String): EvaluateResult

    /**
     * Optional lifecycle hook. Default no-op.
     */
    public suspend fun start() {}

    /**
     * Whether the engine has been started. Default `true`.
     */
    public fun isStarted(): Boolean = true

    /**
     * Tear the engine down.
     */
    public fun close()

    /**
     * Bridge capability of the bundle. Default `1`.
     */
    public fun bundleBridgeCapability(): Int = 1

    /**
     * Bridge level supported by the engine. Default `1`.
     */
    public fun bridgeLevel(): Int = 1

    /**
     * `max` is null when the key is absent.
     */
    @kotlinx.serialization.Serializable
    public data class BridgeCapability(
        val max: kotlin.Int? = null,
    )

    /**
     * Sealed, so a `when` over results is exhaustive with just the success and failure cases
     * below.
     */
    public sealed class EvaluateResult

    public data class EvaluateSuccess(val result: String) : EvaluateResult()

    public data class EvaluateFailure(val error: String) : EvaluateResult()

    /**
     * Every field defaults to null, so a status payload missing any key still decodes; callers
     * must treat each field as possibly absent.
     */
    @kotlinx.serialization.Serializable
    public data class Status(
        val loaded: kotlin.Boolean? = null,
        val version: kotlin.String? = null,
        val minSdkVersion: MinSdk? = null,
        val bridge: BridgeCapability? = null,
    )

    /**
     * Versions stay raw strings; nothing here parses or compares them.
     */
    @kotlinx.serialization.Serializable
    public data class MinSdk(
        val android: kotlin.String? = null,
        val ios: kotlin.String? = null,
    )
}

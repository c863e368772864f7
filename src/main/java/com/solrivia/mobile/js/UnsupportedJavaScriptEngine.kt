package com.solrivia.mobile.js

/**
 * Engine used when native JavaScript transport is unavailable. Every evaluation
 * yields an empty JSON object.
 */
internal class UnsupportedJavaScriptEngine : JavaScriptEngine {
    /**
     * The script is ignored; callers get success with "{}" rather than an error.
     */
    override suspend fun evaluateJavaScript(script: String): JavaScriptEngine.EvaluateResult =
        JavaScriptEngine.EvaluateSuccess("{}")

    /**
     * Holds no resources, so there is nothing to release.
     */
    override fun close() {}
}

/*
 * Starts the JavaScript engine, passes the init parameters to the bundle as a JSON string, and
 * maps the evaluation's outcome to Success or Failure.
 */
package com.solrivia.mobile

import com.solrivia.mobile.js.JavaScriptEngine
import com.solrivia.mobile.js.defaultJson
import com.solrivia.mobile.js.escapeForJs
import java.util.concurrent.CancellationException
import kotlinx.serialization.Serializable

/**
 * Starts the shared engine on its bundle and runs the bundle's `adService.init` with the key and
 * the plugin name.
 */
class Initialization(private val javaScriptEngine: JavaScriptEngine) {
    @Serializable
    data class InitParams(val key: String, val pluginName: String)

    sealed class Result {
        object Success : Result()
        data class Failure(val error: String) : Result()
    }

    suspend fun init(params: InitParams): Result {
        try {
            javaScriptEngine.start()
        } catch (cancellation: CancellationException) {
            // Cancellation is rethrown so the caller's coroutine still cancels; any other
            // throwable becomes a Failure.
            throw cancellation
        } catch (e: Throwable) {
            return Result.Failure(e.message ?: "javascript engine failed to start")
        }
        // A start that returns normally is still checked, and an unstarted engine is reported
        // rather than evaluated.
        if (!javaScriptEngine.isStarted()) return Result.Failure("javascript engine not started")
        // Escaped because the JSON is placed inside a JavaScript template literal.
        val json = defaultJson.encodeToString(InitParams.serializer(), params).escapeForJs()
        return when (val result = javaScriptEngine.evaluateJavaScript("adService.init(`$json`)")) {
            is JavaScriptEngine.EvaluateSuccess -> Result.Success
            is JavaScriptEngine.EvaluateFailure -> Result.Failure(result.error)
        }
    }
}

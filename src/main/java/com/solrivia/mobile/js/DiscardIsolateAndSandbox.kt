/*
 * Discards the isolate, when one exists, and then the sandbox, through the engine's
 * identity-checked discard methods.
 */
package com.solrivia.mobile.js

import androidx.javascriptengine.JavaScriptIsolate
import androidx.javascriptengine.JavaScriptSandbox

internal suspend fun discardIsolateAndSandbox(
    isolate: JavaScriptIsolate?,
    engine: AndroidJavaScriptEngine,
    sandbox: JavaScriptSandbox?
) {
    if (isolate !== null) {
        engine.discardIsolateIfSame(isolate)
    }
    engine.discardSandboxIfSame(sandbox)
}

package com.solrivia.mobile.js

import androidx.javascriptengine.JavaScriptIsolate

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.guava.await

/**
 * Evaluates the bundle, then reads the global status after that evaluation completes; with no
 * isolate in the ref, both evaluations are skipped and null goes to getBundleStatus.
 */
internal suspend fun execMainScript(
    isolate: Ref.ObjectRef<JavaScriptIsolate?>,
    engine: AndroidJavaScriptEngine,
    jsContent: String
): JavaScriptEngine.Status? {
    val loaded = isolate.element?.evaluateJavaScriptAsync(jsContent)?.await()
    println("Acme: JS: load bundle ${loaded}")
    val statusRaw = isolate.element?.evaluateJavaScriptAsync("status")?.await()
    return engine.getBundleStatus(statusRaw)
}

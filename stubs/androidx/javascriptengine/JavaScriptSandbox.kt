// Stand-in for androidx.javascriptengine (not served): a sandbox of Rhino isolates in this process.
package androidx.javascriptengine

import android.content.Context
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class JavaScriptSandbox private constructor() : AutoCloseable {
  private val isolates = mutableSetOf<JavaScriptIsolate>()
  private var closed = false

  fun createIsolate(): JavaScriptIsolate = synchronized(this) {
    check(!closed) { "sandbox closed" }
    JavaScriptIsolate(this).also { isolates += it }
  }

  fun isFeatureSupported(feature: String): Boolean = feature in FEATURES

  /** Closes the sandbox; isolates still open are terminated. */
  override fun close() {
    val live = synchronized(this) {
      closed = true
      isolates.toList().also { isolates.clear() }
    }
    live.forEach { it.terminate("sandbox closed") }
  }

  internal fun remove(isolate: JavaScriptIsolate) {
    synchronized(this) { isolates -= isolate }
  }

  companion object {
    private val FEATURES = setOf("JS_FEATURE_PROMISE_RETURN", "JS_FEATURE_MESSAGE_PORTS")

    /** The isolates run in this process, so [context] is not needed to connect. */
    fun createConnectedInstanceAsync(context: Context): ListenableFuture<JavaScriptSandbox> =
      Futures.immediateFuture(JavaScriptSandbox())
  }
}

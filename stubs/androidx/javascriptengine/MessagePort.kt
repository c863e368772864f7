// Stand-in for androidx.javascriptengine (not served): message ports between Kotlin and a Rhino isolate.
package androidx.javascriptengine

import org.mozilla.javascript.Scriptable

/** A message on a [MessagePort]; type 0 is a string message. */
class Message private constructor(val type: Int, val string: String) {
  companion object {
    fun createStringMessage(string: String): Message = Message(0, string)
  }
}

/** The Kotlin end of a channel made by [JavaScriptIsolate.createMessageChannel]. */
class MessagePort internal constructor(private val isolate: JavaScriptIsolate) : AutoCloseable {
  @Volatile internal var closed = false

  /** The JS end; touched on the isolate thread only. */
  internal var jsPort: Scriptable? = null

  /** Delivers [message] to the JS end's `onmessage`, as `{ data }`, on the isolate thread. */
  fun postMessage(message: Message) {
    check(!closed) { "message port closed" }
    isolate.deliver(this, message)
  }

  override fun close() {
    closed = true
  }
}

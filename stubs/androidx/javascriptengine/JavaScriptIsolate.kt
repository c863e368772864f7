// Stand-in for androidx.javascriptengine (not served): runs JavaScript on Rhino.
package androidx.javascriptengine

import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import com.google.common.util.concurrent.SettableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import org.mozilla.javascript.Context
import org.mozilla.javascript.ContextFactory
import org.mozilla.javascript.Function
import org.mozilla.javascript.LambdaFunction
import org.mozilla.javascript.NativePromise
import org.mozilla.javascript.RhinoException
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject
import org.mozilla.javascript.Undefined

/** A console call from the isolate: level 1 log, 2 debug, 4 info, 8 error, 16 warn. */
class ConsoleMessage(val level: Int, val message: String)

/** One Rhino global scope (standard objects, no Java access), confined to its own thread. */
class JavaScriptIsolate internal constructor(private val sandbox: JavaScriptSandbox) : AutoCloseable {
  private val executor = Executors.newSingleThreadExecutor { runnable ->
    Thread(runnable, "JavaScriptIsolate").apply { isDaemon = true }
  }
  /** Made on the isolate thread by the first task. */
  private lateinit var scope: ScriptableObject
  private val pending = ConcurrentHashMap.newKeySet<SettableFuture<String>>()
  private val terminatedCallbacks = CopyOnWriteArrayList<() -> Unit>()
  @Volatile private var consoleCallback: ((ConsoleMessage) -> Unit)? = null
  /** Why the isolate can no longer evaluate; null while it is open. */
  @Volatile private var deadReason: String? = null

  init {
    submit(null) { cx ->
      scope = cx.initSafeStandardObjects()
      val jsConsole = cx.newObject(scope)
      for ((name, level) in listOf("log" to 1, "debug" to 2, "info" to 4, "error" to 8, "warn" to 16)) {
        ScriptableObject.putProperty(jsConsole, name, LambdaFunction(scope, name, 0) { _, _, _, args ->
          console(level, args.joinToString(" ") { Context.toString(it) })
          Undefined.instance
        })
      }
      ScriptableObject.putProperty(scope, "console", jsConsole)
    }
  }

  /**
   * Evaluates [code]; the future gets the result as text. A Promise result completes the future
   * when it settles; a JS error or a rejection fails it with [EvaluationFailedException].
   */
  fun evaluateJavaScriptAsync(code: String): ListenableFuture<String> {
    val future = SettableFuture.create<String>()
    pending += future
    future.addListener({ pending -= future }, MoreExecutors.directExecutor())
    submit(future) { cx ->
      val result = cx.evaluateString(scope, code, "<eval>", 1, null)
      if (result is NativePromise) {
        val onResolve = LambdaFunction(scope, 1) { _, _, _, args ->
          settle(future) { future.set(Context.toString(args.firstOrNull() ?: Undefined.instance)) }
        }
        val onReject = LambdaFunction(scope, 1) { _, _, _, args ->
          settle(future) {
            future.setException(EvaluationFailedException(Context.toString(args.firstOrNull() ?: Undefined.instance)))
          }
        }
        ScriptableObject.callMethod(cx, result, "then", arrayOf(onResolve, onReject))
      } else {
        future.set(Context.toString(result))
      }
    }
    return future
  }

  fun setConsoleCallback(callback: (ConsoleMessage) -> Unit) {
    consoleCallback = callback
  }

  /** [callback] runs when the sandbox terminates the isolate, not when the isolate is closed. */
  fun addOnTerminatedCallback(callback: () -> Unit) {
    terminatedCallbacks += callback
  }

  /**
   * Defines the global [name] in the isolate as the JS end of a channel: `name.postMessage(text)`
   * hands a string message to [listener] on [executor], and [MessagePort.postMessage] calls
   * `name.onmessage({ data: text })` on the isolate thread.
   */
  fun createMessageChannel(name: String, executor: Executor, listener: (Message) -> Unit): MessagePort {
    val port = MessagePort(this)
    submit(null) { cx ->
      val jsPort = cx.newObject(scope)
      ScriptableObject.putProperty(jsPort, "onmessage", null)
      ScriptableObject.putProperty(jsPort, "postMessage", LambdaFunction(scope, "postMessage", 1) { _, _, _, args ->
        if (!port.closed) {
          val message = Message.createStringMessage(Context.toString(args.firstOrNull() ?: Undefined.instance))
          // A stopped executor drops the message, as a closed receiver would.
          try { executor.execute { listener(message) } } catch (_: RejectedExecutionException) {}
        }
        Undefined.instance
      })
      ScriptableObject.putProperty(scope, name, jsPort)
      port.jsPort = jsPort
    }
    return port
  }

  internal fun deliver(port: MessagePort, message: Message) {
    submit(null) { cx ->
      val jsPort = port.jsPort ?: return@submit
      val onMessage = ScriptableObject.getProperty(jsPort, "onmessage")
      if (port.closed || onMessage !is Function) return@submit
      val event = cx.newObject(scope)
      ScriptableObject.putProperty(event, "data", message.string)
      onMessage.call(cx, scope, jsPort, arrayOf(event))
    }
  }

  override fun close() {
    if (die("isolate closed")) sandbox.remove(this)
  }

  internal fun terminate(reason: String) {
    if (die(reason)) terminatedCallbacks.forEach { it() }
  }

  /** Stops the isolate and fails what is pending; false when it was already stopped. */
  private fun die(reason: String): Boolean {
    synchronized(this) {
      if (deadReason != null) return false
      deadReason = reason
    }
    executor.shutdown()
    pending.toList().forEach { it.setException(JavaScriptException(reason)) }
    return true
  }

  private fun console(level: Int, text: String) {
    runCatching { consoleCallback?.invoke(ConsoleMessage(level, text)) }
  }

  /** Runs in a promise reaction: a failure to settle fails [future] instead of the reaction. */
  private fun settle(future: SettableFuture<String>, block: () -> Unit): Any {
    try { block() } catch (e: RhinoException) { future.setException(EvaluationFailedException(e.details())) }
    return Undefined.instance
  }

  /**
   * Runs [block] on the isolate thread in an ES6 Rhino context, then drains the promise jobs. A JS
   * error fails [future]; with no future it goes to the console as an error.
   */
  private fun submit(future: SettableFuture<String>?, block: (Context) -> Unit) {
    val task = Runnable {
      deadReason?.let { future?.setException(JavaScriptException(it)); return@Runnable }
      ContextFactory.getGlobal().enterContext().use { cx ->
        cx.languageVersion = Context.VERSION_ES6
        cx.isInterpretedMode = true
        try {
          block(cx)
          cx.processMicrotasks()
        } catch (e: Throwable) {
          val text = (e as? RhinoException)?.details() ?: e.toString()
          if (future != null) future.setException(EvaluationFailedException(text)) else console(8, text)
          runCatching { cx.processMicrotasks() }
        }
      }
    }
    try {
      executor.execute(task)
    } catch (_: RejectedExecutionException) {
      future?.setException(JavaScriptException(deadReason ?: "isolate closed"))
    }
  }
}

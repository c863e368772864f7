// Stand-in for androidx.javascriptengine (not served): the exceptions of the Rhino-backed isolate.
package androidx.javascriptengine

/** The isolate or its sandbox can no longer evaluate (closed or terminated). */
open class JavaScriptException(message: String?) : Exception(message)

/** The script threw, or the Promise it returned was rejected; the message is the JS error text. */
class EvaluationFailedException(message: String?) : JavaScriptException(message)

/** The result is larger than the isolate may return. */
class EvaluationResultSizeLimitExceededException(message: String?) : JavaScriptException(message)

package com.solrivia.mobile.js

/**
 * Largest string length passed directly as one JS template-literal segment.
 */
internal const val MAX_JS_TEMPLATE_HALF: Int = 8 * 1024

/**
 * Truncation happens before escaping, so the result can exceed maxChars.
 */
internal fun String?.asJsTemplateHalf(maxChars: Int = Int.MAX_VALUE): String =
    (this ?: "").takeWholeCodePoints(maxChars).escapeForJs()

private fun String.takeWholeCodePoints(maxChars: Int): String {
    if (length <= maxChars) return this
    // Cutting after a high surrogate would split a pair, so the result may be maxChars - 1 long.
    val end = if (maxChars > 0 && Character.isHighSurrogate(this[maxChars - 1])) {
        maxChars - 1
    } else {
        maxChars
    }
    return substring(0, end)
}

/** Escape a Kotlin string for safe embedding inside a JS template literal. */
internal fun String.escapeForJs(): String =
    replace("\\", "\\\\").replace("`", "\\`").replace("\${", "\\\${")

/*
 * Extracts a link's scheme and decides whether it may open, blocking any scheme in the listed set.
 * The scheme must start with a letter, is matched after trimming and is lowercased, so
 * "JavaScript:" counts as blocked. A link with no matched scheme is allowed only when no colon
 * comes before its first '/', '?' or '#'.
 */
package com.solrivia.mobile

import java.util.Locale

private val SCHEME_REGEX = Regex("""^([A-Za-z][A-Za-z0-9+.-]*):""")

fun blockedClickDetail(url: String?): String {
    val s = url?.let { externalLinkScheme(it) } ?: "none"
    return "click scheme=$s"
}

fun externalLinkScheme(url: String): String? =
    SCHEME_REGEX.find(url.trim())?.groupValues?.get(1)?.lowercase(Locale.ROOT)

private fun Char.isUrlStopChar() = this == '/' || this == '?' || this == '#'

// A colon before any '/', '?' or '#' looks like a scheme even if the regex did not match it.
private fun hasSchemeLikePrefix(url: String): Boolean {
    val delimIndex = url.indexOfFirst { it.isUrlStopChar() }
    val colonIndex = url.indexOf(':')
    if (colonIndex < 0) return false
    return delimIndex < 0 || colonIndex < delimIndex
}

fun isExternalLinkSchemeAllowed(url: String): Boolean {
    // For example, "1ab:x" fails the regex because it starts with a digit, but its colon has no
    // earlier delimiter, so it is refused; "/a:b" is allowed.
    val scheme = externalLinkScheme(url) ?: return !hasSchemeLikePrefix(url.trim())
    return scheme !in BLOCKED_EXTERNAL_LINK_SCHEME_SET
}

private val BLOCKED_EXTERNAL_LINK_SCHEME_SET = setOf(
    "javascript", "file", "content", "data", "about", "blob", "http", "itms-services",
)

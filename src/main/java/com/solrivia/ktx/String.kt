/*
 * Compares dot-separated numeric version strings, and maps empty strings to null.
 */
package com.solrivia.ktx

/**
 * Returns negative, zero or positive like compareTo; a part that is not an integer makes toInt
 * throw NumberFormatException.
 */
internal fun String.compareVersions(other: String): Int {
    val v1Parts = this.split(".")
    val v2Parts = other.split(".")
    val length = maxOf(v1Parts.size, v2Parts.size)
    
    for (i in 0 until length) {
        val v1 = v1Parts.getOrNull(i)
        val v2 = v2Parts.getOrNull(i)
        
        if (v1 != null && v2 != null) {
            val comparison = v1.toInt().compareTo(v2.toInt())
            if (comparison != 0) return comparison
        } else if (v1 == null && v2 == null) {
            return 0
        } else if (v1 == null || v1.toInt() == 0) {
            // A missing or zero part only matters against a non-zero part
            if (v2 == null || v2.toInt() == 0) continue
            // Example: "1" against "1.0.3" skips the zero part and returns -1 at the third part.
            return -1
        } else {
            return if (v2 == null || v2.toInt() == 0) 1 else 0
        }
    }
    return 0
}

fun String.nullIfEmpty(): String? = if (isEmpty()) null else this

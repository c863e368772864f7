package com.solrivia.mobile.js

import java.security.MessageDigest

/** SHA-256 (hex) of the sorted sensor descriptors, so the order the system lists them in does not matter; null for none. */
internal fun sensorFingerprint(descriptors: List<String>): String? {
    if (descriptors.isEmpty()) return null
    val digest = MessageDigest.getInstance("SHA-256").digest(descriptors.sorted().joinToString("\n").toByteArray())
    return digest.joinToString("") { "%02x".format(it) }
}

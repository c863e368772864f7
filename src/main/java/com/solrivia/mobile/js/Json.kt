package com.solrivia.mobile.js

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The SDK's JSON settings for bridge props, bundle status and payloads: unknown keys are skipped. */
val defaultJson: Json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
    coerceInputValues = true
}

/** Bridge reply carrying one string value: `{"value":...}` (null when absent). */
internal fun valuePayload(value: String?): String = buildJsonObject { put("value", value) }.toString()

/** Bridge error reply: `{"error":"..."}`. */
internal fun errorPayload(error: String): String = buildJsonObject { put("error", error) }.toString()

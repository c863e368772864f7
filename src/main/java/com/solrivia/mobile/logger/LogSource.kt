package com.solrivia.mobile.logger

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Identifies the producer of a log record. The serialized value equals [wire]:
 * `js`, `kotlin`, `admob_adapter`, `gam_adapter`, `applovin_adapter`.
 */
@Serializable
public enum class LogSource(val wire: String) {
    /**
     * The serializer writes the SerialName, not wire; keep both strings identical or JSON output
     * and wire will disagree.
     */
    @SerialName("js") JS("js"),
    @SerialName("kotlin") KOTLIN("kotlin"),
    @SerialName("admob_adapter") ADMOB_ADAPTER("admob_adapter"),
    @SerialName("gam_adapter") GAM_ADAPTER("gam_adapter"),
    @SerialName("applovin_adapter") APPLOVIN_ADAPTER("applovin_adapter"),
}

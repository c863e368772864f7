package com.solrivia.mobile.ads.scene

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A native element drawn over a scene. */
@Serializable
sealed class Element {
    abstract val type: ElementType
}

@Serializable
enum class ElementType {
    @SerialName("Button") BUTTON,
}

/** What a button does, beside reporting its click. */
@Serializable
enum class ButtonAction {
    @SerialName("close") CLOSE,
}

/** An RGBA color; each channel 0..255. */
@Serializable
data class Color(
    val red: Int = 0,
    val green: Int = 0,
    val blue: Int = 0,
    val alpha: Int = 255,
)

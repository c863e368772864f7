package com.solrivia.mobile.ads.scene

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The button element.
 *
 * @property action The action associated with the button.
 * @property tintColor The tint color for the button.
 */
@Serializable
@SerialName("Button")
data class ButtonProps(
    override val type: ElementType = ElementType.BUTTON,
    val action: ButtonAction? = null,
    val tintColor: Color? = null,
    val disableDefaultBehavior: Boolean? = null
) : Element()

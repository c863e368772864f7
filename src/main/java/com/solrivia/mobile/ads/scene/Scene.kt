package com.solrivia.mobile.ads.scene

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One screen of an ad, as the bundle sends it; `type` names the kind. */
@Serializable
sealed class Scene

/**
 * A scene whose creative is [html], rendered in a WebView, with native [elements] over it.
 *
 * @property clickBrowser Where clicks on the creative open.
 * @property adChoicesUrl The AdChoices page; no AdChoices icon is shown without it.
 */
@Serializable
@SerialName("WebView")
data class WebViewScene(
    val html: String = "",
    val elements: List<Element>? = null,
    @Serializable(with = ClickBrowserSerializer::class)
    val clickBrowser: BidExtClickBrowser? = null,
    val skadn: BidExtSkadn? = null,
    val aak: BidExtAak? = null,
    val adChoicesUrl: String? = null,
) : Scene()

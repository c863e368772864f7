package com.solrivia.mobile.ads

/**
 * The native side of MRAID 3.0 that solrivia_mraid.js calls through the WebView's JavaScript
 * interface. Getters answer with JSON text.
 */
interface MraidJsInterface {
    /** MRAID view states, as named to JavaScript. */
    enum class State(val state: String) {
        HIDDEN("hidden"),
    }

    fun close()
    fun createCalendarEvent(parameters: String?)
    fun expand()
    fun expand(url: String?)
    fun getCurrentAppOrientation(): String
    fun getCurrentPosition(): String
    fun getDefaultPosition(): String
    fun getLocation(): String
    fun getMaxSize(): String
    fun getPlacementType(): String?
    fun getScreenSize(): String
    fun javaScriptCallback(handlerHash: String?, method: String?, value: String?)
    fun onOrientationPropertiesChanged(properties: String?)
    fun open(url: String?)
    fun playVideo(url: String?)
    fun resize()
    fun storePicture(url: String?)
    fun supports(feature: String?): Boolean
    fun unload()
}

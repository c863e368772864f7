/*
 * Declares the contract for a dialog-style ad: a suspending load that takes optional scenes plus
 * callbacks and reports success or an error string, then scene switching, display with its own
 * callbacks, dismissal and an optional destroy.
 */
package com.solrivia.mobile.interstitialads

import com.solrivia.mobile.ads.scene.Color
import com.solrivia.mobile.ads.scene.Scene
import kotlinx.serialization.Serializable

interface AdDialog {
    @Serializable
    data class LoadProps(val scenes: List<Scene>? = null)

    @Serializable
    data class ShowProps(
        val preventSystemClose: Boolean? = true,
        val backgroundColor: Color? = null
    )

    object LoadSuccess : LoadResult()

    data class LoadFailure(val error: String) : LoadResult()

    /**
     * Sealed, so callers can match exhaustively on LoadSuccess and LoadFailure.
     */
    sealed class LoadResult

    data class Events(
        val onClick: ((id: Int, ctaId: Int) -> Unit)? = null,
        val onWebViewClick: ((id: Int, url: String) -> Unit)? = null,
        val onWebViewNavigationBlocked: ((id: Int, url: String) -> Unit)? = null,
        val onError: ((id: Int, error: String) -> Unit)? = null,
    )

    data class ShowEvents(
        val onDialogClose: (() -> Unit)? = null,
        val onDisplayed: (() -> Unit)? = null,
        val onError: ((String) -> Unit)? = null,
        val onWindowLost: (() -> Unit)? = null,
    )

    suspend fun load(loadProps: LoadProps, events: Events): LoadResult

    fun switchScene(scene: Int)

    fun show(props: ShowProps, events: ShowEvents)

    fun dismiss()

    /**
     * The default body does nothing, so implementers need to override it only when they have
     * cleanup to do.
     */
    fun destroy() {}
}

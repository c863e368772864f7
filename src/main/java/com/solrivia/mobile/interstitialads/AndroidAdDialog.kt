/*
 * Loads web-view interstitial scenes into views and shows them through InterstitialAdActivity.
 * load builds one InterstitialView per WebViewScene, loads them and forwards their callbacks
 * tagged with the scene's position. It keeps the results in sceneResults only when the first scene
 * succeeds, and show then hands the successfully loaded views to the activity. Each load, dismiss
 * and destroy first releases the views held from before, so load must finish before show has
 * anything to display.
 */
package com.solrivia.mobile.interstitialads

import android.content.Context
import com.solrivia.mobile.ads.AdView
import com.solrivia.mobile.ads.WebViewChannel
import com.solrivia.mobile.ads.scene.WebViewScene
import com.solrivia.mobile.js.ktx.toColor

internal class AndroidAdDialog(
    private val context: Context,
    private val webViewChannel: WebViewChannel,
) : AdDialog {
    /**
     * Results of the last load whose first scene succeeded; may include failures, which show
     * skips. Empty until such a load and after destroy or dismiss.
     */
    private var sceneResults: List<AdView.LoadResult> = emptyList()

    override fun destroy() {
        destroySceneViews()
    }

    private fun destroySceneViews() {
        destroyViews(sceneResults)
        sceneResults = emptyList()
    }

    /**
     * Each destroy is wrapped in runCatching so an exception from one view does not stop the
     * remaining views from being destroyed; failed results hold no view.
     */
    private fun destroyViews(results: List<AdView.LoadResult>) {
        results
            .filterIsInstance<AdView.LoadSuccess>()
            .forEach { runCatching { it.view.destroy() } }
    }

    /**
     * The activity is closed before its views are destroyed and forgotten, so a later show reports
     * "nothing loaded" until load runs again.
     */
    override fun dismiss() {
        InterstitialAdActivity.dismiss()
        destroySceneViews()
    }

    /**
     * Scenes are loaded one after another in list order; a null scene list or one with no
     * WebViewScene entries yields no results.
     */
    override suspend fun load(loadProps: AdDialog.LoadProps, events: AdDialog.Events): AdDialog.LoadResult {
        val results = loadProps
            .scenes
            ?.filterIsInstance<WebViewScene>()
            ?.mapIndexed { index, scene ->
                InterstitialView(context, scene, webViewChannel)
                    .apply {
                        // The index passed to events counts only WebViewScene entries, so for
                        // scenes [other, web, web] the two views report 0 and 1.
                        onClick = { ctaId ->
                            events.onClick?.invoke(index, ctaId)
                        }
                        onWebViewClick = { url ->
                            events.onWebViewClick?.invoke(index, url)
                        }
                        onWebViewNavigationBlocked = { url ->
                            events.onWebViewNavigationBlocked?.invoke(index, url)
                        }
                        // A scene switch requested by any view goes to switchScene, which forwards
                        // it to the activity.
                        onSwitchScene = this@AndroidAdDialog::switchScene
                    }
                    .load()
                    .also {
                        when (it) {
                            is AdView.LoadSuccess -> Unit // nothing
                            is AdView.LoadFailure -> {
                                // Every failed scene is reported here, even though the overall
                                // result below is decided by the first scene alone.
                                events.onError?.invoke(index, it.error)
                            }
                        }
                    }
            }
            ?: emptyList()

        // Only the first scene decides the outcome: if it loaded, the dialog counts as loaded even
        // when later scenes failed.
        return when (val firstResult = results.firstOrNull()) {
            is AdView.LoadSuccess -> {
                // Views from the previous load are released before the new results replace them.
                destroySceneViews()
                sceneResults = results
                AdDialog.LoadSuccess
            }

            is AdView.LoadFailure -> {
                // The new views were never stored, so they are destroyed directly; the next call
                // releases those from the previous load.
                destroyViews(results)
                destroySceneViews()
                AdDialog.LoadFailure(firstResult.error)
            }

            // Reached when no WebViewScene was present to load.
            null -> {
                destroySceneViews()
                AdDialog.LoadFailure("scenes is empty")
            }
        }
    }

    override fun show(props: AdDialog.ShowProps, events: AdDialog.ShowEvents) {
        if (sceneResults.isEmpty()) {
            events.onError?.invoke("nothing loaded")
            return
        }
        val views = sceneResults
            .filterIsInstance<AdView.LoadSuccess>()
            .map { it.view }
        if (views.isNotEmpty()) {
            InterstitialAdActivity.start(
                context,
                views,
                InterstitialAdActivity.Props(
                    preventCloseOnBackPress = props.preventSystemClose,
                    backgroundColor = props.backgroundColor?.toColor(),
                    events = events,
                ),
            )
        } else {
            events.onError?.invoke("nothing loaded")
        }
    }

    override fun switchScene(scene: Int) {
        InterstitialAdActivity.switchScene(scene)
    }
}

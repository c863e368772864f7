package com.solrivia.mobile.interstitialads

import android.app.Application
import android.os.Looper
import android.view.MotionEvent
import android.webkit.WebView
import com.solrivia.mobile.waitUntil
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView

/**
 * Robolectric's WebView loads no page: this shadow keeps each creative page handed to it, so the
 * test can play the browser's part (finish or fail the load, tap a link).
 */
@Implements(WebView::class)
class PageShadow : ShadowWebView() {
    @RealObject lateinit var view: WebView

    @Implementation
    override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
        pages.add(view)
    }

    companion object {
        val pages = CopyOnWriteArrayList<WebView>()
    }
}

/** Lets [ms] of device time pass on the main thread. */
fun passTime(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Waits for creative page number [index] and finishes its load. */
fun finishPage(index: Int): WebView {
    waitUntil { PageShadow.pages.size > index }
    return PageShadow.pages[index].also { shadowOf(it).webViewClient.onPageFinished(it, "https://localhost/") }
}

/** Waits for creative page number [index], starts it and lets it time out. */
fun failPage(index: Int) {
    waitUntil { PageShadow.pages.size > index }
    PageShadow.pages[index].let { shadowOf(it).webViewClient.onPageStarted(it, "https://localhost/", null) }
    passTime(11_000)
}

/** The user taps [url] in the creative [page]: a touch, then the navigation it starts. */
fun tapLink(page: WebView, url: String) {
    page.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
    @Suppress("DEPRECATION")
    shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, url)
}

/** The host's part of a show: starts the activity the SDK asked for, on screen and focused. */
internal fun showActivity(app: Application): ActivityController<InterstitialAdActivity> {
    waitUntil { shadowOf(app).peekNextStartedActivity()?.component?.className == InterstitialAdActivity::class.java.name }
    val controller = Robolectric.buildActivity(InterstitialAdActivity::class.java, shadowOf(app).nextStartedActivity)
    return controller.setup().windowFocusChanged(true)
}

/** The system's part of a finish: the fade-out runs, then the finishing activity is destroyed. */
internal fun endActivity(controller: ActivityController<InterstitialAdActivity>) {
    passTime(500)
    if (controller.get().isFinishing) controller.pause().stop().destroy()
}

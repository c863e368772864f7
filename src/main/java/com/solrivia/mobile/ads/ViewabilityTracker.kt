package com.solrivia.mobile.ads

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import java.lang.ref.WeakReference

/**
 * Fires `onViewable` after ~1s of "on screen" presence, polled every 100ms.
 * Calls from other threads are re-posted to the main thread.
 */
class ViewabilityTracker(
    private val isViewable: (View) -> Boolean = Companion::defaultIsViewable,
) {
    private val mainHandler = Handler(Looper.getMainLooper())

    private var viewRef: WeakReference<View>? = null
    private var tick: Runnable? = null

    private fun clear() {
        viewRef = null
        tick = null
    }

    fun cancel() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { cancel() }
            return
        }
        tick?.let(mainHandler::removeCallbacks)
        clear()
    }

    /**
     * @param deadlineElapsedMs optional [SystemClock.elapsedRealtime] after which polling stops
     *                          and [onExpired] runs; does not call [onViewable] for that path.
     * @param onExpired run when polling times out.
     */
    fun start(
        view: View,
        deadlineElapsedMs: Long? = null,
        onExpired: (() -> Unit)? = null,
        onViewable: () -> Unit,
    ) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { start(view, deadlineElapsedMs, onExpired, onViewable) }
            return
        }
        // Keeps a single poll loop per tracker by stopping any earlier one first.
        cancel()

        val vRef = WeakReference(view)
        viewRef = vRef
        var visibleSinceMs = 0L

        val self = object : Runnable {
            override fun run() {
                try {
                    // A tick from an earlier start, or one still queued after cancel or a finish,
                    // no longer matches tick and stops here.
                    if (tick !== this) {
                        return
                    }
                    val v = vRef.get() ?: run {
                        clear()
                        return
                    }
                    val now = SystemClock.elapsedRealtime()
                    val deadline = deadlineElapsedMs
                    // The deadline is checked before viewability, so once it has passed onViewable
                    // never fires.
                    if (deadline != null && now > deadline) {
                        clear()
                        onExpired?.invoke()
                        return
                    }

                    if (isViewable(v)) {
                        // Zero means not yet visible, and any hidden poll resets it, so the 1s
                        // must be continuous; onViewable fires on the first poll 1s after the
                        // first visible one.
                        if (visibleSinceMs == 0L) {
                            visibleSinceMs = now
                        }
                        if (now - visibleSinceMs >= DWELL_MS) {
                            // State is cleared before the callback, so a start() made from inside
                            // the callback is kept.
                            clear()
                            onViewable()
                            return
                        }
                    } else {
                        visibleSinceMs = 0L
                    }
                    mainHandler.postDelayed(this, POLL_MS)
                } catch (_: Throwable) {
                    // Any error ends polling, and neither onViewable nor onExpired runs.
                    clear()
                }
            }
        }
        tick = self
        // Ticks go through the main handler, not the view, whose queue holds them while it is
        // detached, so the deadline is still checked for a view that is off its window.
        mainHandler.postDelayed(self, POLL_MS)
    }

    companion object {
        const val MIN_ALPHA = 0.01f
        /** Required intersection vs the view’s own width×height. */
        const val MIN_VISIBLE_FRACTION = 0.5
        const val POLL_MS = 100L
        const val DWELL_MS = 1_000L

        internal fun defaultIsViewable(view: View): Boolean {
            if (!view.hasWindowFocus()) return false
            return isOnScreen(view)
        }

        internal fun isOnScreen(view: View): Boolean {
            if (!view.isAttachedToWindow || !view.isShown) return false

            var current: View? = view
            while (current != null) {
                if (current.alpha < MIN_ALPHA) return false
                current = current.parent as? View
            }

            // Long products avoid Int overflow; a zero-size view would otherwise pass against a
            // zero requirement.
            val area = view.width.toLong() * view.height
            if (area <= 0L) return false

            val visible = Rect()
            if (!view.getGlobalVisibleRect(visible)) return false

            val visArea = visible.width().toLong() * visible.height()
            // E.g. a 200×100 view needs at least 10,000 visible pixels.
            val need = area * MIN_VISIBLE_FRACTION
            return visArea >= need
        }
    }
}

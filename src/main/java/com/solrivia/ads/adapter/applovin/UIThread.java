package com.solrivia.ads.adapter.applovin;

import android.os.Handler;
import android.os.Looper;

/**
 * The adapter's ad maps and the SDK's ad objects are used on the main thread only.
 */
final class UIThread {

    private UIThread() {
    }

    /**
     * Runs at once when called on the main thread, else posts to it.
     */
    static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}

package com.dalmeria.sdk.loader;

import com.dalmeria.sdk.core.AdLoadError;

/**
 * Ends a load that took longer than the remote load timeout: the listener gets LOAD_TIMEOUT, then
 * the state is marked "load_timeout" so a late answer is dropped.
 */
public final class LoadTimeoutTask implements Runnable {
    private final AdLoader loader;

    public LoadTimeoutTask(AdLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        if (loader.timeoutTask != this || loader.state.isMarked("load_timeout")) return;
        loader.onLoadError(AdLoadError.LOAD_TIMEOUT);
        loader.state.mark("load_timeout", true);
    }
}

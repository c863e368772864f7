package com.dalmeria.sdk.thread;

import android.os.Handler;
import android.os.Looper;

/** The main thread's handler: load callbacks and the load timeout run on it. */
public final class MainHandler {
    public static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private MainHandler() {
    }
}

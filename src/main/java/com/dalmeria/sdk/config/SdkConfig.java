package com.dalmeria.sdk.config;

import com.dalmeria.sdk.model.LoadSettings;

import java.util.concurrent.atomic.AtomicReference;

/** The SDK's configuration: where the ad server is, the app, and the settings the server sent at init. */
public final class SdkConfig {
    private static final SdkConfig INSTANCE = new SdkConfig();

    /** The ad server's base URL; a setting, so a build or a test can point the SDK elsewhere. */
    public volatile String endpoint = "https://ads.dalmeria.com/v1";
    /** The app id that init succeeded with. */
    public volatile String appId;
    public final Remote remote = new Remote();

    public static SdkConfig get() {
        return INSTANCE;
    }

    /** Settings the ad server answers at init; defaults until then. */
    public static final class Remote {
        public final AtomicReference<LoadSettings> current = new AtomicReference<>(LoadSettings.DEFAULT);
    }
}

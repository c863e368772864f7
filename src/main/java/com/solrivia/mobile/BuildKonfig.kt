/*
 * Fixed build constants: SDK version, platform name, bundle locations and JavaScript environment
 * name.
 */
package com.solrivia.mobile

object BuildKonfig {
        val VERSION: String = "3.0.0"
        val PLATFORM: String = "android"
        val BUNDLE_URL: String = "https://sdk.adsdk.example"
        val BUNDLE_URL_DEV: String = "https://sdk.adsdk.example"
        val JS_ENV: String = "prod"
}

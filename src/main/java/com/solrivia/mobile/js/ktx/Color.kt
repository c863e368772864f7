package com.solrivia.mobile.js.ktx

import com.solrivia.mobile.ads.scene.Color

/** The scene's RGBA color as an Android color int. */
internal fun Color.toColor(): Int = android.graphics.Color.argb(alpha, red, green, blue)

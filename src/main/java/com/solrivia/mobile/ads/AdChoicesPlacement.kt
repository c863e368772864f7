package com.solrivia.mobile.ads

import android.view.Gravity

/** Where an [AdView] puts its AdChoices icon. */
enum class AdChoicesPlacement(val gravity: Int) {
    BANNER(Gravity.TOP or Gravity.START),
}

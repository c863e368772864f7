package com.solrivia.mobile.js.modules

/** A bridge module holding native state that [com.solrivia.mobile.js.JavaScriptModules.close] releases. */
interface ClosableModule {
    fun close()
}

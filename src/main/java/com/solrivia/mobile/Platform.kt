package com.solrivia.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainCoroutineDispatcher

/** The dispatcher for the SDK's UI-bound work: the Android main thread. */
internal val solriviaMain: MainCoroutineDispatcher
    get() = Dispatchers.Main

/** Wall-clock time in milliseconds, as the bundle's timestamps expect. */
internal fun solriviaNowMs(): Long = System.currentTimeMillis()

/** Release builds: no debug logging. */
internal const val IS_DEBUG: Boolean = false

package com.solrivia.mobile

import java.util.concurrent.atomic.AtomicBoolean

/** Passes only the first answer to [callback]; later answers are dropped. */
internal class OneShotAnswer<T>(private val callback: (T) -> Unit) {
    private val answered = AtomicBoolean(false)

    operator fun invoke(value: T) {
        if (answered.compareAndSet(false, true)) callback(value)
    }
}

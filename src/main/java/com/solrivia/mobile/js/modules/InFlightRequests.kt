/*
 * Counts requests in flight so a caller can suspend until none remain; each enter needs a matching
 * leave.
 */
package com.solrivia.mobile.js.modules

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

class InFlightRequests {

    private val count = MutableStateFlow(0)

    suspend fun awaitIdle() {
        count.first { it == 0 }
    }

    fun enter() {
        count.update { it + 1 }
    }

    fun leave() {
        count.update { it - 1 }
    }
}

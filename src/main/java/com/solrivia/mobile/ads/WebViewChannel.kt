/*
 * Declares a channel with a Flow of commands and a method that receives one; both command fields
 * default to null.
 */
package com.solrivia.mobile.ads

import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.Serializable

interface WebViewChannel {
    @Serializable
    data class Command(
        val action: String? = null,
        val payload: String? = null
    )

    val commands: Flow<Command>

    fun receiveCommand(command: Command)
}

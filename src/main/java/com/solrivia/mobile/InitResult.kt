/*
 * An init outcome: success, or a failure carrying an error message.
 */
package com.solrivia.mobile

/** Answer of [SolriviaMobile.initialize]. */
sealed class InitResult

object InitSuccess : InitResult()

data class InitFailure(val error: String) : InitResult()

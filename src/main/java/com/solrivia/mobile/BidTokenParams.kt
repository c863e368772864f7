/*
 * Serializable bid token parameters, each defaulting to empty or zero.
 */
package com.solrivia.mobile

import kotlinx.serialization.Serializable

@Serializable
data class BidTokenParams @JvmOverloads constructor(
    val format: String = "",
    val width: Int = 0,
    val height: Int = 0,
    val placementID: String = "",
)

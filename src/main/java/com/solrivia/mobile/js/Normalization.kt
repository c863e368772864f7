/*
 * Normalizes nullable numbers by clamping to 0..1, dividing by a maximum, or rounding to two
 * places.
 */
package com.solrivia.mobile.js

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Numeric normalization helpers.
 */

fun Double?.clamp01(): Double? = this?.let { if (it.isNaN()) null else it.coerceIn(0.0, 1.0) }

fun Int?.from0to255ToUnit(max: Double): Double = (this ?: 0) / max

/**
 * valueOf goes through the double's decimal text, so 2.345 rounds HALF_UP to 2.35.
 */
fun Double?.round2(): Double? = this?.let { BigDecimal.valueOf(it).setScale(2, RoundingMode.HALF_UP).toDouble() }

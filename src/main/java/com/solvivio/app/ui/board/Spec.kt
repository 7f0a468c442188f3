/*
 * Describes a bounded numeric slider with a fixed step.
 */
package com.solvivio.app.ui.board

import kotlin.math.roundToInt

internal data class Spec(
    val label: String,
    val lo: Float,
    val hi: Float,
    val grain: Float,
    val format: (Float) -> String,
    val toValue: (Float) -> Double = { it.toDouble() },
    val fromValue: (Double) -> Float = { it.toFloat() }
) {
    // Rounds to the nearest step, then clamps: grain 0.5 and v 1.3 give 1.5.
    fun snap(v: Float): Float =
        (((v / grain).roundToInt()) * grain).coerceIn(lo, hi)
}
